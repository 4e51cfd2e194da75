/*
 * Runs the two services once: after loading example/data.json it looks up the price of item 1001
 * with barcode 6901, then matches and executes promotions for an order of 4 of item 1001 under
 * cache key example, printing each result as JSON.
 */
import com.alibaba.fastjson.JSON;

import kd.bos.servicehelper.QueryServiceHelper;
import kd.drp.dpm.common.model.condition.PricePolicyCondition;
import kd.drp.dpm.mservice.PricePolicyServiceImpl;
import kd.drp.dpm.mservice.PromotionServiceImpl;
import kd.drp.mdr.common.model.dpm.PromotionOrder;

/** Does the platform's part: loads the tables and calls each service once. */
public class Example {
	public static void main(String[] args) throws Exception {
		QueryServiceHelper.load("example/data.json");
		String condition = "{itemId:'1001',barcode:'6901',channel:'100',priceUnit:'PCS',bizDate:'2026-06-01'}";
		System.out.println(JSON.toJSONString(new PricePolicyServiceImpl().matchPricePolicy(JSON.parseObject(condition, PricePolicyCondition.class))));
		String order = "{ownerid:100,customerid:200,formkey:'sm_salorder',bizdate:'2026-06-01',entries:[{item:1001,qty:4}]}";
		System.out.println(JSON.toJSONString(new PromotionServiceImpl().matchAndExecute("example", JSON.parseObject(order, PromotionOrder.class))));
	}
}
