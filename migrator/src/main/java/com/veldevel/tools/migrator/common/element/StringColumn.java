/*
 * Stores a column value as text tagged with a DataType and derives other views from that text.
 * getLong parses it, getByteSize counts its characters, and isMatch compares two columns in a way
 * chosen by type: numerically for number types, as timestamps for date-time types, and as exact
 * text otherwise. equals and hashCode use only the text and ignore the type.
 */
package com.veldevel.tools.migrator.common.element;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StringColumn extends Column {
    private static final Logger log = LoggerFactory.getLogger(StringColumn.class);
    protected String value = null;
    protected String format= null;

    public StringColumn(DataType type, String value) {
        this.type = type;
        this.value = value;

    }

    @Override
    public long getByteSize() {
        // Counts UTF-16 chars, not encoded bytes; a null value counts as 1. Example: "abc" gives
        // 3.
        return this.value == null ? 1 : this.value.length();
    }

    @Override
    public String getString() {
        return this.value;
    }

    @Override
    public Long getLong() {
        Long v = null;
        try {
            // An unparsable value such as "12.5" is logged at info level and yields null instead
            // of an exception; a null value also lands in the catch, since parseLong throws
            // NumberFormatException on null.
            v = Long.parseLong(this.value);
        } catch (NumberFormatException e) {
            log.info(String.format("fail to parse String column to Long column,String column = [%s]", this.toString()));
        }
        return v;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass check means a StringColumn never equals a TimeColumn with the same text;
        // the type is not compared.
        if (o == null || getClass() != o.getClass()) return false;

        StringColumn that = (StringColumn) o;

        return value != null ? value.equals(that.value) : that.value == null;
    }

    @Override
    public int hashCode() {
        return value != null ? value.hashCode() : 0;
    }

    @Override
    public boolean isMatch(Column c) {
        // Columns of the same type are assumed to be StringColumn; the cast throws
        // ClassCastException otherwise.
        if(c.type != this.type){
            return false;
        }
        boolean ret = false;
        StringColumn stringColumn = (StringColumn) c;
        if(this.value == null && stringColumn.value == null){
            ret = true;
        }else if(this.value != null && stringColumn.value != null){
            switch (this.type){
                case DECIMAL:
                case NUMBER:
                case LONG:
                {
                    // compareTo ignores scale, so "1.0" and "1.00" match; a non-numeric value
                    // throws NumberFormatException.
                    BigDecimal thisBigDecimal = new BigDecimal(value);
                    BigDecimal otherBigDecimal = new BigDecimal(stringColumn.value);
                    ret = thisBigDecimal.compareTo(otherBigDecimal) == 0;
                    break;
                }
                case TIMESTAMP:
                case ORACLE_TIMESTAMP:
                case DATETIME:
                case ORACLE_DATE:
                {
                    Timestamp thisTimestamp;
                    Timestamp otherTimestamp;
                    // Timestamp.valueOf needs the yyyy-mm-dd hh:mm:ss[.f...] layout and throws
                    // IllegalArgumentException otherwise; texts that differ only by trailing
                    // fractional zeros still match.
                    thisTimestamp = Timestamp.valueOf(value);
                    otherTimestamp = Timestamp.valueOf(stringColumn.value);
                    ret = thisTimestamp.equals(otherTimestamp);
                    break;
                }
                default:
                    // Other types, including STRING and DATE, need exact text equality.
                    ret = this.value.equals(stringColumn.value);
                    break;
            }
        }else{
            ret = false;
        }

        return ret;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this, ToStringStyle.SIMPLE_STYLE)
                .append("columnType", this.type)
                .append("value", this.value)
                .toString();
    }

    @Override
    public Object getValue() {
        return this.value;
    }
}
