/*
 * Picks the key-range iterator that matches the job's source database type. Only the four listed
 * types get an iterator. Any other type is logged as a warning and null is returned, so callers
 * must check the result. The returned iterator still needs its adapter, table metadata and other
 * fields set before getNext is called.
 */
package com.veldevel.tools.migrator.core.handler.keyReadIterator;

import com.veldevel.tools.migrator.common.enums.DataBaseType;
import com.veldevel.tools.migrator.core.meta.JobMeta;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyReadIteratorFactory {
    private static final Logger log = LoggerFactory.getLogger(KeyReadIteratorFactory.class);

    public static KeyReadIterator getKeyReadIterator(JobMeta jobMeta) {
        DataBaseType dataBaseType = jobMeta.getSourceAdapter().getDataBaseType();
        KeyReadIterator keyReadIterator = null;
        switch (dataBaseType) {
            case OCEANBASEV10:
                keyReadIterator = new ObMysqlKeyReadIterator();
                break;
            case MYSQL:
                keyReadIterator = new MysqlKeyReadIterator();
                break;
            case ORACLE:
                keyReadIterator = new OracleKeyReadIterator();
                break;
            case OCEANBASE_ORACLE_MODE:
                keyReadIterator = new ObOracleKeyReadIterator();
                break;
            // No iterator exists for this type; the null returned below reaches the caller
            // unchanged.
            default:
                log.warn(String.format("invalid database type:[%s]", dataBaseType.toString()));
                break;
        }
        return keyReadIterator;
    }
}
