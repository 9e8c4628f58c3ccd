/*
 * Wraps one partition-key value together with its ObObjType and collation, so values can be
 * ordered against range bounds and hashed for hash partitioning. Two static factories build
 * instances. getObObject parses text. convertToObObject takes already-typed Java values and hands
 * strings to getObObject. Both factories return null when conversion fails. compareTo places
 * MAXVALUE above every other value and otherwise orders values of the same type. hash folds the
 * value into a caller-supplied seed through ObHashUtils or a per-type murmur routine. equals and
 * hashCode compare values by their text form rather than by the stored object.
 */
package com.veldevel.partition.metadata.desc;

import com.alibaba.druid.sql.visitor.SQLEvalVisitor;
import com.veldevel.partition.calculator.constants.Constants;
import com.veldevel.partition.calculator.enums.ObCollationType;
import com.veldevel.partition.calculator.enums.ObObjType;
import com.veldevel.partition.calculator.struct.ObIntervalDsValue;
import com.veldevel.partition.calculator.struct.ObIntervalYmValue;
import com.veldevel.partition.calculator.struct.ObNumber;
import com.veldevel.partition.calculator.struct.ObTimestamp;
import com.veldevel.partition.calculator.utils.CommonUtils;
import com.veldevel.partition.calculator.utils.ObHashUtils;
import com.veldevel.utils.BigIntegerUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalTime;
import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lombok supplies the getters and setters; the hand-written equals, hashCode and toString below
 * replace the ones it would generate.
 */
@Data
public class ObObject implements Comparable<ObObject> {

    private static final Logger log = LoggerFactory.getLogger(ObObject.class);

    /**
     * The text MAXVALUE, in any letter case, overrides the requested type. Null text yields an
     * object with only its type set. Types without a branch keep the text as is. Any parse
     * exception is logged and makes the result null.
     */
    public static ObObject getObObject(ObObjType type, String s) {
        ObObject x = new ObObject();
        x.setType(type);
        if (ObObjType.MAXVALUE.getName().equalsIgnoreCase(s)) {
            x.setType(ObObjType.MAXVALUE);
            return x;
        }
        if (s == null)
            return x;
        try {
            if (ObObjType.LONG == type) {
                // Decimal text is parsed as a double and truncated toward zero, so "12.9" becomes
                // 12L and "-3.7" becomes -3L.
                if (s.contains(".")) {
                    x.setValue(Double.valueOf(s).longValue());
                } else {
                    x.setValue(Long.valueOf(s));
                }
            } else if (ObObjType.DATE == type) {
                // Text shorter than nine characters never reaches the date parser and stays a
                // String. Longer text that the parser rejects with null also stays a String, so a
                // DATE object may hold either a Date or a String.
                if (s.length() < 9) {
                    x.setValue(s);
                } else {
                    Date d = CommonUtils.toDate(s);
                    if (d == null) {
                        x.setValue(s);
                    } else {
                        x.setValue(d);
                    }
                }
            } else if (ObObjType.DATETIME == type) {
                x.setValue(s);
            } else if (ObObjType.TIMESTAMP == type || ObObjType.TIMESTAMPLTZ == type) {
                // Same fallback as DATE: text the parser rejects is kept as a String.
                Timestamp ts = CommonUtils.toTimestamp(s);
                if (ts == null) {
                    x.setValue(s);
                } else {
                    x.setValue(ts);
                }
            } else {
                x.setValue(s);
            }
        } catch (Exception e) {
            log.warn("Cast object failed, type: {}, value: {}. Error: {}", type, s, e.getMessage());
            x = null;
        }
        return x;
    }

    /**
     * @param type the init type
     * @param v    the origin value
     * @return the converted object, or null when the value cannot be converted
     */
    public static ObObject convertToObObject(ObObjType type, Object v) {
        // A null input returns an object with only its type set, not null.
        ObObject o = new ObObject();
        o.setType(type);
        if (v == null) return o;
        // if the origin value is a string, parse it
        if (v instanceof String) return getObObject(type, (String) v);
        switch (type) {
            case STRING:
                o.setValue(String.valueOf(v));
                break;
            case LONG:
                // MAXVALUE is recognized here only for LONG; other non-string types go straight to
                // their own checks.
                if (ObObjType.MAXVALUE.getName().equalsIgnoreCase(v.toString())) {
                    o.setType(ObObjType.MAXVALUE);
                    return o;
                }
                // Integral and floating inputs are widened or truncated to long, so 7.9d gives 7L.
                // The SQL evaluator's null marker maps to 0L, and any other input type makes the
                // result null.
                if (v instanceof Long) o.setValue((Long) v);
                else if (v instanceof Integer) o.setValue(((Integer) v).longValue());
                else if (v instanceof Double) o.setValue(((Double) v).longValue());
                else if (v instanceof Float) o.setValue(((Float) v).longValue());
                else if (v == SQLEvalVisitor.EVAL_VALUE_NULL) o.setValue(0L);
                else o = null;
                break;
            case DATE:
                if (v instanceof Date) o.setValue((Date) v);
                else if (v instanceof Timestamp) o.setValue(new Date(((Timestamp) v).getTime()));
                else if (v == SQLEvalVisitor.EVAL_VALUE_NULL) o.setValue(new Date(0));
                else o = null;
                break;
            case DATETIME:
                // Kept as text, which compareTo and hash read with Timestamp.valueOf (a year as its
                // four digits).
                if (v instanceof java.util.Date) o.setValue(new Timestamp(((java.util.Date) v).getTime()).toString());
                else if (v instanceof Integer) o.setValue(String.valueOf(v));
                else if (v == SQLEvalVisitor.EVAL_VALUE_NULL) o.setValue(new Timestamp(0).toString());
                else o = null;
                break;
            // Both timestamp types accept only a Timestamp instance; anything else fails.
            case TIMESTAMP:
            case TIMESTAMPLTZ:
                if (v instanceof Timestamp) o.setValue((Timestamp) v);
                else o = null;
                break;
            case NUMBER:
                // A Double becomes a BigDecimal through its decimal string form, so 0.1d stays
                // 0.1. Integer and Long inputs are stored as long.
                if (v instanceof Double) o.setValue(BigDecimal.valueOf((Double) v));
                else if (v instanceof Float) o.setValue(BigDecimal.valueOf((Float) v));
                else if (v instanceof Long) o.setValue((Long) v);
                else if (v instanceof Integer) o.setValue(((Integer) v).longValue());
                else if (v instanceof BigDecimal) o.setValue((BigDecimal) v);
                else if (v instanceof BigInteger) o.setValue((BigInteger) v);
                else if (v == SQLEvalVisitor.EVAL_VALUE_NULL) o.setValue(0L);
                else o = null;
                break;
            // Other types cannot be built from non-string values and always return null.
            default:
                o = null;
                break;
        }
        // Each failed branch above sets o to null. The failure is logged with the input's runtime
        // class, and null goes back to the caller.
        if (o == null) {
            String info = "Origin Value: null";
            if (v != null) {
                info = "Origin Value: " + v + ", Origin Type: " + v.getClass();
            }
            log.warn("Convert object failed, type: {}, {}", type, info);
        }
        return o;
    }

    /**
     * Defaults to UNKNOWN. A MAXVALUE object carries no value and sorts above every other value.
     */
    private ObObjType type;

    /**
     * Holds a Long, Date, Timestamp, BigDecimal, BigInteger or String, depending on type. The
     * factories store DATETIME values as String, and null for MAXVALUE.
     */
    private Comparable value;

    /**
     * Read by hash for STRING values, and by equals and hashCode for every type.
     */
    private ObCollationType collationType;

    public ObObject() {
        type = ObObjType.UNKNOWN;
        collationType = ObCollationType.CS_TYPE_UTF8MB4_GENERAL_CI;
    }

    /**
     * MAXVALUE equals only MAXVALUE and is greater than everything else. Otherwise both sides must
     * share a type, or a ClassCastException is thrown. DATETIME text is parsed with
     * Timestamp.valueOf on each call. NUMBER values are wrapped in ObNumber before comparing.
     * Other types use the stored value's own compareTo.
     */
    @Override
    public int compareTo(ObObject o) throws ClassCastException {
        if (ObObjType.MAXVALUE == o.getType()) return (ObObjType.MAXVALUE == getType()) ? 0 : -1;
        if (ObObjType.MAXVALUE == getType()) return 1;
        if (getType() == o.getType()) {
            switch (getType()) {
                case LONG:
                    return ((Long) getValue()).compareTo((Long) o.getValue());
                case DATE:
                    return ((Date) getValue()).compareTo((Date) o.getValue());
                case DATETIME:
                    return Timestamp.valueOf((String) getValue())
                            .compareTo(Timestamp.valueOf((String) o.getValue()));
                case NUMBER:
                    return new ObNumber(this.value).compareTo(new ObNumber(o.getValue()));
                case TIMESTAMP:
                    return ((Timestamp) getValue()).compareTo((Timestamp) o.getValue());
                case STRING:
                default:
                    return getValue().compareTo(o.getValue());
            }
        }
        throw new ClassCastException("Unmatched obobject type: " + this.type + " <=> " + o.type);
    }

    /**
     * Folds this value into the running hash hashCodeValue and returns the new hash, which can
     * serve as the seed of a further call. For STRING, trailing spaces count only when both
     * oracleMode and isvarcharflag are set. v3 is passed to the varchar hash, and oracleMode to
     * ObNumber. Types without a case, including UNKNOWN and MAXVALUE, throw ClassCastException.
     */
    public BigInteger hash(BigInteger hashCodeValue, boolean v3, boolean nstringflag, boolean isvarcharflag, boolean oracleMode) {
        switch (this.type) {
            case STRING:
                String v = (value == null) ? null : String.valueOf(value);
                boolean calcEndSpace = oracleMode && isvarcharflag;
                return ObHashUtils.varcharHash(v, this.collationType, hashCodeValue, calcEndSpace, v3);
            case LONG:
                return ObHashUtils.longHash((Long) this.value, hashCodeValue);
            case DATE:
                return ObHashUtils.dateHash((Date) this.value, hashCodeValue);
            case DATETIME:
                try {
                    String str = (String) this.value;
                    // Blank text hashes to zero whatever the seed.
                    if (StringUtils.isBlank(str)) {
                        return Constants.BIGINTEGER_ZERO;
                    }
                    // Only text of exactly four characters takes the year path; for example, 2300
                    // gives (2300-1900)%256 = 144.
                    if (str.length() == 4) {
                        // T_YEAR: e.g. 2001 -> 101, 2002 -> 102 ...
                        long v1 = (Long.parseLong(str) - 1900) % 256;
                        return ObHashUtils.longHash(v1, hashCodeValue);
                    }
                    return ObHashUtils.datetimeHash(Timestamp.valueOf(str), hashCodeValue);
                } catch (Exception ex) {
                    // fall back to a time value, hashed as its microseconds of the day
                    LocalTime t1 = LocalTime.parse((CharSequence) this.value);
                    // Example: "01:02:03.5" gives 3723 seconds and 3723500000 microseconds, with
                    // nanos truncated to whole microseconds. If LocalTime.parse also fails, its
                    // exception leaves hash.
                    long seconds1 = t1.getHour() * 3600 + t1.getMinute() * 60 + t1.getSecond();
                    long microseconds1 = BigIntegerUtils.add(BigIntegerUtils.multiply(BigInteger.valueOf(seconds1), BigInteger.valueOf(1000*1000L)), BigInteger.valueOf(t1.getNano() / 1000)).longValue();
                    return ObHashUtils.longHash(microseconds1, hashCodeValue);
                }
            case NUMBER:
                return new ObNumber(this.value, oracleMode).murmurhash64A(hashCodeValue);
            case TIMESTAMP:
                return new ObTimestamp(this.value).murmurhash64A(hashCodeValue);
            case TIMESTAMPTZ:
                return new ObTimestamp(this.value).murmurhash64A(hashCodeValue);
            case TIMESTAMPLTZ:
                // TIMESTAMPLTZ differs from TIMESTAMP and TIMESTAMPTZ only by the extra true flag
                // passed to ObTimestamp.
                return new ObTimestamp(this.value, true).murmurhash64A(hashCodeValue);
            case INTERVALYM:
                return new ObIntervalYmValue(this.value).murmurhash64A(hashCodeValue);
            case INTERVALDS:
                return new ObIntervalDsValue(this.value).murmurhash64A(hashCodeValue);
            default:
                throw new ClassCastException("Unexpected obobject type: " + getType());
        }
    }

    /**
     * Built from type, value text and collation, matching equals. A NUMBER holding BigDecimal 1.0
     * and one holding Long 1 therefore differ, because their texts differ. A null value
     * contributes the text "null".
     */
    @Override
    public int hashCode() {
        String stringValue = String.valueOf(getValue());
        return Objects.hash(getType(), stringValue, getCollationType());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (null == obj) return false;
        if (getClass() != obj.getClass()) return false;
        ObObject other = (ObObject) obj;
        String localValue = String.valueOf(getValue());
        String compareValue = String.valueOf(other.getValue());
        return Objects.deepEquals(getType(), other.getType())
                && Objects.deepEquals(localValue, compareValue)
                && Objects.deepEquals(getCollationType(), other.getCollationType());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ObObject [");
        sb.append(" hash: ").append(hashCode());
        sb.append(", value: ").append(getValue());
        sb.append(", type: ").append(getType());
        sb.append(", collate: ").append(getCollationType());
        return sb.append(" ]").toString();
    }
}
