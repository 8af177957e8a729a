package af.base.report.poi;

import java.util.List;

/**
 * A loop table of a template. endRowIndex / endColumnIndex hold an index as text, or the template's
 * text when it is not a number.
 */
public class TableInfo {
	public int sheetIndex;
	public String tableName;
	/**
	 * Start cell of the table in the template.
	 */
	public int startRowIndex;
	public int startColumnIndex;
	/**
	 * Text rather than int, so a template value that is not a number is kept as written.
	 */
	public String endRowIndex;
	public String endColumnIndex;
	/** "ROW" or "COLUMN". */
	public String loopStyle;
	public List<ColumnInfo> columns;
	/** Rows (columns) one record takes, from the merged region of the start cell. */
	public int rowRange;
	public int columnRange;
	/** Earlier tables whose growth moves this one. */
	public List<TableInfo> effectTables;
}
