package com.veldevel.tools.loaddump.parser.record;

import com.google.common.base.Preconditions;
import com.veldevel.tools.loaddump.common.exception.ParseFailureException;
import com.veldevel.tools.loaddump.parser.AbstractParser;

import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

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
                return parser.nextRecord();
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
