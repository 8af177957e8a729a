/*
 * Exercises CsvReportService from the Spring test context by comparing exact text. Tests export
 * caller rows, sometimes merged with rows the DAO reads from ITEM, and read the written files
 * back. Others write input files and import them into typed rows or raw strings. setUp points the
 * service at the classpath csv templates and a per-test temporary export folder. template() later
 * repoints the template folder to files under that temporary folder, so setUp must reset both
 * before each test.
 */
package af.base.service;

import static org.junit.jupiter.api.Assertions.*;

import af.base.TestDb;
import af.base.dao.BaseDao;
import af.base.exception.ReportException;
import af.base.service.CsvReportService.CsvRow;
import af.base.service.CsvReportService.CsvRowS;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** CsvReportService of the Spring context with the templates in src/test/resources/csv. */
class CsvReportServiceTest {
	private final CsvReportService service = TestDb.context().getBean(CsvReportService.class);
	/**
	 * Looked up by bean name and cast; passed only to exports whose templates draw rows from the
	 * ITEM table.
	 */
	private final BaseDao dao = (BaseDao) TestDb.context().getBean("main.baseDao");

	@TempDir
	Path dir;

	@BeforeEach
	void setUp() {
		// Reset before every test because template() switches the folder to a file: location under
		// the temporary directory.
		service.setTemplateFolder("classpath:csv");
		service.setExportFolder(dir.toString());
	}

	/**
	 * Builds a mutable map from alternating keys and values, e.g. map("id", 1, "text", "x") gives
	 * {id=1, text=x}; an odd argument count throws ArrayIndexOutOfBoundsException and a non-String
	 * key fails the cast.
	 */
	private static Map<String, Object> map(Object... keyValues) {
		Map<String, Object> map = new HashMap<>();
		for (int i = 0; i < keyValues.length; i += 2) {
			map.put((String) keyValues[i], keyValues[i + 1]);
		}
		return map;
	}

	private static String read(String path, Charset charset) throws IOException {
		return new String(Files.readAllBytes(Path.of(path)), charset);
	}

	@Test
	void exportPairsCallerRowsWithQueryRows() throws IOException {
		// Cleared first so the query rows in the export are exactly the four inserted here.
		TestDb.jdbc().execute("DELETE FROM ITEM");
		TestDb.jdbc().update("INSERT INTO ITEM (ITEM_ID, PRICE) VALUES ('A', 10), ('B', 20), ('C', 5), ('D', 30)");
		List<Map<String, Object>> rows = List.of(map("name", "Apple", "PRICE", 1.5), map("ITEM_ID", "B2"));

		// Query rows A, B and D (C, price 5, is not among them) pair by position with the two
		// caller rows, and a caller's key wins over the query's.
		String path = service.exportToFile("list.csv", map("shop", "Main"), rows, dao);

		// The generated name lands directly in the export folder set in setUp.
		assertEquals(dir.toString(), Path.of(path).getParent().toString());
		assertTrue(Path.of(path).getFileName().toString().endsWith(".csv"));
		// Traced: row 1 takes code A from the query with name Apple and price 1.5 (as 1.50) from
		// the caller; row 2 takes code B2 from the caller and price 20 from query row B; row 3 is
		// D alone; a missing name prints "-" and No runs 10, 15, 20.
		assertEquals("Items of Main\r\nNo,Code,Name,Price\r\n10,A,Apple,1.50\r\n15,B2,-,20.00\r\n20,D,-,30.00\r\n",
				read(path, StandardCharsets.UTF_8));
	}

	@Test
	void quotesByModeAndSeparator() throws IOException {
		List<Map<String, Object>> rows = List.of(map("id", 1, "text", "a,b"), map("id", 2, "text", "say \"hi\""),
				map("id", 3, "text", "two\nlines"), map("id", 4, "text", "plain"));

		// quote.csv quotes an item only when needed: the comma in a,b, the embedded quotes
		// (doubled) and the newline; plain stays bare.
		assertEquals("Id,Text\n1,\"a,b\"\n2,\"say \"\"hi\"\"\"\n3,\"two\nlines\"\n4,plain\n",
				read(service.exportToFile("quote.csv", null, rows, null), StandardCharsets.UTF_8));
		// With a tab separator the comma no longer forces quotes, but quotes and newlines still
		// do.
		assertEquals("Id\tText\n1\ta,b\n2\t\"say \"\"hi\"\"\"\n3\t\"two\nlines\"\n4\tplain\n",
				read(service.exportToFile("tab.csv", null, rows, null), StandardCharsets.UTF_8));
		// none.csv writes every value raw, even quotes and newlines.
		assertEquals("Id|Text\n1|a,b\n2|say \"hi\"\n3|two\nlines\n4|plain\n",
				read(service.exportToFile("none.csv", null, rows, null), StandardCharsets.UTF_8));
		TestDb.jdbc().execute("DELETE FROM ITEM");
		TestDb.jdbc().update("INSERT INTO ITEM (ITEM_ID, PRICE) VALUES ('A', 10), ('B', 20), ('C', 30)");
		// always.csv quotes every item, the title line included, separates with ';', takes codes A
		// and B from ITEM beside the caller's id and text, and is decoded as Shift_JIS.
		assertEquals("\"商品一覧\"\n\"1\";\"a,b\";\"A\"\n\"2\";\"say \"\"hi\"\"\";\"B\"\n",
				read(service.exportToFile("always.csv", null, rows, dao), Charset.forName("Shift_JIS")));
	}

	@Test
	void exportToGivenPathsAndBytes() throws IOException {
		List<Map<String, Object>> rows = List.of(map("id", 1, "text", "x"));
		// A null entry asks the service to choose the file name and report it back in paths[0].
		String[] paths = new String[1];
		service.exportToFile("quote.csv", null, rows, null, paths);
		assertNotNull(paths[0]);
		// A non-null entry is used as the target path and left unchanged.
		String[] given = { dir.resolve("given.csv").toString() };
		service.exportToFile("quote.csv", null, rows, null, given);
		assertEquals(dir.resolve("given.csv").toString(), given[0]);

		byte[] bytes = service.exportToBytes("quote.csv", null, rows, null);
		// The in-memory export must equal both files byte for byte, so the target path never
		// changes content.
		assertArrayEquals(Files.readAllBytes(Path.of(paths[0])), bytes);
		assertArrayEquals(Files.readAllBytes(Path.of(given[0])), bytes);
		// Separators go between arrays, so the empty last array still adds one: "ab" + "|" + "c" +
		// "|" + "" gives "ab|c|".
		assertEquals("ab|c|", new String(service.combineBytes("|", "ab".getBytes(), "c".getBytes(), new byte[0])));
	}

	@Test
	void importTypesValuesAndJoinsQuotedLines() throws IOException {
		Path file = dir.resolve("in.csv");
		// Title and heading lines come first; the second data row has a CRLF inside a quoted code
		// and an unparsable price.
		Files.writeString(file, "Items of x\r\nNo,Code,Name,Price\r\n10,A,Apple,1.50\r\n15,\"B\r\n2\",Box,n/a\r\n20,C,-,20.00\r\n");

		List<CsvRow> rows = service.importFromFile("list.csv", file.toString());
		assertEquals(3, rows.size());
		Map<String, Object> first = rows.get(0).getData();
		// @ROWNUM keeps the No column as text.
		assertEquals("10", first.get("@ROWNUM"));
		assertEquals("A", first.get("ITEM_ID"));
		assertEquals("Apple", first.get("name"));
		// PRICE is typed from its text: 1.50 becomes Double 1.5, while 20.00 further down becomes
		// Long 20.
		assertEquals(1.5, first.get("PRICE"));
		Map<String, Object> second = rows.get(1).getData();
		assertEquals("B\r\n2", second.get("ITEM_ID"));
		// n/a does not parse as a number and gives null rather than an error.
		assertNull(second.get("PRICE"));
		assertEquals(20L, rows.get(2).getData().get("PRICE"));
		// The placeholder "-" reads back as null.
		assertNull(rows.get(2).getData().get("name"));

		// The simple import skips typing: each row is its split strings plus the raw line text,
		// with the quoted CRLF kept.
		List<CsvRowS> raw = service.importFromFileSimply("list.csv", file.toString());
		assertEquals(List.of("10", "A", "Apple", "1.50"), Arrays.asList(raw.get(0).getData()));
		assertEquals("15,\"B\r\n2\",Box,n/a", raw.get(1).getRaw());
		assertEquals(List.of("15", "B\r\n2", "Box", "n/a"), Arrays.asList(raw.get(1).getData()));
	}

	@Test
	void importSplitsAtTheTemplateSeparatorOnly() throws IOException {
		Path tab = dir.resolve("tab-in.csv");
		Files.writeString(tab, "Id\tText\nN-1\ta,b\n");
		// Only the tab splits, so "a,b" stays one value; the map holds just id and text, with no
		// @ROWNUM key for this template.
		assertEquals(Map.of("id", "N-1", "text", "a,b"), service.importFromFile("tab.csv", tab.toString()).get(0).getData());
		Path pipe = dir.resolve("pipe-in.csv");
		Files.writeString(pipe, "Id|Text\nP-1|x,y\n");
		assertEquals(List.of("P-1", "x,y"), Arrays.asList(service.importFromFileSimply("none.csv", pipe.toString()).get(0).getData()));
	}

	/**
	 * Writes a template under dir/templates, creating subfolders such as tmp/, points the service
	 * there, and returns the name to pass on.
	 */
	private String template(String name, String text) throws IOException {
		Path path = dir.resolve("templates").resolve(name);
		Files.createDirectories(path.getParent());
		Files.writeString(path, text);
		service.setTemplateFolder("file:" + dir.resolve("templates"));
		return name;
	}

	/**
	 * Writes text to bad.csv and returns the ReportException that importFromFile must throw for
	 * it.
	 */
	private ReportException importFails(String template, String text) throws IOException {
		Path file = dir.resolve("bad.csv");
		Files.writeString(file, text);
		return assertThrows(ReportException.class, () -> service.importFromFile(template, file.toString()));
	}

	@Test
	void importRejectsBadRowsUnlessToldToGoOn() throws IOException {
		// Data rows count from zero after the heading: "1,a" is row#0 and the extra item in
		// "2,b,c" is reported as row#1.
		assertEquals("wrong item count of row#1: 2,b,c", importFails("quote.csv", "Id,Text\n1,a\n2,b,c\n").getMessage());
		// A quote still open at end of input fails as the last row.
		assertEquals("failed to parse last row: 1,\"open", importFails("quote.csv", "Id,Text\n1,\"open\n").getMessage());
		// A quote inside an unquoted item is a parse error.
		assertTrue(importFails("quote.csv", "Id,Text\n1,a\"b\n").getMessage().startsWith("failed to parse row#0"));

		// With continueOnParseError a bad row stays in the result holding its exception and raw
		// text; this template has no heading, so all three lines are data.
		String lenient = template("lenient.csv", "[data]\n${id},${text}\n[option]\nitem.separator=,\nline.separator=\\n\n"
				+ "line.continueOnParseError=true\n");
		Path file = dir.resolve("lenient-in.csv");
		Files.writeString(file, "1,a\n2\n3,\"c\"\n");
		List<CsvRow> rows = service.importFromFile(lenient, file.toString());
		assertEquals(3, rows.size());
		assertEquals("a", rows.get(0).getData().get("text"));
		assertInstanceOf(ReportException.class, rows.get(1).getExp());
		assertEquals("2", rows.get(1).getRaw());
		assertEquals("c", rows.get(2).getData().get("text"));
	}

	@Test
	void badTemplatesAreRejected() throws IOException {
		// Missing [data], an unknown item.quote mode, a two-character separator, and no
		// item.separator option at all.
		String[][] cases = { { "nodata.csv", "[header]\na,b\n", "no [data] specified." },
				{ "badquote.csv", "[data]\n${a},${b}\n[option]\nitem.separator=,\nitem.quote=sometimes\n", "item.quote error: sometimes" },
				{ "badsep.csv", "[data]\n${a};${b}\n[option]\nitem.separator=;;\n", "item.separator length error: 2" },
				{ "nosep.csv", "[data]\n${a},${b}\n", "failed to parse item.separator." } };
		for (String[] c : cases) {
			String name = template(c[0], c[1]);
			// Even with no rows and no dao the template is parsed, so its error surfaces.
			ReportException e = assertThrows(ReportException.class, () -> service.exportToBytes(name, null, null, null));
			assertEquals(c[2], e.getMessage());
		}
	}

	@Test
	void tmpTemplatesAreReadOnEveryCallOthersOnce() throws IOException {
		List<Map<String, Object>> rows = new ArrayList<>(List.of(map("a", "1")));
		template("tmp/t.csv", "[data]\nv=${a}\n[option]\nitem.separator=,\nline.separator=\\n\n");
		template("kept.csv", "[data]\nv=${a}\n[option]\nitem.separator=,\nline.separator=\\n\n");
		// Both templates are read on this first call.
		assertEquals("v=1\n", new String(service.exportToBytes("tmp/t.csv", null, rows, null)));
		assertEquals("v=1\n", new String(service.exportToBytes("kept.csv", null, rows, null)));

		template("tmp/t.csv", "[data]\nw=${a}\n[option]\nitem.separator=,\nline.separator=\\n\n");
		template("kept.csv", "[data]\nw=${a}\n[option]\nitem.separator=,\nline.separator=\\n\n");
		// Templates under tmp/ are read again on each call, so the rewritten "w=" shows at once.
		assertEquals("w=1\n", new String(service.exportToBytes("tmp/t.csv", null, rows, null)));
		// kept.csv is served from its first read and still gives "v=".
		assertEquals("v=1\n", new String(service.exportToBytes("kept.csv", null, rows, null)));
	}
}
