/*
 * Builds the option-list part of picocli's usage help. The renderer keeps a mutable dependent
 * option name, and render reads it each time. When it is null, render returns picocli's full
 * option list. When it is set, render looks up that option and the options mapped to it in the
 * loader or dumper table, then lists only those the command defines under an "Options used with
 * ..." heading. The two tables are built by mapping from alternating key and list strings.
 */
package com.veldevel.tools.loaddump.cmd;

import com.veldevel.tools.loaddump.common.enums.TaskType;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import picocli.CommandLine;

/**
 * Renders the option-list section of the usage help. Without a dependent it lists every option; with
 * a dependent (an option given alone on the command line, a key of the program's mapping) it lists
 * only that option and the options that go with it.
 */
public class CustomHelpSectionRenderer implements CommandLine.IHelpSectionRenderer {

    /**
     * obloader: option given alone -> the options that go with it.
     */
    public static final Map<String, List<String>> LOADER_OPTION_MAPPING = mapping(
            "--csv", "--column-separator, --column-quote, --line-separator, --escape-character, --null-string, "
                    + "--empty-string, --skip-header, --with-trim, --trail-delimiter, --ignore-escape, "
                    + "--file-encoding, --compress, --compression-algo, --auto-column-mapping, --source-type",
            "--cut", "--column-splitter, --line-separator, --escape-character, --null-string, --empty-string, "
                    + "--skip-header, --skip-footer, --with-trim, --trail-delimiter, --ignore-escape, "
                    + "--file-encoding, --compress, --compression-algo",
            "--sql", "--file-encoding, --ignore-unhex, --compress, --compression-algo, --auto-column-mapping",
            "--pos", "--ctl-path, --column-splitter, --trail-delimiter, --line-separator, --file-encoding",
            "--orc", "--auto-column-mapping, --source-type",
            "--par", "--auto-column-mapping, --source-type",
            "--avro", "--auto-column-mapping",
            "--mix", "--file-encoding, --compat-mode",
            "--ddl", "--replace-object, --skip-existing-object, --create-database, --remap-database, "
                    + "--remap-table, --compat-mode",
            "--direct", "--rpc-port, --parallel",
            "--server", "--parallel");

    /**
     * obdumper: option given alone -> the options that go with it.
     */
    public static final Map<String, List<String>> DUMPER_OPTION_MAPPING = mapping(
            "--csv", "--column-separator, --column-quote, --column-quote-mode, --column-case-sensitive, "
                    + "--line-separator, --escape-character, --null-string, --skip-header, --file-encoding, "
                    + "--file-suffix, --compress, --compression-algo, --compression-level",
            "--cut", "--column-splitter, --line-separator, --escape-character, --null-string, --trail-delimiter, "
                    + "--file-encoding, --file-suffix, --compress, --compression-algo, --compression-level",
            "--sql", "--file-encoding, --file-suffix, --compress, --compression-algo, --compression-level",
            "--pos", "--ctl-path, --file-encoding",
            "--orc", "--block-size, --compress, --compression-algo",
            "--par", "--block-size, --compress, --compression-algo",
            "--avro", "--block-size, --compress, --compression-algo, --compression-level",
            "--ddl", "--drop-object, --compact-schema, --retain-schema, --sequence-policy");

    /**
     * Decides which of the two mapping tables render uses.
     */
    private final TaskType taskType;
    /**
     * Null until setDependent is called; the value present when render runs decides whether the
     * full or the narrowed list is printed.
     */
    private String dependent;

    public CustomHelpSectionRenderer(TaskType taskType) {
        this.taskType = taskType;
    }

    public void setDependent(String dependent) {
        this.dependent = dependent;
    }

    @Override
    public String render(CommandLine.Help help) {
        if (dependent == null) {
            return help.optionList();
        }
        // Only load operations use the loader table; any other task type falls back to the dumper
        // table.
        Map<String, List<String>> mapping = taskType.isLoadOperation() ? LOADER_OPTION_MAPPING : DUMPER_OPTION_MAPPING;
        CommandLine.Model.CommandSpec spec = help.commandSpec();
        // For a loader, "--avro" gives ["--avro", "--auto-column-mapping"]. A key missing from the
        // table gives just the dependent itself. Names this command does not define make
        // findOption return null and are dropped, so the list may be empty.
        List<CommandLine.Model.OptionSpec> options = Stream.concat(Stream.of(dependent),
                        mapping.getOrDefault(dependent, Collections.emptyList()).stream())
                .map(spec::findOption).filter(Objects::nonNull).collect(Collectors.toList());
        // createHeading expands each %n to a line break. optionListExcludingGroups prints exactly
        // the given options, without group sections.
        return help.createHeading("%nOptions used with " + dependent + ":%n") + help.optionListExcludingGroups(options);
    }

    /**
     * Arguments must come in key and list pairs; an odd count makes keyAndOptions[i + 1] throw
     * ArrayIndexOutOfBoundsException.
     */
    private static Map<String, List<String>> mapping(String... keyAndOptions) {
        Map<String, List<String>> map = new LinkedHashMap<>();
        for (int i = 0; i < keyAndOptions.length; i += 2) {
            // Splitting on a comma plus any following spaces turns "--a, --b" into ["--a", "--b"].
            // A repeated key replaces the earlier list, and the LinkedHashMap keeps keys in the
            // order given.
            map.put(keyAndOptions[i], Arrays.asList(keyAndOptions[i + 1].split(",\\s*")));
        }
        // Wrapped as unmodifiable, so the public constants cannot be changed through the map.
        return Collections.unmodifiableMap(map);
    }
}
