/*
 * Collects the control descriptions for one table's columns in insertion order, keyed both by
 * column id and by column name. It also holds table settings: language, schema, table name and an
 * Oracle flag. add checks each new column name for duplicates before storing it in both maps.
 * invokeControl finds a description by id and runs it on a value. getOffsets builds its list once
 * and caches it, so all add calls must come first.
 */
package com.veldevel.tools.loaddump.function.context;

import com.google.common.base.Preconditions;
import com.veldevel.tools.loaddump.function.enums.Languages;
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
     * The LinkedHashMap order here sets the order used by getColumnIdList, getOffsets and
     * toString.
     */
    private final Map<Integer, ControlDescription> controlDescriptionMap = new LinkedHashMap<>();
    /**
     * Repeated _FILLER entries overwrite one another here, so this map can hold fewer entries than
     * the id map.
     */
    private final Map<String, ControlDescription> columnNameDescriptionMap = new LinkedHashMap<>();

    private Languages languages;
    private String schemaName;
    private String tableName;
    private boolean isOracle;
    /**
     * Null until the first getOffsets call, after which it is reused.
     */
    private List<Offset> offsets;

    public void add(@NonNull ControlDescription columnDescription) {
        String columnName = columnDescription.getColumnName();
        // _FILLER 为占位字段，允许重复出现
        if (!columnName.equalsIgnoreCase("_FILLER")) {
            Collection<ControlDescription> originals = this.controlDescriptionMap.values();
            for (ControlDescription original : originals) {
                // A repeated name throws IllegalArgumentException. Each check scans every
                // description already added.
                Preconditions.checkArgument(!columnName.equals(original.getColumnName()),
                        "The column \"%s\" has already defined", columnName);
            }
        }
        this.controlDescriptionMap.put(columnDescription.getColumnId(), columnDescription);
        this.columnNameDescriptionMap.put(columnName, columnDescription);
    }

    public ControlDescription getControlDescription(int columnId) {
        return this.controlDescriptionMap.get(columnId);
    }

    public ControlDescription getControlDescriptionByColumnName(String columnName) {
        // An unknown name returns null.
        return this.columnNameDescriptionMap.getOrDefault(columnName, null);
    }

    public String invokeControl(int columnId) {
        // Runs the description with a null input value.
        return this.invokeControl(columnId, null);
    }

    public String invokeControl(int columnId, String value) {
        ControlDescription description = this.getControlDescription(columnId);
        // An unknown columnId gives a null description here and so a NullPointerException.
        return description.invoke(value);
    }

    public int getColumnSize() {
        return this.controlDescriptionMap.size();
    }

    public List<Integer> getColumnIdList() {
        // Returns a copy, so changing the list does not affect this context.
        return new ArrayList<>(this.controlDescriptionMap.keySet());
    }

    public List<String> getColumnNameList() {
        return new ArrayList<>(this.columnNameDescriptionMap.keySet());
    }

    public List<Offset> getOffsets() {
        // Descriptions added after the first call are not reflected in the cached list.
        if (offsets != null) {
            return offsets;
        }
        // The list is unmodifiable and follows the insertion order of the id map.
        offsets = Collections.unmodifiableList(controlDescriptionMap.values().stream()
                .map(ControlDescription::getOffset).collect(Collectors.toList()));
        return offsets;
    }

    @Override
    public String toString() {
        // Prints one description per line, in insertion order.
        return this.controlDescriptionMap.values().stream().map(ControlDescription::toString)
                .collect(Collectors.joining("\n"));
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
