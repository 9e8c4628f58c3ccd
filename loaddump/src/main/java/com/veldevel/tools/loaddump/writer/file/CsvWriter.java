/*
 * Lets a caller give a writer the header line it should emit.
 */
package com.veldevel.tools.loaddump.writer.file;

public interface CsvWriter {

    void setCsvHeader(String header);
}
