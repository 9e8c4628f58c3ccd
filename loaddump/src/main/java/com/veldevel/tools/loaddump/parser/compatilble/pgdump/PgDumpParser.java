/*
 * Declares an empty public class with no fields or methods.
 */
package com.veldevel.tools.loaddump.parser.compatilble.pgdump;

public class PgDumpParser {

}
