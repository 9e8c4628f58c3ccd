/*
 * Lists five SQL statement kinds, plus a separate UNKNOWN constant.
 */
package com.veldevel.tools.loaddump.parser.record.sql;

public enum SqlType {
    SELECT, UPDATE, INSERT, DELETE, MERGE, UNKNOWN
}
