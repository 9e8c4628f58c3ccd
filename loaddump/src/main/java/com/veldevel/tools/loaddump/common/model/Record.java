/*
 * Holds one data row as a list of values, or an unparsed line together with the reason it was
 * rejected. The constructors that take a list keep that list itself, so the record and the caller
 * share it. The read accessors give 0 or null unless the record is parsed and holds at least one
 * value. The mutators act on the list directly and need it to be non-null.
 */
package com.veldevel.tools.loaddump.common.model;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class Record implements Serializable {

    private static final long serialVersionUID = 3125441062003682173L;


    private boolean parsed;
    private String originContent;
    private String badCause;
    private long characterPosition;
    private List<Object> values;

    boolean hasGeometryField;

    /**
     * Marks the record unparsed, so isValid is false and size and get report nothing even when
     * values are present.
     */
    public Record(String origin, List<?> values, String badCause) {
        this.parsed = false;
        this.badCause = badCause;
        this.values = (List<Object>) values;
        this.originContent = origin;
    }

    /**
     * Parsed but with no values list, so isValid stays false until setValues is called.
     */
    public Record(String sql, long characterPosition) {
        this.parsed = true;
        this.originContent = sql;
        this.characterPosition = characterPosition;
    }

    public Record(List<?> values) {
        this.parsed = true;
        this.values = (List<Object>) values;
    }

    /**
     * The array is copied into a new list, and null gives an empty list, so isValid is still false
     * in that case.
     */
    public Record(String[] values) {
        this.parsed = true;
        this.values = values != null ? Lists.newArrayList(values) : new ArrayList<>();
    }

    /**
     * A null list is replaced by an empty one so that a later add has a list to append to.
     */
    public Record(List<?> values, long characterPosition) {
        this.parsed = true;
        this.characterPosition = characterPosition;
        this.values = values != null ? (List<Object>) values : new ArrayList<>(0);
    }

    public int size() {
        return isValid() ? values.size() : 0;
    }

    public Object get(int index) {
        return isValid() ? values.get(index) : null;
    }

    public String getString(int index) {
        if (isValid()) {
            Object obj = values.get(index);
            return obj != null ? obj.toString() : null;
        } else {
            return null;
        }
    }

    /**
     * Requires both the parsed flag and at least one value; size, get and getString rely on this
     * check.
     */
    public boolean isValid() {
        return this.parsed && CollectionUtils.isNotEmpty(values);
    }

    /**
     * Skips the isValid check and needs a non-null list; after clearAll, call setValues before
     * adding.
     */
    public void add(Object value) {
        values.add(value);
    }

    public void replaceAll(List<Object> values) {
        this.values.clear();
        this.values.addAll(values);
    }

    public void replace(int index, String replacer) {
        this.values.set(index, replacer);
    }

    public void remove(int index) {
        this.values.remove(index);
    }

    /**
     * Each index goes through get, so an invalid record yields a list of nulls of the same length.
     */
    public List<?> getValues(Collection<Integer> indexes) {
        return indexes.stream().map(this::get).collect(Collectors.toList());
    }

    public List<String> getStringValues() {
        return values.stream().map(e -> e != null ? e.toString() : null).collect(Collectors.toList());
    }

    /**
     * Clears the list before dropping it, which also empties the list for any caller that shares
     * it; afterwards isValid is false.
     */
    public void clearAll() {
        if (values != null) {
            values.clear();
            values = null;
        }
    }

    /**
     * Estimates the size as 2 per value plus 4, then adds each value's encoded length (blank
     * charset means UTF-8), 1 for a null, or 1.5 times the char count if encoding throws. Values
     * "ab" and null in UTF-8 give 4+4+2+1 = 11.
     */
    public int getByteSize(String charset) {
        if (CollectionUtils.isEmpty(values)) {
            return 0;
        }
        String cs = StringUtils.isBlank(charset) ? "UTF-8" : charset;
        int total = values.size() * 2 + 4;
        for (Object obj : values) {
            String value = obj != null ? obj.toString() : null;
            try {
                total += value == null ? 1 : value.getBytes(cs).length;
            } catch (Exception e) {
                total += (int) (value.length() * 1.5);
            }
        }
        return total;
    }

    @Override
    public String toString() {
        // A null or empty list prints the marker text, and null elements print as the word null
        // through StringJoiner.
        if (CollectionUtils.isEmpty(values)) {
            return "Null Record";
        }
        StringJoiner joiner = new StringJoiner(",");
        for (Object obj : values) {
            joiner.add(obj != null ? obj.toString() : null);
        }
        return joiner.toString();
    }

    /**
     * Builds a SQL VALUES clause for logging; the list must be non-null. Backslashes are doubled
     * first and then single quotes, so it's becomes 'it''s', and a null element is written
     * unquoted as null.
     */
    public String toLogValueClause() {
        return "VALUES (" + values.stream()
                .map(e -> {
                    if (e == null) {
                        return "null";
                    }
                    String value = e.toString().replace("\\", "\\\\").replace("'", "''");
                    return "'" + value + "'";
                })
                .collect(Collectors.joining(",")) + ");";
    }

    public boolean isParsed() {
        return parsed;
    }

    public String getOriginContent() {
        return originContent;
    }

    public String getBadCause() {
        return badCause;
    }

    public long getCharacterPosition() {
        return characterPosition;
    }

    public List<Object> getValues() {
        return values;
    }

    public boolean isHasGeometryField() {
        return hasGeometryField;
    }

    public void setParsed(boolean parsed) {
        this.parsed = parsed;
    }

    public void setOriginContent(String originContent) {
        this.originContent = originContent;
    }

    public void setBadCause(String badCause) {
        this.badCause = badCause;
    }

    public void setValues(List<Object> values) {
        this.values = values;
    }

    public void setHasGeometryField(boolean hasGeometryField) {
        this.hasGeometryField = hasGeometryField;
    }
}
