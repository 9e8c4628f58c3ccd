/*
 * Turns the rows of the location and partition queries into a TableEntry and an ObTablePart, and
 * builds a lookup from partition id to partition names. extractTableEntry reads the replica rows.
 * extractTablePart takes the level and the descriptors from the first partition row and one key
 * column from every row, and only then attaches the columns to the descriptors. buildPartIdNameMap
 * reads the entry's tablePart, so it can run only once that part, and for 4.x its part-to-tablet
 * map, is filled.
 */
package com.veldevel.partition.calculator.helper;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.veldevel.partition.calculator.ObPartIdCalculator;
import com.veldevel.partition.calculator.enums.ObCollationType;
import com.veldevel.partition.calculator.enums.ObObjType;
import com.veldevel.partition.calculator.enums.ObPartFuncType;
import com.veldevel.partition.calculator.enums.ObPartLevel;
import com.veldevel.partition.calculator.model.ObReplicaType;
import com.veldevel.partition.calculator.model.ObServerAddr;
import com.veldevel.partition.calculator.model.ObServerRole;
import com.veldevel.partition.calculator.model.ObTableTypeEnum;
import com.veldevel.partition.calculator.model.PartitionLocation;
import com.veldevel.partition.calculator.model.ReplicaLocation;
import com.veldevel.partition.calculator.model.TableEntry;
import com.veldevel.partition.calculator.model.TableEntryKey;
import com.veldevel.partition.calculator.utils.CommonUtils;
import com.veldevel.partition.calculator.visitor.ObRefColumnVisitor;
import com.veldevel.partition.metadata.desc.ObHashPartDesc;
import com.veldevel.partition.metadata.desc.ObKeyPartDesc;
import com.veldevel.partition.metadata.desc.ObListPartDesc;
import com.veldevel.partition.metadata.desc.ObPartColumn;
import com.veldevel.partition.metadata.desc.ObPartDesc;
import com.veldevel.partition.metadata.desc.ObRangePartDesc;
import com.veldevel.partition.metadata.desc.ObTablePart;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless steps shared by both extractors: building the table entry and its partition rules from
 * the rows of the proxy views, and the partition id to name map.
 */
public final class TableEntryHelper {

  private static final Logger log = LoggerFactory.getLogger(TableEntryHelper.class);

  private TableEntryHelper() {
  }

  /**
   * Reads a table entry with the extractor of the key's server version: 4.0 and later, or older.
   */
  public static TableEntry queryTableEntry(Connection conn, TableEntryKey key) throws Exception {
    if (key.getServerMode().isSubsequentFrom("4.0.0.0")) {
      return new TableEntryExtractorV4().queryTableEntry(conn, key);
    }
    return new TableEntryExtractor().queryTableEntry(conn, key);
  }

  /**
   * Every row overwrites the table id, the counts, the schema version and the table type, so the
   * last row's values win. Each row with a usable address adds one replica. The method returns
   * null when no rows came back or when the entry fails isValid.
   */
  public static TableEntry extractTableEntry(ResultSet rs, TableEntryKey key) throws Exception {
    boolean hasRecord = false;
    TableEntry tableEntry = new TableEntry();
    tableEntry.setClusterName(key.getClusterName());
    tableEntry.setTenantName(key.getTenantName());
    tableEntry.setDatabaseName(key.getSchemaName());
    tableEntry.setTableName(key.getTableName());
    tableEntry.setServerMode(key.getServerMode());
    List<ReplicaLocation> replicas = new ArrayList<>(3);
    while (rs.next()) {
      hasRecord = true;
      tableEntry.setTableId(rs.getLong("table_id"));
      tableEntry.setReplicaNum(rs.getLong("replica_num"));
      tableEntry.setPartitionNum(rs.getLong("part_num"));
      tableEntry.setSchemaVersion(rs.getLong("schema_version"));
      Integer tableTypeId = rs.getInt("table_type");
      if (tableTypeId != null) {
        tableEntry.setTableType(ObTableTypeEnum.getObTableTypeEnum(tableTypeId));
      }
      String ip = rs.getString("svr_ip");
      Long port = rs.getLong("sql_port");
      // A row without a usable address still counts as a record, but it adds no replica.
      ObServerAddr serverAddr = buildServerAddr(ip, port);
      if (serverAddr != null) {
        ReplicaLocation replica = new ReplicaLocation();
        replica.setAddr(serverAddr);
        replica.setRole(ObServerRole.getRole(rs.getInt("role")));
        replica.setReplicaType(ObReplicaType.getObReplicaType(rs.getInt("spare1")));
        // continue skips only the add, so one bad replica row does not stop the loop.
        if (!replica.isValid()) {
          log.warn("Ignore the invalid replica: {}, key: {}", replica, key);
          continue;
        }
        replicas.add(replica);
      }
    }
    // All collected replicas go into one PartitionLocation that carries the entry's schema
    // version.
    if (CollectionUtils.isNotEmpty(replicas)) {
      PartitionLocation partition = new PartitionLocation();
      partition.setReplicas(replicas);
      partition.setSchemaVersion(tableEntry.getSchemaVersion());
      tableEntry.setVirtualTableEntry(false);
      tableEntry.setReplicaNum(tableEntry.getReplicaNum());
      tableEntry.setPartitionNum(tableEntry.getPartitionNum());
      tableEntry.setPartitionLocation(partition);
      tableEntry.setSchemaVersion(tableEntry.getSchemaVersion());
    } else {
      // With no replicas, the entry is marked virtual only if rows came back. With zero rows the
      // method returns null further down anyway.
      tableEntry.setVirtualTableEntry(hasRecord);
    }

    if (!tableEntry.isValid()) {
      log.error("Invalid table entry: {} ", tableEntry);
      return null;
    }
    return hasRecord ? tableEntry : null;
  }

  /**
   * The level and both descriptors are read from the first row alone, since each row repeats those
   * columns. Every row then adds one key column to level one or level two according to
   * part_key_level. An empty result set gives an ObTablePart with no level and no descriptors.
   */
  public static ObTablePart extractTablePart(TableEntry entry, ResultSet rs, boolean subsequentV4)
      throws Exception {
    boolean isFirstRow = true;
    ObTablePart tablePart = new ObTablePart();
    while (rs.next()) {
      if (isFirstRow) {
        tablePart.setLevel(ObPartLevel.getObPartitionLevel(rs.getLong("part_level")));
        // A level-one table builds only the first descriptor, and a level-two table builds both.
        // This relies on the index order of the levels.
        if (tablePart.getLevel().getIndex() >= ObPartLevel.LEVEL_ONE.getIndex()) {
          tablePart.setPartDesc(extractPartDesc(entry, rs, ObPartLevel.LEVEL_ONE, subsequentV4));
        }
        if (tablePart.getLevel().getIndex() == ObPartLevel.LEVEL_TWO.getIndex()) {
          tablePart.setSubPartDesc(extractPartDesc(entry, rs, ObPartLevel.LEVEL_TWO, subsequentV4));
        }
        isFirstRow = false;
      }

      Long partKeyLevel = rs.getLong("part_key_level");
      if (partKeyLevel.longValue() == ObPartLevel.LEVEL_ONE.getIndex()) {
        ObPartColumn partColumn = new ObPartColumn();
        partColumn.setColumnName(rs.getString("part_key_name"));
        partColumn.setColumnIndex(rs.getInt("part_key_idx"));
        int partKeyType = rs.getInt("part_key_type");
        partColumn.setObjType(ObObjType.getObObjType(partKeyType));
        // Under the type codes listed in ObDataType, 23 (char) and 44 (nchar) set the char flag,
        // and 43 (nvarchar2) sets the NString flag.
        partColumn.setCharType(partKeyType == 23 || partKeyType == 44);
        partColumn.setNStringType(partKeyType == 43);

        // On these rows spare1 carries the collation id, and the varchar flag below depends on it.
        Long collationType = rs.getLong("spare1");
        partColumn.setCollationType(ObCollationType.getObCollationType(collationType));
        partColumn.setVarcharType(partColumn.isNStringType()
            || (partKeyType == 22 && collationType != 63));
        // A non-empty part_key_extra holds an expression. Backticks and double quotes are stripped
        // and the text is parsed inside parentheses, so "`c1` + 1" becomes "(c1 + 1)". Each column
        // it references is recorded as a ref column of the same level.
        String defaultValue = rs.getString("part_key_extra");
        if (StringUtils.isNotEmpty(defaultValue)) {
          defaultValue = defaultValue.replaceAll("[`\"]", "");
          SQLExpr sqlExpr = SQLUtils.toSQLExpr("(" + defaultValue + ")");
          partColumn.setColumnExpr(sqlExpr);
          ObRefColumnVisitor refColumnVisitor = new ObRefColumnVisitor();
          sqlExpr.accept(refColumnVisitor);
          refColumnVisitor.getRefColumns().forEach(e -> tablePart.addRefPartColumn(new ObPartColumn(e)));
        }
        tablePart.addPartColumn(partColumn);
      }
      // Same handling for level-two key columns. A part_key_level that is neither one nor two adds
      // no column.
      if (partKeyLevel.longValue() == ObPartLevel.LEVEL_TWO.getIndex()) {
        ObPartColumn subPartColumn = new ObPartColumn();
        subPartColumn.setColumnName(rs.getString("part_key_name"));
        subPartColumn.setColumnIndex(rs.getInt("part_key_idx"));
        int partKeyType = rs.getInt("part_key_type");
        subPartColumn.setObjType(ObObjType.getObObjType(partKeyType));
        subPartColumn.setCharType(partKeyType == 23 || partKeyType == 44);
        subPartColumn.setNStringType(partKeyType == 43);
        Long collationType = rs.getLong("spare1");
        subPartColumn.setCollationType(ObCollationType.getObCollationType(collationType));
        subPartColumn.setVarcharType(subPartColumn.isNStringType()
            || (partKeyType == 22 && collationType != 63));
        String defaultValue = rs.getString("part_key_extra");
        if (StringUtils.isNotEmpty(defaultValue)) {
          defaultValue = defaultValue.replaceAll("[`\"]", "");
          SQLExpr sqlExpr = SQLUtils.toSQLExpr("(" + defaultValue + ")");
          subPartColumn.setColumnExpr(sqlExpr);
          ObRefColumnVisitor refColumnVisitor = new ObRefColumnVisitor();
          sqlExpr.accept(refColumnVisitor);
          refColumnVisitor.getRefColumns().forEach(e -> tablePart.addRefSubPartColumn(new ObPartColumn(e)));
        }
        tablePart.addSubPartColumn(subPartColumn);
      }
    }
    // Columns are attached only after the loop, because they come from every row, not only the
    // first.
    ObPartDesc partDesc = tablePart.getPartDesc();
    if (partDesc != null) {
      setPartDescProperty(partDesc, tablePart.getPartColumns());
    }
    ObPartDesc subPartDesc = tablePart.getSubPartDesc();
    if (subPartDesc != null) {
      setPartDescProperty(subPartDesc, tablePart.getSubPartColumns());
    }
    return tablePart;
  }

  /**
   * Returns one object type per column, in column order. A null or empty list gives an empty list.
   */
  private static List<ObObjType> parseListPartTypes(List<ObPartColumn> partColumns) {
    if (CollectionUtils.isEmpty(partColumns)) {
      return Lists.newArrayList();
    }
    return partColumns.stream().map(c -> c.getObjType()).collect(Collectors.toList());
  }

  private static void setPartDescProperty(ObPartDesc partDesc, List<ObPartColumn> partColumns) {
    if (partDesc == null || partColumns == null) {
      return;
    }
    // The function kind decides what each descriptor gets. Key descriptors always get the columns,
    // and hash descriptors get them only if they have none yet. List descriptors get the column
    // types. Range descriptors get nothing here, since their types come from part_range_type. The
    // casts rely on extractPartDesc having built the matching subclass.
    ObPartFuncType obPartFuncType = partDesc.getPartFuncType();
    // 当分区类型没有 part_expr 时添加 part_key 名称
    if (obPartFuncType.isKeyPart()) {
      String partExpr = partDesc.getPartExpr();
      if (StringUtils.isBlank(partExpr)) {
        // For key columns c1 and c2, the expression becomes "c1,c2".
        partDesc.setPartExpr(
            partColumns.stream().map(c -> c.getColumnName()).collect(Collectors.joining(",")));
      }
      ((ObKeyPartDesc) partDesc).setPartColumns(partColumns);
    } else if (obPartFuncType.isHashPart()) {
      ObHashPartDesc hashPartDesc = (ObHashPartDesc) partDesc;
      if (CollectionUtils.isEmpty(hashPartDesc.getPartColumns())) {
        hashPartDesc.setPartColumns(partColumns);
      }
    } else if (obPartFuncType.isListPart()) {
      ((ObListPartDesc) partDesc).setTypes(parseListPartTypes(partColumns));
    }
  }

  /**
   * Reads one level's descriptor from the current row, with the column names prefixed by "sub_"
   * for level two. The type id is decoded by the numbering of the server version, and quotes are
   * removed from the partition expression.
   */
  private static ObPartDesc extractPartDesc(
      TableEntry entry, ResultSet rs, ObPartLevel level, boolean subsequentV4) throws Exception {
    String tableName = entry.getTableName();
    String partLevelPrefix = level == ObPartLevel.LEVEL_TWO ? "sub_" : "";
    ObPartFuncType partType = ObPartFuncType.getObPartFuncType(rs.getLong(partLevelPrefix + "part_type"), subsequentV4);
    String partExpr = rs.getString(partLevelPrefix + "part_expr").replaceAll("[\"`]", "");

    if (partType.isRangePart()) {
      ObRangePartDesc rangePartDesc = new ObRangePartDesc(subsequentV4);
      rangePartDesc.setTableName(tableName);
      rangePartDesc.setPartExpr(partExpr);
      rangePartDesc.setPartFuncType(partType);
      String rangeType = rs.getString(partLevelPrefix + "part_range_type");
      // part_range_type is a comma list of type codes, so "4, 22" gives two object types after
      // trimming each code.
      rangePartDesc.setTypes(
          Arrays.stream(rangeType.split(","))
              .map(t -> ObObjType.getObObjType(Integer.valueOf(t.trim())))
              .collect(Collectors.toList()));
      return rangePartDesc;
    } else if (partType.isHashPart()) {
      ObHashPartDesc hashPartDesc = new ObHashPartDesc(entry.getServerMode(), subsequentV4);
      hashPartDesc.setTableName(tableName);
      hashPartDesc.setPartExpr(partExpr);
      hashPartDesc.setPartFuncType(partType);
      // On 4.x the subpartition count is not read from sub_part_num. Level one, and every level
      // before 4.x, reads it.
      if (!subsequentV4 || StringUtils.isEmpty(partLevelPrefix)) {
        hashPartDesc.setPartNum(rs.getInt(partLevelPrefix + "part_num"));
      }
      hashPartDesc.setPartSpace(rs.getInt(partLevelPrefix + "part_space"));
      // The default names p0 to p(n-1) come from the part number as set at this point.
      hashPartDesc.setPartNameIdMap(buildDefaultPartNameIdMap(hashPartDesc.getPartNum()));
      return hashPartDesc;
    } else if (partType.isKeyPart()) {
      ObKeyPartDesc keyPartDesc = new ObKeyPartDesc(entry.getServerMode(), subsequentV4);
      keyPartDesc.setTableName(tableName);
      keyPartDesc.setPartExpr(partExpr);
      keyPartDesc.setPartFuncType(partType);
      if (!subsequentV4 || StringUtils.isEmpty(partLevelPrefix)) {
        keyPartDesc.setPartNum(rs.getInt(partLevelPrefix + "part_num"));
      }
      keyPartDesc.setPartSpace(rs.getInt(partLevelPrefix + "part_space"));
      keyPartDesc.setPartNameIdMap(buildDefaultPartNameIdMap(keyPartDesc.getPartNum()));
      return keyPartDesc;
    } else if (partType.isListPart()) {
      ObListPartDesc listPartDesc = new ObListPartDesc(subsequentV4);
      listPartDesc.setTableName(tableName);
      listPartDesc.setPartExpr(partExpr);
      listPartDesc.setPartFuncType(partType);
      // List descriptors get no part number and no default name map here.
      return listPartDesc;
    } else {
      // An unsupported type is logged and gives null, so extractTablePart stores a null descriptor
      // and skips attaching its columns.
      log.error(
          "Unsupported {}part type: {}", level == ObPartLevel.LEVEL_TWO ? "sub " : "", partType);
    }
    return null;
  }

  /**
   * Only a valid IP with a positive port gives an address. A virtual address is logged at info and
   * any other bad one at error, and both return null.
   */
  private static ObServerAddr buildServerAddr(String ip, Long port) {
    if (CommonUtils.isIpValid(ip) && port > 0) {
      return new ObServerAddr(ip, port);
    } else if (CommonUtils.isVirtualAddr(ip, port)) {
      log.info("Invalid observer address: [{}:{}] was found", ip, port);
    } else {
      log.error("Invalid observer address: [{}:{}] was found", ip, port);
    }
    return null;
  }

  /**
   * Maps names to ids in order, so 3 gives {p0=0, p1=1, p2=2} and 0 gives an empty map. A negative
   * count makes limit throw IllegalArgumentException.
   */
  private static Map<String, Long> buildDefaultPartNameIdMap(int partNum) {
    return Stream.iterate(0L, i -> i + 1)
        .limit(partNum)
        .collect(Collectors.toMap(i -> "p" + i, i -> i, (k1, k2) -> k2));
  }

  /**
   * 构建 partIdNameMap 以便通过 partition ID 能够很方便地找到 partition 的名字
   */
  public static Map<Long, Set<String>> buildPartIdNameMap(TableEntry tableEntry, boolean isSubsequentV4) {
    // 单表
    if (tableEntry.isNonPartitionTable()) {
      // A non-partitioned table has the single id 0, named by the empty string.
      Map<Long, Set<String>> partitionMap = new HashMap<>(1);
      partitionMap.put(0L, Sets.newHashSet(""));
      return partitionMap;
    }

    String table = tableEntry.getTableName();
    ObTablePart tablePart = tableEntry.getTablePart();
    ObPartDesc partDesc = tablePart.getPartDesc();
    // Without a first-level descriptor, the same single-id fallback is returned and an error is
    // logged.
    if (partDesc == null) {
      Map<Long, Set<String>> partitionMap = new HashMap<>(1);
      partitionMap.put(0L, Sets.newHashSet(""));
      log.error(
          "The partition desc is null for table: \"{}\", please check it now....", table);
      return partitionMap;
    }
    Map<Long, Set<String>> partIdNameMap = new HashMap<>();
    Map<String, Long> partNameIdMap = partDesc.getPartNameIdMap();
    if (!tablePart.isSubPartitioned()) { // 只有一级分区
      // On 4.x the map is keyed by the tablet id found for each part id. Parts whose id has no
      // tablet are grouped under a null key, which HashMap allows.
      if (isSubsequentV4) {
        for (Entry<String, Long> e : partNameIdMap.entrySet()) {
          Long tabletId = tablePart.getPartIdTabletIdMap().get(e.getValue());
          // getOrDefault followed by putIfAbsent creates one set per key and adds to it
          // afterwards, so names that share an id end up in the same set.
          Set<String> partNames = partIdNameMap.getOrDefault(tabletId, Sets.newHashSet());
          partNames.add(e.getKey());
          partIdNameMap.putIfAbsent(tabletId, partNames);
        }
        return partIdNameMap;
      }
      // Before 4.x the key is the part id itself.
      for (Entry<String, Long> e : partNameIdMap.entrySet()) {
        Set<String> partNames = partIdNameMap.getOrDefault(e.getValue(), Sets.newHashSet());
        partNames.add(e.getKey());
        partIdNameMap.putIfAbsent(e.getValue(), partNames);
      }
      return partIdNameMap;
    }

    ObPartDesc subPartDesc = tablePart.getSubPartDesc();
    if (subPartDesc == null) { // 不应该存在此种情况
      log.error(
          "The subpartition desc is null for table: \"{}\", please check it now....", table);

      // A subpartitioned table without a subpartition descriptor gives an empty map.
      return partIdNameMap;
    }
    Map<String, Long> subPartNameIdMap = subPartDesc.getPartNameIdMap();
    // With a template, every first-level part is combined with every subpartition. The id comes
    // from generatePartId and the name joins both names with "s", so p0 and p1 give "p0sp1".
    if (tableEntry.isUseTemplate()) {
      for (Entry<String, Long> se : partNameIdMap.entrySet()) {
        for (Entry<String, Long> spe : subPartNameIdMap.entrySet()) {
          Long partId = ObPartIdCalculator.generatePartId(se.getValue(), spe.getValue());
          Set<String> partNames = partIdNameMap.getOrDefault(partId, Sets.newHashSet());
          String partName = se.getKey() + "s" + spe.getKey();
          partNames.add(partName);
          partIdNameMap.putIfAbsent(partId, partNames);
        }
      }
    } else {
      // On 4.x without a template, only the subpartition names are mapped, by the tablet id of
      // each subpartition id, and first-level names do not appear.
      if (isSubsequentV4) {
        for (Entry<String, Long> se : subPartNameIdMap.entrySet()) {
          Long tabletId = tablePart.getPartIdTabletIdMap().get(se.getValue());
          Set<String> subPartNames = partIdNameMap.getOrDefault(tabletId, Sets.newHashSet());
          subPartNames.add(se.getKey());
          partIdNameMap.putIfAbsent(tabletId, subPartNames);
        }
      } else {
        // Before 4.x without a template, each first-level part lists its own subpartition names.
        // Each name is keyed by the id combined from the part id and that name's sub id, and is
        // stored without the first-level name.
        for (Entry<String, Long> se : partNameIdMap.entrySet()) {
          List<String> subPartNames = subPartDesc.getPartIdSubNamesMap().get(se.getValue());
          for (String subPartName : subPartNames) {
            Long partId =
                ObPartIdCalculator.generatePartId(se.getValue(), subPartNameIdMap.get(subPartName));
            Set<String> partNames = partIdNameMap.getOrDefault(partId, Sets.newHashSet());
            partNames.add(subPartName);
            partIdNameMap.putIfAbsent(partId, partNames);
          }
        }
      }
    }
    return partIdNameMap;
  }
}
