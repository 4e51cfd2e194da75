/*
 * Returned by the promotion service: the cache key, the order, a string map of promotions, and
 * gift rows whose item and qty the tests read.
 */
package kd.drp.mdr.common.model.dpm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import lombok.Getter;
import lombok.Setter;

/** The promotions applied to an order and their gift rows. */
@Getter
@Setter
public class PromotionApiResult {
	private String cachekey;
	private PromotionOrder order;
	private Map<String, String> promotions = new LinkedHashMap<>();
	private List<DynamicObject> executions = new ArrayList<>();
}
