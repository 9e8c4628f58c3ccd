/*
 * Gathers the keys that name metadata queries, grouped by the kind of database object each one
 * reads: schema, tables, views, triggers, routines, partitions, table groups and more. Each value
 * is a lowerCamel word that begins with "get". All 53 values are distinct, so each key names one
 * query. The string value, not the constant's Java name, is the key text, and it is
 * case-sensitive, as in "getDbLinks".
 */
package com.veldevel.tools.loaddump.common.constants;

/**
 * names of sql statements
 *
 */
public final class Statements {

    /**
     * schema information
     */
    public static final String GET_SCHEMA = "getSchema";
    public static final String GET_DEPENDENCIES = "getDependencies";
    public static final String GET_TABLESPACES = "getTablespaces";

    /**
     * tables information
     */
    public static final String GET_TABLES = "getTables";
    /**
     * The no-comment variants add "NoComments" to the base key, for example getTables becomes
     * getTablesNoComments and getColumns becomes getColumnsNoComments.
     */
    public static final String GET_TABLES_NO_COMMENTS = "getTablesNoComments";
    public static final String GET_COLUMNS = "getColumns";
    public static final String GET_COLUMNS_NO_COMMENTS = "getColumnsNoComments";
    public static final String GET_GEOMETRY_COLUMNS = "getGeometryColumns";
    public static final String GET_COLUMN_EXTRAS = "getColumnExtras";
    public static final String GET_COMPUTE_COLUMNS = "getComputeColumns";
    public static final String GET_PRIMARY_KEY = "getPrimaryKey";
    public static final String GET_FOREIGN_KEYS = "getForeignKeys";
    public static final String GET_INDEXES = "getIndexes";
    public static final String GET_INDEX_EXPR = "getIndexExpr";
    public static final String GET_CHECKS = "getChecks";

    /**
     * views information
     */
    public static final String GET_VIEWS = "getViews";
    public static final String GET_VIEW_DDL = "getViewDdl";
    public static final String GET_VIEW_READ_ONLY = "getViewReadOnly";

    /**
     * triggers information
     */
    public static final String GET_TRIGGERS = "getTriggers";
    public static final String GET_OBJ_USERS = "getObjUsers";
    public static final String GET_ROLES = "getRoles";

    /**
     * routines information
     */
    public static final String GET_EVENTS = "getEvents";
    public static final String GET_ROUTINES = "getRoutines";
    public static final String GET_SOURCE = "getSource";

    /**
     * functions information
     */
    public static final String GET_FUNCTIONS = "getFunctions";

    /**
     * procedures information
     */
    public static final String GET_PROCEDURES = "getProcedures";

    /**
     * cursors information
     */
    public static final String GET_CURSORS = "getCursors";

    /**
     * synonyms information
     */
    public static final String GET_SYNONYMS = "getSynonyms";

    /**
     * mviews information
     */
    public static final String GET_MVIEWS = "getMviews";

    /**
     * sequences information
     */
    public static final String GET_SEQUENCES = "getSequences";

    /**
     * dblinks information
     */
    public static final String GET_DBLINKS = "getDbLinks";

    /**
     * packages information
     */
    public static final String GET_PACKAGES = "getPackages";
    public static final String GET_PACKAGE_BODIES = "getPackageBodies";

    /**
     * types information
     */
    public static final String GET_TYPES = "getTypes";
    public static final String GET_TYPE_BODIES = "getTypeBodies";

    /**
     * jobs information
     */
    public static final String GET_JOBS = "getJobs";

    /**
     * part tables information
     */
    public static final String GET_PART_TABLE = "getPartTable";
    /**
     * Within the partition keys, "Tab" marks table-level keys and "Ind" marks index-level keys,
     * while "SubPart" marks the subpartition form of each, as in getTabPartitions and
     * getTabSubPartitions.
     */
    public static final String GET_TAB_PARTITIONS = "getTabPartitions";
    public static final String GET_TAB_SUBPARTITIONS = "getTabSubPartitions";
    public static final String GET_TAB_SUBPART_TEMPLATES = "getTabSubPartTemplates";
    public static final String GET_TAB_PART_KEY_COLUMNS = "getTabPartKeyColumns";
    public static final String GET_TAB_SUBPART_KEY_COLUMNS = "getTabSubPartKeyColumns";
    public static final String GET_PART_INDEXES = "getPartIndexes";
    public static final String GET_IND_PARTITIONS = "getIndPartitions";
    /**
     * The value and the constant name differ here: the value is "getFuncIndexColumns", while the
     * name reads FUNC_INDEX_INDEXES. Only the value is the key text.
     */
    public static final String GET_FUNC_INDEX_INDEXES = "getFuncIndexColumns";
    public static final String GET_IND_SUBPARTITIONS = "getIndSubPartitions";
    public static final String GET_IND_PART_KEY_COLUMNS = "getIndPartKeyColumns";
    public static final String GET_IND_SUBPART_KEY_COLUMNS = "getIndSubPartKeyColumns";

    /**
     * tablegroups information
     */
    public static final String GET_TABLE_GROUP = "getTableGroup";
    /**
     * This key differs from GET_TABLE_GROUP by a single trailing "s", so exact, case-sensitive
     * equality is what keeps the two apart.
     */
    public static final String GET_TABLE_GROUPS = "getTableGroups";
    public static final String GET_TABGROUP_PARTITIONS = "getTabGroupPartitions";
    public static final String GET_TABGROUP_SUBPARTITIONS = "getTabGroupSubPartitions";
    public static final String GET_TABGROUP_SUBPART_TEMPLATES = "getTabGroupSubPartTemplates";

    /**
     * The private constructor blocks instances, and final blocks subclasses.
     */
    private Statements() {}
}
