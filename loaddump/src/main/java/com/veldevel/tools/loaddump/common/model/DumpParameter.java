/*
 * Holds the settings of one dump run on top of BaseParameter: query and filter options, read
 * flags, file sizing, value format patterns and a checkpoint location. The path methods read the
 * database name, storage config, data path and file path from the base class, so those must be set
 * before they are called, or Preconditions throws IllegalArgumentException. The two remove methods
 * prune the base class whitelist and the database's table map in place. Each keeps only the
 * entries named in a given unfinished collection. Defaults are assigned at field declaration, and
 * the no-arg constructor adds none.
 */
package com.veldevel.tools.loaddump.common.model;

import com.google.common.base.Preconditions;
import com.veldevel.tools.loaddump.common.constants.Constants;
import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.common.enums.UploadBehavior;
import com.veldevel.tools.loaddump.utils.CollectionUtils;
import com.veldevel.tools.loaddump.utils.FileUtils;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * dump参数类{@link BaseParameter}
 *
 */
public class DumpParameter extends BaseParameter {
    /**
     * Final and never reassigned, with no setter; callers fill it by mutating the set returned by
     * getIncludeColumnIndex.
     */
    private final Set<Integer> includeColumnIndex = new HashSet<>();

    private String querySql;
    private String outputFile;
    /**
     * Nullable wrapper that stays null until setMaxRows is called, unlike the primitive size
     * fields below.
     */
    private Integer maxRows;
    private boolean noNestedDir;
    private String whereClause;
    private String flashbackScn;
    private String flashbackTimestamp;
    /**
     * Null until setPartitions is called, so a null set and an empty set are separate states.
     */
    private Set<String> partitions;
    private boolean distinct = false;
    private boolean snapshot = true;
    private boolean weakRead = false;
    private boolean skipCheckDir = false;
    private boolean removeNewline = false;
    private boolean retainEmptyFiles = false;
    private boolean excludeVirtualColumns = false;

    /**
     * These defaults apply to every instance built with the no-arg constructor; pageSize and
     * commitSize take theirs from Constants.
     */
    private int parallelMacros = 8;
    private int pageSize = Constants.DEFAULT_PAGE_SIZE;
    private int commitSize = Constants.DEFAULT_COMMIT_SIZE;
    private long maxFileSize = -1048576L;
    private boolean retainSchema = true;
    private boolean withExtra = false;
    private boolean droppable = false;
    private boolean useRuntimeTableName = false;
    private String blockSizeUnit = "MB";
    /**
     * The value patterns default to empty strings, not null, though a setter may still store null.
     */
    private String timeValuePattern = "";
    private String datetimeValuePattern = "";
    private String timestampTzValuePattern = "";
    private String timestampLtzValuePattern = "";
    private String dateValuePattern = "";
    private String timestampValuePattern = "";
    /**
     * uploadBehavior stays null and fetchSize stays 0 until their setters run.
     */
    private UploadBehavior uploadBehavior;
    private int fetchSize;
    private boolean preserveZeroDatetime;
    private boolean compactSchema;
    /**
     * Cached by getCheckpointPath on first use; setCkptPath replaces it.
     */
    private String ckptPath;
    private boolean failOnNoTaskToProceed;
    private String sequencePolicy = "preserve";

    public DumpParameter() {}

    /**
     * Joins the temp path with ".dump.ckpt" on the first call and caches the result in ckptPath,
     * so later calls return the same string even if the temp path changes afterwards. A value
     * stored earlier through setCkptPath wins, and nothing is computed.
     */
    public String getCheckpointPath() {
        if (ckptPath != null) {
            return ckptPath;
        }
        ckptPath = FileUtils.toPath(getTmpPath(), ".dump.ckpt");
        return ckptPath;
    }

    @Override
    public String getDefaultDatabasePath() {
        // Both checks throw IllegalArgumentException with the given message. The storage config is
        // read only by the flat-layout branch below, but it is checked in every case.
        Preconditions.checkArgument(getDatabaseName() != null, "database name has not been set yet");
        Preconditions.checkArgument(getStorageConfig() != null, "storage config has not been set yet");
        // With noNestedDir the storage config path is returned as is, with no database
        // subdirectory and no separator appended.
        if (noNestedDir) {
            return getStorageConfig().getPath();
        }
        // Nested layout: the data path joined with the database name, with File.separator appended
        // at the end.
        return FileUtils.toPath(getDataPath(), super.getDatabaseName()) + File.separator;
    }

    @Override
    public String getDefaultTableDataPath() {
        // Only the database name is checked here; unlike getDefaultDatabasePath, there is no
        // storage config check.
        Preconditions.checkArgument(super.getDatabaseName() != null, "database name has not been set yet");
        // A flat layout or a non-empty single output file both send table data to the base class
        // file path instead of a per-table directory.
        if (noNestedDir || StringUtils.isNotEmpty(outputFile)) {
            return getFilePath();
        }
        // Otherwise the data path, the database name and the TABLE type name are joined, with
        // File.separator appended.
        return FileUtils.toPath(getDataPath(), super.getDatabaseName(), ObjectType.TABLE.getName())
                + File.separator;
    }

    /**
     * 从白名单中删除不在未完成列表中的对象类型
     *
     * @param unfinishedObjectTypes 未完成的对象类型
     */
    public void removeFinishedObjectTypes(Collection<ObjectType> unfinishedObjectTypes) {
        // An empty unfinished collection returns early and leaves the whitelist whole, so empty
        // input means keep everything, not drop everything.
        if (CollectionUtils.isEmpty(unfinishedObjectTypes)) {
            return;
        }
        // Removal goes through the entry-set iterator, which deletes from the map itself and
        // avoids the ConcurrentModificationException that removing through the map inside the loop
        // would raise. For example, a whitelist with TABLE and VIEW entries and unfinished [TABLE]
        // ends with only the TABLE entry.
        Iterator<Map.Entry<ObjectType, Set<String>>> iterator = this.getWhiteListMap().entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<ObjectType, Set<String>> next = iterator.next();
            if (!unfinishedObjectTypes.contains(next.getKey())) {
                iterator.remove();
            }
        }
    }

    /**
     * 删除已经完成的表
     *
     * @param unfinishedTables 未完成的表
     */
    public void removeFinishedTables(Collection<String> unfinishedTables) {
        // Same guard as above: empty input leaves every table in place.
        if (CollectionUtils.isEmpty(unfinishedTables)) {
            return;
        }
        // Keys are matched with contains, so table names must equal the unfinished names exactly.
        Iterator<Map.Entry<String, TableInfo>> iterator = this.getDatabase().getTableInfoMap().entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, TableInfo> next = iterator.next();
            if (!unfinishedTables.contains(next.getKey())) {
                iterator.remove();
            }
        }
        // The table name collection is pruned too, so it keeps matching the map. Example: map keys
        // a, b, c and unfinished [b, x] leave only b in both; x is ignored because nothing adds
        // absent names.
        this.getDatabase().getTableNames().retainAll(unfinishedTables);
    }

    /**
     * Returns the live set, not a copy; edits by the caller change this object.
     */
    public Set<Integer> getIncludeColumnIndex() {
        return includeColumnIndex;
    }

    public Integer getMaxRows() {
        return maxRows;
    }

    public String getQuerySql() {
        return querySql;
    }

    public String getOutputFile() {
        return outputFile;
    }

    public boolean isNoNestedDir() {
        return noNestedDir;
    }

    public String getWhereClause() {
        return whereClause;
    }

    public String getFlashbackScn() {
        return flashbackScn;
    }

    public Set<String> getPartitions() {
        return partitions;
    }

    public String getFlashbackTimestamp() {
        return flashbackTimestamp;
    }

    public boolean isDistinct() {
        return distinct;
    }

    public boolean isSnapshot() {
        return snapshot;
    }

    public boolean isWeakRead() {
        return weakRead;
    }

    public boolean isSkipCheckDir() {
        return skipCheckDir;
    }

    public boolean isRemoveNewline() {
        return removeNewline;
    }

    public boolean isRetainEmptyFiles() {
        return retainEmptyFiles;
    }

    public boolean isExcludeVirtualColumns() {
        return excludeVirtualColumns;
    }

    public int getParallelMacros() {
        return parallelMacros;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getCommitSize() {
        return commitSize;
    }

    public long getMaxFileSize() {
        return maxFileSize;
    }

    public boolean isRetainSchema() {
        return retainSchema;
    }

    public boolean isWithExtra() {
        return withExtra;
    }

    public boolean isDroppable() {
        return droppable;
    }

    public boolean isUseRuntimeTableName() {
        return useRuntimeTableName;
    }

    public String getBlockSizeUnit() {
        return blockSizeUnit;
    }

    public String getTimeValuePattern() {
        return timeValuePattern;
    }

    public String getDatetimeValuePattern() {
        return datetimeValuePattern;
    }

    public String getTimestampTzValuePattern() {
        return timestampTzValuePattern;
    }

    public String getTimestampLtzValuePattern() {
        return timestampLtzValuePattern;
    }

    public String getDateValuePattern() {
        return dateValuePattern;
    }

    public String getTimestampValuePattern() {
        return timestampValuePattern;
    }

    public UploadBehavior getUploadBehavior() {
        return uploadBehavior;
    }

    public int getFetchSize() {
        return fetchSize;
    }

    public boolean isPreserveZeroDatetime() {
        return preserveZeroDatetime;
    }

    public boolean isCompactSchema() {
        return compactSchema;
    }

    /**
     * Returns the raw field, which is null until setCkptPath or getCheckpointPath has run;
     * getCheckpointPath fills it in.
     */
    public String getCkptPath() {
        return ckptPath;
    }

    public boolean isFailOnNoTaskToProceed() {
        return failOnNoTaskToProceed;
    }

    public String getSequencePolicy() {
        return sequencePolicy;
    }

    public void setMaxRows(Integer maxRows) {
        this.maxRows = maxRows;
    }

    public void setQuerySql(String querySql) {
        this.querySql = querySql;
    }

    public void setOutputFile(String outputFile) {
        this.outputFile = outputFile;
    }

    public void setNoNestedDir(boolean noNestedDir) {
        this.noNestedDir = noNestedDir;
    }

    public void setWhereClause(String whereClause) {
        this.whereClause = whereClause;
    }

    public void setFlashbackScn(String flashbackScn) {
        this.flashbackScn = flashbackScn;
    }

    public void setPartitions(Set<String> partitions) {
        this.partitions = partitions;
    }

    public void setFlashbackTimestamp(String flashbackTimestamp) {
        this.flashbackTimestamp = flashbackTimestamp;
    }

    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    public void setSnapshot(boolean snapshot) {
        this.snapshot = snapshot;
    }

    public void setWeakRead(boolean weakRead) {
        this.weakRead = weakRead;
    }

    public void setSkipCheckDir(boolean skipCheckDir) {
        this.skipCheckDir = skipCheckDir;
    }

    public void setRemoveNewline(boolean removeNewline) {
        this.removeNewline = removeNewline;
    }

    public void setRetainEmptyFiles(boolean retainEmptyFiles) {
        this.retainEmptyFiles = retainEmptyFiles;
    }

    public void setExcludeVirtualColumns(boolean excludeVirtualColumns) {
        this.excludeVirtualColumns = excludeVirtualColumns;
    }

    public void setParallelMacros(int parallelMacros) {
        this.parallelMacros = parallelMacros;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setCommitSize(int commitSize) {
        this.commitSize = commitSize;
    }

    public void setMaxFileSize(long maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    public void setRetainSchema(boolean retainSchema) {
        this.retainSchema = retainSchema;
    }

    public void setWithExtra(boolean withExtra) {
        this.withExtra = withExtra;
    }

    public void setDroppable(boolean droppable) {
        this.droppable = droppable;
    }

    public void setUseRuntimeTableName(boolean useRuntimeTableName) {
        this.useRuntimeTableName = useRuntimeTableName;
    }

    public void setBlockSizeUnit(String blockSizeUnit) {
        this.blockSizeUnit = blockSizeUnit;
    }

    public void setTimeValuePattern(String timeValuePattern) {
        this.timeValuePattern = timeValuePattern;
    }

    public void setDatetimeValuePattern(String datetimeValuePattern) {
        this.datetimeValuePattern = datetimeValuePattern;
    }

    public void setTimestampTzValuePattern(String timestampTzValuePattern) {
        this.timestampTzValuePattern = timestampTzValuePattern;
    }

    public void setTimestampLtzValuePattern(String timestampLtzValuePattern) {
        this.timestampLtzValuePattern = timestampLtzValuePattern;
    }

    public void setDateValuePattern(String dateValuePattern) {
        this.dateValuePattern = dateValuePattern;
    }

    public void setTimestampValuePattern(String timestampValuePattern) {
        this.timestampValuePattern = timestampValuePattern;
    }

    public void setUploadBehavior(UploadBehavior uploadBehavior) {
        this.uploadBehavior = uploadBehavior;
    }

    public void setFetchSize(int fetchSize) {
        this.fetchSize = fetchSize;
    }

    public void setPreserveZeroDatetime(boolean preserveZeroDatetime) {
        this.preserveZeroDatetime = preserveZeroDatetime;
    }

    public void setCompactSchema(boolean compactSchema) {
        this.compactSchema = compactSchema;
    }

    public void setCkptPath(String ckptPath) {
        this.ckptPath = ckptPath;
    }

    public void setFailOnNoTaskToProceed(boolean failOnNoTaskToProceed) {
        this.failOnNoTaskToProceed = failOnNoTaskToProceed;
    }

    public void setSequencePolicy(String sequencePolicy) {
        this.sequencePolicy = sequencePolicy;
    }
}
