/*
 * Fills Excel templates with record data and reads filled workbooks back into the same data shape,
 * using a template description that is parsed on first use of a template name and cached. On
 * export, a fresh copy of the template is loaded, optional query results from the DAO are merged
 * into the caller's data, single cells are written, table blocks are copied once per extra record
 * and filled from the last table to the first, and then every formula is recalculated. On import,
 * the template locates cells and tables, and the uploaded workbook is read at those places,
 * shifted by how far earlier tables grew. Values in columns bound to another table are collected
 * under a prefixed key and merged into that table afterwards. A data set maps a table name to a
 * list of records, each a map from column name to value; single cells use only the first record.
 */
package af.base.service;

import af.base.dao.BaseDao;
import af.base.exception.ReportException;
import af.base.report.poi.CellInfo;
import af.base.report.poi.ColumnInfo;
import af.base.report.poi.Constant;
import af.base.report.poi.DataInfo;
import af.base.report.poi.TableInfo;
import af.base.report.poi.TemplateReport;
import af.base.report.poi.util.FileUtil;
import af.base.report.poi.util.NPOIUtil;
import af.base.util.ApplicationContextUtil;
import af.base.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring service, so by default one instance, and with it the template cache,
 * serves every caller.
 */
@Service
public class ExcelReportService {
	
	/**
     * 数据表格，若需要需要和其他表连接，将数据列和数据分开读出来，然后，合并
     */
    private static final String FAKE_TABLE_PREFIX = "__FAKE__";
    /**
     * 表格结束时，需要有几个（或更多）的空行
     */
    private static int BLANK_ROWS_TO_END_INNER_TABLE = 1; //内层表
    /**
     * Each count is compared with the run of consecutive empty records while reading: an inner
     * table stops at its first empty record, an outer table after five in a row.
     */
    private static int BLANK_ROWS_TO_END_OUTER_TABLE = 5; //外层表
	
	
	/**
	 * Must be set before any import or export, because readTemplate calls endsWith on it and joins
	 * it with the template name.
	 */
	protected String templateFolder;
	/**
	 * Passed with the template name to FileUtil.GetOutputFilePath to build the path that
	 * exportFile writes.
	 */
	protected String exportFolder;
	
	/**
	 * 模板缓存，按模板名称保存解析后的模板信息。
	 */
	public Map<String, TemplateReport> CacheTemplateData = new ConcurrentHashMap<String, TemplateReport>();
	
	/**
	 * 模板目录
	 * @param templateFolder，模板目录
	 */
	public void setTemplateFolder(String templateFolder){
		this.templateFolder = templateFolder;
	}
	
	/**
	 * 导出报表目录
	 * @param exportFolder，导出报表目录
	 */
	public void setExportFolder(String exportFolder){
		this.exportFolder = exportFolder;
	}
	
	/**
	 * 导出文件
	 * @param templateName，模板文件名
	 * @param dataSet，模板导出表格数据
	 * @param dao，数据库操作类
	 * @return excel文件路径
	 */
	public String exportFile(String templateName, Map<String, List<Map<String, Object>>> dataSet, BaseDao dao){
		
		//获取模板，并按模板获取需要打印的数据
		 Workbook book = exportWorkbook(templateName, dataSet, dao);
		 
		 // The workbook is fully built before the output file is opened, so a failure while
		 // filling creates no file.
		 String outPutPath = FileUtil.GetOutputFilePath(exportFolder, templateName);
		 OutputStream os = null;
		 try {
			 // FileOutputStream creates the file or truncates an existing one at that path.
			 os = new FileOutputStream(outPutPath);
			 book.write(os);
		 }
		 catch(Exception e){
			 // Errors from opening or writing are wrapped; the finally block still closes the
			 // stream and the workbook and ignores close errors, so they cannot replace the
			 // original exception.
			 throw new ReportException(e);
		 }
		 finally{
			 if ( os != null ) try{ os.close(); }catch(Exception e){ }
			 if ( book != null ) try{ book.close(); }catch(Exception e){ }
		 }
		 
		 // The path is returned only after the write has succeeded.
		 return outPutPath;
	}
	
	/**
	 * @param templateName，模板文件名
	 * @param dataSet，模板导出表格数据
	 * @param dao，数据库操作类
	 * @return excel文件字节数组
	 */
	public byte[] exportStream(String templateName, Map<String, List<Map<String, Object>>> dataSet, BaseDao dao){
		
		//获取模板，并按模板获取需要打印的数据
		 Workbook book = exportWorkbook(templateName, dataSet, dao);
		 
		 ByteArrayOutputStream is = null;
		 try {
			 is = new ByteArrayOutputStream();
			 book.write(is);
			 // The bytes are taken before the finally block closes the workbook; closing a
			 // ByteArrayOutputStream has no effect on data already copied out.
			 return is.toByteArray();
		 }
		 catch(Exception e){
			 throw new ReportException(e);
		 }
		 finally{
			 if ( is != null ) try{ is.close(); }catch(Exception e){ }
			 if ( book != null ) try{ book.close(); }catch(Exception e){ }
		 }
	}
	
	/**
	 * 读文件
	 * @param templateName，模板文件名
	 * @param excelFilePath，excel文件路径 
	 * @return 模板数据
	 */
	public Map<String, List<Map<String, Object>>> importFile(String templateName, String excelFilePath){
		// The stream is owned here and closed in finally; importStream reads it but does not close
		// it.
		InputStream is = null;
		try {
			is = new FileInputStream(excelFilePath);
			return importStream(templateName, is);
		}
		catch(IOException e){
			// Only IOException, such as a missing file, is wrapped here; a ReportException from
			// importStream passes through unchanged.
			throw new ReportException(e);
		}
		finally{
			if ( is != null ) try{ is.close(); }catch(Exception e){ }	
		}
	}
	
	/**
	 * 读文件
	 * @param templateName，模板文件名
     * @param inputStream，excel文件字节流
     * @return 模板数据
	 */
	public Map<String, List<Map<String, Object>>> importStream(String templateName, InputStream inputStream){
		//按模板读取数据，读取每一个单元格的值
		Workbook tmpbook = readTemplate(templateName);
		
		// The workbook returned by readTemplate above is not read; the call ensures the template
		// description is in the cache, and that workbook is closed in finally.
		Map<String, List<Map<String, Object>>> dataSet;
		Workbook book = null;
		try{
			 // WorkbookFactory detects from the stream contents whether it is an xls or xlsx file.
			 book = WorkbookFactory.create(inputStream);
			 
			 // Relies on readTemplate having put this name into the cache just before.
			 TemplateReport template = CacheTemplateData.get(templateName);
			 List<TableInfo> templateTables = template.templateInfo.templateTables;
			 List<CellInfo> templateCells = template.templateInfo.templateCells;
			 //移除被其他表格包含的表格（只取最外围的独立表格）
			 List<TableInfo> outerTemplateTables = new ArrayList<TableInfo>();
			 // A table stays in this list only if no table and no cell names it in effectTables;
			 // tables left here use the larger blank-record limit when reading.
			 outerTemplateTables.addAll(templateTables);
			 for ( TableInfo tableInfo : templateTables ){
				 outerTemplateTables.removeAll(tableInfo.effectTables);
			 }
			 for ( CellInfo cellInfo : templateCells ){
				 outerTemplateTables.removeAll(cellInfo.effectTables);
			 }
			 
			 dataSet = new HashMap<String, List<Map<String, Object>>>();
			 // Tables are read before cells, because cell positions are shifted by the record
			 // counts that getTablesData stores in dataSet.
			 getTablesData(book, templateTables, outerTemplateTables, dataSet);
			 getCellsData(book, templateCells, dataSet);
			
		}
		catch(Exception e){
			throw new ReportException(e);
		}
		finally{
			 // Both the template copy and the uploaded workbook are closed whether reading
			 // succeeded or failed.
			 if ( tmpbook != null ) try{ tmpbook.close(); }catch(Exception e){ }
			 if ( book != null ) try{ book.close(); }catch(Exception e){ }
		}
		
		return dataSet;
	}
	
	/**
	 * 获取excel原始对象
	 * @param templateName
	 * @param dataSet
	 * @param dao
	 * @return excel对象
	 */
	private Workbook exportWorkbook(String templateName, Map<String, List<Map<String, Object>>> dataSet, BaseDao dao){
		
		//获取模板，包括每个单元格的样式、格式
		Workbook book = readTemplate(templateName);
		
		try{
			//参考模板内容，在导出报表
		 	 TemplateReport template = CacheTemplateData.get(templateName);
			 // The cache entry is present because readTemplate above either found it or parsed and
			 // stored it.
			 List<TableInfo> templateTables = template.templateInfo.templateTables;
			 List<CellInfo> templateCells = template.templateInfo.templateCells;
			 
			 List<DataInfo> dataTables = template.templateInfo.dataTables;
			 // Query results are merged into the caller's own map; on a table name present in
			 // both, the queried list replaces the caller's list.
			 if ( dao != null ){
				 Map<String, List<Map<String, Object>>> dataSet2 = SetDataSet(dataTables, dao);
				 if ( dataSet == null ){
					 dataSet = dataSet2;
				 }
				 else{
					 dataSet.putAll(dataSet2);
				 }
			 }
			 
			 // Cells are written at template positions before any table expands; each expansion
			 // then copies the rows below a table's start, within that table's columns, to their
			 // shifted place.
			 SetCellsData(book, templateCells, dataSet);
			 SetTablesData(book, templateTables, dataSet);
			
			 //强制刷新公式的值
			 CreationHelper helper = book.getCreationHelper();
			 FormulaEvaluator evaluator = helper.createFormulaEvaluator();
			 // Recalculates the stored result of every formula, including formulas written from
			 // values that began with "=", so the saved file carries current results.
			 evaluator.evaluateAll();
		}
		catch(Exception e){
			// On failure the workbook is closed here; on success the caller owns it and must close
			// it.
			if ( book != null ) try{ book.close(); }catch(Exception e1){ }
			throw new ReportException(e);
		}
		
		return book;
	}
	
	/**
	 * 读取模板
	 * @param templateName，模板名称
	 * @return 模板文件
	 * 
	 * 使用步骤：
	 * 1、读取模板文件，找出：普通单元格、表格、数据区域。
	 * 2、读取实际数据集，遍历模板中的普通单元格、表格、数据区域，然后替换数据
	 * 3、若表格需要扩展，则复制栏位的表格格式，复制多次
	 * 4、若单元格的内容是公式，则需要重新计算。
	 *
	 */
	private Workbook readTemplate(String templateName){
		String filePath = null;
		// Example: folder "templates" and name "a.xlsx" give "templates/a.xlsx"; a folder already
		// ending in "/", "\\" or "." is joined without adding a separator.
		boolean endsWithSeparator = templateFolder.endsWith("/") || templateFolder.endsWith(".") || templateFolder.endsWith("\\");
		if ( endsWithSeparator )
			filePath = templateFolder + templateName;
		else
			filePath = templateFolder + "/" + templateName;
			
		InputStream is = null;
		Workbook book = null;
		try{
			is = ApplicationContextUtil.getContext().getResource(filePath).getInputStream();
			// A new workbook is created on every call; only the parsed description is cached,
			// since the returned workbook is filled and written by the caller.
			book = WorkbookFactory.create(is);
			
			TemplateReport template = new TemplateReport();
			// On a cache hit, sheets whose upper-cased name equals Constant.SHEET_NAME_SQL() are
			// removed from this copy before it is returned.
			if ( CacheTemplateData.containsKey(templateName) ){
				template = CacheTemplateData.get(templateName);
				
				//已缓存的模板，去掉sql语句模板sheet
				for (int sheetIndex = 0; sheetIndex < book.getNumberOfSheets(); sheetIndex ++){
		    		Sheet sheet = book.getSheetAt(sheetIndex);
		    		if ( sheet.getSheetName().toUpperCase().equals( Constant.SHEET_NAME_SQL() )){
		    			book.removeSheetAt(sheetIndex);
		    			// Removing a sheet moves the following sheets down one index, so the index
		    			// is stepped back to examine the sheet now at this position.
		    			sheetIndex --;
		    		}
		    	}
				
				return book;
			}
			else{
				// ReadBook parses the workbook into templateInfo; the entry is cached only after
				// parsing returns without error.
				template.ReadBook(book);
				
				CacheTemplateData.put(templateName, template);
			}
		}
		catch(Exception e){
			// The input stream is closed in finally in every case; the workbook is closed here
			// only when loading or parsing failed.
			if ( book != null ) try{ book.close(); }catch(Exception e1){ }
			throw new ReportException(e);
		}
		finally{
			if ( is != null ) try{ is.close(); }catch(Exception e1){ }
		}
		
		return book;
	}
	
	/**
	 * 获取模板的单元格数据
	 * @param book
	 * @param templateCells，包括：表格名称，数据列，cellType；
	 * @param dataSet，包括：表格名称，实际记录集；
	 */	
	private void getCellsData(Workbook book, List<CellInfo> templateCells, Map<String, List<Map<String, Object>>> dataSet){
		// Each cell's table gets a list with at least one record, created when absent, so values
		// from several cells of one table gather in that table's first record.
		for ( int t = 0; t < templateCells.size(); t ++){
			CellInfo cellInfo = templateCells.get(t);
			Sheet sheet = book.getSheetAt(cellInfo.sheetIndex);
			List<Map<String, Object>> dtData = dataSet.get(cellInfo.tableName);
			if ( dtData == null ) {
				dtData = new ArrayList<Map<String, Object>>();
				dataSet.put(cellInfo.tableName, dtData);
			}
			Map<String, Object> dr = null;
			if ( dtData.size() > 0 )
				dr = dtData.get(0);
			else{
				dr = new HashMap<String, Object>();
				dtData.add(dr);
			}
				
			//重新计算与表格的相对位置
			int[] rowColShift = getRowColShift(cellInfo.effectTables, dataSet);
			// Example: one ROW table in effectTables with rowRange 2 and 4 records read gives
			// rowShift (4-1)*2 = 6, so a cell at template row 10 is read from row 16.
			int rowShift = rowColShift[0];
			int colShift = rowColShift[1];
			
			Row row = sheet.getRow(rowShift + cellInfo.rowIndex);
			if ( row != null ){
				Cell cell = row.getCell(colShift + cellInfo.columnIndex);
				if ( cell != null){
					Object val = getCellValue(book, cell);
					 // Null values are skipped, leaving the column key absent from the record.
					 if ( val != null ) {
						 dr.put(cellInfo.columnName, val);
					 }
				}
			}
		}
	}
	
	/**
	 * 获取单元格的值。
	 * @param book 
	 * @param cell
	 * @return 单元格的值
	 * 
	 * 使用了公式的单元格，先计算公式，再读取计算结果；计算出错时返回"="加公式。
	 */
	private Object getCellValue(Workbook book, Cell cell){
		// A null cell gives null.
		Object val = null;
		
		if ( cell == null ) 
			return val;
		
		// A formula cell is evaluated; numeric results come back as Double, text as String and
		// logical as Boolean, while an error result gives "=" plus the formula text, which export
		// writes back as a formula. Other result types give null.
		if ( cell.getCellType() == CellType.FORMULA ){
			CreationHelper helper = book.getCreationHelper();
			FormulaEvaluator evaluator = helper.createFormulaEvaluator();
			CellValue cellValue = evaluator.evaluate(cell);
			CellType valueType = cellValue.getCellType();
			switch (valueType){				
				case NUMERIC: 
					val = cellValue.getNumberValue();
					break;
				case STRING:
					val = cellValue.getStringValue();
					break;
				case BOOLEAN:
					val = cellValue.getBooleanValue();
					break;
				case ERROR:
					val = "=" + cell.getCellFormula();
					break;
				default:
					break;
			}
		}
		else
			val = NPOIUtil.GetCellValue(cell);
			
		return val;
	}
	
	
	/**
	 * 获取模板的表格数据
	 * @param book
	 * @param templateTables，包括：表格名称，数据列，endRange；
	 * @param outerTemplateTables，最外层的表格
	 * @param dataSet，包括：表格名称，实际记录集；
	 */
	private void getTablesData(Workbook book, List<TableInfo> templateTables, List<TableInfo> outerTemplateTables, Map<String, List<Map<String, Object>>> dataSet){
		
		// Tables are read in template order, so a table named in another table's effectTables
		// contributes a shift only if it was read earlier and already has an entry in dataSet.
		for ( int t = 0; t < templateTables.size(); t ++){
			TableInfo tb = templateTables.get(t);
			Sheet sheet = book.getSheetAt(tb.sheetIndex);
					
			//最外层表格与内层表格结束时所需的空行数不同
			if ( tb.loopStyle.equals("ROW") ){
				getTableRowLoopData(tb, outerTemplateTables.contains(tb), sheet, dataSet);
			}
			else if ( tb.loopStyle.equals("COLUMN") ){
				getTableColumnLoopData(tb, outerTemplateTables.contains(tb), sheet, dataSet);
			}
		}
		
		//如果加入伪表，将伪表数据合并到实际表，并清理伪表
		List<String> fakeKeys = new ArrayList<String> ();
		// The loop walks a copy of the entries because dataSet.put below may add a key while
		// iterating.
		for ( Map.Entry<String, List<Map<String, Object>>> kv : new ArrayList<Map.Entry<String, List<Map<String, Object>>>>(dataSet.entrySet()) ){
			String key = kv.getKey();
			// The first record of "__FAKE__X" is merged into the first record of table X, or
			// becomes that record when X is absent or empty; for example "__FAKE__head" holding
			// {total=5} adds total to head's first record.
			if ( key.startsWith(FAKE_TABLE_PREFIX) ){
				fakeKeys.add(key);
				if ( kv.getValue() != null && kv.getValue().size() > 0 ){
					Map<String, Object> data = kv.getValue().get(0);
					String tableName = kv.getKey().substring(FAKE_TABLE_PREFIX.length());
					List<Map<String, Object>> list = dataSet.get(tableName);
					if ( list == null ){
						list = new ArrayList<Map<String, Object>>();
						dataSet.put(tableName, list);
						list.add(data);
					}
					else if ( list.size() > 0 ){
						list.get(0).putAll(data);
					}
					else{
						list.add(data);
					}
				}
			}
		}
		// Prefixed keys are removed after the loop, so callers see only real table names.
		for ( String key : fakeKeys ){
			dataSet.remove(key);
		}
	}
	
	/**
	 * 概述：将表格模板数据，存入数据集。
	 * 循环格式为按行依次读取表格内容
	 * @param tb，包括：表格名称，数据列，endRange；
	 * @param isOuterTable 是否最外层表格
	 * @param sheet
	 * @param ds 数据集合
	 */
	private void getTableRowLoopData(TableInfo tb, boolean isOuterTable, Sheet sheet, Map<String, List<Map<String, Object>>> ds){	
		
		List<Map<String, Object>> dt = new ArrayList<Map<String, Object>>();
		// The list is stored before reading and filled in place, replacing any earlier entry for
		// this table name.
		ds.put(tb.tableName, dt);
		
		// Without a numeric endRowIndex the limit is the sheet's last row index; with one, start
		// row 3 and end 12 allow 10 records.
		int maxRowCount = sheet.getLastRowNum();
		if ( Pattern.matches("^[0-9]+$", tb.endRowIndex) )
			maxRowCount = Integer.parseInt(tb.endRowIndex) - tb.startRowIndex + 1;
					
		int[] rowColShift = getRowColShift(tb.effectTables, ds);
		int rowShift = rowColShift[0];
		int colShift = rowColShift[1];
				
		List<Map<String, Object>> blankRows = new ArrayList<Map<String, Object>>();
		for(int r = 0; r < maxRowCount; r++){
			// Example: start row 3, rowRange 2 and rowShift 0 read records from rows 3, 5, 7 and
			// so on.
			int rowIndex = rowShift + tb.startRowIndex + tb.rowRange * r;
			Row row = sheet.getRow(rowIndex);
			// A missing row ends the table at once.
			if ( row == null )
				break;
			
			Map<String, Object> dr = new HashMap<String, Object> ();
			boolean hasRowData = false;
			for ( int m = 0; m < tb.columns.size(); m++){
				ColumnInfo cm = tb.columns.get(m);
				
				// Columns holding only a formula are skipped; their values are computed on export
				// rather than imported.
				if ( StringUtil.isEmpty(cm.columnName) && !StringUtil.isEmpty(cm.formula) )
					continue;
				
				Cell cell = row.getCell(colShift + cm.columnIndex);
				 if ( cell != null ) {
					 Object val = getCellValue(sheet.getWorkbook(), cell);
					 if ( val != null ) {
						 //other
						 if ( !StringUtil.isEmpty(cm.otherTableName) ){
							 List<Map<String, Object>> dtOther =  ds.get(FAKE_TABLE_PREFIX + cm.otherTableName);
							 if ( dtOther == null ){
								 dtOther = new ArrayList<Map<String, Object>>();
								 ds.put(FAKE_TABLE_PREFIX + cm.otherTableName, dtOther);
							 }
							 if ( dtOther.size() > 0 ){
								 Map<String, Object> drOther = dtOther.get(0);
								 drOther.put(cm.columnName, val);
							 }
							 else {
								 Map<String, Object> drOther = new HashMap<String, Object>();
								 drOther.put(cm.columnName, val);
								 dtOther.add(drOther);
							 }
						 }
						 else
					         dr.put(cm.columnName, val);
						 hasRowData = true;	
					 }
				}
			}
			// Empty records are held back and inserted only when a later record has data, so gaps
			// inside the table keep their positions while trailing empty records are dropped.
			if ( hasRowData ) {
				//补回blankRows中无数据的空白行
				if ( blankRows.size() > 0 ){
					dt.addAll(blankRows);
					blankRows.clear();
				}
				dt.add(dr);
			}
			else {
				blankRows.add(dr);
				if ( isOuterTable ){
					// Reaching the limit of consecutive empty records ends the table.
					if ( blankRows.size() >= BLANK_ROWS_TO_END_OUTER_TABLE )
						break;
				}
				else{
					if ( blankRows.size() >= BLANK_ROWS_TO_END_INNER_TABLE )
						break;
				}
			}
		}
	}
	
	/**
	 * 概述：将表格模板数据，存入数据集。
	 * 循环格式为按列依次读取表格内容
	 * @param tb，包括：表格名称，数据列，endRange；
	 * @param isOuterTable 是否最外层表格
	 * @param sheet
	 * @param ds 数据集合
	 */
	private void getTableColumnLoopData(TableInfo tb, boolean isOuterTable, Sheet sheet, Map<String, List<Map<String, Object>>> ds){
		
		List<Map<String, Object>> dt = new ArrayList<Map<String, Object>>();
		ds.put(tb.tableName, dt);
		
		// Without a numeric endColumnIndex the loop is bounded only by the run of empty records,
		// since missing columns do not stop it.
		int maxCount = Integer.MAX_VALUE;
		if ( Pattern.matches("^[0-9]+$", tb.endColumnIndex) )
			maxCount = Integer.parseInt(tb.endColumnIndex) - tb.startColumnIndex + 1;
				
		int[] rowColShift = getRowColShift(tb.effectTables, ds);
		int rowShift = rowColShift[0];
		int colShift = rowColShift[1];
				
		List<Map<String, Object>> blankRows = new ArrayList<Map<String, Object>>();
		for(int r = 0; r < maxCount; r++){
			Map<String, Object> dr = new HashMap<String, Object> ();
			boolean hasRowData = false;
			for ( int m = 0; m < tb.columns.size(); m++){
				ColumnInfo cm = tb.columns.get(m);
				// Example: column at index 2, columnRange 3 and colShift 0 read records from
				// columns 2, 5, 8 and so on.
				int columnsIndex = colShift + cm.columnIndex + tb.columnRange * r;
				
				if ( StringUtil.isEmpty(cm.columnName) && !StringUtil.isEmpty(cm.formula) )
					continue;
				
				// Each column entry names its own row, so one record is read down the rows of a
				// single column block.
				Row row = sheet.getRow(rowShift + cm.rowIndex);
				if ( row != null ) {
					Cell cell = row.getCell(columnsIndex);
					if ( cell != null ) {
						Object val = getCellValue(sheet.getWorkbook(), cell);
						if ( val != null ) {
							//other
							if ( !StringUtil.isEmpty(cm.otherTableName) ){
								// Same rule as for row tables: the value goes into the first
								// record of the prefixed fake table.
								List<Map<String, Object>> dtOther =  ds.get(FAKE_TABLE_PREFIX + cm.otherTableName);
								if ( dtOther == null ){
									dtOther = new ArrayList<Map<String, Object>>();
									ds.put(FAKE_TABLE_PREFIX + cm.otherTableName, dtOther);
								}
								if ( dtOther.size() > 0 ){
									Map<String, Object> drOther = dtOther.get(0);
									drOther.put(cm.columnName, val);
								}
								else {
									Map<String, Object> drOther = new HashMap<String, Object>();
									drOther.put(cm.columnName, val);
									dtOther.add(drOther);
								}
							}
							else
						        dr.put(cm.columnName, val);
							hasRowData = true;
						}
					}
				}
			}
			// Empty records are held back and restored as in the row reader, and the same limits
			// end the table.
			if ( hasRowData ) {
				//补回blankRows中无数据的空白行
				if ( blankRows.size() > 0 ){
					dt.addAll(blankRows);
					blankRows.clear();
				}
				dt.add(dr);
			}
			else {
				blankRows.add(dr);
				if ( isOuterTable ){
					if ( blankRows.size() >= BLANK_ROWS_TO_END_OUTER_TABLE )
						break;
				}
				else{
					if ( blankRows.size() >= BLANK_ROWS_TO_END_INNER_TABLE )
						break;
				}
			}
		}
	}	
	
	/**
	 * 获取与起始单元格的相对位移距离
	 * @param effectTables 包括表名、模型类型，数据集
	 * @param ds
	 * @return rowShift 位移的行数；colShift 位移的列数
	 * 
	 * 说明：前面的表格按数据扩展后，受其影响的单元格需要计算位移。
	 */
	private int[] getRowColShift(List<TableInfo> effectTables, Map<String, List<Map<String, Object>>> ds){
		
		//相对位移
		int rowShift = 0;
		// Each listed table adds (n-1) times its block size, with n its record count but at least
		// 1; a ROW table with rowRange 1 and 5 records plus a COLUMN table with columnRange 2 and
		// 3 records give {4, 4}.
		int colShift = 0;
		
		for(int i = 0; i < effectTables.size(); i++){
			TableInfo tbItem = effectTables.get(i);
			if ( ds.get(tbItem.tableName) != null ){
				// A table with zero records counts as one, so it keeps its template block and
				// causes no shift.
				int effRange = Math.max(ds.get(tbItem.tableName).size(), 1);
				if (tbItem.loopStyle.equals("ROW"))
					rowShift += (effRange - 1) * tbItem.rowRange;
				else if (tbItem.loopStyle.equals("COLUMN"))
					colShift += (effRange - 1) * tbItem.columnRange;
			}
			else{
				//没有数据的表格不产生位移
				System.out.println("??" + tbItem.tableName);
			}
		}
		
		return new int[]{ rowShift, colShift };
	}
	
	/**
	 * 获取导出数据
	 * @param dataTables
	 * @param dao
	 * @return 按表名查询出的数据集
	 */
	private Map<String, List<Map<String, Object>>> SetDataSet(List<DataInfo> dataTables, BaseDao dao){
		
		// Queries run once per distinct table name; when a name repeats, the first entry's sqlId
		// and parameter are used.
		Map<String, List<Map<String, Object>>> dataSet = new HashMap<String, List<Map<String, Object>>>();
		for ( int i = 0; i < dataTables.size(); i ++){
			DataInfo dtInfo = dataTables.get(i);
			if ( dataSet.containsKey(dtInfo.tableName) ) 
				continue;
			
			Map<String, Object> parameter = new HashMap<String, Object>();
			// A null parameter is replaced by an empty map before the query.
			if ( dtInfo.parameter != null )
				parameter = dtInfo.parameter;
			List<Map<String, Object>> dt = dao.selectList(dtInfo.sqlId, parameter, null);
			dataSet.put(dtInfo.tableName, dt);
		}
		
		return dataSet;
	}
	
	
	/**
	 * 把单元格的数据存入excel文件
	 * @param book
	 * @param templateCells，包括：表名、列头、cellStyle
	 * @param dataSet，包括：表名、实际数据表
	 */
	private void SetCellsData(Workbook book, List<CellInfo> templateCells, Map<String, List<Map<String, Object>>> dataSet){
		// A cell whose table has no entry keeps its template content; an empty list clears the
		// cell; otherwise the first record is written.
		for(int t = 0; t < templateCells.size(); t++){
			CellInfo cellInfo = templateCells.get(t);
			Sheet sheet = book.getSheetAt(cellInfo.sheetIndex);
			List<Map<String, Object>> dtData = dataSet.get(cellInfo.tableName);
			if ( dtData == null ) 
				continue;
			
			//没有数据，清空需要的区域
			if ( dtData.size() == 0 ) {
				// A one-cell range covering just this template cell.
				CellRangeAddress rangeAddress = new CellRangeAddress(cellInfo.rowIndex, cellInfo.rowIndex, cellInfo.columnIndex, cellInfo.columnIndex);
				NPOIUtil.ClearRange(sheet, rangeAddress);
			}
			else{
				Row row = sheet.getRow(cellInfo.rowIndex);
				// The new cell replaces the template cell at this index, so the template style is
				// reapplied from cellInfo below.
				Cell cell = row.createCell(cellInfo.columnIndex);
                
				CellStyle newStyle = book.createCellStyle();
				newStyle.cloneStyleFrom(cellInfo.cellStyle);
				cell.setCellStyle(newStyle);
				
				Map<String, Object> dr = dtData.get(0);
				if ( dr.get(cellInfo.columnName ) != null) {
					String strValue = dr.get(cellInfo.columnName).toString();
					// Example: "=SUM(A1:A3)" is written as the formula SUM(A1:A3); any other value
					// goes through NPOIUtil.SetCellValue, and a missing value leaves the cell
					// blank but styled.
					if ( strValue.length() > 0 && strValue.substring(0, 1).equals("=") )
						cell.setCellFormula(strValue.substring(1));
					else
				        NPOIUtil.SetCellValue(cell, dr.get(cellInfo.columnName));
				}
			}
		}
	}
	
	/**
	 * 把表格的数据存入excel文件
	 * @param book
	 * @param templateTables，包括：表名、包含的列名集合、cellStyle（与列序号相对于）
	 * @param dataSet，包括：表名、实际数据表
	 */
	private void SetTablesData(Workbook book, List<TableInfo> templateTables, Map<String, List<Map<String, Object>>> dataSet){
		
		//注意顺序！！！从最后一个表格开始反向处理，避免前面表格扩展后使后面表格的位置错位。
		for ( int t = templateTables.size() - 1 ; t >= 0; t--){
			TableInfo tb = templateTables.get(t);
			Sheet sheet = book.getSheetAt(tb.sheetIndex);
			List<Map<String, Object>> dtData = dataSet.get(tb.tableName);
			// With no data, the template's first block is cleared; for ROW, start row 5, rowRange
			// 2 and columns 1 to 6 clear rows 5 and 6. ROW tables need a numeric endColumnIndex
			// and COLUMN tables a numeric endRowIndex here.
			if ( dtData == null || dtData.size() == 0 ) { 
				if ( tb.loopStyle.equals("ROW") ){
					//清空表格中保留的数据区域
					CellRangeAddress rangeAddress = new CellRangeAddress(tb.startRowIndex, tb.startRowIndex + tb.rowRange - 1, tb.startColumnIndex, Integer.parseInt(tb.endColumnIndex));
					NPOIUtil.ClearRange(sheet, rangeAddress);
				}
				else if ( tb.loopStyle.equals("COLUMN") ){
					//清空表格中保留的数据区域
					CellRangeAddress rangeAddress = new CellRangeAddress(tb.startRowIndex, Integer.parseInt(tb.endRowIndex), tb.startColumnIndex, tb.startColumnIndex + tb.columnRange - 1);
					NPOIUtil.ClearRange(sheet, rangeAddress);
				}
				continue;
			}
			
			//按数据量扩展表格区域
			ChangeRange(tb, sheet, dtData);
			
			//将数据表的内容存入单元格
			if ( tb.loopStyle.equals("ROW") ){
				// Filling follows expansion, so every record position already holds a copy of the
				// template block and its styles.
				SetTableRowLoopData(tb, sheet, dataSet);
			}
			else if ( tb.loopStyle.equals("COLUMN") ){
				SetTableColumnLoopData(tb, sheet, dataSet);
			}
		}
	}
	
	/**
	 * 概述：将数据集存入表格。
	 * 循环格式为按行依次填写表格内容
	 * @param tb，包括：表格名称，数据列，endRange；
	 * @param sheet
	 * @param ds 数据集合
	 */
	private void SetTableRowLoopData(TableInfo tb, Sheet sheet, Map<String, List<Map<String, Object>>> ds){
		List<Map<String, Object>> dtData = ds.get(tb.tableName);
		// Records written are capped by a numeric endRowIndex span: start 3 and end 12 allow 10,
		// so 25 records write 10 and 4 records write 4.
		int maxRowCount = dtData.size();
		if ( Pattern.matches("^[0-9]+$", tb.endRowIndex) )
			maxRowCount = Integer.parseInt(tb.endRowIndex) - tb.startRowIndex + 1;
		if ( maxRowCount > dtData.size() )
			maxRowCount = dtData.size();
		
		// One cloned style per column is shared by all rows of this table, so the workbook gains
		// one style per column rather than one per cell.
		Map<Integer, CellStyle> dictStyle = new HashMap<Integer, CellStyle>();
		
		for(int r = 0; r < maxRowCount; r++){	
			Map<String, Object> dr = dtData.get(r);
			
			// Rows are unshifted template positions; tables earlier in the list are processed
			// later and their expansion moves this block along.
			int rowIndex = tb.startRowIndex + tb.rowRange * r;
			Row row = sheet.getRow(rowIndex);
			if ( row == null ) {
				row = sheet.createRow(rowIndex);
			}
			
			for ( int m = 0; m < tb.columns.size(); m++){
				ColumnInfo cm = tb.columns.get(m);
				if ( StringUtil.isEmpty(cm.columnName) && !StringUtil.isEmpty(cm.formula) ){
					//处理公式
					String strFormula = cm.formula;
					// Formula columns get their placeholders replaced for the current row and this
					// table's shift before being written.
					strFormula = SetEffectCellFormula(tb, ds, rowIndex, cm.columnIndex, strFormula);
					
					Cell cell = row.createCell(cm.columnIndex);
					SetCellStyle("ROW", dictStyle, cell, cm.cellStyle);
					
					cell.setCellFormula(strFormula);
				}
				else{
					Cell cell = row.createCell(cm.columnIndex);
					SetCellStyle("ROW", dictStyle, cell, cm.cellStyle);
					
					Object val = null;
					if ( StringUtil.isEmpty(cm.otherTableName) )
						val = dr.get(cm.columnName);
					else{
					    // A column bound to another table reads the first record of that table, so
					    // every row shows the same value.
					    List<Map<String, Object>> otherData = ds.get(cm.otherTableName);
					    if ( otherData != null && otherData.size() > 0 )
					        val = otherData.get(0).get(cm.columnName);
					}
					
					if ( val != null ) {
						String str = val.toString();
						// Text starting with "=" becomes a formula without the "="; anything else
						// is written as a value.
						if ( str.startsWith("=") )
							cell.setCellFormula(str.substring(1));
						else
						    NPOIUtil.SetCellValue(cell, val);
					}
				}
			}
		}
	}
	
	/**
	 * 循环格式为按列依次填写表格内容
	 * @param tb，包括：表格名称，数据列，endRange；
	 * @param sheet
	 * @param ds 数据集合
	 */
	private void SetTableColumnLoopData(TableInfo tb, Sheet sheet, Map<String, List<Map<String, Object>>> ds){
		
		List<Map<String, Object>> dtData = ds.get(tb.tableName);
		// Records written are capped by a numeric endColumnIndex span, the same way as rows.
		int maxCount = dtData.size();
		if ( Pattern.matches("^[0-9]+$", tb.endColumnIndex) )
			maxCount = Integer.parseInt(tb.endColumnIndex) - tb.startColumnIndex + 1;
		if ( maxCount > dtData.size() )
			maxCount = dtData.size();
		
		// Styles are cached per row here, because one record runs down a column block and each row
		// keeps its own template style.
		Map<Integer, CellStyle> dictStyle = new HashMap<Integer, CellStyle>();
		
		for(int r = 0; r < maxCount; r++){	
			Map<String, Object> dr = dtData.get(r);
			
			for ( int m = 0; m < tb.columns.size(); m++){
				ColumnInfo cm = tb.columns.get(m);
				// Example: column index 2 and columnRange 3 write record r into column 2 + 3r.
				int columnsIndex = cm.columnIndex + tb.columnRange * r;
				
				if ( StringUtil.isEmpty(cm.columnName) && !StringUtil.isEmpty(cm.formula) ){
					//处理公式
					String strFormula = cm.formula;
					strFormula = SetEffectCellFormula(tb, ds, cm.rowIndex, columnsIndex, strFormula);
					
					// The row is taken from the template by each column entry's rowIndex and is
					// not created when missing.
					Row row = sheet.getRow(cm.rowIndex);
					Cell cell = row.createCell(columnsIndex);
					SetCellStyle("COLUMN", dictStyle, cell, cm.cellStyle);
					cell.setCellFormula(strFormula);
				}
				else{
					Row row = sheet.getRow(cm.rowIndex);
					Cell cell = row.createCell(columnsIndex);
					SetCellStyle("COLUMN", dictStyle, cell, cm.cellStyle);
					
					Object val = null;
					if ( StringUtil.isEmpty(cm.otherTableName) )
					    val = dr.get(cm.columnName);
					else{
						// As with row tables, a bound column reads the first record of the other
						// table.
						List<Map<String, Object>> otherData = ds.get(cm.otherTableName);
						if ( otherData != null && otherData.size() > 0 )
					        val = otherData.get(0).get(cm.columnName);
					}
					
					if ( val != null ) {
						String str = val.toString();
						if ( str.startsWith("=") )
							cell.setCellFormula(str.substring(1));
						else
						    NPOIUtil.SetCellValue(cell, val);
					}
				}
			}
		}
	}
	
	/**
	 * 表格单元格可以含有计算公式，因此需要在填入数据时，把公式的相对位置根据数据位移做相应修改。
	 * @param tb 表格信息
	 * @param ds,数据集合，用来获取相对位移
	 * @param rowIndex 单元格（操作后）的行位置, 用来获取相对位移
	 * @param columnIndex 单元格（操作后）的列位置, 用来获取相对位移
	 * @param strFormula 模板中的单元格公式模式，#CurrentRow#、#CurrentColumn#
	 * @return 返回实际的单元格公式
	 * 
	 */
	private String SetEffectCellFormula(TableInfo tb, Map<String, List<Map<String, Object>>> ds, int rowIndex, int columnIndex, String strFormula){
		//去掉前面的=
		if ( strFormula.length() > 0 && strFormula.substring(0, 1).equals("=") )
			strFormula = strFormula.substring(1);
			
		//从解析的效果表格数据集合中，获取理论上位移的行距离、列距离
		int[] rowColShift = getRowColShift(tb.effectTables, ds);
		// Shifts come from the record counts of the tables in this table's effectTables, as during
		// import.
		int effSumRowRange = rowColShift[0];
		int effSumColumnRange = rowColShift[1];
			
		//#CurrentRow#前的列字母根据数据的列位移进行位移
		if ( effSumColumnRange > 0 ) {
			// Letters before #CurrentRow# are converted to a column index, moved by the column
			// shift and converted back.
			strFormula = Pattern.compile("([A-Za-z]+)#CurrentRow#").matcher(strFormula).replaceAll(
					m -> FileUtil.IndexToColumn(FileUtil.ColumnToIndex(m.group(1)) + effSumColumnRange) + "#CurrentRow#");
		}
		//#CurrentColumn#后的行号根据数据的行位移进行位移（在#CurrentRow#换成行号之前）
		if ( effSumRowRange > 0 ) {
			// Digits after #CurrentColumn# are moved by the row shift; this must happen before the
			// markers are replaced, because afterwards they cannot be found.
			strFormula = Pattern.compile("#CurrentColumn#([0-9]+)").matcher(strFormula).replaceAll(
					m -> "#CurrentColumn#" + (Integer.parseInt(m.group(1)) + effSumRowRange));
		}
		//#CurrentRow#替换为实际行号
		strFormula = strFormula.replace("#CurrentRow#", String.valueOf(rowIndex + effSumRowRange + 1));
		//#CurrentColumn#替换为实际列字母
		strFormula = strFormula.replace("#CurrentColumn#", FileUtil.IndexToColumn(columnIndex + effSumColumnRange));
		
		return strFormula;
	}
	
	/**
	 * 设置单元格自身的样式
	 * @param loopType
	 * @param dictStyle
	 * @param cell
	 * @param oldCellStyle
	 */
	private void SetCellStyle(String loopType, Map<Integer, CellStyle> dictStyle, Cell cell, CellStyle oldCellStyle){
		// ROW tables key the cached style by column index, COLUMN tables by row index; any other
		// loop type sets no style.
		if ( loopType.equals("ROW") ){
			if ( !dictStyle.containsKey(cell.getColumnIndex() ) ){
				CellStyle newStyle = cell.getSheet().getWorkbook().createCellStyle();
				
				newStyle.cloneStyleFrom(oldCellStyle);
				
				dictStyle.put(cell.getColumnIndex(), newStyle);
				cell.setCellStyle(newStyle);
			}
			else
				cell.setCellStyle(dictStyle.get(cell.getColumnIndex() ) );
		}
		else if ( loopType.equals("COLUMN") ){
			if ( !dictStyle.containsKey(cell.getRowIndex() ) )
			{
				CellStyle newStyle = cell.getSheet().getWorkbook().createCellStyle();
				
				newStyle.cloneStyleFrom(oldCellStyle);
				
				dictStyle.put(cell.getRowIndex(), newStyle);
				cell.setCellStyle(newStyle);
			}
			else
				cell.setCellStyle(dictStyle.get(cell.getRowIndex()));
		}
	}
	
	/**
	 * 协调数据与单元格行列数之间的关系
	 * 规则：数据记录数多于一条时，把表格区域复制到扩展后的位置，并重建合并单元格。
	 */
	private void ChangeRange(TableInfo tb, Sheet sheet, List<Map<String, Object>> dtData){
		
		//只有一行不扩展
		if ( dtData == null || dtData.size() < 2 )
			return;
		
		if ( tb.loopStyle.equals("ROW") ){
			int maxRowCount = dtData.size();
			if ( Pattern.matches("^[0-9]+$", tb.endRowIndex) )
				maxRowCount = Integer.parseInt(tb.endRowIndex) - tb.startRowIndex + 1;
			if ( maxRowCount > dtData.size() )
				maxRowCount = dtData.size();
			
			int fromRowNo = tb.startRowIndex;
			// toRowNo is the start of the last record's block; start 4, rowRange 2 and 3 records
			// give 4 + 6 - 2 = 8, so everything from row 4 down moves by 4 rows.
			int toRowNo = fromRowNo + maxRowCount * tb.rowRange - tb.rowRange;
			
			// The last used row is found only within the table's columns; -1, or a table start
			// beyond it, means there is nothing to copy.
			int lastRowNo = NPOIUtil.GetLastRowNum(sheet, tb.startColumnIndex, Integer.parseInt(tb.endColumnIndex));
			if ( lastRowNo == -1 || fromRowNo > lastRowNo )
				return;
			
			//复制表格，从表格起始行到最后一行，向后挪动到扩展后的位置
			CellRangeAddress rangeAddress = new CellRangeAddress(fromRowNo, lastRowNo, tb.startColumnIndex, Integer.parseInt(tb.endColumnIndex));
			NPOIUtil.CopyRange(sheet, rangeAddress, sheet, toRowNo, tb.startColumnIndex, true);
			
			int toLastRowNo = toRowNo + tb.rowRange - 1;
			// The block copied to the last record's position is passed on so its merged cells and
			// styles can be repeated for the earlier records.
			CellRangeAddress rangeMerged = new CellRangeAddress(toRowNo, toLastRowNo, tb.startColumnIndex, Integer.parseInt(tb.endColumnIndex));
			ChangeMergedRegion(tb, sheet, rangeMerged);
		}
		
		else if (tb.loopStyle.equals("COLUMN")){
			int maxCount = dtData.size();
			if ( Pattern.matches("^[0-9]+$", tb.endColumnIndex) )
				maxCount = Integer.parseInt(tb.endColumnIndex) - tb.startColumnIndex + 1;
			if ( maxCount > dtData.size() )
				maxCount = dtData.size();
			
			int fromColumnNo = tb.startColumnIndex;
			// Example: start column 2, columnRange 3 and 4 records give 2 + 12 - 3 = 11 as the
			// first column of the last record's block.
			int toColumnNo = fromColumnNo + maxCount * tb.columnRange - tb.columnRange;
			
			// For column tables the last column is taken over the whole sheet, and the copied rows
			// run from startRowIndex to a numeric endRowIndex.
			int lastColumnNo = NPOIUtil.GetLastColNum(sheet);
			if ( lastColumnNo == -1 || fromColumnNo > lastColumnNo )
				return;
			
			CellRangeAddress rangeAddress = new CellRangeAddress(tb.startRowIndex, Integer.parseInt(tb.endRowIndex), fromColumnNo, lastColumnNo);
			NPOIUtil.CopyRange(sheet, rangeAddress, sheet, tb.startRowIndex, toColumnNo, true);
			
			int toLastColumnNo = toColumnNo + tb.columnRange - 1;
			CellRangeAddress rangeMerged = new CellRangeAddress(tb.startRowIndex, Integer.parseInt(tb.endRowIndex), toColumnNo, toLastColumnNo);
			ChangeMergedRegion(tb, sheet, rangeMerged);
		}
	}
	
	/**
	 * 根据模板规则，重新计算刚刚复制的数据块的合并单元格
	 * @param tb
	 * @param sheet
	 * @param rangeAddress 刚复制的数据块
	 */
	private void ChangeMergedRegion(TableInfo tb, Sheet sheet, CellRangeAddress rangeAddress){
		
	    // Merged regions found inside the block at the last record's position serve as the pattern
	    // for the earlier copies.
	    List<CellRangeAddress> clearMergedCellSet = NPOIUtil.GetMergedAddress(sheet, rangeAddress);
	    for ( int i = 0; i < clearMergedCellSet.size(); i ++ ){	
	    	CellRangeAddress oldAddress = clearMergedCellSet.get(i);
	    	int firstRow = oldAddress.getFirstRow();
	    	int lastRow = oldAddress.getLastRow();
	    	int firstCol = oldAddress.getFirstColumn();
	    	int lastCol = oldAddress.getLastColumn();
	    	// Height and width of the merged region, used as the step when repeating it.
	    	int rowNumOffset = lastRow - firstRow + 1;
	    	int columnNumOffset = lastCol - firstCol + 1;
	    		
	    	//将合并单元格加入到合并组内
	    	if ( tb.loopStyle.equals("ROW") ){		
	    		// Example: table start 4 and a region on rows 8 to 9 (height 2) add merges on rows
	    		// 4 to 5 and 6 to 7; the step is the region height, not rowRange.
	    		for ( int m = tb.startRowIndex; m < firstRow; m += rowNumOffset ){							
	    		    CellRangeAddress newAddress = new CellRangeAddress(m, m + rowNumOffset - 1, firstCol, lastCol);
					sheet.addMergedRegion(newAddress);
	    		}		
	    	}
	    	else if ( tb.loopStyle.equals("COLUMN") ){			
	    		for ( int m = tb.startColumnIndex; m < firstCol; m += columnNumOffset ){								
	    			CellRangeAddress newAddress = new CellRangeAddress(firstRow, lastRow, m,  m + columnNumOffset - 1);
					sheet.addMergedRegion(newAddress);
	    		}	
	    	}
	    		
	    	// Each cell's style in the region is then copied to the same cell in every earlier
	    	// record block, creating missing rows and cells.
	    	for ( int p = firstRow; p <= lastRow; p++ ){
	    		for ( int q = firstCol; q <= lastCol; q++ ){
	    			Row rowOld = sheet.getRow(p);
	    			if ( rowOld == null ) 
	    				continue;	
	    			Cell cellOld = rowOld.getCell(q);
	    			if ( cellOld == null )
	    				continue;
	    				
	    			if ( tb.loopStyle.equals("ROW") ){
	    				// Example: lastRow 9, start 4 and height 2 give (9 - 4 + 1)/2 - 1 = 2, so
	    				// with rowRange 2 the style goes to rows p-2 and p-4.
	    				int loop = (lastRow - tb.startRowIndex + 1)/rowNumOffset - 1;
	    				for(int n = 1; n <= loop; n++) {
	    					int rowIndex = p - tb.rowRange * n;
	    					
	    					Row rowNew = sheet.getRow(rowIndex);
	    					if ( rowNew == null ) {
	    						rowNew = sheet.createRow(rowIndex);
	    					}
	    					
	    					Cell cellNew = rowNew.getCell(q);
	    					if ( cellNew == null ){
	    						cellNew = rowNew.createCell(q);
	    					}
	    					cellNew.setCellStyle(cellOld.getCellStyle());
	    				}
	    			}	
	    			else if ( tb.loopStyle.equals("COLUMN") ){
	    				// The column case counts earlier blocks the same way and copies styles to
	    				// columns q - columnRange*n in the same row.
	    				int loop = (lastCol - tb.startColumnIndex + 1)/columnNumOffset - 1;
	    				for(int n = 1; n <= loop; n++) {	
	    					int columnIndex = q - tb.columnRange * n;
	    					
	    					Cell cellNew = rowOld.getCell(columnIndex);
	    					if ( cellNew == null ){
	    						cellNew = rowOld.createCell(columnIndex);
	    					}
	    					cellNew.setCellStyle(cellOld.getCellStyle());
	    				}
	    			}
	    		}
	    	}				
		}
	}
}
