/*
 * Exercises ExcelReportService against xlsx templates built with Apache POI. Helpers write ${...}
 * markers into cells, the service fills them from a map of named row lists, and the tests reopen
 * the output to check values, formulas, styles, merged regions and how content beyond a growing
 * table shifts. Imports of an exported workbook must give the same lists back. Templates live in a
 * class-wide temporary folder and exports in a per-test one; the service caches parsed templates
 * by name, and the tests use distinct file names.
 */
package af.base.service;

import static org.junit.jupiter.api.Assertions.*;

import af.base.TestDb;
import af.base.dao.BaseDao;
import af.base.exception.ReportException;
import af.base.report.poi.TemplateReport;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ExcelReportService of the Spring context with xlsx templates the tests write. */
class ExcelReportServiceTest {
	private final ExcelReportService service = TestDb.context().getBean(ExcelReportService.class);

	@TempDir
	static Path templates;
	@TempDir
	Path exports;

	@BeforeEach
	void setUp() {
		// The file: prefix makes the service read templates from the filesystem.
		service.setTemplateFolder("file:" + templates);
		service.setExportFolder(exports.toString());
	}

	/**
	 * Creates the row and cell when absent, so reading an empty position gives a BLANK cell rather
	 * than null.
	 */
	private static Cell cell(Sheet sheet, String ref) {
		CellReference r = new CellReference(ref);
		Row row = sheet.getRow(r.getRow()) == null ? sheet.createRow(r.getRow()) : sheet.getRow(r.getRow());
		return row.getCell(r.getCol()) == null ? row.createCell(r.getCol()) : row.getCell(r.getCol());
	}

	private static void put(Sheet sheet, String ref, String text, CellStyle style) {
		Cell cell = cell(sheet, ref);
		cell.setCellValue(text);
		if (style != null) {
			cell.setCellStyle(style);
		}
	}

	/**
	 * Numbers come back as Double, formulas as "formula=cached result" (a formula B4*2 with result
	 * 2.0 gives "B4*2=2.0"), blanks as null, and anything else as string text.
	 */
	private static Object value(Sheet sheet, String ref) {
		Cell cell = cell(sheet, ref);
		switch (cell.getCellType()) {
		case NUMERIC:
			return cell.getNumericCellValue();
		case FORMULA:
			return cell.getCellFormula() + "=" + cell.getNumericCellValue();
		case BLANK:
			return null;
		default:
			return cell.getStringCellValue();
		}
	}

	/**
	 * Writes into the template folder and closes the workbook; returns the name to pass to the
	 * service.
	 */
	private static String save(String name, Workbook book) throws IOException {
		try (OutputStream os = Files.newOutputStream(templates.resolve(name))) {
			book.write(os);
		}
		book.close();
		return name;
	}

	/**
	 * Sheet "Report": a row loop Lines at row 4 (bold) with a formula column and a column of Head, a single cell
	 * above, and a merged single cell below at footerRow. Sheet "Monthly": a column loop Months at B1 and a single
	 * cell right of it after one blank column. An import needs the blank row between table and footer. The name
	 * Lines puts the fake table that collects Head's column before another table in the import's HashMap.
	 */
	private static String rowsAndColumnsTemplate(String name, int footerRow) throws IOException {
		XSSFWorkbook book = new XSSFWorkbook();
		CellStyle bold = book.createCellStyle();
		Font font = book.createFont();
		font.setBold(true);
		bold.setFont(font);
		Sheet report = book.createSheet("Report");
		put(report, "A1", "${Head.title}", null);
		put(report, "A3", "Name", null);
		// Row loop: table Lines starts at A4, may grow down to row 20 and spans to column D; its
		// bold style must reach every generated row.
		put(report, "A4", "${Column:Lines.name,MaxRow:20,MaxColumn:D,Loop:Row}", bold);
		put(report, "B4", "${Lines.qty}", bold);
		// #CurrentRow# is replaced per generated row, giving B4*2, B5*2, B6*2.
		put(report, "C4", "${Formula:B#CurrentRow#*2}", bold);
		// A Head field inside the loop row repeats Head's single value on each generated row.
		put(report, "D4", "${Head.unit}", bold);
		put(report, "A" + footerRow, "${Head.footer}", null);
		// The merge must move down together with the footer cell when the loop grows.
		report.addMergedRegion(CellRangeAddress.valueOf("A" + footerRow + ":B" + footerRow));
		Sheet monthly = book.createSheet("Monthly");
		put(monthly, "A1", "Month", null);
		// Column loop: Months fills rightward from B1 up to H, two rows deep.
		put(monthly, "B1", "${Column:Months.name,MaxRow:2,MaxColumn:H,Loop:Column}", null);
		put(monthly, "B2", "${Months.sales}", null);
		// One blank column C lies between the loop's first column and this cell.
		put(monthly, "D1", "${Head.note}", null);
		return save(name, book);
	}

	private static Map<String, Object> map(Object... keyValues) {
		Map<String, Object> map = new HashMap<>();
		for (int i = 0; i < keyValues.length; i += 2) {
			map.put((String) keyValues[i], keyValues[i + 1]);
		}
		return map;
	}

	private static Map<String, List<Map<String, Object>>> dataSet() {
		Map<String, List<Map<String, Object>>> data = new HashMap<>();
		data.put("Head", new ArrayList<>(List.of(map("title", "Stock", "unit", "pcs", "footer", "End", "note", "N"))));
		data.put("Lines", List.of(map("name", "a", "qty", 1), map("name", "b", "qty", 2), map("name", "c", "qty", 3)));
		data.put("Months", List.of(map("name", "Jan", "sales", 10), map("name", "Feb", "sales", 20), map("name", "Mar", "sales", 30)));
		return data;
	}

	@Test
	void exportGrowsLoopTablesAndMovesWhatLiesBeyond() throws IOException {
		// Footer right below the loop row, at row 5.
		String name = rowsAndColumnsTemplate("grow.xlsx", 5);
		String path = service.exportFile(name, dataSet(), null);
		assertTrue(path.startsWith(exports.toString()));

		try (Workbook book = WorkbookFactory.create(new FileInputStream(path))) {
			Sheet report = book.getSheet("Report");
			assertEquals("Stock", value(report, "A1"));
			assertEquals("Name", value(report, "A3"));
			// Three Lines rows fill rows 4 to 6: name, qty as a number, a formula on its own row,
			// unit "pcs", and bold kept.
			for (int r = 0; r < 3; r++) {
				int excelRow = 4 + r;
				assertEquals(String.valueOf((char) ('a' + r)), value(report, "A" + excelRow));
				assertEquals(r + 1.0, value(report, "B" + excelRow));
				assertEquals("B" + excelRow + "*2=" + (2.0 * (r + 1)), value(report, "C" + excelRow));
				assertEquals("pcs", value(report, "D" + excelRow));
				assertTrue(book.getFontAt(cell(report, "A" + excelRow).getCellStyle().getFontIndex()).getBold());
			}
			// The loop row gained two rows, so the footer and its merge move from row 5 to row 7.
			assertEquals("End", value(report, "A7"));
			assertEquals(List.of(CellRangeAddress.valueOf("A7:B7")), report.getMergedRegions());

			Sheet monthly = book.getSheet("Monthly");
			// Months fills B1 to D1, two columns more than the template, so the note moves from D1
			// to F1 and E1 keeps the blank gap.
			assertEquals("Jan", value(monthly, "B1"));
			assertEquals("Mar", value(monthly, "D1"));
			assertEquals(30.0, value(monthly, "D2"));
			assertNull(value(monthly, "E1"));
			assertEquals("N", value(monthly, "F1"));
		}
	}

	@Test
	void tableWithoutDataIsClearedAndImportReadsTheCellsAfterIt() throws IOException {
		String name = rowsAndColumnsTemplate("empty.xlsx", 5);
		Map<String, List<Map<String, Object>>> data = dataSet();
		// Without a Lines entry the loop row's markers are cleared and nothing below it moves.
		data.remove("Lines");
		try (Workbook book = WorkbookFactory.create(new ByteArrayInputStream(service.exportStream(name, data, null)))) {
			Sheet report = book.getSheet("Report");
			for (String ref : new String[] { "A4", "B4", "C4", "D4" }) {
				assertEquals(CellType.BLANK, cell(report, ref).getCellType(), ref);
			}
			assertEquals("End", value(report, "A5"));
		}

		// Empty lists export too; Head's single row then gathers title, footer and note, while
		// unit, which sits only in the loop row, is not read.
		data.put("Lines", List.of());
		data.put("Months", List.of());
		Map<String, List<Map<String, Object>>> read = service.importStream(name, new ByteArrayInputStream(service.exportStream(name, data, null)));
		assertEquals(List.of(map("title", "Stock", "footer", "End", "note", "N")), read.get("Head"));
	}

	@Test
	void importReadsBackWhatTheExportWrote() throws IOException {
		// Footer at row 6 leaves blank row 5 between table and footer, which the import needs.
		String name = rowsAndColumnsTemplate("roundtrip.xlsx", 6);
		byte[] bytes = service.exportStream(name, dataSet(), null);

		Map<String, List<Map<String, Object>>> read = service.importStream(name, new ByteArrayInputStream(bytes));
		// Numbers read back as Double, so qty 1 returns as 1.0.
		assertEquals(List.of(map("name", "a", "qty", 1.0), map("name", "b", "qty", 2.0), map("name", "c", "qty", 3.0)), read.get("Lines"));
		assertEquals(List.of(map("name", "Jan", "sales", 10.0), map("name", "Feb", "sales", 20.0), map("name", "Mar", "sales", 30.0)),
				read.get("Months"));
		// Unit, repeated on each loop row, comes back as one value, so Head equals its input row.
		assertEquals(List.of(dataSet().get("Head").get(0)), read.get("Head"));

		Path file = exports.resolve("filled.xlsx");
		Files.write(file, bytes);
		// Importing from a file path gives the same result as from a stream.
		assertEquals(read, service.importFile(name, file.toString()));
	}

	@Test
	void sqlSheetFeedsTablesThroughTheDaoAndIsRemoved() throws IOException {
		TestDb.jdbc().execute("DELETE FROM ITEM");
		// With the query's minPrice of 10 only A and C reach the sheet; B, price 5, does not.
		TestDb.jdbc().update("INSERT INTO ITEM (ITEM_ID, PRICE) VALUES ('A', 10), ('B', 5), ('C', 30)");
		XSSFWorkbook book = new XSSFWorkbook();
		// A sheet named SQL holds the marker that fills Items from query test.items; the export
		// removes this sheet.
		put(book.createSheet("SQL"), "A1", "${TableName:Items,SqlId:test.items,Parameter:{#minPrice=10}}", null);
		Sheet list = book.createSheet("List");
		put(list, "A1", "${Head.title}", null);
		put(list, "A2", "${Column:Items.ITEM_ID,MaxRow:50,MaxColumn:B,Loop:Row}", null);
		put(list, "B2", "${Items.PRICE}", null);
		String name = save("sql.xlsx", book);
		BaseDao dao = (BaseDao) TestDb.context().getBean("main.baseDao");

		// Two rounds, so the second export of the same template must again drop the SQL sheet and
		// rerun the query.
		for (int round = 0; round < 2; round++) {
			Map<String, List<Map<String, Object>>> data = new HashMap<>();
			data.put("Head", List.of(map("title", "Prices")));
			// Replaced by the query rows, as no "caller's" value appears in the output.
			data.put("Items", List.of(map("ITEM_ID", "caller's")));
			try (Workbook out = WorkbookFactory.create(new ByteArrayInputStream(service.exportStream(name, data, dao)))) {
				assertEquals(1, out.getNumberOfSheets());
				Sheet sheet = out.getSheetAt(0);
				assertEquals("Prices", value(sheet, "A1"));
				assertEquals("A", value(sheet, "A2"));
				assertEquals("C", value(sheet, "A3"));
				assertEquals(30.0, value(sheet, "B3"));
				assertNull(value(sheet, "A4"));
			}
		}
	}

	@Test
	void templateIsParsedOnceThenServedFromTheCache() throws IOException {
		String name = rowsAndColumnsTemplate("cached.xlsx", 6);
		byte[] first = service.exportStream(name, dataSet(), null);
		// Read straight from the service's cache map; after the first export it holds the parsed
		// template.
		TemplateReport parsed = service.CacheTemplateData.get(name);
		assertNotNull(parsed);
		// The file is deleted and rewritten under the same name, yet the second export must reuse
		// the cached object.
		Files.delete(templates.resolve(name));
		rowsAndColumnsTemplate(name, 6);

		byte[] second = service.exportStream(name, dataSet(), null);
		assertSame(parsed, service.CacheTemplateData.get(name));
		assertEquals(service.importStream(name, new ByteArrayInputStream(first)), service.importStream(name, new ByteArrayInputStream(second)));
		try (Workbook book = WorkbookFactory.create(new ByteArrayInputStream(second))) {
			// Footer row 6 plus two added loop rows gives A8, and the generated row 6 stays bold.
			assertEquals("End", value(book.getSheet("Report"), "A8"));
			assertTrue(book.getFontAt(cell(book.getSheet("Report"), "A6").getCellStyle().getFontIndex()).getBold());
		}
	}

	/**
	 * Formulas of a column loop pushed down by a row loop ("Down") and of a row loop pushed right by a column loop
	 * ("Across"); "Down" also holds a row without cells.
	 */
	@Test
	void formulasFollowTheTablesThatPushThem() throws IOException {
		XSSFWorkbook book = new XSSFWorkbook();
		Sheet down = book.createSheet("Down");
		// Lines (three rows) grows rows 1 to 3, pushing the column loop below it down by two rows.
		put(down, "A1", "${Column:Lines.name,MaxRow:3,MaxColumn:B,Loop:Row}", null);
		put(down, "B1", "${Lines.qty}", null);
		put(down, "A5", "${Column:Months.name,MaxRow:7,MaxColumn:B,Loop:Column}", null);
		put(down, "A6", "${Months.sales}", null);
		// #CurrentColumn#6 names each column's sales cell, which after the push sits in row 8.
		put(down, "A7", "${Formula:#CurrentColumn#6*2}", null);
		// An empty row 12 with no cells that the push must pass over.
		down.createRow(11);
		Sheet across = book.createSheet("Across");
		put(across, "B1", "${Column:Months.name,MaxRow:2,MaxColumn:E,Loop:Column}", null);
		put(across, "B2", "${Months.sales}", null);
		// Months grows from B to D, pushing this row loop and its formula two columns right, from
		// F to H.
		put(across, "F1", "${Column:Lines.name,MaxRow:2,MaxColumn:H,Loop:Row}", null);
		put(across, "G1", "${Lines.qty}", null);
		put(across, "H1", "${Formula:SUM(F#CurrentRow#:G#CurrentRow#)}", null);
		String name = save("formulas.xlsx", book);

		try (Workbook out = WorkbookFactory.create(new ByteArrayInputStream(service.exportStream(name, dataSet(), null)))) {
			Sheet sheet = out.getSheet("Down");
			assertEquals("Feb", value(sheet, "B7"));
			// Jan's sales of 10 moved to A8, so the formula becomes A8*2 with result 20.
			assertEquals("A8*2=20.0", value(sheet, "A9"));
			assertEquals("B8*2=40.0", value(sheet, "B9"));
			sheet = out.getSheet("Across");
			assertEquals("b", value(sheet, "H2"));
			// The formula follows the push: SUM(F1:G1) becomes SUM(H1:I1), and the text name "a"
			// adds nothing to the qty of 1.
			assertEquals("SUM(H1:I1)=1.0", value(sheet, "J1"));
			assertEquals("SUM(H2:I2)=2.0", value(sheet, "J2"));
		}
	}

	@Test
	void overlappingTablesAndMissingTemplatesAreRejected() throws IOException {
		XSSFWorkbook book = new XSSFWorkbook();
		Sheet sheet = book.createSheet("Sheet1");
		// T1 may grow down to row 10 over columns A and B, which covers A3, where T2 starts.
		put(sheet, "A1", "${Column:T1.a,MaxRow:10,MaxColumn:B,Loop:Row}", null);
		put(sheet, "A3", "${Column:T2.a,MaxRow:10,MaxColumn:D,Loop:Row}", null);
		String name = save("overlap.xlsx", book);

		ReportException e = assertThrows(ReportException.class, () -> service.exportStream(name, dataSet(), null));
		// The message names both tables and the sheet.
		assertTrue(e.getMessage().endsWith("Bad excel template. ERR_F#T1&T2@Sheet1"), e.getMessage());
		// A name with no file in the template folder also fails with ReportException.
		assertThrows(ReportException.class, () -> service.exportStream("missing.xlsx", dataSet(), null));
	}
}
