/*
 * Gives every test the same JDBC URL, a fresh non-pooling DataSource per call and one lazily built
 * Spring context. Its schema scripts run before the library's beans are created.
 */
package af.base;

import javax.sql.DataSource;

import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * The tests' database (scripts/test-db.sh; the setting af.test.jdbcUrl points elsewhere) and the library's
 * Spring context on it, built once with the test tables.
 */
public class TestDb {
	public static final String URL = System.getProperty("af.test.jdbcUrl",
			"jdbc:mariadb://127.0.0.1:33306/af_test?user=af_test&password=af_test&useBulkStmtsForInserts=false&nullDatabaseMeansCurrent=true");

	private static GenericApplicationContext context;

	/**
	 * DriverManagerDataSource opens a new connection on each request, so JdbcTemplate statements
	 * auto-commit and are seen by the context's sessions.
	 */
	public static DataSource dataSource() {
		return new DriverManagerDataSource(URL);
	}

	public static JdbcTemplate jdbc() {
		return new JdbcTemplate(dataSource());
	}

	public static synchronized GenericApplicationContext context() {
		if (context == null) {
			DataSource dataSource = dataSource();
			new ResourceDatabasePopulator(new ClassPathResource("af/base/sql/sequence.sql"), new ClassPathResource("schema.sql"))
					.execute(dataSource);
			// Set before the XML is loaded and refreshed, so the context takes 2 as its batch
			// size; three rows then go in two batches.
			System.setProperty("af.base.updateBatchSize", "2");
			context = new GenericApplicationContext();
			context.registerBean("dataSource", DataSource.class, () -> dataSource);
			new XmlBeanDefinitionReader(context).loadBeanDefinitions("classpath:af/base/af-base-context.xml");
			context.refresh();
		}
		return context;
	}
}
