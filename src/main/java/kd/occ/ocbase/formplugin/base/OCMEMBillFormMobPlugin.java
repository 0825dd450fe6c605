/*
 * Mobile bill plugin base whose default list filter is null unless a subclass overrides it.
 */
package kd.occ.ocbase.formplugin.base;

import kd.bos.orm.query.QFilter;

/**
 * 营销费用移动端表单插件基类
 */
public class OCMEMBillFormMobPlugin extends OcbaseBillPlugin {

	/**
	 * 列表默认过滤条件，由列表插件覆盖；null 表示不过滤
	 */
	protected QFilter getDefaultFilter() {
		return null;
	}
}
