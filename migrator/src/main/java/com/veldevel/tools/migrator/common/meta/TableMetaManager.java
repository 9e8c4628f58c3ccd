/*
 * Builds a TableMeta for one table by reading its columns through the SQL builder chosen for the
 * data source's database type, on a read-only connection that getTableMeta opens and always
 * closes. selectTableMeta runs the builder's describe query and extracts column metadata. For
 * OceanBase Oracle mode, deleteVirtualColumn runs a second describe and drops virtual generated
 * columns from that list. The builder then resolves primary-key columns on the same list. The
 * columns are added to the TableMeta, and generateSortedPrimaryColumnMetas fills its sorted
 * primary-key list exactly once.
 */
package com.veldevel.tools.migrator.common.meta;

import com.veldevel.tools.migrator.common.enums.DataBaseType;
import com.veldevel.tools.migrator.common.exception.UnExpectedException;
import com.veldevel.tools.migrator.core.builder.AbstractSqlBuilder;
import com.veldevel.tools.migrator.core.builder.SqlBuilderFactory;
import com.veldevel.tools.migrator.datasource.DataSourceAdapter;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.dbutils.DbUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableMetaManager {

    private static final Logger log = LoggerFactory.getLogger(TableMetaManager.class);

    /**
     * Column label in the describe result that holds each column's name; it is matched against
     * ColumnMeta names ignoring case.
     */
    private static final String fieldColumn = "Field";
    /**
     * Column label in the OceanBase Oracle-mode describe result whose text flags virtual generated
     * columns.
     */
    private static final String obOracleExtraColumn = "EXTRA";
    /**
     * Searched with find, so the phrase may appear anywhere in the EXTRA text; matching is
     * case-sensitive.
     */
    private static Pattern VIRRUAL_GENERATED = Pattern.compile("VIRTUAL GENERATED");

    /**
     * generate table meta from database
     */
    public static TableMeta getTableMeta(DataSourceAdapter ds, String tableName, long tableId) throws SQLException {
        Connection connection = null;
        try {
            DataBaseType dataBaseType = ds.getDataBaseType();
            String tableOwner = ds.getSchema();
            // Stays null if obtaining the connection throws, which the null check in finally
            // handles; otherwise it is closed whether building succeeds or fails.
            connection = ds.getConnectionReadOnly();
            log.debug(String.format("get connection, connection = %s", connection));
            TableMeta tableMeta = new TableMeta();
            tableMeta.setName(tableName);
            tableMeta.setTableId(tableId);
            tableMeta.setDataBaseType(dataBaseType);
            tableMeta.setSchema(tableOwner);
            AbstractSqlBuilder abstractSqlBuilder = SqlBuilderFactory.getSqlBuilder(dataBaseType);
            // For OceanBase Oracle mode the list is already stripped of virtual generated columns,
            // and the primary-key resolution below receives this same list before its entries are
            // added to tableMeta.
            List<ColumnMeta> columnMetas = selectTableMeta(abstractSqlBuilder, connection,
                    tableName, dataBaseType, tableOwner);
            //generate primary column metas
            abstractSqlBuilder.resolvePkColumn(connection, tableName, columnMetas, tableOwner);
            for (ColumnMeta columnMeta: columnMetas) {
                tableMeta.addColumnMeta(columnMeta);
            }
            // Runs only after every column is added, because it copies whatever tableMeta reports
            // as primary columns at that point; calling it a second time on the same TableMeta
            // throws.
            TableMetaManager.generateSortedPrimaryColumnMetas(tableMeta);
            log.debug(String.format("dataSourceName: %s, tableName: %s, tableMata: %s",
                    ds.getDataSourceInfo().getDataSourceName(), tableName, tableMeta));
            return tableMeta;
        } catch (SQLException e) {
            // Logged and then rethrown unchanged, so callers still receive the original
            // SQLException.
            log.warn("generate column meta failed", e);
            throw e;
        } finally {
            if (null != connection) {
                log.debug(String.format("close connection, connection = %s", connection));
                connection.close();
            }
        }
    }

    private static List<ColumnMeta> selectTableMeta(AbstractSqlBuilder abstractSqlBuilder,
                                                    Connection connection, String tableName, DataBaseType dbType,
                                                    String tableOwner) throws SQLException {
        Statement statement = null;
        ResultSet rs = null;
        try {
            statement = connection.createStatement();
            String sql = abstractSqlBuilder.getDescSql(tableName, tableOwner);
            rs = statement.executeQuery(sql);
            List<ColumnMeta> columnMetas = abstractSqlBuilder.extractColumnMetas(rs);
            // Only OceanBase Oracle mode takes this extra query, which filters virtual generated
            // columns out of what the builder's describe returned.
            if (dbType.equals(DataBaseType.OCEANBASE_ORACLE_MODE)) {
                deleteVirtualColumn(connection, tableName, tableOwner, columnMetas);
            }
            return columnMetas;
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(statement);
        }
    }

    /**
     * Oracle租户中的generated virtual列不需要记录到table meta
     * @param connection
     * @param tableName
     * @param tableOwner
     * @param columnMetas
     * @throws SQLException
     */
    private static void deleteVirtualColumn(Connection connection, String tableName, String tableOwner,
            List<ColumnMeta> columnMetas) throws SQLException {
        Statement statement = null;
        ResultSet rs = null;
        try {
            // Qualified by owner, e.g. owner APP and table ORDERS give desc APP.ORDERS; the Field
            // and EXTRA labels are read from this result.
            String descSql = String.format("desc %s.%s", tableOwner, tableName);
            statement = connection.createStatement();
            rs = statement.executeQuery(descSql);
            Pattern virtualGenPattern = VIRRUAL_GENERATED;
            while (rs.next()) {
                // Rows with a null EXTRA are skipped, so only a non-null EXTRA containing the
                // phrase leads to a removal.
                if (rs.getString(obOracleExtraColumn) != null) {
                    Matcher virtualGenMatcher = virtualGenPattern.matcher(rs.getString(obOracleExtraColumn));
                    if (virtualGenMatcher.find()) {
                        for (ColumnMeta columnMeta: columnMetas) {
                            if (columnMeta.getName().equalsIgnoreCase(rs.getString(fieldColumn))) {
                                // Only the first case-insensitive name match is removed, and the
                                // break is required: continuing the for-each loop after removing
                                // from the list would typically throw
                                // ConcurrentModificationException.
                                columnMetas.remove(columnMeta);
                                break;
                            }
                        }
                    }
                }
            }
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(statement);
        }
    }

    /**
     * generate sorted primary column
     * @param tableMeta
     */
    public static void generateSortedPrimaryColumnMetas(TableMeta tableMeta) {
        // The sorted list must start empty; otherwise the copy below would add the primary columns
        // a second time.
        if (tableMeta.getSortedPrimaryColumnMetas().size() != 0) {
            throw new UnExpectedException("unexpected error");
        }
        tableMeta.getSortedPrimaryColumnMetas().addAll(tableMeta.getPrimaryColumnMetas());
        //按照主键顺序排序
        tableMeta.getSortedPrimaryColumnMetas().sort(Comparator.comparingInt(ColumnMeta::getPkColIdx));
    }
}
