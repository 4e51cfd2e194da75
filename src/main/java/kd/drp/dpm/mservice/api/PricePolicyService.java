/*
 * Declares price lookup: a condition goes in, and a ResultMessage comes out holding the price or a
 * failure message.
 */
package kd.drp.dpm.mservice.api;

import kd.drp.dpm.common.model.condition.PricePolicyCondition;
import kd.drp.dpm.common.model.result.PricePolicyResult;
import kd.drp.dpm.common.model.result.ResultMessage;

/** The price policy micro-service. */
public interface PricePolicyService {
	ResultMessage<PricePolicyResult> matchPricePolicy(PricePolicyCondition condition);
}
