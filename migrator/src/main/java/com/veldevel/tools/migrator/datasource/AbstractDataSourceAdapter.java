/*
 * Base implementation of DataSourceAdapter. It holds the DataSourceInfo and supplies defaults: a
 * connection-count check, answers for non-partitioned tables, empty size info and a no-op close,
 * while connection retrieval is left to subclasses. It also holds a throttle that subclasses
 * share. They call updateRateLimiter when the configuration changes and acquire before each
 * throttled operation. A positive rate caps permits per second, zero pauses callers, and a
 * negative rate lets them pass freely.
 */
package com.veldevel.tools.migrator.datasource;

import com.google.common.util.concurrent.RateLimiter;
import com.veldevel.tools.migrator.common.configure.DataSourceInfo;
import com.veldevel.tools.migrator.common.dto.TableSizeInfo;
import com.veldevel.tools.migrator.common.enums.DataBaseType;
import com.veldevel.tools.migrator.common.enums.ErrorType;
import com.veldevel.tools.migrator.common.exception.DefinedException;
import com.veldevel.tools.migrator.core.data.Row;
import com.veldevel.tools.migrator.datasource.calculator.IPartIdCalculator;
import com.veldevel.tools.migrator.framework.MainFramework;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据源适配基类
 *
 */
public abstract class AbstractDataSourceAdapter implements DataSourceAdapter {

    private static final Logger log = LoggerFactory.getLogger(AbstractDataSourceAdapter.class);
    protected DataSourceInfo dataSourceInfo;

    /**
     * The limiter is null whenever rate is not positive, so acquire then costs nothing unless rate
     * is exactly 0.
     */
    private RateLimiter rateLimiter = null;
    /**
     * Starts at -1, meaning no pause and no limit, until updateRateLimiter runs.
     */
    private int rate = -1;

    /**
     * Inclusive bounds that isValid enforces on the configured connection count.
     */
    private static final int MIN_CONNECTION_COUNT = 10;
    private static final int MAX_CONNECTION_COUNT = 100;

    /**
     * Empty by default; getCpuLimitDsName and getMemLimitDsName return these unless a subclass
     * assigns them.
     */
    protected String cpuLimitDsName = "";
    protected String memLimitDsName = "";

    public AbstractDataSourceAdapter(DataSourceInfo dataSourceInfo) {
        this.dataSourceInfo = dataSourceInfo;
    }

    /**
     * Blocks while rate is 0, polling every MainFramework update-config interval in seconds so
     * that a later updateRateLimiter call can lift the pause; an interrupt ends the wait early.
     * After that, a non-null limiter hands out one Guava permit, so rate 5 lets about five calls
     * through per second.
     */
    protected final void acquire() {
        while (rate == 0) {
            try {
                int sleepTime = MainFramework.getUpdateConfigInterval();
                log.info(String.format("rate control : rate = 0 , sleep for %d seconds", sleepTime));
                Thread.sleep(sleepTime * 1000L);
            } catch (InterruptedException e) {
                break;
            }
        }
        if (rateLimiter != null) {
            rateLimiter.acquire();
        }
    }

    /**
     * A positive rate creates the limiter or retunes the existing one, while 0 or a negative rate
     * drops it; the stored rate still decides whether acquire pauses.
     */
    protected final void updateRateLimiter(int rate) {
        this.rate = rate;
        if (rate > 0) {
            if (rateLimiter == null) {
                rateLimiter = RateLimiter.create(rate);
            } else {
                rateLimiter.setRate(rate);
            }
        } else {
            rateLimiter = null;
        }
    }

    @Override
    public boolean isValid() {
        if (dataSourceInfo.getConnectionCount() < MIN_CONNECTION_COUNT) {
            throw new DefinedException(ErrorType.DATA_SOURCE_INIT_FAILED,
                    String.format("init datasource failed, invalid parameter connection count = %d",
                            dataSourceInfo.getConnectionCount()));
        }
        if (dataSourceInfo.getConnectionCount() > MAX_CONNECTION_COUNT) {
            throw new DefinedException(ErrorType.DATA_SOURCE_INIT_FAILED,
                    String.format("init datasource failed, invalid parameter connection count = %d",
                            dataSourceInfo.getConnectionCount()));
        }
        return true;
    }

    @Override
    public DataSourceInfo getDataSourceInfo() {
        return dataSourceInfo;
    }

    @Override
    public String getDbType() {
        return this.dataSourceInfo.getDbType();
    }

    @Override
    public DataBaseType getDataBaseType() {
        return this.dataSourceInfo.getDataBaseType();
    }

    /**
     * The defaults from here on suit sources without partitions; subclasses override them where
     * partitions apply.
     */
    @Override
    public Boolean isPartitionTable(String tableName) throws SQLException {
        return false;
    }

    @Override
    public IPartIdCalculator getPartitionIdCalculator(String tableName) throws SQLException {
        return null;
    }

    @Override
    public List<String> getPartitionNames(String tableName) throws SQLException {
        return new ArrayList<>();
    }

    @Override
    public String getSchema() {
        return dataSourceInfo.getDatabaseName();
    }

    /**
     * Ignores the statement and row and hands back the plain write connection.
     */
    @Override
    public Connection getConnectionForWrite(String sql, Row row) throws SQLException {
        return getConnectionForWrite();
    }

    /**
     * Falls back to the ordinary read connection when no separate sys access exists.
     */
    @Override
    public Connection getSysConnection() throws SQLException {
        return getConnection();
    }

    @Override
    public String getCpuLimitDsName() {
        return cpuLimitDsName;
    }

    @Override
    public String getMemLimitDsName() {
        return memLimitDsName;
    }

    /**
     * Returns an empty TableSizeInfo, so callers see its default values rather than measured
     * sizes.
     */
    @Override
    public TableSizeInfo getSourceTableSizeInfo(String tableName) throws SQLException {
        return new TableSizeInfo();
    }

    @Override
    public void closeDataSource() {
    }
}
