// Stand-in for the DDL conversion tool's converter; see the class comment.
package com.veldevel.obtools.dbdiff.converter;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.parser.ParserException;
import com.veldevel.obtools.dbdiff.compare.result.ObjectDefine;
import com.veldevel.obtools.dbdiff.configure.Configure;
import com.veldevel.obtools.dbdiff.enums.ObjectType;
import com.veldevel.obtools.dbdiff.exception.AntlrGrammarException;
import com.veldevel.obtools.dbdiff.exception.ConvertFailException;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the DDL conversion tool's converter: parses DDL in the source side's dialect with
 * druid's parser and prints each statement back in druid's normalised form for the destination
 * side's dialect, one {@link ObjectDefine} per statement.
 */
public class AntlrDDLConverter {
    private final Configure source;
    private final Configure destination;

    public AntlrDDLConverter(Configure source, Configure destination) {
        this.source = source;
        this.destination = destination;
    }

    public List<ObjectDefine> convert(String ddl, ObjectType objectType)
            throws AntlrGrammarException, ConvertFailException {
        List<SQLStatement> statements;
        try {
            statements = SQLUtils.parseStatements(ddl, source.getDbType().getDialect());
        } catch (ParserException e) {
            throw new AntlrGrammarException("Parse " + source.getDbType() + " DDL failed: " + e.getMessage(), e);
        }
        List<ObjectDefine> defines = new ArrayList<>(statements.size());
        for (SQLStatement statement : statements) {
            if (!objectType.isDefinedBy(statement)) {
                throw new ConvertFailException("Not a " + objectType + " definition: " + statement);
            }
            defines.add(new ObjectDefine(SQLUtils.toSQLString(statement, destination.getDbType().getDialect())));
        }
        return defines;
    }
}
