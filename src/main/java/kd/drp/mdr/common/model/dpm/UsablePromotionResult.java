/*
 * Header fields of a usable Promotion plus leftLimitqty, which the tests read as the qty its limit
 * bill has left.
 */
package kd.drp.mdr.common.model.dpm;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/** A usable promotion and its left limit qty. */
@Getter
@Setter
public class UsablePromotionResult {
	private Object id;
	private String number;
	private String name;
	private int priority;
	private Date starttime;
	private Date endtime;
	private boolean islimit;
	private BigDecimal leftLimitqty;
}
