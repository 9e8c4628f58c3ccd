/*
 * Contract each data source fulfils. It exposes the source's configuration and type, and answers
 * schema and partition questions about tables. It reports table sizes and hands out connections
 * for reading, writing, deleting and sys-level queries. closeDataSource releases the source when
 * work ends.
 */
package com.veldevel.tools.migrator.datasource;

import com.veldevel.tools.migrator.common.configure.DataSourceInfo;
import com.veldevel.tools.migrator.common.dto.TableSizeInfo;
import com.veldevel.tools.migrator.common.enums.DataBaseType;
import com.veldevel.tools.migrator.core.data.Row;
import com.veldevel.tools.migrator.datasource.calculator.IPartIdCalculator;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * 数据源适配接口
 *
 */
public interface DataSourceAdapter {

    /**
     * 返回当前数据源基本配置信息
     */
    DataSourceInfo getDataSourceInfo();

    /**
     * 获取数据源类型
     *
     * @return 数据源类型常量
     */
    String getDbType();

    /**
     * Enum form of the source type, alongside the string that getDbType returns.
     */
    DataBaseType getDataBaseType();

    /**
     * 获取数据源的schema名字
     *
     * @return 数据源的schema名字
     */
    String getSchema();

    /**
     * 判断表是否为分区表
     *
     * @return 分区表返回true, 否则返回false
     */
    Boolean isPartitionTable(String dbTableName) throws SQLException;

    /**
     * 获取分区表的分区名列表
     */
    List<String> getPartitionNames(String dbTableName) throws SQLException;

    /**
     * 获取分区表的分区ID计算器
     */
    IPartIdCalculator getPartitionIdCalculator(String dbTableName) throws SQLException;

    /**
     * 判断当前数据源是否健康
     *
     * @return 当前数据源可用返回true
     */
    boolean isValid();

    /**
     * 获取读数据连接
     *
     * @return connection 读数据连接
     */
    Connection getConnection() throws SQLException;

    /**
     * 获取只读数据连接
     */
    Connection getConnectionReadOnly() throws SQLException;

    /**
     * 获取写数据连接
     *
     * @return connection 写数据连接
     */
    Connection getConnectionForWrite() throws SQLException;

    /**
     * 获取写数据连接
     *
     * @return connection 写数据连接
     */
    Connection getConnectionForWrite(String sql, Row row) throws SQLException;

    /**
     * 获取删数据连接
     *
     * @return connection 删数据连接
     */
    Connection getConnectionForDelete() throws SQLException;

    /**
     * 获取sys租户的读连接
     *
     * @return connection
     */
    Connection getSysConnection() throws SQLException;

    /**
     * AbstractDataSourceAdapter returns an empty string for this and for getMemLimitDsName unless
     * a subclass sets the field.
     */
    String getCpuLimitDsName();

    String getMemLimitDsName();

    /**
     * Row count and size figures for a source table; the base class returns an empty
     * TableSizeInfo.
     */
    TableSizeInfo getSourceTableSizeInfo(String tableName) throws SQLException;

    /**
     * Releases pools the adapter created; the plain base class does nothing, while the OceanBase
     * base closes its sys pools.
     */
    void closeDataSource();
}
