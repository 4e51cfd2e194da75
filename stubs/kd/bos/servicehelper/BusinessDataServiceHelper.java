package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/** Stand-in for the kd.bos platform. */
public class BusinessDataServiceHelper {
	public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
		return QueryServiceHelper.query(entityName, selectFields, filters, orderBys).stream().limit(top).toArray(DynamicObject[]::new);
	}

	public static DynamicObject newDynamicObject(String entityName) {
		return new DynamicObject(entityName);
	}
}
