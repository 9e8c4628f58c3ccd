/*
 * Renders a MySQL-mode stored function as one CREATE FUNCTION statement, built from the fields of
 * the ObMySqlRoutine it wraps. buildDefinition assembles the header, the parameter list, the
 * return type and the security clause. It then adds the optional DETERMINISTIC and COMMENT clauses
 * and finally the routine body, returning the result as a single-element list.
 */
package com.veldevel.tools.loaddump.schema.obmysql;

import com.google.common.collect.Lists;
import com.veldevel.tools.loaddump.common.JavaOpts;
import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.common.exception.UnsupportedGrammarException;
import com.veldevel.tools.loaddump.schema.AbstractFunction;
import com.veldevel.tools.loaddump.schema.AbstractSchema;
import com.veldevel.tools.loaddump.schema.model.CreateObjectDefine;
import com.veldevel.tools.loaddump.schema.model.ObjectDefine;
import com.veldevel.tools.loaddump.utils.StringUtils;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Implementation class for the OB MySQL Function definition interface.
 */
@Getter
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class ObMySqlFunction extends AbstractFunction {
    /**
     * Every part of the statement comes from this routine; if it is null, buildDefinition throws
     * NullPointerException on its first access.
     */
    private ObMySqlRoutine routine;

    public ObMySqlFunction(AbstractSchema schema, ObMySqlRoutine routine) {
        super(schema);
        this.routine = routine;
    }

    @Override
    public List<ObjectDefine> buildDefinition() throws UnsupportedGrammarException {
        StringBuilder sb = new StringBuilder(256);
        sb.append("CREATE ");
        // The definer clause is written only when the definer is non-blank and the global
        // enableDefiner switch is on.
        if (StringUtils.isNotBlank(getRoutine().getDefiner()) && JavaOpts.enableDefiner) {
            sb.append("DEFINER=").append(getRoutine().getDefiner()).append(" ");
        }
        sb.append("FUNCTION ").append(getSchemaObjectName());
        // With no parameters the join yields an empty string, so the header ends in ().
        sb.append(" (").append(buildParamList()).append(")");
        sb.append("\nRETURNS ").append(getRoutine().getDtdIdentifier());
        sb.append("\nSQL SECURITY ").append(getRoutine().getSecurityType());
        // DETERMINISTIC is added only for the exact string YES. Single quotes in the comment are
        // doubled, so it's becomes 'it''s'.
        sb.append("YES".equals(getRoutine().getIsDeterministic()) ? "\nDETERMINISTIC" : "")
                .append(StringUtils.isNotBlank(getRoutine().getComment())
                        ? "\nCOMMENT '" + getRoutine().getComment().replace("'", "''") + "'"
                        : "");
        sb.append("\n").append(getRoutine().getRoutineDefinition());
        return Lists.newArrayList(
                new CreateObjectDefine(ObjectType.FUNCTION, getSimpleObjectName(), terminate(sb)));
    }

    private String buildParamList() {
        // Each parameter becomes its wrapped name, a space and its type, and entries are separated
        // by a comma and a space, as in name1 type1, name2 type2.
        return getRoutine().getParameters().stream()
                .map(e -> wrap(e.getParameterName()) + " " + e.getDtdIdentifier())
                .collect(Collectors.joining(", "));
    }

    @Override
    public String getQuotaCharacter() {
        return "`";
    }

}
