package af.base.orm.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Maps an entity field to its column; read by EntityCrudHandler. autoSql is JSON keyed by database
 * id, for example {"mysql":"now(3)"}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
	/**
	 * An empty name means "not set", as in Table.
	 */
	String name() default "";

	boolean ignore() default false;

	boolean isPKey() default false;

	boolean isLocaleKey() default false;

	boolean isLocaleItem() default false;

	String deleteFlag() default "";

	/**
	 * The version column: matched on update and then replaced, so a stale entity updates nothing.
	 */
	boolean isVersion() default false;

	boolean canInsert() default true;

	boolean canUpdate() default true;

	/**
	 * Empty means no autoSql. Otherwise the entry for the configuration's databaseId is used.
	 */
	String autoSql() default "";
}
