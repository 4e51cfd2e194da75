/*
 * Owner, customer, formkey and bizdate choose the policies. Each entry row's item and qty feed the
 * times count.
 */
package kd.drp.mdr.common.model.dpm;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import lombok.Getter;
import lombok.Setter;

/** An order; entries hold item and qty. */
@Getter
@Setter
public class PromotionOrder {
	private Object ownerid;
	private Object customerid;
	private String formkey;
	private Date bizdate;
	private List<DynamicObject> entries = new ArrayList<>();
}
