/*
 * Exposes promotion matching, execution, caching, persistence and purchase-limit operations by
 * handing each call to PromotionUtil or PromotionLimitUtil. Methods that produce a
 * PromotionExecuteContext, whether by matching, executing, switching groups or loading from cache
 * or database, pass it through generateApiResult, which copies the cache key, order, active
 * promotions and their execution records into a PromotionApiResult. Usable-promotion queries
 * return sets of UsablePromotionResult, built here by getPromotionAvailableResult for
 * matchByOrder. A cache key string is passed through unchanged to the helpers that read or write a
 * stored context.
 */
package kd.drp.dpm.mservice;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.drp.dpm.common.PromotionUtil;
import kd.drp.dpm.common.execute.PromotionExecuteContext;
import kd.drp.dpm.common.execute.PromotionUsableContext;
import kd.drp.dpm.common.limit.PromotionLimitUtil;
import kd.drp.dpm.common.model.Promotion;
import kd.drp.dpm.common.model.execution.ReplaceablePromotionExecution;
import kd.drp.dpm.mservice.api.PromotionService;
import kd.drp.mdr.common.model.dpm.LimitResult;
import kd.drp.mdr.common.model.dpm.PromotionApiResult;
import kd.drp.mdr.common.model.dpm.PromotionOrder;
import kd.drp.mdr.common.model.dpm.UsablePromotionResult;

public class PromotionServiceImpl implements PromotionService {
    @Override
    public PromotionApiResult matchAndExecute(String cachekey,PromotionOrder order){
        // 1.匹配与执行
        PromotionExecuteContext context = PromotionUtil.matchAndExecute(cachekey, order);

        // 2.生成返回结果
        return generateApiResult(context);
    }

    @Override
    public PromotionApiResult match(String cachekey, PromotionOrder order) {
        // 1.匹配
        PromotionExecuteContext context = PromotionUtil.match(cachekey, order);

        // 2.生成返回结果
        return generateApiResult(context);
    }

    @Override
    public PromotionApiResult execute(String cachekey, PromotionOrder order) {
        // 1.执行
        PromotionExecuteContext context = PromotionUtil.execute(cachekey, order);
        
        // 2.生成返回结果
        return generateApiResult(context);
    }

    /**
     * Switches the execution of one promotion to the group named by groupnumber, then reports the
     * whole context again, so the caller gets every execution rather than only the changed one.
     */
    @Override
    public PromotionApiResult switchExecutions(String cachekey, PromotionOrder order, Object promotionid, char groupnumber) {
        // 1.切换执行结果
        PromotionExecuteContext context = PromotionUtil.switchExecutions(cachekey, order, promotionid, groupnumber);

        // 2.生成返回结果
        return generateApiResult(context);
    }

    /**
     * Rebuilds the reply from the context stored under the cache key, with no new matching or
     * execution.
     */
    @Override
    public PromotionApiResult getPromotionResult4Runtime(String cachekey) {
        // 1.从缓存中获取
        PromotionExecuteContext ctx = PromotionUtil.loadPromotionContextFromCache(cachekey);

        // 2.生成返回结果
        return generateApiResult(ctx);
    }

    /**
     * Same reply as the runtime variant, but the context is loaded from the database by order id.
     */
    @Override
    public PromotionApiResult getPromotionResult4Order(Long orderid) {
        // 1.从数据库中获取
        PromotionExecuteContext ctx = PromotionUtil.loadPromotionContextFromDB(orderid);

        // 2.生成返回结果
        return generateApiResult(ctx);
    }

    /**
     * Returns the helper's set directly, without building a PromotionApiResult.
     */
    @Override
    public Set<Object> getPromotionResult4Orders(Set<Object> orderids) {
        return PromotionUtil.getPromotionResultFromOrders(orderids);
    }

    @Override
    public void savePromotionExecution(String cachekey, Object orderid) {
        PromotionUtil.savePromotionContext(cachekey, orderid);
    }

    @Override
    public void deletePromotionExecution(Set<Object> orderids) {
        PromotionUtil.deletePromotionContext(orderids);
    }

    @Override
    public void removeContextFromPolicy(String cachekey, Set<Object> policyids) {
        PromotionUtil.removeContextFromPolicy(cachekey, policyids);
    }

    @Override
    public void deletePromotionContext(Object orderid, Set<Object> promotionpolicyids) {
        PromotionUtil.deletePromotionExecution(orderid, promotionpolicyids);
    }

    @Override
    public void removePromotionCache(String cachekey) {
        PromotionUtil.removePromotionCache(cachekey);
    }
    
    /**
     * Matches usable policies for an order without a cache key; the set returned is null when the
     * context is null or has no promotions.
     */
    @Override
    public Set<UsablePromotionResult> matchByOrder(PromotionOrder order) {
        // 1.匹配
    	PromotionUsableContext context = PromotionUtil.matchPolicys(order);
    	
    	// 2.返回结果
        return getPromotionAvailableResult(context);
    }
    
    
    @Override
	public Set<UsablePromotionResult> matchAndExecutePromotion(String cachekey, Object ownerid, Object customerid,boolean islimit, String... sourceformkey) {
		return PromotionUtil.matchAndExecutePromotion(cachekey, ownerid, customerid, islimit, sourceformkey);
	}
	
	@Override
	public Set<UsablePromotionResult> matchPromotion(String cachekey, Object ownerid, Object customerid,boolean islimit, String... sourceformkey) {
		return PromotionUtil.matchPromotion(cachekey, ownerid, customerid, islimit, sourceformkey);
	}
	
	@Override
	public Set<UsablePromotionResult> getUsablePromotionResult(String cachekey) {
		return PromotionUtil.loadPromotionAvailableContextFromCache(cachekey);
	}
	
	@Override
	public void removePromotionContextFromCache(String cachekey) {
		PromotionUtil.removePromotionContextFromCache(cachekey);
	}

	@Override
	public Set<OperateErrorInfo> CreateLimitBill(Object... promotionids) {
		return PromotionUtil.CreateLimitBill(promotionids);
	}

	@Override
	public Set<Object> getPromotionByLimit(Object... promotionids) {
		return PromotionUtil.getPromotionByLimit(promotionids);
	}

    /**
     * Fills the result's own promotion map and execution list in place, reading every field from
     * the context, so the context must not be null.
     */
    private PromotionApiResult generateApiResult(PromotionExecuteContext ctx) {
        PromotionApiResult result = new PromotionApiResult();
        // 0.获取缓存key
        result.setCachekey(ctx.getCachekey());

        // 1.返回订单
        result.setOrder(ctx.getOrder());

        // 2.返回匹配到生效的活动，包括活动编号与名称
        Map<String, String> promotionmap = result.getPromotions();
        // Promotions are keyed by number, so two with the same number keep only the name put last.
        for(Promotion promotion : ctx.getPromotions()){
            promotionmap.put(promotion.getNumber(), promotion.getName());
        }

        // 3.返回生效的活动执行结果
        List<DynamicObject> executionlist = result.getExecutions();
        // Each replaceable execution may expand into several records, appended in context order;
        // setExecutions then stores that same list back.
        for(ReplaceablePromotionExecution rpe : ctx.getExecutions()){
            executionlist.addAll(rpe.createExecution());
        }
        result.setExecutions(executionlist);

        return result;
    }
    
    /**
     * Returns null, not an empty set, both for a null context and for one with no promotions, so
     * callers must check for null. Otherwise each promotion becomes one result copying its id,
     * number, name, priority, time window, limit flag and remaining limit quantity.
     */
    public static Set<UsablePromotionResult> getPromotionAvailableResult(PromotionUsableContext context) {
		Set<UsablePromotionResult> promotionInfos=null;
		if(context==null) {
			return null;
		}
		Set<Promotion> promotions = context.getPromotions();
		if(promotions!=null&&promotions.size()>0) {
			promotionInfos=new HashSet<UsablePromotionResult>(promotions.size());
			for(Promotion promotion:promotions) {
				UsablePromotionResult usablePromotionResult=new UsablePromotionResult();
				usablePromotionResult.setId(promotion.getId());
				usablePromotionResult.setNumber(promotion.getNumber());
				usablePromotionResult.setName(promotion.getName());
				usablePromotionResult.setPriority(promotion.getPriority());
				usablePromotionResult.setStarttime(promotion.getstarttime());
				usablePromotionResult.setEndtime(promotion.getendtime());
				usablePromotionResult.setIslimit(promotion.getislimit());
				usablePromotionResult.setLeftLimitqty(promotion.getLeftLimitqty());
				promotionInfos.add(usablePromotionResult);
			}
		}
		return promotionInfos;
	}
    /**
     * The limit overloads differ in whether an order id and a cache key are given; putOnOrder
     * passes through unchanged.
     */
    public LimitResult executeLimitRule(Object orderId, PromotionOrder porder,String cachekey, boolean putOnOrder){
        return PromotionLimitUtil.executeLimitRule(orderId,porder,cachekey,putOnOrder);
    }

    public LimitResult validateLimitRule(String cachekey, PromotionOrder porder,boolean putOnOrder){
        return PromotionLimitUtil.validateLimitRule(cachekey,porder,putOnOrder);
    }
    public LimitResult executeLimitRule(Object orderId, PromotionOrder porder,boolean putOnOrder){
        return PromotionLimitUtil.executeLimitRule(orderId,porder,putOnOrder);
    }

    public LimitResult validateLimitRule(PromotionOrder porder,boolean putOnOrder){
        return PromotionLimitUtil.validateLimitRule(porder,putOnOrder);
    }

    /**
     * isexpected picks the helper: true calls rollBackExpectedQty, false calls rollback, and that
     * helper's boolean is returned as is.
     */
    @Override
    public boolean rollbackLimit(Object orderId, boolean isexpected) {
        if(isexpected){
            return PromotionLimitUtil.rollBackExpectedQty(orderId);
        }else{
            return PromotionLimitUtil.rollback(orderId);
        }
    }
}
