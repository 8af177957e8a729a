package af.base.report.poi;

import java.util.List;

/**
 * What TemplateReport reads from an Excel template: loop tables, single cells and the SQL sheet's data
 * tables.
 */
public class TemplateInfo {
	/**
	 * Loop tables and single cells come from the sheets; dataTables comes from the SQL sheet.
	 */
	public List<TableInfo> templateTables;
	public List<CellInfo> templateCells;
	public List<DataInfo> dataTables;
}
