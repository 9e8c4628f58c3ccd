/*
 * Turns Remap option text into source:target mappings and identifiers for one server mode.
 * parseMappings splits each option value on commas and each mapping on colons, and splitIdentifier
 * splits on dots. Both use splitOutsideQuotes, which ignores delimiters inside double-quoted,
 * backquoted or bracketed sections. The identifier methods reject blank text and names containing
 * a colon or comma. parseIdentifier normalizes the name through DBUtils.extractObjectName,
 * normalizedIdentifier keeps the trimmed text, and pathIdentifier chooses between them by letter
 * case.
 */
package com.veldevel.tools.loaddump.loader.remap;

import com.google.common.base.Preconditions;
import com.veldevel.tools.loaddump.common.enums.ServerMode;
import com.veldevel.tools.loaddump.utils.DBUtils;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Parses Remap option values and identifiers, honouring quoted identifiers and the
 * server mode's name handling.
 */
public final class RemapOptionParser {

    private final ServerMode serverMode;

    public RemapOptionParser(ServerMode serverMode) {
        Preconditions.checkArgument(serverMode != null,
                "Server mode is required to parse Remap options");
        this.serverMode = serverMode;
    }

    public RemapObjectId.Identifier parseIdentifier(String text) {
        Preconditions.checkArgument(StringUtils.isNotBlank(text),
                "Remap object name must not be blank");
        // The check runs on the extracted value, while any error message shows the caller's
        // original text.
        String value = DBUtils.extractObjectName(text.trim(), serverMode);
        validateIdentifier(value, text);
        return new RemapObjectId.Identifier(value);
    }

    /** Keeps the trimmed text as it is, quote characters included. */
    public RemapObjectId.Identifier normalizedIdentifier(String text) {
        Preconditions.checkArgument(StringUtils.isNotBlank(text),
                "Remap object name must not be blank");
        String value = text.trim();
        validateIdentifier(value, text);
        return new RemapObjectId.Identifier(value);
    }

    /**
     * Keeps names whose case differs from the server mode's default case verbatim; all others
     * are parsed as identifiers.
     */
    public RemapObjectId.Identifier pathIdentifier(String value) {
        Preconditions.checkArgument(StringUtils.isNotBlank(value),
                "Remap path identifier must not be blank");
        // In MySQL mode, Orders is not all lower case, so it is kept verbatim, while orders goes
        // through parseIdentifier. Oracle mode does the same with upper case.
        if (serverMode.isOracleMode() && !value.equals(value.toUpperCase(Locale.ENGLISH))) {
            return normalizedIdentifier(value);
        }
        if (serverMode.isMysqlMode() && !value.equals(value.toLowerCase(Locale.ENGLISH))) {
            return normalizedIdentifier(value);
        }
        // Server modes that are neither Oracle nor MySQL always end here.
        return parseIdentifier(value);
    }

    public List<Mapping> parseMappings(Collection<String> optionValues, String optionName) {
        List<Mapping> result = new ArrayList<>();
        // A null collection yields an empty list. An empty element inside a value, such as a,,b,
        // instead fails the blank check below.
        if (optionValues == null) {
            return Collections.emptyList();
        }
        for (String optionValue : optionValues) {
            for (String mapping : splitOutsideQuotes(optionValue, ',')) {
                Preconditions.checkArgument(StringUtils.isNotBlank(mapping),
                        "Empty mapping in %s", optionName);
                List<String> pair = splitOutsideQuotes(mapping, ':');
                // Exactly one unquoted colon is allowed, so a:b:c splits into three parts and is
                // rejected. A colon inside quotes stays part of its side.
                Preconditions.checkArgument(pair.size() == 2
                                && StringUtils.isNotBlank(pair.get(0))
                                && StringUtils.isNotBlank(pair.get(1)),
                        "Invalid mapping '%s' in %s: expected source:target", mapping, optionName);
                // Each side is trimmed but keeps its quote characters.
                result.add(new Mapping(pair.get(0).trim(), pair.get(1).trim()));
            }
        }
        return Collections.unmodifiableList(result);
    }

    public List<String> splitIdentifier(String value) {
        return Collections.unmodifiableList(splitOutsideQuotes(value, '.'));
    }

    private static void validateIdentifier(String value, String original) {
        // ':' and ',' are the delimiters of Remap mapping options.
        Preconditions.checkArgument(value.indexOf(':') < 0 && value.indexOf(',') < 0,
                "Remap object names containing ':' or ',' are unsupported: %s", original);
    }

    private static List<String> splitOutsideQuotes(String value, char delimiter) {
        List<String> result = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        // Holds the opening quote character while inside a quoted section, and 0 otherwise.
        char quote = 0;
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (quote != 0) {
                current.append(ch);
                char close = quote == '[' ? ']' : quote;
                if (ch == close) {
                    // Inside double quotes or backquotes, a doubled closing character is an
                    // escaped quote and keeps the section open, so a double-quoted a""b stays one
                    // token. Inside brackets the first ] always closes the section.
                    if (i + 1 < value.length() && value.charAt(i + 1) == close
                            && quote != '[') {
                        current.append(value.charAt(++i));
                    } else {
                        quote = 0;
                    }
                }
            } else if (ch == '"' || ch == '`' || ch == '[') {
                quote = ch;
                current.append(ch);
            } else if (ch == delimiter) {
                result.add(current.toString());
                current.setLength(0);
            } else {
                current.append(ch);
            }
        }
        // An unmatched opening quote is an error. The text after the last delimiter is always
        // added, even when empty, so a, gives a and an empty string, and an empty value gives one
        // empty element.
        Preconditions.checkArgument(quote == 0, "Unclosed quoted identifier in Remap option: %s",
                value);
        result.add(current.toString());
        return result;
    }

    /**
     * Source and target text of one source:target pair, trimmed, with quote characters kept.
     */
    public static final class Mapping {

        private final String source;
        private final String target;

        private Mapping(String source, String target) {
            this.source = source;
            this.target = target;
        }

        public String getSource() {
            return source;
        }

        public String getTarget() {
            return target;
        }
    }
}
