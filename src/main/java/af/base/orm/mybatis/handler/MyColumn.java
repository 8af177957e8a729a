package af.base.orm.mybatis.handler;

/**
 * The column mapping of one entity field. A field without @Column keeps these defaults: a plain
 * column that is inserted and updated.
 */
public class MyColumn {
	public String name;
	public String name2;
	public boolean ignore;
	public boolean isPKey;
	public boolean isLocaleKey;
	public boolean isLocaleItem;
	public String deleteFlag = "";
	public boolean isVersion;
	public boolean canInsert = true;
	public boolean canUpdate = true;
	public String autoSql = "";
}
