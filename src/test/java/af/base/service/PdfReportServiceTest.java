/*
 * Exercises exportToFile, which renders a .ftl template with ${...} placeholders from a data map
 * and a named font into a PDF in the export folder and returns that file's path. setUp sets the
 * template, font, temporary and export folders before every test, because the service is a bean of
 * the shared test context and its settings persist. Each test reads page 1 back with iText's text
 * extractor. The tests check that accented, Czech and Cyrillic text comes through the embedded
 * font, that only a template under tmp/ is reread after it changes, and that every failure
 * surfaces as ReportException.
 */
package af.base.service;

import static org.junit.jupiter.api.Assertions.*;

import af.base.TestDb;
import af.base.exception.ReportException;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** PdfReportService of the Spring context with the DejaVu fonts of Debian's fonts-dejavu-core. */
class PdfReportServiceTest {
	/**
	 * The bean is shared through the test context, so setter calls made by one test stay in effect
	 * for later ones; setUp resets every folder for that reason.
	 */
	private final PdfReportService service = TestDb.context().getBean(PdfReportService.class);

	@TempDir
	Path dir;

	@BeforeEach
	void setUp() throws IOException {
		service.setTemplateFolder("classpath:pdf");
		service.setFontFolder("file:/usr/share/fonts/truetype/dejavu");
		// Only the export folder is created beforehand; the temporary folder path is passed as it
		// is.
		service.setTemporaryFolder(dir.resolve("tmp-folder").toString());
		service.setExportFolder(Files.createDirectories(dir.resolve("out")).toString());
	}

	/**
	 * Opens the PDF at the given path, extracts the text of its first page and closes the reader
	 * even when extraction throws.
	 */
	private static String text(String pdf) throws IOException {
		PdfReader reader = new PdfReader(pdf);
		try {
			return PdfTextExtractor.getTextFromPage(reader, 1);
		} finally {
			reader.close();
		}
	}

	@Test
	void rendersTheTemplateWithTheEmbeddedFont() throws IOException {
		Map<String, Object> data = Map.of("title", "Stock: Žluťoučký kůň", "rows",
				List.of(Map.of("name", "Ёлка", "qty", 3), Map.of("name", "Crème brûlée", "qty", 4)));
		String path = service.exportToFile(data, "list.ftl", "DejaVuSans.ttf");

		// A second export with the same template must land at a different path in the same folder,
		// so one export does not overwrite another.
		String other = service.exportToFile(Map.of("title", "Other", "rows", List.of(Map.of("name", "x", "qty", 1))), "list.ftl", "DejaVuSans.ttf");
		assertEquals(dir.resolve("out"), Path.of(path).getParent());
		assertNotEquals(path, other);
		assertTrue(text(other).contains("Other"));
		String text = text(path);
		assertTrue(text.contains("Stock: Žluťoučký kůň"), text);
		assertTrue(text.contains("Ёлка"), text);
		assertTrue(text.contains("Crème brûlée"), text);
		assertTrue(text.contains("4"), text);
	}

	/**
	 * Renders a template under tmp/ and one beside it, rewrites both with "second" and renders
	 * them again: only the tmp/ one shows the new text, while kept.ftl keeps its first copy.
	 */
	@Test
	void onlyTmpTemplatesAreCopiedAgain() throws IOException {
		Path templates = Files.createDirectories(dir.resolve("templates").resolve("tmp"));
		// The template folder is the parent of tmp, so both "tmp/t.ftl" and "kept.ftl" resolve
		// under it.
		service.setTemplateFolder("file:" + templates.getParent());
		String body = "<html><body style=\"font-family: DejaVu Sans;\"><p>%s ${title}</p></body></html>";
		Files.writeString(templates.resolve("t.ftl"), String.format(body, "first"));
		Files.writeString(templates.getParent().resolve("kept.ftl"), String.format(body, "first"));
		Map<String, Object> data = Map.of("title", "x");
		assertTrue(text(service.exportToFile(data, "tmp/t.ftl", "DejaVuSans.ttf")).contains("first x"));
		assertTrue(text(service.exportToFile(data, "kept.ftl", "DejaVuSans.ttf")).contains("first x"));

		Files.writeString(templates.resolve("t.ftl"), String.format(body, "second"));
		Files.writeString(templates.getParent().resolve("kept.ftl"), String.format(body, "second"));
		assertTrue(text(service.exportToFile(data, "tmp/t.ftl", "DejaVuSans.ttf")).contains("second x"));
		assertTrue(text(service.exportToFile(data, "kept.ftl", "DejaVuSans.ttf")).contains("first x"));
	}

	/**
	 * Each case fails at a different step: a template absent from the classpath folder, a font
	 * file not in the font folder, a data map without the title the template reads, and an export
	 * folder that does not exist.
	 */
	@Test
	void failuresAreReportExceptions() throws IOException {
		Map<String, Object> data = Map.of("title", "x");
		assertThrows(ReportException.class, () -> service.exportToFile(data, "nothing.ftl", "DejaVuSans.ttf"));
		Files.writeString(dir.resolve("fontless.ftl"), "<html><body><p>${title}</p></body></html>");
		// Points at the temporary directory so that fontless.ftl, which sets no font-family, can
		// be found.
		service.setTemplateFolder("file:" + dir);
		assertThrows(ReportException.class, () -> service.exportToFile(data, "fontless.ftl", "NoSuchFont.ttf"));
		assertThrows(ReportException.class, () -> service.exportToFile(Map.of(), "fontless.ftl", "DejaVuSans.ttf"));
		service.setExportFolder(dir.resolve("no-such-folder").toString());
		assertThrows(ReportException.class, () -> service.exportToFile(data, "fontless.ftl", "DejaVuSans.ttf"));
	}
}
