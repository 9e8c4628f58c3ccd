package com.veldevel.tools.loaddump.common.model;

import com.veldevel.tools.loaddump.common.enums.DataFormat;
import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.common.enums.ServerMode;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.NonNull;

/**
 * The options of one dump or load that the metadata queries and type handlers follow, taken from
 * its parameter. The object maps are copies: the metadata provider replaces the names in them with
 * the names found in the schema, while the parameter keeps what the user asked for. The column
 * options and the column name mapping are the parameter's own collections.
 */
@Getter
public class AdvancedOption {

    /**
     * True only for a DumpParameter. A LoadParameter or any other parameter gives false.
     */
    private final boolean dumpOperation;
    private final Map<ObjectType, Set<String>> allowedObjectMap;
    private final Map<ObjectType, Set<String>> disallowedObjectMap;
    private final Map<String, Map<String, MapObject>> columnNameMapping;
    /**
     * This is the parameter's own LinkedHashSet, so included columns keep the order they were
     * added in.
     */
    private final Set<String> includeColumnNames;
    private final Set<String> excludeColumnNames;
    private final Set<String> excludeDataTypes;
    private final boolean includeDdl;
    private final boolean onlyDdl;
    private final boolean logicalDatabase;
    private final boolean hiddenPrimaryKeyEnabled;

    // dump only
    private boolean customQuery;
    private boolean compactSchema;
    private boolean excludeVirtualColumns;
    private boolean preserveZeroDatetime;
    private String dateValuePattern;
    private String datetimeValuePattern;
    private String timeValuePattern;
    private String timestampValuePattern;
    private String timestampTzValuePattern;
    private String timestampLtzValuePattern;

    // load only
    private boolean replaceData;
    private String dateFormat;
    private String defaultDateValue;

    /**
     * A dump marks empty tables to give each one a single task; a load marks them only when it
     * cleans tables first (truncate or delete), to skip the empty ones.
     */
    private boolean shouldFilterEmptyTables;

    /**
     * A parameter that is neither a dump nor a load leaves every dump-only and load-only field at
     * false or null, including shouldFilterEmptyTables.
     */
    public AdvancedOption(@NonNull BaseParameter parameter, @NonNull ServerMode serverMode) {
        this.dumpOperation = parameter instanceof DumpParameter;
        this.allowedObjectMap = copyOf(parameter.getWhiteListMap());
        this.disallowedObjectMap = copyOf(parameter.getBlackListMap());
        this.columnNameMapping = parameter.getColumnNameMapping();
        this.includeColumnNames = parameter.getIncludeColumnNames();
        this.excludeColumnNames = parameter.getExcludeColumnNames();
        this.excludeDataTypes = parameter.getExcludeDataTypes();
        this.includeDdl = parameter.isIncludeDdl();
        // A data format that was never set gives false.
        this.onlyDdl = parameter.getDataFormat() == DataFormat.DDL;
        this.logicalDatabase = parameter.isLogicalDatabase();
        // The hidden primary key column (__pk_increment) exists from V4 on.
        this.hiddenPrimaryKeyEnabled = parameter.isEnableHiddenPk() && !serverMode.isPreviousV4();
        if (parameter instanceof DumpParameter) {
            DumpParameter dumpParameter = (DumpParameter) parameter;
            // A query that is null, empty or only whitespace does not count as a custom query.
            this.customQuery = StringUtils.isNotBlank(dumpParameter.getQuerySql());
            this.compactSchema = dumpParameter.isCompactSchema();
            this.excludeVirtualColumns = dumpParameter.isExcludeVirtualColumns();
            this.preserveZeroDatetime = dumpParameter.isPreserveZeroDatetime();
            this.dateValuePattern = dumpParameter.getDateValuePattern();
            this.datetimeValuePattern = dumpParameter.getDatetimeValuePattern();
            this.timeValuePattern = dumpParameter.getTimeValuePattern();
            this.timestampValuePattern = dumpParameter.getTimestampValuePattern();
            this.timestampTzValuePattern = dumpParameter.getTimestampTzValuePattern();
            this.timestampLtzValuePattern = dumpParameter.getTimestampLtzValuePattern();
            this.shouldFilterEmptyTables = true;
        } else if (parameter instanceof LoadParameter) {
            LoadParameter loadParameter = (LoadParameter) parameter;
            this.replaceData = loadParameter.isReplaceData();
            this.dateFormat = loadParameter.getDateFormat();
            this.defaultDateValue = loadParameter.getDefaultDateValue();
            this.shouldFilterEmptyTables = loadParameter.isTruncatable() || loadParameter.isDeleteable();
        }
    }

    /**
     * Whether objects of the type are asked for; an empty name set means all objects of the type.
     */
    public boolean containObjectType(ObjectType objectType) {
        // A type present with a null name set still counts as asked for, since only the key is
        // checked.
        return allowedObjectMap.containsKey(objectType);
    }

    /**
     * Each name set is copied, so later edits to the parameter's sets do not reach this map. Null
     * sets stay null. A null map throws NullPointerException.
     */
    private static Map<ObjectType, Set<String>> copyOf(Map<ObjectType, Set<String>> objectMap) {
        Map<ObjectType, Set<String>> copy = new HashMap<>(16);
        objectMap.forEach((type, names) -> copy.put(type, names == null ? null : new HashSet<>(names)));
        return copy;
    }
}
