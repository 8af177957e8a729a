package af.base.report.poi;

import java.util.Map;

/**
 * A data table of the SQL sheet: the rows of statement sqlId, run with parameter.
 */
public class DataInfo {
	public String tableName;
	public String sqlId;
	/**
	 * Bound to statement sqlId when its rows are fetched.
	 */
	public Map<String, Object> parameter;
}
