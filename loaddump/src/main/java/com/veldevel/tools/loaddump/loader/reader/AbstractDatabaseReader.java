/*
 * Abstract base for readers that take their data from a database.
 */
package com.veldevel.tools.loaddump.loader.reader;

public abstract class AbstractDatabaseReader implements IReader {
}
