/*
 * Reads control files into per-table definitions and answers per-column lookups from them. parse
 * takes either one file, bound to exactly one table, or every .ctrl file under a directory. Each
 * kept file gets a ControlContext stored under schema then table, plus a column-to-source mapping
 * keyed by table alone. Later, getControl, isControlDefined, getOffsets and transform read the
 * context map. register adds entries under the instance lock, while the lookups read the plain
 * HashMaps without it.
 */
package com.veldevel.tools.loaddump.manager;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.veldevel.tools.loaddump.common.enums.ServerMode;
import com.veldevel.tools.loaddump.common.model.MapObject;
import com.veldevel.tools.loaddump.function.context.ControlContext;
import com.veldevel.tools.loaddump.function.context.ControlDescription;
import com.veldevel.tools.loaddump.function.visitor.DefaultControlParserVisitor;
import com.veldevel.tools.loaddump.parser.record.pos.Offset;
import com.veldevel.tools.loaddump.utils.CollectionUtils;
import com.veldevel.tools.loaddump.utils.DBUtils;
import com.veldevel.tools.loaddump.utils.FileUtils;
import com.veldevel.tools.loaddump.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 控制文件管理器
 */
public final class ControlManager {

    private static final Logger log = LoggerFactory.getLogger(ControlManager.class);
    /**
     * A two-level map: the outer key is the schema name and the inner key is the table name, so a
     * table's context is found only under the schema it was registered with.
     */
    private final Map<String, Map<String, ControlContext>> schemaControlContextMap = new HashMap<>();
    /**
     * 控制文件字段 mapping 配置
     */
    private final Map<String, Map<String, MapObject>> columnNameMapping = new HashMap<>();

    /**
     * 解析控制文件列表
     * 
     * @param ctlPath 控制文件路径
     * @param database 数据库名称
     * @param tableSet 表名列表
     * @param serverMode 数据库类型
     * @return 返回解析后的控制文件 {@link ControlManager}
     * @throws Exception Exception
     */
    public static ControlManager parse(File ctlPath, String database, Set<String> tableSet,
            ServerMode serverMode) throws Exception {
        // A manager returned before any file is parsed has empty maps, so every lookup later
        // reports no control defined.
        ControlManager target = new ControlManager();
        // Get all control files
        Collection<File> controlFiles;
        // Load single table
        if (ctlPath.isFile()) {
            // In single-file mode Preconditions throws IllegalStateException unless exactly one
            // table was given.
            controlFiles = Lists.newArrayList(ctlPath);
            // 先限制只能一个表对应一个控制文件
            Preconditions.checkState(tableSet.size() == 1,
                "A control file must correspond to one table. Please check the --table, --ctl-path options");
        } else {
            // Load all .ctrl files under path
            controlFiles = FileUtils.listFiles(ctlPath, new String[] {"ctrl"}, true);
            // The directory search is recursive and matches the "ctrl" extension; when nothing is
            // found, parse warns and returns an empty manager.
            if (CollectionUtils.isEmpty(controlFiles)) {
                LogUtils.warn("No control files were defined in the path: \"{}\"",
                    ctlPath.getAbsolutePath());
                return target;
            }
        }

        String schemaName = DBUtils.extractObjectName(database, serverMode);
        // Table names are converted to the server mode's case-insensitive form so they compare
        // with names taken from control file names.
        List<String> tableNames = DBUtils.toCaseInsensitiveNamesList(serverMode, tableSet);

        // Tables that receive a valid control file are collected here and removed from tableNames
        // at the end, so only the unmatched ones get reported. Matching against the table list is
        // skipped when no tables are given or any name contains "*"; every control file is then
        // accepted.
        List<String> withinCtrls = new ArrayList<>(tableSet.size());
        boolean skipMatchCheck =
            CollectionUtils.isEmpty(tableNames) || tableNames.stream().anyMatch(t -> t.contains("*"));

        for (File controlFile : controlFiles) {
            String controlFilePath = controlFile.getAbsolutePath();
            String controlFileName = DBUtils.extractObjectName(controlFile.getName(), serverMode);
            String table;
            if (ctlPath.isFile()) {
                // A single control file always binds to the one configured table, whatever the
                // file is called.
                table = tableNames.get(0);
            } else {
                // In directory mode the table name comes from the control file name without its
                // suffix, normalized for the server mode.
                table = DBUtils.extractObjectName(FileUtils.getFileNameWithoutSuffix(controlFileName), serverMode);

                // If the configured table does not include the control file table
                String tableIgnoreCase = DBUtils.extractObjectName(table, serverMode);
                // With matching enabled, a file whose table is not among the configured tables is
                // logged and skipped, so it gets neither mapping nor context.
                if (!skipMatchCheck && !tableNames.contains(tableIgnoreCase)) {
                    LogUtils.info("The control file: \"{}\" is unexpected, ignore it", controlFilePath);
                    continue;
                }
            }

            // The schema and table set after parsing override whatever the file itself implies.
            ControlContext controlContext = DefaultControlParserVisitor.doParse(controlFile, serverMode);
            controlContext.setSchemaName(schemaName);
            controlContext.setTableName(table);

            List<String> columnNameList = controlContext.getColumnNameList();
            // A context that defines no columns is dropped before any mapping or registration.
            if (CollectionUtils.isEmpty(columnNameList)) {
                LogUtils.info("The control file: \"{}\" is invalid, ignore it", controlFilePath);
                continue;
            }
            Map<String, MapObject> singleTableMapping = new LinkedHashMap<>();
            // Columns named _FILLER, in any case, are left out of the mapping but remain in the
            // parsed context.
            columnNameList.stream().filter(c -> !c.equalsIgnoreCase("_FILLER")).forEach(c -> {
                ControlDescription description = controlContext.getControlDescriptionByColumnName(c);
                MapObject mapObj = new MapObject();
                // Control files count positions from 1, so a mapped index of 3 gives source 2;
                // when no index is given the source is left unset.
                if (description.getMappedIndex() != null) {
                    // 控制文件从 1 开始，转换为数组索引
                    mapObj.setSource(description.getMappedIndex() - 1);
                }
                mapObj.setGeneratedDefine(description.getGeneratedDefine());
                singleTableMapping.put(c, mapObj);
            });
            // Keyed by table name only, so a later file for the same table replaces the earlier
            // mapping.
            target.columnNameMapping.put(table, singleTableMapping);

            // Registration is last-wins for the same schema and table.
            target.schemaControlContextMap.computeIfAbsent(schemaName, v -> new HashMap<>()).put(table, controlContext);
            withinCtrls.add(controlContext.getTableName());
            LogUtils.info("Parse ctrl definition: \"{}\" success", controlFilePath);
        }

        // List.remove(Object) drops one occurrence for each matched table; every name still left
        // is logged as lacking a control file.
        withinCtrls.forEach(tableNames::remove);
        tableNames.forEach(t -> LogUtils.info("No valid control file was defined for the table: \"{}\"", t));
        return target;
    }

    /**
     * Instances come only from parse or newInstance.
     */
    private ControlManager() {}

    /**
     * 新建 {@link ControlManager} 对象
     * 
     * @return 返回创建好的 {@link ControlManager} 对象
     */
    public static ControlManager newInstance() {
        // Returns a manager with empty maps, to be filled through register.
        return new ControlManager();
    }

    /**
     * 注册控制文件
     * 
     * @param schemaName Schema 名称
     * @param tableName 表名称
     * @param controlContext 控制文件内容
     */
    public synchronized void register(String schemaName, String tableName, ControlContext controlContext) {
        // Synchronized so concurrent registrations do not corrupt the HashMaps; a repeated schema
        // and table pair replaces the earlier context.
        schemaControlContextMap.computeIfAbsent(schemaName, v -> new HashMap<>()).put(tableName, controlContext);
    }

    /**
     * 获取字段的控制文件描述
     */
    public ControlDescription getControl(String schemaName, String tableName, String columnName) {
        Map<String, ControlContext> map = schemaControlContextMap.get(schemaName);
        // Returns null when the schema or table has no context, or when the context has no
        // description for the column.
        if (!MapUtils.isEmpty(map) && map.get(tableName) != null) {
            return map.get(tableName).getControlDescriptionByColumnName(columnName);
        }
        return null;
    }

    /**
     * 判断是否已经定义控制文件
     *
     * @param schemaName Schema 名称
     * @param tableName 表名称
     * @return true or false
     */
    public boolean isControlDefined(String schemaName, String tableName) {
        Map<String, ControlContext> map = schemaControlContextMap.get(schemaName);
        return MapUtils.isNotEmpty(map) && map.get(tableName) != null;
    }

    /**
     * 获取控制文件中定义的偏移量列表，用于剥离一些非标准格式数据文件的头信息
     *
     * @param schemaName Schema 名称
     * @param tableName 表名称
     * @return offset 列表
     */
    public List<Offset> getOffsets(String schemaName, String tableName) {
        Map<String, ControlContext> map = schemaControlContextMap.get(schemaName);
        // Unlike getControl, a missing context here is an error: Preconditions throws
        // IllegalArgumentException naming the table.
        Preconditions.checkArgument(MapUtils.isNotEmpty(map) && map.get(tableName) != null, "The control context is null. Table: %s", tableName);
        return map.get(tableName).getOffsets();
    }

    public String transform(String schemaName, String tableName, String columnName, String value) throws Exception {
        // The value passes through unchanged when the table has no control file or the column has
        // no description; otherwise the description's invoke result is returned.
        if (isControlDefined(schemaName, tableName)) {
            ControlDescription description = getControl(schemaName, tableName, columnName);
            if (description != null) {
                return description.invoke(value);
            }
        }
        return value;
    }

    public Map<String, Map<String, MapObject>> getColumnNameMapping() {
        // Returns the internal map itself, so a caller's changes affect this manager.
        return columnNameMapping;
    }
}
