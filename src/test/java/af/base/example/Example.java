/*
 * Runs once against a live MariaDB. It builds the library context on a plain DataSource and makes
 * sure the SEQUENCE table and a DEMO/ORDER row exist. It then prints two numbers drawn from that
 * row and a CSV written from the sequences.csv template. The context is closed by
 * try-with-resources when main ends.
 */
package af.base.example;

import af.base.TestDb;
import af.base.dao.BaseDao;
import af.base.service.CsvReportService;
import af.base.service.SequenceService;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.sql.DataSource;

import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ScriptUtils;

/**
 * The caller's part, and no more: a DataSource on the MariaDB of scripts/test-db.sh, the library's Spring
 * context on it, the SEQUENCE table with one row, two sequence numbers and a CSV export of the table.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		DataSource dataSource = new DriverManagerDataSource(TestDb.URL);
		try (GenericApplicationContext context = new GenericApplicationContext()) {
			context.registerBean("dataSource", DataSource.class, () -> dataSource);
			new XmlBeanDefinitionReader(context).loadBeanDefinitions("classpath:af/base/af-base-context.xml");
			context.refresh();

			// The connection opened here is closed as soon as the script has run.
			try (var connection = dataSource.getConnection()) {
				ScriptUtils.executeSqlScript(connection, new ClassPathResource("af/base/sql/sequence.sql"));
			}
			// INSERT IGNORE skips the row when the key already exists, so running main again keeps
			// the stored counter; SEQUENCE_NO is left unset.
			new JdbcTemplate(dataSource).update("INSERT IGNORE INTO SEQUENCE (COMPANY_ID, SEQUENCE_ID, PRE_FIX1, PRE_FIX1_TYPE,"
					+ " PRE_FIX2_TYPE, PRE_FIX2_FMT, SEQUENCE_STEP, SEQUENCE_LENGTH) VALUES (?, ?, ?, 1, 2, ?, 1, 5)", "DEMO", "ORDER", "ORD-",
					"YYYYMM-");

			SequenceService sequences = context.getBean(SequenceService.class);
			System.out.println("sequence number: " + sequences.getDistinctSequence("DEMO", "ORDER"));
			System.out.println("sequence number: " + sequences.getDistinctSequence("DEMO", "ORDER"));

			CsvReportService csv = context.getBean(CsvReportService.class);
			csv.setTemplateFolder("classpath:example");
			// Files go under the system temp folder, and exportToFile returns the path it wrote,
			// which is read back and printed.
			csv.setExportFolder(Path.of(System.getProperty("java.io.tmpdir"), "af-base-example").toString());
			String path = csv.exportToFile("sequences.csv", null, null, (BaseDao) context.getBean("main.baseDao"));
			System.out.println("CSV written to " + path + ":");
			System.out.print(Files.readString(Path.of(path)));
		}
	}
}
