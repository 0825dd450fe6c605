/*
 * Data status enum; its one constant maps the audited status to its stored string code.
 */
package kd.occ.ocbase.common.enums;

/**
 * 数据状态
 */
public enum StatusEnum {

	/** 已审核 */
	AUDIT("C");

	private final String value;

	StatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
