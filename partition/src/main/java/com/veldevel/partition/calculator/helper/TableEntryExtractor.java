/*
 * Reads a table's routing metadata through SQL on system views in the oceanbase schema: its schema
 * row, its partition layout, and the leader address of each partition. queryTableEntry loads the
 * plain schema row first. For a partitioned table it then loads the partition-level info, which
 * creates the ObTablePart descriptors, and after that fills the first-level and sub-level
 * descriptors according to their partition function type (range, list, key or hash).
 * queryLeaderLocationMap turns a list of partition ids into leader addresses, and for a tenant
 * with one unit in its first primary zone it caches a shared leader in locationState. The boolean
 * V4 flags send each step to TableEntryExtractorV4 instead.
 */
package com.veldevel.partition.calculator.helper;

import com.alibaba.druid.pool.DruidDataSource;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.veldevel.partition.calculator.enums.ObObjType;
import com.veldevel.partition.calculator.enums.ObPartFuncTypeOld;
import com.veldevel.partition.calculator.model.ObCmpKV;
import com.veldevel.partition.calculator.model.ObReplicaType;
import com.veldevel.partition.calculator.model.ObServerAddr;
import com.veldevel.partition.calculator.model.ObServerRole;
import com.veldevel.partition.calculator.model.PartitionLocation;
import com.veldevel.partition.calculator.model.ReplicaLocation;
import com.veldevel.partition.calculator.model.TableEntry;
import com.veldevel.partition.calculator.model.TableEntryKey;
import com.veldevel.partition.metadata.desc.ObListPartDesc;
import com.veldevel.partition.metadata.desc.ObPartDesc;
import com.veldevel.partition.metadata.desc.ObPartItem;
import com.veldevel.partition.metadata.desc.ObRangePartDesc;
import com.veldevel.partition.metadata.desc.ObTablePart;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableEntryExtractor {

  private static final Logger log = LoggerFactory.getLogger(TableEntryExtractor.class);

  /**
   * Returns the partition_id 0 rows of the table, ordered by role. The three placeholders take
   * tenant, database and table name in that order, and TableEntryHelper.extractTableEntry turns
   * the rows into a TableEntry.
   */
  final String PROXY_PLAIN_SCHEMA_SQL =
      "select svr_ip, sql_port, table_id, table_type, role, part_num, replica_num, schema_version"
          + ", spare1"
          + " from oceanbase.__all_virtual_proxy_schema"
          + " where tenant_name=? and database_name=? and table_name=? and partition_id=0"
          + " order by role asc";

  /**
   * Returns one row per partition key column, grouped and ordered by key level and then key name.
   * TableEntryHelper.extractTablePart builds the ObTablePart from these rows, including the part
   * and sub-part descriptors that the later queries fill.
   */
  final String PROXY_PART_INFO_SQL =
      "select part_level, part_num, part_type, part_space, part_expr, part_range_type"
          + ", part_interval_bin, interval_start_bin, sub_part_num, sub_part_type, sub_part_space, sub_part_range_type"
          + ",def_sub_part_interval_bin,def_sub_interval_start_bin"
          + ", sub_part_expr, part_key_name, part_key_type"
          + ",part_key_idx, part_key_level, part_key_extra, spare1"
          + " from oceanbase.__all_virtual_proxy_partition_info"
          + " where table_id=? group by part_key_level,part_key_name"
          + " order by part_key_level,part_key_name";

  /**
   * The {0} slot is filled by MessageFormat with a comma-joined list of quoted partition ids
   * before the statement is prepared. The three ? placeholders pass through unchanged and are
   * bound later. Only rows with role 1 are returned.
   */
  final String PROXY_PART_LEADER_LOCATION_SQL =
      "select svr_ip, sql_port, table_id, table_type, role, partition_id, part_num, replica_num, schema_version, spare1"
          + " from oceanbase.__all_virtual_proxy_schema"
          + " where tenant_name=? and database_name=? and table_name=? and partition_id in ({0})"
          + " and role=1 order by role asc";

  /**
   * Returns one row per first-level partition with its name and high bound text. queryPartMeta
   * parses these rows as range bounds, list values or plain name/id pairs, depending on the
   * partition function type.
   */
  private final String PROXY_PARTITION_SQL =
      "select"
          + " part_id,"
          + "part_name,"
          + "high_bound_val"
          + " from oceanbase.__all_virtual_proxy_partition"
          + " where table_id=?";

  /**
   * Fallback for key or hash tables whose proxy partition rows leave the name map empty.
   * doAdaptForKeyHashPart uses the V2 view when the server mode reports 2.2 or later.
   */
  private final String PART_ADAPTIVE_SQL_V1 =
      "select part_id,part_name from oceanbase.__all_part where table_id=?";
  private final String PART_ADAPTIVE_SQL_V2 =
      "select part_id,part_name from oceanbase.__all_virtual_part where table_id=?";

  /**
   * Sub-partition rows carry both the first-level part_id and the sub_part_id. The extractors
   * treat a part_id of -1 as a template sub-partition that is shared by all first-level
   * partitions.
   */
  private final String PROXY_SUB_PARTITION_SQL =
      "select"
          + " part_id,"
          + "sub_part_id,"
          + "part_name,"
          + "high_bound_val"
          + " from oceanbase.__all_virtual_proxy_sub_partition"
          + " where table_id=?";

  /**
   * Reads only the sub-partition count. The sub-level fallback turns it into names p0 to p(n-1).
   */
  private final String SUB_PART_ADAPTIVE_SQL_V1 =
      "select sub_part_num from oceanbase.__all_table where table_id=?";
  private final String SUB_PART_ADAPTIVE_SQL_V2 =
      "select sub_part_num from oceanbase.__all_virtual_table where table_id=?";

  // 查询 unit 的个数和租户 primary_zone 是否是单值
  private final String CHECK_UNIT_PRIAMARYZONE_COUNT =
      "select count(*)"
          + " from gv$unit as a join __all_tenant as b on a.tenant_name=b.tenant_name"
          + " where a.zone=substring_index(b.primary_zone, \";\", 1) and a.tenant_name=?";

  private final String CHECK_LEADER_COUNT =
      "select count(*)"
          + " from gv$unit as a join __all_tenant as b on a.tenant_name=b.tenant_name"
          + " where a.zone=substring_index(b.primary_zone, \";\", 1) and a.tenant_name=''{0}''";

  // 副本都在一个 unit 且 primary_zone 是单值时读取此地址作为 leader 地址
  // 查询此检查前，检查前置：CHECK_UNIT_PRIAMARYZONE_COUNT 且结果为 1
  private final String CHECK_LEADER_ADDRESS =
      "select a.svr_ip, c.inner_port"
          + " from gv$unit as a join __all_server as c join __all_tenant as b"
          + " on a.svr_ip=c.svr_ip and a.svr_port=c.svr_port"
          + " and a.tenant_name=b.tenant_name where a.zone=substring_index(b.primary_zone, \";\", 1)"
          + " and a.tenant_name=?";

  // 定义了一些状态，判断租户集群是否是单 unit 且 primary_zone 为单值
  // init 为 false，leader 为空 - 未初始化
  // init 为 true，leader 为空 - 已初始化，但不满足条件
  // init 为 true，leader 不为空 - 已初始化，且满足条件
  private LocationState locationState = new LocationState(false, null);

  /**
   * Uses the pre-V4 query path.
   */
  public TableEntry queryTableEntry(DruidDataSource ds, TableEntryKey key) throws Exception {
    return queryTableEntry(ds, key, false);
  }

  public TableEntry queryTableEntry(DruidDataSource ds, TableEntryKey key, boolean isSubsequentFromV4)
      throws Exception {
    // Borrows a pooled connection and waits at most 60000 ms for it. The try block closes the
    // connection after either extractor returns or throws.
    try (Connection conn = ds.getConnection(60000)) {
      if (isSubsequentFromV4) {
        return new TableEntryExtractorV4().queryTableEntry(conn, key);
      } else {
        return queryTableEntry(conn, key);
      }
    }
  }

  /**
   * The steps must run in this order: the schema row gives the table id and tells whether the
   * table is partitioned, the part info query creates the descriptors, and only then can the
   * partition rows be parsed into them.
   */
  public TableEntry queryTableEntry(Connection conn, TableEntryKey key) throws Exception {
    // The order of these values matches the tenant, database and table placeholders of
    // PROXY_PLAIN_SCHEMA_SQL.
    Object[] args = new Object[] {key.getTenantName(), key.getSchemaName(), key.getTableName()};
    try (PreparedStatement pstmt = conn.prepareStatement(PROXY_PLAIN_SCHEMA_SQL)) {
      for (int i = 0; i < args.length; i++) pstmt.setObject(i + 1, args[i]);
      try (ResultSet rs = pstmt.executeQuery()) {
        TableEntry tableEntry = TableEntryHelper.extractTableEntry(rs, key);
        // A null entry is logged and returned as is, so callers must handle a missing table
        // themselves.
        if (tableEntry == null) {
          log.info(
              "The table entry is null, maybe the table: \"{}\" is not exists.", key.getTableName());
          return tableEntry;
        }
        if (tableEntry.isPartitionTable()) {
          // Sets the ObTablePart on the entry. The part and sub-part descriptors it creates decide
          // which of the metadata queries below run.
          queryTablePart(conn, tableEntry);
          ObTablePart tablePart = tableEntry.getTablePart();
          if (tablePart == null) {
            log.info(
                "The partition meta is null of the table: \"{}\"", key.getTableName());
            return tableEntry;
          }
          ObPartDesc partDesc = tablePart.getPartDesc();
          if (partDesc != null) {
            // Fills the first-level descriptor: bounds for range, value maps for list, and name/id
            // maps for key or hash.
            queryPartMeta(conn, tableEntry, (ObPartFuncTypeOld) partDesc.getPartFuncType());
          }
          ObPartDesc subPartDesc = tablePart.getSubPartDesc();
          if (subPartDesc != null) {
            querySubPartMeta(conn, tableEntry, (ObPartFuncTypeOld) subPartDesc.getPartFuncType());
          }
          // Built only after both levels are filled, so the map sees the names gathered at both
          // levels.
          tablePart.setPartIdNameMap(TableEntryHelper.buildPartIdNameMap(tableEntry, false));
        }
        return tableEntry;
      }
    } catch (Exception e) {
      // Any failure, including exceptions rethrown by the metadata queries, is wrapped with the
      // table name, and the original exception is kept as the cause.
      throw new SQLException(
          "Query table partition failure. table: " + key.getTableName(), e);
    }
  }

  public Map<Long, String> queryLeaderLocationMap(Connection conn, TableEntry entry, List<Long> partIds)
      throws Exception {
    // Uses the pre-V4 location queries.
    return queryLeaderLocationMap(conn, entry, partIds, false);
  }

  public Map<Long, String> queryLeaderLocationMap(
      Connection conn, TableEntry entry, List<Long> partIds, boolean subsequent4) throws Exception {
    if (CollectionUtils.isEmpty(partIds)) {
      // A null or empty list returns an empty map without touching the database or locationState.
      return new HashMap<>(0);
    }
    String table = entry.getTableName();
    // 判断该表租户的数据节点数量是否为1且主zone是单值
    if (!locationState.isInit()) {
      // The second isInit check runs inside the lock, so only one thread performs the single-unit
      // detection. The lock is the class object and is shared by all instances, even though each
      // instance holds its own locationState.
      synchronized (TableEntryExtractor.class) {
        if (!locationState.isInit()) {
          Stopwatch clock = Stopwatch.createStarted();
          // init is set only inside this branch. For a tenant that does not pass the single-unit
          // check, the count query therefore runs again on every call.
          if (isOneUnitWithNonRandomPrimaryZone(conn, entry, subsequent4)) {
            Map<Long, String> partLeaderMap =
                queryPartLocationForOneUnit(conn, entry, partIds, subsequent4);
            locationState.setInit(true);
            if (CollectionUtils.isNotEmpty(partLeaderMap.values())) {
              // The first address is cached as the tenant's leader. Later calls skip the detection
              // and reuse this value through isOneUnitWithNonRandomPrimaryZone.
              locationState.setLeader(partLeaderMap.values().iterator().next());
            }
            log.info(
                "Query the leader location \"{}\" in one unit finished. Elapsed: {}", table, clock);
            // Returns at once only when every requested id got an address. Otherwise the cached
            // leader, if one was stored, is applied to all ids just below.
            if (partLeaderMap.size() == partIds.size()) {
              return partLeaderMap;
            }
          }
        }
      }
    }
    if (locationState.isOneUnitWithNonRandomPrimaryZone()) {
      // Every id maps to the same cached leader. For example, ids [3, 7] with leader L give {3=L,
      // 7=L}.
      return partIds.stream().collect(Collectors.toMap(p -> p, p -> locationState.getLeader()));
    }

    List<List<Long>> partitionedPartitionIds = Lists.newArrayList();
    // The ids are queried in batches of at most 200 per IN list. For example, 450 ids become three
    // queries of 200, 200 and 50. Each batch passes through a HashSet, so a duplicate id inside a
    // batch is queried once.
    if (partIds.size() <= 200) {
      partitionedPartitionIds.add(Lists.newArrayList(partIds));
    } else {
      partitionedPartitionIds = Lists.partition(Lists.newArrayList(partIds), 200);
    }
    Stopwatch clock = Stopwatch.createStarted();
    Map<Long, String> partLeaderLocationMap = new HashMap<>();
    for (List<Long> partitionIds : partitionedPartitionIds) {
      Set<Long> partitionIdSet = Sets.newHashSet(partitionIds);
      partLeaderLocationMap.putAll(
          queryPartLocationForMultiUnit(conn, entry, partitionIdSet, subsequent4));
    }
    log.info("Query the leader location \"{}\" in multi unit finished. Elapsed: {}", table, clock);
    // Throws only when no batch produced any leader. Ids without a leader are simply absent from a
    // non-empty result.
    if (MapUtils.isEmpty(partLeaderLocationMap)) {
      throw new IllegalStateException(
          "The leader location of table: \"" + table + "\" is not exists.");
    }
    return partLeaderLocationMap;
  }

  /**
   * 当此租户用户信息的 primary zone 只有 1 个、 且租户 unit 也只有一个时
   * 从查询出的 unit 列表中判断是否 primary zone 中的 unit 包含所有 unit 列表；
   * 如果包含，返回其地址即为 leader 地址
   *
   * @param conn 连接
   * @param tableEntry 表条目
   * @param subsequent4 查询 v4
   * @param partIds 分区 ID
   */
  private Map<Long, String> queryPartLocationForOneUnit(
      Connection conn, TableEntry tableEntry, List<Long> partIds, boolean subsequent4) {
    if (subsequent4) {
      return new TableEntryExtractorV4().queryPartLocationForOneUnit(conn, tableEntry, partIds);
    }
    // Retries the address query until it returns at least one valid row or five attempts have been
    // used, whether those attempts came back empty or failed.
    int retryTimes = 0;
    boolean hasValidReplica = false;
    Map<Long, PartitionLocation> locationMap = new HashMap<>();
    String table = tableEntry.getTableName();
    while (!hasValidReplica && retryTimes < 5) {
      try (PreparedStatement pstmt = conn.prepareStatement(CHECK_LEADER_ADDRESS)) {
        pstmt.setString(1, tableEntry.getTenantName());
        try (ResultSet rs = pstmt.executeQuery()) {
          while (rs.next()) {
            ReplicaLocation replica = new ReplicaLocation();
            // CHECK_LEADER_ADDRESS has no role column, so each server row is marked as leader.
            // This lets the existLeader filter below accept the location.
            replica.setRole(ObServerRole.LEADER);
            replica.setReplicaType(ObReplicaType.UNKNOWN);

            // This path takes inner_port from __all_server, while the multi-unit path takes
            // sql_port from the proxy schema.
            replica.setAddr(new ObServerAddr(rs.getString("svr_ip"), rs.getLong("inner_port")));
            if (!replica.isValid()) {
              log.warn("Ignore the invalid replica: {}, table: {}, part: [{}]", replica, table, partIds);
              continue;
            }
            hasValidReplica = true;
            // Every requested id is mapped to this server. Because of putIfAbsent, the first valid
            // row wins for each id and later rows do not replace it.
            for (Long partId: partIds) {
              PartitionLocation location = new PartitionLocation();
              location.addReplica(replica);
              location.setPartId(partId);
              locationMap.putIfAbsent(partId, location);
            }
          }
          if (!hasValidReplica) {
            retryTimes += 1;
            // Backoff grows with each retry: (10..109 ms) * (2 << retryTimes), so retry 1 waits 40
            // to 436 ms and retry 4 waits 320 to 3488 ms. A failing query is retried at once and
            // also counts toward the five attempts.
            Thread.sleep((new Random().nextInt(100) + 10) * (2 << retryTimes));
          }
        }
      } catch (Exception e) {
        log.warn("Failed to get partition location. table: {}, part: [{}]", table, partIds, e);
        retryTimes += 1;
      }
    }
    if (!hasValidReplica) {
      // Reached after five attempts with no valid row. The message includes the retry count and
      // the requested ids.
      throw new IllegalStateException("No valid replicas were found after retry "
          + retryTimes + " times. table: \"" + table + "\", part: [" + partIds + "]");
    }
    if (retryTimes > 0) {
      log.info(
          "Retry {} times to get partition location. Table: {}, Part: [{}]",
          retryTimes,
          table,
          partIds);
    }
    if (MapUtils.isEmpty(locationMap)) {
      return new HashMap<>(0);
    } else {
      // Keeps the locations that report a leader, keyed by partition id. The keys are already
      // unique because locationMap is keyed by id, so the merge function never has to pick between
      // two values.
      return locationMap.values().stream()
          .filter(PartitionLocation::existLeader)
          .collect(
              Collectors.toMap(PartitionLocation::getPartId, PartitionLocation::getLeaderAddress,
                  (k1, k2) -> k2));
    }
  }

  private Map<Long, String> queryPartLocationForMultiUnit(
      Connection conn, TableEntry entry, Set<Long> partIds, boolean subsequent4) {
    if (subsequent4) {
      return new TableEntryExtractorV4().queryPartLocationForMultiUnit(conn, entry, partIds);
    }
    int retryTimes = 0;
    boolean hasValidReplica = false;

    String table = entry.getTableName();
    // For example, the ids {5, 12} become '5','12', which turns the IN clause into partition_id in
    // ('5','12').
    String args =
        partIds.stream().map(e -> "'" + e + "'").collect(Collectors.joining(","));
    String sql = MessageFormat.format(PROXY_PART_LEADER_LOCATION_SQL, args);
    Map<Long, PartitionLocation> locationMap = new HashMap<>();
    // Each attempt rebuilds the statement from the same SQL. locationMap is kept across attempts,
    // but it only gains entries on an attempt that finds a valid replica, and that attempt ends
    // the loop.
    while (!hasValidReplica && retryTimes < 5) {
      try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
        pstmt.setString(1, entry.getTenantName());
        pstmt.setString(2, entry.getDatabaseName());
        pstmt.setString(3, entry.getTableName());
        try (ResultSet rs = pstmt.executeQuery()) {
          while (rs.next()) {
            // getLong returns 0 when partition_id is SQL NULL.
            Long partId = rs.getLong("partition_id");
            ReplicaLocation replica = new ReplicaLocation();
            // The role comes from the numeric role column and the replica type from spare1. Rows
            // that these values make invalid are skipped.
            replica.setRole(ObServerRole.getRole(rs.getInt("role")));
            replica.setReplicaType(ObReplicaType.getObReplicaType(rs.getInt("spare1")));
            replica.setAddr(new ObServerAddr(rs.getString("svr_ip"), rs.getLong("sql_port")));
            if (!replica.isValid()) {
              log.warn("Ignore the invalid replica: {}, table: {}, part: [{}]", replica, table, args);
              continue;
            }
            // The first valid row for a partition creates its location, and later rows for the
            // same id add their replicas to it. The schema version stored is the one from the last
            // such row.
            PartitionLocation location = locationMap.getOrDefault(partId, new PartitionLocation());
            location.addReplica(replica);
            location.setPartId(partId);
            location.setSchemaVersion(rs.getLong("schema_version"));
            locationMap.putIfAbsent(partId, location);
            hasValidReplica = true;
          }
        }
        // Retries only when no partition at all returned a valid replica. A result that covers
        // just some of the ids is accepted without a retry.
        if (!hasValidReplica) {
          retryTimes += 1;
          // Same backoff as the one-unit path: random 10..109 ms times 2 << retryTimes, about 4x
          // the base on the first retry. An exception thrown by the query also counts as an
          // attempt, without the sleep.
          Thread.sleep((new Random().nextInt(100) + 10) * (2 << retryTimes));
        }
      } catch (Exception e) {
        log.warn("Query leader location failed. table: {}, part: [{}]", table, args, e);
        retryTimes += 1;
      }
    }
    if (!hasValidReplica) {
      throw new IllegalStateException("No valid replicas were found after retry "
          + retryTimes + " times. table: \"" + table + "\", part: [" + args + "]");
    }
    if (retryTimes > 0) {
      log.info(
          "Retry {} times to get partition location. Table: {}, Part: [{}]",
          retryTimes,
          table,
          args);
    }
    if (MapUtils.isEmpty(locationMap)) {
      return new HashMap<>(0);
    } else {
      // Partitions whose replicas include no leader are dropped, so the map can have fewer keys
      // than partIds.
      return locationMap.values().stream()
          .filter(PartitionLocation::existLeader)
          .collect(
              Collectors.toMap(PartitionLocation::getPartId, PartitionLocation::getLeaderAddress,
                  (k1, k2) -> k2));
    }
  }

  private boolean isOneUnitWithNonRandomPrimaryZone(
      Connection conn, TableEntry entry, boolean subsequent4) throws Exception {
    // In V4 mode the check is done by TableEntryExtractorV4, with the tenant's Oracle-mode flag
    // passed in.
    if (subsequent4) {
      boolean isOracle = entry.getServerMode().isOracleMode();
      return new TableEntryExtractorV4().isOneUnitWithNonRandomPrimaryZone(conn, isOracle);
    }
    String tenant = entry.getTenantName();
    // Counts the tenant's units in the first zone of primary_zone, which is the text before the
    // first ';'.
    try (PreparedStatement ps = conn.prepareStatement(CHECK_UNIT_PRIAMARYZONE_COUNT)) {
      ps.setString(1, tenant);
      try (ResultSet rs = ps.executeQuery()) {
        // False when the query returns no row or the count is not 1. For example, three units in
        // that zone give false.
        return rs.next() && rs.getInt(1) == 1;
      }
    }
  }

  void queryTablePart(Connection conn, TableEntry entry) throws Exception {
    try (PreparedStatement pstmt = conn.prepareStatement(PROXY_PART_INFO_SQL)) {
      // The table id comes from the schema row, so this runs only after extractTableEntry has
      // succeeded.
      pstmt.setLong(1, entry.getTableId());
      try (ResultSet rs = pstmt.executeQuery()) {
        entry.setTablePart(TableEntryHelper.extractTablePart(entry, rs, false));
      }
    }
  }

  /**
   * @param conn connection
   * @param entry table entry
   * @param partType partition type
   */
  private void queryPartMeta(Connection conn, TableEntry entry, ObPartFuncTypeOld partType)
      throws Exception {
    // The same partition rows serve every type. partType only decides how high_bound_val is read.
    try (PreparedStatement pstmt = conn.prepareStatement(PROXY_PARTITION_SQL)) {
      pstmt.setLong(1, entry.getTableId());
      try (ResultSet rs = pstmt.executeQuery()) {
        if (partType.isRangePart()) {
          // Range rows become bounds sorted by their parsed high values and stored on the
          // ObRangePartDesc.
          List<ObCmpKV<ObPartItem, Long>> bounds = extractRangePart(rs, entry);
          ((ObRangePartDesc) entry.getTablePart().getPartDesc()).setBounds(bounds);
          if (bounds == null) {
            log.error("Failed to get range partition. Table: {}", entry.getTableName());
          }
        } else if (partType.isListPart()) {
          // List rows become a map from each listed value to its partition id, stored on the
          // ObListPartDesc.
          Map<ObPartItem, Long> maps = extractListPart(rs, entry);
          ((ObListPartDesc) entry.getTablePart().getPartDesc()).setMaps(maps);
          if (maps == null) {
            log.error("Failed to get list partition. Table: {}", entry.getTableName());
          }
        } else if (partType.isKeyPart() || partType.isHashPart()) {
          // Key and hash tables need no bounds, so only the name/id maps are filled.
          extractKeyHashPart(rs, entry);
          ObPartDesc partDesc = entry.getTablePart().getPartDesc();
          // An empty name map means the proxy view returned no rows for this table. The map is
          // then rebuilt from __all_part or __all_virtual_part.
          if (MapUtils.isEmpty(partDesc.getPartNameIdMap())) {
            doAdaptForKeyHashPart(conn, entry, false);
            log.warn("Adapte to table: \"{}\" as the part name id map is empty", entry.getTableName());
          }
        } else {
          log.warn("Unknown partition type: {}", partType);
        }
      }
    } catch (Exception e) {
      // Metadata failures are logged and passed on to the caller.
      log.warn("Failed to query partition metadata, Table Entry: {}", entry, e);
      // The exception is rethrown after logging, and queryTableEntry wraps it with the table name.
      throw e;
    }
  }

  /**
   * Sub-level counterpart of queryPartMeta. It reads the sub-partition rows and fills the sub-part
   * descriptor.
   */
  private void querySubPartMeta(Connection conn, TableEntry entry, ObPartFuncTypeOld subPartType)
      throws Exception {
    try (PreparedStatement pstmt = conn.prepareStatement(PROXY_SUB_PARTITION_SQL)) {
      pstmt.setLong(1, entry.getTableId());
      try {
        try (ResultSet rs = pstmt.executeQuery()) {
          if (subPartType.isRangePart()) {
            List<ObCmpKV<ObPartItem, Long>> bounds = extractRangeSubPart(rs, entry);
            ((ObRangePartDesc) entry.getTablePart().getSubPartDesc()).setBounds(bounds);
            if (bounds == null) {
              log.error("Failed to get range subpartition. Table: {}", entry.getTableName());
            }
          } else if (subPartType.isListPart()) {
            Map<ObPartItem, Long> maps = extractListSubPart(rs, entry);
            ((ObListPartDesc) entry.getTablePart().getSubPartDesc()).setMaps(maps);
            if (maps == null) {
              log.error("Failed to get list subpartition. Table: {}", entry.getTableName());
            }
          } else if (subPartType.isKeyPart() || subPartType.isHashPart()) {
            extractKeyHashSubPart(rs, entry);
            ObPartDesc subPartDesc = entry.getTablePart().getSubPartDesc();
            if (MapUtils.isEmpty(subPartDesc.getPartNameIdMap())) {
              // An empty sub-level name map is treated as a template layout before the count-based
              // names are generated.
              entry.setUseTemplate(true);
              doAdaptForKeyHashPart(conn, entry, true);
              log.warn("Adapte to table: \"{}\" as the sub part name id map is empty", entry.getTableName());
            }
          } else {
            log.warn("Unknown sub partition type: {}", subPartType);
          }
        }
      } catch (Exception e) {
        log.error("Failed to get sub partition. Table: {}", entry.getTableName(), e);
        // The exception is rethrown after logging, and queryTableEntry wraps it with the table
        // name.
        throw e;
      }
    }
  }

  private List<PartitionLocation> queryPartLocations(Connection conn, TableEntryKey key, String ids) {
    int retryTimes = 0;
    boolean hasValidReplica = false;
    String table = key.getTableName();
    String sql = MessageFormat.format(PROXY_PART_LEADER_LOCATION_SQL, ids);
    List<PartitionLocation> partitionLocations = new ArrayList<>();
    while (!hasValidReplica && retryTimes < 5) {
      try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
        pstmt.setString(1, key.getTenantName());
        pstmt.setString(2, key.getSchemaName());
        pstmt.setString(3, table);
        try (ResultSet rs = pstmt.executeQuery()) {
          Map<Long, PartitionLocation> locationMap = new HashMap<>();
          while (rs.next()) {
            Long partId = rs.getLong("partition_id");
            PartitionLocation partitionLocation = locationMap.getOrDefault(partId, new PartitionLocation());
            ReplicaLocation replica = new ReplicaLocation();
            replica.setRole(ObServerRole.getRole(rs.getInt("role")));
            replica.setReplicaType(ObReplicaType.getObReplicaType(rs.getInt("spare1")));
            replica.setAddr(new ObServerAddr(rs.getString("svr_ip"), rs.getLong("sql_port")));
            if (!replica.isValid()) {
              log.warn("Ignore the invalid replica: {}, table: {}, part: {}", replica, table, partId);
              continue;
            }
            hasValidReplica = true;
            partitionLocation.addReplica(replica);
            partitionLocation.setPartId(partId);
            partitionLocation.setSchemaVersion(rs.getLong("schema_version"));
            locationMap.putIfAbsent(partId, partitionLocation);
          }
          partitionLocations.addAll(locationMap.values());
          retryTimes += 1;
          Thread.sleep((new Random().nextInt(100) + 10) * (2 << retryTimes));
        }
      } catch (Exception e) {
        log.warn("Failed to get partition location. table: {}, part: [{}]", table, ids, e);
        retryTimes += 1;
      }
    }
    if (!hasValidReplica) {
      throw new IllegalStateException("No valid replicas were found after retry "
          + retryTimes + " times. table: \"" + key.getTableName() + "\", part: [" + ids + "]");
    }
    if (retryTimes > 0) {
      log.debug(
          "Retry {} times to get partition location. Table: {}, Part: [{}]",
          retryTimes,
          table,
          ids);
    }
    return partitionLocations;
  }

  /**
   * @param rs query result
   * @param entry table entry
   */
  private void extractKeyHashPart(ResultSet rs, TableEntry entry) throws Exception {
    // Parses first-level rows, which are keyed by the part_id column.
    extractKeyHashPart(rs, entry, false);
  }

  /**
   * @param rs query result
   * @param entry table entry
   */
  private Map<ObPartItem, Long> extractListPart(ResultSet rs, TableEntry entry) throws Exception {
    return extractListPart(rs, entry, false);
  }

  /**
   * @param rs query result
   * @param entry table entry
   */
  List<ObCmpKV<ObPartItem, Long>> extractRangePart(ResultSet rs, TableEntry entry) throws Exception {
    return extractRangePart(rs, entry, false);
  }

  /**
   * @param rs query result
   * @param entry table entry
   */
  private Map<ObPartItem, Long> extractListSubPart(ResultSet rs, TableEntry entry) throws Exception {
    // Parses sub-level rows, which take their ids from sub_part_id.
    return extractListPart(rs, entry, true);
  }

  /**
   * @param rs query result
   * @param entry table entry
   */
  private List<ObCmpKV<ObPartItem, Long>> extractRangeSubPart(ResultSet rs, TableEntry entry)
      throws Exception {
    return extractRangePart(rs, entry, true);
  }

  /**
   * @param rs query result
   * @param entry table entry
   */
  private void extractKeyHashSubPart(ResultSet rs, TableEntry entry) throws Exception {
    extractKeyHashPart(rs, entry, true);
  }

  /**
   * @param rs query result
   * @param entry table entry
   * @param isSubPart sub partition
   */
  private Map<ObPartItem, Long> extractListPart(ResultSet rs, TableEntry entry, boolean isSubPart)
      throws Exception {
    ObTablePart tablePart = entry.getTablePart();
    // The partition id comes from fieldName, while firstPartId is always read from part_id. At the
    // first level the two values are the same.
    String fieldName = isSubPart ? "sub_part_id" : "part_id";
    ObPartDesc partDesc = isSubPart ? tablePart.getSubPartDesc() : tablePart.getPartDesc();
    Map<ObPartItem, Long> maps = new LinkedHashMap<>();
    // 在列表分区中同时设置分区名称和 ID 映射关系以及一级分区和二级分区的关系
    Map<String, Long> partNameIdMap = new LinkedHashMap<>();
    Map<Long, List<String>> partIdSubNamesMap = new java.util.HashMap<>();
    // The number of key column types decides below whether commas separate values or belong to one
    // multi-column value.
    List<ObObjType> types = ((ObListPartDesc) partDesc).getTypes();
    while (rs.next()) {
      Long firstPartId = rs.getLong("part_id");
      Map<ObPartItem, Long> subMap = null;
      if (isSubPart) {
        // A first-level id of -1 marks a template sub-partition. The flag is set again on every
        // row, so the last row's value is the one kept on the entry and the descriptor.
        boolean useTemplate = firstPartId == -1;
        entry.setUseTemplate(useTemplate);
        partDesc.setUseTemplate(useTemplate);
        // In the non-template case, values go into the existing sub map of this first-level
        // partition, or into a new one for its first row.
        subMap =
            useTemplate
                ? subMap
                : ((ObListPartDesc) partDesc)
                    .getSubMaps()
                    .getOrDefault(firstPartId, new HashMap<>());
      }
      String highBoundVal = rs.getString("high_bound_val");
      // 去掉 highBoundVal 首尾的空白和外层括号
      highBoundVal = highBoundVal == null ? "" : highBoundVal.trim();
      // An empty bound only logs a warning, and parsing continues with the empty text.
      if (highBoundVal.length() < 1) {
        log.warn("Bad high_bound_val: [{}], table: {}", highBoundVal, entry.getTableName());
      }
      // For example, (1,2) becomes 1,2. Parentheses inside the text are left as they are.
      if (highBoundVal.startsWith("(") && highBoundVal.endsWith(")")) {
        highBoundVal = highBoundVal.substring(1, highBoundVal.length() - 1);
      }
      String[] highBoundArray = null;
      // For example, (1,'a'),(2,'b') is stripped to 1,'a'),(2,'b' and then split into the two
      // multi-column values 1,'a' and 2,'b'. With one key column, 1,2,3 splits into three values.
      // With several key columns and no ),( the whole text stays one value.
      if (highBoundVal.contains("),(")) {
        highBoundArray = highBoundVal.split("\\),\\(");
      } else {
        if (types.size() == 1) {
          highBoundArray = highBoundVal.split(",");
        } else {
          highBoundArray = new String[] {highBoundVal};
        }
      }
      Long partId = rs.getLong(fieldName);
      // A value written as default (in any case) keeps DEFAULT_PART_ITEM. Every other value is
      // parsed against the key types.
      ObPartItem key = ObPartDesc.DEFAULT_PART_ITEM;
      for (String highBound : highBoundArray) {
        // All values of one row share the row's part_name, so each of them maps that name to the
        // same id.
        String partName = rs.getString("part_name");
        if (!"default".equalsIgnoreCase(highBound)) {
          key = ObPartItem.getObPartItem(types, highBound);
        }
        // Non-template rows record the name under their first-level partition and tag the item
        // with that partition's id, so the same value can belong to different first-level
        // partitions.
        if (!entry.isUseTemplate()) {
          List<String> subPartNames =
              partIdSubNamesMap.getOrDefault(firstPartId, new java.util.ArrayList<>());
          subPartNames.add(partName);
          partIdSubNamesMap.putIfAbsent(firstPartId, subPartNames);
          key.setFirstPartId(firstPartId);
          if (subMap != null) {
            subMap.put(key, partId);
          }
        }
        // The LinkedHashMaps keep the row order. A repeated value or name keeps its first
        // position, but the id from the last row that used it.
        maps.put(key, partId);
        partNameIdMap.put(partName, partId);
      }
      ((ObListPartDesc) partDesc).getSubMaps().putIfAbsent(firstPartId, subMap);
    }
    partDesc.setPartNameIdMap(partNameIdMap);
    partDesc.setPartIdSubNamesMap(partIdSubNamesMap);
    return maps;
  }

  /**
   * @param rs result
   * @param entry table entry
   * @param isSubPart sub partition
   */
  private List<ObCmpKV<ObPartItem, Long>> extractRangePart(
      ResultSet rs, TableEntry entry, boolean isSubPart) throws Exception {
    ObTablePart tablePart = entry.getTablePart();
    String fieldName = isSubPart ? "sub_part_id" : "part_id";
    ObPartDesc partDesc = isSubPart ? tablePart.getSubPartDesc() : tablePart.getPartDesc();
    Map<String, Long> partNameIdMap = new HashMap<>();
    Map<Long, List<String>> partIdSubNamesMap = new HashMap<>();
    List<ObCmpKV<ObPartItem, Long>> bounds = new ArrayList<>();
    List<ObObjType> types = ((ObRangePartDesc) partDesc).getTypes();
    while (rs.next()) {
      // firstPartId comes from part_id and the partition id from fieldName. Each row gives exactly
      // one bound, parsed from high_bound_val against the key types.
      Long firstPartId = rs.getLong("part_id");
      Long partId = rs.getLong(fieldName);
      String partName = rs.getString("part_name");
      ObPartItem item = ObPartItem.getObPartItem(types, rs.getString("high_bound_val"));
      if (isSubPart) {
        boolean useTemplate = firstPartId == -1;
        entry.setUseTemplate(useTemplate);
        partDesc.setUseTemplate(useTemplate);
        item.setFirstPartId(firstPartId);
        if (!entry.isUseTemplate()) {
          List<String> subPartNames =
              partIdSubNamesMap.getOrDefault(firstPartId, new java.util.ArrayList<>());
          subPartNames.add(partName);
          partIdSubNamesMap.putIfAbsent(firstPartId, subPartNames);

          // Non-template sub-partitions also keep a bound list per first-level partition, which is
          // created on the first row for that partition.
          List<ObCmpKV<ObPartItem, Long>> subList =
              ((ObRangePartDesc) partDesc)
                  .getSubBoundsMap()
                  .getOrDefault(firstPartId, new ArrayList<>());
          subList.add(new ObCmpKV<>(item, partId));
          ((ObRangePartDesc) partDesc).getSubBoundsMap().putIfAbsent(firstPartId, subList);
        }
      }
      // A repeated name keeps the id from the last row that used it.
      partNameIdMap.put(partName, partId);
      bounds.add(new ObCmpKV<>(item, partId));
    }

    partDesc.setPartNameIdMap(partNameIdMap);
    partDesc.setPartIdSubNamesMap(partIdSubNamesMap);

    // Non-template sub-levels sort each first-level partition's list. In that case the returned
    // flat bounds list stays in row order. Every other case sorts the flat list. Both sorts use
    // the natural ordering of ObCmpKV.
    if (isSubPart && !entry.isUseTemplate()) {
      Map<Long, List<ObCmpKV<ObPartItem, Long>>> sortedMap =
          ((ObRangePartDesc) partDesc).getSubBoundsMap();
      for (Long firstPartId : sortedMap.keySet()) {
        Collections.sort(sortedMap.get(firstPartId));
      }
      ((ObRangePartDesc) partDesc).setSubBoundsMap(sortedMap);
    } else {
      Collections.sort(bounds);
    }
    return bounds;
  }

  /**
   * @param rs result
   * @param entry table entry
   * @param isSubPart sub partition
   */
  private void extractKeyHashPart(ResultSet rs, TableEntry entry, boolean isSubPart)
      throws Exception {
    ObTablePart tablePart = entry.getTablePart();
    String fieldName = isSubPart ? "sub_part_id" : "part_id";
    ObPartDesc partDesc = isSubPart ? tablePart.getSubPartDesc() : tablePart.getPartDesc();
    Map<String, Long> partNameIdMap = new HashMap<>();
    Map<Long, List<String>> partIdSubNamesMap = new HashMap<>();
    // Key and hash rows only supply names and ids. There are no values to parse.
    while (rs.next()) {
      Long firstPartId = rs.getLong("part_id");
      if (isSubPart) {
        // As in the other extractors, a part_id of -1 switches the entry and the descriptor to
        // template mode. The last row decides the final value.
        boolean useTemplate = firstPartId == -1;
        entry.setUseTemplate(useTemplate);
        partDesc.setUseTemplate(useTemplate);
      }
      Long partId = rs.getLong(fieldName);
      String partName = rs.getString("part_name");
      partNameIdMap.put(partName, partId);
      // Template rows share one set of sub-partitions, so they are not grouped under a first-level
      // id.
      if (!entry.isUseTemplate()) {
        // 一级分区到二级分区的映射关系
        List<String> subPartNames =
            partIdSubNamesMap.getOrDefault(firstPartId, new java.util.ArrayList<>());
        subPartNames.add(partName);
        partIdSubNamesMap.putIfAbsent(firstPartId, subPartNames);
      }
    }
    partDesc.setPartNameIdMap(partNameIdMap);
    partDesc.setPartIdSubNamesMap(partIdSubNamesMap);
  }

  private void doAdaptForKeyHashPart(Connection conn, TableEntry entry, boolean isSubPart) throws Exception {
    String sql = null;
    // Servers from 2.2 onward are read through the __all_virtual views, and older ones through the
    // __all tables.
    boolean isObserver22 = entry.getServerMode().isSubsequentFrom("2.2");
    if (isSubPart) {
      Map<String, Long> partNameIdMap = new HashMap<>();
      sql = isObserver22 ? SUB_PART_ADAPTIVE_SQL_V2 : SUB_PART_ADAPTIVE_SQL_V1;
      try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
        pstmt.setLong(1, entry.getTableId());
        try (ResultSet rs = pstmt.executeQuery()) {
          while (rs.next()) {
            // For example, a sub_part_num of 3 yields p0=0, p1=1 and p2=2. A count of 0 adds
            // nothing, and several rows merge into the same map.
            int subPartNum = rs.getInt("sub_part_num");
            for (int i = 0; i < subPartNum; i++) {
              partNameIdMap.put("p" + i, (long) i);
            }
          }
        }
      }
      // Replaces the sub-level name map with the generated names. When the query returns no rows,
      // the map is empty.
      entry.getTablePart().getSubPartDesc().setPartNameIdMap(partNameIdMap);
    } else {
      sql = isObserver22 ? PART_ADAPTIVE_SQL_V2 : PART_ADAPTIVE_SQL_V1;
      try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
        pstmt.setLong(1, entry.getTableId());
        try (ResultSet rs = pstmt.executeQuery()) {
          // Reuses the key/hash extractor because the fallback query returns the same part_id and
          // part_name columns. Its rows replace the first-level name map.
          extractKeyHashPart(rs, entry, isSubPart);
        }
      }
    }
  }

  /**
   * Per-instance cache of the single-unit check. Lombok generates the getters, the setters and the
   * (init, leader) constructor.
   */
  @Data
  @AllArgsConstructor
  class LocationState {
    // 检查是否初始化
    private boolean init;
    private String leader;

    public boolean isOneUnitWithNonRandomPrimaryZone() {
      // True only when the check has run and left a non-blank leader. An initialized state with a
      // blank leader falls through to the multi-unit queries.
      return init && StringUtils.isNotBlank(leader);
    }
  }
}
