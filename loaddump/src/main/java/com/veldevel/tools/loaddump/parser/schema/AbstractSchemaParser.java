/*
 * Declares an empty abstract subtype of AbstractParser that adds no members.
 */
package com.veldevel.tools.loaddump.parser.schema;

import com.veldevel.tools.loaddump.parser.AbstractParser;

public abstract class AbstractSchemaParser extends AbstractParser {

}
