/*
 * Collects the column declarations parsed from one table's control file and finds them by column
 * id or by name. add feeds two insertion-ordered maps that must stay in step. invokeControl passes
 * a raw value to the matching description's invoke, and getOffsets lists each description's offset
 * in the order ids were first added. Schema, table, language and an Oracle flag are set by the
 * caller after parsing.
 */
package com.veldevel.tools.loaddump.control;

import com.google.common.base.Preconditions;
import com.veldevel.tools.loaddump.control.enums.Languages;
import com.veldevel.tools.loaddump.parser.record.pos.Offset;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.NonNull;

public class ControlContext {

    /**
     * A second description with an existing id replaces the first but keeps the first one's
     * position in iteration order.
     */
    private final Map<Integer, ControlDescription> controlDescriptionMap = new LinkedHashMap<>();
    /**
     * Several _FILLER columns share one key here, so only the last is kept by name, while each one
     * is kept by id if their ids differ.
     */
    private final Map<String, ControlDescription> columnNameDescriptionMap = new LinkedHashMap<>();
    private Languages languages;
    private String schemaName;
    private String tableName;
    private boolean isOracle;
    private List<Offset> offsets;

    /**
     * 添加字段声明
     */
    public void add(@NonNull ControlDescription columnDescription) {
        String columnName = columnDescription.getColumnName();
        // Names are compared case-sensitively against every earlier description; only the filler
        // name, in any case, may repeat. A repeat throws IllegalArgumentException before either
        // map changes.
        if (!columnName.equalsIgnoreCase("_FILLER")) {
            Collection<ControlDescription> originals = controlDescriptionMap.values();
            for (ControlDescription original : originals) {
                Preconditions.checkArgument(!columnName.equals(original.getColumnName()),
                        "The column \"%s\" has already defined", columnName);
            }
        }
        controlDescriptionMap.put(columnDescription.getColumnId(), columnDescription);
        columnNameDescriptionMap.put(columnName, columnDescription);
    }

    /**
     * 根据字段ID返回对应的字段操作声明
     *
     * @param columnId 字段ID
     */
    public ControlDescription getControlDescription(int columnId) {
        return controlDescriptionMap.get(columnId);
    }

    public ControlDescription getControlDescriptionByColumnName(String columnName) {
        return columnNameDescriptionMap.getOrDefault(columnName, null);
    }

    /**
     * 调用字段侧函数构造，返回生成的函数名
     */
    public String invokeControl(int columnId) {
        return invokeControl(columnId, null);
    }

    /**
     * 调用字段侧函数构造，并传入原始值
     */
    public String invokeControl(int columnId, String value) {
        // For an unregistered id, getControlDescription returns null, so this throws
        // NullPointerException.
        return getControlDescription(columnId).invoke(value);
    }

    /**
     * 返回字段数量
     */
    public int getColumnSize() {
        return controlDescriptionMap.size();
    }

    public List<Integer> getColumnIdList() {
        return new ArrayList<>(controlDescriptionMap.keySet());
    }

    public List<String> getColumnNameList() {
        return new ArrayList<>(columnNameDescriptionMap.keySet());
    }

    public List<Offset> getOffsets() {
        // The list is built once and cached, so read it only after all columns are added; columns
        // added later do not appear in it.
        if (offsets != null) {
            return offsets;
        }
        offsets = Collections.unmodifiableList(controlDescriptionMap.values().stream()
                .map(ControlDescription::getOffset).collect(Collectors.toList()));
        return offsets;
    }

    @Override
    public String toString() {
        return controlDescriptionMap.values().stream().map(ControlDescription::toString).collect(Collectors.joining("\n"));
    }

    public Languages getLanguages() {
        return languages;
    }

    public void setLanguages(Languages languages) {
        this.languages = languages;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public boolean isOracle() {
        return isOracle;
    }

    public void setOracle(boolean isOracle) {
        this.isOracle = isOracle;
    }
}
