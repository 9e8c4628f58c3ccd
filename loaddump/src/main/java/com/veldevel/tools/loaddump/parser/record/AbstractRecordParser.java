package com.veldevel.tools.loaddump.parser.record;

import com.google.common.base.Preconditions;
import com.veldevel.tools.loaddump.common.exception.ParseFailureException;
import com.veldevel.tools.loaddump.common.model.Record;
import com.veldevel.tools.loaddump.parser.AbstractParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The record parser which can parse an origin input file which represent stores multiple records of elements.
 *
 *
 */
public abstract class AbstractRecordParser extends AbstractParser<Record> {
    /**
     * Closed flag of Parser
     */
    protected boolean closed;
    /**
     * The iterator provides iteration({@code next} of {@link Iterator}
     */
    protected final DefaultRecordIterator defaultRecordIterator = new DefaultRecordIterator(this);
    /**
     * Names of the values of each record, in record order: the header names (auto column mapping)
     * or the table's column names, then the extra columns. A parser that knows its header sets it
     * before initFieldIndexMapAndExtraColumnsNameAndValue runs.
     */
    protected List<String> fieldNameList = new ArrayList<>();
    /**
     * Field name to its index in each record, built from fieldNameList.
     */
    protected Map<String, Integer> fieldIndexMapping = new LinkedHashMap<>();
    /**
     * Values of the extra columns (hive partition directories), appended to every valid record.
     */
    protected List<String> extraColumnValues = Collections.emptyList();

    /**
     * Get next record
     *
     * @return next record
     * @throws IOException if failure occurs
     */
    public abstract Record nextRecord() throws IOException;

    /**
     * Once this returns true the shared iterator reports no more records, even if some remain
     * buffered.
     */
    @Override
    public boolean isClosed() {
        return closed;
    }

    /**
     * Builds the field names and the name to index map. The names are the header names set on this
     * parser when auto column mapping (or the HBase format) is on and a header was found, else the
     * table's column names. When the extra columns are partition columns (hive directories such as
     * "dt=2024"), their names go last (a table column of that name moves there), and their values
     * are appended to every record the iterator returns.
     */
    public void initFieldIndexMapAndExtraColumnsNameAndValue(boolean autoColumnMapping, boolean isHbase,
            List<String> extraColumnNames, List<String> extraColumnValues, boolean isExtraColumnPartition,
            List<String> tableColumnNames) {
        List<String> names = new ArrayList<>();
        boolean fromHeader = (autoColumnMapping || isHbase) && CollectionUtils.isNotEmpty(fieldNameList);
        if (fromHeader) {
            names.addAll(fieldNameList);
        } else if (tableColumnNames != null) {
            names.addAll(tableColumnNames);
        }
        if (isExtraColumnPartition && CollectionUtils.isNotEmpty(extraColumnNames)) {
            Preconditions.checkArgument(extraColumnValues != null && extraColumnValues.size() == extraColumnNames.size(),
                    "Extra column values %s do not match the names %s", extraColumnValues, extraColumnNames);
            // The table has the partition columns, the file does not: they move behind the file's.
            if (!fromHeader) {
                names.removeAll(extraColumnNames);
            }
            names.addAll(extraColumnNames);
            this.extraColumnValues = new ArrayList<>(extraColumnValues);
        }
        setFieldNameList(names);
    }

    public List<String> getFieldNameList() {
        return fieldNameList;
    }

    /**
     * Sets the field names and rebuilds the name to index map from them.
     */
    public void setFieldNameList(List<String> fieldNameList) {
        this.fieldNameList = fieldNameList == null ? new ArrayList<>() : fieldNameList;
        this.fieldIndexMapping = new LinkedHashMap<>();
        for (int i = 0; i < this.fieldNameList.size(); i++) {
            this.fieldIndexMapping.put(this.fieldNameList.get(i), i);
        }
    }

    public Map<String, Integer> getFieldIndexMapping() {
        return fieldIndexMapping;
    }

    @Override
    public Iterator<Record> iterator() {
        // Every call returns the same iterator instance, so iterations share one cursor and cannot
        // start over.
        return defaultRecordIterator;
    }

    /**
     * The default implementation of {@link Iterator}
     */
    public static class DefaultRecordIterator implements Iterator<Record> {

        private static final Logger log = LoggerFactory.getLogger(DefaultRecordIterator.class);

        /**
         * Cache the next record, NULL if the record is not read yet or no more record
         */

        private Record current;

        /**
         * The iterator reads through the parser and never closes it.
         */
        private final AbstractRecordParser parser;

        public DefaultRecordIterator(AbstractRecordParser parser) {
            Preconditions.checkArgument(parser != null, "Input record parser is null");
            this.parser = parser;
        }

        @Override
        public boolean hasNext() {
            // Checked before any read, so a closed parser is never asked for a record.
            if (parser.isClosed()) {
                return false;
            }
            if (null == current) {
                // Reads one record ahead and caches it, so repeated hasNext calls consume nothing
                // more.
                current = getNextRecord();
            }
            return null != current;
        }

        @Override
        public Record next() {
            if (parser.isClosed()) {
                throw new NoSuchElementException("The record parser: [\"" + parser.getClass().getSimpleName()
                        + "\"] is already closed");
            }
            // Takes the cached record if hasNext already read it; otherwise reads directly.
            Record next = current;
            current = null;
            if (next == null) {
                next = getNextRecord();
                if (null == next) {
                    throw new NoSuchElementException("No more available records");
                }
            }
            return next;
        }

        private Record getNextRecord() {
            try {
                Record record = parser.nextRecord();
                // Only a record with values can take the extra columns; a raw statement or a bad
                // record is handed on as it is.
                if (record != null && record.isValid() && !parser.extraColumnValues.isEmpty()) {
                    record.getValues().addAll(parser.extraColumnValues);
                }
                return record;
            } catch (IOException e) {
                // Wraps the checked IOException because Iterator methods cannot throw it.
                throw new ParseFailureException("Get next record failed ", e);
            }
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("Remove is unsupported");
        }
    }
}
