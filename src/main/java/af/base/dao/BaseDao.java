package af.base.dao;

import af.base.orm.mybatis.MyConfiguration;
import af.base.orm.mybatis.handler.EntityCrudHandler;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;
import org.mybatis.spring.SqlSessionTemplate;

/**
 * The DAO facade: entity CRUD through one EntityCrudHandler per entity class, and the mapped
 * statements of MyBatis. Registered as the bean "main.baseDao".
 */
public class BaseDao {

	/**
	 * Per thread, so concurrent requests each record their own operator. A pooled thread keeps the
	 * last values until setOp is called again.
	 */
	private static final ThreadLocal<String> OP_AS = new ThreadLocal<String>();
	private static final ThreadLocal<String> OP_BY = new ThreadLocal<String>();

	protected SqlSessionTemplate sqlSessionTemplate;
	/**
	 * A concurrent map, because every thread shares one handler per entity class.
	 */
	protected Map<Class<?>, EntityCrudHandler<?>> handlers = new ConcurrentHashMap<Class<?>, EntityCrudHandler<?>>();

	public BaseDao(SqlSessionTemplate sqlSessionTemplate) {
		this.sqlSessionTemplate = sqlSessionTemplate;
	}

	/**
	 * Sets, for the current thread, who the following writes run as and by; the history tables store
	 * them in OP_AS and OP_BY.
	 */
	public static void setOp(String opAs, String opBy) {
		OP_AS.set(opAs);
		OP_BY.set(opBy);
	}

	public static String getOpAs() {
		return OP_AS.get();
	}

	public static String getOpBy() {
		return OP_BY.get();
	}

	public <E> E find(E entity) {
		return getHandler(entity).find(entity);
	}

	public int updateFree(boolean checkAffectedRowNum, Object entity, String[] setColumns, String... whereColumns) {
		return getHandler(entity).updateFree(checkAffectedRowNum, entity, setColumns, whereColumns);
	}

	/**
	 * The rows of the mapped statement sqlId; a handler, when given, takes the rows instead.
	 */
	public List<Map<String, Object>> selectList(String sqlId, Object parameter, ResultHandler<Map<String, Object>> handler) {
		return selectList(sqlId, parameter, RowBounds.DEFAULT, handler);
	}

	/**
	 * Rows offset .. offset + limit - 1 of the mapped statement sqlId.
	 */
	public List<Map<String, Object>> selectList(String sqlId, Object parameter, int offset, int limit,
			ResultHandler<Map<String, Object>> handler) {
		return selectList(sqlId, parameter, new RowBounds(offset, limit), handler);
	}

	protected List<Map<String, Object>> selectList(String sqlId, Object parameter, RowBounds rowBounds,
			ResultHandler<Map<String, Object>> handler) {
		// Without a handler the rows come back as a list. With one, MyBatis passes each row to it
		// and the list returned is empty.
		if (handler == null) {
			return sqlSessionTemplate.selectList(sqlId, parameter, rowBounds);
		}
		sqlSessionTemplate.select(sqlId, parameter, rowBounds, handler);
		return Collections.emptyList();
	}

	@SuppressWarnings("unchecked")
	protected <E> EntityCrudHandler<E> getHandler(E entity) {
		// computeIfAbsent builds the handler at most once per class, even when first calls race.
		// The cast holds because the key is the entity's own class.
		return (EntityCrudHandler<E>) handlers.computeIfAbsent(entity.getClass(),
				clazz -> new EntityCrudHandler<>(clazz, sqlSessionTemplate, (MyConfiguration) sqlSessionTemplate.getConfiguration()));
	}
}
