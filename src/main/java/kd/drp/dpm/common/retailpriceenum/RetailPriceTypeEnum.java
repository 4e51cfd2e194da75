/*
 * Display names of the price types, under the constant names PriceTypeCheckboxEnum uses.
 */
package kd.drp.dpm.common.retailpriceenum;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** Price type names. */
@Getter
@AllArgsConstructor
public enum RetailPriceTypeEnum {
	RPCHECKBOX("零售价"), FPCHECKBOX("出厂价"), UPCHECKBOX("统一价"), MPCHECKBOX("会员价"), SPCHECKBOX("特价");

	private final String name;
}
