package kd.bos.servicehelper.operation;

import java.util.List;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Stand-in for the kd.bos platform. */
public class DeleteServiceHelper {
	/**
	 * Deletes only from the in-memory table, not any database.
	 */
	public static int delete(String entityName, QFilter[] filters) {
		List<DynamicObject> rows = QueryServiceHelper.table(entityName);
		int size = rows.size();
		rows.removeIf(row -> Stream.of(filters).allMatch(filter -> filter.test(row)));
		return size - rows.size();
	}
}
