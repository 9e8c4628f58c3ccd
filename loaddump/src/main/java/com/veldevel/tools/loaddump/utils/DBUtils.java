package com.veldevel.tools.loaddump.utils;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.veldevel.partition.calculator.ObPartIdCalculator;
import com.veldevel.partition.calculator.enums.ObPartLevel;
import com.veldevel.partition.calculator.model.TableEntry;
import com.veldevel.partition.metadata.desc.ObPartColumn;
import com.veldevel.partition.metadata.desc.ObTablePart;
import com.veldevel.tools.loaddump.common.enums.ServerMode;
import com.veldevel.tools.loaddump.common.model.Record;
import com.veldevel.tools.loaddump.common.model.TableInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBUtils {

    private static final Logger log = LoggerFactory.getLogger(DBUtils.class);

    /**
     * 计算 Partition Id
     * 
     * @param record
     * @param fieldIndexMapping field name to its index in the record (empty: table column order)
     * @return
     */
    public static Long calculatePartitionId(TableInfo tableInfo, ObPartIdCalculator calculator,
            Record record, Map<String, Integer> fieldIndexMapping) {
        TableEntry tableEntry = calculator.getTableEntry();
        // Public cloud, a missing table entry and a non-partitioned table all map to partition 0,
        // with no key array built.
        if (calculator.isPublicCloud()) {
            return 0L;
        } else if (tableEntry == null || tableEntry.isNonPartitionTable()) {
            return 0L;
        }

        try {
            ObTablePart tablePart = tableEntry.getTablePart();
            // 创建对象数组，用来传递给 calculator
            Object[] objects = new Object[record.size()];

            // 处理一级分区键
            if (tablePart.getLevel().getIndex() > ObPartLevel.LEVEL_ZERO.getIndex()) {
                // The key array is indexed by each column's metadata index, not by record
                // position. So every partition column index must be below record.size(); otherwise
                // the exception is caught below and the result is Long.MIN_VALUE.
                List<ObPartColumn> partColumns = tablePart.getPartColumns();
                for (ObPartColumn partColumn : partColumns) {
                    // 查找分区键在元信息中的序号
                    int metaIndex = partColumn.getColumnIndex();
                    // 查找分区键在 record 中的序号
                    int fieldIndex = fieldIndexOf(tableInfo, partColumn.getColumnName(), fieldIndexMapping);
                    // The value is looked up by column name (the record's fields, else the logical
                    // offset), because the record's field order need not match the partition
                    // metadata order.
                    objects[metaIndex] = record.getValues().get(fieldIndex);
                }
            }

            // 处理二级分区键
            if (tablePart.getLevel().getIndex() >= ObPartLevel.LEVEL_TWO.getIndex()) {
                // Subpartition keys are filled only for level-two tables; a level-one table uses
                // first-level keys only.
                List<ObPartColumn> subPartColumns = tablePart.getSubPartColumns();
                for (ObPartColumn subPartColumn : subPartColumns) {
                    int metaIndex = subPartColumn.getColumnIndex();
                    int fieldIndex = fieldIndexOf(tableInfo, subPartColumn.getColumnName(), fieldIndexMapping);
                    objects[metaIndex] = record.getValues().get(fieldIndex);
                }
            }

            Long partitionId = calculator.calculatePartId(objects);
            // Long.MIN_VALUE marks a failed calculation, both for a null result and for any
            // exception. It stays distinct from 0, which means the table is not partitioned.
            return partitionId == null ? Long.MIN_VALUE : partitionId;
        } catch (Exception e) {
            log.warn("Calculate partition Id failed. Reason: {}", e.toString());
        }
        return Long.MIN_VALUE;
    }

    private static int fieldIndexOf(TableInfo tableInfo, String columnName, Map<String, Integer> fieldIndexMapping) {
        Integer index = fieldIndexMapping == null ? null : fieldIndexMapping.get(columnName);
        return index != null ? index : tableInfo.getLogicOffset(columnName);
    }

    /**
     * 根据服务端模式，将数据库对象名转换为大小写敏感的名称
     * 
     * @param serverMode
     * @param tableNames
     * @return 数据库对象名称
     */
    public static List<String> toCaseSensitiveNames(ServerMode serverMode, Collection<String> tableNames) {
        if (CollectionUtils.isEmpty(tableNames)) {
            return Lists.newArrayList();
        }
        // Each name is trimmed and then unquoted or case-converted. A blank entry fails the
        // argument check with IllegalArgumentException. Null or empty input gives a new empty
        // list.
        return tableNames.stream().map(e -> extractObjectName(e.trim(), serverMode))
                .collect(Collectors.toList());
    }

    public static String extractObjectName(String objectName, ServerMode serverMode) {
        Preconditions.checkArgument(StringUtils.isNotBlank(objectName), "Input object name is null");
        objectName = objectName.trim();
        char c1 = objectName.charAt(0);
        char cn = objectName.charAt(objectName.length() - 1);
        // Quoted names are returned without their quotes and skip case conversion, e.g. "`Ab`" ->
        // "Ab" and "[Ab]" -> "Ab".
        if ((c1 == '`' && cn == '`') || (c1 == '[' && cn == ']') || (c1 == '"' && cn == '"')) {
            return objectName.substring(1, objectName.length() - 1);
        }
        if (serverMode != null) {
            return serverMode.toCaseSensitiveName(objectName);
        }
        // 基本上不会到这
        return objectName;
    }

    /**
     * Unlike extractObjectName, double-quoted names keep their quotes, backticks are stripped, and
     * brackets become double quotes, e.g. "[Ab]" -> "\"Ab\"".
     */
    public static String convertObjectName(String objectName, ServerMode serverMode) {
        Preconditions.checkArgument(StringUtils.isNotBlank(objectName), "Input object name is null");
        objectName = objectName.trim();
        char c1 = objectName.charAt(0);
        char cn = objectName.charAt(objectName.length() - 1);
        if (c1 == '"' && cn == '"') {
            return objectName;
        }
        if (c1 == '`' && cn == '`') {
            return objectName.substring(1, objectName.length() - 1);
        }
        if (c1 == '[' && cn == ']') {
            return "\"" + objectName.substring(1, objectName.length() - 1) + "\"";
        }
        if (serverMode != null) {
            return serverMode.toCaseSensitiveName(objectName);
        }
        // 基本上不会到这
        return objectName;
    }

    /**
     * Like {@link #toCaseSensitiveNames}, into a collection of the caller's choice, e.g. a set.
     */
    public static <C extends Collection<String>> C toCaseInsensitiveCollections(ServerMode serverMode,
            Collection<String> names, Supplier<C> supplier) {
        C target = supplier.get();
        target.addAll(toCaseSensitiveNames(serverMode, names));
        return target;
    }

    /**
     * Column names converted by {@link #extractColumnName}, into a collection of the caller's
     * choice; a LinkedHashSet keeps the given order.
     */
    public static <C extends Collection<String>> C toCaseInsensitiveColumnNameCollections(ServerMode serverMode,
            Collection<String> columnNames, Supplier<C> supplier) {
        C target = supplier.get();
        if (CollectionUtils.isNotEmpty(columnNames)) {
            columnNames.forEach(e -> target.add(extractColumnName(e, serverMode)));
        }
        return target;
    }

    public static List<String> toCaseInsensitiveNamesList(ServerMode serverMode, Set<String> names) {
        return toCaseSensitiveNames(serverMode, names);
    }

    /**
     * Like {@link #extractObjectName}, but in MySQL mode the name is lower case even when quoted:
     * column names are case-insensitive there and the column metadata keeps them in lower case.
     */
    public static String extractColumnName(String columnName, ServerMode serverMode) {
        String name = extractObjectName(columnName, serverMode);
        return serverMode != null && serverMode.isMysqlMode() ? name.toLowerCase(Locale.ROOT) : name;
    }

    /**
     * Whether the name equals one of the given names, or matches one that holds the wildcard "*"
     * (any run of characters, e.g. "t_*" matches "t_1").
     */
    public static boolean matches(Collection<String> names, String name) {
        if (CollectionUtils.isEmpty(names) || name == null) {
            return false;
        }
        for (String e : names) {
            if (e.equals(name) || e.contains("*") && Pattern.matches(Arrays.stream(e.split("\\*", -1))
                    .map(Pattern::quote).collect(Collectors.joining(".*")), name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * {@link #splitObjectNames(Collection, ServerMode)} for names that are already converted, so
     * they keep their case.
     */
    public static List<Set<String>> splitObjectNames(Collection<String> objectNames) {
        return splitObjectNames(objectNames, null);
    }

    /**
     * 将给定的数据库对象列表转换成 regex 类型和非 regex 类型
     * 给定的数据库对象列表中可以包含正则和非正则两种，需要将它们分别提取出来
     *
     * @param objectNames
     * @return
     */
    public static List<Set<String>> splitObjectNames(Collection<String> objectNames, ServerMode serverMode) {
        // Index 0 holds regex patterns and index 1 holds literal names. For example, "t_*" becomes
        // "^t_.*$" before any case conversion. Both are sets, so duplicates collapse.
        List<Set<String>> groupList = new ArrayList<>(2);
        // 先筛选出正则表达式类型，以 ^ 开头，并以 $ 结尾
        groupList.add(objectNames.stream().filter(e -> e.contains("*"))
                .map(e -> "^" + extractObjectName(e.replaceAll("\\*", ".*"), serverMode) + "$")
                .collect(Collectors.toSet()));
        // 再筛选出非正则表达式类型
        groupList.add(objectNames.stream().filter(e -> !e.contains("*"))
                .map(e -> extractObjectName(e, serverMode)).collect(Collectors.toSet()));

        return groupList;
    }

    public static String wrapWhereClause(String whereClause) {
        // A blank clause yields null. Anything else is parenthesized so it can be joined with
        // other conditions without operator precedence changing it, e.g. "a=1 or b=2" -> "(a=1 or
        // b=2)".
        return StringUtils.isBlank(whereClause) ? null : "(" + whereClause + ")";
    }

}
