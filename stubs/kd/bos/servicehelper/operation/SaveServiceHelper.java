package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

/** Stand-in for the kd.bos platform. */
public class SaveServiceHelper {
	/**
	 * Appends to memory, writes no database.
	 */
	public static void save(DynamicObject[] dataEntities) {
		for (DynamicObject row : dataEntities) {
			QueryServiceHelper.table(row.getEntityName()).add(row);
		}
	}
}
