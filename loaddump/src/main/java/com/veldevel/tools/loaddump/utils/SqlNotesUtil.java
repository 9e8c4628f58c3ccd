/*
 * Builds a SQL hint comment carrying the tool version and prefixes it onto SQL text once.
 */
package com.veldevel.tools.loaddump.utils;

import com.veldevel.tools.loaddump.cmd.VersionProvider;

import java.util.Locale;

public class SqlNotesUtil {

    public static String getVersion() {
        try {
            VersionProvider versionProvider = new VersionProvider();
            String[] version = versionProvider.getVersion();
            // Keeps the part before the first hyphen, e.g. "4.3.1-RELEASE" becomes "4.3.1".
            return version[0].split("-")[0];
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String getLoaderDumperNotes() {
        String versionHint = getVersion().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_");
        versionHint = versionHint.replaceAll("^_+|_+$", "");
        return "/*+ obld_" + versionHint + " */ ";
    }

    public static String addLoaderDumperNotes(String sqlNotes) {
        // Blank input is returned unchanged, and a note already present is not added again.
        if (StringUtils.isNotBlank(sqlNotes) && !sqlNotes.contains(getLoaderDumperNotes())) {
            return getLoaderDumperNotes() + sqlNotes;
        }
        return sqlNotes;
    }

}
