/*
 * Loads a logic table's migration settings from the metadata database into a LogicTableConfig.
 * getLogicTableConfig runs one parameterized query by logictable_id inside
 * HandlerUtils.runWithRetry, through an AbstractReadHandler on MainFramework's metadata data
 * source. It fills a config object created outside the handler, because the handler returns null.
 * Column values are converted into enums, booleans and numbers, and the generator batch size is
 * checked against the sub-task batch size before the config is returned.
 */
package com.veldevel.tools.migrator.core.handler;

import com.veldevel.tools.migrator.common.configure.DirtyRowAction;
import com.veldevel.tools.migrator.common.configure.LogicTableConfig;
import com.veldevel.tools.migrator.common.configure.TableConfig;
import com.veldevel.tools.migrator.common.configure.Utils;
import com.veldevel.tools.migrator.common.enums.ErrorType;
import com.veldevel.tools.migrator.common.enums.MigrationInsertAction;
import com.veldevel.tools.migrator.common.enums.PrimaryKeyChoice;
import com.veldevel.tools.migrator.common.exception.DefinedException;
import org.apache.commons.dbutils.DbUtils;
import com.veldevel.tools.migrator.framework.MainFramework;
import com.veldevel.tools.migrator.task.CheckMode;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

public class LogicTableConfigHandle {

    /**
     * Columns are read by name below, so their order in this select list does not matter.
     */
    private static final String GET_LOGIC_TABLE_INFO_SQL = "select migrate_rule, table_config, " +
                    "check_mode, enable_imprecise_save_point, max_allowed_dirty_row_count, " +
                    "allowed_dirty_columns, dirty_row_action, migration_insert_action, " +
                    "migrate_date_column, migrate_date_format, read_batch_size, " +
                    "write_batch_size, sub_task_batch_size, generator_batch_size, " +
                    "job_schedule_interval_minute, force_primary_choice, " +
                    "enable_column_auto_repair  " +
                    "from migration_logictables where logictable_id = ?";

    public static LogicTableConfig getLogicTableConfig(Long logicTableId,
                                                Map<String, String> shardingParametersMap,
                                                String dateStart,
                                                String dateEnd)
            throws SQLException {
        LogicTableConfig logicTableConfig = new LogicTableConfig();
        // Up to ten attempts; a rerun sets the same config object again.
        HandlerUtils.runWithRetry(new AbstractReadHandler(MainFramework.getMetaDataSource()) {
            @Override
            public Object run(Connection connection) throws SQLException {
                PreparedStatement preparedStatement = null;
                ResultSet resultSet = null;
                try {
                    // The connection is passed in and is not closed here; only the result set and
                    // statement are closed in the finally block.
                    preparedStatement = connection.prepareStatement(GET_LOGIC_TABLE_INFO_SQL);
                    preparedStatement.setLong(1, logicTableId);
                    resultSet = preparedStatement.executeQuery();
                    if (resultSet.next()) {
                        // The migrate rule is built from the stored text together with the date
                        // range passed in.
                        logicTableConfig
                                .setMigrateRule(Utils.instantiateMigrateRule(resultSet
                                                .getString("migrate_rule"), dateStart, dateEnd));
                        TableConfig tc =
                                TableConfig.load(resultSet.getString("table_config"),
                                        shardingParametersMap, dateStart, dateEnd);
                        // A null result from TableConfig.load leaves the config's table config
                        // unset.
                        if (tc != null)
                            logicTableConfig.setTableConfig(tc);
                        logicTableConfig
                                .setCheckMode(CheckMode.valueOf(resultSet.getString("check_mode")));
                        logicTableConfig.setEnableImpreciseSavePoint(
                                Boolean.valueOf(resultSet.getString("enable_imprecise_save_point")));
                        logicTableConfig.setMaxAllowedDirtyRowCount(
                                resultSet.getLong("max_allowed_dirty_row_count"));
                        String dirtyColumnsStr = resultSet.getString("allowed_dirty_columns");
                        if (dirtyColumnsStr != null && dirtyColumnsStr.length() > 0) {
                            // Splits on commas with no trimming, so "a, b" adds "a" and " b".
                            for (String dirtyColumn : dirtyColumnsStr.split(",")) {
                                logicTableConfig.addAllowedDirtyColumns(dirtyColumn);
                            }
                        }
                        logicTableConfig.setDirtyRowAction(
                                DirtyRowAction.valueOf(resultSet.getString("dirty_row_action")));

                        logicTableConfig.setMigrationInsertAction(
                                MigrationInsertAction.valueOf(resultSet.getString("migration_insert_action")));
                        logicTableConfig
                                .setMigrateDateColumn(resultSet.getString("migrate_date_column"));
                        logicTableConfig.setMigrateDateFormat(
                                resultSet.getString("migrate_date_format"));
                        logicTableConfig.setReaderBatchSize(
                                resultSet.getInt("read_batch_size"));
                        logicTableConfig.setWriterBatchSize(
                                resultSet.getInt("write_batch_size"));
                        logicTableConfig.setSubTaskBatchSize(
                                resultSet.getInt("sub_task_batch_size"));
                        logicTableConfig.setGeneratorBatchSize(
                                resultSet.getInt("generator_batch_size"));
                        logicTableConfig.setScheduleIntervalMinute(
                                resultSet.getInt("job_schedule_interval_minute"));
                        // Only a non-null value is set; otherwise the config keeps its default
                        // choice.
                        if(resultSet.getString("force_primary_choice") != null) {
                            logicTableConfig.setPrimaryKeyChoice(PrimaryKeyChoice.valueOf(
                                    resultSet.getString("force_primary_choice")));
                        }
                        // getBoolean returns false for SQL NULL.
                        logicTableConfig.setEnableColumnAutoRepair(resultSet.getBoolean("enable_column_auto_repair"));
                        // For example, generator 500 with sub-task 200 throws, while equal sizes
                        // pass; both read as 0 from NULL also pass.
                        if (logicTableConfig.getSubTaskBatchSize() < logicTableConfig.getGeneratorBatchSize()){
                            throw new DefinedException(ErrorType.INVALID_PARAMETER
                                    ,String.format("generatorBatchSize great than subTaskBatchSize," +
                                            "generatorBatchSize=[%d],subTaskBatchSize=[%d]"
                                            , logicTableConfig.getGeneratorBatchSize()
                                            , logicTableConfig.getSubTaskBatchSize()));
                        }
                    } else {
                        // Thrown when no row matches the id.
                        throw new DefinedException(ErrorType.INVALID_PARAMETER,
                                String.format("logic table not found, logictable_id=[%d]",
                                        logicTableId));
                    }
                } finally {
                    DbUtils.closeQuietly(resultSet);
                    DbUtils.closeQuietly(preparedStatement);
                }
                // The result travels through the captured logicTableConfig, not through this
                // return value.
                return null;
            }
        });

        return logicTableConfig;
    }
}
