/*
 * Generates and runs the insert, read, update and delete SQL for one entity class against its
 * mapped table, an optional locale side table and an optional history table. The constructor reads
 * the entity's annotations and the database metadata once, through parseTableMap and then
 * parseColumnMap, and then composes every fixed SQL string into fields. Those strings, myColumnMap
 * and the key, locale-key, version and logical-delete field lists are the state that all later
 * calls share. Each public operation opens a SqlSession and binds values by reflection, walking
 * myColumnMap in the same order that was used to compose the SQL. It runs rows in batches of
 * config.getUpdateBatchSize(), copies history and locale rows, clears the table's cache when a row
 * changed, and closes the session in finally.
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
 * 面向实体的CRUD处理的基类。
 * @param <E> 实体类型
 */
public class EntityCrudHandler<E> {

    protected static Log log = LogFactory.getLog(EntityCrudHandler.class);
    
    /* 默认的行处理器 */
    private static RowProcessor rowProcessor = new BasicRowProcessor(new BeanProcessor());
    /* 历史表的固定列名 */
    private static final String[] FIX_COLUMNS_IN_HIS = {"OP_AT", "OP_TYPE", "OP_AS", "OP_BY"};
    /**
     * Select-list item that fills the OP_AT history column from the database clock with six
     * fractional digits. composeInsertHisSql picks it for the column whose name this text ends
     * with, so the alias must stay equal to that column name.
     */
    private static final String OP_AT_AUTO_SQL = "now(6) AS OP_AT";
    /**
     * Reads the database time with three fractional digits under the NOWTIME alias. Both
     * updateFree methods read it back through a ScalarHandler on that alias to stamp version
     * columns that carry autoSql.
     */
    private static final String SELECT_NOW_SQL = "select now(3) AS NOWTIME";
    
    /** 实体类型 */
    protected Class<E> entityClass;
    /** 实体类型的名称 */
    protected String entityClassName;
    /** MyBatis的查询器 */
    protected SqlSessionTemplate sqlSessionTemplate;
    /** MyBatis的配置信息 */
    protected MyConfiguration config;
    /** SQL执行工具 */
    protected MyQueryRunner queryRunner;
    /** 表映射的实体属性 */
    protected MyTable myTable = new MyTable();
    /** 列映射的实体属性 */
    protected Map<Field, MyColumn> myColumnMap = new HashMap<>();
    /** 主键字段属性 */
    protected List<Field> pkFields = new ArrayList<>();
    /** 国际化参照主键字段属性 */
    protected List<Field> localeKeyFields = new ArrayList<>();
    /** 逻辑删除字段属性 */
    protected List<Field> logicalDeleteFields = new ArrayList<>();
    /** 版本字段属性 */
    protected List<Field> versionFields = new ArrayList<>();
    
    // SQL keys
    /** 按主键取得数据的SQL */
    protected String selectSql;
    /** 插入SQL */
    protected String insertSql;
    /** 删除SQL */
    protected String deleteSql;
    /** 更新SQL1 */
    protected String updateSql_1;
    /** 更新SQL2 */
    protected String updateSql_2;
    /** 更新SQL3 */
    protected String updateSql_3;
    /** 按参照主键取得数据的SQL */
    protected String selectLocaleSql;
    /** 插入参照SQL */
    protected String insertLocaleSql;
    /** 删除参照SQL */
    protected String deleteLocaleSql;
    /** 更新参照SQL */
    protected String updateLocaleSql;
    /** 插入记录到历史1 */
    protected String insertHisSql_1;
    /** 插入记录到历史2 */
    protected String insertHisSql_2;

    /**
     * 构造方法。
     * @param clazz 实体类型
     * @param sqlSessionTemplate 数据库连接
     * @param config MyBatis的配置信息
     * @throws EntityCrudException
     * @throws BaseException
     */
    public EntityCrudHandler(Class<E> clazz, SqlSessionTemplate sqlSessionTemplate,
            MyConfiguration config) {
        // These fields are assigned before any parsing, because parseTableMap, parseColumnMap and
        // the compose steps read entityClass, config and sqlSessionTemplate.
        this.entityClass = clazz;
        this.entityClassName = clazz.getSimpleName();
        this.sqlSessionTemplate = sqlSessionTemplate;
        this.config = config;
        this.queryRunner = new MyQueryRunner(config);
        
        // 解析实体中的注解
        SqlSession sqlSession = getSqlSession();
        try {
            // Metadata is taken from the session's own connection. The finally block below closes
            // that session whether the mapping succeeds or fails.
            DatabaseMetaData dbmd = sqlSession.getConnection().getMetaData();
            // Table mapping must run first. parseColumnMap queries myTable.name and
            // myTable.refLocaleTableName, and parseTableMap is what fills them in.
            parseTableMap(dbmd);
            log.info("entity mapping result:");
            log.info(MessageFormat.format("{0}: @Table'{'name=\"{1}\", cacheNamespace=\"{2}\", "
                    + "refViewName=\"{3}\", refHisTableName=\"{4}\", refLocaleTableName=\"{5}\"'}' ",
                    entityClassName, myTable.name, myTable.cacheNamespace, myTable.refViewName,
                    myTable.refHisTableName, myTable.refLocaleTableName));
            // Column mapping fills myColumnMap and the pkFields, localeKeyFields, versionFields
            // and logicalDeleteFields lists. Every compose step below reads only that mapping.
            parseColumnMap(dbmd, sqlSession);
            
            // 按主键取得数据的SQL处理
            composeSelectSql();
            // The compose steps do not read one another's results; each writes only its own SQL
            // field. The locale and history SQL fields stay null when the table they need is not
            // mapped, and the CRUD methods test for that null to skip those steps.
            log.info("selectSql: " + selectSql);
            
            // 插入SQL处理
            composeInsertSql();
            log.info("insertSql: " + insertSql);
            
            // 删除SQL处理
            composeDeleteSql();
            log.info("deleteSql: " + deleteSql);
            
            // 更新SQL处理
            composeUpdateSql();
            log.info("updateSql_1: " + updateSql_1);
            log.info("updateSql_2: " + updateSql_2);
            log.info("updateSql_3: " + updateSql_3);
            
            // 按参照主键取得数据的SQL处理
            composeSelectLocaleSql();
            log.info("selectLocaleSql: " + selectLocaleSql);
            
            // 插入参照SQL处理
            composeInsertLocaleSql();
            log.info("insertLocaleSql: " + insertLocaleSql);
            
            // 删除参照SQL处理
            composeDeleteLocaleSql();
            log.info("deleteLocaleSql: " + deleteLocaleSql);

            // 更新参照SQL处理
            composeUpdateLocaleSql();
            log.info("updateLocaleSql: " + updateLocaleSql);
            
            // 插入记录到历史SQL处理
            composeInsertHisSql();
            log.info("insertHisSql_1: " + insertHisSql_1);
            log.info("insertHisSql_2: " + insertHisSql_2);
            
        } catch (EntityCrudException e) {
            // A mapping error ends construction, so no handler exists for an entity whose table,
            // columns or primary key could not be resolved.
            log.error(entityClassName + " mapping error: " + e); // 不要堆栈输出为正常输出
            if (e instanceof BaseException) {
                throw e;
            } else {
                throw new EntityCrudException(e);
            }
        } catch (Exception e) {
            // Any other failure, such as an SQLException from the metadata calls or a JSON parse
            // error on autoSql, is rethrown as is when it is a BaseException. Otherwise it is
            // wrapped in the unchecked EntityCrudException, so the constructor declares no checked
            // exceptions.
            log.error(entityClassName + " mapping error: " + e); // 不要堆栈输出为正常输出
            if (e instanceof BaseException) {
                throw (BaseException) e;
            } else {
                throw new EntityCrudException(e);
            }
        } finally {
            // A failure while closing or committing the setup session is swallowed here, so it
            // cannot replace the outcome of the mapping.
            try {
                closeSqlSession(sqlSession);
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * 以主键查询数据。如存在逻辑删除字段，同时筛选逻辑删除的数据。<br>
     * 如参照主键的值与国际化主表的参照主键的值不同，按参照主键值查询参照表的同时，<br>
     * 将国际化主表@Column中isLocaleItem=true的字段进行置换。<br>
     * @param entity 包含主键（及参照主键）的实体类
     * @return 实体类，null代表不存在
     */
    public E find(E entity) {
        SqlSession sqlSession = getSqlSession();
        try {
            // The row is mapped into the argument's runtime class with the shared
            // BasicRowProcessor/BeanProcessor. selectSql aliases every column to its field name so
            // the bean processor can match the two. The handler returns null when no row comes
            // back.
            BeanHandler handler = new BeanHandler(entity.getClass(), rowProcessor);
            // Parameters must follow the order of selectSql: the primary key values first, then
            // one delete flag per logical-delete field for its '<> ?' condition. For example a key
            // of 5 and a flag of "1" bind as [5, "1"], which finds the row only when its flag is
            // null or differs from "1".
            List<Object> params = new ArrayList<>();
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
            E mainEntity = (E) queryRunner.query(sqlSession.getConnection(), selectSql, handler,
                    params.toArray());
            if (log.isDebugEnabled()) {
                log.debug("<==      Total: " + (mainEntity == null ? 0 : 1));
            }
            
            // The lookup ends here when there is no row, or when there is no locale table to
            // consult. selectLocaleSql stays null when a reference view is set or when no locale
            // table or locale key is mapped.
            if (mainEntity == null || selectLocaleSql == null) {
                return mainEntity;
            }
            
            // 如参照主键值不同，再从参照表中查询数据
            boolean sameLocaleKey = true;
            // The requested locale key is compared with the one stored in the main row. A null
            // requested value returns the main row at once, and the main row is also kept when
            // every locale key matches. For example, a request for "en" on a row stored as "ja"
            // falls through to the locale table lookup.
            for (Field field : localeKeyFields){
                if (field.get(entity) == null) {
                    return mainEntity;
                } else if (field.get(entity).equals(field.get(mainEntity))) {
                    continue;
                } else {
                    sameLocaleKey = false;
                    break;
                }
            }
            if (sameLocaleKey) {
                return mainEntity;
            }
            // 从参照表查询数据
            params = new ArrayList<>();
            // The locale lookup binds the primary key values and then the requested locale key
            // values, the same order as the WHERE clause of selectLocaleSql.
            for (Field field : pkFields) {
                params.add(field.get(entity));
            }
            for (Field field : localeKeyFields) {
                params.add(field.get(entity));
            }
            if (log.isDebugEnabled()) {
                log.debug("==>  Preparing: " + selectLocaleSql);
            }
            E refEntity = (E) queryRunner.query(sqlSession.getConnection(), selectLocaleSql, handler,
                    params.toArray());
            if (log.isDebugEnabled()) {
                log.debug("<==      Total: " + (refEntity == null ? 0 : 1));
            }
            // When the locale table has no row for the requested key, the main-table values are
            // returned unchanged, still carrying the main row's own locale key.
            if (refEntity == null) {
                return mainEntity;
            }
            // 将参照数据中国际化字段写入到主数据
            for (Field field : localeKeyFields) {
                // Only the locale key and the isLocaleItem fields are copied from the locale row
                // into the main row; every other field keeps its main-table value.
                field.set(mainEntity, field.get(refEntity));
            }
            for (Map.Entry<Field, MyColumn> kv : myColumnMap.entrySet()) {
                Field field = kv.getKey();
                MyColumn myColumn =  kv.getValue();
                if (myColumn.isLocaleItem) {
                    field.set(mainEntity, field.get(refEntity));
                }
            }
            return mainEntity;
            
        } catch (Exception e) {
            // Reflection errors from Field.get and Field.set end up here along with SQL errors.
            // Each is logged as one line and rethrown as EntityCrudException unless it is already
            // a BaseException. The same pattern closes every public method.
            log.error(entityClassName + " find error: " + e); // 不要堆栈输出为正常输出
            if (e instanceof BaseException) {
                throw (BaseException) e;
            } else {
                throw new EntityCrudException(e);
            }
        } finally {
            // Closing also commits when the session is not bound to a Spring-managed transaction;
            // see closeSqlSession.
            closeSqlSession(sqlSession);
        }
    }
    
    /**
     * 插入数据。<br>
     * 插入前自动设置版本。<br>
     * 存在国际化参照表时，同时插入到参照表。<br>
     * @param checkAffectedRowNum 是否校验操作影响行数
     * @param entitis 实体集合
     * @return 每个实体的影响行数
     */
    public int[] insert(boolean checkAffectedRowNum, Object... entitis) {
        SqlSession sqlSession = getSqlSession();
        try {
            // hasRowAffected turns true at the first count above zero or equal to -2, which is the
            // JDBC value for a batch statement that succeeded without reporting a count. When it
            // stays false, the method returns before clearing the cache or writing locale rows.
            boolean hasRowAffected = false;
            // mainRows holds one count per input entity in input order and is the return value.
            // Slots of entities whose batch never ran stay 0.
            int[] mainRows = new int[entitis.length];
            List<Object[]> mainParams = new ArrayList<>();
            List<Object[]> hisParams = new ArrayList<>();
            // History is written only when a history table is mapped; composeInsertHisSql leaves
            // insertHisSql_1 null when there is none.
            boolean toInsertHistory = ! StringUtil.isEmpty(insertHisSql_1);
            for (int i = 0; i < entitis.length; i++) {
                Object entity = entitis[i];
                // 校验类型是否一致
                if (! entityClass.equals(entity.getClass())) {
                    // Only the exact mapped class is accepted. The test is Class equality, so an
                    // instance of a subclass fails too, as does a null entity, which fails with a
                    // NullPointerException that is then wrapped.
                    throw new EntityCrudException("type mismatch.");
                }
                // 准备参数
                List<Object> params = new ArrayList<>();
                // Values are collected in myColumnMap iteration order. Columns that cannot be
                // inserted, or that take an autoSql expression, are skipped, which is the same
                // filter composeInsertSql used to build the VALUES list. Changing either side
                // alone breaks the positional binding.
                for (Map.Entry<Field, MyColumn> kv : myColumnMap.entrySet()) {
                    Field field = kv.getKey();
                    MyColumn myColumn = kv.getValue();
                    if (myColumn.canInsert && isEmpty(myColumn.autoSql)) {
                        // 版本字段
                        if (myColumn.isVersion) {
                            // On insert a version column is not read from the entity.
                            // getNextVersion(null, ...) gives 0 for numeric types, and the current
                            // time, a time string or a random UUID for the other supported types.
                            params.add(getNextVersion(null, field.getGenericType()));
                        } else {
                            Object v = field.get(entity);
                            params.add(v);
                        }
                    }
                }
                mainParams.add(params.toArray());
                // insertHisSql_1 copies the row from the main table after the insert, so this
                // needs only the operation type, the two BaseDao operator values for the OP_AS and
                // OP_BY placeholders, and the primary key.
                if (toInsertHistory) {
                    List<Object> hisCondParams = new ArrayList<>();
                    hisCondParams.add("insert");
                    hisCondParams.add(BaseDao.getOpAs());
                    hisCondParams.add(BaseDao.getOpBy());
                    for (Field field : pkFields) {
                        Object v = field.get(entity);
                        hisCondParams.add(v);
                    }
                    hisParams.add(hisCondParams.toArray());
                }
                
                // A batch is flushed when the 1-based index reaches a multiple of the batch size,
                // or at the last entity. For example, with a batch size of 100 and 250 entities,
                // flushes happen after entities 100, 200 and 250.
                if ((i + 1) % config.getUpdateBatchSize() == 0 || (i + 1) == entitis.length) {
                    // 执行插入
                    if (log.isDebugEnabled()) {
                        log.debug("==>  Preparing: " + insertSql);
                    }
                    int[] rows = null;
                    // A single pending row runs as a plain update instead of a one-element batch.
                    // In both cases rows holds one count per pending entity, in the order they
                    // were added.
                    if (mainParams.size() == 1) {
                        rows = new int[1];
                        rows[0] = queryRunner.update(sqlSession.getConnection(), insertSql,
                                mainParams.get(0));
                    } else {
                        rows = queryRunner.batch(sqlSession.getConnection(), insertSql,
                                mainParams.toArray(new Object[0][0]));
                    }
                    mainParams.clear();
                    if (log.isDebugEnabled()) {
                        log.debug("<==   Affected: " + Arrays.toString(rows));
                    }
                    // 插入记录到历史
                    if (toInsertHistory) {
                        // History is copied only after the insert has run, so that the new rows
                        // exist to be selected from the main table.
                        if (hisParams.size() == 1) {
                            queryRunner.update(sqlSession.getConnection(), insertHisSql_1,
                                    hisParams.get(0));
                        } else {
                            queryRunner.batch(sqlSession.getConnection(), insertHisSql_1,
                                    hisParams.toArray(new Object[0][0]));
                        }
                        hisParams.clear();
                    }
                    // Counts are written back by position. The batch covers the last rows.length
                    // entities ending at i, so entry j belongs to index i + 1 - rows.length + j.
                    // For example, i = 249 with a 50-row batch puts j = 0 at index 200.
                    for (int j = 0; j < rows.length; j++) {
                        int row = rows[j];
                        mainRows[i + 1 - rows.length + j] = row;
                        // 操作行数校验
                        hasRowAffected = hasRowAffected || (row > 0 || row == -2);
                        // With checking on, the first entity whose count is below one and not -2
                        // throws, after the earlier batches in this call have already run on the
                        // session.
                        checkAffectedRowNum(checkAffectedRowNum, row, i + 1 - rows.length + j,
                                hasRowAffected);
                    }
                }
            }
            // When nothing was inserted, the cache is kept and no locale rows are written.
            if (! hasRowAffected) {
                return mainRows;
            }
            
            // 有数据更新的场合，清空缓存
            if (config.isCacheEnabled() && config.hasCache(myTable.cacheNamespace)) {
                // The whole cache namespace of the table is cleared, not just the entries for the
                // changed keys.
                config.getCache(myTable.cacheNamespace).clear();
            }
            
            // 无国际化主表，返回插入结果
            if (insertLocaleSql == null) {
                // insertLocaleSql is null when no locale table or no locale key is mapped; in that
                // case only the main rows are written.
                return mainRows;
            }
            
            // 参照表操作

            int ii = 0;
            // ii counts the pending locale rows. Entities whose main insert reported 0 are
            // skipped, so a locale row is only written next to an inserted main row.
            List<Object[]> refParams = new ArrayList<>();
            for (int i = 0; i < entitis.length; i++) {
                if (mainRows[i] == 0) {
                    continue;
                }
                Object entity = entitis[i];
                // Parameters follow the column order of composeInsertLocaleSql: the primary keys,
                // then the locale keys, then the isLocaleItem fields in map iteration order.
                List<Object> params = new ArrayList<>();
                for (Field field : pkFields) {
                    params.add(field.get(entity));
                }
                for (Field field : localeKeyFields) {
                    params.add(field.get(entity));
                }
                for (Map.Entry<Field, MyColumn> kv : myColumnMap.entrySet()) {
                    Field field = kv.getKey();
                    MyColumn myColumn = kv.getValue();
                    if (myColumn.isLocaleItem) {
                        params.add(field.get(entity));
                    }
                }
                refParams.add(params.toArray());
                ii++;
                
                // This flush also fires at the last entity and resets ii. The trailing ii > 0
                // block therefore runs only when the last entity was itself skipped while rows
                // were still pending.
                if (ii % config.getUpdateBatchSize() == 0 || (i + 1) == entitis.length) {
                    // 执行参照表插入
                    if (log.isDebugEnabled()) {
                        log.debug("==>  Preparing: " + insertLocaleSql);
                    }
                    queryRunner.batch(sqlSession.getConnection(), insertLocaleSql,
                            refParams.toArray(new Object[0][0]));
                    refParams.clear();
                    ii = 0;
                }
            }
            // Writes the locale rows left pending when the final entity was skipped, as described
            // above.
            if (ii > 0) {
                // 执行参照表插入
                if (log.isDebugEnabled()) {
                    log.debug("==>  Preparing: " + insertLocaleSql);
                }
                queryRunner.batch(sqlSession.getConnection(), insertLocaleSql,
                        refParams.toArray(new Object[0][0]));
                refParams.clear();
            }
            return mainRows;
            
        } catch (Exception e) {
            log.error(entityClassName + " insert error: " + e); // 不要堆栈输出为正常输出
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
     * 按主键删除数据。被删数据如存在国际化参照表中的对应数据，一起删除。<br>
     * 根据存在逻辑删除字段的情况，按物理删除和逻辑删除两种方式分别处理。<br>
     * 如为逻辑删除，根据设定更新逻辑删除字段，并根据情况更新版本字段。<br>
     * @param checkAffectedRowNum 是否校验操作影响行数
     * @param entitis 实体集合
     * @return 每个实体的影响行数
     */
    public int[] delete(boolean checkAffectedRowNum, Object... entitis) {
        SqlSession sqlSession = getSqlSession();
        try {
            boolean hasRowAffected = false;
            int[] mainRows = new int[entitis.length];
            List<Object[]> mainParams = new ArrayList<>();
            List<Object[]> hisParams = new ArrayList<>();
            boolean toInsertHistory = ! StringUtil.isEmpty(insertHisSql_1);
            for (int i = 0; i < entitis.length; i++) {
                Object entity = entitis[i];
                // 校验类型是否一致
                if (! entityClass.equals(entity.getClass())) {
                    throw new EntityCrudException("type mismatch.");
                }
                List<Object> params = new ArrayList<>();
                List<Object> hisCondParams = new ArrayList<>();
                // 如存在逻辑删除字段，需要对逻辑删除的相关字段进行准备
                if (logicalDeleteFields.size() > 0) {
                    // With logical-delete fields, deleteSql is an UPDATE. Its SET list has one '?'
                    // per delete flag and then one '?' per version field without autoSql, and
                    // these values come before the WHERE values.
                    for (Field field : logicalDeleteFields) {
                        String deleteFlag = myColumnMap.get(field).deleteFlag;
                        params.add(deleteFlag);
                    }
                    // 逻辑删除，根据情况更新版本字段
                    for (Field field : versionFields) {
                        MyColumn myColumn = myColumnMap.get(field);
                        if (isEmpty(myColumn.autoSql)) {
                            // The next version is worked out from the entity's current value. For
                            // example, a Long version of 7 becomes 8, written together with the
                            // delete flag.
                            Object newVer = getNextVersion(field.get(entity), field.getGenericType());
                            params.add(newVer);
                        }
                    }
                }
                if (toInsertHistory) {
                    hisCondParams.add("delete");
                    hisCondParams.add(BaseDao.getOpAs());
                    hisCondParams.add(BaseDao.getOpBy());
                }
                // 主键条件设定
                for (Field field : pkFields) {
                    // The primary key values feed both the delete condition and the history copy.
                    // The version values bound after them are WHERE conditions only, so an entity
                    // holding an out-of-date version matches no row.
                    Object v = field.get(entity);
                    params.add(v);
                    if (toInsertHistory) {
                        hisCondParams.add(v);
                    }
                }
                // 版本条件设定
                for (Field field : versionFields) {
                    Object v = field.get(entity);
                    params.add(v);
                }
                mainParams.add(params.toArray());
                if (toInsertHistory) {
                    hisParams.add(hisCondParams.toArray());
                }
                
                // Uses the same flush rule and the same count mapping as insert.
                if ((i + 1) % config.getUpdateBatchSize() == 0 || (i + 1) == entitis.length) {
                    // 插入记录到历史
                    if (toInsertHistory) {
                        // Unlike insert, the history copy runs before the delete, while the row
                        // can still be selected by its key.
                        if (hisParams.size() == 1) {
                            queryRunner.update(sqlSession.getConnection(), insertHisSql_1,
                                    hisParams.get(0));
                        } else {
                            queryRunner.batch(sqlSession.getConnection(), insertHisSql_1,
                                    hisParams.toArray(new Object[0][0]));
                        }
                        hisParams.clear();
                    }
                    // 执行删除
                    if (log.isDebugEnabled()) {
                        log.debug("==>  Preparing: " + deleteSql);
                    }
                    int[] rows = null;
                    if (mainParams.size() == 1) {
                        rows = new int[1];
                        rows[0] = queryRunner.update(sqlSession.getConnection(), deleteSql, mainParams.get(0));
                    } else {
                        rows = queryRunner.batch(sqlSession.getConnection(), deleteSql,
                                mainParams.toArray(new Object[0][0]));
                    }
                    mainParams.clear();
                    if (log.isDebugEnabled()) {
                        log.debug("<==   Affected: " + Arrays.toString(rows));
                    }
                    for (int j = 0; j < rows.length; j++) {
                        int row = rows[j];
                        mainRows[i + 1 - rows.length + j] = row;
                        // 操作行数校验
                        hasRowAffected = hasRowAffected || (row > 0 || row == -2);
                        checkAffectedRowNum(checkAffectedRowNum, row, i + 1 - rows.length + j,
                                hasRowAffected);
                    }
                }
            }
            if (! hasRowAffected) {
                return mainRows;
            }
            // 有数据更新的场合，清空缓存
            if (config.isCacheEnabled() && config.hasCache(myTable.cacheNamespace)) {
                config.getCache(myTable.cacheNamespace).clear();
            }
            
            // 无国际化主表，返回删除结果
            if (deleteLocaleSql == null) {
                // deleteLocaleSql is null when there is no locale table or locale key, or when the
                // main table uses logical deletion. In that last case the logically deleted rows
                // keep their locale rows.
                return mainRows;
            }
            
            // 参照表操作

            int ii = 0;
            List<Object[]> refParams = new ArrayList<>();
            for (int i = 0; i < entitis.length; i++) {
                // Only entities whose main delete reported a nonzero count lose their locale rows.
                if (mainRows[i] == 0) {
                    continue;
                }
                Object entity = entitis[i];
                List<Object> params = new ArrayList<>();
                // The locale delete binds the primary key alone, so it removes every locale
                // variant of the row, whatever its locale key.
                for (Field field : pkFields) {
                    params.add(field.get(entity));
                }
                refParams.add(params.toArray());
                ii++;
                
                if (ii % config.getUpdateBatchSize() == 0 || (i + 1) == entitis.length) {
                    // 执行参照表删除
                    if (log.isDebugEnabled()) {
                        log.debug("==>  Preparing: " + deleteLocaleSql);
                    }
                    queryRunner.batch(sqlSession.getConnection(), deleteLocaleSql,
                            refParams.toArray(new Object[0][0]));
                    refParams.clear();
                    ii = 0;
                }
            }
            if (ii > 0) {
                // 执行参照表删除
                if (log.isDebugEnabled()) {
                    log.debug("==>  Preparing: " + deleteLocaleSql);
                }
                queryRunner.batch(sqlSession.getConnection(), deleteLocaleSql,
                        refParams.toArray(new Object[0][0]));
                refParams.clear();
            }
            return mainRows;
            
        } catch (Exception e) {
            log.error(entityClassName + " delete error: " + e); // 不要堆栈输出为正常输出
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
     * 自由删除。按指定的条件属性或列物理删除主表数据。<br>
     * 此方法只执行SQL删除，不对国际化参照表做任何操作。<br>
     * @param checkAffectedRowNum 是否校验操作影响行数
     * @param entity 包含条件的实体类
     * @param whereColumns 条件属性名或列名（不分大小写），无顺序要求。未能映射的名称将报错
     * @return 操作影响行数
     */
    public int deleteFree(boolean checkAffectedRowNum, Object entity, String... whereColumns) {
        // 校验类型是否一致
        if (! entityClass.equals(entity.getClass())) {
            // The type is checked before a session is opened, so a mismatch does not take a
            // connection.
            throw new EntityCrudException("type mismatch.");
        }
        SqlSession sqlSession = getSqlSession();
        try {
            List<Object> hisCondParams = new ArrayList<>();
            StringBuilder hisSql = new StringBuilder();
            // insertHisSql_2 ends just after the WHERE keyword of the history select. The
            // conditions built below are appended to it, so the history copy selects the same rows
            // the delete removes.
            boolean toInsertHistory = ! StringUtil.isEmpty(insertHisSql_2);
            if (toInsertHistory) {
                hisSql.append(insertHisSql_2);
                hisCondParams.add("delete");
                hisCondParams.add(BaseDao.getOpAs());
                hisCondParams.add(BaseDao.getOpBy());
            }
            boolean isFirst = true;
            List<Object> params = new ArrayList<>();
            SQL sql = new SQL();
            sql.DELETE_FROM(myTable.name2);
            // 准备条件
            List<String> upClmList = new ArrayList<>();
            // Requested names are upper-cased once. Each mapped column then removes its match,
            // trying the raw column name, the formatted name and the field name in turn, so a
            // caller may use any of the three.
            for (String clm : whereColumns) {
                upClmList.add(clm.toUpperCase());
            }
            for (Map.Entry<Field, MyColumn> kv : myColumnMap.entrySet()) {
                Field field = kv.getKey();
                MyColumn myColumn = kv.getValue();
                if (myColumn.ignore) {
                    continue;
                }
                // List.remove takes out a single occurrence, and the || stops at the first hit. So
                // a name given twice, or a column given under two of its names, leaves an entry
                // behind and fails the mismatch check below.
                if (upClmList.remove(myColumn.name.toUpperCase())
                        || upClmList.remove(myColumn.name2.toUpperCase())
                        || upClmList.remove(field.getName().toUpperCase())) {
                    Object v = field.get(entity);
                    params.add(v);
                    // Conditions are added in myColumnMap order, not in whereColumns order, and
                    // params is filled in that same order. With no whereColumns at all, the
                    // statement has no WHERE clause.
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
            // A name left over matched no mapped column, so the call fails before either statement
            // runs.
            if (! upClmList.isEmpty()) {
                throw new EntityCrudException("column mismatch: " + upClmList.get(0));
            }
            // 插入记录到历史
            if (toInsertHistory) {
                // History is copied before the delete, while the matching rows still exist.
                queryRunner.update(sqlSession.getConnection(), hisSql.toString(),
                        hisCondParams.toArray());
            }
            // 执行删除
            String ssql = sql.toString();
            if (log.isDebugEnabled()) {
                log.debug("==>  Preparing: " + ssql);
            }
            int rowCount = queryRunner.update(sqlSession.getConnection(), ssql, params.toArray());
            if (log.isDebugEnabled()) {
                log.debug("<==   Affected: " + rowCount);
            }
            // 操作行数校验
            checkAffectedRowNum(checkAffectedRowNum, rowCount, 0, rowCount > 0);
            // The single count was checked as entity 0 just above. A zero count returns here
            // without clearing the cache.
            if (rowCount == 0) {
                return rowCount;
            }
            
            // 有数据更新的场合，清空缓存
            if (config.isCacheEnabled() && config.hasCache(myTable.cacheNamespace)) {
                config.getCache(myTable.cacheNamespace).clear();
            }
            return rowCount;
            
        } catch (Exception e) {
            log.error(entityClassName + " deleteFree error: " + e); // 不要堆栈输出为正常输出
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
     * 多条自由删除。按指定的条件属性或列物理删除主表数据。<br>
     * 此方法同时执行多个SQL删除，每批数量为config.getUpdateBatchSize()。<br>
     * 此方法只执行SQL删除，不对国际化参照表做任何操作。<br>
     * @param checkAffectedRowNum 是否校验操作影响行数
     * @param entitis 多个包含条件的实体类
     * @param whereColumns 条件属性名或列名（不分大小写），无顺序要求。未能映射的名称将报错
     * @return 每个实体的影响行数
     */
    public int[] deleteFree(boolean checkAffectedRowNum, Object[] entitis, String... whereColumns) {
        SqlSession sqlSession = getSqlSession();
        try {
            StringBuilder hisSql = new StringBuilder();
            // This variant builds the SQL text once from the names and then binds only per-entity
            // values, so every entity in the call uses the same conditions.
            boolean toInsertHistory = ! StringUtil.isEmpty(insertHisSql_2);
            if (toInsertHistory) {
                hisSql.append(insertHisSql_2);
            }
            boolean isFirst = true;
            SQL sql = new SQL();
            sql.DELETE_FROM(myTable.name2);
            // 准备条件
            List<String> upClmList = new ArrayList<>();
            for (String clm : whereColumns) {
                upClmList.add(clm.toUpperCase());
            }
            // whereFieldList records the fields in condition order, so the later per-entity value
            // arrays line up with the '?' marks.
            List<Field> whereFieldList = new ArrayList<>();
            for (Map.Entry<Field, MyColumn> kv : myColumnMap.entrySet()) {
                Field field = kv.getKey();
                MyColumn myColumn = kv.getValue();
                if (myColumn.ignore) {
                    continue;
                }
                if (upClmList.remove(myColumn.name.toUpperCase())
                        || upClmList.remove(myColumn.name2.toUpperCase())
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
            if (! upClmList.isEmpty()) {
                throw new EntityCrudException("column mismatch: " + upClmList.get(0));
            }
            // The array form is read by index for each entity below.
            Field[] whereFields = whereFieldList.toArray(new Field[] {});
            String sql2 = sql.toString();
            String hisSql2 = hisSql.toString();
            
            // 准备参数
            boolean hasRowAffected = false;
            int[] mainRows = new int[entitis.length];
            List<Object[]> mainParams = new ArrayList<>();
            List<Object[]> hisParams = new ArrayList<>();
            for (int i = 0; i < entitis.length; i++) {
                Object entity = entitis[i];
                // 校验类型是否一致
                if (! entityClass.equals(entity.getClass())) {
                    throw new EntityCrudException("type mismatch.");
                }
                // Each entity supplies one value per condition field, read from that entity by
                // reflection.
                Object[] params = new Object[whereFields.length];
                List<Object> hisCondParams = new ArrayList<>();
                if (toInsertHistory) {
                    hisCondParams.add("delete");
                    hisCondParams.add(BaseDao.getOpAs());
                    hisCondParams.add(BaseDao.getOpBy());
                }
                for (int j = 0; j < whereFields.length; j++) {
                    Object v = whereFields[j].get(entity);
                    params[j] = v;
                    hisCondParams.add(v);
                }
                mainParams.add(params);
                if (toInsertHistory) {
                    hisParams.add(hisCondParams.toArray());
                }
                // Uses the same flush rule as insert; the count mapping below writes position i +
                // 1 - rows.length + j.
                if ((i + 1) % config.getUpdateBatchSize() == 0 || (i + 1) == entitis.length) {
                    if (log.isDebugEnabled()) {
                        log.debug("==>  Preparing: " + sql2);
                    }
                    int[] rows = null;
                    // In both branches the history rows are copied before the delete runs, so they
                    // capture the rows being removed.
                    if (mainParams.size() == 1) {
                        if (toInsertHistory) {
                            queryRunner.update(sqlSession.getConnection(), hisSql2,
                                    hisParams.get(0));
                            hisParams.clear();
                        }
                        rows = new int[1];
                        rows[0] = queryRunner.update(sqlSession.getConnection(), sql2,
                                mainParams.get(0));
                    } else {
                        if (toInsertHistory) {
                            queryRunner.batch(sqlSession.getConnection(), hisSql2,
                                    hisParams.toArray(new Object[0][0]));
                            hisParams.clear();
                        }
                        rows = queryRunner.batch(sqlSession.getConnection(), sql2,
                                mainParams.toArray(new Object[0][0]));
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("<==   Affected: " + Arrays.toString(rows));
                    }
                    // Each entity is checked on its own, so with checking on a condition that
                    // matches no row throws.
                    for (int j = 0; j < rows.length; j++) {
                        mainRows[i + 1 - rows.length + j] = rows[j];
                        // 操作行数校验
                        hasRowAffected = hasRowAffected || (rows[j] > 0 || rows[j] == -2);
                        checkAffectedRowNum(checkAffectedRowNum, rows[j],
                                i + 1 - rows.length + j, hasRowAffected);
                    }
                    // The pending parameters are cleared only after the counts are recorded, ready
                    // for the next batch.
                    mainParams.clear();
                }
            }
            if (! hasRowAffected) {
                return mainRows;
            }
            
            // 有数据更新的场合，清空缓存
            if (config.isCacheEnabled() && config.hasCache(myTable.cacheNamespace)) {
                config.getCache(myTable.cacheNamespace).clear();
            }
            return mainRows;
            
        } catch (Exception e) {
            log.error(entityClassName + " deleteFree error: " + e); // 不要堆栈输出为正常输出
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
     * 更新数据。<br>
     * 存在版本字段时，以当前版本作为条件，并更新为下一个版本。<br>
     * 参照主键为空或为默认区域时使用第一条更新SQL，否则使用第二条，第二条未更新的使用第三条。<br>
     * 存在国际化参照表时，同时更新参照表，参照表未更新的数据插入到参照表。<br>
     * @param checkAffectedRowNum 是否校验操作影响行数
     * @param entitis 多个实体集合
     * @return 每个实体的影响行数
     */
    public int[] update(boolean checkAffectedRowNum, Object... entitis) {
        SqlSession sqlSession = getSqlSession();
        try {
            boolean hasRowAffected = false;
            // 准备参数
            boolean[] useFirstSql = new boolean[entitis.length];
            // mainRows is filled by the SQL1 and SQL2 flushes, then may be overwritten by SQL3 for
            // rows that SQL2 did not update. useFirstSql keeps each entity's route for the later
            // passes.
            int[] mainRows = new int[entitis.length];
            List<Object[]> mainParams1 = new ArrayList<>();
            List<Object[]> mainParams2 = new ArrayList<>();
            List<Object[]> hisParams = new ArrayList<>();
            List<Object[]> hisParams2 = new ArrayList<>();
            boolean toInsertHistory = ! StringUtil.isEmpty(insertHisSql_1);
            int firstCount = 0;
            int secondCount = 0;
            // idx1 and idx2 map each pending row of the two batches back to its entity index. They
            // need only batch-size slots, because each batch is flushed and its counter reset once
            // it reaches that size.
            int[] idx1 = new int[config.getUpdateBatchSize()];
            int[] idx2 = new int[config.getUpdateBatchSize()];
            for (int i = 0; i < entitis.length; i++) {
                Object entity = entitis[i];
                // 校验类型是否一致
                if (! entityClass.equals(entity.getClass())) {
                    throw new EntityCrudException("type mismatch.");
                }
                useFirstSql[i] = false;
                // updateSql_2 is null when no locale table or locale key is mapped, so every
                // entity then takes the plain statement.
                if (updateSql_2 == null) {
                    useFirstSql[i] = true;
                } else {
                    // 参与国际化更新的实体判断
                    Field field = localeKeyFields.get(0);
                    // Only the first locale key field decides the route: null, or the configured
                    // default locale compared without case, uses updateSql_1, and any other value
                    // uses updateSql_2. For example, with a default of "ja", "JA" goes to SQL1 and
                    // "en" goes to SQL2.
                    Object localeKey = field.get(entity);
                    // 参照主键为空或为默认区域时，执行第一条更新SQL
                    if (localeKey == null) {
                        useFirstSql[i] = true;
                    } else if (config.getDefaultLocale().equalsIgnoreCase(localeKey.toString())) {
                        useFirstSql[i] = true;
                    }
                }
                // The SET values follow the same map order and the same filter (canUpdate without
                // autoSql) as composeUpdateSql. updateSql_1 and updateSql_2 share this SET list,
                // so one list serves both routes up to the WHERE part.
                List<Object> params = new ArrayList<>();
                List<Object> hisCondParams = new ArrayList<>();
                // 更新字段准备
                for (Map.Entry<Field, MyColumn> kv : myColumnMap.entrySet()) {
                    Field field = kv.getKey();
                    MyColumn myColumn = kv.getValue();
                    if (myColumn.canUpdate && isEmpty(myColumn.autoSql)) {
                        // 版本字段
                        if (myColumn.isVersion) {
                            params.add(getNextVersion(field.get(entity), field.getGenericType()));
                        } else {
                            params.add(field.get(entity));
                        }
                    }
                }
                if (toInsertHistory) {
                    hisCondParams.add("update");
                    hisCondParams.add(BaseDao.getOpAs());
                    hisCondParams.add(BaseDao.getOpBy());
                }
                // 主键条件设定
                for (Field field : pkFields) {
                    Object v = field.get(entity);
                    params.add(v);
                    if (toInsertHistory) {
                        hisCondParams.add(v);
                    }
                }
                // （SQL第二条）参照主键条件设定
                if (!useFirstSql[i]) {
                    // updateSql_2 places the locale key condition between the key and version
                    // conditions, so locale key values are appended only on that route.
                    for (Field field : localeKeyFields) {
                        params.add(field.get(entity));
                    }
                }
                // 版本条件设定
                for (Field field : versionFields) {
                    Object v = field.get(entity);
                    params.add(v);
                }
                // The entity index is recorded next to its row so the counts can be put back in
                // place, since SQL1 and SQL2 rows are interleaved in the input.
                if (useFirstSql[i]) {
                    mainParams1.add(params.toArray());
                    idx1[firstCount] = i;
                    firstCount++;
                    if (toInsertHistory) {
                        hisParams.add(hisCondParams.toArray());
                    }
                } else {
                    mainParams2.add(params.toArray());
                    idx2[secondCount] = i;
                    secondCount++;
                    // 第二条、第三条SQL更新后再插入历史
                    if (toInsertHistory) {
                        hisParams2.add(hisCondParams.toArray());
                    }
                }
                
                // 数量达到批次数时执行更新
                if (firstCount > 0 && (firstCount % config.getUpdateBatchSize() == 0
                        || (i + 1) == entitis.length)) {
                    // 执行更新 SQL1
                    if (log.isDebugEnabled()) {
                        // This flush runs only while SQL1 rows are pending. The firstCount > 0
                        // guard keeps the last-entity test from running an empty SQL1 batch when
                        // the last entity took the SQL2 route.
                        log.debug("==>  Preparing: " + updateSql_1);
                    }
                    int[] rows = null;
                    if (mainParams1.size() == 1) {
                        rows = new int[1];
                        rows[0] = queryRunner.update(sqlSession.getConnection(), updateSql_1,
                                mainParams1.get(0));
                    } else {
                        rows = queryRunner.batch(sqlSession.getConnection(), updateSql_1,
                                mainParams1.toArray(new Object[0][0]));
                    }
                    mainParams1.clear();
                    if (log.isDebugEnabled()) {
                        log.debug("<==   Affected: " + Arrays.toString(rows));
                    }
                    // 插入记录到历史
                    if (toInsertHistory) {
                        // History for SQL1 rows is copied right after their update, so it records
                        // the new values.
                        if (hisParams.size() == 1) {
                            queryRunner.update(sqlSession.getConnection(), insertHisSql_1,
                                    hisParams.get(0));
                        } else {
                            queryRunner.batch(sqlSession.getConnection(), insertHisSql_1,
                                    hisParams.toArray(new Object[0][0]));
                        }
                        hisParams.clear();
                    }
                    for (int j = 0; j < rows.length; j++) {
                        int row = rows[j];
                        // idx1[j] sends the jth count back to its entity index.
                        mainRows[idx1[j]] = row;
                        // 操作行数校验
                        hasRowAffected = hasRowAffected || (row > 0 || row == -2);
                        checkAffectedRowNum(checkAffectedRowNum, row, idx1[j], hasRowAffected);
                    }
                    firstCount = 0;
                }
                
                // SQL2 rows flush on their own counter, independent of the SQL1 batches, and are
                // checked only after the SQL3 pass.
                if (secondCount > 0 && (secondCount % config.getUpdateBatchSize() == 0
                        || (i + 1) == entitis.length)) {
                    // 执行更新 SQL2
                    if (log.isDebugEnabled()) {
                        log.debug("==>  Preparing: " + updateSql_2);
                    }
                    int[] rows = null;
                    if (mainParams2.size() == 1) {
                        rows = new int[1];
                        rows[0] = queryRunner.update(sqlSession.getConnection(), updateSql_2,
                                mainParams2.get(0));
                    } else {
                        rows = queryRunner.batch(sqlSession.getConnection(), updateSql_2,
                                mainParams2.toArray(new Object[0][0]));
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("<==   Affected: " + Arrays.toString(rows));
                    }
                    for (int j = 0; j < rows.length; j++) {
                        int row = rows[j];
                        mainRows[idx2[j]] = row;
                        // No check here: a row stored in another locale matches nothing, and
                        // SQL3 below updates it and checks the count.
                        hasRowAffected = hasRowAffected || (row > 0 || row == -2);
                    }
                    mainParams2.clear();
                    secondCount = 0;
                }
            }
            
            // 更新SQL第二条中未更新（影响行数不大于0）的，执行更新SQL第三条
            int thirdCount = 0;
            // SQL3 retries are batched again with their own index table, idx3.
            int[] idx3 = new int[config.getUpdateBatchSize()];
            List<Object[]> mainParams3 = new ArrayList<>();
            for (int i = 0; i < entitis.length; i++) {
                // The skip test is mainRows[i] > 0, so SQL2 rows that reported -2 are also retried
                // through SQL3.
                if (useFirstSql[i] || mainRows[i] > 0){
                    continue; // 排除使用第一条SQL的，或第二条已经更新成功的
                }
                Object entity = entitis[i];
                
                // SQL3 parameters follow composeUpdateSql's third statement: the SET values, then
                // the primary keys, then the versions, with no locale key condition.
                List<Object> params = new ArrayList<>();
                // 更新字段准备
                for (Map.Entry<Field, MyColumn> kv : myColumnMap.entrySet()) {
                    Field field = kv.getKey();
                    MyColumn myColumn = kv.getValue();
                    // The SET filter leaves out locale key and locale item columns, matching
                    // updateSql_3, so the main table's locale key and localized columns keep their
                    // stored values.
                    if (myColumn.canUpdate && !myColumn.isLocaleKey && !myColumn.isLocaleItem
                            && isEmpty(myColumn.autoSql)) {
                        // 版本字段
                        if (myColumn.isVersion) {
                            // The next version is again worked out from the version the entity
                            // holds, and the version condition below compares against that same
                            // value.
                            params.add(getNextVersion(field.get(entity), field.getGenericType()));
                        } else {
                            params.add(field.get(entity));
                        }
                    }
                }
                // 主键条件设定
                for (Field field : pkFields) {
                    params.add(field.get(entity));
                }
                // 版本条件设定
                for (Field field : versionFields) {
                    params.add(field.get(entity));
                }
                mainParams3.add(params.toArray());
                idx3[thirdCount] = i;
                thirdCount++;
                // This in-loop flush uses (i + 1) == entitis.length and so does not fire when the
                // last entity is skipped. The thirdCount > 0 block after the loop runs whatever is
                // still pending.
                if (thirdCount % config.getUpdateBatchSize() == 0 || (i + 1) == entitis.length) {
                    // 执行更新 SQL3
                    if (log.isDebugEnabled()) {
                        log.debug("==>  Preparing: " + updateSql_3);
                    }
                    int[] rows = null;
                    if (mainParams3.size() == 1) {
                        rows = new int[1];
                        rows[0] = queryRunner.update(sqlSession.getConnection(), updateSql_3,
                                mainParams3.get(0));
                    } else {
                        rows = queryRunner.batch(sqlSession.getConnection(), updateSql_3,
                                mainParams3.toArray(new Object[0][0]));
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("<==   Affected: " + Arrays.toString(rows));
                    }
                    for (int j = 0; j < rows.length; j++) {
                        int row = rows[j];
                        // SQL2 may have updated this row already when the driver gave no count (-2).
                        if (row == 0 && mainRows[idx3[j]] == -2) {
                            continue;
                        }
                        mainRows[idx3[j]] = row;
                        // 操作行数校验
                        hasRowAffected = hasRowAffected || (row > 0 || row == -2);
                        checkAffectedRowNum(checkAffectedRowNum, row, idx3[j], hasRowAffected);
                    }
                    mainParams3.clear();
                    thirdCount = 0;
                }
            }
            // Runs the SQL3 rows still pending when the final entity did not need SQL3, with the
            // same count handling as inside the loop.
            if (thirdCount > 0) {
                // 执行更新 SQL3
                if (log.isDebugEnabled()) {
                    log.debug("==>  Preparing: " + updateSql_3);
                }
                int[] rows = null;
                if (mainParams3.size() == 1) {
                    rows = new int[1];
                    rows[0] = queryRunner.update(sqlSession.getConnection(), updateSql_3,
                            mainParams3.get(0));
                } else {
                    rows = queryRunner.batch(sqlSession.getConnection(), updateSql_3,
                            mainParams3.toArray(new Object[0][0]));
                }
                if (log.isDebugEnabled()) {
                    log.debug("<==   Affected: " + Arrays.toString(rows));
                }
                for (int j = 0; j < rows.length; j++) {
                    int row = rows[j];
                    // SQL2 may have updated this row already when the driver gave no count (-2).
                    if (row == 0 && mainRows[idx3[j]] == -2) {
                        continue;
                    }
                    mainRows[idx3[j]] = row;
                    // 操作行数校验
                    hasRowAffected = hasRowAffected || (row > 0 || row == -2);
                    checkAffectedRowNum(checkAffectedRowNum, row, idx3[j], hasRowAffected);
                }
                mainParams3.clear();
                thirdCount = 0;
            }
            // History for entities on the SQL2 route is written only after both passes, in one
            // update or batch, so it copies each row's final state.
            if (! hisParams2.isEmpty()) {
                if (hisParams2.size() == 1) {
                    queryRunner.update(sqlSession.getConnection(), insertHisSql_1, hisParams2.get(0));
                } else {
                    queryRunner.batch(sqlSession.getConnection(), insertHisSql_1,
                            hisParams2.toArray(new Object[0][0]));
                }
            }
            
            if (! hasRowAffected) {
                return mainRows;
            }
            
            // 有数据更新的场合，清空缓存
            if (config.isCacheEnabled() && config.hasCache(myTable.cacheNamespace)) {
                config.getCache(myTable.cacheNamespace).clear();
            }
            
            // 无国际化主表，返回更新结果
            if (updateLocaleSql == null) {
                // updateLocaleSql is null when no locale table or locale key is mapped.
                return mainRows;
            }
            
            // 参照表更新操作
            
            int ii = 0;
            // refRows keeps the locale update count per entity, and idx maps batch positions to
            // entity indexes, so the insert pass below can tell which locale rows were missing.
            int[] idx = new int[config.getUpdateBatchSize()];
            int[] refRows = new int[entitis.length];
            List<Object[]> refParams = new ArrayList<>();
            for (int i = 0; i < entitis.length; i++) {
                // Every entity whose main count is nonzero takes part here, whichever statement
                // updated it.
                if (mainRows[i] == 0) {
                    continue;
                }
                Object entity = entitis[i];
                List<Object> params = new ArrayList<>();
                // Parameters follow composeUpdateLocaleSql: the locale item values for SET first,
                // then the primary keys and locale keys for WHERE.
                for (Map.Entry<Field, MyColumn> kv : myColumnMap.entrySet()) {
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
                idx[ii] = i;
                ii++;
                
                // Uses the same flush rule as the other locale passes; the trailing block below
                // covers a skipped last entity.
                if (ii % config.getUpdateBatchSize() == 0 || (i + 1) == entitis.length) {
                    // 执行参照表更新
                    if (log.isDebugEnabled()) {
                        log.debug("==>  Preparing: " + updateLocaleSql);
                    }
                    int[] rows = null;
                    if (refParams.size() == 1) {
                        rows = new int[1];
                        rows[0] = queryRunner.update(sqlSession.getConnection(), updateLocaleSql,
                                refParams.get(0));
                    } else {
                        rows = queryRunner.batch(sqlSession.getConnection(), updateLocaleSql,
                                refParams.toArray(new Object[0][0]));
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("<==   Affected: " + Arrays.toString(rows));
                    }
                    for (int j = 0; j < rows.length; j++) {
                        int row = rows[j];
                        refRows[idx[j]] = row;
                    }
                    refParams.clear();
                    ii = 0;
                }
            }
            // Runs the locale updates still pending when the final entity was skipped.
            if (ii > 0) {
                // 执行参照表更新
                if (log.isDebugEnabled()) {
                    log.debug("==>  Preparing: " + updateLocaleSql);
                }
                int[] rows = null;
                if (refParams.size() == 1) {
                    rows = new int[1];
                    rows[0] = queryRunner.update(sqlSession.getConnection(), updateLocaleSql,
                            refParams.get(0));
                } else {
                    rows = queryRunner.batch(sqlSession.getConnection(), updateLocaleSql,
                            refParams.toArray(new Object[0][0]));
                }
                if (log.isDebugEnabled()) {
                    log.debug("<==   Affected: " + Arrays.toString(rows));
                }
                for (int j = 0; j < rows.length; j++) {
                    int row = rows[j];
                    refRows[idx[j]] = row;
                }
                refParams.clear();
                ii = 0;
            }
            
            // 无参照表插入SQL，返回更新结果
            if (insertLocaleSql == null) {
                // insertLocaleSql and updateLocaleSql are composed under the same condition, so
                // once the check above has passed this one does not return.
                return mainRows;
            }
            
            // 参照表插入操作

            ii = 0;
            refParams = new ArrayList<>();
            
            for (int i = 0; i < entitis.length; i++) {
                // A locale row is inserted only where the main update changed a row and the locale
                // update matched none, meaning no locale row existed yet for that key. For
                // example, the first save of an "en" translation inserts its "en" locale row here.
                if (mainRows[i] == 0 || (refRows[i] > 0 || refRows[i] == -2)) {
                    continue;
                }
                Object entity = entitis[i];
                List<Object> params = new ArrayList<>();
                for (Field field : pkFields) {
                    params.add(field.get(entity));
                }
                for (Field field : localeKeyFields) {
                    params.add(field.get(entity));
                }
                for (Map.Entry<Field, MyColumn> kv : myColumnMap.entrySet()) {
                    Field field = kv.getKey();
                    MyColumn myColumn = kv.getValue();
                    if (myColumn.isLocaleItem) {
                        params.add(field.get(entity));
                    }
                }
                refParams.add(params.toArray());
                ii++;
                
                if (ii % config.getUpdateBatchSize() == 0 || (i + 1) == entitis.length) {
                    // 执行参照表插入
                    if (log.isDebugEnabled()) {
                        log.debug("==>  Preparing: " + insertLocaleSql);
                    }
                    queryRunner.batch(sqlSession.getConnection(), insertLocaleSql,
                            refParams.toArray(new Object[0][0]));
                    refParams.clear();
                    ii = 0;
                }
            }
            if (ii > 0) {
                // 执行参照表插入
                if (log.isDebugEnabled()) {
                    log.debug("==>  Preparing: " + insertLocaleSql);
                }
                queryRunner.batch(sqlSession.getConnection(), insertLocaleSql,
                        refParams.toArray(new Object[0][0]));
                refParams.clear();
                ii = 0;
            }
            return mainRows;
            
        } catch (Exception e) {
            log.error(entityClassName + " update error: " + e); // 不要堆栈输出为正常输出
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
     * 自由更新。按指定的更新属性或列及条件属性或列更新主表数据。<br>
     * 更新的字段中如存在版本字段，将更新为下一个版本；带autoSql的版本字段按数据库当前时间更新。<br>
     * @param checkAffectedRowNum 是否校验操作影响行数
     * @param entity 包含条件的实体类
     * @param setColumns 更新属性名或列名（不分大小写），支持多条。未能映射的名称将报错
     * @param whereColumns 条件属性名或列名（不分大小写），支持多条。未能映射的名称将报错
     * @return 操作影响行数
     */
    public int updateFree(boolean checkAffectedRowNum, Object entity, String[] setColumns,
            String... whereColumns) {
        // 校验类型是否一致
        if (! entityClass.equals(entity.getClass())) {
            // The type is checked before a session is opened, so a mismatch does not take a
            // connection.
            throw new EntityCrudException("type mismatch.");
        }
        SqlSession sqlSession = getSqlSession();
        try {
            // now is fetched from the database at most once per call. Each further autoSql version
            // column gets the previous value plus 1 ms, so two such columns never get the same
            // stamp.
            Timestamp now = null;
            // newVerMap remembers the value written to each version column, keyed by formatted
            // column name. The history copy runs after the update, so it must select by the new
            // version when that column is also a condition.
            Map<String, Object> newVerMap = new HashMap<String, Object>();
            List<Object> hisCondParams = new ArrayList<>();
            StringBuilder hisSql = new StringBuilder();
            boolean toInsertHistory = ! StringUtil.isEmpty(insertHisSql_2);
            if (toInsertHistory) {
                hisSql.append(insertHisSql_2);
                hisCondParams.add("update");
                hisCondParams.add(BaseDao.getOpAs());
                hisCondParams.add(BaseDao.getOpBy());
            }
            boolean isFirst = true;
            List<Object> params = new ArrayList<>();
            SQL sql = new SQL();
            sql.UPDATE(myTable.name2);
            List<String> upSetClmList = new ArrayList<>();
            for (String clm : setColumns) {
                upSetClmList.add(clm.toUpperCase());
            }
            // 更新字段准备
            for (Map.Entry<Field, MyColumn> kv : myColumnMap.entrySet()) {
                Field field = kv.getKey();
                MyColumn myColumn = kv.getValue();
                if (myColumn.ignore) {
                    continue;
                }
                // Name matching works as in deleteFree, here against the SET names. An unmatched
                // or repeated name fails below.
                if (upSetClmList.remove(myColumn.name.toUpperCase())
                        || upSetClmList.remove(myColumn.name2.toUpperCase())
                        || upSetClmList.remove(field.getName().toUpperCase())) {
                    // A version column gets a computed value instead of the entity's own. A plain
                    // one gets the next version, for example 3 becomes 4 for an int, and an
                    // autoSql one gets the database time bound as a parameter rather than its
                    // expression.
                    if (myColumn.isVersion) {
                        if (isEmpty(myColumn.autoSql)) {
                            sql.SET(myColumn.name2 + " = ?");
                            Object ver = getNextVersion(field.get(entity), field.getGenericType());
                            params.add(ver);
                            newVerMap.put(myColumn.name2, ver);
                        } else {
                            sql.SET(myColumn.name2 + " = ?");
                            if (now == null) {
                                ResultSetHandler rsh = new ScalarHandler("NOWTIME");
                                now = (Timestamp) queryRunner.query(sqlSession.getConnection(),
                                        SELECT_NOW_SQL, rsh);
                            } else {
                                // The 1 ms step is reached only from the second autoSql version
                                // column of this call onward.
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
            // 有未定义的更新字段将返回错误。
            if (! upSetClmList.isEmpty()) {
                // A SET name that matched no mapped column stops the call before the update runs.
                throw new EntityCrudException("column mismatch: " + upSetClmList.get(0));
            }
            // The WHERE values are appended after every SET value, matching the SET-then-WHERE
            // order of the generated statement.
            List<String> upWhereClmList = new ArrayList<>();
            for (String clm : whereColumns) {
                upWhereClmList.add(clm.toUpperCase());
            }
            for (Map.Entry<Field, MyColumn> kv : myColumnMap.entrySet()) {
                Field field = kv.getKey();
                MyColumn myColumn = kv.getValue();
                if (myColumn.ignore) {
                    continue;
                }
                if (upWhereClmList.remove(myColumn.name.toUpperCase())
                        || upWhereClmList.remove(myColumn.name2.toUpperCase())
                        || upWhereClmList.remove(field.getName().toUpperCase())) {
                    Object v = field.get(entity);
                    params.add(v);
                    sql.WHERE(myColumn.name2 + " = ?");
                    if (toInsertHistory) {
                        // When the condition column was also updated, the history select binds the
                        // new value, because by then the row holds it.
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
            if (! upWhereClmList.isEmpty()) {
                throw new EntityCrudException("column mismatch: " + upWhereClmList.get(0));
            }
            String ssql = sql.toString();
            // 执行更新
            if (log.isDebugEnabled()) {
                log.debug("==>  Preparing: " + ssql);
            }
            int rowCount = queryRunner.update(sqlSession.getConnection(), ssql, params.toArray());
            if (log.isDebugEnabled()) {
                log.debug("<==   Affected: " + rowCount);
            }
            // 插入记录到历史
            if (toInsertHistory) {
                // Here history is copied after the update, so it records the new values.
                // deleteFree, by contrast, copies before removing.
                queryRunner.update(sqlSession.getConnection(), hisSql.toString(),
                        hisCondParams.toArray());
            }
            // 操作行数校验
            checkAffectedRowNum(checkAffectedRowNum, rowCount, 0, rowCount > 0);
            // The count was checked as entity 0 just above. A zero count returns without clearing
            // the cache.
            if (rowCount == 0) {
                return rowCount;
            }
            
            // 有数据更新的场合，清空缓存
            if (config.isCacheEnabled() && config.hasCache(myTable.cacheNamespace)) {
                config.getCache(myTable.cacheNamespace).clear();
            }
            return rowCount;
            
        } catch (Exception e) {
            log.error(entityClassName + " updateFree error: " + e); // 不要堆栈输出为正常输出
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
     * 多条自由更新。按指定的更新属性或列及条件属性或列更新主表数据。<br>
     * 此方法同时执行多个SQL更新，每批数量为config.getUpdateBatchSize()。<br>
     * 更新的字段中如存在版本字段，将更新为下一个版本；带autoSql的版本字段按数据库当前时间更新。<br>
     * @param checkAffectedRowNum 是否校验操作影响行数
     * @param entitis 多个包含条件的实体类
     * @param setColumns 更新属性名或列名（不分大小写），无顺序要求。未能映射的名称将报错
     * @param whereColumns 条件属性名或列名（不分大小写），无顺序要求。未能映射的名称将报错
     * @return 每个实体的影响行数
     */
    public int[] updateFree(boolean checkAffectedRowNum, Object[] entitis, String[] setColumns,
            String... whereColumns) {
        SqlSession sqlSession = getSqlSession();
        try {
            // now is shared by all entities of the call. Each autoSql version value is 1 ms later
            // than the previous one, across entities as well as across columns.
            Timestamp now = null;
            StringBuilder hisSql = new StringBuilder();
            boolean toInsertHistory = ! StringUtil.isEmpty(insertHisSql_2);
            if (toInsertHistory) {
                hisSql.append(insertHisSql_2);
            }
            boolean isFirst = true;
            SQL sql = new SQL();
            sql.UPDATE(myTable.name2);
            List<String> upSetClmList = new ArrayList<>();
            for (String clm : setColumns) {
                upSetClmList.add(clm.toUpperCase());
            }
            List<Field> setFieldList = new ArrayList<>();
            for (Map.Entry<Field, MyColumn> kv : myColumnMap.entrySet()) {
                Field field = kv.getKey();
                MyColumn myColumn = kv.getValue();
                if (myColumn.ignore) {
                    continue;
                }
                if (upSetClmList.remove(myColumn.name.toUpperCase())
                        || upSetClmList.remove(myColumn.name2.toUpperCase())
                        || upSetClmList.remove(field.getName().toUpperCase())) {
                    // Every matched column is bound through a '?', whether or not it is a version
                    // column. The value for each entity is chosen in the per-entity loop below.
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
            // 有未定义的更新字段将返回错误。
            if (! upSetClmList.isEmpty()) {
                throw new EntityCrudException("column mismatch: " + upSetClmList.get(0));
            }
            List<String> upWhereClmList = new ArrayList<>();
            for (String clm : whereColumns) {
                upWhereClmList.add(clm.toUpperCase());
            }
            List<Field> whereFieldList = new ArrayList<>();
            for (Map.Entry<Field, MyColumn> kv : myColumnMap.entrySet()) {
                Field field = kv.getKey();
                MyColumn myColumn = kv.getValue();
                if (myColumn.ignore) {
                    continue;
                }
                if (upWhereClmList.remove(myColumn.name.toUpperCase())
                        || upWhereClmList.remove(myColumn.name2.toUpperCase())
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
            if (! upWhereClmList.isEmpty()) {
                throw new EntityCrudException("column mismatch: " + upWhereClmList.get(0));
            }
            // setFields and whereFields fix the parameter layout: SET values sit at the first
            // setFields.length positions and WHERE values follow. For example, two SET fields and
            // one WHERE field give arrays of length 3 with the condition at index 2.
            Field[] setFields = setFieldList.toArray(new Field[] {});
            Field[] whereFields = whereFieldList.toArray(new Field[] {});
            String sql2 = sql.toString();
            String hisSql2 = hisSql.toString();
            
            // 准备参数
            boolean hasRowAffected = false;
            int[] mainRows = new int[entitis.length];
            List<Object[]> mainParams = new ArrayList<>();
            List<Object[]> hisParams = new ArrayList<>();
            for (int i = 0; i < entitis.length; i++) {
                Object entity = entitis[i];
                // 校验类型是否一致
                if (! entityClass.equals(entity.getClass())) {
                    throw new EntityCrudException("type mismatch.");
                }
                Object[] params = new Object[setFields.length + whereFields.length];
                Map<String, Object> newVerMap = new HashMap<String, Object>();
                List<Object> hisCondParams = new ArrayList<>();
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
                            Object ver = getNextVersion(field.get(entity),
                                    field.getGenericType());
                            params[j] = ver;
                            newVerMap.put(myColumn.name2, ver);
                        } else {
                            if (now == null) {
                                ResultSetHandler rsh = new ScalarHandler("NOWTIME");
                                now = (Timestamp) queryRunner.query(sqlSession.getConnection(),
                                        SELECT_NOW_SQL, rsh);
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
                for (int j = 0; j < whereFields.length; j++) {
                    Object v = whereFields[j].get(entity);
                    params[setFields.length + j] = v;
                    if (toInsertHistory) {
                        MyColumn myColumn = myColumnMap.get(whereFields[j]);
                        // When a condition column is also being set, the history copy binds the
                        // new value written to it, as in the single-entity form.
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
                if ((i + 1) % config.getUpdateBatchSize() == 0 || (i + 1) == entitis.length) {
                    if (log.isDebugEnabled()) {
                        log.debug("==>  Preparing: " + sql2);
                    }
                    int[] rows = null;
                    if (mainParams.size() == 1) {
                        rows = new int[1];
                        rows[0] = queryRunner.update(sqlSession.getConnection(), sql2,
                                mainParams.get(0));
                        // In both branches history is copied after the update, so it holds the new
                        // values.
                        if (toInsertHistory) {
                            queryRunner.update(sqlSession.getConnection(), hisSql2,
                                    hisParams.get(0));
                            hisParams.clear();
                        }
                    } else {
                        rows = queryRunner.batch(sqlSession.getConnection(), sql2,
                                mainParams.toArray(new Object[0][0]));
                        if (toInsertHistory) {
                            queryRunner.batch(sqlSession.getConnection(), hisSql2,
                                    hisParams.toArray(new Object[0][0]));
                            hisParams.clear();
                        }
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("<==   Affected: " + Arrays.toString(rows));
                    }
                    // Counts map back by position as in insert, and each entity is checked on its
                    // own.
                    for (int j = 0; j < rows.length; j++) {
                        mainRows[i + 1 - rows.length + j] = rows[j];
                        // 操作行数校验
                        hasRowAffected = hasRowAffected || (rows[j] > 0 || rows[j] == -2);
                        checkAffectedRowNum(checkAffectedRowNum, rows[j],
                                i + 1 - rows.length + j, hasRowAffected);
                    }
                    mainParams.clear();
                }
            }
            if (! hasRowAffected) {
                return mainRows;
            }
            
            // 有数据更新的场合，清空缓存
            if (config.isCacheEnabled() && config.hasCache(myTable.cacheNamespace)) {
                config.getCache(myTable.cacheNamespace).clear();
            }
            return mainRows;
            
        } catch (Exception e) {
            log.error(entityClassName + " updateFree error: " + e); // 不要堆栈输出为正常输出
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
     * 解析实体的表映射。
     * @param dbmd DatabaseMetaData
     */
    protected void parseTableMap(DatabaseMetaData dbmd) {
        String tableName = null;
        
        // 从实体取得表相关设定
        if (entityClass.isAnnotationPresent(Table.class)) {
            // With @Table present, each optional name is trimmed and also kept in formatted form
            // (the '2' fields) through formatDbObjectName. Blank values become empty strings,
            // which the compose methods treat as absent.
            Table table = entityClass.getAnnotation(Table.class);
            String cacheNamespace = table.cacheNamespace();
            if (! isEmpty(cacheNamespace)) {
                myTable.cacheNamespace = cacheNamespace.trim();
            } else {
                // 实体中没有缓存命名空间，取得空字符串
                myTable.cacheNamespace = "";
            }
            String refViewName = table.refViewName();
            if (! isEmpty(refViewName)) {
                myTable.refViewName = refViewName.trim();
                myTable.refViewName2 = formatDbObjectName(myTable.refViewName);
            } else {
                // 实体中没有查询参照视图，取得空字符串
                myTable.refViewName = "";
                myTable.refViewName2 = "";
            }
            String refHisTableName = table.refHisTableName();
            if (! isEmpty(refHisTableName)) {
                myTable.refHisTableName = refHisTableName.trim();
                myTable.refHisTableName2 = formatDbObjectName(myTable.refHisTableName);
            } else {
                // 实体中没有历史参照表，取得空字符串
                myTable.refHisTableName = "";
                myTable.refHisTableName2 = "";
            }
            String refLocaleTableName = table.refLocaleTableName();
            if (! isEmpty(refLocaleTableName)) {
                myTable.refLocaleTableName = refLocaleTableName.trim();
                myTable.refLocaleTableName2 = formatDbObjectName(myTable.refLocaleTableName);
            } else {
                // 实体中没有国际化参照表，取得空字符串
                myTable.refLocaleTableName = "";
                myTable.refLocaleTableName2 = "";
            }
            tableName = table.name();
            // A blank @Table name falls through to the lookup below, keeping the cache namespace,
            // view, history and locale settings read above.
            if (! isEmpty(tableName)) {
                myTable.name = tableName.trim();
                myTable.name2 = formatDbObjectName(myTable.name);
                // 缓存命名空间为空时，使用table name
                if (isEmpty(myTable.cacheNamespace)) {
                    myTable.cacheNamespace = myTable.name;
                }
                return;
            }
        }
        
        // 实体中没有表名，按数据库中的表名设定（将忽略大小写/下划线符合的表名）
        tableName = entityClass.getName(); // 此时的表名为类名（包含包名）
        // Only the part after the last '.' is kept. For a nested class the '$' part therefore
        // stays in the name.
        tableName = tableName.substring(tableName.lastIndexOf('.') + 1); // 类名（无包名）
        // 取得当前数据库表信息
        MyConfiguration config = (MyConfiguration) sqlSessionTemplate.getConfiguration();
        // When the configuration's list is empty it is filled in place from
        // DatabaseMetaData.getTables with no filters, which lists every table the connection can
        // see.
        List<String> tableNames = config.getTableNames();
        if (tableNames.isEmpty()) {
            try {
                ResultSet rs = dbmd.getTables(null, null, null, null);
                while (rs.next()) {
                    tableNames.add(rs.getString("TABLE_NAME"));
                }
                rs.close();
            } catch (Throwable e) {
                // A metadata failure is only logged; the matching below may then fall back to the
                // class name.
                log.error("failed to get table info from db.");
            }
        }
        // 与数据库中的表名忽略大小写相符的情况
        for (String tn : tableNames) {
            // Exact case-insensitive matches win over underscore-insensitive ones. For example, a
            // class OrderItem matches ORDERITEM in this pass and would otherwise match ORDER_ITEM
            // in the next.
            if (tn.equalsIgnoreCase(tableName)) {
                myTable.name = tn;
                myTable.name2 = formatDbObjectName(myTable.name);
                if (isEmpty(myTable.cacheNamespace)) {
                    myTable.cacheNamespace = myTable.name;
                }
                return;
            }
        }
        // 与数据库中的表名大小写无关且无下划线相符的情况
        for (String tn : tableNames) {
            // The first table in metadata order that matches with underscores removed is taken.
            if (tn.replace("_", "").equalsIgnoreCase(tableName.replace("_", ""))) {
                myTable.name = tn;
                myTable.name2 = formatDbObjectName(myTable.name);
                if (isEmpty(myTable.cacheNamespace)) {
                    myTable.cacheNamespace = myTable.name;
                }
                return;
            }
        }
        // 数据库中的表没有一个符合的，直接使用类名
        myTable.name = tableName;
        myTable.name2 = formatDbObjectName(myTable.name);
        if (isEmpty(myTable.cacheNamespace)) {
            myTable.cacheNamespace = myTable.name;
        }
    }
    
    /**
     * 解析实体的列映射。
     * @param dbmd DatabaseMetaData
     * @param sqlSession SqlSession
     * @throws EntityCrudException 解析实体的列映射发生错误
     */
    protected void parseColumnMap(DatabaseMetaData dbmd, SqlSession sqlSession) {
        // 数据库列信息
        List<MyColumn> dbColumns = new ArrayList<>(); // 表列表
        // dbColumns is filled from the main table and refDbColumns from the locale table, both by
        // the queries below.
        List<MyColumn> refDbColumns = new ArrayList<>(); // 参照表列表
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            Connection conn = sqlSession.getConnection();
            // 'WHERE 1 = 0' returns no rows, so only the result set metadata is read. It gives
            // each column's name and whether it may be written: not auto-increment, not read-only,
            // and writable.
            ps = conn.prepareStatement("SELECT * FROM " + myTable.name + " WHERE 1 = 0 ");
            rs = ps.executeQuery();
            ResultSetMetaData md = rs.getMetaData();
            int iMax = md.getColumnCount();
            for (int i = 1; i <= iMax; i++) {
                MyColumn dbColumn = new MyColumn();
                dbColumn.name = md.getColumnName(i);
                dbColumn.canInsert = (! md.isAutoIncrement(i) && ! md.isReadOnly(i)
                        && md.isWritable(i));
                dbColumn.canUpdate = dbColumn.canInsert;
                dbColumns.add(dbColumn);
            }
            rs.close();
            ps.close();
            // 如果有参照表，从参照表中取得列信息
            if (! isEmpty(myTable.refLocaleTableName)) {
                // The locale table columns are read the same way. They are used further down to
                // promote plain fields to locale items.
                ps = conn.prepareStatement(
                        "SELECT * FROM " + myTable.refLocaleTableName + " WHERE 1 = 0 ");
                rs = ps.executeQuery();
                md = rs.getMetaData();
                int refColumnCount = md.getColumnCount();
                for (int i = 1; i <= refColumnCount; i++) {
                    MyColumn refColumn = new MyColumn();
                    refColumn.name = md.getColumnName(i);
                    refColumn.canInsert = (! md.isAutoIncrement(i) && ! md.isReadOnly(i)
                            && md.isWritable(i));
                    refColumn.canUpdate = refColumn.canInsert;
                    refDbColumns.add(refColumn);
                }
                rs.close();
                ps.close();
            }
        } catch (Exception e) {
            // Any failure here is only logged. With dbColumns empty, unnamed fields then use their
            // own field names as column names, and no column is forced read-only.
            log.error("failed to get column info from db.");
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(ps);
        }
        
        // Fields come from the entity class and every superclass, with the subclass fields first.
        List<Field> fields = parseFields(entityClass);
        for (Field field : fields) {
            MyColumn myColumn = new MyColumn();
            String columnName = null;
            // 从实体取得列相关设定
            if (field.isAnnotationPresent(Column.class)) {
                Column column = field.getAnnotation(Column.class);
                myColumn.ignore = column.ignore();
                // A field with ignore=true is dropped before it enters myColumnMap, so it gets no
                // entry at all.
                if (myColumn.ignore) { // ignore为true时，剩余属性忽略
                    continue;
                }
                myColumn.isPKey = column.isPKey();
                myColumn.isLocaleKey = column.isLocaleKey();
                myColumn.isLocaleItem = column.isLocaleItem();
                if (! isEmpty(column.deleteFlag())) {
                    myColumn.deleteFlag = column.deleteFlag().trim();
                } else {
                    // 实体中没有指定deleteFlag，取得空字符串
                    myColumn.deleteFlag = "";
                }
                myColumn.isVersion = column.isVersion();
                myColumn.canInsert = column.canInsert();
                myColumn.canUpdate = column.canUpdate();
                
                if (! isEmpty(column.autoSql())) {
                    // autoSql is a JSON object keyed by database id, and only the entry for
                    // config.getDatabaseId() is used. With no entry for that id, the column is
                    // bound as an ordinary '?' value.
                    Map<String, String> map = new JSON().parse(column.autoSql());
                    if (map.containsKey(config.getDatabaseId())) {
                        myColumn.autoSql = map.get(config.getDatabaseId());
                    } else {
                        // 没有当前数据库的autoSql，取得空字符串
                        myColumn.autoSql = "";
                    }
                } else {
                    // 实体中没有指定autoSql，取得空字符串
                    myColumn.autoSql = "";
                }
                
                // 从实体指定了name
                columnName = column.name();
                // An explicit column name is trimmed and used as given, without checking it
                // against the table's columns.
                if (! isEmpty(columnName)) {
                    myColumn.name = columnName.trim();
                }
            }
            
            // 实体中没有指定列名（将忽略大小写/下划线符合的列名）
            boolean found = false;
            // Without an explicit name, the field name is matched against the table's columns,
            // first ignoring case and then also ignoring underscores. For example, a field
            // createdAt matches CREATED_AT in the second pass.
            if (isEmpty(columnName)) {
                columnName = field.getName();
                // 与数据库中的列名忽略大小写相符的情况
                for (MyColumn dc : dbColumns) {
                    if (dc.name.equalsIgnoreCase(columnName)) {
                        myColumn.name = dc.name;
                        found = true;
                        break;
                    }
                }
                // 与数据库中的列名大小写无关且无下划线相符的情况
                if (! found) {
                    for (MyColumn dc : dbColumns) {
                        if (dc.name.replace("_", "")
                                .equalsIgnoreCase(columnName.replace("_", ""))) {
                            myColumn.name = dc.name;
                            found = true;
                            break;
                        }
                    }
                }
                // 数据库中的列没有一个符合的
                if (! found) {
                    if (dbColumns.size() > 0) { // 已取得表的列信息时，该字段忽略；未取得时，直接使用字段名
                        myColumn.ignore = true;
                    } else {
                        myColumn.name = columnName;
                    }
                }
                if (myColumn.ignore) {
                    continue;
                }
            }
            
            // 根据数据库表的列设定是否能被插入和更新
            for (MyColumn dc : dbColumns) {
                // A column the database reports as not writable overrides the annotation and makes
                // the field neither insertable nor updatable.
                if (dc.canInsert) {
                    continue;
                }
                if (dc.name.equalsIgnoreCase(myColumn.name)) {
                    myColumn.canInsert = false;
                    myColumn.canUpdate = false;
                }
            }
            
            // Only plain, writable columns that share a name with a locale table column are
            // promoted to locale items. Keys, locale keys, delete flags and versions are excluded.
            if (myColumn.isPKey) {
                pkFields.add(field);
            } else if (! myColumn.isLocaleKey && ! myColumn.isLocaleItem
                    && isEmpty(myColumn.deleteFlag) && ! myColumn.isVersion && myColumn.canInsert
                    && myColumn.canUpdate) {
                // 如果在参照表中也存在相同的列名，视为国际化字段。
                for (MyColumn rc : refDbColumns) {
                    if (rc.name.equalsIgnoreCase(myColumn.name)) {
                        myColumn.isLocaleItem = true;
                        break;
                    }
                }
            }
            
            // Fields are made accessible here once, so the later Field.get and Field.set calls
            // work on private fields.
            field.setAccessible(true);
            myColumnMap.put(field, myColumn);
        }
        if (pkFields.size() == 0) { // 实体中没有标明主键，从数据库取得主键定义
            // Key columns are placed by KEY_SEQ, which starts at 1, so slot 0 stays empty and
            // sequence numbers up to 19 fit.
            String[] pkColumnNames = new String[20];
            int max = 0;
            rs = null;
            try {
                // PostgreSQL按小写表名查询主键
                if ("postgresql".equalsIgnoreCase(config.getDatabaseId())) {
                    rs = dbmd.getPrimaryKeys(null, null, myTable.name.toLowerCase());
                } else {
                    rs = dbmd.getPrimaryKeys(null, null, myTable.name);
                }
                while (rs.next()) {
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
            // 将数据库的主键映射到实体中
            for (int i = 1; i <= max; i++) {
                // Keys are added in KEY_SEQ order. The order of pkFields, and with it every key
                // WHERE clause and key parameter list, therefore follows the database's key order.
                String pkColumnName = pkColumnNames[i];
                for (Map.Entry<Field, MyColumn> kv : myColumnMap.entrySet()) {
                    MyColumn myColumn = kv.getValue();
                    if (! myColumn.ignore && myColumn.name.equalsIgnoreCase(pkColumnName)) {
                        pkFields.add(kv.getKey());
                        myColumn.isPKey = true;
                        break;
                    }
                }
            }
            // The mapping fails when no key was found or when any key column has no mapped field.
            // For example, a two-column key with only one matched field gives 1 != 2.
            if (pkFields.size() != max || max == 0) {
                throw new EntityCrudException("failed to map pkey for " + myTable.name);
            }
        }
        
        // 根据字段种类整理各设定
        log.info("Field mapping result:");
        // Flags are normalized by precedence: ignore, then primary key, locale key, locale item,
        // logical delete, version. A field in a higher category has the lower categories' flags
        // cleared. The locale key, logical-delete and version lists are filled here, in map
        // iteration order.
        for (Map.Entry<Field, MyColumn> kv : myColumnMap.entrySet()) {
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
                // Primary keys are never updated, but they stay insertable as configured.
                myColumn.canUpdate = false;
            } else if (myColumn.isLocaleKey) { // 如果定义为国际化主键，
                myColumn.isLocaleItem = false; // 一定不是国际化字段
                myColumn.deleteFlag = "";
                myColumn.isVersion = false;
                // Locale keys are forced to be insertable and updatable with a plain '?' value,
                // whatever the annotation said.
                myColumn.canInsert = true;
                myColumn.canUpdate = true;
                myColumn.autoSql = "";
                localeKeyFields.add(kv.getKey());
            } else if (myColumn.isLocaleItem) { // 如果定义为国际化字段，
                myColumn.deleteFlag = ""; // 一定不是逻辑删除字段
                myColumn.isVersion = false;
                myColumn.canInsert = true;
                myColumn.canUpdate = true;
                myColumn.autoSql = "";
            } else if (!isEmpty(myColumn.deleteFlag)) { // 如果逻辑删除，
                myColumn.isVersion = false; // 一定不是版本字段，也不能被插入和更新
                // Delete flags are left out of the insert and update statements; only deleteSql
                // writes them.
                myColumn.canInsert = false;
                myColumn.canUpdate = false;
                myColumn.autoSql = "";
                logicalDeleteFields.add(kv.getKey());
            } else if (myColumn.isVersion) { // 如果是版本字段，可以被插入和更新
                // A version keeps its autoSql. The compose methods then use the expression in
                // place of a parameter, and the callers skip binding it.
                myColumn.canInsert = true;
                myColumn.canUpdate = true;
                versionFields.add(kv.getKey());
            }
            if (! isEmpty(myColumn.name)) { // ignore的字段没有name
                // name2 is the name every composed SQL uses, while name keeps the raw database
                // name used for matching and for the metadata queries.
                myColumn.name2 = formatDbObjectName(myColumn.name);
            }
            log.info(MessageFormat.format(
                    "{0}: @Column'{'ignore={1}, name=\"{2}\", isPKey={3}, isLocaleKey={4}, "
                    + "isLocaleItem={5}, deleteFlag=\"{6}\", isVersion={7}, canInsert={8}, "
                    + "canUpdate={9}, autoSql={10}'}' ",
                    kv.getKey().getName(), myColumn.ignore, myColumn.name, myColumn.isPKey,
                    myColumn.isLocaleKey, myColumn.isLocaleItem, myColumn.deleteFlag,
                    myColumn.isVersion, myColumn.canInsert, myColumn.canUpdate, myColumn.autoSql));
        }
    }
    
    /**
     * 生成按主键取得数据的SQL。<br>
     * 如有逻辑删除的字段，返回的SQL中包含过滤逻辑删除数据的条件。
     */
    protected void composeSelectSql() {
        SQL sql = new SQL();
        // 从数据库表（或视图）中取得所有列
        for (Map.Entry<Field, MyColumn> kv : myColumnMap.entrySet()) {
            MyColumn myColumn = kv.getValue();
            // 全部字段取得
            if (! myColumn.ignore) {
                // Each column is aliased to its field name so the bean processor in find maps it
                // onto that field.
                sql.SELECT(myColumn.name2 + " AS " + kv.getKey().getName());
            }
        }
        // 查询表来自于数据库表或视图
        String fromName = isEmpty(myTable.refViewName2) ? myTable.name2 : myTable.refViewName2;
        sql.FROM(fromName);
        // 主键条件设定
        for (Field field : pkFields) {
            MyColumn myColumn = myColumnMap.get(field);
            sql.WHERE(myColumn.name2 + " = ?");
        }
        // 逻辑删除条件设定
        for (Field field : logicalDeleteFields) {
            MyColumn myColumn = myColumnMap.get(field);
            // The delete-flag condition keeps rows whose flag is null or differs from the bound
            // flag value; find binds that value after the keys.
            sql.WHERE("(" + myColumn.name2 + " IS NULL OR " + myColumn.name2 + " <> ?)");
        }
        selectSql = sql.toString();
    }

    /**
     * 生成插入SQL。
     */
    protected void composeInsertSql() {
        SQL sql = new SQL();
        sql.INSERT_INTO(myTable.name2);
        for (Map.Entry<Field, MyColumn> kv : myColumnMap.entrySet()) {
            MyColumn myColumn = kv.getValue();
            // Columns with autoSql put the expression text straight into VALUES and take no
            // parameter, and insert skips them when binding.
            if (myColumn.canInsert) {
                if (isEmpty(myColumn.autoSql)) {
                    sql.VALUES(myColumn.name2, "?");
                } else {
                    sql.VALUES(myColumn.name2, myColumn.autoSql);
                }
            }
        }
        insertSql = sql.toString();
    }
    
    /**
     * 删除SQL。<br>
     * DELETE处理时，如存在逻辑删除字段，
     * 以UPDATE方式进行处理，否则使用DELETE方式进行删除。<br>
     * 另外，在逻辑删除时，列存在版本字段时，相应版本字段也进行一次更新。
     */
    protected void composeDeleteSql() {
        SQL sql = new SQL();
        // With any logical-delete field, the delete becomes an UPDATE that writes the flags, so
        // the row stays in the table.
        if (logicalDeleteFields.size() > 0) {
            // 执行更新
            sql.UPDATE(myTable.name2);
            // 逻辑删除字段更新设定
            for (Field field : logicalDeleteFields) {
                MyColumn myColumn = myColumnMap.get(field);
                sql.SET(myColumn.name2 + " = ?");
            }
            // 版本字段更新设定
            for (Field field : versionFields) {
                MyColumn myColumn = myColumnMap.get(field);
                if (isEmpty(myColumn.autoSql)) {
                    sql.SET(myColumn.name2 + " = ?");
                } else {
                    // An autoSql version column is set by its expression rather than a parameter,
                    // matching delete, which skips binding it.
                    sql.SET(myColumn.name2 + " = " + myColumn.autoSql);
                }
            }
        } else {
            // 执行删除
            sql.DELETE_FROM(myTable.name2);
        }
        // 主键条件设定
        for (Field field : pkFields) {
            MyColumn myColumn = myColumnMap.get(field);
            sql.WHERE(myColumn.name2 + " = ?");
        }
        // 版本条件设定
        for (Field field : versionFields) {
            MyColumn myColumn = myColumnMap.get(field);
            // Version conditions are added in both forms, so even a physical delete needs the
            // entity's current version to match.
            sql.WHERE(myColumn.name2 + " = ?");
        }
        deleteSql = sql.toString();
    }
    
    /**
     * 更新SQL。<br>
     * updateSql_1是不带国际化参照主键条件的SQL，updateSql_2是带国际化参照主键条件的SQL。<br>
     * updateSql_3是不更新国际化主键和国际化字段的后备SQL。<br>
     * 当参照主键的值为空或为默认区域时使用updateSql_1。
     */
    protected void composeUpdateSql() {
        SQL sql = new SQL();
        sql.UPDATE(myTable.name2);
        // 一般字段更新
        for (Map.Entry<Field, MyColumn> kv : myColumnMap.entrySet()) {
            MyColumn myColumn = kv.getValue();
            // Primary keys drop out of every SET list here, because parseColumnMap clears their
            // canUpdate.
            if (myColumn.canUpdate) {
                if (isEmpty(myColumn.autoSql)) {
                    sql.SET(myColumn.name2 + " = ?");
                } else {
                    sql.SET(myColumn.name2 + " = " + myColumn.autoSql);
                }
            }
        }
        // 主键条件设定
        for (Field field : pkFields) {
            MyColumn myColumn = myColumnMap.get(field);
            sql.WHERE(myColumn.name2 + " = ?");
        }
        // 版本条件设定
        for (Field field : versionFields) {
            MyColumn myColumn = myColumnMap.get(field);
            sql.WHERE(myColumn.name2 + " = ?");
        }
        updateSql_1 = sql.toString();
        
        // updateSql_2
        if (isEmpty(myTable.refLocaleTableName2) || localeKeyFields.size() == 0) {
            return;
        }
        // Statements 2 and 3 are built only when both a locale table and a locale key are mapped.
        // Statement 2 has the same SET list as statement 1 and adds only the locale key condition.
        sql = new SQL();
        sql.UPDATE(myTable.name2);
        // 一般字段，含国际化参照主键更新
        for (Map.Entry<Field, MyColumn> kv : myColumnMap.entrySet()) {
            MyColumn myColumn = kv.getValue();
            if (myColumn.canUpdate) {
                if (isEmpty(myColumn.autoSql)) {
                    sql.SET(myColumn.name2 + " = ?");
                } else {
                    sql.SET(myColumn.name2 + " = " + myColumn.autoSql);
                }
            }
        }
        // 主键条件设定
        for (Field field : pkFields) {
            MyColumn myColumn = myColumnMap.get(field);
            sql.WHERE(myColumn.name2 + " = ?");
        }
        // 国际化参照主键条件设定
        for (Field field : localeKeyFields) {
            MyColumn myColumn = myColumnMap.get(field);
            sql.WHERE(myColumn.name2 + " = ?");
        }
        // 版本条件设定
        for (Field field : versionFields) {
            MyColumn myColumn = myColumnMap.get(field);
            sql.WHERE(myColumn.name2 + " = ?");
        }
        updateSql_2 = sql.toString();
        
        // updateSql_3
        sql = new SQL();
        sql.UPDATE(myTable.name2);
        // 一般字段，不含国际化更新
        for (Map.Entry<Field, MyColumn> kv : myColumnMap.entrySet()) {
            MyColumn myColumn = kv.getValue();
            // The third statement leaves locale key and locale item columns unchanged, and update
            // binds its values with the same filter.
            if (myColumn.canUpdate && ! myColumn.isLocaleKey && ! myColumn.isLocaleItem) {
                if (isEmpty(myColumn.autoSql)) {
                    sql.SET(myColumn.name2 + " = ?");
                } else {
                    sql.SET(myColumn.name2 + " = " + myColumn.autoSql);
                }
            }
        }
        // 主键条件设定
        for (Field field : pkFields) {
            MyColumn myColumn = myColumnMap.get(field);
            sql.WHERE(myColumn.name2 + " = ?");
        }
        // 版本条件设定
        for (Field field : versionFields) {
            MyColumn myColumn = myColumnMap.get(field);
            sql.WHERE(myColumn.name2 + " = ?");
        }
        updateSql_3 = sql.toString();
    }
    
    /**
     * 生成参照表查询SQL。<br>
     * 存在查询参照视图时不生成。
     */
    protected void composeSelectLocaleSql() {
        // With a reference view, no locale lookup is composed, so find returns the view's values
        // only.
        if (! isEmpty(myTable.refViewName2)) {
            return;
        }
        if (isEmpty(myTable.refLocaleTableName2) || localeKeyFields.size() == 0) {
            return;
        }
        SQL sql = new SQL();
        // 主键设定
        for (Field field : pkFields) {
            MyColumn myColumn = myColumnMap.get(field);
            sql.SELECT(myColumn.name2 + " AS " + field.getName());
        }
        // 国际化主键设定
        for (Field field : localeKeyFields) {
            MyColumn myColumn = myColumnMap.get(field);
            sql.SELECT(myColumn.name2 + " AS " + field.getName());
        }
        // 国际化字段设定
        for (Map.Entry<Field, MyColumn> kv : myColumnMap.entrySet()) {
            MyColumn myColumn = kv.getValue();
            if (myColumn.isLocaleItem) {
                sql.SELECT(myColumn.name2 + " AS " + kv.getKey().getName());
            }
        }
        // The columns are aliased to field names so find can map the locale row with the same
        // BeanHandler.
        sql.FROM(myTable.refLocaleTableName2);
        // 主键条件设定
        for (Field field : pkFields) {
            MyColumn myColumn = myColumnMap.get(field);
            sql.WHERE(myColumn.name2 + " = ?");
        }
        // 国际化主键条件设定
        for (Field field : localeKeyFields) {
            MyColumn myColumn = myColumnMap.get(field);
            sql.WHERE(myColumn.name2 + " = ?");
        }
        selectLocaleSql = sql.toString();
    }
    
    /**
     * 插入参照表SQL。
     */
    protected void composeInsertLocaleSql() {
        if (isEmpty(myTable.refLocaleTableName2) || localeKeyFields.size() == 0) {
            return;
        }
        SQL sql = new SQL();
        // The column order here (primary keys, locale keys, locale items) is the order insert and
        // update bind their values in.
        sql.INSERT_INTO(myTable.refLocaleTableName2);
        // 主键设定
        for (Field field : pkFields) {
            MyColumn myColumn = myColumnMap.get(field);
            sql.VALUES(myColumn.name2, "?");
        }
        // 国际化主键设定
        for (Field field : localeKeyFields) {
            MyColumn myColumn = myColumnMap.get(field);
            sql.VALUES(myColumn.name2, "?");
        }
        // 国际化字段设定
        for (Map.Entry<Field, MyColumn> kv : myColumnMap.entrySet()) {
            MyColumn myColumn = kv.getValue();
            if (myColumn.isLocaleItem) {
                sql.VALUES(myColumn.name2, "?");
            }
        }
        insertLocaleSql = sql.toString();
    }

    /**
     * 国际化表删除以主表删除为标准，删除操作为物理删除。<br>
     * 如主表存在逻辑删除，不进行相关处理。<br>
     */
    protected void composeDeleteLocaleSql() {
        if (isEmpty(myTable.refLocaleTableName2) || localeKeyFields.size() == 0) {
            return;
        }
        // With logical deletion the main row stays in the table, so its locale rows are not
        // deleted either.
        if (logicalDeleteFields.size() > 0) {
            return;
        }
        
        SQL sql = new SQL();
        sql.DELETE_FROM(myTable.refLocaleTableName2);
        // 主键条件设定
        for (Field field : pkFields) {
            MyColumn myColumn = myColumnMap.get(field);
            sql.WHERE(myColumn.name2 + " = ?");
        }
        deleteLocaleSql = sql.toString();
    }
    
    /**
     * 更新参照表sql。
     */
    protected void composeUpdateLocaleSql() {
        if (isEmpty(myTable.refLocaleTableName2) || localeKeyFields.size() == 0) {
            return;
        }
        SQL sql = new SQL();
        // Only the locale item columns are set, and they are matched by primary key and locale key
        // together.
        sql.UPDATE(myTable.refLocaleTableName2);
        // 更新国际化字段
        for (Map.Entry<Field, MyColumn> kv : myColumnMap.entrySet()) {
            MyColumn myColumn = kv.getValue();
            if (myColumn.isLocaleItem) {
                sql.SET(myColumn.name2 + " = ?");
            }
        }
        // 主键条件设定
        for (Field field : pkFields) {
            MyColumn myColumn = myColumnMap.get(field);
            sql.WHERE(myColumn.name2 + " = ?");
        }
        // 国际化主键条件设定
        for (Field field : localeKeyFields) {
            MyColumn myColumn = myColumnMap.get(field);
            sql.WHERE(myColumn.name2 + " = ?");
        }
        updateLocaleSql = sql.toString();
    }
    
    /**
     * 插入历史SQL。<br>
     * insertHisSql_1是按主键插入历史的SQL。<br>
     * insertHisSql_2是截至WHERE的部分，供按任意条件插入历史时拼接条件。
     */
    protected void composeInsertHisSql() {
        // Without a history table both history SQL fields stay null, and the CRUD methods then
        // skip history.
        if (isEmpty(myTable.refHisTableName2)) {
            return;
        }
        SQL sql = new SQL();
        // This INSERT is built only for its column list; the text before 'VALUES (' is later
        // joined to a SELECT.
        sql.INSERT_INTO(myTable.refHisTableName2);
        // 固定列设定
        for (String clm : FIX_COLUMNS_IN_HIS) {
            sql.VALUES(clm, "?");
        }
        // 各列设定
        for (Map.Entry<Field, MyColumn> kv : myColumnMap.entrySet()) {
            MyColumn myColumn = kv.getValue();
            if (! myColumn.ignore) {
                sql.VALUES(myColumn.name2, "?");
            }
        }
        String insertPart = sql.toString();
        // The cut keeps "INSERT INTO" with the table and its column list: the four fixed columns
        // first, then every mapped column.
        insertPart = insertPart.substring(0, insertPart.indexOf("VALUES ("));
        sql = new SQL();
        // 固定值设定
        for (String clm : FIX_COLUMNS_IN_HIS) {
            // OP_AT takes the database clock expression. The other three fixed columns become '?
            // AS name' placeholders, which are the three leading parameters every caller binds.
            if (OP_AT_AUTO_SQL.endsWith(clm)) {
                sql.SELECT(OP_AT_AUTO_SQL);
            } else {
                sql.SELECT("? AS " + clm);
            }
        }
        // 各字段值设定
        for (Map.Entry<Field, MyColumn> kv : myColumnMap.entrySet()) {
            MyColumn myColumn = kv.getValue();
            if (! myColumn.ignore) {
                // Selected columns come from the same map iteration as the column list above, so
                // inserted and selected columns line up.
                sql.SELECT(myColumn.name2);
            }
        }
        sql.FROM(myTable.name2);
        // 主键条件设定
        for (Field field : pkFields) {
            MyColumn myColumn = myColumnMap.get(field);
            sql.WHERE(myColumn.name2 + " = ?");
        }
        String selectPart = sql.toString();
        
        // insertHisSql_1 copies the current main-table row with the given primary key into the
        // history table.
        insertHisSql_1 = insertPart + selectPart;
        // The cut keeps the text up to and including 'WHERE ', so callers can append their own
        // 'col = ?' conditions joined by ' AND '.
        insertHisSql_2 = insertHisSql_1.substring(0, insertHisSql_1.indexOf("WHERE (") + 6);
    }
    
    /**
     * 字符串是否为空串（包括空白字符串），或null判断。
     * @param str 字符串
     * @return true: 空字符串, null; false: 非空字符串
     */
    protected boolean isEmpty(String str) {
        // Whitespace-only strings count as empty, which is why blank annotation values are treated
        // as absent.
        return (str == null || str.trim().isEmpty());
    }
    
    /**
     * 从子类到父类取得所有的Field属性对象（serialVersionUID除外）。
     * @param clazz 目的类
     * @return Field属性对象列表
     */
    protected List<Field> parseFields(Class<E> clazz) {
        List<Field> retFieldList = new ArrayList<>();
        // The walk goes up the superclass chain until null, so fields declared on Object's
        // subclasses at every level are collected.
        for (Class<?> cls = clazz; cls != null; cls = cls.getSuperclass()) {
            retFieldList.addAll(Arrays.asList(cls.getDeclaredFields()));
        }
        // Only serialVersionUID is filtered by name; every other declared field goes on to column
        // mapping.
        retFieldList.removeIf(f -> "serialVersionUID".equals(f.getName()));
        return retFieldList;
    }
    
    /**
     * 格式化数据库对象名，默认原样返回。<br>
     * 子类可覆盖此方法。<br>
     * @param dbObjectName 目标数据库对象名
     * @return 格式化后的数据库对象名
     */
    protected String formatDbObjectName(String dbObjectName) {
        // Every '2' name used in the composed SQL passes through here, while the metadata queries
        // in parseColumnMap use the raw names.
        return dbObjectName;
    }
    
    /**
     * 取得SqlSession。
     * @return SqlSession
     */
    protected SqlSession getSqlSession() {
        // The session comes from SqlSessionUtils. Inside a Spring transaction it is that
        // transaction's session; outside one, a new session is opened.
        SqlSession sqlSession = SqlSessionUtils.getSqlSession(
                sqlSessionTemplate.getSqlSessionFactory(),
                sqlSessionTemplate.getExecutorType(),
                sqlSessionTemplate.getPersistenceExceptionTranslator());
        
        if (log.isDebugEnabled()) {
            SqlUtil.logSession(sqlSession);
        }
        return sqlSession;
    }
    
    /**
     * 关闭SqlSession。
     * @param sqlSession SqlSession
     */
    protected void closeSqlSession(SqlSession sqlSession) {
        try {
            // Outside a Spring transaction the work is committed here with force=true; inside one,
            // the commit is left to the transaction.
            if (! SqlSessionUtils.isSqlSessionTransactional(sqlSession,
                    sqlSessionTemplate.getSqlSessionFactory())) {
                sqlSession.commit(true);
            }
        } catch (Throwable t) {
            // A commit failure is unwrapped and, when the template has a translator, converted to
            // Spring's DataAccessException. It is then rethrown inside EntityCrudException.
            Throwable o = ExceptionUtil.unwrapThrowable(t);
            if (sqlSessionTemplate.getPersistenceExceptionTranslator() != null
                    && o instanceof PersistenceException) {
                DataAccessException e =
                        sqlSessionTemplate.getPersistenceExceptionTranslator()
                                .translateExceptionIfPossible((PersistenceException) o);
                if (e != null) {
                    o = e;
                }
            }
            log.error("closeSqlSession error: " + o);
            throw new EntityCrudException(o);
        } finally {
            // The session is released in every case, including after a failed commit.
            SqlSessionUtils.closeSqlSession(sqlSession, sqlSessionTemplate.getSqlSessionFactory());
        }
    }

    /**
     * 取得下一个版本号。<br>
     * 数值型的当前版本号为null时，从0开始。<br>
     * @param currVersion 当前版本
     * @param type 版本类型
     * @return 下一个版本号
     */
    protected Object getNextVersion(Object currVersion, Type type) {
        // Date, Time, Timestamp and UUID versions ignore the current value and produce a fresh
        // one.
        if (type.equals(Date.class)) {
            return new Date();
        } else if (type.equals(java.sql.Date.class)) {
            return new java.sql.Date(new Date().getTime());
        } else if (type.equals(Time.class)) {
            return new Time(new Date().getTime());
        } else if (type.equals(Timestamp.class)) {
            return new Timestamp(new Date().getTime());
        } else if (type.equals(String.class)) {
            // A String version is a 15-character timestamp from year to millisecond, so two calls
            // within the same millisecond give the same value.
            return new SimpleDateFormat("yyMMddHHmmssSSS").format(new Date());
        } else if (type.equals(UUID.class)) {
            return UUID.randomUUID();
        }
        // Numeric versions go through double: the current value's text is parsed and 1 is added.
        // For example, Integer 41 gives 42, and null gives 0.
        Double nextVersion = 0d;
        if (currVersion != null) {
            nextVersion = Double.parseDouble(currVersion.toString()) + 1;
        }
        // The result is narrowed to the field's type: Integer or int, BigInteger, and otherwise
        // Long for every other type.
        if (type.equals(Integer.class) || type.equals(int.class)) {
            return nextVersion.intValue();
        } else if (type.equals(BigInteger.class)) {
            return BigInteger.valueOf(nextVersion.longValue());
        } else {
            return nextVersion.longValue();
        }
    }
    
    /**
     * 检查影响操作行数是否是指定的行数。
     * @param checkAffectedRowNum 影响行数检查标志
     * @param affectedRowNum 影响行数
     * @param entityIndex 实体顺序
     * @param hasRowAffected 是否有行数影响
     */
    protected void checkAffectedRowNum(boolean checkAffectedRowNum, int affectedRowNum,
            int entityIndex, boolean hasRowAffected) {
        // Only counts below 1 other than -2 fail, so -2, success without a count, passes. Before
        // throwing, the cache is cleared when earlier rows in the same call had already changed.
        if (checkAffectedRowNum && affectedRowNum < 1 && affectedRowNum != -2) {
            // 操作影响行数错误，需要清空缓存
            if (hasRowAffected && config.isCacheEnabled()
                    && config.hasCache(myTable.cacheNamespace)) {
                config.getCache(myTable.cacheNamespace).clear();
            }
            log.error("entity[" + entityIndex + "] has affected rows: " + affectedRowNum);
            // The failure carries the message resource main.process.lock.
            throw new EntityCrudException(
                    MessageUtil.getMessage("main.process.lock"), true);
        }
    }

}
