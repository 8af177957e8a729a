package af.base.report.poi;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;

/**
 * A column of a loop table: a data column, or a formula column when columnName is empty.
 */
public class ColumnInfo {
	public String columnName;
	public int rowIndex;
	public int columnIndex;
	public CellStyle cellStyle;
	public CellType cellType;
	/**
	 * Used when columnName is empty, so the column holds a formula instead of data.
	 */
	public String formula;
	/** The table the value comes from when it is not the loop table itself. */
	public String otherTableName;
}
