/*
 * Pairs a promotion with how often it applies and which gift group is chosen. createExecution
 * turns that group's gifts into dpm_promotionexecution rows.
 */
package kd.drp.dpm.common.model.execution;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.drp.dpm.common.model.Promotion;
import lombok.Getter;
import lombok.Setter;

/** A promotion executed times times, giving one group's gifts. */
@Getter
@Setter
public class ReplaceablePromotionExecution {
	private Promotion promotion;
	private int times;
	private char groupnumber;

	public ReplaceablePromotionExecution(Promotion promotion, int times) {
		this.promotion = promotion;
		this.times = times;
		// Defaults to the first gift row's group. A promotion without gift rows throws here.
		this.groupnumber = promotion.getGifts().get(0).getString("giftentity.groupnumber").charAt(0);
	}

	public List<DynamicObject> createExecution() {
		// Only gifts whose group's first character equals groupnumber come out. Each row's qty is
		// gift qty × times, so gift qty 2 at times 2 gives 4.
		return promotion.getGifts().stream().filter(gift -> gift.getString("giftentity.groupnumber").charAt(0) == groupnumber).map(gift -> {
			DynamicObject execution = BusinessDataServiceHelper.newDynamicObject("dpm_promotionexecution");
			execution.set("promotion", promotion.getId());
			execution.set("groupnumber", String.valueOf(groupnumber));
			execution.set("item", gift.get("giftentity.item"));
			execution.set("qty", gift.getBigDecimal("giftentity.qty").multiply(BigDecimal.valueOf(times)));
			return execution;
		}).collect(Collectors.toList());
	}
}
