// Stand-in for the host platform: how a field tree is built: narrowed to fields of the matched property's kind, key field or not.
package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PropTreeBuildOption {

	private IDataEntityProperty matchedProperty;
	private boolean includePKField;

	public IDataEntityProperty getMatchedProperty() {
		return matchedProperty;
	}

	public void setMatchedProperty(IDataEntityProperty matchedProperty) {
		this.matchedProperty = matchedProperty;
	}

	public boolean isIncludePKField() {
		return includePKField;
	}

	public void setIncludePKField(boolean includePKField) {
		this.includePKField = includePKField;
	}
}
