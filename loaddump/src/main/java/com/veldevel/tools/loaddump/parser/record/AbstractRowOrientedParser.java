package com.veldevel.tools.loaddump.parser.record;

/**
 * Root parser for row-oriented file
 */
public abstract class AbstractRowOrientedParser extends AbstractRecordParser {
}
