/*
 * Contract for a table option that renders its grammar for a server version.
 */
package com.veldevel.tools.loaddump.schema;

public interface AbstractTableOption {

    String getOptionGrammar(String serverVersion);

}
