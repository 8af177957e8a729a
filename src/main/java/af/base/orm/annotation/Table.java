package af.base.orm.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Maps an entity class to its table; read by EntityCrudHandler. An empty value means "not set".
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {
	/**
	 * When empty, the table is found from the class name, as UserMemo shows.
	 */
	String name() default "";

	String cacheNamespace() default "";

	String refViewName() default "";

	/**
	 * The history and locale tables are written together with the main table, as Item shows.
	 */
	String refHisTableName() default "";

	String refLocaleTableName() default "";
}
