/*
 * Gives each price checkbox a one-letter code, under the constant names RetailPriceTypeEnum uses.
 */
package kd.drp.dpm.common.retailpriceenum;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** Price field codes. */
@Getter
@AllArgsConstructor
public enum PriceTypeCheckboxEnum {
	RPCHECKBOX("A"), FPCHECKBOX("B"), UPCHECKBOX("C"), MPCHECKBOX("D"), SPCHECKBOX("E");

	private final String priceType;
}
