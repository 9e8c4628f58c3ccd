/*
 * Groups case-insensitive patterns for MySQL-style dump SQL: Snippet matches clauses inside a
 * statement, such as DEFINER=user@host or DEFAULT ENCRYPTION, and Grammar matches whole statements
 * like CREATE EVENT, ALTER TABLE ... DISABLE/ENABLE KEYS or SET character_set_client.
 */
package com.veldevel.tools.loaddump.parser.compatilble;

import java.util.regex.Pattern;

public final class Unsupported {

    public static class Snippet {
        /**
         * The greedy (.+) groups split at the last @ sign when there are several; the user is
         * group 4 and the host is group 5.
         */
        public static final Pattern VIEW_DEFINER_PATTERN = Pattern.compile("(\\s*)DEFINER(\\s*)=(\\s*)(.+)@(.+)(\\s*)",
                Pattern.CASE_INSENSITIVE);

        public static final Pattern DATABASE_DEFAULT_ENTRYPTION_PATTERN = Pattern.compile("(\\s*)DEFAULT(\\s+)ENCRYPTION(\\s*)=(\\s*)(.+)(\\s*)",
                Pattern.CASE_INSENSITIVE);
    }

    public static class Grammar {
        public static final Pattern CREATE_EVENT_PATTERN = Pattern.compile("(\\s*)CREATE(\\s+)EVENT(\\s+)(.+)(\\s*)",
                Pattern.CASE_INSENSITIVE);
        public static final Pattern ALTER_TABLE_KEYS_PATTERN = Pattern.compile("(\\s*)ALTER(\\s+)TABLE(\\s+)(.+)(\\s+)(DISABLE|ENABLE)(\\s+)KEYS(\\s*)(;*)(\\s*)",
                Pattern.CASE_INSENSITIVE);
        public static final Pattern SET_COLLATION_CONNECTION_PATTERN = Pattern.compile("(\\s*)SET(\\s+)collation_connection(\\s*)=(\\s*)(.+)(;*)(\\s*)",
                Pattern.CASE_INSENSITIVE);
        public static final Pattern SET_CHARACTER_SET_CLIENT_PATTERN = Pattern.compile("(\\s*)SET(\\s+)character_set_client(\\s*)=(\\s*)(.+)(;*)(\\s*)",
                Pattern.CASE_INSENSITIVE);
    }

}
