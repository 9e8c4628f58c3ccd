/*
 * Declares no members, so subclasses inherit AbstractReader's behaviour unchanged.
 */
package com.veldevel.tools.loaddump.reader;

public abstract class AbstractDatabaseReader extends AbstractReader {

}
