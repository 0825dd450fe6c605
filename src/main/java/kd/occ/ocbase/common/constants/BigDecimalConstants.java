/*
 * Shared BigDecimal constants for one and one hundred.
 */
package kd.occ.ocbase.common.constants;

import java.math.BigDecimal;

public class BigDecimalConstants {

	public static final BigDecimal ONE = BigDecimal.ONE;

	public static final BigDecimal ONEHUNDRED = new BigDecimal("100");
}
