/*
 * Gathers the columns, keys, checks, indexes and partitioning of an Oracle-mode table and turns
 * them into one TABLE definition. buildTableDefinition joins each part's grammar into the column
 * list in a fixed order (columns, primary key, unique keys, checks, foreign keys), then adds the
 * temporary, tablespace, tablegroup and partition clauses. The terminated CREATE statement is
 * followed by COMMENT ON statements for the table and its columns, and each index's definitions
 * become child definitions of the table definition. The maps must be filled before the build, and
 * their insertion order decides the order of the output.
 */
package com.veldevel.tools.loaddump.schema.oboracle;

import com.google.common.collect.Lists;
import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.common.exception.UnsupportedGrammarException;
import com.veldevel.tools.loaddump.schema.AbstractTable;
import com.veldevel.tools.loaddump.schema.model.CreateObjectDefine;
import com.veldevel.tools.loaddump.schema.model.ObjectDefine;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A table of Oracle mode. The definition is the CREATE TABLE with the columns and constraints,
 * followed by the COMMENT ON statements, and one INDEX sub-definition per index.
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class ObOracleTable extends AbstractTable {

    /**
     * All maps keep the order in which the accessor added the entries: columns by COLUMN_ID.
     */
    private final Map<String, ObOracleColumn> columnMapping = new LinkedHashMap<>();
    private final Map<String, ObOracleUniqueKey> uniqueMapping = new LinkedHashMap<>();
    private final Map<String, ObOracleForeignKey> foreignMapping = new LinkedHashMap<>();
    private final Map<String, ObOracleIndex> indexMapping = new LinkedHashMap<>();
    private final Map<String, ObOracleCheck> checkMapping = new LinkedHashMap<>();
    /**
     * Null when the table has no primary key; then no primary key line is written.
     */
    private ObOraclePrimaryKey primaryKey;
    /**
     * Only a non-null value adds the PARTITION BY clause after the column list.
     */
    private ObOracleTablePartition tablePartition;
    private String clusterName;
    private String tablespaceName;
    /**
     * Y for a global temporary table
     */
    private String temporary;
    /**
     * SYS$SESSION or SYS$TRANSACTION for a temporary table
     */
    private String duration;
    /**
     * YES or NO
     */
    private String partitioned;
    private String rowMovement;
    private String compression;
    private String compressFor;
    private String dropped;

    public ObOracleTable(ObOracleSchema schema) {
        super(schema);
    }

    /**
     * Narrows the inherited schema to the Oracle-mode type; a schema of another class set through
     * the parent setter would make this cast throw ClassCastException.
     */
    @Override
    public ObOracleSchema getSchema() {
        return (ObOracleSchema) super.getSchema();
    }

    public void setSchema(ObOracleSchema schema) {
        super.setSchema(schema);
    }

    @Override
    protected List<ObjectDefine> buildTableDefinition() throws UnsupportedGrammarException {
        // Constraint lines follow all column lines, and within each group the map order is kept.
        List<StringBuilder> elements = new ArrayList<>();
        for (ObOracleColumn column : getColumnMapping().values()) {
            elements.add(column.buildGrammar());
        }
        if (getPrimaryKey() != null) {
            elements.add(getPrimaryKey().buildGrammar());
        }
        for (ObOracleUniqueKey unique : getUniqueMapping().values()) {
            elements.add(unique.buildGrammar());
        }
        for (ObOracleCheck check : getCheckMapping().values()) {
            StringBuilder grammar = check.buildGrammar();
            // a check without a condition gives nothing
            if (grammar.length() > 0) {
                elements.add(grammar);
            }
        }
        for (ObOracleForeignKey foreign : getForeignMapping().values()) {
            elements.add(foreign.buildGrammar());
        }
        // Only the exact value Y counts; null or any other value gives an ordinary CREATE TABLE.
        boolean temporary = "Y".equals(getTemporary());
        StringBuilder sb = new StringBuilder(1024);
        sb.append(temporary ? "CREATE GLOBAL TEMPORARY TABLE " : "CREATE TABLE ").append(getSchemaObjectName());
        // Elements are joined with a comma, newline and tab, so two columns a and b give "
        // (\n\ta,\n\tb\n)"; an empty list still gives " (\n\t\n)".
        sb.append(" (\n\t").append(String.join(",\n\t", elements)).append("\n)");
        if (temporary) {
            // Only SYS$SESSION keeps rows across commits; any other duration, null included, is
            // written as ON COMMIT DELETE ROWS.
            sb.append("SYS$SESSION".equals(getDuration()) ? " ON COMMIT PRESERVE ROWS" : " ON COMMIT DELETE ROWS");
        }
        if (StringUtils.isNotBlank(getTablespaceName())) {
            sb.append(" TABLESPACE ").append(wrap(getTablespaceName()));
        }
        if (StringUtils.isNotBlank(getTableGroupName())) {
            sb.append(" TABLEGROUP = ").append(wrap(getTableGroupName()));
        }
        if (getTablePartition() != null) {
            sb.append(getTablePartition().buildGrammar());
        }
        // Comments are separate statements, so they are collected apart from sb and placed after
        // the terminated CREATE rather than inside it.
        StringBuilder comments = new StringBuilder();
        // isNotEmpty rather than isNotBlank, so a comment made only of spaces is still written.
        if (StringUtils.isNotEmpty(getTableComment())) {
            comments.append("\nCOMMENT ON TABLE ").append(getSchemaObjectName()).append(" IS ")
                    .append(quote(getTableComment())).append(";");
        }
        for (ObOracleColumn column : getColumnMapping().values()) {
            if (StringUtils.isNotEmpty(column.getColumnComment())) {
                comments.append("\nCOMMENT ON COLUMN ").append(getSchemaObjectName()).append(".")
                        .append(column.getWrappedName()).append(" IS ").append(quote(column.getColumnComment()))
                        .append(";");
            }
        }
        // Index definitions stay separate statements, attached as children of the table definition
        // rather than appended to its text.
        List<ObjectDefine> indexDefines = new ArrayList<>();
        for (ObOracleIndex index : getIndexMapping().values()) {
            indexDefines.addAll(index.buildDefinition());
        }
        // terminate closes the CREATE statement before the comment statements are appended; each
        // of those already ends with its own semicolon.
        return Lists.newArrayList(new CreateObjectDefine(ObjectType.TABLE, getSimpleObjectName(),
                terminate(sb) + comments, indexDefines));
    }

    /**
     * Makes a SQL string literal by doubling each single quote: it's becomes 'it''s'.
     */
    private static String quote(String value) {
        return "'" + value.replace("'", "''") + "'";
    }
}
