/*
 * Field map whose typed getters parse the string form; a missing number reads as zero.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.LinkedHashMap;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/** Stand-in for the kd.bos platform. */
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class DynamicObject extends LinkedHashMap<String, Object> {
	private transient String entityName;

	public void set(String name, Object value) {
		put(name, value);
	}

	public String getString(String name) {
		return get(name) == null ? null : String.valueOf(get(name));
	}

	public long getLong(String name) {
		return getBigDecimal(name).longValue();
	}

	public boolean getBoolean(String name) {
		return "1".equals(getString(name)) || "true".equals(getString(name));
	}

	public BigDecimal getBigDecimal(String name) {
		return get(name) == null ? BigDecimal.ZERO : new BigDecimal(getString(name));
	}
}
