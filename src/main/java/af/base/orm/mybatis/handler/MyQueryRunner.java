package af.base.orm.mybatis.handler;

import af.base.orm.mybatis.MyConfiguration;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.ibatis.type.TypeHandler;

/**
 * QueryRunner that binds values with the type handlers of the MyBatis configuration (java.util.Date as
 * a time stamp, BigInteger as a decimal, ...), nulls with its jdbcTypeForNull, and anything else with
 * setObject.
 */
public class MyQueryRunner extends QueryRunner {

	private final MyConfiguration config;

	public MyQueryRunner(MyConfiguration config) {
		this.config = config;
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void fillStatement(PreparedStatement stmt, Object... params) throws SQLException {
		// A null array binds nothing.
		if (params == null) {
			return;
		}
		for (int i = 0; i < params.length; i++) {
			Object value = params[i];
			if (value == null) {
				// JDBC parameters are 1-based. The configured jdbcTypeForNull gives setNull its
				// SQL type.
				stmt.setNull(i + 1, config.getJdbcTypeForNull().TYPE_CODE);
				continue;
			}
			// Looked up by the value's runtime class. When no handler is found, the value falls
			// back to setObject.
			TypeHandler handler = config.getTypeHandlerRegistry().getTypeHandler(value.getClass());
			if (handler == null) {
				stmt.setObject(i + 1, value);
			} else {
				// jdbcType is left null here because the value is never null.
				handler.setParameter(stmt, i + 1, value, null);
			}
		}
	}
}
