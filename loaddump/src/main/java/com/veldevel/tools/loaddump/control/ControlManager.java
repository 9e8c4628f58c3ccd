/*
 * Finds control files for the requested tables, parses each into a ControlContext and stores them
 * by schema, then by table. Alongside, it keeps a per-table map from column name to a MapObject
 * holding the source index and generated definition. parse builds a filled manager; newInstance
 * plus register builds one by hand, and register fills only the context map. getControl,
 * getOffsets and transform look contexts up by exact schema and table key.
 */
package com.veldevel.tools.loaddump.control;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.veldevel.tools.loaddump.common.enums.ServerMode;
import com.veldevel.tools.loaddump.common.model.MapObject;
import com.veldevel.tools.loaddump.control.parser.DefaultControlParserVisitor;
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

import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 管理控制文件定义的字段转换信息
 */
public final class ControlManager {

    private static final Logger log = LoggerFactory.getLogger(ControlManager.class);
    /**
     * Maps schema name to table name to context; filled by parse and by register.
     */
    private final Map<String, Map<String, ControlContext>> schemaControlContextMap = new HashMap<>();
    /**
     * 每张表的字表字段到原表字段的映射
     */
    private final Map<String, Map<String, MapObject>> columnNameMapping = new HashMap<>();


    /**
     * 解析控制文件
     *
     * @param ctlPath ctl文件或者ctl文件所在目录
     * @param schema schema名称
     * @param tableSet table名称集合
     */
    public static ControlManager parse(File ctlPath, String schema, Set<String> tableSet, ServerMode serverMode)
            throws Exception {
        ControlManager target = new ControlManager();
        Collection<File> controlFiles;
        if (ctlPath.isFile()) {
            // 指定文件时，只对应一张表
            controlFiles = Lists.newArrayList(ctlPath);
            // A single file must correspond to exactly one table; otherwise IllegalStateException
            // is thrown before anything is parsed.
            Preconditions.checkState(tableSet.size() == 1,
                    "A control file must correspond to one table. Please check the --table, --ctl-path options");
        } else {
            // FileUtils.listFiles is asked for files with the "ctrl" extension. When none come
            // back, a warning is logged and the empty manager is returned.
            controlFiles = FileUtils.listFiles(ctlPath, new String[] {"ctrl"}, true);
            if (CollectionUtils.isEmpty(controlFiles)) {
                LogUtils.warn("No control files were defined in the path: \"{}\"", ctlPath.getAbsolutePath());
                return target;
            }
        }
        String schemaName = DBUtils.extractObjectName(schema, serverMode);
        List<String> tableNames = DBUtils.toCaseInsensitiveNamesList(serverMode, tableSet);
        List<String> withinCtrls = new ArrayList<>(tableSet.size());
        // An empty table set, or any table name containing *, turns matching off, so every listed
        // file is parsed. With matching on, a file is skipped when its name without suffix, after
        // DBUtils normalization, is not among the normalized table names.
        boolean skipMatchCheck = CollectionUtils.isEmpty(tableNames)
                || tableNames.stream().anyMatch(t -> t.contains("*"));
        for (File controlFile : controlFiles) {
            String controlFilePath = controlFile.getAbsolutePath();
            String controlFileName = DBUtils.extractObjectName(controlFile.getName(), serverMode);
            String table;
            if (ctlPath.isFile()) {
                // A single file takes its table name from the table option, not from the file
                // name.
                table = tableNames.get(0);
            } else {
                table =
                        DBUtils.extractObjectName(FileUtils.getFileNameWithoutSuffix(controlFileName), serverMode);
                String tableIgnoreCase = DBUtils.extractObjectName(table, serverMode);
                if (!skipMatchCheck && !tableNames.contains(tableIgnoreCase)) {
                    LogUtils.info("The control file: \"{}\" is unexpected, ignore it", controlFilePath);
                    continue;
                }
            }
            // ctl文件匹配成功，调用ctl解析方法构造字段转换定义
            ControlContext controlContext = DefaultControlParserVisitor.doParse(controlFile, serverMode);
            // 设置schema, table
            controlContext.setSchemaName(schemaName);
            controlContext.setTableName(table);
            List<String> columnNameList = controlContext.getColumnNameList();
            // A file that parses to no columns gets neither a mapping nor a registered context, so
            // its table later still counts as having no control file.
            if (CollectionUtils.isEmpty(columnNameList)) {
                LogUtils.info("The control file: \"{}\" is invalid, ignore it", controlFilePath);
                continue;
            }
            Map<String, MapObject> singleTableMapping = new LinkedHashMap<>();
            // 构造字表到原表字段映射（_FILLER字段除外）
            columnNameList.stream().filter(c -> !c.equalsIgnoreCase("_FILLER")).forEach(c -> {
                ControlDescription description = controlContext.getControlDescriptionByColumnName(c);
                MapObject mapObj = new MapObject();
                // Example: mapped index 3 becomes source 2. With no mapped index the source stays
                // unset and only the generated definition is copied.
                if (description.getMappedIndex() != null) {
                    // 转为从0开始的索引
                    mapObj.setSource(description.getMappedIndex() - 1);
                }
                mapObj.setGeneratedDefine(description.getGeneratedDefine());
                singleTableMapping.put(c, mapObj);
            });
            // A later file that maps to the same table replaces both the earlier mapping and the
            // earlier context.
            target.columnNameMapping.put(table, singleTableMapping);
            target.schemaControlContextMap.computeIfAbsent(schemaName, v -> new HashMap<>()).put(table, controlContext);
            withinCtrls.add(controlContext.getTableName());
            LogUtils.info("Parse ctrl definition: \"{}\" success", controlFilePath);
        }
        // Removes each matched table once from the normalized list. Whatever is left, including
        // any wildcard pattern, is logged as lacking a control file.
        withinCtrls.forEach(tableNames::remove);
        tableNames.forEach(t -> LogUtils.info("No valid control file was defined for the table: \"{}\"", t));
        return target;
    }

    private ControlManager() {
    }

    /**
     * Starts an empty manager, to be filled with register.
     */
    public static ControlManager newInstance() {
        return new ControlManager();
    }

    /**
     * 注册指定表的控制上下文
     */
    public synchronized void register(String schemaName, String tableName, ControlContext controlContext) {
        // Synchronized on this manager. A second context for the same schema and table replaces
        // the first.
        schemaControlContextMap.computeIfAbsent(schemaName, v -> new HashMap<>()).put(tableName, controlContext);
    }

    /**
     * 根据SCHEMA TABLE COLUMN查询并返回ControlDescription对象
     */
    public ControlDescription getControl(String schemaName, String tableName, String columnName) {
        Map<String, ControlContext> map = schemaControlContextMap.get(schemaName);
        // Returns null when the schema, table or column is unknown.
        if (!MapUtils.isEmpty(map) && map.get(tableName) != null) {
            return map.get(tableName).getControlDescriptionByColumnName(columnName);
        }
        return null;
    }

    /**
     * 判断指定表是否定义了控制上下文
     */
    public boolean isControlDefined(String schemaName, String tableName) {
        Map<String, ControlContext> map = schemaControlContextMap.get(schemaName);
        return MapUtils.isNotEmpty(map) && map.get(tableName) != null;
    }

    /**
     * 获取指定表的列偏移量信息
     */
    public List<Offset> getOffsets(String schemaName, String tableName) {
        Map<String, ControlContext> map = schemaControlContextMap.get(schemaName);
        // Throws IllegalArgumentException naming the table when no context is registered for it.
        Preconditions.checkArgument(MapUtils.isNotEmpty(map) && map.get(tableName) != null,
                "The control context is null. Table: %s", tableName);
        return map.get(tableName).getOffsets();
    }

    /**
     * 返回控制转义后的字段
     */
    public String transform(String schemaName, String tableName, String columnName, String value) {
        // Returns the raw value unchanged when the table has no context or the column has no
        // description; otherwise returns the description's invoke result.
        if (isControlDefined(schemaName, tableName)) {
            ControlDescription description = getControl(schemaName, tableName, columnName);
            if (description != null) {
                return description.invoke(value);
            }
        }
        return value;
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<String, Map<String, MapObject>> getColumnNameMapping() {
        return columnNameMapping;
    }
}
