/*
 * Lets a caller give a CSV writer the header line it emits.
 */
package com.veldevel.tools.loaddump.dumper.writer;

public interface CsvWriter {

    void setCsvHeader(String headerLine);
}
