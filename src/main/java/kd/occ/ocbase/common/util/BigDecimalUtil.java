/*
 * BigDecimal arithmetic that tolerates nulls: every operand passes through toBigDecimal, so null
 * or blank inputs count as zero before adding, subtracting, multiplying or dividing.
 */
package kd.occ.ocbase.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 数值运算，空值按 0 计
 */
public class BigDecimalUtil {

	public static BigDecimal toBigDecimal(Object value) {
		// Whitespace-only text such as "  " also gives 0. Any other text must parse as a number,
		// or the BigDecimal constructor throws NumberFormatException.
		if (value == null || value.toString().isBlank()) {
			return BigDecimal.ZERO;
		}
		return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
	}

	public static BigDecimal addObject(Object a, Object b) {
		return toBigDecimal(a).add(toBigDecimal(b));
	}

	public static BigDecimal subtractObject(Object a, Object b) {
		return toBigDecimal(a).subtract(toBigDecimal(b));
	}

	/**
	 * 乘法，结果保留 scale 位小数（四舍五入）
	 */
	public static BigDecimal multiplyObject(Object a, Object b, int scale) {
		// Example: 3 × 20.00 at scale 2 gives 60.00, and 0.125 × 1 at scale 2 rounds half-up to
		// 0.13.
		return toBigDecimal(a).multiply(toBigDecimal(b)).setScale(scale, RoundingMode.HALF_UP);
	}

	/**
	 * 除法，结果保留 scale 位小数（四舍五入）；除数为 0 时为 0
	 */
	public static BigDecimal divideObject(Object a, Object b, int scale) {
		BigDecimal divisor = toBigDecimal(b);
		// compareTo is used rather than equals so that 0.00 also counts as zero; dividing by zero
		// would otherwise throw ArithmeticException.
		if (divisor.compareTo(BigDecimal.ZERO) == 0) {
			return BigDecimal.ZERO;
		}
		return toBigDecimal(a).divide(divisor, scale, RoundingMode.HALF_UP);
	}
}
