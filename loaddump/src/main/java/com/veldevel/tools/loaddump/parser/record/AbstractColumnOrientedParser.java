package com.veldevel.tools.loaddump.parser.record;

import com.veldevel.tools.loaddump.common.model.Record;

import java.io.IOException;
import java.time.format.DateTimeFormatter;

/**
 * Root parser for column-oriented file to Record
 */
public abstract class AbstractColumnOrientedParser extends AbstractRecordParser {

    /**
     * Example: 2021-03-05 14:07:09 matches this pattern.
     */
    private static final String DEFAULT_DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Not final, so subclasses can replace the formatter with their own pattern.
     */
    protected DateTimeFormatter dateTimeFormatPattern = DateTimeFormatter.ofPattern(DEFAULT_DATETIME_FORMAT);


    /**
     * Get next record
     *
     * @return next record
     * @throws IOException In case of failure about I/O
     */
    @Override
    public Record nextRecord() throws IOException {
        // Column-oriented parsers get records only through extractRecord, so iteration depends on
        // it alone.
        return extractRecord();
    }

    /**
     * Extract record by column separator
     *
     * @return record
     * @throws IOException In case of failure about I/O
     */
    public abstract Record extractRecord() throws IOException;

}
