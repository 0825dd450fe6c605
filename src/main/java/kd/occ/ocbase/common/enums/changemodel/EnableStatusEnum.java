/*
 * Enable status enum; its one constant maps the usable state to its stored string code.
 */
package kd.occ.ocbase.common.enums.changemodel;

/**
 * 使用状态
 */
public enum EnableStatusEnum {

	/** 可用 */
	ENABLE("1");

	private final String value;

	EnableStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
