/*
 * Checks, for each server version band, that the metadata SQL files loaded for that band together
 * define every statement id in the band's expected list. Each of those statements must also hold
 * exactly the expected number of "?" characters. bands() pairs a label with a space-separated
 * "id=count" string and the base names of the files to load. The test parses those files in the
 * listed order with XmlParser and looks each id up in the resulting SqlMapper.
 */
package com.veldevel.tools.loaddump.schema.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.Arrays;
import java.util.stream.Stream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * The metadata SQL files of each version band, in the order AbstractMetadataAccessor.listXmlFiles
 * gives them, hold every statement id that ObMySqlMetadataAccessor / ObOracleMetadataAccessor
 * request in that band, each with as many "?" as the accessor binds (a sys-tenant statement gets
 * the tenant name first). XmlParser merges them (a later id replaces an earlier one).
 */
class MetaSqlFilesTest {

    /**
     * Entries are "id=count" separated by exactly one space. The test splits on single spaces, so
     * a doubled space or an entry without "=" makes its substring call throw.
     */
    private static final String MYSQL_V3 = "getSchema=1 getDependencies=2 getTableGroups=1 getTables=2 getColumns=2"
            + " getColumnExtras=3 getPrimaryKey=3 getForeignKeys=3 getIndexes=2 getIndPartitions=3 getTableGroup=3"
            + " getTabPartitions=3 getTabSubPartitions=3 getViews=1 getObjUsers=0";
    /**
     * Each appended string starts with a space, so the joined list keeps its separators.
     */
    private static final String MYSQL_22 = MYSQL_V3
            + " getTabGroupPartitions=2 getTabGroupSubPartitions=2 getRoutines=2";
    private static final String MYSQL_2271 = MYSQL_22 + " getTabGroupSubPartTemplates=2 getTabSubPartTemplates=3";
    /**
     * Spelled out in full rather than extending the earlier lists, because several counts differ:
     * getDependencies has 1 here against 2, and getTableGroups 0 against 1.
     */
    private static final String MYSQL_V4 = "getSchema=1 getDependencies=1 getTableGroups=0 getTabGroupPartitions=1"
            + " getTabGroupSubPartitions=1 getTables=2 getColumns=2 getPrimaryKey=3 getForeignKeys=2 getIndexes=2"
            + " getPartIndexes=2 getIndPartitions=2 getIndPartKeyColumns=2 getIndSubPartitions=2"
            + " getIndSubPartKeyColumns=2 getChecks=2 getTableGroup=2 getTabPartitions=2 getViews=1 getRoutines=2"
            + " getSequences=1 getObjUsers=0";

    private static final String ORACLE_21 = "getDependencies=2 getTableGroups=1 getTables=3 getTablesNoComments=2"
            + " getColumns=2 getColumnsNoComments=2 getPrimaryKey=3 getTableGroup=3 getPartTable=4 getTabPartitions=3"
            + " getTabSubPartitions=3 getTabSubPartTemplates=3 getTabPartKeyColumns=3 getTabSubPartKeyColumns=3"
            + " getIndexes=5 getIndexExpr=3 getPartIndexes=3 getIndPartitions=3 getIndPartKeyColumns=3"
            + " getIndSubPartitions=3 getIndSubPartKeyColumns=3 getViews=3 getViewDdl=2 getObjUsers=0 getRoles=0";
    /** From 2.2 on, whatever the band. */
    private static final String ORACLE_22 = "getTablespaces=0 getTables=3 getTablesNoComments=2 getColumns=2"
            + " getColumnsNoComments=2 getPrimaryKey=3 getChecks=3 getPartTable=3 getTabPartKeyColumns=2"
            + " getTabSubPartKeyColumns=2 getIndexes=5 getPartIndexes=2 getIndPartKeyColumns=2"
            + " getIndSubPartKeyColumns=2 getViews=2 getViewDdl=2 getSource=3 getTriggers=2 getSequences=2"
            + " getSynonyms=3 getObjUsers=0 getRoles=0";
    /**
     * Starts with a space because it is always appended straight after another list.
     */
    private static final String ORACLE_V3_SYS = " getDependencies=2 getTableGroups=1 getTabGroupPartitions=2"
            + " getTabGroupSubPartTemplates=2 getForeignKeys=3 getTableGroup=3 getIndPartitions=3";
    /** Up to 2.2.49 (2.2.50 itself reads index subpartitions without sys). */
    private static final String ORACLE_2220 = ORACLE_22 + ORACLE_V3_SYS + " getTabPartitions=3 getTabSubPartitions=3"
            + " getTabSubPartTemplates=3 getIndexExpr=3 getIndSubPartitions=3";
    /**
     * From 2.2.50 on, the partition and subpartition statements expect one parameter fewer than in
     * ORACLE_2220: 2 instead of 3.
     */
    private static final String ORACLE_AFTER_2250 = ORACLE_22 + " getTabPartitions=2 getTabSubPartitions=2"
            + " getTabSubPartTemplates=2 getIndSubPartitions=2 getTypes=2 getTypeBodies=2";

    /**
     * Within each band the files are listed in load order, so a statement in a later file
     * overrides one of the same id in an earlier file.
     */
    static Stream<Arguments> bands() {
        String my = "meta/obmysql/obmysql";
        String ora = "meta/oboracle/oboracle";
        return Stream.of(
                band("MySQL 1.4", MYSQL_V3, my + "14x"),
                band("MySQL 2.1", MYSQL_V3, my + "14x", my + "21x"),
                band("MySQL 2.2.30", MYSQL_22, my + "14x", my + "22x"),
                band("MySQL 2.2.71", MYSQL_2271, my + "14x", my + "22x", my + "2271"),
                band("MySQL 3.2.3", MYSQL_2271 + " getChecks=2 getSequences=1",
                        my + "14x", my + "22x", my + "2271", my + "3230"),
                band("MySQL 4.0", MYSQL_V4, my + "14x", my + "22x", my + "2271", my + "3230", my + "40x"),
                band("MySQL 4.1", MYSQL_V4 + " getGeometryColumns=2",
                        my + "14x", my + "22x", my + "2271", my + "3230", my + "40x", my + "41x"),
                band("Oracle 2.1", ORACLE_21, ora + "21x"),
                band("Oracle 2.2.25", ORACLE_2220, ora + "22x", ora + "2220"),
                band("Oracle 2.2.40", ORACLE_2220, ora + "22x", ora + "2220", ora + "2230"),
                band("Oracle 3.2", ORACLE_AFTER_2250 + ORACLE_V3_SYS + " getTabGroupSubPartitions=2"
                        + " getViewReadOnly=2", ora + "22x"),
                band("Oracle 4.0", ORACLE_AFTER_2250 + " getDependencies=2 getTableGroups=0 getTabGroupPartitions=1"
                        + " getTabGroupSubPartitions=1 getForeignKeys=2 getTableGroup=2 getIndPartitions=2",
                        ora + "22x", ora + "40x"));
    }

    /**
     * The file names arrive as an array, which JUnit passes to the test as its third String[]
     * argument.
     */
    private static Arguments band(String name, String expected, String... files) {
        return Arguments.of(name, expected, files);
    }

    /**
     * "{0}" labels each run with the band name, so a failure names the band.
     */
    @ParameterizedTest(name = "{0}")
    @MethodSource("bands")
    void everyRequestedStatementIsThereWithItsParameters(String band, String expected, String[] files)
            throws Exception {
        SqlMapper sqlMap = load(files);
        // Worked example: for "getTables=2" the id is getTables, and the text after the id plus
        // one character gives the count 2.
        for (String entry : expected.split(" ")) {
            String id = entry.substring(0, entry.indexOf('='));
            String sql = sqlMap.getSql(id);
            assertNotNull(sql, band + " lacks " + id);
            // Every "?" in the statement text is counted, including any inside quoted text.
            assertEquals(Integer.parseInt(entry.substring(id.length() + 1)), sql.chars().filter(c -> c == '?').count(),
                    band + " " + id + " parameters");
        }
    }

    private static SqlMapper load(String... files) throws Exception {
        // Each base name gets ".xml" appended, keeping the given order for XmlParser.
        return new XmlParser(Arrays.stream(files).map(f -> f + ".xml").toArray(String[]::new)).parse();
    }
}
