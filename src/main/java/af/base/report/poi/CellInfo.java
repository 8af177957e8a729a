package af.base.report.poi;

import java.util.List;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;

/**
 * A single cell ${Table.Column} of a template; it takes row 0 of that table.
 */
public class CellInfo {
	public int sheetIndex;
	public String tableName;
	public String columnName;
	public String formula;
	/**
	 * Position in the template, before the tables in effectTables grow and move the cell.
	 */
	public int rowIndex;
	public int columnIndex;
	public CellStyle cellStyle;
	public CellType cellType;
	/** Tables whose growth moves this cell. */
	public List<TableInfo> effectTables;
}
