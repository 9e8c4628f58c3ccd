package com.veldevel.tools.loaddump.utils;

import java.util.List;

import picocli.CommandLine;

public class CmdCheckUtils {

    /**
     * 校验重复参数
     */
    public static void checkDuplicateArgs(CommandLine cmd) {

        List<CommandLine.Model.OptionSpec> options = cmd.getCommandSpec().options();
        for (CommandLine.Model.OptionSpec optionInfo : options) {
            // An option given more than once is rejected, unless it takes several values: one with
            // a split regex, as in "a,b", or a repeatable list option such as --remap-table.
            if (optionInfo.stringValues().size() > 1) {
                if (StringUtils.isBlank(optionInfo.splitRegex()) && !optionInfo.isMultiValue()) {
                    throw new CommandLine.ParameterException(cmd.getCommandSpec().commandLine(),
                            String.format("Duplicate args: %s can only be specified once.",
                                    String.join(", ", optionInfo.names())));
                }
            }
        }
    }

}
