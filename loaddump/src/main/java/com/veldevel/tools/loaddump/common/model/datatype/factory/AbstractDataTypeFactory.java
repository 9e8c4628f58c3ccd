/*
 * Wraps the raw DataType that a subclass builds in doGenerate. When a precision has been set,
 * generate turns date, time, datetime and timestamp types into ObTimeDataType objects that carry
 * it. setPrecision must be called before generate for this rewrite to happen. At the default
 * precision the raw type is returned unchanged.
 */
package com.veldevel.tools.loaddump.common.model.datatype.factory;

import com.veldevel.tools.loaddump.common.model.datatype.DataType;
import com.veldevel.tools.loaddump.common.model.datatype.ObTimeDataType;

import org.apache.commons.lang3.StringUtils;

abstract class AbstractDataTypeFactory implements DataTypeFactory {

    /**
     * -1 means no precision was set, and any negative value skips the time-type rewrite.
     */
    private int precision = -1;

    @Override
    public DataType generate() throws Exception {
        DataType rawType = doGenerate();
        if (precision < 0) {
            return rawType;
        }
        String dataType = rawType.getDataTypeName();
        // The DataType constructors lowercase the name, so this case-sensitive prefix check still
        // matches input such as "TIMESTAMP(6)".
        boolean timestampType = dataType.startsWith("timestamp");
        DataType dataTypeObj = null;

        if ("date".equalsIgnoreCase(dataType)) {
            dataTypeObj = new ObTimeDataType("date", rawType.getArgs(), precision);
        } else if ("time".equalsIgnoreCase(dataType)) {
            dataTypeObj = new ObTimeDataType("time", rawType.getArgs(), precision);
        } else if ("datetime".equalsIgnoreCase(dataType)) {
            dataTypeObj = new ObTimeDataType("datetime", rawType.getArgs(), precision);
        }  else if (dataType.startsWith("interval") || timestampType) {
            // Strips the parenthesised arguments from each space-separated word, e.g.
            // "timestamp(6) with time zone" becomes "timestamp with time zone". Interval types
            // also pass through here but never get an ObTimeDataType, so they return rawType.
            StringBuilder sb = new StringBuilder(dataType.length());
            String[] parts = dataType.split(" ");
            for (int i = 0; i < parts.length; i++) {
                int index = parts[i].indexOf('(');
                if (index > -1) {
                    sb.append(parts[i], 0, index);
                } else {
                    sb.append(parts[i]);
                }
                if (i < parts.length - 1) {
                    sb.append(" ");
                }
            }
            dataType = sb.toString();
            // The cleaned name is classified by keyword: no "with" gives a plain timestamp; "with"
            // without "local" gives a timestamp with time zone; both give a timestamp with local
            // time zone.
            if (timestampType) {
                if (!StringUtils.containsIgnoreCase(dataType, "with")) {
                    dataTypeObj = new ObTimeDataType("timestamp", rawType.getArgs(), precision);
                } else if (!StringUtils.containsIgnoreCase(dataType, "local")) {
                    dataTypeObj = new ObTimeDataType("timestamp with time zone", rawType.getArgs(), precision);
                } else {
                    dataTypeObj = new ObTimeDataType("timestamp with local time zone", rawType.getArgs(), precision);
                }
            }
        }
        // Any name not matched above falls back to the unmodified raw type.
        return dataTypeObj == null ? rawType : dataTypeObj;
    }

    /**
     * Provides an implementation of the data type factory class, which returns the default data type in Java
     * mapping {@link DataType}
     *
     * @return {@link DataType}
     */
    protected abstract DataType doGenerate() throws Exception;

    public void setPrecision(int precision) {
        this.precision = precision;
    }
}
