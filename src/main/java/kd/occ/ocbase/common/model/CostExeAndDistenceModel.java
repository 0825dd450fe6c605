/*
 * Plain holder that pairs a pending cost-execution row with its distance from the current
 * position. It keeps the distance twice: as display text and as a numeric kilometre value for
 * sorting.
 */
package kd.occ.ocbase.common.model;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 待执行费用行及其与当前位置的距离
 */
public class CostExeAndDistenceModel {

	/**
	 * Identifier of the cost-execution row, held as a string.
	 */
	private String costExeId;
	/** 距离文本，如 "1.23km" */
	private String distence;
	/**
	 * The cost-execution record itself, set by whoever builds the model.
	 */
	private DynamicObject costExeObj;
	/** 距离（千米），排序用 */
	private BigDecimal dis;

	public String getCostExeId() {
		return costExeId;
	}

	public void setCostExeId(String costExeId) {
		this.costExeId = costExeId;
	}

	public String getDistence() {
		return distence;
	}

	public void setDistence(String distence) {
		this.distence = distence;
	}

	public DynamicObject getCostExeObj() {
		return costExeObj;
	}

	public void setCostExeObj(DynamicObject costExeObj) {
		this.costExeObj = costExeObj;
	}

	public BigDecimal getDis() {
		return dis;
	}

	public void setDis(BigDecimal dis) {
		this.dis = dis;
	}
}
