/*
 * Exercises both service implementations on the tables loaded from example/data.json before every
 * test, with expected values traced through minqty, gift groups and limit bills. order builds a
 * sales order of owner 100 and customer 200 with qty of items 1001 and 1002. PromotionUtil's
 * static caches persist across tests. Each test uses its own cache key except u, which two tests
 * overwrite.
 */
package kd.drp.dpm.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.drp.dpm.common.model.condition.PricePolicyCondition;
import kd.drp.dpm.common.model.result.PricePolicyResult;
import kd.drp.dpm.common.model.result.ResultMessage;
import kd.drp.mdr.common.model.dpm.PromotionOrder;

/** Both services on example/data.json. */
public class ServiceImplTest {
	private final PromotionServiceImpl service = new PromotionServiceImpl();

	@Before
	public void load() throws Exception {
		QueryServiceHelper.load("example/data.json");
	}

	private static ResultMessage<PricePolicyResult> price(String barcode) {
		String condition = "{itemId:'1001',barcode:'" + barcode + "',channel:'100',priceUnit:'PCS',bizDate:'2026-06-01'}";
		return new PricePolicyServiceImpl().matchPricePolicy(JSON.parseObject(condition, PricePolicyCondition.class));
	}

	private static PromotionOrder order(int qty1001, int qty1002) {
		return JSON.parseObject(String.format("{ownerid:100,customerid:200,formkey:'sm_salorder',bizdate:'2026-06-01',"
				+ "entries:[{item:1001,qty:%d},{item:1002,qty:%d}]}", qty1001, qty1002), PromotionOrder.class);
	}

	private static Set<Object> ids(Object... ids) {
		return new HashSet<>(Arrays.asList(ids));
	}

	@Test
	public void pricesByTheLowestLevelType() {
		assertEquals(new BigDecimal(20), price("6901").getData().getPrice());
		// An empty barcode fails with a message, not data.
		assertEquals("商品条形码不能为空 ", price("").getMessage());
	}

	@Test
	public void distributedOnlyAndPricesThatAreNotWhole() {
		// Edits the first loaded price row in place. With that bill type no price matches until
		// hasdistributed is set. The expected prices equal factoryprice / pricenum to 16
		// significant digits: 100 / 3, then 0.5 / 3.
		DynamicObject row = QueryServiceHelper.table("dpm_retailpricelist").get(0);
		row.set("billtype", "920045548189278208");
		assertNull(price("6901").getData());
		row.set("userangeentity.hasdistributed", true);
		row.set("pricedetailentity.pricenum", 3);
		row.set("pricedetailentity.factoryprice", 100);
		assertEquals(new BigDecimal("33.33333333333333"), price("6901").getData().getPrice());
		row.set("pricedetailentity.retailprice", 0);
		row.set("pricedetailentity.factoryprice", 0.5);
		assertEquals(new BigDecimal("0.1666666666666667"), price("6901").getData().getPrice());
	}

	@Test
	public void matchAndExecuteGivesGiftsPerWholeMinqty() {
		// Qty 5 gives a first execution of qty 2. Removing policy 2 leaves one execution, and once
		// the cache is removed the key reads as an empty context.
		assertEquals(new BigDecimal(2), service.matchAndExecute("r", order(5, 1)).getExecutions().get(0).get("qty"));
		service.removeContextFromPolicy("r", ids(2L));
		assertEquals(1, service.getPromotionResult4Runtime("r").getExecutions().size());
		service.removePromotionCache("r");
		assertTrue(service.getPromotionResult4Runtime("r").getPromotions().isEmpty());
	}

	@Test
	public void switchedGroupSurvivesExecute() {
		// match alone leaves executions empty. switchExecutions executes, and group B of promotion
		// 1 makes item 2002 the first gift. A later execute with 4 keeps group B and gives qty 4.
		assertTrue(service.match("w", order(2, 0)).getExecutions().isEmpty());
		assertEquals(2002, service.switchExecutions("w", order(2, 0), 1L, 'B').getExecutions().get(0).get("item"));
		assertEquals(new BigDecimal(4), service.execute("w", order(4, 0)).getExecutions().get(0).get("qty"));
	}

	@Test
	public void savedResultIsLoadedAndDeleted() {
		// Saves under order 9, so only 9 has rows. Dropping policy 1's rows leaves one execution,
		// and deleting the order leaves none.
		service.matchAndExecute("s", order(2, 1));
		service.savePromotionExecution("s", 9L);
		assertEquals(ids(9L), service.getPromotionResult4Orders(ids(9L, 10L)));
		service.deletePromotionContext(9L, ids(1L));
		assertEquals(1, service.getPromotionResult4Order(9L).getExecutions().size());
		service.deletePromotionExecution(ids(9L));
		assertTrue(service.getPromotionResult4Orders(ids(9L)).isEmpty());
	}

	@Test
	public void usableByCustomerFormAndDate() {
		PromotionOrder order = order(0, 0);
		// Customer 200 sees two usable promotions and customer 300 sees one. A return form or
		// Date(0) gives null from matchByOrder, and the islimit filter leaves one.
		assertEquals(2, service.matchByOrder(order).size());
		order.setCustomerid(300);
		assertEquals(1, service.matchByOrder(order).size());
		order.setFormkey("sm_returnorder");
		assertNull(service.matchByOrder(order));
		order.setFormkey("sm_salorder");
		order.setBizdate(new Date(0));
		assertNull(service.matchByOrder(order));
		assertEquals(1, service.matchPromotion("u", 100, 200, true, "sm_salorder").size());
		service.removePromotionContextFromCache("u");
		assertNull(service.getUsablePromotionResult("u"));
	}

	@Test
	public void limitBillOnlyForLimitedPromotionsGivesLeftQty() {
		// Of three ids, one gets a bill and two fail. A second bill for 1 fails. Customer 300's
		// first usable result reports left qty 2 with no usage recorded.
		assertEquals(2, service.CreateLimitBill(1L, 2L, 3L).size());
		assertEquals(1, service.CreateLimitBill(1L).size());
		assertEquals(ids(1L), service.getPromotionByLimit(1L, 2L));
		assertEquals(new BigDecimal(2), service.matchAndExecutePromotion("u", 100, 300, false).iterator().next().getLeftLimitqty());
	}

	@Test
	public void exceededLimitFailsUntilRolledBack() {
		service.CreateLimitBill(1L);
		// Order 1 reserves expected usage, leaving 1 of the limit where order(4, 0) needs 2, so
		// order 2 fails. Without putOnOrder, expected records are ignored and it passes.
		assertTrue(service.executeLimitRule(1L, order(2, 0), true).isSuccess());
		service.match("l", order(4, 0));
		assertEquals("促销活动CX001剩余限量1，需要2 ", service.validateLimitRule("l", order(4, 0), true).getMessage());
		assertFalse(service.executeLimitRule(2L, order(4, 0), "l", true).isSuccess());
		assertTrue(service.validateLimitRule(order(4, 0), false).isSuccess());
		assertTrue(service.rollbackLimit(1L, true));
		// Once order 1's reservation is rolled back, order 2 fits. Its actual run replaces its
		// expected records too, so only the actual rollback finds rows.
		assertTrue(service.executeLimitRule(2L, order(4, 0), true).isSuccess());
		assertTrue(service.executeLimitRule(2L, order(4, 0), false).isSuccess());
		assertFalse(service.rollbackLimit(2L, true));
		assertTrue(service.rollbackLimit(2L, false));
	}
}
