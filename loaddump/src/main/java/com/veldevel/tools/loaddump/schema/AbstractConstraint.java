package com.veldevel.tools.loaddump.schema;

import com.veldevel.tools.loaddump.schema.base.IGrammar;
import com.veldevel.tools.loaddump.schema.base.KeyColumn;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * className：AbstractConstraint
 **/
@Setter
@Getter
@ToString
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public abstract class AbstractConstraint extends AbstractOwnership implements IGrammar {

    private final Collection<KeyColumn> constraintColumns = new ArrayList<>();
    private final Collection<KeyColumn> foreignColumns = new ArrayList<>();
    private final Collection<KeyColumn> referencedColumns = new ArrayList<>();
    private String constraintSchema;     // 示例：test
    private String constraintName;       // 示例：emp_dept_b_fk
    private String constraintType;       // 示例：R
    private String refTableOwner;        // 示例：test
    private String refTableName;         // 示例：dept_b
    private String deleteRule;
    private String updateRule;

    /**
     * Keys cover both single-letter codes and full rule names; a rule missing from the map has no
     * clause in the mapping.
     */
    public static final Map<String, String> DELETE_RULE_MAPPING = new HashMap<>();

    static {
        // Each value starts with a space so it can be appended straight after the REFERENCES
        // clause.
        DELETE_RULE_MAPPING.put("C", " ON DELETE CASCADE");
        DELETE_RULE_MAPPING.put("N", " ON DELETE SET NULL");
        DELETE_RULE_MAPPING.put("R", " ON DELETE RESTRICT");
        DELETE_RULE_MAPPING.put("CASCADE", " ON DELETE CASCADE");
        DELETE_RULE_MAPPING.put("SET NULL", " ON DELETE SET NULL");
        DELETE_RULE_MAPPING.put("RESTRICT", " ON DELETE RESTRICT");
        DELETE_RULE_MAPPING.put("SET DEFAULT", " ON DELETE SET DEFAULT");

    }

    /**
     * Unlike the delete mapping there are no C or N codes, so only R has a short code here.
     */
    public static final Map<String, String> UPDATE_RULE_MAPPING = new HashMap<>();

    static {
        UPDATE_RULE_MAPPING.put("R", " ON UPDATE RESTRICT");
        UPDATE_RULE_MAPPING.put("CASCADE", " ON UPDATE CASCADE");
        UPDATE_RULE_MAPPING.put("SET NULL", " ON UPDATE SET NULL");
        UPDATE_RULE_MAPPING.put("RESTRICT", " ON UPDATE RESTRICT");
        UPDATE_RULE_MAPPING.put("SET DEFAULT", " ON UPDATE SET DEFAULT");
    }

    /**
     * description：the abstract constraint
     * @param abstractSchema abstract schema
     */
    public AbstractConstraint(AbstractSchema abstractSchema) {
        super(abstractSchema);
    }


    /**
     * description：wrap and join the table owner and table name, the way to wrap is parent invoke wrap method
     * comment: the owner is only prepended when the schema is required or differs from the current one.
     * @return wrapped and join table reference
     */
    protected String getRefOwnerTableName() {
        StringBuilder stringBuilder = new StringBuilder();
        // The owner is prepended when the global option asks for schemas or the referenced table
        // lives in another schema; with a null owner notEquals decides alone.
        if (super.getGlobal().withSchema() ||
                StringUtils.notEquals(getRefTableOwner(), getSchemaName())) {
            stringBuilder.append(wrap(getRefTableOwner())).append(".");
        }
        return stringBuilder.append(wrap(getRefTableName())).toString();
    }

    /**
     * description：join the constraint columns, appending the sub part (prefix length) if present
     * @return constraint columns
     */
    public StringBuilder joinConstraintColumns() {
        String collection = getConstraintColumns().stream().map(e -> {
            String columnName = wrap(e.getColumnName());
            String subPart = e.getSubPart();
            if (StringUtils.isNotBlank(subPart)) {
                // A prefix length yields, for example, the column wrapped with "(10)" appended for
                // a subPart of 10.
                columnName = columnName + "(" + subPart + ")";
            }
            return columnName;
        }).collect(Collectors.joining(", "));
        // An empty column list still gives an enclosed empty string.
        return enclose(collection);
    }

    /**
     * description：join the foreign index key columns.
     * @return foreign columns
     */
    public StringBuilder joinForeignConstraintColumns() {
        return enclose(getForeignColumns().stream()
                .map(e -> wrap(e.getColumnName()))
                .collect(Collectors.joining(", ")));
    }
    
    /**
     * description：join the reference constraint columns for the foreign index key.
     * @return referenced columns
     */
    public StringBuilder joinRefConstraintColumns() {
        return enclose(getReferencedColumns().stream()
                .map(e -> wrap(e.getColumnName()))
                .collect(Collectors.joining(", ")));
    }

    /**
     * description： FOREIGN COLUMNS + REFERENCED TABLE + REFERENCED COLUMNS
     * @return the unique reference key of the foreign key
     */
    public String buildUniqueReference() {
        // Used as an identity key: two foreign keys with the same columns, target table and target
        // columns give equal strings.
        StringBuilder check = new StringBuilder();
        // foreign unique index of columns.
        check.append(joinForeignConstraintColumns());
        // table reference.
        check.append(getRefTableOwner()).append(".").append(getRefTableName());
        // reference unique colume index
        check.append(joinRefConstraintColumns());
        return check.toString();
    }

}
