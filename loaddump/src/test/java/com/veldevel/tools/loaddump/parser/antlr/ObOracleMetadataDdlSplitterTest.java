/*
 * Checks that the Oracle metadata DDL splitter separates a type specification from the type body
 * that follows it. The spec hides "CREATE TYPE BODY" inside a line comment and the body hides
 * "CREATE TYPE" inside a string literal, so neither text may start a new segment.
 */
package com.veldevel.tools.loaddump.parser.antlr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.schema.accessor.ObOracleMetadataDdlSplitter;

import java.util.List;

import org.junit.jupiter.api.Test;

class ObOracleMetadataDdlSplitterTest {

    @Test
    void typeSpecIsCutFromItsBody() {
        String spec = "\n  CREATE OR REPLACE EDITIONABLE TYPE \"SRC\".\"TY\" AS OBJECT (\n"
                + "    A NUMBER, -- CREATE TYPE BODY in a comment\n"
                + "    MEMBER FUNCTION F RETURN VARCHAR2);\n/\n";
        String body = "  CREATE OR REPLACE TYPE BODY \"SRC\".\"TY\" AS\n"
                + "    MEMBER FUNCTION F RETURN VARCHAR2 IS BEGIN RETURN 'CREATE TYPE X'; END;\n"
                + "  END;\n/\n";

        List<ObOracleMetadataDdlSplitter.DdlSegment> segments = ObOracleMetadataDdlSplitter.split(spec + body);

        assertEquals(2, segments.size());
        assertEquals(ObjectType.TYPE_BODY, segments.get(1).getObjectType());
        // The body segment is kept byte for byte, with its leading spaces and its closing slash
        // line. extractFirst returns the spec with its leading newline.
        assertEquals(body, segments.get(1).getText());
        assertEquals(spec, ObOracleMetadataDdlSplitter.extractFirst(spec + body, ObjectType.TYPE));
    }
}
