package com.veldevel.tools.loaddump.common.model;

import java.util.Arrays;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * A name given on the command line, in which "*" stands for any run of characters. It matches
 * case-insensitively, since a schema given as "-D test" or by the user part of "-u" names the same
 * schema whatever case the server keeps it in.
 */
public class NamePattern {

    private final String namePattern;
    private final Pattern pattern;

    public NamePattern(String namePattern) {
        this.namePattern = namePattern;
        // The limit -1 keeps empty parts, so "a*" gives "a" and "" and matches any name starting
        // with "a". Each part is quoted, so "." or "$" match only themselves.
        this.pattern = Pattern.compile(Arrays.stream(namePattern.split("\\*", -1)).map(Pattern::quote)
                .collect(Collectors.joining(".*")), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    public boolean isMatched(String name) {
        // The whole name must match: "t*" matches "T1" but not "xt1". A null name never matches.
        return name != null && pattern.matcher(name).matches();
    }

    /**
     * The text as given, the very same instance.
     */
    public String getNamePattern() {
        return namePattern;
    }

    @Override
    public String toString() {
        return namePattern;
    }
}
