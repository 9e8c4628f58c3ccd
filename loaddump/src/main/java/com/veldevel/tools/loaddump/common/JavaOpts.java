/*
 * Reads JVM system properties once, when the class is first loaded, into public static switches
 * that the rest of the tool reads directly. Some switches are primitives or default to false.
 * Others are Boolean objects left null when their property is absent, so callers can tell "not
 * configured" apart from an explicit false. isMultiTask is the only value read at call time, and
 * it comes from the calling thread's log4j ThreadContext.
 */
package com.veldevel.tools.loaddump.common;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.ThreadContext;

/**
 * 用于保存JVM中的开关项
 */
public final class JavaOpts {
    public static boolean isDebugable = false;
    /**
     * This and autoResizeThreadExecutor stay null unless their property is set to a non-empty
     * value.
     */
    public static Boolean autoResizeBuffer;
    public static Boolean autoResizeThreadExecutor;
    public static boolean isDryRunMode = false;
    public static boolean isBackupRestoreMode = false;
    public static boolean isRebalanceImport = false;
    public static int writeMemoryBuffer = 0;
    public static Boolean enableParallelWrite = false;
    public static Boolean skipTableNameCheck = false;
    public static String uploadBufferType;
    public static String uploadBufferSize;
    public static String uploadActiveBlocks;
    public static Boolean enableDefiner = true;
    public static Boolean uploadDisableChunkedEncoding = false;
    public static Boolean sqlMonitorEnabled;
    public static int slowSqlThreshold;
    public static Integer dataSourceMaxActive;
    public static Long loadThreadStartUpMinIntervalMillis;
    public static Boolean enablePartitionCalculation;
    public static Boolean enableTableIndex;
    public static Boolean enableTableComment;
    public static Boolean enableTableColumnComment;

    public static boolean isMultiTask() {
        // ThreadContext is per thread, so the answer depends on which thread calls it and whether
        // "task.workspace" was put there.
        return StringUtils.isNotBlank(ThreadContext.get("task.workspace"));
    }

    private static final String PARTITION_CALCULATION_KEY = "enable.partition.calculation";
    private static final String BACKUP_RESTORE_MODE = "logical-backup-restore";

    static {

        // Only the key's presence counts, so -Ddebug=false still turns debug on.
        isDebugable = System.getProperties().containsKey("debug");
        isDryRunMode = Boolean.getBoolean("dry.run");
        isBackupRestoreMode = BACKUP_RESTORE_MODE.equalsIgnoreCase(System.getProperty("run.mode"));
        isRebalanceImport = Boolean.getBoolean("rebalance.import");

        /**
         * 在初始化阶段不能使用Boolean.getBoolean(PARTITION_CALCULATION_KEY)来判断PARTITION_CALCULATION_KEY是否配置了值,
         * 因为Boolean.getBoolean方法在没有配置的情况下默认返回false,此处需要此处无值的时候，返回值也为空,所以使用StringUtils.isNotEmpty进行判断值的存在
         */
        if (StringUtils.isNotEmpty(System.getProperty(PARTITION_CALCULATION_KEY))) {
            enablePartitionCalculation = Boolean.getBoolean(PARTITION_CALCULATION_KEY);
        }

        // Integer.getInteger returns the default 0 both when the property is absent and when it is
        // not a valid integer.
        writeMemoryBuffer = Integer.getInteger("write.memory.buffer", 0);
        enableParallelWrite = Boolean.getBoolean("enable.parallel.write");
        skipTableNameCheck = Boolean.getBoolean("skip.tableName.check");
        // The three upload settings are kept as raw strings with their defaults and are not parsed
        // here.
        uploadBufferType = System.getProperty("upload.buffer.type", "disk");
        uploadBufferSize = System.getProperty("upload.buffer.size", "67108864");
        uploadActiveBlocks = System.getProperty("upload.active.blocks", "2");
        uploadDisableChunkedEncoding = Boolean.getBoolean("upload.disable.chunked.encoding");

        if (StringUtils.isNotEmpty(System.getProperty("enable.autoResize.buffer"))) {
            autoResizeBuffer = Boolean.getBoolean("enable.autoResize.buffer");
        }
        if (StringUtils.isNotEmpty(System.getProperty("enable.autoResize.threadExecutor"))) {
            autoResizeThreadExecutor = Boolean.getBoolean("enable.autoResize.threadExecutor");
        }
        // This overwrites the field's initial true, so an absent "enable.definer" leaves definers
        // disabled.
        enableDefiner = Boolean.getBoolean("enable.definer");
        // Always assigned a non-null value here. SessionManager unboxes this field directly.
        sqlMonitorEnabled = Boolean.getBoolean("sqlMonitor.enabled");
        // Long.getLong yields null when the property is absent or unparsable, and the check below
        // then falls back to 1000 ms.
        loadThreadStartUpMinIntervalMillis = Long.getLong("loadThread.startup.minIntervalMillis");
        if (loadThreadStartUpMinIntervalMillis == null) {
            // 设置默认值
            loadThreadStartUpMinIntervalMillis = 1000L;
        }
        // Left null when absent. SessionManager then sizes its pools from the connection
        // concurrency instead.
        dataSourceMaxActive = Integer.getInteger("dataSource.maxActive");
        // The default is 3000 ms. The SQL monitor logs a statement as slow only when it takes
        // strictly longer than this.
        slowSqlThreshold = Integer.getInteger("sqlMonitor.slowSql.threshold", 3000);
        enableTableIndex = getBooleanOrTrue("enable.table.index");
        enableTableComment = getBooleanOrTrue("enable.table.comment");
        enableTableColumnComment = getBooleanOrTrue("enable.table.column.comment");
    }

    /**
     * Returns true when the property is absent or equals "true" in any case. Any other value, such
     * as "yes", gives false.
     */
    private static boolean getBooleanOrTrue(String propertyName) {
        String propertyValue = System.getProperty(propertyName);
        return propertyValue == null || propertyValue.equalsIgnoreCase("true");
    }
}
