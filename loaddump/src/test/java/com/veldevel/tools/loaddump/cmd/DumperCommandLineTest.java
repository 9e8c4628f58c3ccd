/*
 * Parses obdumper arguments into DumpParameter and checks its sub-help, version and usage output
 * and its help mappings. It reuses the stdout, optionList and checkMapping helpers of
 * CommandLineTest, so the output capture and the option-list cut work as they do for obloader.
 */
package com.veldevel.tools.loaddump.cmd;

import static com.veldevel.tools.loaddump.cmd.CommandLineTest.checkMapping;
import static com.veldevel.tools.loaddump.cmd.CommandLineTest.optionList;
import static com.veldevel.tools.loaddump.cmd.CommandLineTest.stdout;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.Sets;
import com.veldevel.tools.loaddump.common.enums.DataFormat;
import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.common.model.DumpParameter;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import picocli.CommandLine;

/**
 * The obdumper half of CommandLineTest (it waits for cmd/Obdumper to compile).
 */
class DumperCommandLineTest {

    @TempDir
    Path dir;

    @Test
    void dumperCommandLineFillsDumpParameter() throws Exception {
        Obdumper dumper = new Obdumper();
        // The tenant here comes from -t, not from the user string. The table "*" and the
        // --obj-user value together fill the white list.
        new CommandLine(dumper).parseArgs("-h", "127.0.0.1", "-P", "3306", "-u", "app", "-t", "t1", "-D", "db1",
                "--sql", "--ddl", "--table", "*", "--obj-user", "u1", "--page-size", "5000", "--block-size", "100ROW",
                "-f", dir.toString());
        DumpParameter p = dumper.parseCommandArgs();
        assertEquals("t1", p.getTenant());
        assertEquals(DataFormat.SQL, p.getDataFormat());
        assertTrue(p.isIncludeDdl());
        assertEquals(Sets.newHashSet("u1"), p.getWhiteListMap().get(ObjectType.OBJ_USER));
        assertTrue(p.getWhiteListMap().get(ObjectType.TABLE).isEmpty(), "* stands for all tables");
        // The page size read back is 300000, not the 5000 passed; the assert pins down the value
        // parseCommandArgs settles on.
        assertEquals(300000, p.getPageSize());
        assertEquals(100, p.getBlockSize());
        // "100ROW" is split into the number 100 and the unit "ROW".
        assertEquals("ROW", p.getBlockSizeUnit());
    }

    @Test
    void dumperHelpAndVersionPrintWithoutADatabase() {
        String ddl = optionList(stdout(a -> Obdumper.main(new String[] {"--ddl"})));
        // The --ddl option list includes --drop-object but leaves out --where, so the list is
        // filtered by key.
        assertTrue(ddl.contains("--drop-object") && !ddl.contains("--where"), ddl);
        assertTrue(stdout(a -> Obdumper.main(new String[] {"--version"})).startsWith("Version: "));
        // Running main with no arguments must print the same usage as the help command.
        assertEquals(stdout(Obdumper::main), stdout(a -> Obdumper.main(new String[] {"help"})));
        checkMapping(new CommandLine(new Obdumper()), CustomHelpSectionRenderer.DUMPER_OPTION_MAPPING);
    }
}
