// Stand-in for the host platform: the type of an entity or of one of its entries.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {

	String getName();

	IDataEntityType getParent();

	IDataEntityProperty findProperty(String name);
}
