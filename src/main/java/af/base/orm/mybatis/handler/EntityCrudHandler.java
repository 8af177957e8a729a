/*
 * Maps one entity class to a database table by reflection and runs generic CRUD against it over
 * JDBC, with optional locale, history and view side tables. The constructor resolves the table and
 * its columns from annotations and database metadata. It fills myColumnMap and the key, locale,
 * delete and version field lists, then composes every fixed SQL string once, so later calls only
 * bind values to those strings. Each public method opens a session and batches statements by
 * config.getUpdateBatchSize(). It writes history rows around the main statement, updates the
 * locale table, clears the table's cache namespace when any row changed, and closes the session.
 * Parameter order in every call depends on iterating myColumnMap in the same order as when the SQL
 * was composed.
 */
package af.base.orm.mybatis.handler;

import af.base.dao.BaseDao;
import af.base.exception.BaseException;
import af.base.exception.EntityCrudException;
import af.base.orm.annotation.Column;
import af.base.orm.annotation.Table;
import af.base.orm.mybatis.MyConfiguration;
import af.base.orm.util.SqlUtil;
import af.base.util.MessageUtil;
import af.base.util.StringUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

import net.arnx.jsonic.JSON;

import org.apache.commons.dbutils.BasicRowProcessor;
import org.apache.commons.dbutils.BeanProcessor;
import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.RowProcessor;
import org.apache.commons.dbutils.handlers.BeanHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.ibatis.exceptions.PersistenceException;
import org.apache.ibatis.jdbc.SQL;
import org.apache.ibatis.reflection.ExceptionUtil;
import org.apache.ibatis.session.SqlSession;
import org.mybatis.spring.SqlSessionTemplate;
import org.mybatis.spring.SqlSessionUtils;
import org.springframework.dao.DataAccessException;

/**
 * 实体类CRUD处理器
 */
public class EntityCrudHandler<E> {
	protected static Log log = LogFactory.getLog(EntityCrudHandler.class);

	/**
	 * One row processor is shared by all handlers; find uses it to fill beans by property, relying
	 * on the field-name aliases that composeSelectSql puts in the SELECT list.
	 */
	private static RowProcessor rowProcessor = new BasicRowProcessor(new BeanProcessor());
	/**
	 * Leading columns of every history row, in the order the history insert lists them;
	 * composeInsertHisSql fills OP_AT by SQL and binds the other three as operation type,
	 * BaseDao.getOpAs() and BaseDao.getOpBy().
	 */
	private static final String[] FIX_COLUMNS_IN_HIS = new String[] { "OP_AT", "OP_TYPE", "OP_AS", "OP_BY" };
	/**
	 * Selected for OP_AT in the history INSERT ... SELECT, so the history time comes from the
	 * database clock; composeInsertHisSql recognises the column by this string's suffix.
	 */
	private static final String OP_AT_AUTO_SQL = "now(6) AS OP_AT";
	/**
	 * Read by updateFree through the NOWTIME alias when a version column has an autoSql, so the
	 * bound version is database time rather than JVM time.
	 */
	private static final String SELECT_NOW_SQL = "select now(3) AS NOWTIME";

	protected Class<E> entityClass;
	protected String entityClassName;
	protected SqlSessionTemplate sqlSessionTemplate;
	protected MyConfiguration config;
	protected MyQueryRunner queryRunner;

	/**
	 * Table and side-table names resolved by parseTableMap; the name2 forms come from
	 * formatDbObjectName and are what the generated SQL uses.
	 */
	protected MyTable myTable = new MyTable();
	/**
	 * A HashMap, so its iteration order is arbitrary but stable while the map is unchanged; every
	 * compose method and every CRUD method walk it the same way, which keeps the ? placeholders
	 * and the bound values aligned. Adding entries after construction would break that alignment.
	 */
	protected Map<Field, MyColumn> myColumnMap = new HashMap<Field, MyColumn>();
	protected List<Field> pkFields = new ArrayList<Field>();
	/**
	 * Only the first entry decides, in update, which update statement an entity goes through.
	 */
	protected List<Field> localeKeyFields = new ArrayList<Field>();
	/**
	 * Fields carrying a deleteFlag; when any exist, delete becomes an UPDATE that sets the flag
	 * and find hides flagged rows.
	 */
	protected List<Field> logicalDeleteFields = new ArrayList<Field>();
	/**
	 * Version fields, compared in the WHERE of updates and deletes and advanced through
	 * getNextVersion or their autoSql.
	 */
	protected List<Field> versionFields = new ArrayList<Field>();

	/**
	 * Built once in the constructor; a null locale, second or third update, or history string
	 * means that feature is off for this entity. insertHisSql_2 is insertHisSql_1 cut after its
	 * WHERE keyword so the free methods can append their own conditions.
	 */
	protected String selectSql;
	protected String insertSql;
	protected String deleteSql;
	protected String updateSql_1;
	protected String updateSql_2;
	protected String updateSql_3;
	protected String selectLocaleSql;
	protected String insertLocaleSql;
	protected String deleteLocaleSql;
	protected String updateLocaleSql;
	protected String insertHisSql_1;
	protected String insertHisSql_2;

	/**
	 * Does all reflection and metadata work up front on one session, so later calls only bind
	 * values. parseTableMap must run before parseColumnMap, which queries the resolved table and
	 * locale table, and both must run before the compose methods, which read the field lists they
	 * fill. Any failure is logged and rethrown, so no handler object is created.
	 */
	public EntityCrudHandler(Class<E> clazz, SqlSessionTemplate sqlSessionTemplate, MyConfiguration config) {
		this.entityClass = clazz;
		this.entityClassName = clazz.getSimpleName();
		this.sqlSessionTemplate = sqlSessionTemplate;
		this.config = config;
		this.queryRunner = new MyQueryRunner(config);

		// Only the connection's metadata and probing queries are needed here; the session is
		// closed in finally.
		SqlSession sqlSession = getSqlSession();
		try {
			DatabaseMetaData dbmd = sqlSession.getConnection().getMetaData();

			parseTableMap(dbmd);
			log.info("entity mapping result:");
			log.info(MessageFormat.format("{0}: @Table'{'name=\"{1}\", cacheNamespace=\"{2}\", refViewName=\"{3}\", "
					+ "refHisTableName=\"{4}\", refLocaleTableName=\"{5}\"'}' ", entityClassName, myTable.name,
					myTable.cacheNamespace, myTable.refViewName, myTable.refHisTableName, myTable.refLocaleTableName));

			parseColumnMap(dbmd, sqlSession);

			composeSelectSql();
			log.info("selectSql: " + selectSql);

			composeInsertSql();
			log.info("insertSql: " + insertSql);

			composeDeleteSql();
			log.info("deleteSql: " + deleteSql);

			composeUpdateSql();
			log.info("updateSql_1: " + updateSql_1);
			log.info("updateSql_2: " + updateSql_2);
			log.info("updateSql_3: " + updateSql_3);

			composeSelectLocaleSql();
			log.info("selectLocaleSql: " + selectLocaleSql);

			composeInsertLocaleSql();
			log.info("insertLocaleSql: " + insertLocaleSql);

			composeDeleteLocaleSql();
			log.info("deleteLocaleSql: " + deleteLocaleSql);

			composeUpdateLocaleSql();
			log.info("updateLocaleSql: " + updateLocaleSql);

			composeInsertHisSql();
			log.info("insertHisSql_1: " + insertHisSql_1);
			log.info("insertHisSql_2: " + insertHisSql_2);
		} catch (EntityCrudException e) {
			log.error(entityClassName + " mapping error: " + e);
			if (e instanceof BaseException) {
				throw e;
			} else {
				throw new EntityCrudException(e);
			}
		} catch (Exception e) {
			// BaseException types pass through unchanged and anything else is wrapped in
			// EntityCrudException, the same pattern every public method here follows.
			log.error(entityClassName + " mapping error: " + e);
			if (e instanceof BaseException) {
				throw (BaseException) e;
			} else {
				throw new EntityCrudException(e);
			}
		} finally {
			// A failure while closing is swallowed, so the exception thrown above, if any, is the
			// one that propagates.
			try {
				closeSqlSession(sqlSession);
			} catch (Exception e) {}
		}
	}

	/**
	 * Loads the row matching the argument's key values and, when a locale table is mapped,
	 * overlays the locale row for the locale key set on the argument. Returns null when no main
	 * row matches or the row carries the delete flag. The argument is only read; the result is a
	 * new bean of entity.getClass().
	 */
	public E find(E entity) {
		SqlSession sqlSession = getSqlSession();
		try {
			// The handler maps the field-name aliases in selectSql to bean properties of the
			// argument's class.
			BeanHandler handler = new BeanHandler(entity.getClass(), rowProcessor);

			// selectSql's placeholders are all key columns first, then one delete flag per
			// logical-delete column, matching composeSelectSql's WHERE order.
			List<Object> params = new ArrayList<Object>();
			for (Field field : pkFields) {
				params.add(field.get(entity));
			}
			for (Field field : logicalDeleteFields) {
				String deleteFlag = myColumnMap.get(field).deleteFlag;
				params.add(deleteFlag);
			}

			if (log.isDebugEnabled()) {
				log.debug("==>  Preparing: " + selectSql);
			}
			E mainEntity = (E) queryRunner.query(sqlSession.getConnection(), selectSql, handler, params.toArray());
			if (log.isDebugEnabled()) {
				log.debug("<==      Total: " + (mainEntity == null ? 0 : 1));
			}

			// selectLocaleSql is null when there is no locale table, no locale key, or a view is
			// configured, and then the main row is returned as is.
			if (mainEntity != null && selectLocaleSql != null) {
				// A null locale key on the argument, met before any mismatching key, returns the
				// main row; if all keys equal the main row's, that row already holds the requested
				// locale. Example: argument "en" with main row "en" returns the main row, argument
				// "ja" goes on to the locale table.
				boolean sameLocaleKey = true;
				for (Field field : localeKeyFields) {
					if (field.get(entity) == null) {
						return mainEntity;
					}
					if (!field.get(entity).equals(field.get(mainEntity))) {
						sameLocaleKey = false;
						break;
					}
				}
				if (sameLocaleKey) {
					return mainEntity;
				}

				// The locale lookup binds the key values, then the requested locale keys, in the
				// WHERE order of composeSelectLocaleSql.
				params = new ArrayList<Object>();
				for (Field field : pkFields) {
					params.add(field.get(entity));
				}
				for (Field field : localeKeyFields) {
					params.add(field.get(entity));
				}

				if (log.isDebugEnabled()) {
					log.debug("==>  Preparing: " + selectLocaleSql);
				}
				E refEntity = (E) queryRunner.query(sqlSession.getConnection(), selectLocaleSql, handler, params.toArray());
				if (log.isDebugEnabled()) {
					log.debug("<==      Total: " + (refEntity == null ? 0 : 1));
				}
				// With no stored translation for the requested locale, the main row's own text is
				// returned.
				if (refEntity == null) {
					return mainEntity;
				}

				// Copies the locale keys and every locale item from the locale row onto the main
				// row, so the result reports the locale actually delivered; all other columns stay
				// from the main table.
				for (Field field : localeKeyFields) {
					field.set(mainEntity, field.get(refEntity));
				}
				for (Entry<Field, MyColumn> kv : myColumnMap.entrySet()) {
					Field field = kv.getKey();
					MyColumn myColumn = kv.getValue();
					if (myColumn.isLocaleItem) {
						field.set(mainEntity, field.get(refEntity));
					}
				}
			}

			return mainEntity;
		} catch (Exception e) {
			log.error(entityClassName + " find error: " + e);
			if (e instanceof BaseException) {
				throw (BaseException) e;
			} else {
				throw new EntityCrudException(e);
			}
		} finally {
			closeSqlSession(sqlSession);
		}
	}

	/**
	 * Inserts entities in batches and returns one affected-row count per entity, in argument
	 * order; a batched count can be Statement.SUCCESS_NO_INFO. Only instances of exactly
	 * entityClass are accepted, so a subclass fails with type mismatch. History rows follow each
	 * main batch, locale rows follow all of them, and the cache namespace is cleared only if some
	 * row was inserted.
	 */
	public int[] insert(boolean checkAffectedRowNum, Object... entitis) {
		SqlSession sqlSession = getSqlSession();
		try {
			boolean hasRowAffected = false;
			int[] mainRows = new int[entitis.length];

			List<Object[]> mainParams = new ArrayList<Object[]>();
			List<Object[]> hisParams = new ArrayList<Object[]>();
			// History is written only when composeInsertHisSql built a statement, that is when a
			// history table is mapped.
			boolean toInsertHistory = !StringUtil.isEmpty(insertHisSql_1);

			for (int i = 0; i < entitis.length; i++) {
				Object entity = entitis[i];

				if (!entityClass.equals(entity.getClass())) {
					throw new EntityCrudException("type mismatch.");
				}

				List<Object> params = new ArrayList<Object>();
				// Values follow myColumnMap order like composeInsertSql. Columns with an autoSql
				// get no value because their expression is inlined, and a version column always
				// starts from getNextVersion(null, ...), e.g. 0 for a numeric version, ignoring
				// the entity's own value.
				for (Entry<Field, MyColumn> kv : myColumnMap.entrySet()) {
					Field field = kv.getKey();
					MyColumn myColumn = kv.getValue();
					if (myColumn.canInsert) {
						if (isEmpty(myColumn.autoSql)) {
							if (myColumn.isVersion) {
								params.add(getNextVersion(null, field.getGenericType()));
							} else {
								params.add(field.get(entity));
							}
						}
					}
				}
				mainParams.add(params.toArray());

				if (toInsertHistory) {
					// History binds OP_TYPE, OP_AS and OP_BY, then the key values that select the
					// newly inserted row to copy.
					List<Object> hisCondParams = new ArrayList<Object>();
					hisCondParams.add("insert");
					hisCondParams.add(BaseDao.getOpAs());
					hisCondParams.add(BaseDao.getOpBy());
					for (Field field : pkFields) {
						hisCondParams.add(field.get(entity));
					}
					hisParams.add(hisCondParams.toArray());
				}

				// Flushes when the batch is full or at the last entity. Example with batch size
				// 100 and 250 entities: flushes at i = 99, 199 and 249, the last one holding 50
				// rows.
				if (((i + 1) % config.getUpdateBatchSize()) == 0 || (i + 1) == entitis.length) {
					if (log.isDebugEnabled()) {
						log.debug("==>  Preparing: " + insertSql);
					}

					int[] rows = null;
					// A lone row is sent as a single update instead of a one-element batch; either
					// way rows holds one count per row of this batch.
					if (mainParams.size() == 1) {
						rows = new int[1];
						rows[0] = queryRunner.update(sqlSession.getConnection(), insertSql, mainParams.get(0));
					} else {
						rows = queryRunner.batch(sqlSession.getConnection(), insertSql, mainParams.toArray(new Object[0][0]));
					}
					mainParams.clear();
					if (log.isDebugEnabled()) {
						log.debug("<==   Affected: " + Arrays.toString(rows));
					}

					// History goes in after the main batch because its INSERT ... SELECT copies
					// the row from the main table, which must already exist.
					if (toInsertHistory) {
						if (hisParams.size() == 1) {
							queryRunner.update(sqlSession.getConnection(), insertHisSql_1, hisParams.get(0));
						} else {
							queryRunner.batch(sqlSession.getConnection(), insertHisSql_1, hisParams.toArray(new Object[0][0]));
						}
						hisParams.clear();
					}

					// rows covers the last rows.length entities, so the entity index is (i + 1) -
					// rows.length + j; in the example above the final flush maps j = 0..49 to
					// 200..249. A failed check throws after earlier batches have already run.
					for (int j = 0; j < rows.length; j++) {
						int row = rows[j];
						mainRows[((i + 1) - rows.length) + j] = row;
						hasRowAffected = hasRowAffected || row > 0 || row == Statement.SUCCESS_NO_INFO;
						checkAffectedRowNum(checkAffectedRowNum, row, ((i + 1) - rows.length) + j, hasRowAffected);
					}
				}
			}

			// Nothing inserted: the cache is left alone and no locale rows are written.
			if (!hasRowAffected) {
				return mainRows;
			}
			if (config.isCacheEnabled() && config.hasCache(myTable.cacheNamespace)) {
				config.getCache(myTable.cacheNamespace).clear();
			}

			if (insertLocaleSql == null) {
				return mainRows;
			}

			// Locale rows go only to entities whose main insert reported a non-zero count,
			// SUCCESS_NO_INFO included. batchCount counts only those entities, and the trailing
			// flush below sends what remains when the last entity was skipped.
			int batchCount = 0;
			List<Object[]> refParams = new ArrayList<Object[]>();
			for (int i = 0; i < entitis.length; i++) {
				if (mainRows[i] == 0) {
					continue;
				}
				Object entity = entitis[i];

				// Binds keys, then locale keys, then locale items in map order, matching
				// composeInsertLocaleSql; the main row's locale text is thus also stored as its
				// locale's translation.
				List<Object> params = new ArrayList<Object>();
				for (Field field : pkFields) {
					params.add(field.get(entity));
				}
				for (Field field : localeKeyFields) {
					params.add(field.get(entity));
				}
				for (Entry<Field, MyColumn> kv : myColumnMap.entrySet()) {
					Field field = kv.getKey();
					MyColumn myColumn = kv.getValue();
					if (myColumn.isLocaleItem) {
						params.add(field.get(entity));
					}
				}
				refParams.add(params.toArray());

				batchCount++;
				if ((batchCount % config.getUpdateBatchSize()) == 0 || (i + 1) == entitis.length) {
					if (log.isDebugEnabled()) {
						log.debug("==>  Preparing: " + insertLocaleSql);
					}
					queryRunner.batch(sqlSession.getConnection(), insertLocaleSql, refParams.toArray(new Object[0][0]));
					refParams.clear();
					batchCount = 0;
				}
			}
			if (batchCount > 0) {
				if (log.isDebugEnabled()) {
					log.debug("==>  Preparing: " + insertLocaleSql);
				}
				queryRunner.batch(sqlSession.getConnection(), insertLocaleSql, refParams.toArray(new Object[0][0]));
				refParams.clear();
			}

			return mainRows;
		} catch (Exception e) {
			log.error(entityClassName + " insert error: " + e);
			if (e instanceof BaseException) {
				throw (BaseException) e;
			} else {
				throw new EntityCrudException(e);
			}
		} finally {
			closeSqlSession(sqlSession);
		}
	}

	/**
	 * Deletes entities by key and version, physically or, when a deleteFlag column exists, by
	 * setting that flag; returns per-entity counts like insert. With a physical delete, all locale
	 * rows of each deleted key are removed as well. History is written before each batch's main
	 * statement so it can still read the row.
	 */
	public int[] delete(boolean checkAffectedRowNum, Object... entitis) {
		SqlSession sqlSession = getSqlSession();
		try {
			boolean hasRowAffected = false;
			int[] mainRows = new int[entitis.length];

			List<Object[]> mainParams = new ArrayList<Object[]>();
			List<Object[]> hisParams = new ArrayList<Object[]>();
			boolean toInsertHistory = !StringUtil.isEmpty(insertHisSql_1);

			for (int i = 0; i < entitis.length; i++) {
				Object entity = entitis[i];

				if (!entityClass.equals(entity.getClass())) {
					throw new EntityCrudException("type mismatch.");
				}

				List<Object> params = new ArrayList<Object>();
				List<Object> hisCondParams = new ArrayList<Object>();
				// For a logical delete the SET part binds each deleteFlag value, then the next
				// value of each version without autoSql, matching composeDeleteSql; a physical
				// DELETE has no SET placeholders.
				if (logicalDeleteFields.size() > 0) {
					for (Field field : logicalDeleteFields) {
						String deleteFlag = myColumnMap.get(field).deleteFlag;
						params.add(deleteFlag);
					}
					for (Field field : versionFields) {
						MyColumn myColumn = myColumnMap.get(field);
						if (isEmpty(myColumn.autoSql)) {
							params.add(getNextVersion(field.get(entity), field.getGenericType()));
						}
					}
				}

				if (toInsertHistory) {
					hisCondParams.add("delete");
					hisCondParams.add(BaseDao.getOpAs());
					hisCondParams.add(BaseDao.getOpBy());
				}

				// The WHERE binds keys and then current versions; a stale version matches no row
				// and yields 0, which checkAffectedRowNum rejects when checking is on.
				for (Field field : pkFields) {
					Object v = field.get(entity);
					params.add(v);
					if (toInsertHistory) {
						hisCondParams.add(v);
					}
				}
				for (Field field : versionFields) {
					Object v = field.get(entity);
					params.add(v);
				}

				mainParams.add(params.toArray());
				if (toInsertHistory) {
					hisParams.add(hisCondParams.toArray());
				}

				if (((i + 1) % config.getUpdateBatchSize()) == 0 || (i + 1) == entitis.length) {
					// History first: its statement copies the row from the main table, which a
					// physical delete would remove.
					if (toInsertHistory) {
						if (hisParams.size() == 1) {
							queryRunner.update(sqlSession.getConnection(), insertHisSql_1, hisParams.get(0));
						} else {
							queryRunner.batch(sqlSession.getConnection(), insertHisSql_1, hisParams.toArray(new Object[0][0]));
						}
						hisParams.clear();
					}

					if (log.isDebugEnabled()) {
						log.debug("==>  Preparing: " + deleteSql);
					}

					int[] rows = null;
					if (mainParams.size() == 1) {
						rows = new int[1];
						rows[0] = queryRunner.update(sqlSession.getConnection(), deleteSql, mainParams.get(0));
					} else {
						rows = queryRunner.batch(sqlSession.getConnection(), deleteSql, mainParams.toArray(new Object[0][0]));
					}
					mainParams.clear();
					if (log.isDebugEnabled()) {
						log.debug("<==   Affected: " + Arrays.toString(rows));
					}

					for (int j = 0; j < rows.length; j++) {
						int row = rows[j];
						mainRows[((i + 1) - rows.length) + j] = row;
						hasRowAffected = hasRowAffected || row > 0 || row == Statement.SUCCESS_NO_INFO;
						checkAffectedRowNum(checkAffectedRowNum, row, ((i + 1) - rows.length) + j, hasRowAffected);
					}
				}
			}

			if (!hasRowAffected) {
				return mainRows;
			}

			if (config.isCacheEnabled() && config.hasCache(myTable.cacheNamespace)) {
				config.getCache(myTable.cacheNamespace).clear();
			}

			// deleteLocaleSql is null with logical deletes, so flagged rows keep their
			// translations.
			if (deleteLocaleSql == null) {
				return mainRows;
			}

			int batchCount = 0;
			List<Object[]> refParams = new ArrayList<Object[]>();
			// The WHERE holds key columns only, so each statement removes every locale of a
			// deleted key; entities with count 0 are skipped.
			for (int i = 0; i < entitis.length; i++) {
				if (mainRows[i] == 0) {
					continue;
				}
				Object entity = entitis[i];

				List<Object> params = new ArrayList<Object>();
				for (Field field : pkFields) {
					params.add(field.get(entity));
				}
				refParams.add(params.toArray());

				batchCount++;
				if ((batchCount % config.getUpdateBatchSize()) == 0 || (i + 1) == entitis.length) {
					if (log.isDebugEnabled()) {
						log.debug("==>  Preparing: " + deleteLocaleSql);
					}
					queryRunner.batch(sqlSession.getConnection(), deleteLocaleSql, refParams.toArray(new Object[0][0]));
					refParams.clear();
					batchCount = 0;
				}
			}
			if (batchCount > 0) {
				if (log.isDebugEnabled()) {
					log.debug("==>  Preparing: " + deleteLocaleSql);
				}
				queryRunner.batch(sqlSession.getConnection(), deleteLocaleSql, refParams.toArray(new Object[0][0]));
				refParams.clear();
			}

			return mainRows;
		} catch (Exception e) {
			log.error(entityClassName + " delete error: " + e);
			if (e instanceof BaseException) {
				throw (BaseException) e;
			} else {
				throw new EntityCrudException(e);
			}
		} finally {
			closeSqlSession(sqlSession);
		}
	}

	/**
	 * Deletes the rows whose named columns equal the entity's values and returns the count. Each
	 * name in whereColumns may be the column name, its name2 or the field name, compared
	 * case-insensitively. Conditions come out in myColumnMap order, not whereColumns order, and
	 * the values are gathered in the same loop so they stay aligned.
	 */
	public int deleteFree(boolean checkAffectedRowNum, Object entity, String... whereColumns) {
		if (!entityClass.equals(entity.getClass())) {
			throw new EntityCrudException("type mismatch.");
		}

		SqlSession sqlSession = getSqlSession();
		try {
			List<Object> hisCondParams = new ArrayList<Object>();
			StringBuilder hisSql = new StringBuilder();
			boolean toInsertHistory = !StringUtil.isEmpty(insertHisSql_2);
			if (toInsertHistory) {
				// History starts from insertHisSql_2, which ends at WHERE, and gets the same
				// conditions appended, so it copies exactly the rows about to be deleted.
				hisSql.append(insertHisSql_2);
				hisCondParams.add("delete");
				hisCondParams.add(BaseDao.getOpAs());
				hisCondParams.add(BaseDao.getOpBy());
			}
			boolean isFirst = true;

			List<Object> params = new ArrayList<Object>();
			SQL sql = new SQL();
			sql.DELETE_FROM(this.myTable.name2);
			List<String> upClmList = new ArrayList<String>();
			for (String clm : whereColumns) {
				upClmList.add(clm.toUpperCase());
			}

			for (Entry<Field, MyColumn> kv : myColumnMap.entrySet()) {
				Field field = kv.getKey();
				MyColumn myColumn = kv.getValue();

				if (myColumn.ignore) {
					continue;
				}

				// remove takes out one occurrence of the matched name, so each given name consumes
				// at most one field and anything left afterwards names no mapped column. Example:
				// {"user_id"} matches a field mapped to USER_ID, but {"USER_ID", "userId"} leaves
				// the second name over and fails.
				if (upClmList.remove(myColumn.name.toUpperCase()) || upClmList.remove(myColumn.name2.toUpperCase())
						|| upClmList.remove(field.getName().toUpperCase())) {
					Object v = field.get(entity);
					params.add(v);
					sql.WHERE(myColumn.name2 + " = ?");
					if (toInsertHistory) {
						hisCondParams.add(v);
						if (isFirst) {
							isFirst = false;
						} else {
							hisSql.append(" AND ");
						}
						hisSql.append(myColumn.name2 + " = ?");
					}
				}
			}

			if (!upClmList.isEmpty()) {
				throw new EntityCrudException("column mismatch: " + upClmList.get(0));
			}

			// History runs before the delete so the rows still exist to copy.
			if (toInsertHistory) {
				queryRunner.update(sqlSession.getConnection(), hisSql.toString(), hisCondParams.toArray());
			}

			String ssql = sql.toString();
			if (log.isDebugEnabled()) {
				log.debug("==>  Preparing: " + ssql);
			}
			int rowCount = queryRunner.update(sqlSession.getConnection(), ssql, params.toArray());
			if (log.isDebugEnabled()) {
				log.debug("<==   Affected: " + rowCount);
			}

			// A single statement, so the reported entity index is always 0.
			checkAffectedRowNum(checkAffectedRowNum, rowCount, 0, rowCount > 0);
			// No rows deleted: the cache keeps its entries.
			if (rowCount == 0) {
				return rowCount;
			}

			if (config.isCacheEnabled() && config.hasCache(myTable.cacheNamespace)) {
				config.getCache(myTable.cacheNamespace).clear();
			}

			return rowCount;
		} catch (Exception e) {
			log.error(entityClassName + " deleteFree error: " + e);
			if (e instanceof BaseException) {
				throw (BaseException) e;
			} else {
				throw new EntityCrudException(e);
			}
		} finally {
			closeSqlSession(sqlSession);
		}
	}

	/**
	 * Same name matching as the single-entity form, but the DELETE and history SQL are built once
	 * and each entity's values are bound in batches, each batch's history going in before its
	 * delete. Returns one count per entity.
	 */
	public int[] deleteFree(boolean checkAffectedRowNum, Object[] entitis, String... whereColumns) {
		SqlSession sqlSession = getSqlSession();
		try {
			StringBuilder hisSql = new StringBuilder();
			boolean toInsertHistory = !StringUtil.isEmpty(insertHisSql_2);
			if (toInsertHistory) {
				hisSql.append(insertHisSql_2);
			}
			boolean isFirst = true;

			SQL sql = new SQL();
			sql.DELETE_FROM(this.myTable.name2);
			List<String> upClmList = new ArrayList<String>();
			for (String clm : whereColumns) {
				upClmList.add(clm.toUpperCase());
			}

			// whereFields keeps the matched fields in SQL order, so each entity's values fill a
			// fixed-size array.
			List<Field> whereFieldList = new ArrayList<Field>();
			for (Entry<Field, MyColumn> kv : myColumnMap.entrySet()) {
				Field field = kv.getKey();
				MyColumn myColumn = kv.getValue();

				if (myColumn.ignore) {
					continue;
				}

				if (upClmList.remove(myColumn.name.toUpperCase()) || upClmList.remove(myColumn.name2.toUpperCase())
						|| upClmList.remove(field.getName().toUpperCase())) {
					whereFieldList.add(field);
					sql.WHERE(myColumn.name2 + " = ?");
					if (toInsertHistory) {
						if (isFirst) {
							isFirst = false;
						} else {
							hisSql.append(" AND ");
						}
						hisSql.append(myColumn.name2 + " = ?");
					}
				}
			}

			if (!upClmList.isEmpty()) {
				throw new EntityCrudException("column mismatch: " + upClmList.get(0));
			}

			Field[] whereFields = whereFieldList.toArray(new Field[0]);
			String sql2 = sql.toString();
			String hisSql2 = hisSql.toString();

			boolean hasRowAffected = false;
			int[] mainRows = new int[entitis.length];

			List<Object[]> mainParams = new ArrayList<Object[]>();
			List<Object[]> hisParams = new ArrayList<Object[]>();

			for (int i = 0; i < entitis.length; i++) {
				Object entity = entitis[i];

				if (!entityClass.equals(entity.getClass())) {
					throw new EntityCrudException("type mismatch.");
				}

				Object[] params = new Object[whereFields.length];
				List<Object> hisCondParams = new ArrayList<Object>();
				if (toInsertHistory) {
					hisCondParams.add("delete");
					hisCondParams.add(BaseDao.getOpAs());
					hisCondParams.add(BaseDao.getOpBy());
				}

				for (int j = 0; j < whereFields.length; j++) {
					Object v = whereFields[j].get(entity);
					params[j] = v;
					// Values are collected even without history, but the list is stored only when
					// history is on.
					hisCondParams.add(v);
				}

				mainParams.add(params);
				if (toInsertHistory) {
					hisParams.add(hisCondParams.toArray());
				}

				if (((i + 1) % config.getUpdateBatchSize()) == 0 || (i + 1) == entitis.length) {
					if (log.isDebugEnabled()) {
						log.debug("==>  Preparing: " + sql2);
					}

					int[] rows = null;
					// The batch's history is written before its delete, for the same reason as in
					// the single form.
					if (mainParams.size() == 1) {
						if (toInsertHistory) {
							queryRunner.update(sqlSession.getConnection(), hisSql2, hisParams.get(0));
							hisParams.clear();
						}
						rows = new int[1];
						rows[0] = queryRunner.update(sqlSession.getConnection(), sql2, mainParams.get(0));
					} else {
						if (toInsertHistory) {
							queryRunner.batch(sqlSession.getConnection(), hisSql2, hisParams.toArray(new Object[0][0]));
							hisParams.clear();
						}
						rows = queryRunner.batch(sqlSession.getConnection(), sql2, mainParams.toArray(new Object[0][0]));
					}
					if (log.isDebugEnabled()) {
						log.debug("<==   Affected: " + Arrays.toString(rows));
					}

					// Same index mapping as insert: the batch covers the last rows.length
					// entities.
					for (int j = 0; j < rows.length; j++) {
						mainRows[((i + 1) - rows.length) + j] = rows[j];
						hasRowAffected = hasRowAffected || rows[j] > 0 || rows[j] == Statement.SUCCESS_NO_INFO;
						checkAffectedRowNum(checkAffectedRowNum, rows[j], ((i + 1) - rows.length) + j, hasRowAffected);
					}

					mainParams.clear();
				}
			}

			if (!hasRowAffected) {
				return mainRows;
			}

			if (config.isCacheEnabled() && config.hasCache(myTable.cacheNamespace)) {
				config.getCache(myTable.cacheNamespace).clear();
			}

			return mainRows;
		} catch (Exception e) {
			log.error(entityClassName + " deleteFree error: " + e);
			if (e instanceof BaseException) {
				throw (BaseException) e;
			} else {
				throw new EntityCrudException(e);
			}
		} finally {
			closeSqlSession(sqlSession);
		}
	}

	/**
	 * Updates entities by key and version, choosing per entity between the plain update and the
	 * locale-aware pair, then keeps the locale table in step. Rows in the default locale or with a
	 * null first locale key use updateSql_1. Others try updateSql_2, which matches only a main row
	 * already stored in that locale, and fall back to updateSql_3, which leaves the main row's
	 * locale columns alone. Returns one count per entity in argument order.
	 */
	public int[] update(boolean checkAffectedRowNum, Object... entitis) {
		SqlSession sqlSession = getSqlSession();
		try {
			boolean hasRowAffected = false;
			boolean[] useFirstSql = new boolean[entitis.length];
			int[] mainRows = new int[entitis.length];

			List<Object[]> mainParams1 = new ArrayList<Object[]>();
			List<Object[]> mainParams2 = new ArrayList<Object[]>();
			List<Object[]> hisParams = new ArrayList<Object[]>();
			List<Object[]> hisParams2 = new ArrayList<Object[]>();
			boolean toInsertHistory = !StringUtil.isEmpty(insertHisSql_1);

			// l1 and l2 count the rows waiting in each of the two batches, and idx1/idx2 record
			// which entity each waiting row came from, since the two streams interleave. Both
			// reset on flush, so neither exceeds the batch size.
			int l1 = 0;
			int l2 = 0;
			int[] idx1 = new int[config.getUpdateBatchSize()];
			int[] idx2 = new int[config.getUpdateBatchSize()];
			for (int i = 0; i < entitis.length; i++) {
				Object entity = entitis[i];

				if (!entityClass.equals(entity.getClass())) {
					throw new EntityCrudException("type mismatch.");
				}

				useFirstSql[i] = false;
				// Without a locale table or locale key only updateSql_1 exists. Otherwise only the
				// first locale key decides, compared case-insensitively with
				// config.getDefaultLocale(), e.g. "EN" against a default of "en" picks
				// updateSql_1.
				if (updateSql_2 == null) {
					useFirstSql[i] = true;
				} else {
					Field field = localeKeyFields.get(0);
					Object localeKey = field.get(entity);
					if (localeKey == null) {
						useFirstSql[i] = true;
					} else if (config.getDefaultLocale().equalsIgnoreCase(localeKey.toString())) {
						useFirstSql[i] = true;
					}
				}

				List<Object> params = new ArrayList<Object>();
				List<Object> hisCondParams = new ArrayList<Object>();
				// SET values in myColumnMap order for updatable columns without autoSql; a version
				// binds the next value computed from the entity's current one, e.g. 7 becomes 8.
				for (Entry<Field, MyColumn> kv : myColumnMap.entrySet()) {
					Field field = kv.getKey();
					MyColumn myColumn = kv.getValue();
					if (myColumn.canUpdate) {
						if (isEmpty(myColumn.autoSql)) {
							if (myColumn.isVersion) {
								params.add(getNextVersion(field.get(entity), field.getGenericType()));
							} else {
								params.add(field.get(entity));
							}
						}
					}
				}

				if (toInsertHistory) {
					hisCondParams.add("update");
					hisCondParams.add(BaseDao.getOpAs());
					hisCondParams.add(BaseDao.getOpBy());
				}
				// Then the WHERE values: keys, the locale keys only for updateSql_2, and current
				// versions, matching composeUpdateSql's WHERE order.
				for (Field field : pkFields) {
					Object v = field.get(entity);
					params.add(v);
					if (toInsertHistory) {
						hisCondParams.add(v);
					}
				}

				if (!useFirstSql[i]) {
					for (Field field : localeKeyFields) {
						params.add(field.get(entity));
					}
				}

				for (Field field : versionFields) {
					Object v = field.get(entity);
					params.add(v);
				}

				if (useFirstSql[i]) {
					mainParams1.add(params.toArray());
					idx1[l1] = i;
					l1++;
					// updateSql_1 rows write their history right after their batch; updateSql_2 rows
					// write theirs once updateSql_3 has run too.
					if (toInsertHistory) {
						hisParams.add(hisCondParams.toArray());
					}
				} else {
					mainParams2.add(params.toArray());
					idx2[l2] = i;
					l2++;
					if (toInsertHistory) {
						hisParams2.add(hisCondParams.toArray());
					}
				}

				// Each stream flushes when its own count reaches the batch size, or at the last
				// entity whatever its stream, so both are empty by the end. Example with batch
				// size 2 and streams 1, 2, 1: at the third entity stream 1 flushes both its rows
				// and stream 2 its single row.
				if (l1 > 0 && ((l1 % config.getUpdateBatchSize()) == 0 || (i + 1) == entitis.length)) {
					if (log.isDebugEnabled()) {
						log.debug("==>  Preparing: " + updateSql_1);
					}

					int[] rows = null;
					if (mainParams1.size() == 1) {
						rows = new int[1];
						rows[0] = queryRunner.update(sqlSession.getConnection(), updateSql_1, mainParams1.get(0));
					} else {
						rows = queryRunner.batch(sqlSession.getConnection(), updateSql_1, mainParams1.toArray(new Object[0][0]));
					}
					mainParams1.clear();
					if (log.isDebugEnabled()) {
						log.debug("<==   Affected: " + Arrays.toString(rows));
					}

					// History for updateSql_1 rows is taken right after their update, so it
					// records the new values.
					if (toInsertHistory) {
						if (hisParams.size() == 1) {
							queryRunner.update(sqlSession.getConnection(), insertHisSql_1, hisParams.get(0));
						} else {
							queryRunner.batch(sqlSession.getConnection(), insertHisSql_1, hisParams.toArray(new Object[0][0]));
						}
						hisParams.clear();
					}

					for (int j = 0; j < rows.length; j++) {
						int row = rows[j];
						mainRows[idx1[j]] = row;
						hasRowAffected = hasRowAffected || row > 0 || row == Statement.SUCCESS_NO_INFO;
						checkAffectedRowNum(checkAffectedRowNum, row, idx1[j], hasRowAffected);
					}

					l1 = 0;
				}

				if (l2 > 0 && ((l2 % config.getUpdateBatchSize()) == 0 || (i + 1) == entitis.length)) {
					if (log.isDebugEnabled()) {
						log.debug("==>  Preparing: " + updateSql_2);
					}

					int[] rows = null;
					if (mainParams2.size() == 1) {
						rows = new int[1];
						rows[0] = queryRunner.update(sqlSession.getConnection(), updateSql_2, mainParams2.get(0));
					} else {
						rows = queryRunner.batch(sqlSession.getConnection(), updateSql_2, mainParams2.toArray(new Object[0][0]));
					}
					if (log.isDebugEnabled()) {
						log.debug("<==   Affected: " + Arrays.toString(rows));
					}

					for (int j = 0; j < rows.length; j++) {
						int row = rows[j];
						mainRows[idx2[j]] = row;
						// No check here: a row stored in another locale matches nothing, and
						// updateSql_3 below updates it and checks the count.
						hasRowAffected = hasRowAffected || row > 0 || row == Statement.SUCCESS_NO_INFO;
					}
					mainParams2.clear();

					l2 = 0;
				}
			}

			// Third pass: entities that went through updateSql_2 without a positive count, i.e. 0
			// or SUCCESS_NO_INFO, are updated by key and version without locale columns; their
			// locale text is handled by the locale-table pass below.
			int l3 = 0;
			int[] idx3 = new int[config.getUpdateBatchSize()];
			List<Object[]> mainParams3 = new ArrayList<Object[]>();
			for (int i = 0; i < entitis.length; i++) {
				if (useFirstSql[i] || mainRows[i] > 0) {
					continue;
				}
				Object entity = entitis[i];

				List<Object> params = new ArrayList<Object>();
				// SET values skip locale keys and locale items, matching updateSql_3; the WHERE
				// binds keys then current versions, with no locale condition.
				for (Entry<Field, MyColumn> kv : myColumnMap.entrySet()) {
					Field field = kv.getKey();
					MyColumn myColumn = kv.getValue();
					if (myColumn.canUpdate && !myColumn.isLocaleKey && !myColumn.isLocaleItem) {
						if (isEmpty(myColumn.autoSql)) {
							if (myColumn.isVersion) {
								params.add(getNextVersion(field.get(entity), field.getGenericType()));
							} else {
								params.add(field.get(entity));
							}
						}
					}
				}

				for (Field field : pkFields) {
					params.add(field.get(entity));
				}

				for (Field field : versionFields) {
					params.add(field.get(entity));
				}

				mainParams3.add(params.toArray());
				idx3[l3] = i;
				l3++;

				// Flush at a full batch or at the last entity; when the last entity is skipped by
				// the continue above, the block after the loop sends what remains.
				if ((l3 % config.getUpdateBatchSize()) == 0 || (i + 1) == entitis.length) {
					if (log.isDebugEnabled()) {
						log.debug("==>  Preparing: " + updateSql_3);
					}

					int[] rows = null;
					if (mainParams3.size() == 1) {
						rows = new int[1];
						rows[0] = queryRunner.update(sqlSession.getConnection(), updateSql_3, mainParams3.get(0));
					} else {
						rows = queryRunner.batch(sqlSession.getConnection(), updateSql_3, mainParams3.toArray(new Object[0][0]));
					}
					if (log.isDebugEnabled()) {
						log.debug("<==   Affected: " + Arrays.toString(rows));
					}

					for (int j = 0; j < rows.length; j++) {
						int row = rows[j];
						// updateSql_2 may have updated this row already when the driver gave no count.
						if (row == 0 && mainRows[idx3[j]] == Statement.SUCCESS_NO_INFO) {
							continue;
						}
						mainRows[idx3[j]] = row;
						hasRowAffected = hasRowAffected || row > 0 || row == Statement.SUCCESS_NO_INFO;
						checkAffectedRowNum(checkAffectedRowNum, row, idx3[j], hasRowAffected);
					}
					mainParams3.clear();

					l3 = 0;
				}
			}
			if (l3 > 0) {
				if (log.isDebugEnabled()) {
					log.debug("==>  Preparing: " + updateSql_3);
				}

				int[] rows = null;
				if (mainParams3.size() == 1) {
					rows = new int[1];
					rows[0] = queryRunner.update(sqlSession.getConnection(), updateSql_3, mainParams3.get(0));
				} else {
					rows = queryRunner.batch(sqlSession.getConnection(), updateSql_3, mainParams3.toArray(new Object[0][0]));
				}
				if (log.isDebugEnabled()) {
					log.debug("<==   Affected: " + Arrays.toString(rows));
				}

				for (int j = 0; j < rows.length; j++) {
					int row = rows[j];
					// updateSql_2 may have updated this row already when the driver gave no count.
					if (row == 0 && mainRows[idx3[j]] == Statement.SUCCESS_NO_INFO) {
						continue;
					}
					mainRows[idx3[j]] = row;
					hasRowAffected = hasRowAffected || row > 0 || row == Statement.SUCCESS_NO_INFO;
					checkAffectedRowNum(checkAffectedRowNum, row, idx3[j], hasRowAffected);
				}
				mainParams3.clear();

				l3 = 0;
			}
			// All of them go in one statement or one batch, whatever the batch size.
			if (!hisParams2.isEmpty()) {
				if (hisParams2.size() == 1) {
					queryRunner.update(sqlSession.getConnection(), insertHisSql_1, hisParams2.get(0));
				} else {
					queryRunner.batch(sqlSession.getConnection(), insertHisSql_1, hisParams2.toArray(new Object[0][0]));
				}
			}

			// Only a changed row leads on to the cache clear and the locale writes.
			if (!hasRowAffected) {
				return mainRows;
			}

			if (config.isCacheEnabled() && config.hasCache(myTable.cacheNamespace)) {
				config.getCache(myTable.cacheNamespace).clear();
			}

			if (updateLocaleSql == null) {
				return mainRows;
			}

			// Locale pass: every entity with a non-zero main count, including default-locale ones
			// updated by updateSql_1, has its locale row updated for its locale key. refRows
			// records each result, and entities left at 0 there get a locale row inserted in the
			// next pass.
			int batchCount = 0;
			int[] idx = new int[config.getUpdateBatchSize()];
			int[] refRows = new int[entitis.length];
			List<Object[]> refParams = new ArrayList<Object[]>();
			for (int i = 0; i < entitis.length; i++) {
				if (mainRows[i] == 0) {
					continue;
				}
				Object entity = entitis[i];

				// Binds locale items in map order, then keys, then locale keys, matching
				// composeUpdateLocaleSql's SET and WHERE.
				List<Object> params = new ArrayList<Object>();
				for (Entry<Field, MyColumn> kv : myColumnMap.entrySet()) {
					Field field = kv.getKey();
					MyColumn myColumn = kv.getValue();
					if (myColumn.isLocaleItem) {
						params.add(field.get(entity));
					}
				}
				for (Field field : pkFields) {
					params.add(field.get(entity));
				}
				for (Field field : localeKeyFields) {
					params.add(field.get(entity));
				}
				refParams.add(params.toArray());

				// idx maps each batched row back to its entity, since only entities with a main
				// count take part.
				idx[batchCount] = i;
				batchCount++;
				if ((batchCount % config.getUpdateBatchSize()) == 0 || (i + 1) == entitis.length) {
					if (log.isDebugEnabled()) {
						log.debug("==>  Preparing: " + updateLocaleSql);
					}

					int[] rows = null;
					if (refParams.size() == 1) {
						rows = new int[1];
						rows[0] = queryRunner.update(sqlSession.getConnection(), updateLocaleSql, refParams.get(0));
					} else {
						rows = queryRunner.batch(sqlSession.getConnection(), updateLocaleSql, refParams.toArray(new Object[0][0]));
					}

					if (log.isDebugEnabled()) {
						log.debug("<==   Affected: " + Arrays.toString(rows));
					}

					for (int j = 0; j < rows.length; j++) {
						int row = rows[j];
						refRows[idx[j]] = row;
					}

					refParams.clear();
					batchCount = 0;
				}
			}
			if (batchCount > 0) {
				if (log.isDebugEnabled()) {
					log.debug("==>  Preparing: " + updateLocaleSql);
				}

				int[] rows = null;
				if (refParams.size() == 1) {
					rows = new int[1];
					rows[0] = queryRunner.update(sqlSession.getConnection(), updateLocaleSql, refParams.get(0));
				} else {
					rows = queryRunner.batch(sqlSession.getConnection(), updateLocaleSql, refParams.toArray(new Object[0][0]));
				}

				if (log.isDebugEnabled()) {
					log.debug("<==   Affected: " + Arrays.toString(rows));
				}

				for (int j = 0; j < rows.length; j++) {
					int row = rows[j];
					refRows[idx[j]] = row;
				}

				refParams.clear();
				batchCount = 0;
			}

			if (insertLocaleSql == null) {
				return mainRows;
			}

			// Inserts a locale row for each changed entity whose locale update matched nothing, so
			// a translation first written through update is stored; binding order follows
			// composeInsertLocaleSql.
			batchCount = 0;
			refParams = new ArrayList<Object[]>();
			for (int i = 0; i < entitis.length; i++) {
				// Skips entities whose main update did not apply, and those whose locale row was
				// updated or may have been (SUCCESS_NO_INFO).
				if (mainRows[i] == 0 || refRows[i] > 0 || refRows[i] == Statement.SUCCESS_NO_INFO) {
					continue;
				}
				Object entity = entitis[i];

				List<Object> params = new ArrayList<Object>();
				for (Field field : pkFields) {
					params.add(field.get(entity));
				}
				for (Field field : localeKeyFields) {
					params.add(field.get(entity));
				}
				for (Entry<Field, MyColumn> kv : myColumnMap.entrySet()) {
					Field field = kv.getKey();
					MyColumn myColumn = kv.getValue();
					if (myColumn.isLocaleItem) {
						params.add(field.get(entity));
					}
				}
				refParams.add(params.toArray());

				batchCount++;
				if ((batchCount % config.getUpdateBatchSize()) == 0 || (i + 1) == entitis.length) {
					if (log.isDebugEnabled()) {
						log.debug("==>  Preparing: " + insertLocaleSql);
					}
					queryRunner.batch(sqlSession.getConnection(), insertLocaleSql, refParams.toArray(new Object[0][0]));
					refParams.clear();
					batchCount = 0;
				}
			}
			if (batchCount > 0) {
				if (log.isDebugEnabled()) {
					log.debug("==>  Preparing: " + insertLocaleSql);
				}
				queryRunner.batch(sqlSession.getConnection(), insertLocaleSql, refParams.toArray(new Object[0][0]));
				refParams.clear();
				batchCount = 0;
			}

			return mainRows;
		} catch (Exception e) {
			log.error(entityClassName + " update error: " + e);
			if (e instanceof BaseException) {
				throw (BaseException) e;
			} else {
				throw new EntityCrudException(e);
			}
		} finally {
			closeSqlSession(sqlSession);
		}
	}

	/**
	 * Updates only the named setColumns on the rows matching the named whereColumns, using the
	 * entity's values, and returns the count. Names match as in deleteFree, and SET and WHERE
	 * order follow myColumnMap. A version column in setColumns gets a new value rather than the
	 * entity's: getNextVersion without autoSql, otherwise the database time from SELECT_NOW_SQL.
	 */
	public int updateFree(boolean checkAffectedRowNum, Object entity, String[] setColumns, String... whereColumns) {
		if (!entityClass.equals(entity.getClass())) {
			throw new EntityCrudException("type mismatch.");
		}

		SqlSession sqlSession = getSqlSession();
		try {
			Timestamp now = null;
			// newVerMap keeps the new value of each version column set here, keyed by name2, so
			// the history condition can find the row after its version changed.
			Map<String, Object> newVerMap = new HashMap<String, Object>();
			List<Object> hisCondParams = new ArrayList<Object>();
			StringBuilder hisSql = new StringBuilder();
			boolean toInsertHistory = !StringUtil.isEmpty(insertHisSql_2);
			if (toInsertHistory) {
				hisSql.append(insertHisSql_2);
				hisCondParams.add("update");
				hisCondParams.add(BaseDao.getOpAs());
				hisCondParams.add(BaseDao.getOpBy());
			}
			boolean isFirst = true;

			List<Object> params = new ArrayList<Object>();
			SQL sql = new SQL();
			sql.UPDATE(this.myTable.name2);
			List<String> upSetClmList = new ArrayList<String>();
			for (String clm : setColumns) {
				upSetClmList.add(clm.toUpperCase());
			}

			for (Entry<Field, MyColumn> kv : myColumnMap.entrySet()) {
				Field field = kv.getKey();
				MyColumn myColumn = kv.getValue();

				if (myColumn.ignore) {
					continue;
				}

				if (upSetClmList.remove(myColumn.name.toUpperCase()) || upSetClmList.remove(myColumn.name2.toUpperCase())
						|| upSetClmList.remove(field.getName().toUpperCase())) {
					if (myColumn.isVersion) {
						if (isEmpty(myColumn.autoSql)) {
							sql.SET(myColumn.name2 + " = ?");
							Object ver = getNextVersion(field.get(entity), field.getGenericType());
							params.add(ver);
							newVerMap.put(myColumn.name2, ver);
						} else {
							sql.SET(myColumn.name2 + " = ?");
							// The database time is read once per call; each further such column
							// gets 1 ms more, e.g. 12:00:00.123 then 12:00:00.124.
							if (now == null) {
								ResultSetHandler rsh = new ScalarHandler("NOWTIME");
								now = (Timestamp) queryRunner.query(sqlSession.getConnection(), SELECT_NOW_SQL, rsh);
							} else {
								now = Timestamp.from(now.toInstant().plusMillis(1));
							}
							params.add(now);
							newVerMap.put(myColumn.name2, now);
						}
					} else {
						sql.SET(myColumn.name2 + " = ?");
						params.add(field.get(entity));
					}
				}
			}

			if (!upSetClmList.isEmpty()) {
				throw new EntityCrudException("column mismatch: " + upSetClmList.get(0));
			}

			List<String> upWhereClmList = new ArrayList<String>();
			for (String clm : whereColumns) {
				upWhereClmList.add(clm.toUpperCase());
			}

			for (Entry<Field, MyColumn> kv : myColumnMap.entrySet()) {
				Field field = kv.getKey();
				MyColumn myColumn = kv.getValue();

				if (myColumn.ignore) {
					continue;
				}

				if (upWhereClmList.remove(myColumn.name.toUpperCase()) || upWhereClmList.remove(myColumn.name2.toUpperCase())
						|| upWhereClmList.remove(field.getName().toUpperCase())) {
					// The UPDATE's WHERE binds the entity's current value, while the history WHERE
					// binds the new version when this column was also set, because history is read
					// after the update. Example: VERSION in both lists with value 5 and next value
					// 6 binds 5 to the update and 6 to the history query.
					Object v = field.get(entity);
					params.add(v);
					sql.WHERE(myColumn.name2 + " = ?");
					if (toInsertHistory) {
						if (newVerMap.containsKey(myColumn.name2)) {
							v = newVerMap.get(myColumn.name2);
						}
						hisCondParams.add(v);
						if (isFirst) {
							isFirst = false;
						} else {
							hisSql.append(" AND ");
						}
						hisSql.append(myColumn.name2 + " = ?");
					}
				}
			}

			if (!upWhereClmList.isEmpty()) {
				throw new EntityCrudException("column mismatch: " + upWhereClmList.get(0));
			}

			String ssql = sql.toString();
			if (log.isDebugEnabled()) {
				log.debug("==>  Preparing: " + ssql);
			}
			int rowCount = queryRunner.update(sqlSession.getConnection(), ssql, params.toArray());
			if (log.isDebugEnabled()) {
				log.debug("<==   Affected: " + rowCount);
			}

			// History after the update, so it copies the new column values.
			if (toInsertHistory) {
				queryRunner.update(sqlSession.getConnection(), hisSql.toString(), hisCondParams.toArray());
			}

			checkAffectedRowNum(checkAffectedRowNum, rowCount, 0, rowCount > 0);
			if (rowCount == 0) {
				return rowCount;
			}

			if (config.isCacheEnabled() && config.hasCache(myTable.cacheNamespace)) {
				config.getCache(myTable.cacheNamespace).clear();
			}

			return rowCount;
		} catch (Exception e) {
			log.error(entityClassName + " updateFree error: " + e);
			if (e instanceof BaseException) {
				throw (BaseException) e;
			} else {
				throw new EntityCrudException(e);
			}
		} finally {
			closeSqlSession(sqlSession);
		}
	}

	/**
	 * Batch form of updateFree: the SQL is built once from the names, then each entity binds its
	 * set values followed by its where values, in batches, with history written after each batch's
	 * update. Returns one count per entity.
	 */
	public int[] updateFree(boolean checkAffectedRowNum, Object[] entitis, String[] setColumns, String... whereColumns) {
		SqlSession sqlSession = getSqlSession();
		try {
			Timestamp now = null;
			StringBuilder hisSql = new StringBuilder();
			boolean toInsertHistory = !StringUtil.isEmpty(insertHisSql_2);
			if (toInsertHistory) {
				hisSql.append(insertHisSql_2);
			}
			boolean isFirst = true;

			SQL sql = new SQL();
			sql.UPDATE(this.myTable.name2);
			List<String> upSetClmList = new ArrayList<String>();
			for (String clm : setColumns) {
				upSetClmList.add(clm.toUpperCase());
			}

			// setFieldList and whereFieldList record the matched fields in SQL order, so each
			// entity fills a fixed array of setFields.length + whereFields.length values.
			List<Field> setFieldList = new ArrayList<Field>();
			for (Entry<Field, MyColumn> kv : myColumnMap.entrySet()) {
				Field field = kv.getKey();
				MyColumn myColumn = kv.getValue();

				if (myColumn.ignore) {
					continue;
				}

				if (upSetClmList.remove(myColumn.name.toUpperCase()) || upSetClmList.remove(myColumn.name2.toUpperCase())
						|| upSetClmList.remove(field.getName().toUpperCase())) {
					if (myColumn.isVersion) {
						if (isEmpty(myColumn.autoSql)) {
							sql.SET(myColumn.name2 + " = ?");
							setFieldList.add(field);
						} else {
							sql.SET(myColumn.name2 + " = ?");
							setFieldList.add(field);
						}
					} else {
						sql.SET(myColumn.name2 + " = ?");
						setFieldList.add(field);
					}
				}
			}

			if (!upSetClmList.isEmpty()) {
				throw new EntityCrudException("column mismatch: " + upSetClmList.get(0));
			}

			List<String> upWhereClmList = new ArrayList<String>();
			for (String clm : whereColumns) {
				upWhereClmList.add(clm.toUpperCase());
			}

			List<Field> whereFieldList = new ArrayList<Field>();
			for (Entry<Field, MyColumn> kv : myColumnMap.entrySet()) {
				Field field = kv.getKey();
				MyColumn myColumn = kv.getValue();

				if (myColumn.ignore) {
					continue;
				}

				if (upWhereClmList.remove(myColumn.name.toUpperCase()) || upWhereClmList.remove(myColumn.name2.toUpperCase())
						|| upWhereClmList.remove(field.getName().toUpperCase())) {
					whereFieldList.add(field);
					sql.WHERE(myColumn.name2 + " = ?");
					if (toInsertHistory) {
						if (isFirst) {
							isFirst = false;
						} else {
							hisSql.append(" AND ");
						}
						hisSql.append(myColumn.name2 + " = ?");
					}
				}
			}

			if (!upWhereClmList.isEmpty()) {
				throw new EntityCrudException("column mismatch: " + upWhereClmList.get(0));
			}

			Field[] setFields = setFieldList.toArray(new Field[0]);
			Field[] whereFields = whereFieldList.toArray(new Field[0]);
			String sql2 = sql.toString();
			String hisSql2 = hisSql.toString();

			boolean hasRowAffected = false;
			int[] mainRows = new int[entitis.length];

			List<Object[]> mainParams = new ArrayList<Object[]>();
			List<Object[]> hisParams = new ArrayList<Object[]>();

			for (int i = 0; i < entitis.length; i++) {
				Object entity = entitis[i];

				if (!entityClass.equals(entity.getClass())) {
					throw new EntityCrudException("type mismatch.");
				}

				Object[] params = new Object[setFields.length + whereFields.length];
				// Per entity, because each entity's next version differs.
				Map<String, Object> newVerMap = new HashMap<String, Object>();
				List<Object> hisCondParams = new ArrayList<Object>();
				if (toInsertHistory) {
					hisCondParams.add("update");
					hisCondParams.add(BaseDao.getOpAs());
					hisCondParams.add(BaseDao.getOpBy());
				}

				for (int j = 0; j < setFields.length; j++) {
					Field field = setFields[j];
					MyColumn myColumn = myColumnMap.get(field);
					if (myColumn.isVersion) {
						if (isEmpty(myColumn.autoSql)) {
							Object ver = getNextVersion(field.get(entity), field.getGenericType());
							params[j] = ver;
							newVerMap.put(myColumn.name2, ver);
						} else {
							// now lives across the whole call: the first autoSql version gets the
							// database time and each later one, in this or a later entity, 1 ms
							// more. Example for three entities: t, t + 1 ms, t + 2 ms.
							if (now == null) {
								ResultSetHandler rsh = new ScalarHandler("NOWTIME");
								now = (Timestamp) queryRunner.query(sqlSession.getConnection(), SELECT_NOW_SQL, rsh);
							} else {
								now = Timestamp.from(now.toInstant().plusMillis(1));
							}
							params[j] = now;
							setFieldList.add(field);
							newVerMap.put(myColumn.name2, now);
						}
					} else {
						params[j] = field.get(entity);
					}
				}
				// Where values follow the set values in the array; history gets the new version
				// for a column that was both set and compared, as in the single form.
				for (int j = 0; j < whereFields.length; j++) {
					Object v = whereFields[j].get(entity);
					params[setFields.length + j] = v;
					if (toInsertHistory) {
						MyColumn myColumn = myColumnMap.get(whereFields[j]);
						if (newVerMap.containsKey(myColumn.name2)) {
							v = newVerMap.get(myColumn.name2);
						}
						hisCondParams.add(v);
					}
				}

				mainParams.add(params);
				if (toInsertHistory) {
					hisParams.add(hisCondParams.toArray());
				}

				if (((i + 1) % config.getUpdateBatchSize()) == 0 || (i + 1) == entitis.length) {
					if (log.isDebugEnabled()) {
						log.debug("==>  Preparing: " + sql2);
					}

					int[] rows = null;
					// The batch's history runs after its update, so it sees the updated rows.
					if (mainParams.size() == 1) {
						rows = new int[1];
						rows[0] = queryRunner.update(sqlSession.getConnection(), sql2, mainParams.get(0));
						if (toInsertHistory) {
							queryRunner.update(sqlSession.getConnection(), hisSql2, hisParams.get(0));
							hisParams.clear();
						}
					} else {
						rows = queryRunner.batch(sqlSession.getConnection(), sql2, mainParams.toArray(new Object[0][0]));
						if (toInsertHistory) {
							queryRunner.batch(sqlSession.getConnection(), hisSql2, hisParams.toArray(new Object[0][0]));
							hisParams.clear();
						}
					}

					if (log.isDebugEnabled()) {
						log.debug("<==   Affected: " + Arrays.toString(rows));
					}

					for (int j = 0; j < rows.length; j++) {
						mainRows[((i + 1) - rows.length) + j] = rows[j];
						hasRowAffected = hasRowAffected || rows[j] > 0 || rows[j] == Statement.SUCCESS_NO_INFO;
						checkAffectedRowNum(checkAffectedRowNum, rows[j], ((i + 1) - rows.length) + j, hasRowAffected);
					}

					mainParams.clear();
				}
			}

			if (!hasRowAffected) {
				return mainRows;
			}

			if (config.isCacheEnabled() && config.hasCache(myTable.cacheNamespace)) {
				config.getCache(myTable.cacheNamespace).clear();
			}

			return mainRows;
		} catch (Exception e) {
			log.error(entityClassName + " updateFree error: " + e);
			if (e instanceof BaseException) {
				throw (BaseException) e;
			} else {
				throw new EntityCrudException(e);
			}
		} finally {
			closeSqlSession(sqlSession);
		}
	}

	protected void parseTableMap(DatabaseMetaData dbmd) {
		String tableName = null;

		if (entityClass.isAnnotationPresent(Table.class)) {
			Table table = entityClass.getAnnotation(Table.class);
			String cacheNamespace = table.cacheNamespace();
			if (!isEmpty(cacheNamespace)) {
				myTable.cacheNamespace = cacheNamespace.trim();
			} else {
				myTable.cacheNamespace = "";
			}

			String refViewName = table.refViewName();
			if (!isEmpty(refViewName)) {
				myTable.refViewName = refViewName.trim();
				myTable.refViewName2 = formatDbObjectName(myTable.refViewName);
			} else {
				myTable.refViewName = "";
				myTable.refViewName2 = "";
			}

			String refHisTableName = table.refHisTableName();
			if (!isEmpty(refHisTableName)) {
				myTable.refHisTableName = refHisTableName.trim();
				myTable.refHisTableName2 = formatDbObjectName(myTable.refHisTableName);
			} else {
				myTable.refHisTableName = "";
				myTable.refHisTableName2 = "";
			}

			String refLocaleTableName = table.refLocaleTableName();
			if (!isEmpty(refLocaleTableName)) {
				myTable.refLocaleTableName = refLocaleTableName.trim();
				myTable.refLocaleTableName2 = formatDbObjectName(myTable.refLocaleTableName);
			} else {
				myTable.refLocaleTableName = "";
				myTable.refLocaleTableName2 = "";
			}

			tableName = table.name();
			if (!isEmpty(tableName)) {
				myTable.name = tableName.trim();
				myTable.name2 = formatDbObjectName(myTable.name);
				if (isEmpty(myTable.cacheNamespace)) {
					myTable.cacheNamespace = myTable.name;
				}
				return;
			}
		}

		tableName = entityClass.getName();
		tableName = tableName.substring(tableName.lastIndexOf('.') + 1);

		// Table names come from the configuration's list; only when it is empty are they loaded
		// from the metadata into it. A failure there is only logged, leaving the class name as
		// fallback.
		MyConfiguration config = (MyConfiguration) this.sqlSessionTemplate.getConfiguration();
		List<String> tableNames = config.getTableNames();
		if (tableNames.isEmpty()) {
			try {
				ResultSet rs = dbmd.getTables(null, null, null, null);
				while (rs.next()) {
					tableNames.add(rs.getString("TABLE_NAME"));
				}
				rs.close();
			} catch (Throwable e) {
				log.error("failed to get table info from db.");
			}
		}

		for (String exactTable : tableNames) {
			if (exactTable.equalsIgnoreCase(tableName)) {
				myTable.name = exactTable;
				myTable.name2 = formatDbObjectName(myTable.name);
				if (isEmpty(myTable.cacheNamespace)) {
					myTable.cacheNamespace = myTable.name;
				}
				return;
			}
		}

		for (String fuzzyTable : tableNames) {
			if (fuzzyTable.replace("_", "").equalsIgnoreCase(tableName.replace("_", ""))) {
				myTable.name = fuzzyTable;
				myTable.name2 = formatDbObjectName(myTable.name);
				if (isEmpty(myTable.cacheNamespace)) {
					myTable.cacheNamespace = myTable.name;
				}
				return;
			}
		}

		myTable.name = tableName;
		myTable.name2 = formatDbObjectName(myTable.name);
		if (isEmpty(myTable.cacheNamespace)) {
			myTable.cacheNamespace = myTable.name;
		}
	}

	protected void parseColumnMap(DatabaseMetaData dbmd, SqlSession sqlSession) {
		List<MyColumn> dbColumns = new ArrayList<MyColumn>();
		List<MyColumn> refDbColumns = new ArrayList<MyColumn>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			Connection conn = sqlSession.getConnection();
			// WHERE 1 = 0 returns no rows but still yields result set metadata, which is all that
			// is read: column names and whether each can be written.
			ps = conn.prepareStatement("SELECT * FROM " + myTable.name + " WHERE 1 = 0 ");
			rs = ps.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			int columnCount = md.getColumnCount();
			for (int i = 1; i <= columnCount; i++) {
				MyColumn dbColumn = new MyColumn();
				dbColumn.name = md.getColumnName(i);
				// Auto-increment, read-only or unwritable columns are kept out of inserts and
				// updates.
				dbColumn.canInsert = !md.isAutoIncrement(i) && !md.isReadOnly(i) && md.isWritable(i);
				dbColumn.canUpdate = dbColumn.canInsert;
				dbColumns.add(dbColumn);
			}
			rs.close();
			ps.close();

			// The locale table's columns are read the same way; below they mark matching main
			// columns as locale items.
			if (!isEmpty(myTable.refLocaleTableName)) {
				ps = conn.prepareStatement("SELECT * FROM " + myTable.refLocaleTableName + " WHERE 1 = 0 ");
				rs = ps.executeQuery();
				md = rs.getMetaData();
				int refColumnCount = md.getColumnCount();
				for (int i = 1; i <= refColumnCount; i++) {
					MyColumn refColumn = new MyColumn();
					refColumn.name = md.getColumnName(i);
					refColumn.canInsert = !md.isAutoIncrement(i) && !md.isReadOnly(i) && md.isWritable(i);
					refColumn.canUpdate = refColumn.canInsert;
					refDbColumns.add(refColumn);
				}
				rs.close();
				ps.close();
			}
		} catch (Exception e) {
			log.error("failed to get column info from db.");
		} finally {
			DbUtils.closeQuietly(rs);
			DbUtils.closeQuietly(ps);
		}

		List<Field> fields = parseFields(entityClass);
		for (Field field : fields) {
			MyColumn myColumn = new MyColumn();

			String columnName = null;

			if (field.isAnnotationPresent(Column.class)) {
				Column column = field.getAnnotation(Column.class);

				myColumn.ignore = column.ignore();
				if (myColumn.ignore) {
					continue;
				}

				myColumn.isPKey = column.isPKey();
				myColumn.isLocaleKey = column.isLocaleKey();
				myColumn.isLocaleItem = column.isLocaleItem();
				if (!isEmpty(column.deleteFlag())) {
					myColumn.deleteFlag = column.deleteFlag().trim();
				} else {
					myColumn.deleteFlag = "";
				}
				myColumn.isVersion = column.isVersion();
				myColumn.canInsert = column.canInsert();
				myColumn.canUpdate = column.canUpdate();
				if (!isEmpty(column.autoSql())) {
					// autoSql holds a JSON object keyed by database id; only the entry for
					// config.getDatabaseId() is kept, and a missing entry leaves the column
					// without autoSql.
					Map<String, String> map = new JSON().parse(column.autoSql());
					if (map.containsKey(config.getDatabaseId())) {
						myColumn.autoSql = map.get(config.getDatabaseId());
					} else {
						myColumn.autoSql = "";
					}
				} else {
					myColumn.autoSql = "";
				}

				columnName = column.name();
				if (!isEmpty(columnName)) {
					myColumn.name = columnName.trim();
				}
			}

			boolean found = false;

			if (isEmpty(columnName)) {
				columnName = field.getName();

				for (MyColumn dc : dbColumns) {
					if (dc.name.equalsIgnoreCase(columnName)) {
						myColumn.name = dc.name;
						found = true;
						break;
					}
				}

				if (!found) {
					for (MyColumn dc : dbColumns) {
						if (dc.name.replace("_", "").equalsIgnoreCase(columnName.replace("_", ""))) {
							myColumn.name = dc.name;
							found = true;
							break;
						}
					}
				}

				// When the database reported columns, an unmatched field is left out of the
				// mapping; if none were reported, the field name is taken as the column name.
				if (!found) {
					if (dbColumns.size() > 0) {
						myColumn.ignore = true;
						continue;
					} else {
						myColumn.name = columnName;
					}
				}
			}

			// A column the database reports as not writable loses insert and update even if
			// @Column allows them.
			for (MyColumn dc : dbColumns) {
				if (!dc.canInsert) {
					if (dc.name.equalsIgnoreCase(myColumn.name)) {
						myColumn.canInsert = false;
						myColumn.canUpdate = false;
					}
				}
			}

			// A plain writable column that also exists in the locale table becomes a locale item
			// without needing isLocaleItem in @Column.
			if (myColumn.isPKey) {
				this.pkFields.add(field);
			} else if (!myColumn.isLocaleKey && !myColumn.isLocaleItem && isEmpty(myColumn.deleteFlag) && !myColumn.isVersion) {
				if (myColumn.canInsert && myColumn.canUpdate) {
					for (MyColumn refColumn : refDbColumns) {
						if (refColumn.name.equalsIgnoreCase(myColumn.name)) {
							myColumn.isLocaleItem = true;
							break;
						}
					}
				}
			}

			// setAccessible lets the CRUD methods read and write private fields through field.get
			// and field.set.
			field.setAccessible(true);
			this.myColumnMap.put(field, myColumn);
		}

		// With no key from @Column, the table's primary key is read from metadata; for PostgreSQL
		// the name is lower-cased, as it stores unquoted names in lower case.
		if (this.pkFields.size() == 0) {
			String[] pkColumnNames = new String[20];
			int max = 0;
			rs = null;
			try {
				if ("postgresql".equalsIgnoreCase(config.getDatabaseId())) {
					rs = dbmd.getPrimaryKeys(null, null, myTable.name.toLowerCase());
				} else {
					rs = dbmd.getPrimaryKeys(null, null, myTable.name);
				}
				while (rs.next()) {
					// KEY_SEQ starts at 1, so slot i holds the i-th key column and pkFields gets
					// the key order; max is the largest sequence, e.g. 2 for a two-column key.
					int index = rs.getShort("KEY_SEQ");
					if (index > max) {
						max = index;
					}
					pkColumnNames[index] = rs.getString("COLUMN_NAME");
				}
				rs.close();
			} catch (Exception e) {
				log.error("failed to get pkey info from db: " + e);
			} finally {
				DbUtils.closeQuietly(rs);
			}

			for (int i = 1; i <= max; i++) {
				String pkColumnName = pkColumnNames[i];
				for (Entry<Field, MyColumn> kv : myColumnMap.entrySet()) {
					MyColumn myColumn = kv.getValue();
					if (!myColumn.ignore) {
						if (myColumn.name.equalsIgnoreCase(pkColumnName)) {
							this.pkFields.add(kv.getKey());
							myColumn.isPKey = true;
							break;
						}
					}
				}
			}

			// Fails when a key column has no mapped field or no key was found, since every
			// generated statement locates rows by key.
			if ((this.pkFields.size() != max) || (max == 0)) {
				throw new EntityCrudException("failed to map pkey for " + myTable.name);
			}
		}

		// Precedence pass: each column keeps only its strongest role. A key column drops out of
		// the generated update SET lists; locale keys and items are always inserted and updated
		// without autoSql; delete-flag columns are kept out of insert and update lists; version
		// columns are always written. The locale key, logical delete and version lists are filled
		// here, in myColumnMap order.
		log.info("Field mapping result:");
		for (Entry<Field, MyColumn> kv : myColumnMap.entrySet()) {
			MyColumn myColumn = kv.getValue();
			if (myColumn.ignore) {
				myColumn.name = "";
				myColumn.isLocaleKey = false;
				myColumn.isLocaleItem = false;
				myColumn.isPKey = false;
				myColumn.deleteFlag = "";
				myColumn.isVersion = false;
				myColumn.canInsert = false;
				myColumn.canUpdate = false;
				myColumn.autoSql = "";
			} else if (myColumn.isPKey) {
				myColumn.isLocaleKey = false;
				myColumn.isLocaleItem = false;
				myColumn.deleteFlag = "";
				myColumn.isVersion = false;
				myColumn.canUpdate = false;
			} else if (myColumn.isLocaleKey) {
				myColumn.isLocaleItem = false;
				myColumn.deleteFlag = "";
				myColumn.isVersion = false;
				myColumn.canInsert = true;
				myColumn.canUpdate = true;
				myColumn.autoSql = "";
				this.localeKeyFields.add(kv.getKey());
			} else if (myColumn.isLocaleItem) {
				myColumn.deleteFlag = "";
				myColumn.isVersion = false;
				myColumn.canInsert = true;
				myColumn.canUpdate = true;
				myColumn.autoSql = "";
			} else if (!isEmpty(myColumn.deleteFlag)) {
				myColumn.isVersion = false;
				myColumn.canInsert = false;
				myColumn.canUpdate = false;
				myColumn.autoSql = "";
				this.logicalDeleteFields.add(kv.getKey());
			} else if (myColumn.isVersion) {
				myColumn.canInsert = true;
				myColumn.canUpdate = true;
				this.versionFields.add(kv.getKey());
			}

			// name2 is derived only now, so it reflects the final column name.
			if (!isEmpty(myColumn.name)) {
				myColumn.name2 = formatDbObjectName(myColumn.name);
			}

			log.info(
					MessageFormat.format(
							"{0}: @Column'{'ignore={1}, name=\"{2}\", isPKey={3}, isLocaleKey={4}, isLocaleItem={5}, "
									+ "deleteFlag=\"{6}\", isVersion={7}, canInsert={8}, canUpdate={9}, autoSql={10}'}' ",
							kv.getKey().getName(), myColumn.ignore, myColumn.name, myColumn.isPKey, myColumn.isLocaleKey,
							myColumn.isLocaleItem, myColumn.deleteFlag, myColumn.isVersion, myColumn.canInsert,
							myColumn.canUpdate, myColumn.autoSql));
		}
	}

	/**
	 * Selects every mapped column aliased to its field name, from the view when refViewName is
	 * set, else from the table, by key. Each logical delete column keeps rows whose flag is null
	 * or differs from the deleteFlag that find binds.
	 */
	protected void composeSelectSql() {
		SQL sql = new SQL();

		for (Entry<Field, MyColumn> kv : myColumnMap.entrySet()) {
			MyColumn myColumn = kv.getValue();
			if (myColumn.ignore) {
				continue;
			}
			sql.SELECT(myColumn.name2 + " AS " + kv.getKey().getName());
		}

		String fromName = isEmpty(myTable.refViewName2) ? myTable.name2 : myTable.refViewName2;
		sql.FROM(fromName);

		for (Field field : pkFields) {
			MyColumn myColumn = myColumnMap.get(field);
			sql.WHERE(myColumn.name2 + " = ?");
		}

		for (Field field : logicalDeleteFields) {
			MyColumn myColumn = myColumnMap.get(field);
			sql.WHERE("(" + myColumn.name2 + " IS NULL OR " + myColumn.name2 + " <> ?)");
		}

		this.selectSql = sql.toString();
	}

	/**
	 * Lists every insertable column; with autoSql its expression is inlined instead of a
	 * placeholder, so insert binds no value for it.
	 */
	protected void composeInsertSql() {
		SQL sql = new SQL();

		sql.INSERT_INTO(myTable.name2);

		for (Entry<Field, MyColumn> kv : myColumnMap.entrySet()) {
			MyColumn myColumn = kv.getValue();
			if (myColumn.canInsert) {
				if (isEmpty(myColumn.autoSql)) {
					sql.VALUES(myColumn.name2, "?");
				} else {
					sql.VALUES(myColumn.name2, myColumn.autoSql);
				}
			}
		}

		this.insertSql = sql.toString();
	}

	/**
	 * With delete-flag columns the delete becomes an UPDATE that sets each flag and advances each
	 * version, inline by autoSql or through a placeholder; otherwise it is a plain DELETE. Both
	 * forms require the key and the current version to match.
	 */
	protected void composeDeleteSql() {
		SQL sql = new SQL();

		if (logicalDeleteFields.size() > 0) {
			sql.UPDATE(myTable.name2);
			for (Field field : logicalDeleteFields) {
				MyColumn myColumn = myColumnMap.get(field);
				sql.SET(myColumn.name2 + " = ?");
			}
			for (Field field : versionFields) {
				MyColumn myColumn = myColumnMap.get(field);
				if (isEmpty(myColumn.autoSql)) {
					sql.SET(myColumn.name2 + " = ?");
				} else {
					sql.SET(myColumn.name2 + " = " + myColumn.autoSql);
				}
			}
		} else {
			sql.DELETE_FROM(myTable.name2);
		}

		for (Field field : pkFields) {
			MyColumn myColumn = myColumnMap.get(field);
			sql.WHERE(myColumn.name2 + " = ?");
		}

		for (Field field : versionFields) {
			MyColumn myColumn = myColumnMap.get(field);
			sql.WHERE(myColumn.name2 + " = ?");
		}

		this.deleteSql = sql.toString();
	}

	/**
	 * updateSql_1 sets every updatable column, locale keys and items included, by key and version.
	 * With a locale table and a locale key, updateSql_2 adds the locale keys to the WHERE so it
	 * touches only a main row stored in that locale, and updateSql_3 sets only non-locale columns
	 * by key and version.
	 */
	protected void composeUpdateSql() {
		SQL sql = new SQL();
		sql.UPDATE(myTable.name2);
		for (Entry<Field, MyColumn> kv : myColumnMap.entrySet()) {
			MyColumn myColumn = kv.getValue();
			if (myColumn.canUpdate) {
				if (isEmpty(myColumn.autoSql)) {
					sql.SET(myColumn.name2 + " = ?");
				} else {
					sql.SET(myColumn.name2 + " = " + myColumn.autoSql);
				}
			}
		}
		for (Field field : pkFields) {
			MyColumn myColumn = myColumnMap.get(field);
			sql.WHERE(myColumn.name2 + " = ?");
		}
		for (Field field : versionFields) {
			MyColumn myColumn = myColumnMap.get(field);
			sql.WHERE(myColumn.name2 + " = ?");
		}
		this.updateSql_1 = sql.toString();

		if (!isEmpty(myTable.refLocaleTableName2) && (localeKeyFields.size() != 0)) {
			sql = new SQL();
			sql.UPDATE(myTable.name2);
			for (Entry<Field, MyColumn> kv : myColumnMap.entrySet()) {
				MyColumn myColumn = kv.getValue();
				if (myColumn.canUpdate) {
					if (isEmpty(myColumn.autoSql)) {
						sql.SET(myColumn.name2 + " = ?");
					} else {
						sql.SET(myColumn.name2 + " = " + myColumn.autoSql);
					}
				}
			}
			for (Field field : pkFields) {
				MyColumn myColumn = myColumnMap.get(field);
				sql.WHERE(myColumn.name2 + " = ?");
			}
			for (Field field : localeKeyFields) {
				MyColumn myColumn = myColumnMap.get(field);
				sql.WHERE(myColumn.name2 + " = ?");
			}
			for (Field field : versionFields) {
				MyColumn myColumn = myColumnMap.get(field);
				sql.WHERE(myColumn.name2 + " = ?");
			}
			this.updateSql_2 = sql.toString();

			sql = new SQL();
			sql.UPDATE(myTable.name2);
			for (Entry<Field, MyColumn> kv : myColumnMap.entrySet()) {
				MyColumn myColumn = kv.getValue();
				if (myColumn.canUpdate && !myColumn.isLocaleKey && !myColumn.isLocaleItem) {
					if (isEmpty(myColumn.autoSql)) {
						sql.SET(myColumn.name2 + " = ?");
					} else {
						sql.SET(myColumn.name2 + " = " + myColumn.autoSql);
					}
				}
			}
			for (Field field : pkFields) {
				MyColumn myColumn = myColumnMap.get(field);
				sql.WHERE(myColumn.name2 + " = ?");
			}
			for (Field field : versionFields) {
				MyColumn myColumn = myColumnMap.get(field);
				sql.WHERE(myColumn.name2 + " = ?");
			}
			this.updateSql_3 = sql.toString();
		}
	}

	/**
	 * Not built when a view is configured, so find then returns the view row without locale
	 * overlay. Otherwise it selects key, locale keys and locale items, aliased to field names,
	 * from the locale table for one key and locale.
	 */
	protected void composeSelectLocaleSql() {
		if (!isEmpty(myTable.refViewName2)) {
			return;
		}
		if (!isEmpty(myTable.refLocaleTableName2) && (localeKeyFields.size() != 0)) {
			SQL sql = new SQL();
			for (Field field : pkFields) {
				MyColumn myColumn = myColumnMap.get(field);
				sql.SELECT(myColumn.name2 + " AS " + field.getName());
			}
			for (Field field : localeKeyFields) {
				MyColumn myColumn = myColumnMap.get(field);
				sql.SELECT(myColumn.name2 + " AS " + field.getName());
			}
			for (Entry<Field, MyColumn> kv : myColumnMap.entrySet()) {
				MyColumn myColumn = kv.getValue();
				if (myColumn.isLocaleItem) {
					sql.SELECT(myColumn.name2 + " AS " + kv.getKey().getName());
				}
			}
			sql.FROM(myTable.refLocaleTableName2);
			for (Field field : pkFields) {
				MyColumn myColumn = myColumnMap.get(field);
				sql.WHERE(myColumn.name2 + " = ?");
			}
			for (Field field : localeKeyFields) {
				MyColumn myColumn = myColumnMap.get(field);
				sql.WHERE(myColumn.name2 + " = ?");
			}
			this.selectLocaleSql = sql.toString();
		}
	}

	/**
	 * The column order here, keys, locale keys, then locale items in map order, is the binding
	 * order that insert and update follow.
	 */
	protected void composeInsertLocaleSql() {
		if (!isEmpty(myTable.refLocaleTableName2) && (localeKeyFields.size() != 0)) {
			SQL sql = new SQL();
			sql.INSERT_INTO(myTable.refLocaleTableName2);
			for (Field field : pkFields) {
				MyColumn myColumn = myColumnMap.get(field);
				sql.VALUES(myColumn.name2, "?");
			}
			for (Field field : localeKeyFields) {
				MyColumn myColumn = myColumnMap.get(field);
				sql.VALUES(myColumn.name2, "?");
			}
			for (Entry<Field, MyColumn> kv : myColumnMap.entrySet()) {
				MyColumn myColumn = kv.getValue();
				if (myColumn.isLocaleItem) {
					sql.VALUES(myColumn.name2, "?");
				}
			}
			this.insertLocaleSql = sql.toString();
		}
	}

	/**
	 * Built only for physical deletes; its WHERE holds key columns only, so one statement removes
	 * every locale of a key.
	 */
	protected void composeDeleteLocaleSql() {
		if (!isEmpty(myTable.refLocaleTableName2) && (localeKeyFields.size() != 0)) {
			if (logicalDeleteFields.size() > 0) {
				return;
			}
			SQL sql = new SQL();
			sql.DELETE_FROM(myTable.refLocaleTableName2);
			for (Field field : pkFields) {
				MyColumn myColumn = myColumnMap.get(field);
				sql.WHERE(myColumn.name2 + " = ?");
			}
			this.deleteLocaleSql = sql.toString();
		}
	}

	/**
	 * Sets the locale items for one key and locale; update inserts a locale row when this matches
	 * nothing.
	 */
	protected void composeUpdateLocaleSql() {
		if (!isEmpty(myTable.refLocaleTableName2) && (localeKeyFields.size() != 0)) {
			SQL sql = new SQL();
			sql.UPDATE(myTable.refLocaleTableName2);
			for (Entry<Field, MyColumn> kv : myColumnMap.entrySet()) {
				MyColumn myColumn = kv.getValue();
				if (myColumn.isLocaleItem) {
					sql.SET(myColumn.name2 + " = ?");
				}
			}
			for (Field field : pkFields) {
				MyColumn myColumn = myColumnMap.get(field);
				sql.WHERE(myColumn.name2 + " = ?");
			}
			for (Field field : localeKeyFields) {
				MyColumn myColumn = myColumnMap.get(field);
				sql.WHERE(myColumn.name2 + " = ?");
			}
			this.updateLocaleSql = sql.toString();
		}
	}

	/**
	 * Builds an INSERT ... SELECT that copies a main-table row into the history table. The INSERT
	 * part is rendered with placeholders and cut at its VALUES clause, keeping the column list.
	 * The SELECT supplies OP_AT from the database clock, three placeholders for OP_TYPE, OP_AS and
	 * OP_BY, and every mapped column in map order, filtered by key. insertHisSql_2 keeps the text
	 * through WHERE and its space, dropping the parenthesis the builder opens, so the free methods
	 * append their own conditions.
	 */
	protected void composeInsertHisSql() {
		if (isEmpty(myTable.refHisTableName2)) {
			return;
		}

		SQL sql = new SQL();
		sql.INSERT_INTO(myTable.refHisTableName2);
		for (String clm : FIX_COLUMNS_IN_HIS) {
			sql.VALUES(clm, "?");
		}
		for (Entry<Field, MyColumn> kv : myColumnMap.entrySet()) {
			MyColumn myColumn = kv.getValue();
			if (!myColumn.ignore) {
				sql.VALUES(myColumn.name2, "?");
			}
		}
		String insertPart = sql.toString();
		insertPart = insertPart.substring(0, insertPart.indexOf("VALUES ("));

		sql = new SQL();
		for (String clm : FIX_COLUMNS_IN_HIS) {
			// Only OP_AT matches the suffix of OP_AT_AUTO_SQL, so it is the one column filled by
			// SQL; the other three become ? placeholders, bound in order.
			if (OP_AT_AUTO_SQL.endsWith(clm)) {
				sql.SELECT(OP_AT_AUTO_SQL);
			} else {
				sql.SELECT("? AS " + clm);
			}
		}
		for (Entry<Field, MyColumn> kv : myColumnMap.entrySet()) {
			MyColumn myColumn = kv.getValue();
			if (!myColumn.ignore) {
				sql.SELECT(myColumn.name2);
			}
		}
		sql.FROM(myTable.name2);
		for (Field field : pkFields) {
			MyColumn myColumn = myColumnMap.get(field);
			sql.WHERE(myColumn.name2 + " = ?");
		}
		String selectPart = sql.toString();

		insertHisSql_1 = insertPart + selectPart;
		insertHisSql_2 = insertHisSql_1.substring(0, insertHisSql_1.indexOf("WHERE (") + 6);
	}

	/**
	 * Null and whitespace-only strings count as empty.
	 */
	protected boolean isEmpty(String str) {
		return str == null || str.trim().isEmpty();
	}

	protected List<Field> parseFields(Class<E> clazz) {
		List<Field> retFieldList = new ArrayList<Field>();

		Class<?> cls = clazz;
		while (cls != null) {
			retFieldList.addAll(Arrays.asList(cls.getDeclaredFields()));
			cls = cls.getSuperclass();
		}
		retFieldList.removeIf(f -> "serialVersionUID".equals(f.getName()));

		return retFieldList;
	}

	/**
	 * Returns the name unchanged; every name2 passes through here, so a subclass can override it
	 * to change how table and column names appear in SQL.
	 */
	protected String formatDbObjectName(String dbObjectName) {
		return dbObjectName;
	}

	/**
	 * SqlSessionUtils returns the session bound to the current Spring transaction when there is
	 * one, so work done here joins that transaction.
	 */
	protected SqlSession getSqlSession() {
		SqlSession sqlSession =
				SqlSessionUtils.getSqlSession(sqlSessionTemplate.getSqlSessionFactory(), sqlSessionTemplate.getExecutorType(),
						sqlSessionTemplate.getPersistenceExceptionTranslator());

		if (log.isDebugEnabled()) {
			SqlUtil.logSession(sqlSession);
		}

		return sqlSession;
	}

	/**
	 * Outside a Spring transaction the session is force-committed here; inside one the commit is
	 * left to the transaction. A commit failure is translated to a Spring DataAccessException when
	 * the template's translator can, then wrapped in EntityCrudException. The session is released
	 * in every case.
	 */
	protected void closeSqlSession(SqlSession sqlSession) {
		try {
			if (!SqlSessionUtils.isSqlSessionTransactional(sqlSession, sqlSessionTemplate.getSqlSessionFactory())) {
				sqlSession.commit(true);
			}
		} catch (Throwable t) {
			Throwable o = ExceptionUtil.unwrapThrowable(t);
			if (sqlSessionTemplate.getPersistenceExceptionTranslator() != null && (o instanceof PersistenceException)) {
				DataAccessException e = sqlSessionTemplate.getPersistenceExceptionTranslator().translateExceptionIfPossible((PersistenceException) o);
				if (e != null) {
					o = e;
				}
			}

			log.error("closeSqlSession error: " + o);
			throw new EntityCrudException(o);
		} finally {
			SqlSessionUtils.closeSqlSession(sqlSession, sqlSessionTemplate.getSqlSessionFactory());
		}
	}

	/**
	 * Computes the value a version column takes next from the field's declared type. Time types
	 * get the current time, String gets it formatted as yyMMddHHmmssSSS (15 digits), and UUID a
	 * random one. Any other type is treated as a number: the current value plus 1 through a
	 * double, or 0 when null, returned as Integer, BigInteger or else Long. Example: Integer 7
	 * gives 8.
	 */
	protected Object getNextVersion(Object currVersion, Type type) {
		if (type.equals(Date.class)) {
			return new Date();
		} else if (type.equals(java.sql.Date.class)) {
			return new java.sql.Date(new Date().getTime());
		} else if (type.equals(Time.class)) {
			return new Time(new Date().getTime());
		} else if (type.equals(Timestamp.class)) {
			return new Timestamp(new Date().getTime());
		} else if (type.equals(String.class)) {
			return new SimpleDateFormat("yyMMddHHmmssSSS").format(new Date());
		} else if (type.equals(UUID.class)) {
			return UUID.randomUUID();
		} else {
			Double nextVersion = 0d;

			if (currVersion != null) {
				nextVersion = Double.parseDouble(currVersion.toString()) + 1;
			}

			if (type.equals(Integer.class) || type.equals(int.class)) {
				return nextVersion.intValue();
			} else if (type.equals(BigInteger.class)) {
				return BigInteger.valueOf(nextVersion.longValue());
			} else {
				return nextVersion.longValue();
			}
		}
	}

	/**
	 * When checking is on, any count below 1 other than SUCCESS_NO_INFO throws, since 0 means the
	 * key or version no longer matched. Before throwing it clears the cache if an earlier row in
	 * the call already changed, because those statements have already run.
	 */
	protected void checkAffectedRowNum(boolean checkAffectedRowNum, int affectedRowNum, int entityIndex, boolean hasRowAffected) {
		if (checkAffectedRowNum) {
			if (affectedRowNum < 1 && affectedRowNum != Statement.SUCCESS_NO_INFO) {
				if (hasRowAffected && config.isCacheEnabled() && config.hasCache(myTable.cacheNamespace)) {
					config.getCache(myTable.cacheNamespace).clear();
				}

				log.error("entity[" + entityIndex + "] has affected rows: " + affectedRowNum);
				throw new EntityCrudException(MessageUtil.getMessage("main.process.lock"), true);
			}
		}
	}

}
