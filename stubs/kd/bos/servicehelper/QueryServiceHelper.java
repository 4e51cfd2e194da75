package kd.bos.servicehelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/** Stand-in for the kd.bos platform. */
public class QueryServiceHelper {
	private static Map<String, List<DynamicObject>> tables;

	public static void load(String jsonFile) throws IOException {
		tables = JSON.parseObject(new FileInputStream(jsonFile), new TypeReference<Map<String, List<DynamicObject>>>() {
		}.getType(), Feature.AllowISO8601DateFormat);
	}

	public static List<DynamicObject> table(String entityName) {
		return tables.computeIfAbsent(entityName, name -> new ArrayList<>());
	}

	/**
	 * Rows come from the in-memory tables read by load rather than the kd.bos database, so an
	 * entity absent from the JSON queries as empty.
	 */
	public static List<DynamicObject> query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
		Comparator<DynamicObject> order = (a, b) -> 0;
		for (String orderBy : orderBys == null ? new String[0] : orderBys.split(",")) {
			String field = orderBy.trim().split(" ")[0];
			int sign = orderBy.endsWith(" desc") ? -1 : 1;
			order = order.thenComparing((a, b) -> sign * QFilter.compare(a.get(field), b.get(field)));
		}
		return table(entityName).stream().filter(row -> Stream.of(filters).allMatch(filter -> filter.test(row))).sorted(order).map(row -> {
			DynamicObject projected = new DynamicObject(entityName);
			for (String field : selectFields.split(",")) {
				projected.set(field, row.get(field));
			}
			return projected;
		}).collect(Collectors.toList());
	}
}
