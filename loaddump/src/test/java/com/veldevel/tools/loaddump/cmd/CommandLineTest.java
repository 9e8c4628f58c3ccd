/*
 * Checks obloader's picocli command line without any database. It covers parsing into
 * LoadParameter, the message for a missing required option, the usage, help, sub-help and version
 * text captured from standard output, the help mappings, and repeated options. The static helpers
 * stdout, optionList and checkMapping are also used by the dumper tests in this package.
 */
package com.veldevel.tools.loaddump.cmd;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.Sets;
import com.veldevel.tools.loaddump.common.enums.DataFormat;
import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.common.model.LoadParameter;
import com.veldevel.tools.loaddump.utils.CmdCheckUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import picocli.CommandLine;

class CommandLineTest {

    @TempDir
    Path dir;

    @Test
    void loaderCommandLineFillsLoadParameter() throws Exception {
        Obloader loader = new Obloader();
        // The single -u value "app@t1#c1" yields user app, tenant t1 and cluster c1 in the asserts
        // below, so parseCommandArgs splits the value at '@' and '#'.
        new CommandLine(loader).parseArgs("-h", "127.0.0.1", "-P", "3306", "-u", "app@t1#c1", "-p", "pw", "-D", "db1",
                "--no-sys", "--csv", "--column-separator", "|", "--skip-header", "--table", "t1,t2", "--view", "v1",
                "--batch", "50", "--thread", "4", "--truncate-table", "-y", "-f", dir.toString());
        LoadParameter p = loader.parseCommandArgs();
        assertEquals("app", p.getUser());
        assertEquals("t1", p.getTenant());
        assertEquals("c1", p.getCluster());
        assertEquals("3306", p.getPort());
        assertEquals("db1", p.getDatabaseName());
        assertEquals(DataFormat.CSV, p.getDataFormat());
        assertEquals("|", p.getColumnSeparator());
        // Only the separator was given. The delimiter, null string and file suffix asserted from
        // here on are the values parseCommandArgs fills in for --csv.
        assertEquals('\'', p.getColumnDelimiter().charValue());
        assertEquals("\\N", p.getNullString());
        assertEquals(Collections.singletonList(".csv"), p.getFileSuffixes());
        assertEquals(4, p.getThreads());
        assertEquals(50, p.getBatchSize());
        assertTrue(p.isSkipHeader() && p.isTruncatable() && p.isNoSys());
        // without --ddl only the tables are kept
        assertEquals(Collections.singletonMap(ObjectType.TABLE, Sets.newHashSet("t1", "t2")), p.getWhiteListMap());
    }

    @Test
    void missingCommonOptionsGiveAMessageNotANullPointer() {
        Obloader loader = new Obloader();
        new CommandLine(loader).parseArgs("--batch", "10");
        // parseArgs accepts the incomplete arguments. parseCommandArgs is where the absent
        // -f/--file-path is reported, as an IllegalArgumentException with exactly this message.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, loader::parseCommandArgs);
        assertEquals("Option -f/--file-path is missing.", e.getMessage());
    }

    @Test
    void helpVersionAndSubHelpPrintWithoutADatabase() {
        // Running main with no arguments gives the reference usage, which --help and help must
        // reproduce character for character.
        String usage = stdout(Obloader::main);
        assertTrue(usage.contains("--batch") && usage.contains("Common options:") && usage.contains("--obj-user"));
        assertEquals(usage, stdout(a -> Obloader.main(new String[] {"--help"})));
        assertEquals(usage, stdout(a -> Obloader.main(new String[] {"help"})));
        // the synopsis names every option; the option list of a sub-help only those of its key
        String csv = optionList(stdout(a -> Obloader.main(new String[] {"--csv"})));
        assertTrue(csv.startsWith("Options used with --csv:") && csv.contains("--column-separator"), csv);
        // The full usage must not contain the sub-help heading. The filtered option list appears
        // only when a key such as --csv is passed on its own.
        assertFalse(csv.contains("--batch") || usage.contains("Options used with"), csv);
        assertTrue(stdout(a -> Obloader.main(new String[] {"--version"})).startsWith("Version: "));
        // An unknown option does not print help. Picocli's UnmatchedArgumentException propagates
        // out of main.
        assertThrows(CommandLine.UnmatchedArgumentException.class,
                () -> Obloader.main(new String[] {"--no-such-option"}));
    }

    @Test
    void subHelpMappingsNameOptionsOfTheirProgram() {
        checkMapping(new CommandLine(new Obloader()), CustomHelpSectionRenderer.LOADER_OPTION_MAPPING);
    }

    @Test
    void repeatableOptionsMayBeRepeated() {
        CommandLine cmd = new CommandLine(new Obloader());
        cmd.parseArgs("--remap-table", "s.a:b", "--remap-table", "c:d", "--table", "t1", "--table", "t2");
        // checkDuplicateArgs must accept --remap-table and --table given twice each, and both
        // remap values must reach getRemapTable.
        assertDoesNotThrow(() -> CmdCheckUtils.checkDuplicateArgs(cmd));
        assertEquals(2, ((Obloader) cmd.getCommand()).getRemapTable().size());
    }

    /**
     * For every mapping entry, the key and each option listed under it must be options the command
     * defines. The failure message names the key, and the option when one is at fault.
     */
    static void checkMapping(CommandLine cmd, Map<String, List<String>> mapping) {
        mapping.forEach((key, options) -> {
            assertNotNull(cmd.getCommandSpec().findOption(key), key);
            options.forEach(option -> assertNotNull(cmd.getCommandSpec().findOption(option), key + " " + option));
        });
    }

    static String optionList(String usage) {
        // Keeps only the text from the sub-help heading up to "Commands:", so checks see the
        // option list and not the synopsis, which names every option. If either marker is absent,
        // indexOf returns -1 and substring throws.
        return usage.substring(usage.indexOf("Options used with"), usage.indexOf("Commands:"));
    }

    static String stdout(Consumer<String[]> main) {
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream is opened with autoflush so printed lines reach the buffer. The previous
        // System.out is restored in finally even when main throws, so later tests print normally.
        System.setOut(new PrintStream(out, true));
        try {
            // The consumer always gets an empty array. Callers that need arguments ignore it and
            // pass their own array inside the lambda.
            main.accept(new String[0]);
        } finally {
            System.setOut(saved);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
