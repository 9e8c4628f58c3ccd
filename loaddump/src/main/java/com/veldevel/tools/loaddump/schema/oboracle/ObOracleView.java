/*
 * Models a view in an Oracle-mode schema and turns it into a single CREATE statement. Column
 * names, an optional primary key and unique keys are kept in insertion order and rendered inside
 * the column list. The query itself comes from getText(). When isFullText() holds, that text is
 * emitted as it stands. Otherwise buildDefinition assembles CREATE OR REPLACE [FORCE] VIEW name
 * (...) AS query [WITH READ ONLY] between DELIMITER $$ and $$.
 */
package com.veldevel.tools.loaddump.schema.oboracle;

import com.google.common.collect.Lists;
import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.common.exception.UnsupportedGrammarException;
import com.veldevel.tools.loaddump.schema.AbstractView;
import com.veldevel.tools.loaddump.schema.model.CreateObjectDefine;
import com.veldevel.tools.loaddump.schema.model.ObjectDefine;
import com.veldevel.tools.loaddump.utils.CollectionUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class ObOracleView extends AbstractView {

    /**
     * LinkedHashMap keeps columns in the order they were put; only the values are read when
     * building, never the keys.
     */
    private final Map<String, ObOracleColumn> columnMapping = new LinkedHashMap<>();
    /**
     * Rendered after the columns and the primary key, in insertion order.
     */
    private final Map<String, ObOracleUniqueKey> uniqueMapping = new LinkedHashMap<>();
    private Integer textLength;
    private Integer oidTextLength;
    private String oidText;
    private String viewType;
    private String superViewName;
    private String editioningView;
    /**
     * When true, FORCE is written after CREATE OR REPLACE.
     */
    private boolean force;
    /**
     * Rendered only when at least one column is mapped, as the first entry after the columns.
     */
    private ObOraclePrimaryKey primaryKey;

    public ObOracleView(ObOracleSchema schema) {
        super(schema);
    }

    @Override
    public List<ObjectDefine> buildDefinition() throws UnsupportedGrammarException {
        // The query body is used verbatim, either as the whole statement or after AS.
        String text = getText();
        if (isFullText()) {
            // On the full-text path the force, column, key and read-only settings are all ignored.
            return Lists.newArrayList(new CreateObjectDefine(ObjectType.VIEW, getSimpleObjectName(), terminate(text)));
        }
        StringBuilder sb = new StringBuilder();
        String objectName = getSchemaObjectName();
        // Opens a DELIMITER $$ block, which the $$ appended at the end closes.
        sb.append("DELIMITER $$").append("\n");
        sb.append("CREATE OR REPLACE ");
        if (isForce()) {
            sb.append("FORCE ");
        }
        sb.append("VIEW ").append(objectName);
        Collection<ObOracleColumn> columns = getColumnMapping().values();
        // With no columns the parenthesised list is left out, and the keys are skipped with it.
        // For example, columns A and B plus a primary key give " (\n\twrap(A),\n\twrap(B),\n\t<key
        // grammar>)".
        if (CollectionUtils.isNotEmpty(columns)) {
            sb.append(" (");
            Iterator<ObOracleColumn> iter1 = getColumnMapping().values().iterator();
            while (iter1.hasNext()) {
                sb.append("\n\t").append(wrap(iter1.next().getColumnName()));
                // Commas go only between columns; each key below brings its own leading comma, so
                // the list never ends with one.
                if (iter1.hasNext()) {
                    sb.append(",");
                }
            }
            ObOraclePrimaryKey primaryKey = getPrimaryKey();
            if (primaryKey != null) {
                sb.append(",").append("\n\t").append(primaryKey.buildGrammar());
            }
            Iterator<ObOracleUniqueKey> iter2 = getUniqueMapping().values().iterator();
            while (iter2.hasNext()) {
                sb.append(",").append("\n\t").append(iter2.next().buildGrammar());
            }
            sb.append(")");
        }
        sb.append(" AS ").append("\n").append(text);
        // Matches Y ignoring case; any other value, or null, leaves the clause out.
        if ("Y".equalsIgnoreCase(getReadOnly())) {
            // The query may end in ';', which has to be dropped so that WITH READ ONLY joins the
            // statement rather than following its terminator.
            removeTrailingTerminator(sb);
            sb.append("\nWITH READ ONLY");
        }
        // The closing $$ sits on its own line, after the query or the read-only clause.
        sb.append("\n").append("$$");
        return Lists.newArrayList(new CreateObjectDefine(ObjectType.VIEW, getSimpleObjectName(), terminate(sb)));
    }

    // strips trailing whitespace and one trailing ';' so that a clause can be appended, e.g.
    // "CREATE VIEW V1 AS SELECT * FROM TEST;  WITH READ ONLY"
    private void removeTrailingTerminator(StringBuilder definition) {
        int end = definition.length();
        // Walks back over trailing whitespace, then drops at most one ';'. For example, "SELECT 1
        // ;  " becomes "SELECT 1 ", because whitespace before the ';' is kept. An empty builder
        // stays empty.
        while (end > 0 && Character.isWhitespace(definition.charAt(end - 1))) {
            end--;
        }
        if (end > 0 && definition.charAt(end - 1) == ';') {
            end--;
        }
        definition.setLength(end);
    }

}
