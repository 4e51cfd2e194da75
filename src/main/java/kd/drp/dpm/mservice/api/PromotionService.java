/*
 * Declares the promotion operations: matching and executing an order under a cache key, switching
 * a promotion's gift group, and saving, loading and deleting executions per order. It also covers
 * usable-promotion lookups with a cache of their own, and limit bills with rollback. Calls under
 * one cache key work on one shared context.
 */
package kd.drp.dpm.mservice.api;

import java.util.Set;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.drp.mdr.common.model.dpm.PromotionApiResult;
import kd.drp.mdr.common.model.dpm.PromotionOrder;
import kd.drp.mdr.common.model.dpm.UsablePromotionResult;

/** The promotion micro-service. */
public interface PromotionService {
	PromotionApiResult matchAndExecute(String cachekey, PromotionOrder order);
	PromotionApiResult match(String cachekey, PromotionOrder order);
	PromotionApiResult execute(String cachekey, PromotionOrder order);
	PromotionApiResult switchExecutions(String cachekey, PromotionOrder order, Object promotionid, char groupnumber);
	PromotionApiResult getPromotionResult4Runtime(String cachekey);
	PromotionApiResult getPromotionResult4Order(Long orderid);
	Set<Object> getPromotionResult4Orders(Set<Object> orderids);
	void savePromotionExecution(String cachekey, Object orderid);
	/**
	 * Per the tests, this clears all executions of the given orders, while deletePromotionContext
	 * removes only the listed policies' rows of one order.
	 */
	void deletePromotionExecution(Set<Object> orderids);
	void removeContextFromPolicy(String cachekey, Set<Object> policyids);
	void deletePromotionContext(Object orderid, Set<Object> policyids);
	void removePromotionCache(String cachekey);
	Set<UsablePromotionResult> matchByOrder(PromotionOrder order);
	Set<UsablePromotionResult> matchAndExecutePromotion(String cachekey, Object ownerid, Object customerid, boolean islimit, String... formkeys);
	Set<UsablePromotionResult> matchPromotion(String cachekey, Object ownerid, Object customerid, boolean islimit, String... formkeys);
	Set<UsablePromotionResult> getUsablePromotionResult(String cachekey);
	void removePromotionContextFromCache(String cachekey);
	Set<OperateErrorInfo> CreateLimitBill(Object... promotionids);
	Set<Object> getPromotionByLimit(Object... promotionids);
	/**
	 * isexpected picks the expected or the actual records of the order. The tests read true as
	 * some were deleted.
	 */
	boolean rollbackLimit(Object orderId, boolean isexpected);
}
