/*
 * Bill status codes stored as single letters; each constant exposes its letter through getValue.
 */
package kd.occ.ocmem.common.enums;

/**
 * 单据状态
 */
public enum BizBillStatusEnum {

	/** 暂存 */
	SAVED("A"),
	/** 已提交 */
	SUBMITED("B"),
	/** 审核通过 */
	AUDIDPASS("E"),
	/** 部分使用 */
	PARTREFUND("F"),
	/** 关闭 */
	CLOSED("G");

	private final String value;

	BizBillStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
