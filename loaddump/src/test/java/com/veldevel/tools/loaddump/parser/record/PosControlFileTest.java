/*
 * Writes a control file into a temporary directory, parses it with ControlManager for schema s and
 * table t, and passes the resulting column offsets to PosRecordParser. The parser reads two
 * fixed-width lines from memory, and the test checks that only the positioned, non-filler columns
 * give values.
 */
package com.veldevel.tools.loaddump.parser.record;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veldevel.tools.loaddump.common.enums.ServerMode;
import com.veldevel.tools.loaddump.common.model.Record;
import com.veldevel.tools.loaddump.control.ControlManager;
import com.veldevel.tools.loaddump.parser.record.pos.Offset;
import com.veldevel.tools.loaddump.parser.record.pos.PosRecordParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A fixed-width file read at the positions of a control file, as the loader's POS dispatch does.
 */
class PosControlFileTest {

    @TempDir
    Path dir;

    @Test
    void readsTheControlFilesPositionsPastTheFiller() throws Exception {
        File ctl = dir.resolve("t.ctrl").toFile();
        // Positions are 1-based and inclusive. code takes characters 1 to 3, the _FILLER takes 4
        // to 5 and is skipped, and qty takes 6 to 9. id has a sequence but no position, so it
        // yields no value.
        Files.write(ctl.toPath(), ("( id sequence(1), code position(1:3), _FILLER position(4:5),"
                + " qty position(6:9) )").getBytes(StandardCharsets.UTF_8));
        ControlManager cm = ControlManager.parse(ctl, "s", Collections.singleton("t"), ServerMode.MYSQL);
        List<Offset> offsets = cm.getOffsets("s", "t");
        String text = "abcXX0012\ndefYY  34\n";
        List<List<Object>> rows = new ArrayList<>();
        try (PosRecordParser parser = PosRecordParser.parse(
                new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), "UTF-8", offsets, null, false)) {
            for (Record record : parser) {
                rows.add(record.getValues());
            }
        }
        // Each row holds two values. The filler text XX or YY is absent, and the leading spaces of
        // qty are kept, as in "  34".
        assertEquals(Arrays.asList(Arrays.asList("abc", "0012"), Arrays.asList("def", "  34")), rows);
    }
}
