/*
 * Goods type enum; its one constant maps combined goods to its stored string value.
 */
package kd.occ.ocbase.common.enums;

/**
 * 商品类型
 */
public enum GoodsTypeEnum {

	/** 组合商品 */
	COMBINEGOODS("2");

	private final String value;

	GoodsTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
