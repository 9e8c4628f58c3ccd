/*
 * Turns a data type literal such as "timestamp(6) with time zone" into a DataType by acting as the
 * visitor for DataTypeParser. All parsing happens in the constructor, which fills the name and
 * argument lists. doGenerate later joins the collected names with single spaces. Each instance
 * therefore represents exactly one literal.
 */
package com.veldevel.tools.loaddump.common.model.datatype.factory;

import com.veldevel.tools.loaddump.common.model.datatype.DataType;
import com.veldevel.tools.loaddump.common.model.datatype.parser.DataTypeParser;
import com.veldevel.tools.loaddump.common.model.datatype.parser.DataTypeToken;
import com.veldevel.tools.loaddump.common.model.datatype.parser.DataTypeTokenVisitor;

import java.util.ArrayList;
import java.util.List;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class LiteralDataTypeFactory extends AbstractDataTypeFactory implements DataTypeTokenVisitor {

    /**
     * Current bracket depth. Name tokens at depth zero or below form the type name, and deeper
     * ones become args. E.g. "timestamp(6) with time zone" gives the name "timestamp with time
     * zone" and args ["6"]. The base class then sees a name without parentheses.
     */
    private Integer bracketCounter = 0;
    private final List<String> dataTypeNames = new ArrayList<>();
    private final List<String> args = new ArrayList<>();

    public LiteralDataTypeFactory(@NonNull String dataType) {
        DataTypeParser dataTypeParser = new DataTypeParser(DataTypeParser.getTokens(dataType));
        dataTypeParser.parse(this);
    }

    @Override
    protected DataType doGenerate() {
        return new DataType(String.join(" ", dataTypeNames), args);
    }

    @Override
    public void visitName(@NonNull DataTypeToken token) {
        if (bracketCounter <= 0) {
            dataTypeNames.add(token.getText());
        } else {
            args.add(token.getText());
        }
    }

    @Override
    public void visitNumber(@NonNull DataTypeToken token) {
        try {
            // Numbers are kept as text and go into args at any bracket depth, even outside
            // brackets.
            args.add(token.getText());
        } catch (Exception e) {
            log.warn("Failed to parse integer, token={}", token, e);
        }
    }

    /**
     * Unknown tokens are dropped and add nothing to either the name or the args.
     */
    @Override
    public void visitUnknown(@NonNull DataTypeToken token) {
    }

    @Override
    public void visitBrackets(@NonNull DataTypeToken token) {
        // An unmatched ")" can push the counter below zero, and later names still count as
        // type-name words because visitName tests for <= 0.
        if ("(".equals(token.getText())) {
            bracketCounter++;
        } else if (")".equals(token.getText())) {
            bracketCounter--;
        }
    }
}
