/*
 * Holds the settings for migrating one logic table, each with a default. They cover the date rule
 * and column, the sub-table and join layout in a TableConfig, batch sizes, task counts, the
 * schedule and dirty-row handling. Lombok @Data generates the accessors, and two setters are
 * written by hand so that blank input is ignored.
 */
package com.veldevel.tools.migrator.common.configure;

import com.veldevel.tools.migrator.common.enums.MigrationInsertAction;
import com.veldevel.tools.migrator.common.enums.PrimaryKeyChoice;
import com.veldevel.tools.migrator.task.CheckMode;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class LogicTableConfig {
    /**
     * 迁移规则
     */
    private String migrateRule = null;

    /**
     * 迁移数据的日期列
     */
    private String migrateDateColumn = null;

    /**
     * 迁移数据列的值的日期格式， 如 yyyyMMdd
     */
    private String migrateDateFormat = null;

    /**
     * 逻辑表的子表配置
     */
    private TableConfig tableConfig = new TableConfig();

    /**
     * 数据校验策略
     */
    private CheckMode checkMode = null;

    /**
     * 是否启用不精确的保存点
     */
    private boolean enableImpreciseSavePoint = false;

    /**
     * reader 读取数据的批次大小
     */
    private int readerBatchSize = 200;

    /**
     * writer 写入数据的批次大小
     */
    private int writerBatchSize = 100;

    /**
     * 子task对应的批次大小
     */
    private int subTaskBatchSize = 1000*1000;

    /**
     * 主键生成器每次生成的主键批次大小
     */
    private int generatorBatchSize = 100*1000;

    /**
     * 批量查询(multiget)的批次大小
     */
    private int multigetBatchSize = 100;

    /**
     * 删除数据批次大小
     */
    private int deleteBatchSize = 100;

    private int readerTaskCount = 5;

    private int writerTaskCount = 8;

    /**
     * 调度间隔，单位：分钟
     */
    private int scheduleIntervalMinute = 24*60;

    /**
     * This is a boxed Long, so a setter call can make it null. It defaults to 0.
     */
    private Long maxAllowedDirtyRowCount = 0L;

    /**
     * Starts empty and mutable, so addAllowedDirtyColumns can append without a null check. The
     * generated setter swaps in the caller's list reference.
     */
    private List<String> allowedDirtyColumns = new ArrayList<>();

    private DirtyRowAction dirtyRowAction = DirtyRowAction.RAISE_ERROR;

    private MigrationInsertAction migrationInsertAction = MigrationInsertAction.INSERT_NORMAL;

    /**
     * Has no default and stays null until set.
     */
    private PrimaryKeyChoice primaryKeyChoice = null;

    /**
     * This is a boxed Boolean that defaults to false. Passing null to its setter stores null.
     */
    private Boolean enableColumnAutoRepair = false;

    /**
     * Null or empty input is ignored, and the previous value is kept (null by default). For
     * example, setMigrateDateColumn("") after "dt" keeps "dt". Only the length is checked, so " "
     * is accepted.
     */
    public void setMigrateDateColumn(String migrateDateColumn) {
        if(null != migrateDateColumn &&  migrateDateColumn.length() > 0 ) {
            this.migrateDateColumn = migrateDateColumn;
        }
    }

    /**
     * Uses the same guard, so an empty format string never overwrites one already set.
     */
    public void setMigrateDateFormat(String migrateDateFormat) {
        if(null != migrateDateFormat &&  migrateDateFormat.length() > 0 ) {
            this.migrateDateFormat = migrateDateFormat;
        }
    }

    /**
     * Appends without removing duplicates, so adding "c1" twice stores it twice.
     */
    public void addAllowedDirtyColumns(String dirtyColumn){
        this.allowedDirtyColumns.add(dirtyColumn);
    }
}
