/*
 * Sends a batch of transferred rows to a writer picked by the database type of the job's target
 * adapter. Each type gets one writer, created on first use and reused after that.
 */
package com.veldevel.tools.migrator.core.writer;

import com.veldevel.tools.migrator.common.enums.DataBaseType;
import com.veldevel.tools.migrator.core.data.TransRows;

import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataWriterUtil {
    /**
     * Concurrent map, so many threads can look up or create writers at the same time.
     */
    private static final Map<DataBaseType, IDataWriter> dataWriterMap = new ConcurrentHashMap<>();

    /**
     * 写入数据
     *
     * @param rows
     * @throws SQLException
     */
    public static void write(TransRows rows) throws SQLException {
        // Path: rows → owner task meta → job meta → target adapter → database type.
        getDataWriter(rows.getOwnerTaskMeta().getJobMeta().getTargetAdapter().getDataBaseType()).write(rows);
    }

    private static IDataWriter getDataWriter(DataBaseType dataBaseType) {
        // If the lambda throws for an unsupported type, nothing is stored, so each later call for
        // that type throws again.
        return dataWriterMap.computeIfAbsent(dataBaseType, k -> {
            if (k.isOracle()) {
                return new OracleDataWriter();
            } else if (k.isMySQL()) {
                return new MySQLDataWriter();
            } else if (k.isPostgres()) {
                return new PostgresDataWriter();
            }
            throw new IllegalArgumentException(String.format("Unsupported database,type=%s", k));
        });
    }
}
