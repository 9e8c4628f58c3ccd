/*
 * Holds process-wide flags and settings that are read once from JVM system properties when the
 * class loads, kept in mutable public static fields. Later changes to system properties are not
 * seen unless code reassigns the fields. Two helpers read state at call time instead: one checks
 * the calling thread's log4j context, and the other parses a comma-separated table list from a
 * system property.
 */
package com.veldevel.tools.loaddump.vmoption;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.ThreadContext;

public final class JavaOpts {

    public static boolean isDebugable = false;
    public static boolean isBackupRestoreMode = false;
    public static boolean isDryRunMode = false;
    public static boolean isRebalanceImport = false;
    public static boolean isDisableMemoryCheck = false;
    public static int writeMemoryBuffer = 0;
    public static Boolean enableParallelWrite = false;
    public static Boolean skipTableNameCheck = false;
    public static String uploadBufferType;
    public static String uploadBufferSize;
    public static String uploadActiveBlocks;
    public static Boolean uploadDisableChunkedEncoding = false;
    public static Boolean sqlMonitorEnabled;
    public static int slowSqlThreshold;
    public static Integer dataSourceMaxActive;
    private static final String BACKUP_RESTORE_MODE = "cbs";

    static {
        // True when a "debug" property exists at all, whatever its value, even an empty one.
        isDebugable = System.getProperties().containsKey("debug");
        isBackupRestoreMode = BACKUP_RESTORE_MODE.equalsIgnoreCase(System.getProperty("run.mode"));
        // Boolean.getBoolean yields true only when the property equals "true", ignoring case; a
        // missing property or any other value gives false.
        isDryRunMode = Boolean.getBoolean("dry.run");
        isRebalanceImport = Boolean.getBoolean("rebalance.import");
        isDisableMemoryCheck = Boolean.getBoolean("disable.memory.check");
        // Integer.getInteger falls back to the default when the property is missing or is not a
        // decimal integer.
        writeMemoryBuffer = Integer.getInteger("write.memory.buffer", 0);
        enableParallelWrite = Boolean.getBoolean("enable.parallel.write");
        skipTableNameCheck = Boolean.getBoolean("skip.tableName.check");
        // The upload settings stay strings with string defaults, and callers parse them.
        uploadBufferType = System.getProperty("upload.buffer.type", "disk");
        uploadBufferSize = System.getProperty("upload.buffer.size", "67108864");
        uploadActiveBlocks = System.getProperty("upload.active.blocks", "2");
        uploadDisableChunkedEncoding = Boolean.getBoolean("upload.disable.chunked.encoding");
        sqlMonitorEnabled = Boolean.getBoolean("sqlMonitor.enabled");
        // Has no default, so it stays null when the property is absent or unparseable.
        dataSourceMaxActive = Integer.getInteger("dataSource.maxActive");
        slowSqlThreshold = Integer.getInteger("sqlMonitor.slowSql.threshold", 3000);
    }

    private JavaOpts() {

    }

    public static boolean isMultiTask() {
        // Per thread: true only when the current thread's log4j context holds a non-blank
        // task.workspace value.
        return StringUtils.isNotBlank(ThreadContext.get("task.workspace"));
    }

    public static List<String> getSourceTables() {
        // Outside backup-restore mode no table list applies and null is returned, so callers must
        // check for null.
        if (!isBackupRestoreMode) {
            return null;
        }
        String sourceTables = System.getProperty("sourceTable");
        Preconditions.checkArgument(com.veldevel.tools.loaddump.utils.StringUtils.isNotBlank(sourceTables),
            "-DsourceTable is missing when it run in restore mode");
        // Splits on commas with no trimming: "a, b," yields ["a", " b"], since String.split drops
        // trailing empty entries but keeps the leading space.
        return Stream.of(sourceTables.split(",")).collect(Collectors.toList());
    }
}
