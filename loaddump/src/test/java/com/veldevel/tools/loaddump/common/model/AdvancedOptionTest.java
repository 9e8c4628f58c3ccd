package com.veldevel.tools.loaddump.common.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.Sets;
import com.veldevel.tools.loaddump.common.enums.DataFormat;
import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.common.enums.ServerMode;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AdvancedOptionTest {

    /**
     * The MYSQL version is shared, and the option reads it when it is built.
     */
    @AfterEach
    void reset() {
        ServerMode.MYSQL.setVersion(null);
    }

    @Test
    void dumpOptionCopiesTheObjectFiltersAndSharesTheColumnMapping() {
        DumpParameter parameter = new DumpParameter();
        parameter.getWhiteListMap().put(ObjectType.TABLE, Sets.newHashSet("t1", "t2"));
        // an empty set asks for every view
        parameter.getWhiteListMap().put(ObjectType.VIEW, Sets.newHashSet());
        parameter.getBlackListMap().put(ObjectType.TABLE, Sets.newHashSet("t3"));
        Map<String, MapObject> columns = new LinkedHashMap<>();
        columns.put("c1", new MapObject());
        parameter.getColumnNameMapping().put("t1", columns);
        parameter.setIncludeDdl(true);
        // The DDL format together with includeDdl makes the option DDL only.
        parameter.setDataFormat(DataFormat.DDL);
        parameter.setEnableHiddenPk(true);
        // The version must be set before the option is built, because the hidden primary key
        // depends on it.
        ServerMode.MYSQL.setVersion("4.2.1.0");

        AdvancedOption option = new AdvancedOption(parameter, ServerMode.MYSQL);
        assertTrue(option.isDumpOperation() && option.isIncludeDdl() && option.isOnlyDdl());
        assertTrue(option.containObjectType(ObjectType.VIEW));
        // A type with no whitelist entry, like SEQUENCE, is not contained.
        assertFalse(option.containObjectType(ObjectType.SEQUENCE));
        assertEquals(Sets.newHashSet("t3"), option.getDisallowedObjectMap().get(ObjectType.TABLE));
        // the metadata provider replaces the names in the option; the parameter keeps the user's
        assertEquals(Sets.newHashSet("t1", "t2"), option.getAllowedObjectMap().remove(ObjectType.TABLE));
        // Adding to the option's VIEW set must leave the parameter's set empty, so the sets are
        // copied, not shared.
        option.getAllowedObjectMap().get(ObjectType.VIEW).add("v1");
        assertEquals(Sets.newHashSet("t1", "t2"), parameter.getWhiteListMap().get(ObjectType.TABLE));
        assertTrue(parameter.getWhiteListMap().get(ObjectType.VIEW).isEmpty());
        // column positions written into the mapping reach the parameter's mapping
        assertSame(columns, option.getColumnNameMapping().get("t1"));
        assertTrue(option.isHiddenPrimaryKeyEnabled());
        // A dump filters out empty tables.
        assertTrue(option.isShouldFilterEmptyTables());
        assertFalse(option.isCustomQuery());

        // no hidden primary key column before V4
        ServerMode.MYSQL.setVersion("3.2.4.0");
        assertFalse(new AdvancedOption(parameter, ServerMode.MYSQL).isHiddenPrimaryKeyEnabled());
    }

    @Test
    void loadOptionKeepsVirtualColumnsAndMarksEmptyTablesOnlyWhenCleaning() {
        LoadParameter parameter = new LoadParameter();
        // A null value means the table type was asked for without any names.
        parameter.getWhiteListMap().put(ObjectType.TABLE, null);
        parameter.getIncludeColumnNames().add("c2");
        parameter.setDataFormat(DataFormat.CSV);
        parameter.setReplaceData(true);

        AdvancedOption option = new AdvancedOption(parameter, ServerMode.MYSQL);
        assertFalse(option.isDumpOperation() || option.isOnlyDdl() || option.isExcludeVirtualColumns());
        // no --table given: the table entry stays, without names
        assertTrue(option.containObjectType(ObjectType.TABLE));
        assertNull(option.getAllowedObjectMap().get(ObjectType.TABLE));
        // The include list is the same instance in both, not a copy.
        assertSame(parameter.getIncludeColumnNames(), option.getIncludeColumnNames());
        assertTrue(option.isReplaceData());
        // With no date format set, this default is used.
        assertEquals("yyyy-MM-dd HH:mm:ss", option.getDateFormat());
        // replaceData alone does not mark tables to filter; only truncation does.
        assertFalse(option.isShouldFilterEmptyTables());

        parameter.setTruncatable(true);
        // The option reads the parameter when it is built, so a new one is needed to see the
        // change.
        assertTrue(new AdvancedOption(parameter, ServerMode.MYSQL).isShouldFilterEmptyTables());
    }
}
