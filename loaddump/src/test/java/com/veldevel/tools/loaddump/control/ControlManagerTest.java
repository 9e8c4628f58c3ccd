/*
 * Writes control-file text to a temporary file, parses it for schema s, table t and MySQL mode,
 * then checks the transform result for each column and the column mapping. parse always writes
 * t.ctrl and passes the single table name t, so every column defined in a test belongs to table t.
 * transform fixes the schema and table, so a test passes only a column and a raw value. Several
 * tests splice extra columns into ControlParserTest.SAMPLE.
 */
package com.veldevel.tools.loaddump.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.tools.loaddump.common.enums.ServerMode;
import com.veldevel.tools.loaddump.common.model.MapObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Control files through ControlManager.parse and transform, as the loader and the dumper use them.
 */
class ControlManagerTest {

    @TempDir
    Path dir;

    /**
     * Each call overwrites the same file in the per-test directory before parsing it.
     */
    private ControlManager parse(String text) throws Exception {
        File file = dir.resolve("t.ctrl").toFile();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return ControlManager.parse(file, "s", Collections.singleton("t"), ServerMode.MYSQL);
    }

    private static String transform(ControlManager cm, String column, String value) {
        return cm.transform("s", "t", column, value);
    }

    @Test
    void transformsTheColumnsOfAControlFile() throws Exception {
        // Two columns are inserted before source by replacing its leading two spaces, so source
        // stays last. plain decrypts what it encrypted, and flag combines NOT, IN, IS NOT NULL,
        // AND and OR.
        ControlManager cm = parse(ControlParserTest.SAMPLE.replace("  source", String.join("\n",
                "  plain    map(5) sm4_decrypt(sm4_encrypt(card, $k, 'hex'), $k, 'hex'),",
                "  flag     case when not flag in ('a', 'b') and flag is not null or flag = 'a' then 'Y' else 'N' end,",
                "  source")));
        assertEquals("AB", transform(cm, "name", " ab "));
        // trunc(amount * 100, 0): 12.345 * 100 = 1234.5, truncated to 1234.
        assertEquals("1234", transform(cm, "amount", "12.345"));
        assertEquals("ACTIVE", transform(cm, "status", "Y"));
        assertEquals("CLOSED", transform(cm, "status", "0"));
        // mask_show_last_n keeps the last 4 of the 11 digits and shows the other 7 as "*".
        assertEquals("*******1234", transform(cm, "phone", "13800001234"));
        // Decrypting with the same key $k and 'hex' gives back the input, spaces included.
        assertEquals("6222 0001", transform(cm, "plain", "6222 0001"));
        // The yyyyMMddHHmmss input is read and printed with milliseconds.
        assertEquals("2024-01-02 03:04:05.000", transform(cm, "created", "20240102030405"));
        // The results show that NOT covers only the IN, and AND binds tighter than OR. "c" passes
        // the AND branch. "a" fails it but matches flag = 'a'. "b" fails both. null fails both IS
        // NOT NULL and = 'a', so it gives N.
        assertEquals("Y", transform(cm, "flag", "c"));
        assertEquals("Y", transform(cm, "flag", "a"));
        assertEquals("N", transform(cm, "flag", "b"));
        assertEquals("N", transform(cm, "flag", null));

        // The mapping is keyed by table, then by column. name was declared map(2) and its source
        // is 1, a zero-based field index.
        Map<String, MapObject> mapping = cm.getColumnNameMapping().get("t");
        assertEquals(Integer.valueOf(1), mapping.get("name").getSource());
        // sequence(1000, 1) gives 1000, then 1001: each getValue call moves on by the step.
        assertEquals("1000", mapping.get("id").getGeneratedDefine().getValue());
        assertEquals("1001", mapping.get("id").getGeneratedDefine().getValue());
        // A top-level constant('batch-7') becomes a generated value, unlike a constant inside CASE
        // in the test further down.
        assertEquals("batch-7", mapping.get("source").getGeneratedDefine().getValue());
    }

    @Test
    void expressionsOfFormerColumnsDoNotLeakIntoConditions() throws Exception {
        // Column a's expression a * 100 must not reach k's condition. For 7, trunc(7 * 1, 0) = 7 >
        // 5 and 7 is in ('7', '8'), giving Y. For 9, the first test passes but IN fails, giving N.
        ControlManager cm = parse("( a trunc(a * 100, 0),"
                + " k case when trunc(k * 1, 0) > 5 and k in ('7', '8') then 'Y' else 'N' end )");
        assertEquals("Y", transform(cm, "k", "7"));
        assertEquals("N", transform(cm, "k", "9"));
    }

    @Test
    void notNegates() throws Exception {
        // "a" = 'a' is true, and NOT turns it into N.
        ControlManager cm = parse("( k case when not k = 'a' then 'Y' else 'N' end )");
        assertEquals("N", transform(cm, "k", "a"));
        assertEquals("Y", transform(cm, "k", "b"));
    }

    @Test
    void constantInsideCaseIsNoGeneratedValue() throws Exception {
        // A constant inside a CASE branch is only that branch's value: the column has no generated
        // define and still transforms its input.
        ControlManager cm = parse("( k case when k = 'a' then constant('A') else 'B' end )");
        assertNull(cm.getColumnNameMapping().get("t").get("k").getGeneratedDefine());
        assertEquals("A", transform(cm, "k", "a"));
        assertEquals("B", transform(cm, "k", "b"));
    }

    @Test
    void datePartTakesItsPattern() throws Exception {
        // year reads the value with the given pattern and returns its year part.
        ControlManager cm = parse("( d year(d, 'yyyy/MM/dd HH:mm:ss') )");
        assertEquals("2024", transform(cm, "d", "2024/05/06 07:08:09"));
    }

    @Test
    void betweenIsEvaluated() throws Exception {
        // BETWEEN includes its upper bound, so 10 is "in"; 0 is outside 1 to 10, so NOT BETWEEN
        // holds and it is "out".
        ControlManager cm = parse("( k case when k between 1 and 10 then 'in' else 'out' end,"
                + " n case when n not between 1 and 10 then 'out' else 'in' end )");
        assertEquals("in", transform(cm, "k", "10"));
        assertEquals("out", transform(cm, "k", "50"));
        assertEquals("out", transform(cm, "n", "0"));
    }

    @Test
    void convertAndReplaceKeepTheirNestedArgument() throws Exception {
        // convert and replace work on the result of the nested trim or upper call. replace with no
        // replacement removes every "a", so banana becomes bnn.
        ControlManager cm = parse("( a convert(trim(a), 'UTF-8'), b replace(upper(b), 'A', 'x'), c replace(c, 'a') )");
        assertEquals("ab", transform(cm, "a", " ab "));
        assertEquals("xBC", transform(cm, "b", "abc"));
        assertEquals("bnn", transform(cm, "c", "banana"));
    }

    @Test
    void isTrueOnABareValue() throws Exception {
        // IS TRUE holds for "1" and not for "0", with no comparison around it.
        ControlManager cm = parse("( k case when k is true then 'T' else 'F' end )");
        assertEquals("T", transform(cm, "k", "1"));
        assertEquals("F", transform(cm, "k", "0"));
    }

    @Test
    void functionsReportTheirOwnNames() throws Exception {
        // nchr(trunc(65.7, 0)) is nchr(65), which is "A". The control's toString lists the calls
        // innermost first.
        ControlManager cm = parse("( n nchr(trunc(n, 0)) )");
        assertEquals("A", transform(cm, "n", "65.7"));
        assertTrue(cm.getControl("s", "t", "n").toString().contains("callStacks=TRUNC -> NCHR"));
    }
}
