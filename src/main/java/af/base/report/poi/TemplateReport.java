/*
 * Scans a POI workbook template and records in templateInfo where report data must go. ReadBook
 * walks the sheets in order, then the rows, then the cells. Cells in column A of the SQL sheet
 * become DataInfo entries through SetDataTableInfo, and that sheet is then removed. Every other
 * cell goes to SetTemplateInfo, which sorts ${...} placeholders into loop tables, extra columns of
 * an earlier table, or standalone cells. Because tables are recorded in scan order, a column, cell
 * or overlap check can only relate to a table whose Loop cell was read earlier.
 */
package af.base.report.poi;

import af.base.exception.ReportException;
import af.base.report.poi.util.FileUtil;
import af.base.report.poi.util.NPOIUtil;
import af.base.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;

public class TemplateReport {

	/**
	 * Shared output of ReadBook; the private helpers below append to its lists.
	 */
	public TemplateInfo templateInfo = new TemplateInfo();

	/**
	 * 读取Excel模板文档信息
	 * 
	 * @param book
	 *            Workbook
	 */
	public void ReadBook(Workbook book) {
		// The lists are replaced on every call, so a second ReadBook starts from empty results.
		templateInfo.templateTables = new ArrayList<TableInfo>();
		templateInfo.templateCells = new ArrayList<CellInfo>();
		templateInfo.dataTables = new ArrayList<DataInfo>();

		for (int sheetIndex = 0; sheetIndex < book.getNumberOfSheets(); sheetIndex++) {
			// 读取每一个sheet
			Sheet sheet = book.getSheetAt(sheetIndex);
			String sheetName = sheet.getSheetName();
			int lastRowNum = sheet.getLastRowNum();

			// 查找获取SheetSQL数据
			if (sheetName.toUpperCase().equals(Constant.SHEET_NAME_SQL()))// 数据来源的Sheet
			{
				for (int rowIndex = sheet.getFirstRowNum(); rowIndex <= lastRowNum; rowIndex++) {
					Row row = sheet.getRow(rowIndex);
					if (row == null)
						continue;

					// Only column A of the SQL sheet is read; cells in other columns are ignored.
					Cell cell = row.getCell(0); // 默认SQL语句存放位置
					if (cell != null)
						SetDataTableInfo(sheetIndex, cell);
				}
				// Removing a sheet shifts later sheets down by one, so the index is stepped back
				// to avoid skipping the next sheet; getNumberOfSheets is re-read on each pass.
				// Sheets after the SQL sheet are indexed as they stand after the removal.
				book.removeSheetAt(sheetIndex);
				sheetIndex--;
			} else {
				for (int rowIndex = sheet.getFirstRowNum(); rowIndex <= lastRowNum; rowIndex++) {
					Row row = sheet.getRow(rowIndex);
					if (row == null)
						continue;

					// getLastCellNum is one past the last cell index, so the loop reaches one
					// extra position, where getCell returns null and is skipped.
					int lastCellNum = row.getLastCellNum();
					// A row without cells has -1 as its first and last cell number.
					for (int cellIndex = Math.max(row.getFirstCellNum(), 0); cellIndex <= lastCellNum; cellIndex++) {
						Cell cell = row.getCell(cellIndex);
						if (cell == null)
							continue;
						SetTemplateInfo(sheetIndex, sheetName, cell);
					}
				}
			}
		}

	}

	/**
	 * 设定Excel模板数据表的value值
	 * 
	 * @param cell
	 *            NPOI单元格
	 * @return 是否添加到表格信息中
	 */
	private boolean SetDataTableInfo(int sheetIndex, Cell cell) {
		Object cellValue = NPOIUtil.GetCellValue(cell);
		if (cellValue == null || StringUtil.isEmpty(cellValue.toString()))
			return false;

		// 排除非}结尾的非表格信息单元格
		String strFormat = cellValue.toString();
		// Pattern.matches needs the whole text to match, so the value must start with "${" and end
		// with "}".
		String strMatch = "\\$\\{[\\s\\S]+\\}$";
		if (!Pattern.matches(strMatch, strFormat))
			return false;

		DataInfo dataTable = new DataInfo(); // 数据信息
		// The check ignores case, but the regexes below are case-sensitive, so only the spelling
		// TableName: yields a name. Any text without TABLENAME still returns true but adds
		// nothing.
		if (strFormat.toUpperCase().indexOf("TABLENAME") > 0) {
			// The greedy prefix makes the last "TableName:" win, and the value runs to the next
			// comma. For example, "${TableName:T1,SqlId:q1,Parameter:(#a=1,#b)}" gives "T1" here
			// and "q1" for SqlId.
			String reg = "\\$\\{([\\s\\S]*TableName:(?<TableName>[\\S][^,]*)[,]*[\\s\\S]*)\\}";
			dataTable.tableName = GetStringFormat(strFormat, reg, "TableName");

			reg = "\\$\\{([\\s\\S]*SqlId:(?<SqlId>[\\S][^,]*)[,]*[\\s\\S]*)\\}";
			dataTable.sqlId = GetStringFormat(strFormat, reg, "SqlId");

			Map<String, Object> para = new HashMap<String, Object>();
			// The Parameter group takes everything up to the closing brace, so any keys written
			// after Parameter become part of its text.
			reg = "\\$\\{([\\s\\S]*Parameter:(?<Parameter>[\\S\\s]*)[\\s\\S]*)\\}";
			String regtemp = GetStringFormat(strFormat, reg, "Parameter");
			// The outer brackets are stripped and the rest is split on commas. "(#a=1,#b)" becomes
			// a="1" and b="". All "#" signs are removed from a key, text after a second "=" is
			// dropped, and a repeated key keeps its last value.
			if (regtemp.length() > 2) { // 对于参数值的匹配
				regtemp = regtemp.substring(1);
				regtemp = regtemp.substring(0, regtemp.length() - 1);
				String[] parameters = regtemp.split(",");

				for (int i = 0; i < parameters.length; i++) {
					String[] param = parameters[i].split("=");
					if (param.length > 1) {
						String key = param[0].replace("#", "");
						String value = param[1];
						para.put(key, value);
					} else {
						String key = param[0].replace("#", "");
						String value = "";
						para.put(key, value);
					}
				}
			}
			// 参数值
			dataTable.parameter = para;

			templateInfo.dataTables.add(dataTable);
		}
		return true;
	}

	/**
	 * 设定Excel模板数据表的value值
	 * 
	 * @param cell
	 *            NPOI单元格
	 * @return 是否添加到表格信息中
	 */
	private boolean SetTemplateInfo(int sheetIndex, String sheetName, Cell cell) {
		// 获取Excel表模板的值,查看是不是${}，如果不是过滤
		Object cellValue = NPOIUtil.GetCellValue(cell);
		if (cellValue == null || StringUtil.isEmpty(cellValue.toString()))
			return false;

		// 排除非}结尾的非表格信息单元格
		String strFormat = cellValue.toString(); // 单元格内容信息
		String strMatch = "\\$\\{[\\s\\S]+\\}$";
		if (!Pattern.matches(strMatch, strFormat))
			return false;

		// 如果表格内单元格（包括行Row和列Column）：${Column:Table.Column,MaxColumn:10,MaxRow:5,Loop:Row}
		if (strFormat.toUpperCase().indexOf("LOOP") > 0) {
			String reg = "";

			// 表格信息
			TableInfo tb = new TableInfo();
			tb.sheetIndex = sheetIndex;

			// 表名称和相应的其中一列的字段
			reg = "\\$\\{([\\s\\S]*(?<!Max)Column:(?<Column>[\\S][^,]*)[,]*[\\s\\S]*)\\}";
			String tempTableName = GetStringFormat(strFormat, reg, "Column");
			String[] tempTable = tempTableName.split("\\.");
			tb.tableName = tempTable[0];
			String tempColumnName = "";
			if (tempTable.length > 1)
				tempColumnName = tempTable[1];

			// 表格起始的行列号
			tb.startRowIndex = cell.getRowIndex();
			tb.startColumnIndex = cell.getColumnIndex();

			// 终止的行列号
			reg = "\\$\\{([\\s\\S]*MaxRow:(?<MaxRow>[\\S][^,]*)[,]*[\\s\\S]*)\\}";
			String tempEndRowIndex = GetStringFormat(strFormat, reg, "MaxRow");
			// A numeric MaxRow is taken as 1-based and stored 0-based, so "5" becomes "4".
			// Non-numeric text is kept as it is.
			if (Pattern.matches("^[0-9]+$", tempEndRowIndex))
				tempEndRowIndex = String.valueOf(Integer.parseInt(tempEndRowIndex) - 1);
			tb.endRowIndex = tempEndRowIndex;

			reg = "\\$\\{([\\s\\S]*MaxColumn:(?<MaxColumn>[\\S][^,]*)[,]*[\\s\\S]*)\\}";
			String tempEndColumnIndex = GetStringFormat(strFormat, reg, "MaxColumn");
			// One- or two-letter values such as "J" are turned into an index by
			// FileUtil.ColumnToIndex. Numeric values are stored unchanged, without the minus one
			// applied to MaxRow.
			if (tempEndColumnIndex.length() < 3
					&& Pattern.matches("[A-Z]+", tempEndColumnIndex.toUpperCase()))
				tempEndColumnIndex = String.valueOf(FileUtil.ColumnToIndex(tempEndColumnIndex));
			tb.endColumnIndex = tempEndColumnIndex;

			// 循环模式：行Row和列Column
			reg = "\\$\\{([\\s\\S]*Loop:(?<Loop>(Row|Column))[,]*[\\s\\S]*)\\}";
			// Only the exact words Row or Column match; anything else leaves loopStyle "", which
			// takes neither loop branch below.
			tb.loopStyle = GetStringFormat(strFormat, reg, "Loop").toUpperCase();

			// 表格内列信息
			List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
			// The Loop cell itself is the table's first column; later header cells are appended by
			// the non-loop branch.
			ColumnInfo columnItem = SetColumnItem(cell, tempColumnName, "");
			columns.add(columnItem);
			tb.columns = columns;

			// 合并单元格
			tb.rowRange = 1;
			tb.columnRange = 1;
			// When a merged range is returned, its size is kept. A region covering rows 2–3 and
			// columns 1–2 gives rowRange 2 and columnRange 2.
			CellRangeAddress address = NPOIUtil.GetCellRangeAddress(cell);
			if (address != null) {
				int firstRow = address.getFirstRow();
				int firstColumn = address.getFirstColumn();
				int lastRow = address.getLastRow();
				int lastColumn = address.getLastColumn();
				tb.rowRange = lastRow - firstRow + 1;
				tb.columnRange = lastColumn - firstColumn + 1;
			}

			// 找到影响的表格,行循环和列循环-----------------------------------------------------------
			tb.effectTables = new ArrayList<TableInfo>();
			for (int i = 0; i < templateInfo.templateTables.size(); i++) {
				TableInfo tbItem = templateInfo.templateTables.get(i);
				if (tb.sheetIndex != tbItem.sheetIndex)
					continue;

				// The error suffix names the earlier table, the new table and the sheet, as
				// "#earlier&new@sheet".
				String placeName = "#" + tbItem.tableName + "&" + tb.tableName + "@" + sheetName;
				// 如果列循环
				if (tb.loopStyle.equals(Constant.TEMPLATE_LOOP_COLUMN())) {
					if (tbItem.loopStyle.equals(Constant.TEMPLATE_LOOP_COLUMN())) // 列循环
					{
						// A column-loop table whose end column equals its start column cannot grow
						// sideways, so it never pushes the new table.
						if ((tbItem.startColumnIndex + "").equals(tbItem.endColumnIndex))
							continue;

						// Tables whose row bands do not overlap cannot collide.
						if (Integer.parseInt(tb.endRowIndex) < tbItem.startRowIndex)
							continue;
						if (Integer.parseInt(tbItem.endRowIndex) < tb.startRowIndex)
							continue;

						// A new table to the right must sit inside the earlier table's row band.
						// Earlier rows 2–6 with new rows 3–5 is recorded; new rows 1–5 throws
						// ERR_A.
						if (tb.startColumnIndex > tbItem.startColumnIndex) {
							if (Integer.parseInt(tb.endRowIndex) <= Integer.parseInt(tbItem.endRowIndex)
									&& tb.startRowIndex >= tbItem.startRowIndex) {
								tb.effectTables.add(tbItem);
								continue;
							}
							throw new ReportException("Bad excel template. ERR_A" + placeName); // 表格预留空间不足
						} else if (tb.startColumnIndex < tbItem.startColumnIndex) {
							if (Integer.parseInt(tbItem.endRowIndex) <= Integer.parseInt(tb.endRowIndex)
									&& tbItem.startRowIndex >= tb.startRowIndex) {
								tbItem.effectTables.add(tb);
								continue;
							}
							throw new ReportException("Bad excel template. ERR_B" + placeName); // 表格预留空间不够
						} else { // 同列循环
							throw new ReportException("Bad excel template. ERR_C"+ placeName);
						}
					} else if (tbItem.loopStyle.equals(Constant.TEMPLATE_LOOP_ROW())) // 行循环
					{
						// A row-loop table that spans a single row is ignored. The new column
						// table must start below it, within its columns, with a numeric end
						// column.
						if ((tbItem.startRowIndex + "").equals(tbItem.endRowIndex))
							continue;
						if (tb.startColumnIndex > Integer.parseInt(tbItem.endColumnIndex))
							continue;
						if (Integer.parseInt(tb.endRowIndex) < tbItem.startRowIndex)
							continue;

						if (tb.startRowIndex > tbItem.startRowIndex
								&& (tb.startColumnIndex >= tbItem.startColumnIndex
										&& Pattern.matches("^[0-9]+$", tb.endColumnIndex)
										&& Integer.parseInt(tb.endColumnIndex) <= Integer
												.parseInt(tbItem.endColumnIndex))) {
							tb.effectTables.add(tbItem);
							continue;
						} else
							throw new ReportException("Bad excel template. ERR_D" + placeName);
					}
				} else if (tb.loopStyle.equals(Constant.TEMPLATE_LOOP_ROW())) // 如果行循环
				{
					// 如果列循环
					if (tbItem.loopStyle.equals(Constant.TEMPLATE_LOOP_COLUMN())) {
						// This mirrors the case above: the new row table must start right of the
						// column table, within its rows, with a numeric end row.
						if ((tbItem.startColumnIndex + "").equals(tbItem.endColumnIndex))
							continue;
						if (Integer.parseInt(tb.endColumnIndex) < tbItem.startColumnIndex)
							continue;
						if (tb.startRowIndex > Integer.parseInt(tbItem.endRowIndex))
							continue;

						if (tb.startColumnIndex > tbItem.startColumnIndex
								&& (tb.startRowIndex >= tbItem.startRowIndex
										&& Pattern.matches("^[0-9]+$", tb.endRowIndex)
										&& Integer.parseInt(tb.endRowIndex) <= Integer.parseInt(tbItem.endRowIndex))) {
							tb.effectTables.add(tbItem);
							continue;
						} else
							throw new ReportException("Bad excel template. ERR_E" + placeName);
					} else if (tbItem.loopStyle.equals(Constant.TEMPLATE_LOOP_ROW())) // 行循环
					{
						// This mirrors the column-against-column case, using column bands and
						// start rows in place of row bands and start columns.
						if ((tbItem.startRowIndex + "").equals(tbItem.endRowIndex))
							continue;
						if (Integer.parseInt(tb.endColumnIndex) < tbItem.startColumnIndex
								|| Integer.parseInt(tbItem.endColumnIndex) < tb.startColumnIndex)
							continue;

						if (tb.startRowIndex > tbItem.startRowIndex) {
							if (Integer.parseInt(tb.endColumnIndex) <= Integer.parseInt(tbItem.endColumnIndex)
									&& tb.startColumnIndex >= tbItem.startColumnIndex) {
								tb.effectTables.add(tbItem);
								continue;
							}
							throw new ReportException("Bad excel template. ERR_F" + placeName); // 表格预留空间不足
						} else if (tb.startRowIndex < tbItem.startRowIndex) {
							if (Integer.parseInt(tbItem.endColumnIndex) <= Integer.parseInt(tb.endColumnIndex)
									&& tbItem.startColumnIndex >= tb.startColumnIndex) {
								tbItem.effectTables.add(tb);
								continue;
							}
							throw new ReportException("Bad excel template. ERR_G" + placeName); // 表格预留空间不够
						} else {// 同行循环
							throw new ReportException("Bad excel template. ERR_H" + placeName);
						}
					}
				}
			}

			// 添加信息
			templateInfo.templateTables.add(tb);
		}
		// 如果表格外的单元格（包括公式和数据值）：${Formula:SUM(A6:Table1.C4)}
		// 或${Table.Column} || ${Column:Table.Column,MaxColumn:2,MaxRow:2}
		else {
			// 是否为公式
			if (strFormat.toUpperCase().indexOf("FORMULA") > 0) {
				// 公式
				String reg = "\\$\\{([\\s\\S]*Formula:(?<Formula>[\\S\\s]*)[\\s\\S]*)\\}";
				// A formula cell becomes a column only if it sits on the header line of an earlier
				// table. Otherwise it is dropped, yet true is still returned.
				String strFormula = GetStringFormat(strFormat, reg, "Formula");

				TableInfo tb = ChekTableColumn(sheetIndex, cell);
				if (tb != null) {
					ColumnInfo columnItem = SetColumnItem(cell, "", strFormula);
					tb.columns.add(columnItem);
					return true;
				}
				return true;
			}

			// 对于常规表格，并且该表格不属于受影响表格信息------------------------------------------
			String tempColumn = strFormat.substring(2, strFormat.length() - 1);
			String[] tempTable = tempColumn.split("\\.");
			String tempTableName = tempTable[0];
			String tempColumnName = "";
			if (tempTable.length > 1)
				tempColumnName = tempTable[1];

			// 判断单元格列属性
			TableInfo tb = ChekTableColumn(sheetIndex, cell);
			if (tb != null) {
				ColumnInfo columnItem = SetColumnItem(cell, tempColumnName, "");
				// 其他表列信息
				if (!tempTableName.equals(tb.tableName))
					columnItem.otherTableName = tempTableName;

				tb.columns.add(columnItem);
				return true;
			}

			CellInfo cellItem = new CellInfo(); // 单元格
			cellItem.sheetIndex = sheetIndex;
			cellItem.tableName = tempTableName;
			cellItem.columnName = tempColumnName;
			cellItem.formula = "";
			cellItem.rowIndex = cell.getRowIndex();
			cellItem.columnIndex = cell.getColumnIndex();
			cellItem.cellStyle = cell.getCellStyle();
			cellItem.cellType = cell.getCellType();

			// 判断在哪些表格内部
			cellItem.effectTables = new ArrayList<TableInfo>();
			for (int i = 0; i < templateInfo.templateTables.size(); i++) {
				TableInfo tbItem = templateInfo.templateTables.get(i);
				if (cellItem.sheetIndex != tbItem.sheetIndex)
					continue;

				if (tbItem.loopStyle.equals(Constant.TEMPLATE_LOOP_COLUMN())) // 列循环
				{
					if (cellItem.rowIndex >= tbItem.startRowIndex
							&& cellItem.rowIndex <= Integer.parseInt(tbItem.endRowIndex)
							&& cellItem.columnIndex > tbItem.startColumnIndex)
						cellItem.effectTables.add(tbItem);
				} else if (tbItem.loopStyle.equals(Constant.TEMPLATE_LOOP_ROW())) {
					if (cellItem.columnIndex >= tbItem.startColumnIndex
							&& cellItem.columnIndex <= Integer.parseInt(tbItem.endColumnIndex)
							&& cellItem.rowIndex > tbItem.startRowIndex) // 行循环
						cellItem.effectTables.add(tbItem);
				}
			}

			templateInfo.templateCells.add(cellItem);
		}
		return true;
	}

	/**
	 * 判断常规单元格是不是表格的行头或者列头
	 * 
	 * @param sheetIndex
	 *            页码
	 * @param cell
	 *            单元格
	 * @return TableInfo
	 */
	private TableInfo ChekTableColumn(int sheetIndex, Cell cell) {
		// The first earlier table in insertion order that matches wins. Any loopStyle other than
		// ROW is treated as a column loop here.
		TableInfo tb = null; // 表格信息
		for (int i = 0; i < templateInfo.templateTables.size(); i++) {
			tb = templateInfo.templateTables.get(i);
			if (sheetIndex != tb.sheetIndex)
				continue;

			// 行循环的表头
			if (tb.loopStyle.equals(Constant.TEMPLATE_LOOP_ROW())) {
				// For a row loop starting at row 2, column 1 with end column "4", a cell in row 2
				// at column 4 matches, but one at column 1 or 5 does not.
				if (cell.getRowIndex() == tb.startRowIndex
						&& tb.startColumnIndex < cell.getColumnIndex()
						&& cell.getColumnIndex() <= Integer.parseInt(tb.endColumnIndex)) {
					return tb;
				}
			} else { // 列循环表头
				if (cell.getColumnIndex() == tb.startColumnIndex
						&& tb.startRowIndex < cell.getRowIndex()
						&& cell.getRowIndex() <= Integer.parseInt(tb.endRowIndex)) {
					return tb;
				}
			}
		}
		return null;
	}

	/**
	 * 添加表列字段
	 * 
	 * @param cell
	 *            单元格
	 * @param columnName
	 *            列名称
	 * @param formula
	 *            公式
	 * @return 列
	 */
	private ColumnInfo SetColumnItem(Cell cell, String columnName, String formula) {
		// Data columns pass an empty formula and formula columns pass an empty name. The position,
		// style and type are taken from the template cell.
		ColumnInfo columnItem = new ColumnInfo();
		columnItem.columnName = columnName;
		columnItem.rowIndex = cell.getRowIndex();
		columnItem.columnIndex = cell.getColumnIndex();
		columnItem.cellStyle = cell.getCellStyle();
		columnItem.cellType = cell.getCellType();
		columnItem.formula = formula;

		return columnItem;
	}

	/**
	 * 正则表达式获取
	 * 
	 * @param value
	 *            字符串
	 * @param format
	 *            格式
	 * @param key
	 *            需要提取组值的名称
	 * @return 值
	 */
	private String GetStringFormat(String value, String format, String key) {
		// The pattern is compiled on every call. Only the first match is used, and "" is returned
		// when nothing matches.
		String formatValue = "";

		Pattern pattern = Pattern.compile(format);
		Matcher result = pattern.matcher(value);
		if (result.find())
			formatValue = result.group(key);

		return formatValue;
	}
}
