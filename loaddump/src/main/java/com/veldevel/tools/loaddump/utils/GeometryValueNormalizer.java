/*
 * Converts text cells of geometry-typed columns in a MySQL-mode batch into GeometryObject values.
 * normalizeRecords first sizes the batch by its widest valid record and maps each position to a
 * column name, taken from a header list or from physical column order. It then records which
 * positions are geometry columns and their SRS ids. Each cell goes through tryConvert, which tries
 * EWKT and then bare WKT, swapping point axes for SRID 4326. Empty cells become GeometryObjects
 * with no WKT, and records still holding unconverted text beside converted ones are flagged as
 * bad.
 */
package com.veldevel.tools.loaddump.utils;

import com.veldevel.tools.loaddump.common.constants.JdbcType;
import com.veldevel.tools.loaddump.common.model.GeometryObject;
import com.veldevel.tools.loaddump.common.model.Record;
import com.veldevel.tools.loaddump.common.model.TableInfo;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 将 MySQL 模式下 WKT/EWKT 字符串统一为 {@link GeometryObject}。
 */
public final class GeometryValueNormalizer {

    /** 地理坐标系 WGS84 */
    public static final int GEOGRAPHIC_SRS_WGS84 = 4326;

    /**
     * Group 1 is the numeric SRID and group 2 the geometry text; DOTALL lets the text span lines,
     * e.g. "srid=4326; POINT(1 2)" gives "4326" and "POINT(1 2)".
     */
    private static final Pattern EWKT_PATTERN =
            Pattern.compile("^SRID\\s*=\\s*(\\d+)\\s*;\\s*(.+)$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Matches only a two-coordinate point of two tokens without spaces or commas, so "POINT Z(1 2
     * 3)" or "POINT(1 2 3)" is not matched and keeps its axis order.
     */
    private static final Pattern BARE_POINT_2D =
            Pattern.compile("^POINT\\s*\\(\\s*([^\\s,]+)\\s+([^\\s,]+)\\s*\\)$", Pattern.CASE_INSENSITIVE);

    /**
     * looksLikeWkt stops at the first prefix the text starts with, so no entry here may begin with
     * an earlier entry.
     */
    private static final String[] WKT_PREFIXES = {
            "POINT", "LINESTRING", "POLYGON", "MULTIPOINT", "MULTILINESTRING",
            "MULTIPOLYGON", "GEOMETRYCOLLECTION", "GEOMCOLLECTION"
    };

    private GeometryValueNormalizer() {
    }

    public static boolean looksLikeWkt(String value) {
        if (StringUtils.isBlank(value)) {
            return false;
        }
        String trimmed = value.trim();
        // Text without any '(' is rejected at once, so "POINT EMPTY" is not treated as WKT.
        if (trimmed.indexOf('(') < 0) {
            return false;
        }
        String upper = trimmed.toUpperCase(Locale.ROOT);
        for (String prefix : WKT_PREFIXES) {
            if (!upper.startsWith(prefix)) {
                continue;
            }
            // The character after the prefix must be '(', whitespace, 'Z' or 'M': "POINTZ(1 2 3)"
            // passes, "POINTS(1 2)" fails, and a text that is only the prefix yields '\0' and
            // fails.
            char next = upper.length() > prefix.length() ? upper.charAt(prefix.length()) : '\0';
            return next == '(' || Character.isWhitespace(next) || next == 'Z' || next == 'M';
        }
        return false;
    }

    /**
     * Returns the geometry with the SRID as written in the text; no axis swap is applied on this
     * path, unlike plain WKT in tryConvert.
     */
    public static Optional<GeometryObject> tryParseEwkt(String value) {
        if (StringUtils.isBlank(value)) {
            return Optional.empty();
        }
        Matcher matcher = EWKT_PATTERN.matcher(value.trim());
        if (!matcher.matches()) {
            return Optional.empty();
        }
        String srid = matcher.group(1);
        String wkt = matcher.group(2).trim();
        // The part after the semicolon must itself pass looksLikeWkt, so "SRID=4326;abc" yields
        // empty.
        if (!looksLikeWkt(wkt)) {
            return Optional.empty();
        }
        return Optional.of(new GeometryObject(wkt, srid));
    }

    public static Optional<GeometryObject> tryConvert(Object value, Integer columnSrid) {
        // Cells that are already GeometryObject yield empty, so callers must check for them first,
        // as normalizeRecords does.
        if (value == null || value instanceof GeometryObject) {
            return Optional.empty();
        }
        String text = value.toString();
        if (StringUtils.isBlank(text) || "null".equalsIgnoreCase(text.trim())) {
            return Optional.empty();
        }
        // EWKT is tried first, so an SRID written in the value takes priority over the column
        // SRID.
        Optional<GeometryObject> ewkt = tryParseEwkt(text);
        if (ewkt.isPresent()) {
            return ewkt;
        }
        if (!looksLikeWkt(text)) {
            return Optional.empty();
        }
        String trimmed = text.trim();
        // Plain WKT takes the column SRID, or null when the column has none.
        String srid = columnSrid != null ? String.valueOf(columnSrid) : null;
        String wkt = maybeSwapPointAxisForGeographicSrs(trimmed, columnSrid);
        return Optional.of(new GeometryObject(wkt, srid));
    }

    /**
     * 地理坐标系（SRID 4326）上，将单点 WKT {@code POINT(x y)} 的坐标轴互换为 {@code POINT(y x)}；
     * 其他情况原样返回。
     */
    static String maybeSwapPointAxisForGeographicSrs(String wkt, Integer columnSrid) {
        // Any SRID other than 4326, or a null one, returns the input unchanged, including its
        // surrounding whitespace.
        if (wkt == null || columnSrid == null || columnSrid.intValue() != GEOGRAPHIC_SRS_WGS84) {
            return wkt;
        }
        Matcher matcher = BARE_POINT_2D.matcher(wkt.trim());
        if (!matcher.matches()) {
            return wkt;
        }
        String first = matcher.group(1);
        String second = matcher.group(2);
        // Spacing and case are rebuilt, e.g. "point ( 116.3 39.9 )" with SRID 4326 becomes
        // "POINT(39.9 116.3)".
        return "POINT(" + second + " " + first + ")";
    }

    /**
     * 将批内 WKT 字符串统一为 {@link GeometryObject} 并标记 {@link Record#hasGeometryField()}。
     * 转换失败时保持原值。
     */
    public static void normalizeRecords(TableInfo tableInfo, List<Record> records) {
        // A null header list makes positions map to physical column order.
        normalizeRecords(tableInfo, records, null);
    }

    /**
     * 将批内 WKT/EWKT 字符串统一为 {@link GeometryObject} 并标记 {@link Record#hasGeometryField()}。
     *
     * @param fieldNameList CSV 等稀疏表头；仅表中存在的列名可转换；
     *                      为 {@code null} 时按物理列序迭代迁移列
     */
    public static void normalizeRecords(TableInfo tableInfo, List<Record> records, List<String> fieldNameList) {
        // Only MySQL-mode tables are handled; any other table, a null table or an empty batch
        // leaves the records untouched.
        if (tableInfo == null || !tableInfo.isMySqlMode() || CollectionUtils.isEmpty(records)) {
            return;
        }
        // The widest valid record sets the array size, so every position a valid record uses is
        // covered; invalid or null records are ignored.
        int sampleSize = 0;
        for (Record record : records) {
            if (record != null && record.isValid()) {
                sampleSize = Math.max(sampleSize, record.size());
            }
        }
        if (sampleSize <= 0) {
            return;
        }
        boolean[] geometryColumns = new boolean[sampleSize];
        Integer[] columnSrids = new Integer[sampleSize];
        boolean hasGeometryColumn = false;
        for (int i = 0; i < sampleSize; i++) {
            String columnName = resolveColumnName(tableInfo, fieldNameList, i);
            // Positions with no resolvable name, virtual columns and columns tied to a database
            // sequence are never treated as geometry.
            if (columnName == null || tableInfo.isVirtualColumn(columnName) || tableInfo.containsDbSequence(columnName)) {
                continue;
            }
            String typeName = tableInfo.getColumnTypeName(columnName);
            if (JdbcType.isMysqlGeometryType(typeName)) {
                geometryColumns[i] = true;
                columnSrids[i] = tableInfo.getColumnSrsId(columnName);
                hasGeometryColumn = true;
            }
        }
        // Without a geometry column no record is touched or flagged.
        if (!hasGeometryColumn) {
            return;
        }
        for (Record record : records) {
            if (record == null || !record.isValid()) {
                continue;
            }
            boolean converted = false;
            // Shorter records are only scanned up to their own length.
            int size = Math.min(record.size(), sampleSize);
            for (int i = 0; i < size; i++) {
                if (!geometryColumns[i]) {
                    continue;
                }
                Object cell = record.get(i);
                // A cell converted earlier still counts, so the record keeps its geometry flag
                // when a batch is normalized twice.
                if (cell instanceof GeometryObject) {
                    converted = true;
                } else {
                    Optional<GeometryObject> convertedObj = tryConvert(cell, columnSrids[i]);
                    if (convertedObj.isPresent()) {
                        record.getValues().set(i, convertedObj.get());
                        converted = true;
                    } else if (isNullGeometryCell(cell)) {
                        String srid = columnSrids[i] != null ? String.valueOf(columnSrids[i]) : null;
                        record.getValues().set(i, new GeometryObject(null, srid));
                        converted = true;
                    }
                }
            }
            if (converted) {
                record.setHasGeometryField(true);
            }
        }
        // Runs after every record is converted, since it needs the state of the whole batch for
        // each column.
        markMixedGeometryFormatRecords(records, geometryColumns, sampleSize);
    }

    private static boolean isNullGeometryCell(Object cell) {
        if (cell == null) {
            return true;
        }
        String text = cell.toString();
        return StringUtils.isBlank(text) || "null".equalsIgnoreCase(text.trim());
    }

    /**
     * With a header list, the position indexes the header and the name must exist in the table's
     * column mapping; without one, the position must fall within the column list and have a
     * physical offset.
     */
    private static String resolveColumnName(TableInfo tableInfo, List<String> fieldNameList, int index) {
        if (fieldNameList != null) {
            if (index >= fieldNameList.size()) {
                return null;
            }
            String columnName = fieldNameList.get(index);
            if (columnName == null || !tableInfo.getColumnIndexMapping().containsKey(columnName)) {
                return null;
            }
            return columnName;
        }
        if (index >= tableInfo.getColumnInfoList().size()) {
            return null;
        }
        Integer offset = tableInfo.getPhysicOffset(index);
        if (offset == null) {
            return null;
        }
        return tableInfo.getColumnName(index);
    }

    /**
     * Each geometry column gets two passes: the first checks whether the batch holds both a
     * GeometryObject and a non-empty string, and only then does the second mark each record
     * holding such a string.
     */
    private static void markMixedGeometryFormatRecords(List<Record> records, boolean[] geometryColumns, int sampleSize) {
        for (int col = 0; col < sampleSize; col++) {
            if (!geometryColumns[col]) {
                continue;
            }
            boolean hasGeometryObject = false;
            boolean hasNonGeometry = false;
            for (Record record : records) {
                if (record == null || !record.isValid() || col >= record.size()) {
                    continue;
                }
                Object cell = record.get(col);
                if (cell == null) {
                    continue;
                }
                if (cell instanceof GeometryObject) {
                    hasGeometryObject = true;
                } else {
                    String text = cell.toString();
                    if (StringUtils.isNotBlank(text) && !"null".equalsIgnoreCase(text.trim())) {
                        hasNonGeometry = true;
                    }
                }
            }
            // If a column converted nowhere or everywhere, nothing is marked, e.g. "abc" in every
            // record stays as is, but "abc" beside a converted "POINT(1 2)" marks that record.
            if (!hasGeometryObject || !hasNonGeometry) {
                continue;
            }
            for (Record record : records) {
                if (record == null || !record.isValid() || col >= record.size()) {
                    continue;
                }
                Object cell = record.get(col);
                if (cell == null || cell instanceof GeometryObject) {
                    continue;
                }
                String text = cell.toString();
                if (StringUtils.isBlank(text) || "null".equalsIgnoreCase(text.trim())) {
                    continue;
                }
                // The record is flagged as unparsed with a cause naming the column offset; its
                // value is not changed.
                record.setParsed(false);
                record.setBadCause("Mixed geometry value formats in the same batch for column offset " + col
                        + ": GeometryObject and non-geometry string");
            }
        }
    }
}
