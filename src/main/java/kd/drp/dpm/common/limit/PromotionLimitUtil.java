/*
 * Keeps the gift quantities of limited promotions within their limit bills. usedQty re-executes
 * the order through PromotionUtil and sums gift qty per limited promotion. check compares each sum
 * with what the bill has left, and executeLimitRule then writes the sums to
 * dpm_promotionlimitrecord. Records flagged expected hold quantities put on an order, the others
 * hold actual usage, and each rollback deletes one kind for an order.
 */
package kd.drp.dpm.common.limit;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.drp.dpm.common.PromotionUtil;
import kd.drp.dpm.common.model.Promotion;
import kd.drp.dpm.common.model.execution.ReplaceablePromotionExecution;
import kd.drp.mdr.common.model.dpm.LimitResult;
import kd.drp.mdr.common.model.dpm.PromotionOrder;

/** Checks and takes up what limited promotions have left. */
public class PromotionLimitUtil {
	public static LimitResult validateLimitRule(String cachekey, PromotionOrder porder, boolean putOnOrder) {
		// Executing also refreshes the cached context with porder.
		return check(usedQty(cachekey, porder), null, putOnOrder);
	}

	public static LimitResult validateLimitRule(PromotionOrder porder, boolean putOnOrder) {
		return validateLimitRule(null, porder, putOnOrder);
	}

	public static LimitResult executeLimitRule(Object orderId, PromotionOrder porder, String cachekey, boolean putOnOrder) {
		Map<Promotion, BigDecimal> used = usedQty(cachekey, porder);
		// This order's own records are left out of the left qty, so re-running it does not count
		// its earlier usage against itself.
		LimitResult result = check(used, orderId, putOnOrder);
		if (result.isSuccess()) {
			QFilter filter = new QFilter("orderid", "=", orderId);
			// With putOnOrder only this order's expected records are replaced. Otherwise all its
			// records, expected ones too, give way to actual ones.
			DeleteServiceHelper.delete("dpm_promotionlimitrecord", new QFilter[]{putOnOrder ? filter.and(new QFilter("expected", "=", true)) : filter});
			used.forEach((promotion, qty) -> {
				DynamicObject record = BusinessDataServiceHelper.newDynamicObject("dpm_promotionlimitrecord");
				record.set("promotion", promotion.getId());
				record.set("orderid", orderId);
				record.set("qty", qty);
				record.set("expected", putOnOrder);
				SaveServiceHelper.save(new DynamicObject[]{record});
			});
		}
		return result;
	}

	public static LimitResult executeLimitRule(Object orderId, PromotionOrder porder, boolean putOnOrder) {
		return executeLimitRule(orderId, porder, null, putOnOrder);
	}

	public static boolean rollBackExpectedQty(Object orderId) {
		return deleteRecords(orderId, true);
	}

	public static boolean rollback(Object orderId) {
		return deleteRecords(orderId, false);
	}

	// 预计占用只在下单时计入；没有限量单时为null
	public static BigDecimal leftQty(Object promotionid, Object orderId, boolean putOnOrder) {
		QFilter[] filters = {new QFilter("promotion", "=", promotionid)};
		// Only the first bill counts. With no bill the result is null, and check never fails that
		// promotion.
		List<DynamicObject> bills = QueryServiceHelper.query("dpm_promotionlimit", "limitqty", filters, null);
		// Other orders' records are subtracted from limitqty, expected ones only when putOnOrder
		// is true. Example: a limit of 3 with another order's expected 2 leaves 1 when putOnOrder
		// is true, else 3. A null orderId excludes no order.
		return bills.isEmpty() ? null : QueryServiceHelper.query("dpm_promotionlimitrecord", "orderid,qty,expected", filters, null).stream()
				.filter(record -> !String.valueOf(orderId).equals(record.getString("orderid")) && (putOnOrder || !record.getBoolean("expected")))
				.map(record -> record.getBigDecimal("qty")).reduce(bills.get(0).getBigDecimal("limitqty"), BigDecimal::subtract);
	}

	private static Map<Promotion, BigDecimal> usedQty(String cachekey, PromotionOrder porder) {
		Map<Promotion, BigDecimal> used = new LinkedHashMap<>();
		for (ReplaceablePromotionExecution rpe : PromotionUtil.execute(cachekey, porder).getExecutions()) {
			if (rpe.getPromotion().getislimit()) {
				// Each gift row's qty is already gift qty × times for the chosen group, and all
				// gifts of one promotion add into one entry.
				rpe.createExecution().forEach(gift -> used.merge(rpe.getPromotion(), gift.getBigDecimal("qty"), BigDecimal::add));
			}
		}
		return used;
	}

	private static LimitResult check(Map<Promotion, BigDecimal> used, Object orderId, boolean putOnOrder) {
		StringBuilder sb = new StringBuilder();
		// Every shortfall joins one message, each part ending in a space. Success means there were
		// none.
		used.forEach((promotion, qty) -> {
			BigDecimal left = leftQty(promotion.getId(), orderId, putOnOrder);
			if (left != null && left.compareTo(qty) < 0) {
				sb.append(String.format("促销活动%s剩余限量%s，需要%s ", promotion.getNumber(), left, qty));
			}
		});
		LimitResult result = new LimitResult();
		result.setSuccess(sb.length() == 0);
		result.setMessage(sb.toString());
		return result;
	}

	private static boolean deleteRecords(Object orderId, boolean expected) {
		QFilter filter = new QFilter("orderid", "=", orderId).and(new QFilter("expected", "=", expected));
		// True only if something was deleted, so a second rollback returns false.
		return DeleteServiceHelper.delete("dpm_promotionlimitrecord", new QFilter[]{filter}) > 0;
	}
}
