/*
 * Maps a database type to a newly created SQL builder, one per call, so each caller gets its own
 * query state. The JobMeta overload reads the source adapter's type and delegates. Types without a
 * case are logged and rejected with an INVALID_DATABASE_TYPE error.
 */
package com.veldevel.tools.migrator.core.builder;

import com.veldevel.tools.migrator.common.enums.DataBaseType;
import com.veldevel.tools.migrator.common.enums.ErrorType;
import com.veldevel.tools.migrator.common.exception.DefinedException;
import com.veldevel.tools.migrator.core.meta.JobMeta;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Create SQL builder. */
public class SqlBuilderFactory {

    private static final Logger log = LoggerFactory.getLogger(SqlBuilderFactory.class);

    /**
     * Get sql builder by database type.
     * @param dataBaseType database type {@code dataBaseType}
     * @return AbstractSqlBuilder{@link AbstractSqlBuilder}
     */
    public static AbstractSqlBuilder getSqlBuilder(DataBaseType dataBaseType) {
        AbstractSqlBuilder abstractSqlBuilder = null;
        // A null type makes the switch itself throw NullPointerException before the default branch
        // runs.
        switch (dataBaseType) {
            case OCEANBASEV10:
                abstractSqlBuilder = new ObMysqlSqlBuilder();
                break;
            case MYSQL:
                abstractSqlBuilder = new MysqlSqlBuilder();
                break;
            case ORACLE:
                abstractSqlBuilder = new OracleSqlBuilder();
                break;
            case OCEANBASE_ORACLE_MODE:
                abstractSqlBuilder = new ObOracleSqlBuilder();
                break;
            default:
                log.warn(String.format("not support database type : [%s] at get sql builder", dataBaseType.toString()));
                throw new DefinedException(ErrorType.INVALID_DATABASE_TYPE,
                        String.format("not support database type : [%s] at get sql builder", dataBaseType.toString()));
        }
        return abstractSqlBuilder;
    }

    /**
     * Get sql builder by job meta.
     * @param jobMeta job meta {@link JobMeta}
     * @return AbstractSqlBuilder{@link AbstractSqlBuilder}
     */
    public static AbstractSqlBuilder getSqlBuilder(JobMeta jobMeta) {
        // Only the source adapter's type decides the builder, so the target side plays no part
        // here.
        return getSqlBuilder(jobMeta.getSourceAdapter().getDataBaseType());
    }

}
