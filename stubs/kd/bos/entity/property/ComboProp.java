// Stand-in for the host platform: a combo (drop-down) field holding a string code.
package kd.bos.entity.property;

public class ComboProp extends FieldProp {

	public ComboProp(String name, String typeWord) {
		super(name, typeWord);
	}
}
