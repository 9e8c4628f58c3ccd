/*
 * Picks the TypeHandler that reads one column's value during load or dump. If the argument is one
 * of the Ob* date and time model objects, the method builds a new string-formatting handler from
 * that model's pattern and precision. Otherwise it matches the object's text against a fixed list
 * of type names. Most names resolve to handlers shared through the TypeHandlerRegistry singleton,
 * looked up by JdbcType or by Java class. A few names, such as date, year, sdo_geometry and the
 * binary or spatial types, get a new custom handler instance instead.
 */
package com.veldevel.tools.loaddump.factory;

import com.veldevel.tools.loaddump.common.model.datatype.ObDate;
import com.veldevel.tools.loaddump.common.model.datatype.ObDateTime;
import com.veldevel.tools.loaddump.common.model.datatype.ObTime;
import com.veldevel.tools.loaddump.common.model.datatype.ObTimestamp;
import com.veldevel.tools.loaddump.common.model.datatype.ObTimestampLtz;
import com.veldevel.tools.loaddump.common.model.datatype.ObTimestampTz;
import com.veldevel.tools.loaddump.mybatis.type.JdbcType;
import com.veldevel.tools.loaddump.mybatis.type.TypeHandler;
import com.veldevel.tools.loaddump.mybatis.type.TypeHandlerRegistry;
import com.veldevel.tools.loaddump.mybatis.type.YearTypeHandler;
import com.veldevel.tools.loaddump.mybatis.type.custom.BinaryToHexStringTypeHandler;
import com.veldevel.tools.loaddump.mybatis.type.custom.DateTimeToStringTypeHandler;
import com.veldevel.tools.loaddump.mybatis.type.custom.DateToStringTypeHandler;
import com.veldevel.tools.loaddump.mybatis.type.custom.SdoGeometryToStringTypeHandler;
import com.veldevel.tools.loaddump.mybatis.type.custom.TimeToStringTypeHandler;
import com.veldevel.tools.loaddump.mybatis.type.custom.TimestampToStringTypeHandler;
import com.veldevel.tools.loaddump.mybatis.type.custom.TimestampWithLocalTimeZoneToStringHandler;
import com.veldevel.tools.loaddump.mybatis.type.custom.TimestampWithTimeZoneToStringTypeHandler;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.Locale;

import lombok.NonNull;

/**
 * {@link TypeHandler}工厂类
 *
 */
public class TypeHandlerFactory {

    public static TypeHandler<?> createTypeHandler(@NonNull Object dataTypeObj, boolean isMySqlMode,
            boolean preserveZeroDatetime) {
        // pattern and precision are shared scratch locals, set by whichever model branch matches.
        String pattern;
        int precision;
        // The instanceof checks run in order, so the first model type that matches decides the
        // handler.
        if (dataTypeObj instanceof ObDate) {
            // The ObDate handler takes the mode flag but no precision.
            return new DateToStringTypeHandler(((ObDate) dataTypeObj).getPattern(), isMySqlMode,
                    preserveZeroDatetime);
        } else if (dataTypeObj instanceof ObDateTime) {
            pattern = ((ObDateTime) dataTypeObj).getPattern();
            precision = ((ObDateTime) dataTypeObj).getPrecision();
            return new DateTimeToStringTypeHandler(pattern, precision, preserveZeroDatetime);
        } else if (dataTypeObj instanceof ObTime) {
            pattern = ((ObTime) dataTypeObj).getPattern();
            precision = ((ObTime) dataTypeObj).getPrecision();
            return new TimeToStringTypeHandler(pattern, precision, preserveZeroDatetime);
        } else if (dataTypeObj instanceof ObTimestamp) {
            pattern = ((ObTimestamp) dataTypeObj).getPattern();
            precision = ((ObTimestamp) dataTypeObj).getPrecision();
            return new TimestampToStringTypeHandler(isMySqlMode, pattern, precision, preserveZeroDatetime);
        } else if (dataTypeObj instanceof ObTimestampTz) {
            pattern = ((ObTimestampTz) dataTypeObj).getPattern();
            precision = ((ObTimestampTz) dataTypeObj).getPrecision();
            // Neither time-zone handler receives preserveZeroDatetime.
            return new TimestampWithTimeZoneToStringTypeHandler(pattern, precision);
        } else if (dataTypeObj instanceof ObTimestampLtz) {
            pattern = ((ObTimestampLtz) dataTypeObj).getPattern();
            precision = ((ObTimestampLtz) dataTypeObj).getPrecision();
            return new TimestampWithLocalTimeZoneToStringHandler(pattern, precision);
        }
        // Any object works in the fallback path, because only its toString text is used as the
        // type name.
        String dataType = dataTypeObj.toString();
        // Locale.ROOT keeps the lowercasing independent of the JVM default locale.
        dataType = dataType.trim().toLowerCase(Locale.ROOT);
        TypeHandlerRegistry typeHandlerRegistry = TypeHandlerRegistry.getInstance();
        if (isMySqlMode) {
            // 去掉dataType中unsigned
            int index = dataType.indexOf("unsigned");
            dataType = index > -1 ? dataType.substring(0, index).trim() : dataType;
        } else {
            // Oracle模式下float按decimal处理
            if ("float".equals(dataType)) {
                return typeHandlerRegistry.getTypeHandler(JdbcType.DECIMAL);
            }
        }
        switch (dataType) {
            case "bool":
            case "boolean":
            case "int":
            case "integer":
            case "tinyint":
            case "smallint":
                // With "tinyint" in MySQL mode this returns the BIGINT handler. Outside MySQL mode
                // the same name gets the INTEGER handler.
                if (isMySqlMode) {
                    return typeHandlerRegistry.getTypeHandler(JdbcType.BIGINT);
                }
                return typeHandlerRegistry.getTypeHandler(JdbcType.INTEGER);
            case "double":
                return typeHandlerRegistry.getTypeHandler(JdbcType.DOUBLE);
            case "number":
                // number means DECIMAL in MySQL mode and is read through the CHAR handler
                // otherwise.
                if (isMySqlMode) {
                    return typeHandlerRegistry.getTypeHandler(JdbcType.DECIMAL);
                }
                return typeHandlerRegistry.getTypeHandler(JdbcType.CHAR);
            case "numeric":
            case "real":
            case "decimal":
            // bigint shares the DECIMAL handler with the other exact and binary floating types.
            case "bigint":
            case "bigdecimal":
            case "binary_float":
            case "binary_double":
                return typeHandlerRegistry.getTypeHandler(JdbcType.DECIMAL);
            case "sdo_geometry":
                return new SdoGeometryToStringTypeHandler();
            case "float":
            case "char":
            case "varchar":
            case "varchar2":
            case "json":
            case "longvarchar":
            case "tinytext":
            case "text":
            case "mediumtext":
            case "longtext":
            case "set":
            case "enum":
            case "intervalym":
            case "interval year to month":
            case "interval day to second":
            // The name "timestamp with time zone" is read as text here, while an ObTimestampTz
            // object gets its own formatting handler above.
            case "timestamp with time zone":
                return typeHandlerRegistry.getTypeHandler(JdbcType.CHAR);
            case "time":
                // These handlers are looked up by Java class rather than by JdbcType.
                return typeHandlerRegistry.getTypeHandler(Time.class);
            case "timestamp":
            case "timestamp with local time zone":
            case "datetime":
                return typeHandlerRegistry.getTypeHandler(Timestamp.class);
            case "date":
                // A date matched by name uses the one-argument constructor, which takes no pattern
                // and no preserveZeroDatetime.
                return new DateToStringTypeHandler(isMySqlMode);
            case "year":
                return new YearTypeHandler(preserveZeroDatetime);
            case "point":
            case "linestring":
            case "polygon":
            case "multipoint":
            case "multilinestring":
            case "multipolygon":
            case "geometry":
            case "geometrycollection":
            case "geomcollection":
            case "bit":
            case "raw":
            case "longraw":
            case "binary":
            case "varbinary":
            case "longvarbinary":
            case "tinyblob":
            case "blob":
            case "mediumblob":
            case "longblob":
                // Spatial, bit, raw, binary and blob types all get a new hex-string handler on
                // each call.
                return new BinaryToHexStringTypeHandler();
            case "clob":
                return typeHandlerRegistry.getTypeHandler(JdbcType.CLOB);
            case "nclob":
                return typeHandlerRegistry.getTypeHandler(JdbcType.NCLOB);
            case "cursor":
                return typeHandlerRegistry.getTypeHandler(JdbcType.CURSOR);
            case "nchar":
            case "nvarchar":
            case "nchar2":
            case "nvarchar2":
            case "longnvarchar":
                return typeHandlerRegistry.getTypeHandler(JdbcType.NVARCHAR);
            // Names are matched exactly, so any name not listed above gets the OTHER handler.
            default:
                return typeHandlerRegistry.getTypeHandler(JdbcType.OTHER);
        }
    }
}
