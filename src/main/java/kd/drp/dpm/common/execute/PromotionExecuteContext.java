/*
 * Mutable state shared by match and execute: promotions keeps the matched policies in priority
 * order, and executions holds one entry per promotion with times above zero. PromotionUtil caches
 * the instance by cachekey and edits it in place.
 */
package kd.drp.dpm.common.execute;

import java.util.ArrayList;
import java.util.List;

import kd.drp.dpm.common.model.Promotion;
import kd.drp.dpm.common.model.execution.ReplaceablePromotionExecution;
import kd.drp.mdr.common.model.dpm.PromotionOrder;
import lombok.Getter;
import lombok.Setter;

/** The promotions matched on an order and their executions. */
@Getter
@Setter
public class PromotionExecuteContext {
	private String cachekey;
	private PromotionOrder order;
	private List<Promotion> promotions = new ArrayList<>();
	private List<ReplaceablePromotionExecution> executions = new ArrayList<>();

	public PromotionExecuteContext(String cachekey, PromotionOrder order) {
		this.cachekey = cachekey;
		this.order = order;
	}
}
