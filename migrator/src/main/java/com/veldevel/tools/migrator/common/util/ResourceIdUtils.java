package com.veldevel.tools.migrator.common.util;

import java.util.UUID;

/**
 * Ids for rows the worker creates, such as task generators ("g" + 32 hex digits).
 */
public class ResourceIdUtils {

    public static String getResourceId(String prefix) {
        // Removing the dashes leaves 32 hex digits, so the prefix "g" gives a 33-character id.
        return prefix + UUID.randomUUID().toString().replace("-", "");
    }
}
