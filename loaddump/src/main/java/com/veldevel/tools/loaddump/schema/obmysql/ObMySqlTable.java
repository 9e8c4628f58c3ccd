/*
 * Builds the CREATE TABLE statement of an OB MySQL table from the columns, keys, checks, partition
 * and options the accessor filled in, and attaches each index's own definitions beneath it.
 * buildTableDefinition gathers the element clauses in a fixed order and wraps them after the table
 * name. It then adds buildTableOptions and the partition clause, and finally asks each index for
 * its statements. An UnsupportedGrammarException thrown on the way goes up to
 * AbstractTable.buildDefinition, which turns the whole table into a failed definition.
 */
package com.veldevel.tools.loaddump.schema.obmysql;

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
 * A table of OB MySQL mode. The definition is one CREATE TABLE with the columns and constraints,
 * and one INDEX sub-definition per index.
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class ObMySqlTable extends AbstractTable {

    /**
     * All maps keep the order in which the accessor added the entries: columns by ordinal position.
     */
    private final Map<String, ObMySqlColumn> columnMapping = new LinkedHashMap<>();
    private final Map<String, ObMySqlUniqueKey> uniqueMapping = new LinkedHashMap<>();
    private final Map<String, ObMySqlForeignKey> foreignMapping = new LinkedHashMap<>();
    private final Map<String, ObMySqlIndex> indexMapping = new LinkedHashMap<>();
    private final Map<String, ObMySqlCheck> checkMapping = new LinkedHashMap<>();
    /**
     * Null when the table has no primary key, and then no primary key clause is written.
     */
    private ObMySqlPrimaryKey primaryKey;
    private ObMySqlTablePartition tablePartition;
    /**
     * The next auto-increment value of the table.
     */
    private long autoIncrement;
    private String characterSetName;
    private String tableCollation;
    private String createOptions;
    private String engine;
    private String rowFormat;

    public ObMySqlTable(ObMySqlSchema schema) {
        super(schema);
    }

    @Override
    public ObMySqlSchema getSchema() {
        return (ObMySqlSchema) super.getSchema();
    }

    public void setSchema(ObMySqlSchema schema) {
        super.setSchema(schema);
    }

    @Override
    protected List<ObjectDefine> buildTableDefinition() throws UnsupportedGrammarException {
        // Element clauses go in this order: columns, primary key, unique keys, foreign keys,
        // checks. Each group keeps its map's insertion order.
        List<StringBuilder> elements = new ArrayList<>();
        for (ObMySqlColumn column : getColumnMapping().values()) {
            elements.add(column.buildGrammar());
        }
        // the primary key checks its columns against the table's columns
        if (getPrimaryKey() != null) {
            getPrimaryKey().setColumnMapping(getColumnMapping());
            elements.add(getPrimaryKey().buildGrammar());
        }
        for (ObMySqlUniqueKey unique : getUniqueMapping().values()) {
            elements.add(unique.buildGrammar());
        }
        for (ObMySqlForeignKey foreign : getForeignMapping().values()) {
            elements.add(foreign.buildGrammar());
        }
        for (ObMySqlCheck check : getCheckMapping().values()) {
            elements.add(check.buildGrammar());
        }
        StringBuilder sb = new StringBuilder(1024);
        sb.append("CREATE TABLE ").append(getSchemaObjectName()).append(" (");
        // Each element goes on its own tab-indented line, e.g. columns a and b give (\n\t`a`
        // int,\n\t`b` int\n).
        sb.append("\n\t").append(String.join(",\n\t", elements)).append("\n)");
        sb.append(buildTableOptions());
        // The partition clause comes after the table options, so it ends the statement before the
        // terminator.
        if (getTablePartition() != null) {
            sb.append(getTablePartition().buildGrammar());
        }
        List<ObjectDefine> indexDefines = new ArrayList<>();
        // Each index gives its own list of definitions, all kept as sub-definitions of the table
        // statement; an index that throws fails the whole table.
        for (ObMySqlIndex index : getIndexMapping().values()) {
            indexDefines.addAll(index.buildDefinition());
        }
        return Lists.newArrayList(
                new CreateObjectDefine(ObjectType.TABLE, getSimpleObjectName(), terminate(sb), indexDefines));
    }

    /**
     * e.g. " DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_bin AUTO_INCREMENT = 10 COMMENT = 'c'"; the
     * engine and row format of the source are not carried over.
     */
    private StringBuilder buildTableOptions() {
        StringBuilder sb = new StringBuilder(128);
        // Charset and collation are checked independently, so a table with only a collation still
        // gets its COLLATE option.
        if (StringUtils.isNotBlank(getCharacterSetName())) {
            sb.append(" DEFAULT CHARSET = ").append(getCharacterSetName());
        }
        if (StringUtils.isNotBlank(getTableCollation())) {
            sb.append(" COLLATE = ").append(getTableCollation());
        }
        // 1 is where every table starts
        if (getAutoIncrement() > 1) {
            sb.append(" AUTO_INCREMENT = ").append(getAutoIncrement());
        }
        // isNotEmpty rather than isNotBlank, so a comment of only spaces is still written, quoted
        // as a MySQL string literal.
        if (StringUtils.isNotEmpty(getTableComment())) {
            sb.append(" COMMENT = ").append(ObMySqlColumn.quote(getTableComment()));
        }
        // A blank or null tablegroup name writes no TABLEGROUP option.
        if (StringUtils.isNotBlank(getTableGroupName())) {
            sb.append(" TABLEGROUP = ").append(wrap(getTableGroupName()));
        }
        return sb;
    }

    @Override
    public String getQuotaCharacter() {
        return "`";
    }
}
