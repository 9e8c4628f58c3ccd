/*
 * Drives ObPartIdCalculator with hand-built ObTablePart rules. Each row is an Object array read at
 * each column's columnIndex, and calculatePartId returns a partition id, a tablet id on V4 tables
 * with a tablet map, or null when no partition fits.
 */
package com.veldevel.partition.calculator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.druid.sql.SQLUtils;
import com.veldevel.partition.calculator.enums.ObCollationType;
import com.veldevel.partition.calculator.enums.ObObjType;
import com.veldevel.partition.calculator.enums.ObPartLevel;
import com.veldevel.partition.calculator.enums.ObServerMode;
import com.veldevel.partition.calculator.model.ObCmpKV;
import com.veldevel.partition.calculator.model.TableEntry;
import com.veldevel.partition.metadata.desc.ObHashPartDesc;
import com.veldevel.partition.metadata.desc.ObKeyPartDesc;
import com.veldevel.partition.metadata.desc.ObListPartDesc;
import com.veldevel.partition.metadata.desc.ObPartColumn;
import com.veldevel.partition.metadata.desc.ObPartDesc;
import com.veldevel.partition.metadata.desc.ObPartItem;
import com.veldevel.partition.metadata.desc.ObRangePartDesc;
import com.veldevel.partition.metadata.desc.ObTablePart;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Hand-built partition rules, as the extractors build them from the views.
 */
class ObPartIdCalculatorTest {

    private static final ObServerMode V3 = ObServerMode.fromMySql("3.2.4.0");
    private static final ObServerMode V4 = ObServerMode.fromMySql("4.2.1.0");

    /**
     * columnIndex is the slot of the row array the calculator reads for this column, so rows may
     * carry unrelated leading values.
     */
    private static ObPartColumn column(String name, int index, ObObjType type) {
        ObPartColumn column = new ObPartColumn(name);
        column.setColumnIndex(index);
        column.setObjType(type);
        return column;
    }

    private static TableEntry entry(ObServerMode mode, ObPartDesc part, List<ObPartColumn> columns) {
        ObTablePart tablePart = new ObTablePart();
        tablePart.setLevel(ObPartLevel.LEVEL_ONE);
        tablePart.setPartDesc(part);
        tablePart.setPartColumns(columns);
        TableEntry entry = new TableEntry();
        entry.setTableName("t1");
        entry.setServerMode(mode);
        entry.setPartitionNum(4);
        entry.setTablePart(tablePart);
        return entry;
    }

    /**
     * Bound i maps to partition i in the given order, so with bounds "100", "200", "MAXVALUE" the
     * value 150 lands in 1.
     */
    private static ObRangePartDesc range(String expr, List<ObObjType> types, String... bounds) {
        ObRangePartDesc desc = new ObRangePartDesc(false);
        desc.setPartExpr(expr);
        desc.setTypes(types);
        List<ObCmpKV<ObPartItem, Long>> items = new ArrayList<>();
        for (int i = 0; i < bounds.length; i++) {
            items.add(new ObCmpKV<>(ObPartItem.getObPartItem(types, bounds[i]), (long) i));
        }
        desc.setBounds(items);
        return desc;
    }

    /**
     * Built as a V3 hash over expr; the tests expect a plain numeric key modulo partNum, as in
     * 1003 % 4 = 3.
     */
    private static ObHashPartDesc hash(String expr, int partNum) {
        ObHashPartDesc desc = new ObHashPartDesc(V3, false);
        desc.setPartExpr(expr);
        desc.setPartNum(partNum);
        return desc;
    }

    @Test
    void rangeByExpression() {
        // c2 sits at index 1, so the "x" in slot 0 is never read; to_days(c2) yields a LONG
        // compared with the one numeric bound, and MAXVALUE takes everything else.
        TableEntry entry = entry(V3, range("to_days(c2)", List.of(ObObjType.LONG), "737790", "MAXVALUE"),
                List.of(column("c2", 1, ObObjType.DATETIME)));
        ObPartIdCalculator calculator = new ObPartIdCalculator(entry);
        assertEquals(0L, calculator.calculatePartId(new Object[]{"x", "2019-12-31 23:59:59"}));
        assertEquals(1L, calculator.calculatePartId(new Object[]{"x", Timestamp.valueOf("2020-01-01 00:00:00")}));
        // Text that does not parse as a datetime, and a row too short to reach index 1, both give
        // null instead of an exception.
        assertNull(calculator.calculatePartId(new Object[]{"x", "not a date"}));
        assertNull(calculator.calculatePartId(new Object[]{"x"}));
    }

    @Test
    void rangeColumnsOnDatetimeBounds() {
        List<ObObjType> types = List.of(ObObjType.DATETIME);
        TableEntry entry = entry(V3, range("c1", types, "2020-01-01 00:00:00", "MAXVALUE"),
                List.of(column("c1", 0, ObObjType.DATETIME)));
        ObPartIdCalculator calculator = new ObPartIdCalculator(entry);
        assertEquals(0L, calculator.calculatePartId(new Object[]{Timestamp.valueOf("2019-06-01 00:00:00")}));
        assertEquals(1L, calculator.calculatePartId(new Object[]{"2020-06-01 00:00:00"}));
    }

    @Test
    void listWithDefaultMapsToTablets() {
        List<ObObjType> types = List.of(ObObjType.STRING);
        ObListPartDesc list = new ObListPartDesc(true);
        list.setPartExpr("c2");
        list.setTypes(types);
        Map<ObPartItem, Long> maps = new HashMap<>();
        maps.put(ObPartItem.getObPartItem(types, "bj"), 0L);
        maps.put(ObPartItem.getObPartItem(types, "sh"), 0L);
        // DEFAULT_PART_ITEM catches any unlisted value, here partition 1.
        maps.put(ObPartDesc.DEFAULT_PART_ITEM, 1L);
        list.setMaps(maps);
        TableEntry entry = entry(V4, list, List.of(column("c2", 1, ObObjType.STRING)));
        // On V4 the partition id found by the list is then translated through this map, so "sh"
        // yields tablet 200001 instead of 0.
        entry.getTablePart().setPartIdTabletIdMap(Map.of(0L, 200001L, 1L, 200002L));
        ObPartIdCalculator calculator = new ObPartIdCalculator(entry);
        assertEquals(200001L, calculator.calculatePartId(new Object[]{1, "sh"}));
        assertEquals(200002L, calculator.calculatePartId(new Object[]{1, "gz"}));

        // The calculator reads the same maps object, so dropping the default after construction
        // turns an unlisted value such as "gz" into null.
        maps.remove(ObPartDesc.DEFAULT_PART_ITEM);
        assertNull(calculator.calculatePartId(new Object[]{1, "gz"}));
    }

    @Test
    void hashByValueOrGivenColumns() {
        TableEntry entry = entry(V3, hash("year(c1)", 4), List.of(column("c1", 0, ObObjType.DATETIME)));
        ObPartIdCalculator calculator = new ObPartIdCalculator(entry);
        assertEquals(2021L % 4, calculator.calculatePartId(new Object[]{"2021-05-01"}));

        // the migrator gives the key columns by name, the row only holds a placeholder
        TableEntry byColumn = entry(V3, hash("c1", 4), List.of(column("c1", 0, ObObjType.LONG)));
        ObPartIdCalculator named = new ObPartIdCalculator(byColumn);
        // The backquoted, upper-case name still matches c1; its value 1003 replaces the null slot,
        // and 1003 % 4 = 3.
        named.addRefColumn("`C1`", 1003L);
        assertEquals(3L, named.calculatePartId(new Object[]{null}));
        // Clearing the expression cache forces a new evaluation; this time the row's text "1001"
        // gives 1001 % 4 = 1.
        named.getExprCacheMap().clear();
        assertEquals(1L, named.calculatePartId(new Object[]{"1001"}));

        // a generated key column is computed from the columns it refers to
        ObPartColumn generated = column("c3", 2, ObObjType.LONG);
        generated.setColumnExpr(SQLUtils.toSQLExpr("(c1 + 1)"));
        ObPartIdCalculator byGenerated = new ObPartIdCalculator(entry(V3, hash("c3", 4), List.of(generated)));
        // c1 is not a partition column here, only referenced by c3's expression: 1002 + 1 = 1003,
        // and 1003 % 4 = 3.
        byGenerated.addRefColumn("c1", 1002);
        assertEquals(3L, byGenerated.calculatePartId(new Object[]{null}));
    }

    @Test
    void keyHashesTheColumnsByCollation() {
        ObKeyPartDesc key = new ObKeyPartDesc(V4, true);
        key.setPartNum(4);
        ObPartColumn c1 = column("c1", 0, ObObjType.STRING);
        c1.setCollationType(ObCollationType.CS_TYPE_UTF8MB4_GENERAL_CI);
        key.setPartColumns(List.of(c1));
        Map<Long, Long> tablets = new HashMap<>();
        for (long position = 0; position < 4; position++) {
            // Position p maps to part id p + 10, then to tablet p + 200001, so results come
            // through both maps.
            key.getPartPositionIdMap().put(position, position + 10);
            tablets.put(position + 10, position + 200001);
        }
        TableEntry entry = entry(V4, key, List.of(c1));
        entry.getTablePart().setPartIdTabletIdMap(tablets);
        ObPartIdCalculator calculator = new ObPartIdCalculator(entry);
        Set<Long> seen = new HashSet<>();
        for (int i = 0; i < 40; i++) {
            Long tablet = calculator.calculatePartId(new Object[]{"user" + i});
            // utf8mb4_general_ci folds case and drops trailing spaces, so the upper-case,
            // space-padded form must reach the same tablet.
            assertEquals(tablet, calculator.calculatePartId(new Object[]{"USER" + i + "  "}));
            seen.add(tablet);
        }
        // Every result must be one of the four tablets, and forty keys must spread over more than
        // one of them.
        assertTrue(tablets.values().containsAll(seen) && seen.size() > 1, seen.toString());
    }

    @Test
    void twoLevelTemplateCombinesTheIds() {
        List<ObObjType> types = List.of(ObObjType.LONG);
        // Three bounds give first-level partitions 0, 1, 2; the value 150 is at least 100 and
        // below 200, so it lands in 1.
        TableEntry entry = entry(V3, range("c1", types, "100", "200", "MAXVALUE"), List.of(column("c1", 0, ObObjType.LONG)));
        ObHashPartDesc sub = hash("c2", 2);
        // With a template the sub hash is the same for every first-level partition: c2 = 7 gives 7
        // % 2 = 1.
        sub.setUseTemplate(true);
        ObTablePart tablePart = entry.getTablePart();
        tablePart.setLevel(ObPartLevel.LEVEL_TWO);
        tablePart.setSubPartDesc(sub);
        tablePart.setSubPartColumns(List.of(column("c2", 1, ObObjType.LONG)));
        assertEquals(ObPartIdCalculator.generatePartId(1L, 1L),
                new ObPartIdCalculator(entry).calculatePartId(new Object[]{150, 7}));
        // generatePartId puts the first-level id in the high 32 bits and the sub id in the low
        // bits: 1 << 32 | 1 = 4294967297.
        assertEquals((1L << 32) | 1, ObPartIdCalculator.generatePartId(1L, 1L));
    }

    @Test
    void twoLevelListWithoutTemplateFallsBackToItsOwnDefault() {
        List<ObObjType> types = List.of(ObObjType.STRING);
        ObListPartDesc sub = new ObListPartDesc(false);
        sub.setPartExpr("c2");
        sub.setTypes(types);
        // as the extractor builds it: defaults per first-level partition, maps holding all keys
        Map<ObPartItem, Long> maps = new HashMap<>();
        for (long first = 0; first < 2; first++) {
            Map<ObPartItem, Long> subMap = new HashMap<>();
            subMap.put(ObPartItem.getObPartItem(types, "bj"), 0L);
            // Each first-level partition gets its own default, first + 1; the combined maps end
            // holding default 2, so getting 1 for 50 shows subMaps decide.
            subMap.put(ObPartDesc.DEFAULT_PART_ITEM, first + 1);
            sub.getSubMaps().put(first, subMap);
            maps.putAll(subMap);
        }
        sub.setMaps(maps);
        List<ObObjType> longs = List.of(ObObjType.LONG);
        TableEntry entry = entry(V3, range("c1", longs, "100", "MAXVALUE"), List.of(column("c1", 0, ObObjType.LONG)));
        ObTablePart tablePart = entry.getTablePart();
        tablePart.setLevel(ObPartLevel.LEVEL_TWO);
        tablePart.setSubPartDesc(sub);
        tablePart.setSubPartColumns(List.of(column("c2", 1, ObObjType.STRING)));
        ObPartIdCalculator calculator = new ObPartIdCalculator(entry);
        // 50 falls below 100 into partition 0 and "gz" is unlisted, so it takes default 1; 150
        // takes partition 1's default 2.
        assertEquals(ObPartIdCalculator.generatePartId(0L, 1L), calculator.calculatePartId(new Object[]{50, "gz"}));
        assertEquals(ObPartIdCalculator.generatePartId(1L, 2L), calculator.calculatePartId(new Object[]{150, "gz"}));
    }

    @Test
    void tablesWithoutRules() {
        TableEntry single = new TableEntry();
        single.setPartitionNum(1);
        assertEquals(0L, new ObPartIdCalculator(single).calculatePartId(new Object[]{1}));
        TableEntry partitioned = entry(V3, hash("c1", 4), List.of(column("c1", 0, ObObjType.LONG)));
        // With the boolean argument true, the partitioned entry still yields 0, where its hash
        // rule would give 5 % 4 = 1.
        assertEquals(0L, new ObPartIdCalculator(true, partitioned).calculatePartId(new Object[]{5}));
        partitioned.getTablePart().setLevel(ObPartLevel.LEVEL_TWO);
        // Level two without a sub descriptor yields null rather than a first-level id.
        assertNull(new ObPartIdCalculator(partitioned).calculatePartId(new Object[]{5}));
    }
}
