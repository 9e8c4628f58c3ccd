package com.veldevel.tools.loaddump.schema.obmysql;

import com.google.common.collect.Lists;
import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.common.exception.UnsupportedGrammarException;
import com.veldevel.tools.loaddump.schema.AbstractProcedure;
import com.veldevel.tools.loaddump.schema.AbstractSchema;
import com.veldevel.tools.loaddump.schema.model.CreateObjectDefine;
import com.veldevel.tools.loaddump.schema.model.ObjectDefine;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.util.List;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * @Description procedure
 */
@Getter
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class ObMySqlProcedure extends AbstractProcedure {

    private ObMySqlRoutine routine;


    public ObMySqlProcedure(AbstractSchema schema, ObMySqlRoutine routine) {
        super(schema);
        this.routine = routine;
    }


    @Override
    public List<ObjectDefine> buildDefinition() throws UnsupportedGrammarException {
        // CREATE PROCEDURE p (IN param1 INT, INOUT param2 INT, OUT param3 INT, param4 INT)
        StringBuilder sb = new StringBuilder(256);
        // Only the routine name (and its retained schema) is quoted; the parameter modes, types and
        // definition body are appended as they are.
        sb.append("CREATE PROCEDURE ").append(this.getSchemaObjectName());
        // DETERMINISTIC is added only for the exact string "YES". The comment is a string literal
        // with backslashes and single quotes escaped.
        sb.append(" (").append(this.buildParamList()).append(")")
                .append("YES".equals(this.routine.getIsDeterministic()) ? " DETERMINISTIC" : "")
                .append(StringUtils.isNotBlank(this.routine.getComment()) ?
                        " COMMENT " + ObMySqlColumn.quote(this.routine.getComment()) : "");
        // The routine body goes on its own line after the header.
        sb.append("\n").append(this.routine.getRoutineDefinition());

        return Lists.newArrayList(new CreateObjectDefine(ObjectType.PROCEDURE, this.getSimpleObjectName(), sb.toString()));
    }


    private String buildParamList() {
        // Each parameter becomes "mode `name` type". The parameters are joined with ", ", so no
        // parameters gives "()".
        return this.getRoutine().getParameters().stream()
                .map(e -> e.getParameterMode() + " " + this.wrap(e.getParameterName()) + " " + e.getDtdIdentifier())
                .collect(Collectors.joining(", "));
    }


    @Override
    public String getQuotaCharacter() {
        return "`";
    }
}
