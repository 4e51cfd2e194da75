/*
 * Null counts as empty.
 */
package kd.bos.config.client.util;

/** Stand-in for the kd.bos platform. */
public class StringUtils {
	public static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}

	public static boolean isNotEmpty(String value) {
		return !isEmpty(value);
	}
}
