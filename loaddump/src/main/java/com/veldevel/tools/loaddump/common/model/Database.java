/*
 * Describes one schema: its server mode and flags, its tables keyed by name in tableInfoMap, and
 * name sets for views, triggers, sequences, functions and procedures. getTableNames() builds the
 * list of table names, longest first, on its first call and keeps it cached for every later call.
 */
package com.veldevel.tools.loaddump.common.model;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.veldevel.tools.loaddump.common.enums.ServerMode;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.collections4.MapUtils;

public class Database implements Serializable {

    private static final long serialVersionUID = 2889551590557210758L;

    @Getter
    @Setter
    private boolean logicalDatabase;

    @Getter
    @Setter
    private boolean subsequentV4;

    @Getter
    @Setter
    private ServerMode serverMode;

    @Getter
    @Setter
    private String schemaName;

    // cached table names, sorted by length in descending order
    private List<String> tableNames;

    @Getter
    @Setter
    private Map<String, TableInfo> tableInfoMap;

    @Getter
    @Setter
    private Set<String> viewInfoSet;

    @Getter
    @Setter
    private Set<String> triggerInfoSet;

    @Getter
    @Setter
    private Set<String> sequenceInfoSet;

    @Getter
    @Setter
    private Set<String> functionInfoSet;

    @Getter
    @Setter
    private Set<String> procedureInfoSet;

    /**
     * schemaName stays null, tableInfoMap starts empty, and the view, trigger, sequence, function
     * and procedure sets stay null until set.
     */
    public Database() {
        this(null);
    }

    public Database(String schemaName) {
        this.schemaName = schemaName;
        this.tableInfoMap = new HashMap<>(0);
    }

    /**
     * The cache is never cleared, so tables put into the map, or a map replaced through the
     * setter, after the first call are not reflected. Keys "t", "orders" and "ab" give
     * ["orders","ab","t"]; names of equal length keep the unspecified key-set order. A null or
     * empty map yields an empty list.
     */
    public List<String> getTableNames() {
        if (null != tableNames) {
            return tableNames;
        }
        Set<String> tableSet;
        if (MapUtils.isEmpty(tableInfoMap)) {
            tableSet = Sets.newHashSet();
        } else {
            tableSet = tableInfoMap.keySet();
        }
        tableNames = Lists.newArrayList(tableSet);
        tableNames.sort((o1, o2) -> Integer.compare(o2.length(), o1.length()));
        return tableNames;
    }

    public TableInfo getTableInfo(String table) {

        return tableInfoMap.get(table);
    }

    public boolean isOracleMode() {
        // Only ORACLE counts; a null or any other mode gives false.
        return serverMode == ServerMode.ORACLE;
    }

    @Override
    public String toString() {
        return "Database{schemaName='" + schemaName + "'}";
    }

}
