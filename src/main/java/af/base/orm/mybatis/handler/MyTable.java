package af.base.orm.mybatis.handler;

/**
 * The table mapping EntityCrudHandler builds; the names ending in 2 are the formatted ones used in SQL.
 */
public class MyTable {
	/**
	 * name as given or found; name2 is the same name formatted for SQL.
	 */
	public String name;
	public String name2;
	public String cacheNamespace;
	public String refViewName;
	public String refViewName2;
	public String refHisTableName;
	public String refHisTableName2;
	public String refLocaleTableName;
	public String refLocaleTableName2;
}
