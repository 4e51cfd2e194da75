/*
 * Carries the promotion set found for an owner and customer into the usable-result conversion.
 */
package kd.drp.dpm.common.execute;

import java.util.Set;

import kd.drp.dpm.common.model.Promotion;
import lombok.AllArgsConstructor;
import lombok.Getter;

/** The promotions usable for an owner and customer. */
@Getter
@AllArgsConstructor
public class PromotionUsableContext {
	private Set<Promotion> promotions;
}
