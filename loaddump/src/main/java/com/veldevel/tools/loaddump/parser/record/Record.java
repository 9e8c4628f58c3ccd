package com.veldevel.tools.loaddump.parser.record;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

/**
 * Represents an records that is composed of a list of string cells
 *
 *
 */
public class Record implements Serializable {

    private static final long serialVersionUID = 3125441062003682173L;

    /**
     * Parsing flag of the Record
     */
    protected boolean parsed;
    /**
     * Origin content of the Record
     */
    protected String originContent;
    /**
     * If Record is bad, the reason of critical error
     */
    protected String badCause;

    /**
     * Left at 0 by the constructors that take no position.
     */
    private long characterPosition;

    /**
     * Store fields of record temporary
     */
    private List<String> values;

    /**
     * Constructor with invalid reason
     *
     * @param origin   real file origin content
     * @param values   fields of this record
     * @param badCause the reason of critical error, NULL if no error
     */
    public Record(String origin, List<String> values, String badCause) {
        // Records built this way are never valid until setParsed(true).
        this.parsed = false;
        this.badCause = badCause;
        // Holds the caller's list directly, so later changes by either side are seen by both.
        this.values = values;
        this.originContent = origin;
    }

    /**
     * Constructor of {@link Record} represents a RAW SQL
     *
     * @param sql       raw sql
     * @param charPosition character position of this sql
     */
    public Record(String sql, long charPosition) {
        this.parsed = true;
        // Values stay null, so this record is never valid and size() returns 0.
        this.originContent = sql;
        this.characterPosition = charPosition;
    }

    /**
     * Constructor with field values
     *
     * @param values fields of this record
     */
    public Record(String[] values) {
        this.parsed = true;
        // Copies into a mutable list, so add and remove work; null gives an empty list.
        this.values = values != null ? Lists.newArrayList(values) : new ArrayList<>();
    }

    /**
     * Constructor with fields
     *
     * @param fields       fields of this record
     * @param charPosition character position of this record
     */
    public Record(List<String> fields, long charPosition) {
        this.parsed = true;
        this.characterPosition = charPosition;
        // Uses the caller's list directly; a null list becomes an empty one.
        this.values = fields != null ? fields : new ArrayList<>(0);
    }

    /**
     * Get column number of a row.
     *
     * @return column number of Record
     */
    public int size() {
        // 0 for an unparsed or empty record, never an exception.
        return isValid() ? values.size() : 0;
    }

    /**
     * Get value by {@code index}
     *
     * @param index index of value
     * @return value of this index
     */
    public String get(int index) {
        // Returns null for any index when invalid; a valid record with a bad index throws.
        return isValid() ? values.get(index) : null;
    }

    /**
     * Represents whether the {@link Record} was parsed or not
     *
     * @return {@code true} parsed, otherwise, failed
     */
    public boolean isValid() {
        // An empty value list also counts as invalid.
        return parsed && CollectionUtils.isNotEmpty(values);
    }

    /**
     * Add one value
     */
    public void add(String value) {
        // Throws if values is null, for example after clearAll or with the raw SQL constructor.
        values.add(value);
    }

    /**
     * Replace {@link Record} field values with the new values.
     */
    public void replaceAll(List<String> values) {
        // Clears first, so passing this record's own list leaves it empty.
        this.values.clear();
        this.values.addAll(values);
    }

    /**
     * Change the value with the index
     *
     * @param index    Specify the index to be replaced
     * @param replacer New value
     */
    public void replace(int index, String replacer) {
        values.set(index, replacer);
    }

    /**
     * Remove a value from the record which specify the index
     *
     * @param index The index which the removed value is at
     */
    public void remove(int index) {
        values.remove(index);
    }

    /**
     * Get values with the indexes
     *
     * @param indexes Specified index to get the value
     * @return Values which was specified with the indexes
     */
    public List<String> getValues(Collection<Integer> indexes) {
        // Each index goes through get, so an invalid record yields a list of nulls.
        return indexes.stream().map(this::get).collect(Collectors.toList());
    }

    /**
     * Clear record and make it invalid
     */
    public void clearAll() {
        if (values != null) {
            values.clear();
            // Set to null, so later add or replace calls throw until setValues is called.
            values = null;
        }
    }

    @Override
    public String toString() {
        // Values are joined without quoting, so a value containing a comma cannot be told apart.
        return CollectionUtils.isNotEmpty(getValues()) ? String.join(",", getValues()) : "Null Record";
    }


    // Getter & Setter

    public boolean isParsed() {
        return parsed;
    }

    public void setParsed(boolean parsed) {
        this.parsed = parsed;
    }

    public String getOriginContent() {
        return originContent;
    }

    public void setOriginContent(String originContent) {
        this.originContent = originContent;
    }

    public String getBadCause() {
        return badCause;
    }

    public void setBadCause(String badCause) {
        this.badCause = badCause;
    }

    public long getCharacterPosition() {
        return characterPosition;
    }

    public List<String> getValues() {
        return values;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }
}
