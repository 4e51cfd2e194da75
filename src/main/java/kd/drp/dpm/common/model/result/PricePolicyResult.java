/*
 * Data of the ResultMessage from matchPricePolicy: the price found, with its priceType and
 * priceNum, plus item, barcode, channel and bill details.
 */
package kd.drp.dpm.common.model.result;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;

/** The matched price and its price type. */
@Getter
@Setter
public class PricePolicyResult {
	private String billNo;
	private String barcode;
	private String channel;
	private boolean controllerPrice;
	private long itemId;
	private String itemName;
	private String matchStatus;
	private BigDecimal price;
	private String priceType;
	private BigDecimal priceNum;
	private String priceUnit;
	private String stockType;
}
