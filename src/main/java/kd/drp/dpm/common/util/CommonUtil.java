/*
 * Parses yyyy-MM-dd into a java.sql.Date; other formats throw IllegalArgumentException.
 */
package kd.drp.dpm.common.util;

import java.sql.Date;

/** Shared conversions. */
public class CommonUtil {
	public static Date stringToDateformat(String date) {
		return Date.valueOf(date);
	}
}
