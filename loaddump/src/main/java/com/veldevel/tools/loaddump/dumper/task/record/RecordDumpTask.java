/*
 * Exports the rows of one table, or of a custom query, into data files in the chosen format.
 * Callers build the task, inject the meter, CSV format, file writer, merge task and shared
 * accumulators through setters, then call initialize, then run. run executes each range query from
 * the assembler in turn and streams every row through a format-specific translator into the
 * rolling file writer. It stops early when the shared row or byte totals cross their limits. At
 * the end the writer is marked done, its finished files go to the merge task, and the task detail
 * is refreshed.
 */
package com.veldevel.tools.loaddump.dumper.task.record;

import com.google.common.base.Preconditions;
import com.veldevel.jdbc.JDBC4ResultSet;
import com.veldevel.tools.loaddump.common.JavaOpts;
import com.veldevel.tools.loaddump.common.enums.ColumnCaseMode;
import com.veldevel.tools.loaddump.common.enums.DataFormat;
import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.common.enums.QuoteMode;
import com.veldevel.tools.loaddump.common.enums.TaskType;
import com.veldevel.tools.loaddump.common.model.AdvancedOption;
import com.veldevel.tools.loaddump.common.model.ColumnInfo;
import com.veldevel.tools.loaddump.common.model.DumpParameter;
import com.veldevel.tools.loaddump.common.model.RangeKey;
import com.veldevel.tools.loaddump.common.model.TableInfo;
import com.veldevel.tools.loaddump.common.model.TableRangeInfo;
import com.veldevel.tools.loaddump.common.model.TaskState;
import com.veldevel.tools.loaddump.common.unit.BinarySizeUnit;
import com.veldevel.tools.loaddump.control.ControlDescription;
import com.veldevel.tools.loaddump.control.ControlManager;
import com.veldevel.tools.loaddump.control.function.AbstractUserDefinedFunction;
import com.veldevel.tools.loaddump.control.function.SqlFunction;
import com.veldevel.tools.loaddump.dumper.assembler.AbstractStatementAssembler;
import com.veldevel.tools.loaddump.dumper.task.AbstractDumpTask;
import com.veldevel.tools.loaddump.dumper.translator.AbstractRecordTranslator;
import com.veldevel.tools.loaddump.dumper.translator.ColRecordTranslator;
import com.veldevel.tools.loaddump.dumper.translator.CsvRecordTranslator;
import com.veldevel.tools.loaddump.dumper.translator.CutRecordTranslator;
import com.veldevel.tools.loaddump.dumper.translator.PosRecordTranslator;
import com.veldevel.tools.loaddump.dumper.translator.SqlRecordTranslator;
import com.veldevel.tools.loaddump.dumper.writer.AbstractRollingFileWriterV2;
import com.veldevel.tools.loaddump.dumper.writer.CsvFileWriter;
import com.veldevel.tools.loaddump.dumper.writer.CsvWriter;
import com.veldevel.tools.loaddump.metrics.Meter;
import com.veldevel.tools.loaddump.parser.record.csv.CsvFormat;
import com.veldevel.tools.loaddump.utils.CollectionUtils;
import com.veldevel.tools.loaddump.utils.SqlNotesUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 导出表数据为数据文件
 */
public class RecordDumpTask extends AbstractDumpTask {
    private static final Logger log = LoggerFactory.getLogger(RecordDumpTask.class);
    private static final long serialVersionUID = 2223238398433917159L;

    protected int commitSize;
    /**
     * Byte limit taken from the assembler's parameter; exceedsLimit compares it with
     * fileSizeAccumulator, and a value of zero or less disables the check.
     */
    protected long maxFileSize;
    /**
     * Passed to every PreparedStatement as its JDBC fetch size, so rows are pulled from the server
     * in batches of this size.
     */
    protected int fetchSize;
    /**
     * 是否为空表，默认为false
     */
    protected boolean emptyTable;
    /**
     * 是否自定义SQL。
     */
    protected boolean customQuery;
    /**
     * 导出行数上限，此值为空或不大于0则无行数限制
     */
    protected Integer maxRows;
    /**
     * 空表是否写CSV表头
     */
    protected boolean retainEmptyFile;

    /**
     * Built in initialize from the parameter and serverMode; reassignParams hands it to
     * resetTableInfo when a custom query's table info is rebuilt.
     */
    protected transient AdvancedOption option;
    /**
     * Supplies the bind values for query i through getPrimaryValues(i); hasPrimary also decides
     * whether failure logs print the key range.
     */
    protected transient TableRangeInfo tableRangeInfo;
    protected transient Meter meter;
    protected transient CsvFormat csvFormat;
    protected transient AbstractStatementAssembler assembler;
    protected transient AbstractRollingFileWriterV2 fileWriter;
    protected transient String outputDirPath;
    protected transient FileMergeTask fileMergeTask;
    protected transient AbstractRecordTranslator<?> recordTranslator;
    /**
     * Byte total injected by setter and compared with maxFileSize; every task given the same
     * instance stops on one combined size limit.
     */
    private transient AtomicLong fileSizeAccumulator;
    /**
     * Row total injected by setter; exceedsLimit increments it once per fetched row, but only
     * while a positive maxRows is set.
     */
    private transient AtomicInteger recordCountAccumulator;

    /**
     * Delegates with emptyTable false, so the task queries the database in run.
     */
    public RecordDumpTask(String tableName, AbstractStatementAssembler assembler) {
        this(tableName, assembler, false);
    }

    /**
     * Same result as the three-argument constructor: emptyTable is assigned after delegating with
     * false.
     */
    public RecordDumpTask(boolean emptyTable, String tableName, AbstractStatementAssembler assembler) {
        this(tableName, assembler);
        this.emptyTable = emptyTable;
    }

    /**
     * Reads maxFileSize, the range info and the schema name from the assembler, so
     * assembler.getParameter() must already be populated.
     */
    public RecordDumpTask(String tableName, AbstractStatementAssembler assembler, boolean emptyTable) {
        this.emptyTable = emptyTable;
        this.assembler = assembler;
        this.maxFileSize = assembler.getParameter().getMaxFileSize();
        this.tableRangeInfo = assembler.getTableRangeInfo();
        this.schemaName = assembler.getParameter().getDatabaseName();
        this.objectName = tableName;
    }

    /**
     * setCsvFormat must be called before this, because createRecordTranslator passes csvFormat to
     * the CSV, CUT and POS translators, and the POS branch dereferences it at once.
     */
    @Override
    public void initialize(DumpParameter parameter) throws Exception {
        super.initialize(parameter);
        this.option = new AdvancedOption(parameter, serverMode);
        this.commitSize = parameter.getCommitSize();
        this.fetchSize = parameter.getFetchSize();
        this.recordTranslator = createRecordTranslator(parameter);
        this.customQuery = StringUtils.isNotBlank(parameter.getQuerySql());
        this.maxRows = parameter.getMaxRows();
        this.retainEmptyFile = parameter.isRetainEmptyFiles();
    }

    /**
     * 开始导出
     */
    @Override
    public void run() {
        try {
            updateTaskState(TaskState.RUNNING);
            if (!emptyTable) {
                // One connection serves all range queries of this run and is closed after the last
                // one.
                try (Connection conn = sessionManager.createNewConnection()) {
                    executeAsync(conn, assembler.assembleQuerySql());
                }
            } else {
                if (retainEmptyFile) {
                    this.writeRetainEmptyCsvForEmptyTable();
                }
            }
            updateTaskState(TaskState.SUCCESS);
        } catch (Throwable e) {
            handleException(e);
        } finally {
            try {
                // Only files whose meta info reports done are handed to the merge task;
                // updateTaskDetail runs last so it also reflects a failure raised here.
                fileWriter.markDone();
                if (null != fileMergeTask) {
                    fileMergeTask.addPendingFile(fileWriter.getFileName2MetaInfo().values().stream().filter(
                            AbstractRollingFileWriterV2.FileMetaInfo::isDone).collect(Collectors.toList()));
                }
            } catch (Exception e) {
                handleException(e);
            }
            updateTaskDetail();
        }
    }

    /**
     * Keeps the first root-cause message: a later error, such as one from the finally block in
     * run, is logged but does not overwrite it.
     */
    private void handleException(Throwable e) {
        if (StringUtils.isEmpty(message)) {
            message = ExceptionUtils.getRootCauseMessage(e);
        }
        log.error("Dump {} failed.", getTablePartition(), e);
        updateTaskState(TaskState.FAILURE);
    }

    /**
     * 根据数据库链接与sql执行数据库导出任务
     */
    private void executeAsync(Connection conn, List<String> querySqlList) {
        // 仅非自定义SQL且有主键时，出错日志中输出主键范围
        final boolean hasValues = !customQuery && tableRangeInfo.hasPrimary();
        int i = 0;
        while (supervisor.get() && i < querySqlList.size()) {
            long begin = 0L;
            if (JavaOpts.isDebugable) {
                begin = System.currentTimeMillis();
            }
            String querySql = querySqlList.get(i);
            // The post-increment pairs query i with the range values for index i; with three range
            // queries, indexes 0, 1 and 2 are used.
            RangeKey[] primaryValues = tableRangeInfo.getPrimaryValues(i++);
            // SqlNotesUtil rewrites the SQL before preparing it. The result set is forward-only
            // and read-only, so rows stream instead of being held in memory.
            try (PreparedStatement ps = conn.prepareStatement(SqlNotesUtil.addLoaderDumperNotes(querySql),
                    ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)) {
                ps.setFetchSize(this.fetchSize);
                // The per-statement cap limits what the driver returns, while exceedsLimit
                // enforces the same cap across all queries through the shared counter.
                if (null != maxRows && maxRows > 0) {
                    ps.setMaxRows(maxRows);
                }
                // JDBC parameters are 1-based, so primaryValues[0] binds to the first placeholder.
                for (int j = 0; j < primaryValues.length; j++) {
                    ps.setObject(j + 1, primaryValues[j].getValue());
                }
                try (ResultSet rs = ps.executeQuery()) {
                    if (JavaOpts.isDebugable) {
                        String range = Arrays.stream(primaryValues).map(RangeKey::getValue).collect(Collectors.joining(","));
                        log.info("Query SQL: {}. Range: [{}]. Elapsed: {}ms", querySql, range, System.currentTimeMillis() - begin);
                    }
                    // True until the first row of this result set arrives, so reassignParams runs
                    // once per query that returns rows and never for one that returns none.
                    boolean isInitiated = true;
                    while (supervisor.get() && rs.next()) {
                        if (isInitiated) {
                            reassignParams(rs);
                            isInitiated = false;
                        }
                        // The check happens before translation, so the row that trips a limit is
                        // not written. Abort is only called on JDBC4ResultSet, and the return
                        // skips all remaining queries.
                        if (exceedsLimit()) {
                            if (rs instanceof JDBC4ResultSet) {
                                ((JDBC4ResultSet) rs).abort();
                            }
                            // 超出限制后不再执行剩余的查询
                            return;
                        }
                        Object record = recordTranslator.translate(rs, customQuery);
                        // In dry-run mode the size comes from the record's string bytes and
                        // nothing is written, so recordCount and fileSizeAccumulator stay
                        // unchanged and only maxRows can stop the export.
                        if (JavaOpts.isDryRunMode) {
                            // 测试模式下不计记录数，避免误导
                            meter.mark(1, record.toString().getBytes().length, 1);
                        } else {
                            // The writer returns the bytes written; that size feeds both the meter
                            // and the shared byte total used by exceedsLimit.
                            long size = fileWriter.write(record);
                            meter.mark(1, size, 1);
                            super.recordCount++;
                            fileSizeAccumulator.addAndGet(size);
                        }
                    }
                }
            } catch (Exception e) {
                // Wrapping in IllegalStateException ends the loop and lets run's catch mark the
                // task FAILURE.
                String range = hasValues
                        ? Arrays.stream(primaryValues).map(RangeKey::getValue).collect(Collectors.joining(","))
                        : "[--]";
                log.error("Dump failed. SQL: {}. Range: {}.", querySql, range, e);
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The row count is checked first. With maxRows 100, the 101st row raises the counter to 101 >
     * 100, the log line decrements it back to 100, and true is returned. The size check uses bytes
     * already written, so the output can overshoot by one row: with a limit of 1000 and 990
     * written, a 50-byte row still goes out (1040), and the next call stops.
     */
    private boolean exceedsLimit() {
        if (null != maxRows && maxRows > 0 && recordCountAccumulator.incrementAndGet() > maxRows) {
            log.warn("Stop dump: {} Rows: {} >= {}", getTablePartition(), recordCountAccumulator.decrementAndGet(), maxRows);
            return true;
        }
        long totalFileSize = fileSizeAccumulator.get();
        if (maxFileSize > 0 && totalFileSize >= maxFileSize) {
            log.warn("Stop dump: {} Size: {} >= {}", getTablePartition(), BinarySizeUnit.B.of(totalFileSize), BinarySizeUnit.B.of(maxFileSize));
            return true;
        }
        return false;
    }

    /**
     * The translator is chosen by data format, and the binary test runs after SQL, CSV and CUT but
     * before POS. POS needs a control definition for this schema and table, otherwise
     * Preconditions throws IllegalArgumentException. Any other format throws
     * UnsupportedOperationException.
     */
    private AbstractRecordTranslator<?> createRecordTranslator(DumpParameter parameter) {
        TableInfo tableInfo = parameter.getDatabase().getTableInfo(objectName);
        ControlManager controlManager = parameter.getControlManager();
        AbstractRecordTranslator<?> recordTranslator;
        if (DataFormat.SQL == parameter.getDataFormat()) {
            recordTranslator = new SqlRecordTranslator(tableInfo, controlManager);
        } else if (DataFormat.CSV == parameter.getDataFormat()) {
            recordTranslator = new CsvRecordTranslator(tableInfo, controlManager, csvFormat);
        } else if (DataFormat.CUT == parameter.getDataFormat()) {
            recordTranslator = new CutRecordTranslator(tableInfo, controlManager, csvFormat, parameter.getColumnSplitter(),
                    parameter.isRemoveNewline(), parameter.isIgnoreEscape());
        } else if (parameter.getDataFormat().isBinary()) {
            recordTranslator = new ColRecordTranslator(tableInfo, controlManager);
        } else if (DataFormat.POS == parameter.getDataFormat()) {
            Preconditions.checkArgument(
                    controlManager.isControlDefined(schemaName, tableInfo.getTable()),
                    "Exporting file of fixed-length format requires a control file for the corresponding table: " +
                            tableInfo.getTable());
            recordTranslator = new PosRecordTranslator(tableInfo, controlManager, csvFormat.getRecordSeparator(),
                    parameter.getFileEncoding(), parameter.isRemoveNewline());
        } else {
            throw new UnsupportedOperationException("Unsupported data format: " + parameter.getDataFormat());
        }
        recordTranslator.setUseRuntimeTableName(parameter.isUseRuntimeTableName());
        return recordTranslator;
    }

    /**
     * 读取首行时初始化翻译器；自定义SQL导出时根据结果集重置表信息与控制参数
     *
     * @param rs 查询结果集
     */
    private void reassignParams(ResultSet rs) throws Exception {
        recordTranslator.init(rs, customQuery);
        if (!customQuery) {
            if (fileWriter instanceof CsvWriter && recordTranslator instanceof CsvRecordTranslator) {
                assignCsvHeader(rs);
            }
            return;
        }
        boolean useRuntimeName = recordTranslator.isUseRuntimeTableName();
        TableInfo tableInfo = recordTranslator.getTableInfo();

        // This must run first, because the insert prefix, the CSV header and the column loop below
        // all read the refreshed table info.
        tableInfo.resetTableInfo(rs, serverMode, useRuntimeName, option);
        if (recordTranslator instanceof SqlRecordTranslator) {
            ((SqlRecordTranslator) recordTranslator).setInsertPrefix(tableInfo.getInsertPrefix().toString() + " VALUES (");
        }
        if (fileWriter instanceof CsvWriter && recordTranslator instanceof CsvRecordTranslator) {
            assignCsvHeader(rs);
        }
        ControlManager controlManager = recordTranslator.getControlManager();
        if (Objects.isNull(controlManager)) {
            return;
        }
        // Defaults to the table-level names; when useRuntimeName is set, each column supplies its
        // own schema and table instead.
        String schemaName = tableInfo.getSchema();
        String tableName = tableInfo.getTable();
        for (ColumnInfo columnInfo : tableInfo.getColumnInfoList()) {
            String columnName = columnInfo.getColumnName();
            if (useRuntimeName) {
                schemaName = columnInfo.getSchemaName();
                tableName = columnInfo.getTableName();
            }
            ControlDescription control = controlManager.getControl(schemaName, tableName, columnName);
            if (Objects.isNull(control)) {
                continue;
            }
            List<SqlFunction> callStacks = control.getCallStacks();
            if (CollectionUtils.isEmpty(callStacks)) {
                continue;
            }
            for (SqlFunction sqlFunction : callStacks) {
                if (!(sqlFunction instanceof AbstractUserDefinedFunction)) {
                    continue;
                }
                // Each user-defined function gets its own map holding the column name, the
                // resolved table name and the column type from the rebuilt table info.
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("column_name", columnName);
                paramMap.put("table_name", tableName);
                paramMap.put("data_type", tableInfo.getColumnType(columnName));
                ((AbstractUserDefinedFunction) sqlFunction).setParams(paramMap);
            }
        }
    }

    /**
     * Copies the schema, object, row count, state and error message into taskDetail; run calls
     * this in its finally block.
     */
    @Override
    protected void updateTaskDetail() {
        super.taskDetail.setSchema(schemaName);
        super.taskDetail.setObject(objectName);
        super.taskDetail.setType(ObjectType.TABLE.getName());
        super.taskDetail.setCount(recordCount);
        super.taskDetail.setState(taskState);
        super.taskDetail.setError(message);
        taskDetail.setTaskType(TaskType.DUMP_RECORD);
    }

    /**
     * No escape character with QuoteMode NONE only produces a warning. When skipHeaderRecord is
     * set the writer gets no header at all.
     */
    private void assignCsvHeader(ResultSet rs) throws Exception {
        if (this.csvFormat.getEscapeCharacter() == null
                && QuoteMode.NONE.equals(this.csvFormat.getQuoteMode())) {
            log.warn("The escape character is null "
                    + "and does not suggest use in NONE mode.");
        }
        if (this.csvFormat.getSkipHeaderRecord()) {
            return;
        }
        // 自定义SQL，解析所有OutputColumn
        if (this.customQuery) {
            // For custom queries the header names come from the result set's output columns rather
            // than from the configured header.
            this.csvFormat = this.csvFormat.withHeader(rs);
        }

        // Case conversion applies only to CSV output and only when the mode is not auto; the
        // converted header replaces csvFormat for later use.
        ColumnCaseMode columnCaseMode = this.assembler.getParameter().getColumnCaseMode();
        if (this.assembler.getParameter().getDataFormat() == DataFormat.CSV
                && columnCaseMode != ColumnCaseMode.auto) {
            this.csvFormat = this.csvFormat
                    .withHeader(ColumnCaseMode.apply(this.csvFormat.getHeader(), columnCaseMode));
        }
        StringBuilder headerBuilder = new StringBuilder(48);
        this.csvFormat.printHeader(headerBuilder, this.csvFormat.getHeader());
        ((CsvWriter) this.fileWriter).setCsvHeader(headerBuilder.toString());
    }

    /**
     * Writes a header-only file for CSV output through a CsvFileWriter, using the configured
     * header since no result set exists. Any other format or writer produces no output here.
     */
    private void writeRetainEmptyCsvForEmptyTable() throws Exception {
        if (!this.retainEmptyFile || !this.emptyTable) {
            return;
        }
        if (this.assembler.getParameter().getDataFormat() == DataFormat.CSV
                && this.fileWriter instanceof CsvFileWriter) {
            if (this.csvFormat.getSkipHeaderRecord()) {
                return;
            }
            StringBuilder headerBuilder = new StringBuilder(48);
            String[] hdr = csvFormat.getHeader();
            // Arrays.copyOf turns the String[] header into an Object[] for printHeader.
            csvFormat.printHeader(headerBuilder, Arrays.copyOf(hdr, hdr.length, Object[].class));
            ((CsvWriter) this.fileWriter).setCsvHeader(headerBuilder.toString());
            ((CsvFileWriter) this.fileWriter).flushCsvHeaderForEmptyTable();
        }
    }

    public void setMeter(Meter meter) {
        this.meter = meter;
    }

    public void setCsvFormat(CsvFormat csvFormat) {
        this.csvFormat = csvFormat;
    }

    public void setFileWriter(AbstractRollingFileWriterV2 fileWriter) {
        this.fileWriter = fileWriter;
    }

    public void setOutputDirPath(String outputDirPath) {
        this.outputDirPath = outputDirPath;
    }

    public String getOutputDirPath() {
        return outputDirPath;
    }

    public void setFileMergeTask(FileMergeTask fileMergeTask) {
        this.fileMergeTask = fileMergeTask;
    }

    /**
     * The byte and row accumulators must be set before run whenever a limit is active, since
     * exceedsLimit and the write path dereference them.
     */
    public void setFileSizeAccumulator(AtomicLong fileSizeAccumulator) {
        this.fileSizeAccumulator = fileSizeAccumulator;
    }

    public void setRecordCountAccumulator(AtomicInteger recordCountAccumulator) {
        this.recordCountAccumulator = recordCountAccumulator;
    }

}
