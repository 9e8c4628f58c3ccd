/*
 * Reads a table's routing metadata from the server's proxy virtual views over JDBC and turns it
 * into a TableEntry with partition descriptors and leader addresses. queryTableEntry is the entry
 * point: it loads the table-level schema row and, for partitioned tables, runs queryTablePart
 * first, because queryPartMeta and querySubPartMeta cast and fill the descriptors that step
 * creates. Each query picks an Oracle-mode or MySQL-mode SQL variant from the entry's or key's
 * server mode. The extract helpers write into maps held by the entry's ObTablePart, and
 * first-level and sub-partition passes add to the same partIdTabletIdMap. Leader lookup is
 * separate: queryPartLocationForOneUnit gives every requested id the one leader listed, while
 * queryPartLocationForMultiUnit reads leaders per tablet, both with bounded retries.
 */
package com.veldevel.partition.calculator.helper;

import com.alibaba.druid.DbType;
import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.expr.SQLListExpr;
import com.veldevel.partition.calculator.enums.ObObjType;
import com.veldevel.partition.calculator.enums.ObPartFuncTypeV4;
import com.veldevel.partition.calculator.model.ObCmpKV;
import com.veldevel.partition.calculator.model.ObReplicaType;
import com.veldevel.partition.calculator.model.ObServerAddr;
import com.veldevel.partition.calculator.model.ObServerRole;
import com.veldevel.partition.calculator.model.PartitionLocation;
import com.veldevel.partition.calculator.model.ReplicaLocation;
import com.veldevel.partition.calculator.model.TableEntry;
import com.veldevel.partition.calculator.model.TableEntryKey;
import com.veldevel.partition.calculator.visitor.ObPartEvalVisitor;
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
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extractor, which extract meta information from OceanBase
 */
public class TableEntryExtractorV4 {

    private static final Logger log = LoggerFactory.getLogger(TableEntryExtractorV4.class);

    /**
     * Binds tenant name then table id. Rows come ordered by part_key_level and then part_key_name,
     * so key columns of one level arrive together; the MySQL variant differs only in the
     * schema-qualified view name.
     */
    static final String PROXY_PART_INFO_SQL_ORACLE = "select part_level," +
            "part_num,part_type,part_space,part_expr,part_range_type," +
            "part_interval_bin,interval_start_bin,sub_part_type," +
            "sub_part_space,sub_part_range_type,def_sub_part_interval_bin," +
            "def_sub_interval_start_bin,sub_part_expr,part_key_name," +
            "part_key_type,part_key_idx," +
            "part_key_level,part_key_extra,spare1 from SYS.all_virtual_proxy_partition_info " +
            "where tenant_name=? and " +
            "table_id=? order by part_key_level,part_key_name";
    private final String PROXY_PART_INFO_SQL_MYSQL =
            "select part_level,part_num,part_type,part_space,part_expr,part_range_type," +
                    "part_interval_bin,interval_start_bin,sub_part_type,sub_part_space," +
                    "sub_part_range_type,def_sub_part_interval_bin," +
                    "def_sub_interval_start_bin,sub_part_expr,part_key_name," +
                    "part_key_type,part_key_idx," +
                    "part_key_level,part_key_extra,spare1 from oceanbase.__all_virtual_proxy_partition_info " +
                    "where tenant_name=? and " +
                    "table_id=? order by part_key_level,part_key_name";

    /**
     * {0} is filled by MessageFormat with a comma-separated list of quoted tablet ids before
     * preparing; the three bound parameters are tenant, database and table name, and role=1 keeps
     * only rows with role 1.
     */
    private final String PROXY_PART_LEADER_LOCATION_SQL_ORACLE = "select svr_ip,sql_port,table_id," +
            "table_type,role,tablet_id,part_num,replica_num,schema_version,replica_type from " +
            "SYS.all_virtual_proxy_schema where tenant_name=? and database_name=? and " +
            "table_name=? and tablet_id in ({0}) and role=1 order by role asc";
    private final String PROXY_PART_LEADER_LOCATION_SQL_MYSQL =
            "select svr_ip,sql_port,table_id,table_type,role,tablet_id,part_num,replica_num," +
                    "schema_version,replica_type from " +
                    "oceanbase.__all_virtual_proxy_schema where tenant_name=? and database_name=? and " +
                    "table_name=? and tablet_id in ({0}) and role=1 order by role asc";

    /**
     * Columns part_id, tablet_id, part_name, high_bound_val and part_position are the ones the
     * extract helpers read; rows are ordered by part_id.
     */
    private final String PROXY_PARTITION_SQL_ORACLE = "select part_id,tablet_id,part_name," +
            "sub_part_num,high_bound_val,part_position " +
            "from SYS.all_virtual_proxy_partition where tenant_name=? and table_id=? order by part_id asc";
    private final String PROXY_PARTITION_SQL_MYSQL = "select part_id,tablet_id,part_name," +
            "sub_part_num,high_bound_val,part_position " +
            "from oceanbase.__all_virtual_proxy_partition where tenant_name=? and table_id=? order by part_id asc";

    /**
     * This query has no ORDER BY, so sub-partition rows reach the extract helpers in whatever
     * order the server returns them.
     */
    private final String PROXY_SUB_PARTITION_SQL_ORACLE = "select part_id,sub_part_id," +
            "sub_part_position," +
            "tablet_id,part_name,high_bound_val from SYS.all_virtual_proxy_sub_partition where tenant_name=? and " +
            "table_id=?";
    private final String PROXY_SUB_PARTITION_SQL_MYSQL = "select part_id,sub_part_id,sub_part_position," +
            "tablet_id,part_name,high_bound_val from " +
            "oceanbase.__all_virtual_proxy_sub_partition where tenant_name=? and table_id=?";

    /**
     * Counts LEADER rows in DBA_OB_LS_LOCATIONS; isOneUnitWithNonRandomPrimaryZone treats a count
     * of exactly one as a single unit.
     */
    private final String CHECK_LEADER_COUNT_ORACLE = "select count(zone) from SYS.DBA_OB_LS_LOCATIONS where role = 'LEADER'";
    private final String CHECK_LEADER_COUNT_MYSQL = "select count(zone) from oceanbase.DBA_OB_LS_LOCATIONS where role = 'LEADER'";

    /**
     * Takes no parameters and returns every leader's address; queryPartLocationForOneUnit turns
     * each valid row into a replica.
     */
    private final String CHECK_LEADER_ADDRESS_ORACLE = "select svr_ip,sql_port from SYS.DBA_OB_LS_LOCATIONS where role = 'LEADER'";
    private final String CHECK_LEADER_ADDRESS_MYSQL = "select svr_ip,sql_port from oceanbase.DBA_OB_LS_LOCATIONS where role = 'LEADER'";

    /**
     * TABLET_ID = 0 selects the table-level rows rather than per-tablet rows; parameters are
     * tenant, database and table name, in that order.
     */
    private final String PROXY_PLAIN_SCHEMA_SQL_ORACLE = "select svr_ip,sql_port,table_id," +
            "table_type,role,part_num,replica_num,schema_version,spare1 from SYS.all_virtual_proxy_schema where " +
            "tenant_name = ? and database_name = ? and table_name = ? and TABLET_ID = 0 order by role asc";
    private final String PROXY_PLAIN_SCHEMA_SQL_MYSQL = "select svr_ip,sql_port,table_id," +
            "table_type,role," +
            "part_num,replica_num,schema_version,spare1 from oceanbase.__all_virtual_proxy_schema where tenant_name = ? " +
            "and database_name = ? and table_name = ? and TABLET_ID = 0 order by role asc";

    /**
     * Binds tenant and table id and hands the result set to TableEntryHelper.extractTablePart,
     * storing whatever it returns, null included; queryTableEntry checks for null afterwards.
     */
    private void queryTablePart(Connection conn, TableEntry entry)
            throws Exception {
        final String PROXY_PART_INFO_SQL = entry.getServerMode().isOracleMode() ? PROXY_PART_INFO_SQL_ORACLE :
                PROXY_PART_INFO_SQL_MYSQL;
        try (PreparedStatement pstmt = conn.prepareStatement(PROXY_PART_INFO_SQL)) {
            pstmt.setString(1, entry.getTenantName());
            pstmt.setLong(2, entry.getTableId());
            try (ResultSet rs = pstmt.executeQuery()) {
                entry.setTablePart(TableEntryHelper.extractTablePart(entry, rs, true));
            }
        }
    }

    /**
     * Dispatches on the first-level partition function type and casts the first-level descriptor
     * to ObRangePartDesc or ObListPartDesc, so the descriptor built by queryTablePart must match
     * partType or the cast fails and the exception is rethrown.
     */
    private void queryPartMeta(Connection conn, TableEntry entry, ObPartFuncTypeV4 partType) throws Exception {
        final String PROXY_PARTITION_SQL =
                entry.getServerMode().isOracleMode() ? PROXY_PARTITION_SQL_ORACLE : PROXY_PARTITION_SQL_MYSQL;
        // Any failure here is logged and passed on to the caller.
        try {
            try (PreparedStatement pstmt = conn.prepareStatement(PROXY_PARTITION_SQL)) {
                pstmt.setString(1, entry.getTenantName());
                pstmt.setLong(2, entry.getTableId());
                try (ResultSet rs = pstmt.executeQuery()) {
                    if (partType.isRangePart()) {
                        // range partition
                        List<ObCmpKV<ObPartItem, Long>> bounds = extractRangePart(rs, entry);
                        ((ObRangePartDesc) entry.getTablePart().getPartDesc()).setBounds(bounds);
                        if (bounds == null) {
                            log.error("Failed to get range partition. Table: {}", entry.getTableName());
                        }
                    } else if (partType.isListPart()) {
                        // list partition
                        Map<ObPartItem, Long> maps = extractListPart(rs, entry);
                        ((ObListPartDesc) entry.getTablePart().getPartDesc()).setMaps(maps);
                        if (maps == null) {
                            log.error("Failed to get list partition. Table: {}", entry.getTableName());
                        }
                    } else if (partType.isKeyPart() || partType.isHashPart()) {
                        // key(v1||v2)/key/hash partition
                        extractKeyHashPart(rs, entry);
                        // Key/hash extraction returns nothing, so success is judged by whether the
                        // name-to-id map was filled; an empty result set only logs an error and
                        // does not throw.
                        if (MapUtils.isEmpty(entry.getTablePart().getPartDesc().getPartNameIdMap())) {
                            log.error("Failed to get key/hash subpartition. Table: {}", entry.getTableName());
                        }
                    } else {
                        log.warn("Unknown partition type: {}", partType);
                    }
                }
            }
        } catch (Exception e) {
            log.warn("Failed to query partition metadata, Table Entry: {}", entry, e);
            // Rethrown so queryTableEntry wraps it into an SQLException carrying the table name.
            throw e;
        }
    }

    /**
     * Mirrors queryPartMeta for the second level: it reads the sub-partition view and casts and
     * fills the sub-partition descriptor instead of the first-level one.
     */
    private void querySubPartMeta(Connection conn, TableEntry entry, ObPartFuncTypeV4 subPartType)
            throws Exception {
        final String PROXY_SUB_PARTITION_SQL =
                entry.getServerMode().isOracleMode() ? PROXY_SUB_PARTITION_SQL_ORACLE :
                        PROXY_SUB_PARTITION_SQL_MYSQL;
        try (PreparedStatement pstmt = conn.prepareStatement(PROXY_SUB_PARTITION_SQL)) {
            pstmt.setString(1, entry.getTenantName());
            pstmt.setLong(2, entry.getTableId());
            // Failures while reading the result are logged here and, like a failure to prepare or
            // execute the statement, propagate to queryTableEntry.
            try (ResultSet rs = pstmt.executeQuery()) {
                if (subPartType.isRangePart()) {
                    // range sub-partition
                    List<ObCmpKV<ObPartItem, Long>> bounds = extractRangeSubPart(rs, entry);
                    ((ObRangePartDesc) entry.getTablePart().getSubPartDesc()).setBounds(bounds);
                    if (bounds == null) {
                        log.error("Failed to get range subpartition. Table: {}", entry.getTableName());
                    }
                } else if (subPartType.isListPart()) {
                    // list sub-partition
                    Map<ObPartItem, Long> maps = extractListSubPart(rs, entry);
                    ((ObListPartDesc) entry.getTablePart().getSubPartDesc()).setMaps(maps);
                    if (maps == null) {
                        log.error("Failed to get list subpartition. Table: {}", entry.getTableName());
                    }
                } else if (subPartType.isKeyPart() || subPartType.isHashPart()) {
                    // key/hash sub-partition
                    extractKeyHashSubPart(rs, entry);
                    if (MapUtils.isEmpty(entry.getTablePart().getSubPartDesc().getPartNameIdMap())) {
                        log.error("Failed to get key/hash subpartition. Table: {}", entry.getTableName());
                    }
                } else {
                    log.warn("Unknown sub partition type: {}", subPartType);
                }
            } catch (Exception e) {
                log.error("Failed to get sub partition. Table: {}", entry.getTableName(), e);
                throw e;
            }
        }
    }

    private void extractKeyHashPart(ResultSet rs, TableEntry entry) throws Exception {
        extractKeyHashPart(rs, entry, false);
    }

    private void extractKeyHashSubPart(ResultSet rs, TableEntry entry) throws Exception {
        extractKeyHashPart(rs, entry, true);
    }

    /**
     * For each row this records position to id, name to id and id to tablet id; the id column is
     * part_id for the first level and sub_part_id for sub-partitions. partIdTabletIdMap is the
     * table part's own map, mutated in place, so ids from both levels end up in one map before it
     * is set back.
     */
    private void extractKeyHashPart(ResultSet rs, TableEntry entry, boolean isSubPart) throws Exception {
        ObTablePart tablePart = entry.getTablePart();
        final String fieldName = isSubPart ? "sub_part_id" : "part_id";
        final String position = isSubPart ? "sub_part_position" : "part_position";
        ObPartDesc partDesc = isSubPart ? tablePart.getSubPartDesc() : tablePart.getPartDesc();
        Map<Long, List<String>> partIdSubNamesMap = new HashMap<>();
        Map<String, Long> partNameIdMap = new HashMap<>();
        Map<Long, Long> partIdTabletIdMap = entry.getTablePart().getPartIdTabletIdMap();
        Long partId = null;
        while (rs.next()) {
            partId = rs.getLong("part_id");
            final String partName = rs.getString("part_name");
            // partition id or a sub sub-partition
            final Long partitionedId = rs.getLong(fieldName);
            // partition position
            final Long partPosition = rs.getLong(position);
            partDesc.getPartPositionIdMap().put(partPosition, partitionedId);
            if (isSubPart) {
                // sub-partition
                entry.setUseTemplate(partId == -1L);
                // getOrDefault plus putIfAbsent stores a new list only the first time a parent id
                // is seen; later rows append to the stored list, e.g. rows (1,"p0") and (1,"p1")
                // give {1=[p0, p1]}.
                List<String> subPartList = partIdSubNamesMap.getOrDefault(partId, new ArrayList<>());
                subPartList.add(partName);
                partIdSubNamesMap.putIfAbsent(partId, subPartList);
            }
            // Passes the value of the id column, not the position column; after the loop the
            // descriptor holds the last row's id.
            partDesc.setPartPosition(rs.getLong(fieldName));
            final Long tabletId = rs.getLong("tablet_id");
            // A repeated part name keeps the id of the last row that carried it.
            partNameIdMap.put(partName, partitionedId);
            partIdTabletIdMap.put(partitionedId, tabletId);
        }
        partDesc.setPartNameIdMap(partNameIdMap);
        partDesc.setPartIdSubNamesMap(partIdSubNamesMap);
        entry.getTablePart().setPartIdTabletIdMap(partIdTabletIdMap);
    }

    private Map<ObPartItem, Long> extractListPart(ResultSet rs, TableEntry entry) throws Exception {
        return extractListPart(rs, entry, false);
    }

    private Map<ObPartItem, Long> extractListSubPart(ResultSet rs, TableEntry entry) throws Exception {
        return extractListPart(rs, entry, true);
    }

    /**
     * Maps each list value, as an ObPartItem, to its partition id in query order (LinkedHashMap),
     * and fills the name and tablet maps; for sub-partitions it also keeps a per-parent map in
     * ObListPartDesc.getSubMaps() and groups sub-partition names by parent part_id.
     */
    private Map<ObPartItem, Long> extractListPart(ResultSet rs, TableEntry entry, boolean isSubPart) throws Exception {
        ObTablePart tablePart = entry.getTablePart();
        final String fieldName = isSubPart ? "sub_part_id" : "part_id";
        ObPartDesc partDesc = isSubPart ? tablePart.getSubPartDesc() : tablePart.getPartDesc();
        Map<ObPartItem, Long> maps = new LinkedHashMap<>();
        Map<String, Long> partNameIdMap = new LinkedHashMap<>();
        Map<Long, List<String>> partIdSubNamesMap = new HashMap<>();
        Map<Long, Long> partIdTabletIdMap = entry.getTablePart().getPartIdTabletIdMap();
        List<ObObjType> types = ((ObListPartDesc) partDesc).getTypes();
        boolean isOracleMode = entry.getServerMode().isOracleMode();
        while (rs.next()) {
            Long firstPartId = rs.getLong("part_id");
            Map<ObPartItem, Long> map = null;
            if (isSubPart) {
                // The per-parent map is fetched or created here and stored by the putIfAbsent
                // after the value loop, so rows with the same parent share one map.
                map = ((ObListPartDesc) partDesc).getSubMaps().getOrDefault(firstPartId, new HashMap<>());
            }
            final Long tabletId = rs.getLong("tablet_id");
            final Long partitionId = rs.getLong(fieldName);
            // Names are stored lowercased with the default locale, so anyone looking up
            // partNameIdMap must lowercase the same way.
            final String partName = rs.getString("part_name").toLowerCase(Locale.getDefault());
            partNameIdMap.put(partName, partitionId);
            partIdTabletIdMap.put(partitionId, tabletId);

            String highBoundVal = rs.getString("high_bound_val");
            // A null bound is treated as an empty string; the warning does not skip the row, which
            // is still mapped with that empty bound.
            highBoundVal = highBoundVal == null ? "" : highBoundVal.trim();
            if (highBoundVal.length() < 1) {
                log.warn("Bad high_bound_val: [{}], table: {}", highBoundVal, entry.getTableName());
            }
            // remove last outer brackets
            if (highBoundVal.startsWith("(") && highBoundVal.endsWith(")")) {
                highBoundVal = highBoundVal.substring(1, highBoundVal.length() - 1);
            }
            String[] highBoundArray = null;
            List<Object> highBoundList = null;
            boolean isListColumns = false;
            // The "),(" separator marks multi-column list values, one array element per tuple.
            if (highBoundVal.contains("),(")) {
                highBoundArray = highBoundVal.split("\\),\\(");
                isListColumns = true;
            } else if (isOracleMode) {
                // Oracle single-column lists are re-wrapped and parsed locally, each evaluated
                // item turned back into a string: "1,2,3" becomes "(1,2,3)" and then
                // ["1","2","3"].
                highBoundList = parseHighBoundVal("(" + highBoundVal + ")");
                highBoundArray = new String[highBoundList.size()];
                highBoundArray =
                        highBoundList.stream().map(Object::toString).collect(Collectors.toList())
                                .toArray(highBoundArray);
            } else {
                // MySQL mode splits on every comma, e.g. "1,2,3" gives ["1","2","3"].
                highBoundArray = highBoundVal.split(",");
            }
            // key is reassigned only for non-default elements, so a lone "default" bound maps
            // DEFAULT_PART_ITEM to the partition.
            ObPartItem key = ObPartDesc.DEFAULT_PART_ITEM;
            for (String highBound : highBoundArray) {
                if (!"default".equalsIgnoreCase(highBound)) {
                    // In Oracle mode each multi-column tuple is evaluated into a list of values
                    // for a composite key; other cases pass the raw string to
                    // ObPartItem.getObPartItem.
                    if (isOracleMode && isListColumns) {
                        key = ObPartItem.getObPartItem(types, parseHighBoundVal("(" + highBound + ")"));
                    } else {
                        key = ObPartItem.getObPartItem(types, highBound);
                    }
                }
                // maps collects keys across all rows; a key repeated in a later row takes that
                // row's partition id.
                maps.put(key, partitionId);
                if (isSubPart) {
                    // map is assigned only when isSubPart is true, which is also the only case
                    // that reaches this line.
                    map.put(key, partitionId);
                    List<String> subPartNames = partIdSubNamesMap.getOrDefault(firstPartId, new ArrayList<>());
                    subPartNames.add(partName);
                    partIdSubNamesMap.putIfAbsent(firstPartId, subPartNames);
                }
            }
            ((ObListPartDesc) partDesc).getSubMaps().putIfAbsent(firstPartId, map);
        }
        // partIdTabletIdMap is the same object read from the table part, already holding the ids
        // added above.
        partDesc.setPartNameIdMap(partNameIdMap);
        partDesc.setPartIdSubNamesMap(partIdSubNamesMap);
        entry.getTablePart().setPartIdTabletIdMap(partIdTabletIdMap);
        return maps;
    }

    private List<ObCmpKV<ObPartItem, Long>> extractRangePart(ResultSet rs, TableEntry entry) throws Exception {
        return extractRangePart(rs, entry, false);
    }

    private List<ObCmpKV<ObPartItem, Long>> extractRangeSubPart(ResultSet rs, TableEntry entry) throws Exception {
        return extractRangePart(rs, entry, true);
    }

    /**
     * Builds (bound item, partition id) pairs for range partitions and fills the name and tablet
     * maps; for sub-partitions each pair also goes into the per-parent list of getSubBoundsMap and
     * names are grouped by parent part_id.
     */
    private List<ObCmpKV<ObPartItem, Long>> extractRangePart(ResultSet rs, TableEntry entry, boolean isSubPart) throws Exception {
        ObTablePart tablePart = entry.getTablePart();
        final String fieldName = isSubPart ? "sub_part_id" : "part_id";
        ObPartDesc partDesc = isSubPart ? tablePart.getSubPartDesc() : tablePart.getPartDesc();
        Map<String, Long> partNameIdMap = new HashMap<>();
        Map<Long, List<String>> partIdSubNamesMap = new HashMap<>();
        List<ObCmpKV<ObPartItem, Long>> bounds = new ArrayList<>();

        Map<Long, Long> partIdTabletIdMap = entry.getTablePart().getPartIdTabletIdMap();
        List<ObObjType> types = ((ObRangePartDesc) partDesc).getTypes();
        boolean isOracleMode = entry.getServerMode().isOracleMode();
        while (rs.next()) {
            final Long tabletId = rs.getLong("tablet_id");
            final String partName = rs.getString("part_name").toLowerCase(Locale.getDefault());
            final Long partitionId = rs.getLong(fieldName);
            ObPartItem item = null;
            String highBoundValString = rs.getString("high_bound_val");
            // Oracle mode evaluates the bound text through the local parser, e.g. "100" becomes
            // "(100)" and then a one-element value list; MySQL mode passes the raw string.
            if (isOracleMode) {
                List<Object> highBoundVal = parseHighBoundVal("(" + highBoundValString + ")");
                item = ObPartItem.getObPartItem(types, highBoundVal);
            } else {
                item = ObPartItem.getObPartItem(types, highBoundValString);
            }
            if (isSubPart) {
                Long firstPartId = rs.getLong("part_id");
                // The parent's part_id is stored on the item so a sub-partition bound stays tied
                // to its first-level partition.
                item.setFirstPartId(firstPartId);
                // Same getOrDefault plus putIfAbsent pattern: the list is stored once per parent
                // and appended to by later rows.
                List<ObCmpKV<ObPartItem, Long>> subList =
                        ((ObRangePartDesc) partDesc).getSubBoundsMap().getOrDefault(firstPartId, new ArrayList<>());
                subList.add(new ObCmpKV<>(item, partitionId));
                ((ObRangePartDesc) partDesc).getSubBoundsMap().putIfAbsent(firstPartId, subList);
                List<String> subPartNames = partIdSubNamesMap.getOrDefault(firstPartId, new ArrayList<>());
                subPartNames.add(partName);
                partIdSubNamesMap.putIfAbsent(firstPartId, subPartNames);
            }
            partIdTabletIdMap.put(partitionId, tabletId);
            partNameIdMap.put(partName, partitionId);
            // Every row, sub-partitions included, also goes into the flat list that is returned.
            bounds.add(new ObCmpKV<>(item, partitionId));
        }
        partDesc.setPartNameIdMap(partNameIdMap);
        partDesc.setPartIdSubNamesMap(partIdSubNamesMap);
        // Only first-level bounds are sorted, by ObCmpKV's natural ordering; sub-partition lists
        // keep the result set order.
        if (!isSubPart) {
            Collections.sort(bounds);
        }
        return bounds;
    }

    /**
     * Splits comma-separated bound text into columns and has the server evaluate them with "select
     * ... from dual", returning one string per column. A comma is a separator only when neither
     * neighbour is a single quote, and tokens equal to ObObjType.MAXVALUE's name (ignoring case)
     * are quoted. E.g. "10,20" gives "select 10,20 from dual", two columns, ["10","20"].
     */
    private List<String> parseHighBoundVal(Connection conn, String highBoundVal) throws SQLException {
        char[] charArray = highBoundVal.toCharArray();
        StringBuilder sb = new StringBuilder();
        StringBuilder highBoundValString = new StringBuilder(highBoundVal.length());
        int columnNumbers = 0;
        for (int i = 0; i < charArray.length; i++) {
            char cur = charArray[i];
            if (cur == ',' && i - 1 >= 0 && charArray[i - 1] != '\'' && i + 1 < charArray.length
                    && charArray[i + 1] != '\'') {
                String value = sb.toString();
                if (value.equalsIgnoreCase(ObObjType.MAXVALUE.getName())) {
                    highBoundValString.append('\'').append(value).append('\'');
                } else {
                    highBoundValString.append(value);
                }
                columnNumbers++;
                highBoundValString.append(',');
                sb.setLength(0);
            } else {
                sb.append(cur);
            }
        }
        // The last token has no trailing comma, so it is flushed after the loop; empty input
        // leaves columnNumbers at 0, so no column is read.
        if (sb.length() != 0) {
            String value = sb.toString();
            if (value.equalsIgnoreCase(ObObjType.MAXVALUE.getName())) {
                highBoundValString.append('\'').append(value).append('\'');
            } else {
                highBoundValString.append(value);
            }
            columnNumbers++;
        }
        String sql = "select " + highBoundValString.toString() + " from dual";
        List<String> bounds = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                for (int idx = 1; idx <= columnNumbers; idx++) {
                    bounds.add(rs.getString(idx));
                }
            }
        }
        return bounds;
    }

    /**
     * Same server-side evaluation as the Connection overload, but the text is tokenized by Druid's
     * oceanbase_oracle parser after being wrapped in parentheses, and the column count is the
     * number of child nodes the parser returns.
     */
    private List<String> parseHighBoundVal3(Connection conn, String highBoundVal) throws SQLException {
        SQLExpr sqlExpr = SQLUtils.toSQLExpr("(" + highBoundVal + ")", DbType.oceanbase_oracle);

        StringBuilder highBoundValString = new StringBuilder();
        List<SQLObject> children = sqlExpr.getChildren();
        int columnNumbers = children.size();
        for (int i = 0; i < columnNumbers; i++) {
            SQLObject sqlObject = children.get(i);
            String str = sqlObject.toString();
            if (str.equalsIgnoreCase("MAXVALUE")) {
                highBoundValString.append('\'').append(str).append('\'');
            } else {
                highBoundValString.append(str);
            }
            // Commas go only between columns, never after the last one.
            if (i < children.size() - 1) {
                highBoundValString.append(',');
            }
        }

        String sql = "select " + highBoundValString.toString() + " from dual";
        List<String> bounds = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                for (int idx = 1; idx <= columnNumbers; idx++) {
                    bounds.add(rs.getString(idx));
                }
            }
        }
        return bounds;
    }

    /**
     * Evaluates bound text locally with Druid's parser and ObPartEvalVisitor, without a round
     * trip; callers wrap the text in parentheses so a list expression is produced.
     */
    private List<Object> parseHighBoundVal(String highBoundValString) throws Exception {
        com.alibaba.druid.sql.ast.SQLExpr sqlExpr = SQLUtils.toSQLExpr(highBoundValString);
        List<Object> output = new ArrayList<>();
        resolveExpr(output, sqlExpr);
        return output;
    }

    /**
     * Flattens nested list expressions depth-first, so "((1,2),3)" yields three values in order;
     * each leaf is visited by a new ObPartEvalVisitor and the value it stored under the
     * "eval.value" attribute is appended.
     */
    private void resolveExpr(List<Object> payload, SQLExpr sqlExpr) throws Exception {
        if (sqlExpr instanceof SQLListExpr) {
            List<SQLExpr> items = ((SQLListExpr) sqlExpr).getItems();
            for (SQLExpr item : items) {
                resolveExpr(payload, item);
            }
        } else {
            ObPartEvalVisitor obPartEvalVisitor = new ObPartEvalVisitor();
            sqlExpr.accept(obPartEvalVisitor);
            payload.add(sqlExpr.getAttributes().get("eval.value"));
        }
    }

    /**
     * Returns true only when the first row's count is exactly 1; a count of 0, more than 1, or no
     * row at all gives false. isOracle picks which schema's view is queried.
     */
    public boolean isOneUnitWithNonRandomPrimaryZone(Connection conn, boolean isOracle) throws Exception {
        String checkLeaderCount = isOracle ? CHECK_LEADER_COUNT_ORACLE : CHECK_LEADER_COUNT_MYSQL;
        boolean isOneUnit = false;
        try (PreparedStatement ps = conn.prepareStatement(checkLeaderCount);
             ResultSet rs = ps.executeQuery()) {
            int count = 0;
            if (rs.next()) {
                count = rs.getInt(1);
            }
            isOneUnit = count == 1;
        }
        return isOneUnit;
    }

    /**
     * Every requested id gets a PartitionLocation holding a leader replica from the leader address
     * query, with no per-tablet filtering. An attempt that finds no valid replica or throws counts
     * as a retry, up to five, and an exception is thrown if none is found.
     */
    public Map<Long, String> queryPartLocationForOneUnit(Connection conn, TableEntry tableEntry,
                                                         List<Long> partIds) {
        int retryTimes = 0;
        boolean hasValidReplica = false;
        Map<Long, PartitionLocation> locationMap = new HashMap<>();
        String table = tableEntry.getTableName();
        // The loop ends at the first attempt that yields a valid replica or once retryTimes
        // reaches 5.
        while (!hasValidReplica && retryTimes < 5) {
            final String CHECK_LEADER_ADDRESS = tableEntry.getServerMode().isOracleMode() ? CHECK_LEADER_ADDRESS_ORACLE :
                    CHECK_LEADER_ADDRESS_MYSQL;
            try (PreparedStatement pstmt = conn.prepareStatement(CHECK_LEADER_ADDRESS)) {
                try (ResultSet rs = pstmt.executeQuery()) {
                    while (rs.next()) {
                        ReplicaLocation replica = new ReplicaLocation();
                        replica.setRole(ObServerRole.LEADER);
                        replica.setReplicaType(ObReplicaType.UNKNOWN);
                        replica.setAddr(new ObServerAddr(rs.getString("svr_ip"), rs.getLong("sql_port")));
                        if (!replica.isValid()) {
                            log.warn("Ignore the invalid replica: {}, table: {}, part: [{}]", replica, table, partIds);
                            continue;
                        }
                        hasValidReplica = true;
                        for (Long partId : partIds) {
                            PartitionLocation location = new PartitionLocation();
                            location.addReplica(replica);
                            location.setPartId(partId);
                            // putIfAbsent keeps the first valid leader for each id; replicas from
                            // later rows are built but not stored.
                            locationMap.putIfAbsent(partId, location);
                        }
                    }
                    if (!hasValidReplica) {
                        retryTimes++;
                        // Backoff is a random 10 to 109 ms times 2 << retryTimes: after the first
                        // empty attempt the factor is 4 (40 to 436 ms), after the fourth it is 32
                        // (320 to 3488 ms).
                        Thread.sleep(((new Random()).nextInt(100) + 10) * (2 << retryTimes));
                    }
                }
            } catch (Exception e) {
                log.warn("Failed to get partition location. table: {}, part: [{}]", table, partIds, e);
                // Exceptions count as a retry but do not sleep, so the next attempt follows at
                // once.
                retryTimes++;
            }
        }
        // Reaching here without a valid replica means all five attempts failed.
        if (!hasValidReplica) {
            throw new IllegalStateException("No valid replicas were found after retry " + retryTimes +
                    " times. table: \"" + table + "\", part: [" + partIds + "]");
        }
        if (retryTimes > 0) {
            log.info("Retry {} times to get partition location. Table: {}, Part: [{}]", retryTimes,
                    table, partIds);
        }
        // An empty partIds list leaves the map empty even when a leader was found.
        if (MapUtils.isEmpty(locationMap)) {
            return new HashMap<>(0);
        }
        // Keeps only locations that have a leader and maps each id to its leader address; if two
        // locations shared an id the later one would win.
        return locationMap.values().stream().filter(PartitionLocation::existLeader)
                .collect(Collectors.toMap(PartitionLocation::getPartId, PartitionLocation::getLeaderAddress,
                        (k1, k2) -> k2));
    }

    /**
     * Queries the per-tablet leader view for the given ids; rows for the same tablet accumulate
     * replicas in one PartitionLocation. Retry, backoff and failure rules match
     * queryPartLocationForOneUnit.
     */
    public Map<Long, String> queryPartLocationForMultiUnit(Connection conn, TableEntry entry, Set<Long> partIds) {
        final String PROXY_PART_LEADER_LOCATION_SQL =
                entry.getServerMode().isOracleMode() ? PROXY_PART_LEADER_LOCATION_SQL_ORACLE :
                        PROXY_PART_LEADER_LOCATION_SQL_MYSQL;

        int retryTimes = 0;
        boolean hasValidReplica = false;
        String table = entry.getTableName();
        // Each id is quoted and joined, e.g. {1,2} gives "'1','2'", which MessageFormat
        // substitutes for {0} once before the retry loop.
        String args = partIds.stream().map(id -> "'" + id + "'").collect(Collectors.joining(","));
        String sql = MessageFormat.format(PROXY_PART_LEADER_LOCATION_SQL, args);
        Map<Long, PartitionLocation> locationMap = new HashMap<>();
        while (!hasValidReplica && retryTimes < 5) {
            try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                pstmt.setString(1, entry.getTenantName());
                pstmt.setString(2, entry.getDatabaseName());
                pstmt.setString(3, entry.getTableName());
                try (ResultSet rs = pstmt.executeQuery()) {
                    while (rs.next()) {
                        // leader tableEntry location
                        Long partId = rs.getLong("tablet_id");
                        ReplicaLocation replica = new ReplicaLocation();
                        replica.setRole(ObServerRole.getRole(rs.getInt("role")));
                        replica.setReplicaType(ObReplicaType.getObReplicaType(rs.getInt("replica_type")));
                        replica.setAddr(new ObServerAddr(rs.getString("svr_ip"), rs.getLong("sql_port")));
                        if (!replica.isValid()) {
                            log.warn("Ignore the invalid replica: {}, table: {}, part: [{}]", replica, table, args);
                            continue;
                        }
                        // getOrDefault plus putIfAbsent stores each location once; schema_version
                        // is overwritten by each row for that tablet.
                        PartitionLocation location = locationMap.getOrDefault(partId, new PartitionLocation());
                        location.addReplica(replica);
                        location.setPartId(partId);
                        location.setSchemaVersion(rs.getLong("schema_version"));
                        locationMap.putIfAbsent(partId, location);
                        hasValidReplica = true;
                    }
                    if (!hasValidReplica) {
                        retryTimes++;
                        // Same backoff formula as queryPartLocationForOneUnit, applied only when a
                        // whole result set had no valid replica.
                        Thread.sleep(((new Random()).nextInt(100) + 10) * (2 << retryTimes));
                    }
                }
            } catch (Exception e) {
                log.warn("Query leader location failed. table: {}, part: [{}]", table, args, e);
                retryTimes++;
            }
        }
        if (!hasValidReplica) {
            throw new IllegalStateException("No valid replicas were found after retry " + retryTimes +
                    " times. table: \"" + table + "\", part: [" + args + "]");
        }
        if (retryTimes > 0) {
            log.info("Retry {} times to get partition location. Table: {}, Part: [{}]", retryTimes,
                    table, args);
        }
        if (MapUtils.isEmpty(locationMap)) {
            return new HashMap<>(0);
        }
        return locationMap.values().stream().filter(PartitionLocation::existLeader)
                .collect(Collectors.toMap(PartitionLocation::getPartId, PartitionLocation::getLeaderAddress,
                        (k1, k2) -> k2));
    }

    /**
     * Query table part info.
     */
    public TableEntry queryTableEntry(Connection conn, TableEntryKey key) throws Exception {
        // Order matches the three placeholders: tenant name, database (schema) name, table name.
        Object[] args = new Object[]{key.getTenantName(), key.getSchemaName(), key.getTableName()};
        final String PROXY_PLAIN_SCHEMA_SQL = key.getServerMode().isOracleMode() ?
                PROXY_PLAIN_SCHEMA_SQL_ORACLE : PROXY_PLAIN_SCHEMA_SQL_MYSQL;
        try (PreparedStatement pstmt = conn.prepareStatement(PROXY_PLAIN_SCHEMA_SQL)) {
            for (int i = 0; i < args.length; i++) {
                pstmt.setObject(i + 1, args[i]);
            }
            try (ResultSet rs = pstmt.executeQuery()) {
                // A null entry from the helper is taken to mean the table does not exist, and null
                // is returned instead of throwing.
                TableEntry tableEntry = TableEntryHelper.extractTableEntry(rs, key);
                if (tableEntry == null) {
                    log.info("The table entry is null, maybe the table: \"{}\" is not exists.", key.getTableName());
                    return null;
                }
                if (tableEntry.isPartitionTable()) {
                    // Must run before the meta queries: it creates the descriptors that
                    // queryPartMeta and querySubPartMeta cast and fill.
                    queryTablePart(conn, tableEntry);
                    ObTablePart tablePart = tableEntry.getTablePart();
                    if (tablePart == null) {
                        log.info("The partition meta is null of the table: \"{}\"", key.getTableName());
                        // Without partition metadata the entry is returned as it is, without
                        // bounds, maps or id-to-name map.
                        return tableEntry;
                    }
                    ObPartDesc partDesc = tablePart.getPartDesc();
                    if (partDesc != null) {
                        // The function type must be an ObPartFuncTypeV4 or this cast fails.
                        queryPartMeta(conn, tableEntry, (ObPartFuncTypeV4) partDesc.getPartFuncType());
                    }
                    ObPartDesc subPartDesc = tablePart.getSubPartDesc();
                    if (subPartDesc != null) {
                        querySubPartMeta(conn, tableEntry, (ObPartFuncTypeV4) subPartDesc.getPartFuncType());
                    }
                    // Built after both passes so the id-to-name map can draw on names from both
                    // levels.
                    tablePart.setPartIdNameMap(TableEntryHelper.buildPartIdNameMap(tableEntry, true));
                }
                return tableEntry;
            }
        } catch (Exception e) {
            // Every failure, including those already logged by the helpers, surfaces as an
            // SQLException naming the table, with the original as its cause.
            throw new SQLException("Query table partition failure. table: " + key.getTableName(), e);
        }
    }

}
