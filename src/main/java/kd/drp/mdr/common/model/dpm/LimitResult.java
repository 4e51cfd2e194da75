/*
 * Success means no shortfall was found; the message is then empty.
 */
package kd.drp.mdr.common.model.dpm;

import lombok.Getter;
import lombok.Setter;

/** Whether an order's gifts fit in the limits. */
@Getter
@Setter
public class LimitResult {
	private boolean success;
	private String message;
}
