package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

/** Stand-in for the kd.bos platform. */
@RequiredArgsConstructor
public class QFilter {
	private final String property;
	private final String cp;
	private final Object value;
	private final List<QFilter> ands = new ArrayList<>();

	public QFilter and(QFilter filter) {
		ands.add(filter);
		return this;
	}

	public boolean test(Map<String, Object> row) {
		Object left = row.get(property);
		Collection<?> values = value instanceof Collection ? (Collection<?>) value
				: value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singleton(value);
		// Only ">=" and "<=" are honoured; any other operator, unlike kd.bos QFilter's "like" or
		// "!=", falls back to equality against any listed value.
		return left != null && values.stream().anyMatch(right -> right != null && (">=".equals(cp) ? compare(left, right) >= 0
				: "<=".equals(cp) ? compare(left, right) <= 0 : compare(left, right) == 0)) && ands.stream().allMatch(filter -> filter.test(row));
	}

	public static int compare(Object a, Object b) {
		String x = text(a);
		String y = text(b);
		String number = "-?\\d+(\\.\\d+)?";
		return x.matches(number) && y.matches(number) ? new BigDecimal(x).compareTo(new BigDecimal(y)) : x.compareTo(y);
	}

	private static String text(Object value) {
		return String.valueOf(value instanceof Date ? ((Date) value).getTime() : value instanceof Boolean ? (Boolean) value ? 1 : 0 : value);
	}
}
