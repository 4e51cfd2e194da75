/*
 * Built from one dpm_promotionpolicy row. PromotionUtil.loadPromotions then adds each row of that
 * policy, the first included, to gifts, and each row's giftentity fields describe one gift.
 * leftLimitqty stays null until matchAndExecutePromotion sets it for limited promotions. priority
 * is read as a long and narrowed to int.
 */
package kd.drp.dpm.common.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import lombok.Getter;
import lombok.Setter;

/** A promotion policy: buy minqty of item, get the gifts of a group. */
public class Promotion {
	@Getter private Object id;
	@Getter private String number;
	@Getter private String name;
	@Getter private int priority;
	private Date starttime;
	private Date endtime;
	private boolean islimit;
	@Getter private BigDecimal limitqty;
	@Getter private Object item;
	@Getter private BigDecimal minqty;
	@Getter private List<DynamicObject> gifts = new ArrayList<>();
	@Getter @Setter private BigDecimal leftLimitqty;

	public Promotion(DynamicObject policy) {
		id = policy.get("id");
		number = policy.getString("number");
		name = policy.getString("name");
		priority = (int) policy.getLong("priority");
		starttime = (Date) policy.get("starttime");
		endtime = (Date) policy.get("endtime");
		islimit = policy.getBoolean("islimit");
		limitqty = policy.getBigDecimal("limitqty");
		item = policy.get("item");
		minqty = policy.getBigDecimal("minqty");
	}

	public Date getstarttime() {
		return starttime;
	}

	public Date getendtime() {
		return endtime;
	}

	public boolean getislimit() {
		return islimit;
	}
}
