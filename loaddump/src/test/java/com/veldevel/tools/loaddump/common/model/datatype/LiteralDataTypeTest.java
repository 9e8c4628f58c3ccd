/*
 * Feeds column type literals through LiteralDataTypeFactory and DataTypeParser. It checks the
 * resulting type name, argument list, token positions and the precision of time types. assertType
 * builds a DataType from one literal and compares its name and args, passing the literal as the
 * failure message.
 */
package com.veldevel.tools.loaddump.common.model.datatype;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.tools.loaddump.common.model.datatype.factory.LiteralDataTypeFactory;
import com.veldevel.tools.loaddump.common.model.datatype.parser.DataTypeParser;
import com.veldevel.tools.loaddump.common.model.datatype.parser.DataTypeToken;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Column types as the metadata queries return them, read through the factory the metadata
 * provider uses.
 */
class LiteralDataTypeTest {

    @Test
    void typeWordsBecomeTheNameAndBracketContentTheArgs() throws Exception {
        assertType("int", Collections.singletonList("11"), "int(11)");
        assertType("varchar", Collections.singletonList("20"), "varchar(20)");
        assertType("number", Arrays.asList("10", "2"), "number(10,2)");
        // Case is lowered, and words after the brackets join the name: INT(10) UNSIGNED becomes
        // "int unsigned" with the arg 10.
        assertType("int unsigned", Collections.singletonList("10"), "INT(10) UNSIGNED");
        assertType("timestamp with local time zone", Collections.singletonList("6"),
                "timestamp(6) with local time zone");
        // Bracket groups inside the words are collected in order, so day(2) and second(6) give [2,
        // 6] while the name keeps all four words.
        assertType("interval day to second", Arrays.asList("2", "6"), "interval day(2) to second(6)");
        // names inside the brackets are args too
        assertType("enum", Arrays.asList("a", "b"), "enum('a','b')");
    }

    @Test
    void tokensKeepTheirPositions() {
        // The space is dropped: number, "(", "10", ",", "2", ")" are the six tokens. "number("
        // fills indexes 0 to 6, so "10" runs from 7 to 8 inclusive. The comma is INVALID_TYPE and
        // the closing bracket is BRACKETS_TYPE.
        List<DataTypeToken> tokens = DataTypeParser.getTokens("number(10, 2)");
        assertEquals(6, tokens.size());
        DataTypeToken ten = tokens.get(2);
        assertEquals("10", ten.getText());
        assertEquals(DataTypeToken.NUMBER_TYPE, ten.getType());
        assertEquals(7, ten.getStartIndex());
        assertEquals(8, ten.getStopIndex());
        assertEquals(DataTypeToken.INVALID_TYPE, tokens.get(3).getType());
        assertEquals(DataTypeToken.BRACKETS_TYPE, tokens.get(5).getType());
    }

    @Test
    void aPrecisionTurnsTimeTypesIntoTimeDataTypes() throws Exception {
        // With a precision set, a timestamp literal becomes an ObTimeDataType. Its name loses the
        // (6), and its precision is the value passed to setPrecision.
        LiteralDataTypeFactory factory = new LiteralDataTypeFactory("timestamp(6) with time zone");
        factory.setPrecision(6);
        DataType type = factory.generate();
        assertTrue(type instanceof ObTimeDataType);
        assertEquals("timestamp with time zone", type.getDataTypeName());
        assertEquals(6, ((ObTimeDataType) type).getPrecision());

        // interval types and other types keep the raw type
        LiteralDataTypeFactory interval = new LiteralDataTypeFactory("interval day(2) to second(6)");
        interval.setPrecision(6);
        assertFalse(interval.generate() instanceof ObTimeDataType);
    }

    private static void assertType(String name, List<String> args, String literal) throws Exception {
        DataType type = new LiteralDataTypeFactory(literal).generate();
        assertEquals(name, type.getDataTypeName(), literal);
        assertEquals(args, type.getArgs(), literal);
    }
}
