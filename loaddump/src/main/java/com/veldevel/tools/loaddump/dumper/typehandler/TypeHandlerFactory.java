/*
 * Picks the TypeHandler for a column from its data type name and from whether MySQL mode is on.
 * ObTimeDataType values with a matching date or time name get new handlers carrying precision and
 * the option's patterns. Every other type is normalised and mapped by name, mostly to shared
 * handlers from TypeHandlerRegistry and sometimes to new instances. Names that match nothing fall
 * back to the JdbcType.OTHER handler.
 */
package com.veldevel.tools.loaddump.dumper.typehandler;

import com.veldevel.tools.loaddump.common.model.AdvancedOption;
import com.veldevel.tools.loaddump.common.model.datatype.DataType;
import com.veldevel.tools.loaddump.common.model.datatype.ObTimeDataType;
import com.veldevel.tools.loaddump.jdbc.JdbcType;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.Locale;

import lombok.NonNull;

public class TypeHandlerFactory {

    public static TypeHandler<?> createTypeHandler(@NonNull DataType dataTypeObj, boolean isMySqlMode,
                                                   @NonNull AdvancedOption option) {
        // This switch uses the name as given, without the trim and lowercase done below, so a name
        // that differs in case or spacing skips it and takes the generic path.
        if (dataTypeObj instanceof ObTimeDataType) {
            int precision = ((ObTimeDataType) dataTypeObj).getPrecision();
            switch (dataTypeObj.getDataTypeName()) {
                case "date":
                    return new DateToStringTypeHandler(option.getDateValuePattern(), isMySqlMode, option.isPreserveZeroDatetime(), option.getDefaultDateValue(), option.getDateFormat());
                case "datetime":
                    return new DateTimeToStringTypeHandler(option.getDatetimeValuePattern(), precision,
                            option.isPreserveZeroDatetime(), isMySqlMode, option.getDefaultDateValue(), option.getDateFormat());
                case "time":
                    return new TimeToStringTypeHandler(option.getTimeValuePattern(), precision,
                            option.isPreserveZeroDatetime());
                case "timestamp":
                    return new TimestampToStringTypeHandler(isMySqlMode, option.getTimestampValuePattern(),
                            precision, option.isPreserveZeroDatetime());
                case "timestamp with local time zone":
                    return new TimestampWithLocalTimeZoneToStringHandler(
                            option.getTimestampLtzValuePattern(), precision);
                case "timestamp with time zone":
                    return new TimestampWithTimeZoneToStringTypeHandler(
                            option.getTimestampTzValuePattern(), precision);
                // Any other ObTimeDataType name falls through to the generic mapping below.
                default:
                    // 忽略
                    break;
            }
        }

        String dataType = dataTypeObj.getDataTypeName();
        // Locale.ROOT keeps lowercasing independent of the default locale; e.g. " INT UNSIGNED "
        // becomes "int unsigned".
        dataType = dataType.trim().toLowerCase(Locale.ROOT);
        TypeHandlerRegistry typeHandlerRegistry = TypeHandlerRegistry.getInstance();
        if (isMySqlMode) {
            // 处理UNSIGNED类型的列
            int index = dataType.indexOf("unsigned");
            // Everything from "unsigned" on is dropped, so "int unsigned zerofill" becomes "int"
            // and "bigint unsigned" becomes "bigint".
            dataType = index > -1 ? dataType.substring(0, index).trim() : dataType;
        } else {
            // 非 MySQL 模式下，将类型为float的字段按照decimal进行
            if ("float".equals(dataType)) {
                // Returning here means the "float" case below is reached only in MySQL mode.
                return typeHandlerRegistry.getTypeHandler(JdbcType.DECIMAL);
            }
        }
        switch (dataType) {
            // Numeric Data Types
            case "bool":
            case "boolean":
            case "int":
            case "integer":
            case "smallint":
                if (isMySqlMode) {
                    // 有 unsigned 类型的列，同时 unsigned 的值大于 int 的范围，则发生了数字的截断
                    // 采用 BIGINT 的方式读取
                    return typeHandlerRegistry.getTypeHandler(JdbcType.BIGINT);
                } else {
                    return typeHandlerRegistry.getTypeHandler(JdbcType.INTEGER);
                }

            case "tinyint":
                // A new handler per call, so "true" and "false" strings can be bound as booleans.
                return new TinyintTypeHandler();

            case "double":
                return typeHandlerRegistry.getTypeHandler(JdbcType.DOUBLE);
            case "number":
                if (isMySqlMode) {
                    return typeHandlerRegistry.getTypeHandler(JdbcType.DECIMAL);
                } else {
                    return typeHandlerRegistry.getTypeHandler(JdbcType.CHAR);
                }

            case "numeric":
            case "real":
            case "decimal":
            case "bigint":
            case "bigdecimal":
                return typeHandlerRegistry.getTypeHandler(JdbcType.DECIMAL);

            case "float":
            case "char":
            case "varchar":
            case "varchar2":
            case "json":
            case "longvarchar":
            case "tinytext":
            case "text":
            case "vector":
            case "sparsevector":
            case "mediumtext":
            case "longtext":
            case "set":
            case "enum":
            case "array":
            case "map":
            case "xmltype":
            case "intervalym":
            case "interval year to month":
            case "interval day to second":
            // In the generic path this name yields plain CHAR text; the offset-formatting handler
            // is built only in the ObTimeDataType branch above.
            case "timestamp with time zone":
                return typeHandlerRegistry.getTypeHandler(JdbcType.CHAR);

            case "time":
                // Time and timestamp handlers here are looked up by Java class and get none of the
                // option's patterns, precision or zero-value settings.
                return typeHandlerRegistry.getTypeHandler(Time.class);

            case "timestamp":
            case "timestamp with local time zone":
            case "datetime":
                return typeHandlerRegistry.getTypeHandler(Timestamp.class);

            case "date":
                // Unlike the time handlers, date always gets a new DateToStringTypeHandler with
                // the option's settings, whether or not the type is an ObTimeDataType.
                return new DateToStringTypeHandler(option.getDateValuePattern(), isMySqlMode,
                        option.isPreserveZeroDatetime(),
                        option.getDefaultDateValue(), option.getDateFormat());

            case "year":
                // preserveZeroDatetime is the only option passed on.
                return new YearTypeHandler(option.isPreserveZeroDatetime());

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
            case "roaringbitmap":
            case "mediumblob":
            case "longblob":
                // Spatial, bit and binary names all share a new hex-string handler.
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

            case "binary_float":
            case "binary_double":
                return new BinaryFloatTypeHandler();

            case "sdo_geometry":
                return new SdoGeometryToStringTypeHandler();
            default:
                // Unknown names, including types not listed here, use the OTHER handler instead of
                // failing.
                return typeHandlerRegistry.getTypeHandler(JdbcType.OTHER);
        }
    }
}
