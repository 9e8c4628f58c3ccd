package com.veldevel.tools.loaddump.schema.accessor;

import com.veldevel.tools.loaddump.common.metadata.MetadataProvider;
import com.veldevel.tools.loaddump.jdbc.JdbcTemplate;
import com.veldevel.tools.loaddump.schema.oboracle.ObOracleColumn;
import com.veldevel.tools.loaddump.schema.oboracle.ObOracleTable;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 对 OB-Oracle 表类对象 DDL 中的 IDENTITY START WITH 进行 preserve 改写的工具类。
 * <p>
 * 包含：
 * <ul>
 *     <li>{@link #rewriteColumnDefaults}：原地改写内存 DDL（用于 dump + 自动生成 DDL）</li>
 *     <li>{@link #rewriteShowCreateDdl}：逐段改写 SHOW CREATE TABLE 输出的 IDENTITY START WITH</li>
 * </ul>
 */
public final class ObOracleIdentityDdlPreserve {

    private static final Logger log = LoggerFactory.getLogger(ObOracleIdentityDdlPreserve.class);

    /** 查询表的 OBJECT_ID ，用于拼装 ALL_SEQUENCES 的 SEQUENCE_NAME 中的 OBJECT_ID 部分。 */
    private static final String QUERY_TABLE_OBJECT_ID =
            "SELECT OBJECT_ID FROM ALL_OBJECTS "
                    + "WHERE OWNER = ? AND OBJECT_NAME = ? AND OBJECT_TYPE = 'TABLE'";

    /** 查询用户列的 COLUMN_ID，用于与 ISEQ$$_<OBJECT_ID>_<COLUMN_ID> 匹配。 */
    private static final String QUERY_COLUMN_IDS =
            "SELECT COLUMN_NAME, COLUMN_ID FROM ALL_TAB_COLUMNS "
                    + "WHERE OWNER = ? AND TABLE_NAME = ? "
                    + "AND COLUMN_NAME NOT IN ('__pk_increment','__pk_cluster_id','__pk_partition_id') "
                    + "ORDER BY COLUMN_ID";

    /**
     * 对一张 OB-Oracle 表的 identity 列，用真实 LAST_NUMBER 原地改写 columnDefault 中的 START WITH 值。
     * 调用方需提前通过 {@link MetadataProvider#queryObOracleIdentitySequenceLastNumbers(String)} 拿到 owner 级别的库里统计， 本方法只负责把
     * 这个全局 map 与 table 级别的 identity 列结合起来。
     *
     * @param jdbc 连接；用于 OBJECT_ID 查询
     * @param schemaName owner
     * @param table 已补齐 identity 默认的物体模型；columnDefault 会被原地更新
     * @param lastNumberByIseqName ISEQ$$_&lt;OBJECT_ID&gt;_&lt;COLUMN_ID&gt; → 库里实际 LAST_NUMBER；无法满足自身版本/OBJECT_ID 匹配规则时使用兼容别名兜底
     * @param isOb3x true 表示 OB3.x 版本，需要用 OBJECT_ID 的低 40 位掩码作兼容兜底
     */
    public static void rewriteColumnDefaults(JdbcTemplate jdbc, String schemaName,
            ObOracleTable table, Map<String, BigDecimal> lastNumberByIseqName,
            boolean isOb3x) throws SQLException {
        // An empty or null map means no identity sequence exists for the owner, so no database
        // query is made and every column default stays as it was.
        if (lastNumberByIseqName == null || lastNumberByIseqName.isEmpty()) {
            return;
        }
        Long objectId = queryTableObjectId(jdbc, schemaName, table.getObjectName());
        if (objectId == null) {
            log.warn("In preserve mode: no objectId for table {}", table.getObjectName());
            return;
        }
        for (ObOracleColumn c : table.getColumnMapping().values()) {
            String cd = c.getColumnDefault();
            if (!isIdentityStartWithClause(cd)) {
                continue;
            }
            // The column's ordinal position stands in for COLUMN_ID when building the
            // ISEQ$$_<OBJECT_ID>_<COLUMN_ID> key, so it must match ALL_TAB_COLUMNS numbering.
            BigDecimal last =
                    findLastNumber(lastNumberByIseqName, objectId,
                            c.getOrdinalPosition(), isOb3x);
            if (last != null) {
                String old = cd;
                String updated = replaceFirstStartWith(cd, last.toPlainString());
                // The column default is written back only when the text really changed, for
                // example when a START WITH clause has no plain digits for the replace to hit.
                if (!Objects.equals(old, updated)) {
                    c.setColumnDefault(updated);
                }
            } else {
                log.warn("In preserve mode: no sequence lastNumber for table {} column {} "
                        + "(COLUMN_ID={})",
                        table.getObjectName(), c.getColumnName(), c.getOrdinalPosition());
            }
        }
    }

    /**
     * 逐段改写 {@code SHOW CREATE TABLE} 返回的 DDL，把 identity 列上的 {@code START WITH &lt;N&gt;} 替换为库里实际 LAST_NUMBER。
     *
     * <p>
     * 设计：
     * dump 模式下改写发生在内存 {@link ObOracleColumn#getColumnDefault()}；这里 DDL 由 OB 内核直接吐出，改写就只能发生在字符串层面。 我们不做通用 SQL 解析，而是按闭合
     * {@code )} 配对 + 逗号分割（深度为 0） 的朴素分段来定位列段，只对命中 identity 的列段做 {@code START WITH} 替换。
     * SQL 其他部分原样保留。
     *
     * <p>
     * 命中判断：
     * <ol>
     * <li>schema 级 map 全局 empty → 跳过</li>
     * <li>DDL 的列段 regex 捕获列名 "name"（不区分大小写）</li>
     * <li>通过 {@code ALL_TAB_COLUMNS(OWNER, TABLE_NAME)} 一次查询拿到 {@code COLUMN_NAME → COLUMN_ID}</li>
     * <li>通过 {@code ALL_OBJECTS} 拿到 OBJECT_ID，组出 ISEQ$$_&lt;OBJECT_ID&gt;_&lt;COLUMN_ID&gt;</li>
     * <li>在 map 里查 lastNumber，有则替换</li>
     * </ol>
     *
     * <p>
     * 与 dump 模式的关系：这里不是 dump 路径调用的后处理（dump 路径改的是内存对象模型），而是给 {@code SHOW CREATE TABLE} 的字面串直接 补一条替换语义；两条路径共享{@link
     * #findLastNumber(Map, long, long, boolean)}。
     */
    public static String rewriteShowCreateDdl(JdbcTemplate jdbc, MetadataProvider provider,
            String schemaName, String tableName, String ddl, String sequencePolicy, boolean isOb3x)
            throws SQLException {
        // The "restart" policy keeps the kernel's START WITH as is, and a DDL without IDENTITY ...
        // START WITH is returned untouched before any query runs.
        if (StringUtils.isBlank(ddl) || "restart".equalsIgnoreCase(sequencePolicy)
                || !isIdentityStartWithClause(ddl)) {
            return ddl;
        }
        Body body = splitCreateTableBody(ddl);
        if (body == null) {
            return ddl;
        }
        Map<String, BigDecimal> lastNumberByIseqName =
                provider.queryObOracleIdentitySequenceLastNumbers(schemaName);
        // This call loads the owner-wide sequence map for each table; an empty result ends the
        // work here, before the OBJECT_ID and column lookups.
        if (lastNumberByIseqName.isEmpty()) {
            return ddl;
        }
        Long tableObjectId = queryTableObjectId(jdbc, schemaName, tableName);
        if (tableObjectId == null) {
            return ddl;
        }
        Map<String, Long> colIdByName = queryColumnIds(jdbc, schemaName, tableName);
        if (colIdByName.isEmpty()) {
            return ddl;
        }
        List<String> out = new ArrayList<>(body.segments.size());
        boolean changed = false;
        for (String seg : body.segments) {
            String ns = processIdentitySegment(seg, lastNumberByIseqName,
                    tableObjectId, colIdByName, tableName, isOb3x);
            out.add(ns);
            if (!ns.equals(seg)) {
                changed = true;
            }
        }
        // The original string object is returned when no segment changed, so splitting and
        // rejoining never alters whitespace or commas that need no rewrite.
        if (!changed) {
            return ddl;
        }
        return rebuildCreateTableDdl(ddl, body, out);
    }

    /**
     * 单个列段的处理逻辑（由 {@link #rewriteShowCreateDdl} 的循环逐段调用）。
     * 命中时返回新段文本；未命中时返回原段。
     */
    private static String processIdentitySegment(String seg,
            Map<String, BigDecimal> lastNumberByIseqName, Long tableObjectId,
            Map<String, Long> colIdByName, String tableName, boolean isOb3x) {
        // The segment is trimmed so the column-name regex is anchored at the quoted name; a
        // changed segment is returned trimmed and loses its surrounding whitespace.
        String t = seg.trim();
        if (!isIdentityStartWithClause(t)) {
            return seg;
        }
        String colName = null;
        {
            // Only a double-quoted leading name is captured, so an unquoted column definition is
            // left as is even if it is an identity column.
            Pattern real = Pattern.compile("^\\s*\"([^\"]+)\"", Pattern.CASE_INSENSITIVE);
            Matcher m = real.matcher(t);
            if (m.find()) {
                colName = m.group(1);
            }
        }
        if (colName == null) {
            return seg;
        }
        Long colId = columnIdIgnoreCase(colIdByName, colName);
        if (colId == null) {
            return seg;
        }
        BigDecimal last = findLastNumber(lastNumberByIseqName, tableObjectId, colId, isOb3x);
        if (last == null) {
            if (log.isDebugEnabled()) {
                log.debug("identity preserve: no ISEQ for table {} col {} (COLUMN_ID={})",
                        tableName, colName, colId);
            }
            return seg;
        }
        String updated = replaceFirstStartWith(t, last.toPlainString());
        // The untrimmed original is handed back when nothing changed, so the caller's equals check
        // still reports no change.
        return updated.equals(t) ? seg : updated;
    }

    /** 用改写后的列段列表替换原 DDL 中闭合 {@code )} 内的段。 */
    private static String rebuildCreateTableDdl(String ddl, Body body,
            List<String> newSegments) {
        String inner = String.join(",", newSegments);
        // Everything up to and including the opening parenthesis and from the matching closing
        // parenthesis onward is kept byte for byte; only the column list between them is replaced.
        return ddl.substring(0, body.open + 1) + inner + ddl.substring(body.close);
    }

    /** 判断列 DDL 是否同时包含 IDENTITY 和 START WITH，不区分大小写。 */
    static boolean isIdentityStartWithClause(String columnDdl) {
        // The pattern has no DOTALL flag, so IDENTITY and START WITH must sit on the same line for
        // the check to match.
        return columnDdl != null && Pattern
                .compile("(?i)\\bIDENTITY\\b.*\\bSTART\\s+WITH\\b").matcher(columnDdl)
                .find();
    }

    /** 替换列定义里首个 {@code START WITH <数字>} 的数字部分；未匹配时返回原串。 */
    static String replaceFirstStartWith(String columnDdl, String lastNumber) {
        // Only unsigned digits are matched, so "START WITH -5" or a decimal value is not
        // rewritten. With "START WITH 1" and lastNumber 101 the result is "START WITH 101", and
        // the keyword spacing is kept through group 1.
        Matcher m = Pattern.compile("(\\bSTART\\s+WITH\\s+)\\d+", Pattern.CASE_INSENSITIVE)
                .matcher(columnDdl);
        return m.find() ? m.replaceFirst("$1" + lastNumber) : columnDdl;
    }

    /**
     * 在 owner 级 LAST_NUMBER map 中按 OBJECT_ID + COLUMN_ID 查自增列 anchor。
     *
     * <p>
     * ALL_SEQUENCES 中自增 ISEQ 的名字格式固定：{@code ISEQ$$_<OBJECT_ID>_<COLUMN_ID>}；OBJECT_ID 来自 ALL_OBJECTS，而 COLUMN_ID 来自列定义。
     *
     * <p>
     * OB3.x 下需要用掩码（&amp; 0xFF_FFFFFFFF）兼容，这里同时匹配原值和低 40 位。先按固定 key 直接查找，未命中再按后缀扫描。
     */
    static BigDecimal findLastNumber(Map<String, BigDecimal> lastNumberByIseqName,
            long tableObjectId, long columnId, boolean isOb3x) {
        if (lastNumberByIseqName == null || lastNumberByIseqName.isEmpty()) {
            return null;
        }
        String suffix = "_" + columnId;
        String prefix = "ISEQ$$_";
        String name = prefix + tableObjectId + suffix;

        BigDecimal direct = lastNumberByIseqName.get(name);
        if (direct != null) {
            return direct;
        }
        if (isOb3x) {
            // Example: OBJECT_ID 0x0100_0000_0000_0005 masked to its low 40 bits gives 5, so the
            // key ISEQ$$_5_<COLUMN_ID> is tried next.
            long mashed = tableObjectId & 0xFF_FFFFFFFFL;
            name = prefix + mashed + suffix;
            // 先用掩码后的 key 直接命中一次，避免回退到线性扫描。
            if (mashed != tableObjectId) {
                direct = lastNumberByIseqName.get(name);
                if (direct != null) {
                    return direct;
                }
            }
            // The scan also matches sequence names whose own OBJECT_ID masks to the same low 40
            // bits; the first matching entry in map iteration order wins.
            return scanSequenceSuffix(lastNumberByIseqName, suffix, tableObjectId, mashed, true);
        }
        return scanSequenceSuffix(lastNumberByIseqName, suffix, tableObjectId, 0L, false);
    }

    private static BigDecimal scanSequenceSuffix(Map<String, BigDecimal> lastNumberByIseqName,
            String suffix, long tableObjectId, long mashedTableObjectId, boolean isOb3x) {
        if (lastNumberByIseqName == null || lastNumberByIseqName.isEmpty()) {
            return null;
        }
        String prefix = "ISEQ$$_";
        int suffixLength = suffix.length();
        int prefixLength = prefix.length();

        for (Map.Entry<String, BigDecimal> e : lastNumberByIseqName.entrySet()) {
            String s = e.getKey();
            // A key must be longer than prefix plus suffix, so at least one character is left for
            // the OBJECT_ID part.
            if (s == null || s.length() <= prefixLength + suffixLength) {
                continue;
            }
            if (!s.startsWith(prefix) || !s.endsWith(suffix)) {
                continue;
            }
            String mid = s.substring(prefixLength, s.length() - suffixLength);
            // Long.parseLong throws NumberFormatException on a non-numeric middle part. With a
            // multi-digit suffix such as "_12", a key like ISEQ$$_5_112 is matched with a middle
            // of "5_1", and the parse then fails.
            long objectId = Long.parseLong(mid);
            if (objectId == tableObjectId) {
                return e.getValue();
            }
            if (isOb3x && (objectId & 0xFF_FFFFFFFFL) == mashedTableObjectId) {
                return e.getValue();
            }
        }
        return null;
    }

    private static Long queryTableObjectId(JdbcTemplate jdbc, String owner, String table)
            throws SQLException {
        // Only the first row is read; a missing row or a NULL OBJECT_ID gives null, and callers
        // then skip the whole rewrite.
        return jdbc.query(QUERY_TABLE_OBJECT_ID, new Object[] {owner, table}, rs -> {
            if (!rs.next()) {
                return null;
            }
            long v = rs.getLong("OBJECT_ID");
            return rs.wasNull() ? null : v;
        });
    }

    /** 返回列名 → COLUMN_ID 的映射。键保持大小写原样；查询侧用 ignore-case 兜底。 */
    private static Map<String, Long> queryColumnIds(JdbcTemplate jdbc, String owner, String table)
            throws SQLException {
        return jdbc.query(QUERY_COLUMN_IDS, new Object[] {owner, table}, rs -> {
            Map<String, Long> m = new LinkedHashMap<>();
            while (rs.next()) {
                String cn = rs.getString("COLUMN_NAME");
                if (cn != null) {
                    m.put(cn, rs.getLong("COLUMN_ID"));
                }
            }
            return m;
        });
    }

    /** 先 raw 命中，失败再用 uppercase。覆盖 OB 侧大小写敏感定义比 ALL_TAB_COLUMNS 内部存储略有不一致的边界。 */
    private static Long columnIdIgnoreCase(Map<String, Long> colIdByName, String name) {
        if (colIdByName == null || colIdByName.isEmpty() || name == null) {
            return null;
        }
        Long v = colIdByName.get(name);
        if (v != null) {
            return v;
        }
        // Locale.ROOT keeps the upper-casing independent of the JVM default locale, for example
        // the Turkish dotless i.
        return colIdByName.get(name.toUpperCase(Locale.ROOT));
    }

    /**
     * 定位 {@code CREATE TABLE} 的列段区域。返回 null 表示结构不完整。
     *
     * <p>
     * <b>注意：</b>本方法<b>只识别第一个</b> {@code TABLE} 关键字。调用点必须保证 ddl 是纯 {@code CREATE TABLE ...}（含可选 {@code IF NOT
     * EXISTS}、可选 schema 前缀、可选表名），不能是含 PARTITION 子句的 {@code ALTER TABLE} 或 形如 {@code CREATE TABLE AS SELECT ...} 等复合语句。
     * 唯一入口 {@link #rewriteShowCreateDdl} 已通过 {@code isIdentityStartWithClause} 预过滤——只有 DDL 实际 包含 identity 列时才进来。
     */
    private static Body splitCreateTableBody(String ddl) {
        if (ddl == null) {
            return null;
        }
        // The search is case-sensitive and takes the first "TABLE" anywhere in the text, which can
        // also be part of a longer word that comes before the real keyword.
        int ti = ddl.indexOf("TABLE");
        if (ti < 0) {
            return null;
        }
        int open = ddl.indexOf('(', ti);
        if (open < 0) {
            return null;
        }
        int close = findMatchingParenthesis(ddl, open);
        if (close < 0) {
            return null;
        }
        String inside = ddl.substring(open + 1, close);
        List<String> segments = splitByDepthZeroCommas(inside);
        return new Body(open, close, segments);
    }

    private static int findMatchingParenthesis(String ddl, int open) {
        int depth = 0;
        // Parentheses inside string literals or quoted identifiers are counted too, so an
        // unbalanced one in a literal moves the match or gives -1.
        for (int i = open; i < ddl.length(); i++) {
            char c = ddl.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
                if (depth == 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** 按闭合深度为 0 的逗号分割。不解析字符串引号，字符串字面量内的逗号也会被分割。 */
    private static List<String> splitByDepthZeroCommas(String inside) {
        List<String> out = new ArrayList<>();
        int start = 0;
        int depth = 0;
        for (int i = 0; i < inside.length(); i++) {
            char ch = inside.charAt(i);
            if (ch == '(') {
                depth++;
            } else if (ch == ')') {
                depth--;
            } else if (ch == ',' && depth == 0) {
                out.add(inside.substring(start, i));
                start = i + 1;
            }
        }
        // The text after the last top-level comma is always added, so an empty column list still
        // yields one empty segment.
        out.add(inside.substring(start));
        return out;
    }

    /** {@code CREATE TABLE ... ( col1, col2, ... )} 的边界 + 列段列表。 */
    private static final class Body {
        final int open;
        final int close;
        final List<String> segments;

        Body(int open, int close, List<String> segments) {
            this.open = open;
            this.close = close;
            this.segments = segments;
        }
    }
}
