/*
 * Matches promotion policies to an order and executes them, each promotion giving gifts per whole
 * minimum quantity of its item that the order holds. match keeps its context in RUNTIME_CACHE
 * under the cache key. execute reuses that context, or matches when none is cached, and recomputes
 * times while keeping each promotion's chosen gift group. savePromotionContext stores the cached
 * executions per order and loadPromotionContextFromDB rebuilds them. USABLE_CACHE separately holds
 * usable-promotion results for owner and customer lookups.
 */
package kd.drp.dpm.common;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.drp.dpm.common.execute.PromotionExecuteContext;
import kd.drp.dpm.common.execute.PromotionUsableContext;
import kd.drp.dpm.common.limit.PromotionLimitUtil;
import kd.drp.dpm.common.model.Promotion;
import kd.drp.dpm.common.model.execution.ReplaceablePromotionExecution;
import kd.drp.dpm.common.util.CommonUtil;
import kd.drp.dpm.mservice.PromotionServiceImpl;
import kd.drp.mdr.common.model.dpm.PromotionOrder;
import kd.drp.mdr.common.model.dpm.UsablePromotionResult;

/** Matches and executes promotions; caches and saves the results. */
public class PromotionUtil {
	// 代替平台缓存
	private static final Map<String, PromotionExecuteContext> RUNTIME_CACHE = new HashMap<>();
	/**
	 * Written only by cacheUsable. removePromotionCache does not touch it, and
	 * removePromotionContextFromCache does not touch the execute contexts.
	 */
	private static final Map<String, Set<UsablePromotionResult>> USABLE_CACHE = new HashMap<>();

	/**
	 * match caches the context under a non-null key before execute fills it, so later execute
	 * calls share this same object.
	 */
	public static PromotionExecuteContext matchAndExecute(String cachekey, PromotionOrder order) {
		return execute(match(cachekey, order), order);
	}

	public static PromotionExecuteContext match(String cachekey, PromotionOrder order) {
		PromotionExecuteContext ctx = new PromotionExecuteContext(cachekey, order);
		// Keeps the promotions the order already qualifies for, in priority order. executions
		// stays empty until execute runs.
		matchPolicys(order).getPromotions().stream().filter(promotion -> times(promotion, order) > 0).forEach(ctx.getPromotions()::add);
		// Without a key nothing is cached, so execute(null, ...) matches anew each time.
		if (cachekey != null) {
			RUNTIME_CACHE.put(cachekey, ctx);
		}
		return ctx;
	}

	public static PromotionExecuteContext execute(String cachekey, PromotionOrder order) {
		// A cached context is not rematched. A promotion this order no longer reaches keeps its
		// place in promotions but gets times 0 and no execution.
		PromotionExecuteContext ctx = RUNTIME_CACHE.get(cachekey);
		return execute(ctx == null ? match(cachekey, order) : ctx, order);
	}

	/**
	 * Group choices are read from the old executions, keyed by promotion id, before the list is
	 * cleared. A promotion with no earlier execution keeps its first gift row's group.
	 */
	private static PromotionExecuteContext execute(PromotionExecuteContext ctx, PromotionOrder order) {
		Map<Object, Character> groups = new HashMap<>();
		ctx.getExecutions().forEach(rpe -> groups.put(rpe.getPromotion().getId(), rpe.getGroupnumber()));
		ctx.setOrder(order);
		ctx.getExecutions().clear();
		for (Promotion promotion : ctx.getPromotions()) {
			ReplaceablePromotionExecution rpe = new ReplaceablePromotionExecution(promotion, times(promotion, order));
			rpe.setGroupnumber(groups.getOrDefault(promotion.getId(), rpe.getGroupnumber()));
			// At times 0 there is no execution, so the promotion's group choice is forgotten on
			// the next call.
			if (rpe.getTimes() > 0) {
				ctx.getExecutions().add(rpe);
			}
		}
		return ctx;
	}

	public static PromotionExecuteContext switchExecutions(String cachekey, PromotionOrder order, Object promotionid, char groupnumber) {
		PromotionExecuteContext ctx = execute(cachekey, order);
		// execute runs first so that executions exist for this order. Ids compare as strings, so
		// 1L matches a stored 1. Under a null key the choice is not cached.
		ctx.getExecutions().stream().filter(rpe -> sameId(rpe.getPromotion().getId(), promotionid)).forEach(rpe -> rpe.setGroupnumber(groupnumber));
		return ctx;
	}

	public static PromotionExecuteContext loadPromotionContextFromCache(String cachekey) {
		// An unknown key gives a new, uncached empty context, so edits to it are dropped.
		return RUNTIME_CACHE.getOrDefault(cachekey, new PromotionExecuteContext(cachekey, null));
	}

	public static void removeContextFromPolicy(String cachekey, Set<Object> policyids) {
		PromotionExecuteContext ctx = loadPromotionContextFromCache(cachekey);
		ctx.getPromotions().removeIf(promotion -> policyids.stream().anyMatch(id -> sameId(id, promotion.getId())));
		// contains compares by identity, because Promotion has no equals. This holds because
		// executions point at the context's own Promotion objects.
		ctx.getExecutions().removeIf(rpe -> !ctx.getPromotions().contains(rpe.getPromotion()));
	}

	public static void removePromotionCache(String cachekey) {
		RUNTIME_CACHE.remove(cachekey);
	}

	public static void savePromotionContext(String cachekey, Object orderid) {
		// All rows of the order are deleted first, even when the key is unknown. Then one row is
		// saved per execution, with the group as a one-character string.
		DeleteServiceHelper.delete("dpm_promotionexecution", new QFilter[]{new QFilter("orderid", "=", orderid)});
		for (ReplaceablePromotionExecution rpe : loadPromotionContextFromCache(cachekey).getExecutions()) {
			DynamicObject row = BusinessDataServiceHelper.newDynamicObject("dpm_promotionexecution");
			row.set("orderid", orderid);
			row.set("promotion", rpe.getPromotion().getId());
			row.set("groupnumber", String.valueOf(rpe.getGroupnumber()));
			row.set("times", rpe.getTimes());
			SaveServiceHelper.save(new DynamicObject[]{row});
		}
	}

	public static PromotionExecuteContext loadPromotionContextFromDB(Object orderid) {
		// Saved times and group are restored, not recomputed. The context has no key or order and
		// is not cached.
		PromotionExecuteContext ctx = new PromotionExecuteContext(null, null);
		QFilter filter = new QFilter("orderid", "=", orderid);
		for (DynamicObject row : QueryServiceHelper.query("dpm_promotionexecution", "promotion,groupnumber,times", new QFilter[]{filter}, null)) {
			// Loads by id only, with no owner or date filter, so a policy past its period still
			// loads.
			for (Promotion promotion : loadPromotions(new QFilter("id", "=", row.get("promotion")))) {
				ReplaceablePromotionExecution rpe = new ReplaceablePromotionExecution(promotion, (int) row.getLong("times"));
				rpe.setGroupnumber(row.getString("groupnumber").charAt(0));
				ctx.getPromotions().add(promotion);
				ctx.getExecutions().add(rpe);
			}
		}
		return ctx;
	}

	public static Set<Object> getPromotionResultFromOrders(Set<Object> orderids) {
		return orderids.stream().filter(orderid -> !loadPromotionContextFromDB(orderid).getExecutions().isEmpty()).collect(Collectors.toSet());
	}

	public static void deletePromotionContext(Set<Object> orderids) {
		DeleteServiceHelper.delete("dpm_promotionexecution", new QFilter[]{new QFilter("orderid", "in", orderids)});
	}

	public static void deletePromotionExecution(Object orderid, Set<Object> policyids) {
		QFilter filter = new QFilter("orderid", "=", orderid).and(new QFilter("promotion", "in", policyids));
		DeleteServiceHelper.delete("dpm_promotionexecution", new QFilter[]{filter});
	}

	public static PromotionUsableContext matchPolicys(PromotionOrder order) {
		// Uses the order's bizdate and no limit filter, and turns the order's formkey into a
		// one-element form filter.
		return new PromotionUsableContext(usablePromotions(order.getOwnerid(), order.getCustomerid(), order.getBizdate(), false, order.getFormkey()));
	}

	public static Set<UsablePromotionResult> matchPromotion(String cachekey, Object ownerid, Object customerid, boolean islimit, String... formkeys) {
		return cacheUsable(cachekey, usablePromotions(ownerid, customerid, today(), islimit, formkeys));
	}

	public static Set<UsablePromotionResult> matchAndExecutePromotion(String cachekey, Object ownerid, Object customerid, boolean islimit, String... formkeys) {
		Set<Promotion> promotions = usablePromotions(ownerid, customerid, today(), islimit, formkeys);
		// No order is excluded and expected usage counts. A limited promotion without a bill gets
		// null.
		promotions.stream().filter(Promotion::getislimit).forEach(promotion -> promotion.setLeftLimitqty(PromotionLimitUtil.leftQty(promotion.getId(), null, true)));
		return cacheUsable(cachekey, promotions);
	}

	public static Set<UsablePromotionResult> loadPromotionAvailableContextFromCache(String cachekey) {
		return USABLE_CACHE.get(cachekey);
	}

	public static void removePromotionContextFromCache(String cachekey) {
		USABLE_CACHE.remove(cachekey);
	}

	public static Set<OperateErrorInfo> CreateLimitBill(Object... promotionids) {
		// Each id stands alone: a limited promotion without a bill gets a dpm_promotionlimit bill
		// carrying its limitqty, anything else gets an error keyed by the id, and later ids still
		// run.
		Set<OperateErrorInfo> errors = new LinkedHashSet<>();
		for (Object promotionid : promotionids) {
			Set<Promotion> promotions = loadPromotions(new QFilter("id", "=", promotionid).and(new QFilter("islimit", "=", true)));
			if (promotions.isEmpty() || !getPromotionByLimit(promotionid).isEmpty()) {
				OperateErrorInfo error = new OperateErrorInfo();
				error.setMessage(promotions.isEmpty() ? "促销活动不存在或不限量" : "促销活动已有限量单");
				error.setPkValue(promotionid);
				errors.add(error);
			} else {
				DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("dpm_promotionlimit");
				bill.set("promotion", promotionid);
				// All gift rows of the id fold into one Promotion, so the set holds one element.
				bill.set("limitqty", promotions.iterator().next().getLimitqty());
				SaveServiceHelper.save(new DynamicObject[]{bill});
			}
		}
		return errors;
	}

	public static Set<Object> getPromotionByLimit(Object... promotionids) {
		// leftQty is null only when no bill exists, so this keeps the ids that have a limit bill.
		return Stream.of(promotionids).filter(promotionid -> PromotionLimitUtil.leftQty(promotionid, null, true) != null).collect(Collectors.toSet());
	}

	private static Set<Promotion> usablePromotions(Object ownerid, Object customerid, Date date, boolean islimit, String... formkeys) {
		// Policies stored with customer 0 match every customer. Both period bounds are inclusive.
		QFilter filter = new QFilter("owner", "=", ownerid).and(new QFilter("customer", "in", new Object[]{customerid, 0}));
		filter.and(new QFilter("starttime", "<=", date)).and(new QFilter("endtime", ">=", date));
		if (islimit) {
			filter.and(new QFilter("islimit", "=", true));
		}
		if (formkeys != null && formkeys.length > 0) {
			filter.and(new QFilter("formkey", "in", formkeys));
		}
		return loadPromotions(filter);
	}

	private static Set<Promotion> loadPromotions(QFilter filter) {
		// The query yields one row per gift entry. Rows sharing an id fold into one Promotion
		// built from the first row, and every row, the first included, becomes a gift. So three
		// gift rows give one Promotion with three gifts, kept in priority order.
		Map<Object, Promotion> promotions = new LinkedHashMap<>();
		String fields = "id,number,name,priority,starttime,endtime,islimit,limitqty,item,minqty,giftentity.groupnumber,giftentity.item,giftentity.qty";
		for (DynamicObject row : QueryServiceHelper.query("dpm_promotionpolicy", fields, new QFilter[]{filter}, "priority asc")) {
			promotions.computeIfAbsent(row.get("id"), id -> new Promotion(row)).getGifts().add(row);
		}
		return new LinkedHashSet<>(promotions.values());
	}

	private static int times(Promotion promotion, PromotionOrder order) {
		// Sums qty over the entries whose item matches as a string, then divides by minqty
		// rounding down: entries of 4 and 1 with minqty 2 give 5 / 2 = 2. No matching entry gives
		// 0. A zero minqty makes divide throw.
		return order.getEntries().stream().filter(entry -> sameId(entry.get("item"), promotion.getItem())).map(entry -> entry.getBigDecimal("qty"))
				.reduce(BigDecimal.ZERO, BigDecimal::add).divide(promotion.getMinqty(), 0, RoundingMode.DOWN).intValue();
	}

	private static Set<UsablePromotionResult> cacheUsable(String cachekey, Set<Promotion> promotions) {
		USABLE_CACHE.put(cachekey, PromotionServiceImpl.getPromotionAvailableResult(new PromotionUsableContext(promotions)));
		return USABLE_CACHE.get(cachekey);
	}

	private static Date today() {
		// Midnight today in the JVM's default zone.
		return CommonUtil.stringToDateformat(LocalDate.now().toString());
	}

	private static boolean sameId(Object a, Object b) {
		// String forms are compared, so Long 1, Integer 1 and the string 1 are equal, and null
		// matches null.
		return String.valueOf(a).equals(String.valueOf(b));
	}
}
