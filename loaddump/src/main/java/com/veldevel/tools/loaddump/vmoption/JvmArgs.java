/*
 * Reads run-time flags once, when the class is first loaded, from JVM system properties and the
 * log4j thread context, and exposes them as public static booleans. getSourceTables relies on the
 * backup-restore flag computed there, returning a list only in that mode.
 */
package com.veldevel.tools.loaddump.vmoption;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.ThreadContext;

public final class JvmArgs {

    private static final String BACKUP_RESTORE_MODE = "logical-backup-restore";

    public static boolean isDebugable = false;
    public static boolean isMultiTask = false;
    public static boolean isBackupRestoreMode = false;
    public static boolean isDisableImport = false;
    public static boolean isRebalanceImport = false;

    static {
        isDebugable = System.getProperties().containsKey("debug");
        // The thread context is per thread, so this flag reflects only the thread that first
        // triggers loading of this class; the static block never runs again.
        isMultiTask = StringUtils.isNotBlank(ThreadContext.get("task.workspace"));
        isBackupRestoreMode = BACKUP_RESTORE_MODE.equalsIgnoreCase(System.getProperty("run.mode"));
        isDisableImport = Boolean.getBoolean("disable.import");
        isRebalanceImport = Boolean.getBoolean("rebalance.import");
    }

    private JvmArgs() {}

    /**
     * 只存在于 backup-restore 运行模式下
     */
    public static List<String> getSourceTables() {
        if (!isBackupRestoreMode) {
            // Outside backup-restore mode the result is null rather than an empty list, so callers
            // must check for null.
            return null;
        }
        String sourceTables = System.getProperty("sourceTable");
        Preconditions.checkArgument(com.veldevel.tools.loaddump.utils.StringUtils.isNotBlank(sourceTables),
                "-DsourceTable is missing when it run in restore mode");
        // Entries are split on commas without trimming, so "a, b" gives "a" and " b"; trailing
        // empty entries such as in "a,b," are dropped by String.split.
        return Stream.of(sourceTables.split(",")).collect(Collectors.toList());
    }
}
