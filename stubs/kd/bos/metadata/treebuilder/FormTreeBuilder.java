// Stand-in for the host platform: builds the tree of an entity's fields: the header's, then each entry's under its own node.
package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.tree.TreeNode;

public class FormTreeBuilder {

	public static TreeNode buildDynamicPropertyTree(MainEntityType type, PropTreeBuildOption option) {
		TreeNode root = new TreeNode(type.getName(), type.getAlias());
		addFields(root, type, option);
		for (FieldProp field : type.getFields()) {
			if (field instanceof EntryProp) {
				TreeNode entry = new TreeNode(field.getName(), field.getName());
				addFields(entry, ((EntryProp) field).getItemType(), option);
				if (!entry.getChildren().isEmpty()) {
					root.getChildren().add(entry);
				}
			}
		}
		return root;
	}

	private static void addFields(TreeNode node, DynamicObjectType type, PropTreeBuildOption option) {
		FieldProp matched = (FieldProp) option.getMatchedProperty();
		for (FieldProp field : type.getFields()) {
			boolean pk = "id".equals(field.getName());
			boolean kind = matched == null ? !"seq".equals(field.getName()) && !pk
					: field.getType().equals(matched.getType()) && !pk;
			if (!(field instanceof EntryProp) && (kind || pk && option.isIncludePKField() && type instanceof MainEntityType)) {
				node.getChildren().add(new TreeNode(field.getName(), field.getDisplayName().getLocaleValue()));
			}
		}
	}
}
