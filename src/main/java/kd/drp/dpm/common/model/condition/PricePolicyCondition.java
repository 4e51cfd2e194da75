/*
 * Input of matchPricePolicy, parsed from JSON in the examples. useTerminal may stay null.
 */
package kd.drp.dpm.common.model.condition;

import lombok.Getter;
import lombok.Setter;

/** What a price is asked for; bizDate is yyyy-MM-dd. */
@Getter
@Setter
public class PricePolicyCondition {
	private String itemId;
	private String barcode;
	private String channel;
	private String priceUnit;
	private String bizDate;
	private String useTerminal;
}
