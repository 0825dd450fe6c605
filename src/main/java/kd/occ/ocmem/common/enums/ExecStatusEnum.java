/*
 * Execution status enum; its one constant maps the not-executed state to its stored code.
 */
package kd.occ.ocmem.common.enums;

/**
 * 执行状态
 */
public enum ExecStatusEnum {

	/** 未执行 */
	UNECECUTE("A");

	private final String value;

	ExecStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
