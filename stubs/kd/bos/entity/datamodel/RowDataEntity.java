// Stand-in for the host platform: a row added to an entry, by its index.
package kd.bos.entity.datamodel;

public class RowDataEntity {

	private final int rowIndex;

	public RowDataEntity(int rowIndex) {
		this.rowIndex = rowIndex;
	}

	public int getRowIndex() {
		return rowIndex;
	}
}
