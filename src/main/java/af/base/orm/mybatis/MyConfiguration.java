package af.base.orm.mybatis;

import java.util.ArrayList;
import java.util.List;

import org.apache.ibatis.session.Configuration;

/**
 * MyBatis configuration with the settings EntityCrudHandler reads. The inherited databaseId ("mysql"
 * for MariaDB / MySQL, "postgresql") chooses the entry of a column's autoSql.
 */
public class MyConfiguration extends Configuration {

	/** Table names of the database, filled once by the first EntityCrudHandler that finds it empty. */
	private final List<String> tableNames = new ArrayList<String>();

	/** Rows sent in one JDBC batch. */
	private int updateBatchSize;

	/** The locale whose text the main tables hold. */
	private String defaultLocale;

	/**
	 * Returns the list itself, not a copy, so what one handler adds is seen by all.
	 */
	public List<String> getTableNames() {
		return tableNames;
	}

	/**
	 * Zero until set. The test context sets it to 2.
	 */
	public int getUpdateBatchSize() {
		return updateBatchSize;
	}

	public void setUpdateBatchSize(int updateBatchSize) {
		this.updateBatchSize = updateBatchSize;
	}

	/**
	 * Null until set.
	 */
	public String getDefaultLocale() {
		return defaultLocale;
	}

	public void setDefaultLocale(String defaultLocale) {
		this.defaultLocale = defaultLocale;
	}
}
