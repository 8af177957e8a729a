package af.base.report.poi;

public class Constant {

	/** Upper-case name of the sheet that holds the template's SQL. */
	public static String SHEET_NAME_SQL() {
		return "SQL";
	}

	/**
	 * The values TableInfo.loopStyle is compared with.
	 */
	public static String TEMPLATE_LOOP_ROW() {
		return "ROW";
	}

	public static String TEMPLATE_LOOP_COLUMN() {
		return "COLUMN";
	}
}
