/*
 * Freeze status enum; its one constant maps the not-frozen state to its stored code.
 */
package kd.occ.ocmem.common.enums;

/**
 * 冻结状态
 */
public enum FreezeStatusEnum {

	/** 未冻结 */
	EMPTY("A");

	private final String value;

	FreezeStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
