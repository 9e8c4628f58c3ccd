/*
 * Holds type-name string constants and a set of lower-case name classifiers, plus four nested
 * value holders for SDO geometry text. The classifiers are independent case-sensitive switches, so
 * one name can fall into several groups; for example "bit" is both numeric and binary.
 * SdoGeometry.fromText scans the upper-cased text for each component name and passes the slice up
 * to that component's first closing parenthesis to the SdoPointType, SdoElemInfoArray or
 * SdoOrdinateArray parser. createStruct turns the parsed parts into JDBC Struct and Array objects
 * on a given Connection, and each toString writes text in the same shape fromText reads.
 */
package com.veldevel.tools.loaddump.common.constants;

import com.google.common.base.Preconditions;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Struct;
import java.util.Locale;

/**
 * JDBC data type name constants and type classification helpers.
 */
public final class JdbcType {

    /**
     * Type-name constants are upper-case, and some contain spaces. The classification methods
     * below match lower-case literals and never refer to these constants.
     */
    public static final String BIT = "BIT";
    public static final String TINYINT = "TINYINT";
    public static final String BOOL = "BOOL";
    public static final String MEDIUMINT = "MEDIUMINT";

    public static final String DEC = "DEC";
    public static final String DATETIME = "DATETIME";
    public static final String YEAR = "YEAR";
    public static final String BINARY = "BINARY";
    public static final String TINYBLOB = "TINYBLOB";
    public static final String TINYTEXT = "TINYTEXT";
    public static final String TEXT = "TEXT";
    public static final String MEDIUMBLOB = "MEDIUMBLOB";
    public static final String MEDIUMTEXT = "MEDIUMTEXT";
    public static final String LONGBLOB = "LONGBLOB";
    public static final String LONGTEXT = "LONGTEXT";
    public static final String ENUM = "ENUM";
    public static final String SET = "SET";
    public static final String JSON = "JSON";

    public static final String NUMBER = "NUMBER";
    public static final String VARCHAR2 = "VARCHAR2";
    public static final String NVARCHAR2 = "NVARCHAR2";
    public static final String RAW = "RAW";
    public static final String LONG = "LONG";
    /**
     * The value contains a space, so a comparison must keep it, as in the "long raw" case of
     * isBinaryType.
     */
    public static final String LONG_RAW = "LONG RAW";
    public static final String REF = "REF";
    public static final String BFILE = "BFILE";
    public static final String UROWID = "UROWID";
    /**
     * The value is mixed-case, unlike the other constants, so an exact comparison needs this
     * casing.
     */
    public static final String XMLTYPE = "XMLType";
    public static final String BINARY_FLOAT = "BINARY_FLOAT";
    public static final String BINARY_DOUBLE = "BINARY_DOUBLE";
    public static final String REAL = "REAL";
    public static final String ROWID = "ROWID";
    public static final String FLOAT = "FLOAT";
    public static final String CHAR = "CHAR";
    public static final String NCHAR = "NCHAR";
    public static final String BLOB = "BLOB";
    public static final String CLOB = "CLOB";
    public static final String NCLOB = "NCLOB";
    public static final String DECIMAL = "DECIMAL";
    public static final String VARCHAR = "VARCHAR";


    public static final String BOOLEAN = "BOOLEAN";
    public static final String INT = "INT";
    public static final String INTEGER = "INTEGER";
    public static final String BIGINT = "BIGINT";
    public static final String SMALLINT = "SMALLINT";
    public static final String NUMERIC = "NUMERIC";
    public static final String DOUBLE = "DOUBLE";
    public static final String DECFLOAT = "DECFLOAT";
    public static final String NVARCHAR = "NVARCHAR";
    public static final String CHARACTER = "CHARACTER";
    public static final String GRAPHIC = "GRAPHIC";
    public static final String VARGRAPHIC = "VARGRAPHIC";
    public static final String LONG_VARGRAPHIC = "LONG VARGRAPHIC";
    public static final String LONG_VARCHAR = "LONG VARCHAR";
    public static final String VARG = "VARG";
    public static final String VARBINARY = "VARBINARY";
    /**
     * The value has no space, unlike LONG_VARCHAR and LONG_VARGRAPHIC, and once lower-cased it
     * equals the "longvarbinary" literal in isBinaryType.
     */
    public static final String LONG_VARBINARY = "LONGVARBINARY";
    public static final String VARBIN = "VARBIN";
    public static final String LONGVAR = "LONGVAR";
    public static final String TIMESTZ = "TIMESTZ";
    public static final String DBCLOB = "DBCLOB";
    public static final String DATE = "DATE";
    public static final String TIME = "TIME";
    public static final String TIMESTAMP = "TIMESTAMP";
    public static final String TIMESTMP = "TIMESTMP";
    public static final String XML = "XML";
    public static final String DATALINK = "DATALINK";

    public static final String GEOMETRY = "GEOMETRY";
    public static final String POINT = "POINT";
    public static final String LINESTRING = "LINESTRING";
    public static final String POLYGON = "POLYGON";
    public static final String MULTIPOINT = "MULTIPOINT";
    public static final String MULTILINESTRING = "MULTILINESTRING";
    public static final String MULTIPOLYGON = "MULTIPOLYGON";
    public static final String GEOMETRYCOLLECTION = "GEOMETRYCOLLECTION";

    public static final String IMAGE = "IMAGE";
    public static final String UNICHAR = "UNICHAR";
    public static final String UNIVARCHAR = "UNIVARCHAR";
    public static final String UNITEXT = "UNITEXT";


    public static final String SMALLDATETIME = "SMALLDATETIME";
    public static final String BIGDATETIME = "BIGDATETIME";
    public static final String BIGTIME = "BIGTIME";

    public static final String SMALLMONEY = "SMALLMONEY";
    public static final String MONEY = "MONEY";

    /**
     * These values put a modifier word and one space before the base name. None of them appears in
     * any classification switch, so each method returns false for them.
     */
    public static final String UNSIGNED_BIGINT = "UNSIGNED BIGINT";
    public static final String UNSIGNED_INT = "UNSIGNED INT";
    public static final String UNSIGNED_SMALLINT = "UNSIGNED SMALLINT";
    public static final String NUMERIC_IDENTITY = "NUMERIC IDENTITY";


    /**
     * Private so the class is used only through its static members.
     */
    private JdbcType() {}


    /**
     * Matches only the exact lower-case string "sdo_geometry". A null argument fails checkArgument
     * with IllegalArgumentException, and "SDO_GEOMETRY" returns false because String switches
     * compare with equals.
     */
    public static boolean isGeometryType(String dataType) {
        Preconditions.checkArgument(dataType != null, "Input data type is null");
        switch (dataType) {
            case "sdo_geometry":
                return true;
            default:
                return false;
        }
    }

    /**
     * Accepts the lower-case spatial names, including both "geometrycollection" and the shorter
     * "geomcollection". Every name accepted here is also accepted by isBinaryType.
     */
    public static boolean isMysqlGeometryType(String dataType) {
        Preconditions.checkArgument(dataType != null, "Input data type is null");
        switch (dataType) {
            case "point":
            case "linestring":
            case "polygon":
            case "multipoint":
            case "multilinestring":
            case "multipolygon":
            case "geometrycollection":
            case "geomcollection":
            case "geometry":
                return true;
            default:
                return false;
        }
    }


    /**
     * Input must already be lower-case: "int" returns true but "INT" returns false. "bit" is true
     * here and also in isBinaryType, so a caller that tests both sees it in both groups.
     */
    public static boolean isNumericType(String dataType) {
        Preconditions.checkArgument(dataType != null, "Input data type is null");
        switch (dataType) {
            case "bit":
            case "tinyint":
            case "smallint":
            case "int":
            case "integer":
            case "mediumint":
            case "bigint":
            case "double":
            case "float":
            case "decimal":
            case "real":
            case "binary_float":
            case "binary_double":
            case "decfloat":
            case "numeric":
            case "number":
                return true;
            default:
                return false;
        }
    }


    /**
     * Besides character types this accepts "set", "enum" and "json". Compared with
     * isNullAndEmptyDistinguished, "enum" is the only name accepted here and rejected there.
     */
    public static boolean isStringType(String dataType) {
        Preconditions.checkArgument(dataType != null, "Input data type is null");
        switch (dataType) {
            case "char":
            case "nchar":
            case "varchar":
            case "nvarchar":
            case "character":
            case "varchar2":
            case "nvarchar2":
            case "tinytext":
            case "text":
            case "mediumtext":
            case "longtext":
            case "clob":
            case "set":
            case "enum":
            case "json":
                return true;
            default:
                return false;
        }
    }

    /**
     * Lists "timestmp" alongside "timestamp", and also "year". Names such as "timestz" are not
     * listed, so they return false.
     */
    public static boolean isDateType(String dataType) {
        Preconditions.checkArgument(dataType != null, "Input data type is null");
        switch (dataType) {
            case "date":
            case "time":
            case "timestamp":
            case "timestmp":
            case "datetime":
            case "year":
                return true;
            default:
                return false;
        }
    }

    /**
     * Includes every name that isMysqlGeometryType accepts, so geometry columns also count as
     * binary. It also includes "roaringbitmap", which no other method here lists.
     */
    public static boolean isBinaryType(String dataType) {
        Preconditions.checkArgument(dataType != null, "Input data type is null");
        switch (dataType) {
            case "bit":
            case "raw":
            case "long raw":
            case "binary":
            case "varbin":
            case "roaringbitmap":
            case "varbinary":
            case "longvarbinary":
            case "tinyblob":
            case "blob":
            case "mediumblob":
            case "longblob":
            case "point":
            case "linestring":
            case "polygon":
            case "multipoint":
            case "multilinestring":
            case "multipolygon":
            case "geometrycollection":
            case "geomcollection":
            case "geometry":
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns true for the names of isStringType except "enum", and for the names of isBinaryType
     * except "roaringbitmap" and the geometry names. For example, "blob" and "set" give true,
     * while "enum", "point" and "int" give false.
     */
    public static boolean isNullAndEmptyDistinguished(String dataType) {
        Preconditions.checkArgument(dataType != null, "Input data type is null");
        switch (dataType) {
            case "char":
            case "nchar":
            case "varchar":
            case "nvarchar":
            case "character":
            case "varchar2":
            case "nvarchar2":
            case "tinytext":
            case "text":
            case "mediumtext":
            case "longtext":
            case "clob":
            case "set":
            case "bit":
            case "raw":
            case "long raw":
            case "binary":
            case "varbin":
            case "varbinary":
            case "longvarbinary":
            case "tinyblob":
            case "blob":
            case "mediumblob":
            case "longblob":
            case "json":
                return true;
            default:
                return false;
        }
    }


    /**
     * Point attribute holder. The constructor stores the given array without copying it, and
     * getAttributes returns that same array, so a change made through either one is shared.
     */
    public static class SdoPointType {
        private final String typeName;
        private final Object[] attributes;

        public SdoPointType(Object[] attributes) {
            this("SDO_POINT_TYPE", attributes);
        }
        public SdoPointType(String typeName, Object[] attributes) {
            this.typeName = typeName;
            this.attributes = attributes;
        }

        /**
         * Blank input returns null, and text without the type name throws
         * IllegalArgumentException. For example, "sdo_point_type(1, 2.5, null)" is upper-cased,
         * and the fields between the first '(' and the first ')' after the name are split on
         * commas and trimmed, giving Double values 1.0, 2.5 and null.
         */
        public static SdoPointType fromText(String text) {
            if (StringUtils.isBlank(text)) {
                return null;
            }
            // Upper-casing lets the name search and the "NULL" test also work on lower-case input.
            String upperText = text.toUpperCase(Locale.getDefault());
            int index = upperText.indexOf("SDO_POINT_TYPE");
            if (index > -1) {
                int l = upperText.indexOf('(', index) + 1;
                // If there is no ')' after the name, r stays -1 and the checkArgument below throws
                // IllegalArgumentException.
                int r = upperText.indexOf(')', index);
                Preconditions.checkArgument(r > -1 && l <= r, "Invalid SDO_POINT_TYPE text: %s", text);
                String[] fields = upperText.substring(l, r).split(",");
                Double[] attributes = new Double[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    String field = fields[i].trim();
                    // A field reading NULL becomes null; any other field must parse as a double,
                    // or parseDouble throws NumberFormatException.
                    attributes[i] = "NULL".equalsIgnoreCase(field) ? null : Double.parseDouble(field);
                }
                return new SdoPointType(attributes);
            } else {
                throw new IllegalArgumentException("Invalid SDO_POINT_TYPE text: " + text);
            }
        }

        /**
         * Writes null attributes as NULL and separates entries with ", ", so output such as
         * "SDO_POINT_TYPE(1.0, 2.5, NULL)" is accepted back by fromText.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(32);
            sb.append("SDO_POINT_TYPE(");
            for (int i = 0; i < attributes.length; i++) {
                sb.append(attributes[i] == null ? "NULL" : attributes[i]);
                if (i < attributes.length - 1) {
                    sb.append(", ");
                }
            }
            return sb.append(")").toString();
        }

        public String getTypeName() { return typeName; }
        public Object[] getAttributes() { return attributes; }
    }

    /**
     * Element-info holder. As with SdoPointType, the array given to the constructor is the one
     * kept and returned by getElements.
     */
    public static class SdoElemInfoArray {
        private final String typeName;
        private final Object[] elements;

        public SdoElemInfoArray(Object[] elements) {
            this("SDO_ELEM_INFO_ARRAY", elements);
        }
        public SdoElemInfoArray(String typeName, Object[] elements) {
            this.typeName = typeName;
            this.elements = elements;
        }

        /**
         * Slices the text the same way as SdoPointType.fromText, but parses every field with
         * Long.parseLong. So "SDO_ELEM_INFO_ARRAY(1, 2, 1)" yields Long values 1, 2 and 1, while a
         * NULL entry or a decimal such as 1.5 throws NumberFormatException.
         */
        public static SdoElemInfoArray fromText(String text) {
            if (StringUtils.isBlank(text)) {
                return null;
            }
            String upperText = text.toUpperCase(Locale.getDefault());
            int index = upperText.indexOf("SDO_ELEM_INFO_ARRAY");
            if (index > -1) {
                int l = upperText.indexOf('(', index) + 1;
                int r = upperText.indexOf(')', index);
                Preconditions.checkArgument(r > -1 && l <= r, "Invalid SDO_ELEM_INFO_ARRAY text: %s", text);
                String[] attributes = upperText.substring(l, r).split(",");
                Number[] sdoElemInfoArray = new Number[attributes.length];
                for (int i = 0; i < attributes.length; i++) {
                    sdoElemInfoArray[i] = Long.parseLong(attributes[i].trim());
                }
                return new SdoElemInfoArray(sdoElemInfoArray);
            } else {
                throw new IllegalArgumentException("Invalid SDO_ELEM_INFO_ARRAY text: " + text);
            }
        }

        /**
         * Long entries print without a decimal point, so parsed values written here read back
         * through fromText unchanged.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(32);
            sb.append("SDO_ELEM_INFO_ARRAY(");
            for (int i = 0; i < elements.length; i++) {
                sb.append(elements[i] == null ? "NULL" : elements[i]);
                if (i < elements.length - 1) {
                    sb.append(", ");
                }
            }
            return sb.append(")").toString();
        }

        public String getTypeName() { return typeName; }
        public Object[] getElements() { return elements; }
    }

    /**
     * Ordinate holder that stores the caller's array directly, like the other two component
     * holders.
     */
    public static class SdoOrdinateArray {
        private final String typeName;
        private final Object[] elements;

        public SdoOrdinateArray(Object[] elements) {
            this("SDO_ORDINATE_ARRAY", elements);
        }
        public SdoOrdinateArray(String typeName, Object[] elements) {
            this.typeName = typeName;
            this.elements = elements;
        }

        /**
         * Entries are parsed as exact decimals; as in SdoElemInfoArray.fromText, NULL is not accepted.
         */
        public static SdoOrdinateArray fromText(String text) {
            // Blank input returns null instead of throwing.
            if (StringUtils.isBlank(text)) {
                return null;
            }
            if (StringUtils.isBlank(text)) {
                return null;
            }
            String upperText = text.toUpperCase(Locale.getDefault());
            int index = upperText.indexOf("SDO_ORDINATE_ARRAY");
            if (index > -1) {
                int l = upperText.indexOf('(', index) + 1;
                int r = upperText.indexOf(')', index);
                Preconditions.checkArgument(r > -1 && l <= r, "Invalid SDO_ORDINATE_ARRAY text: %s", text);
                String[] attributes = upperText.substring(l, r).split(",");
                Number[] sdoOrdinateArray = new Number[attributes.length];
                for (int i = 0; i < attributes.length; i++) {
                    // BigDecimal keeps the exact digits, so "SDO_ORDINATE_ARRAY(10.125, -3)" gives
                    // 10.125 and -3 with no binary rounding, unlike the double parsing of point
                    // attributes.
                    sdoOrdinateArray[i] = new BigDecimal(attributes[i].trim());
                }
                return new SdoOrdinateArray(sdoOrdinateArray);
            } else {
                throw new IllegalArgumentException("Invalid SDO_ORDINATE_ARRAY text: " + text);
            }
        }

        /**
         * BigDecimal.toString may use exponent form such as 1E+3. The BigDecimal string
         * constructor used in fromText accepts that form, so the text still round-trips.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(32);
            sb.append("SDO_ORDINATE_ARRAY(");
            for (int i = 0; i < elements.length; i++) {
                sb.append(elements[i] == null ? "NULL" : elements[i]);
                if (i < elements.length - 1) {
                    sb.append(", ");
                }
            }
            return sb.append(")").toString();
        }

        public String getTypeName() { return typeName; }
        public Object[] getElements() { return elements; }
    }

    /**
     * Five-part geometry value. Any component may be null; toString then writes it as NULL and
     * createStruct passes it as null.
     */
    public static class SdoGeometry {
        private final Object sdoGtype;
        private final Object sdoSrid;
        private final SdoPointType sdoPointType;
        private final SdoElemInfoArray sdoElemInfo;
        private final SdoOrdinateArray sdoOrdinates;

        public SdoGeometry(Object sdoGtype, Object sdoSrid, SdoPointType sdoPointType, SdoElemInfoArray sdoElemInfo,
                           SdoOrdinateArray sdoOrdinates) {
            this.sdoGtype = sdoGtype;
            this.sdoSrid = sdoSrid;
            this.sdoPointType = sdoPointType;
            this.sdoElemInfo = sdoElemInfo;
            this.sdoOrdinates = sdoOrdinates;
        }

        /**
         * Trace for "SDO_GEOMETRY(2001, 4326, SDO_POINT_TYPE(1, 2, NULL), NULL, NULL)": the gtype
         * is the text between the first '(' and the first comma, 2001. The SRID lies between that
         * comma and the next one, 4326. The point slice up to its own ')' gives 1.0, 2.0 and null.
         * The element-info and ordinate names are absent, so those parts stay null.
         */
        public static SdoGeometry fromText(String text) {
            if (StringUtils.isBlank(text)) {
                return null;
            }
            String upperText = text.toUpperCase(Locale.getDefault());
            int index = upperText.indexOf("SDO_GEOMETRY");

            if (index > -1) {
                Long sdoGtype = null;
                // l carries the end of the previous field from one step to the next: it is set to
                // the first comma here and to the start of the SRID below.
                int l = 0;
                // This finds the first '(' anywhere in the text; the search does not start from
                // index.
                int i0 = upperText.indexOf('(');
                if (i0 > -1) {
                    // The assignment inside the call sets l to the first comma's position, which
                    // is also the end index. If there is no comma, indexOf returns -1 and
                    // substring throws StringIndexOutOfBoundsException.
                    String sdoGtypeStr = upperText.substring(i0+1, l = upperText.indexOf(',')).trim();
                    sdoGtype = "NULL".equalsIgnoreCase(sdoGtypeStr) ? null : Long.parseLong(sdoGtypeStr);
                }

                Long sdoSrid = null;
                // Searching from l, which sits on the first comma, finds that same comma, so i1
                // equals l.
                int i1 = upperText.indexOf(',', l);
                if (i1 > -1) {
                    // Java evaluates arguments left to right, so l becomes i1 + 1 before
                    // indexOf(',', l) runs. The SRID is therefore the text between the first and
                    // second commas.
                    String sdoSridStr = upperText.substring(l = i1+1, upperText.indexOf(',', l)).trim();
                    sdoSrid = "NULL".equalsIgnoreCase(sdoSridStr) ? null : Long.parseLong(sdoSridStr);
                }

                SdoPointType sdoPointType = null;
                // Component names are searched in the whole upper-cased text, so their order does
                // not matter. Each slice runs from the name to the first ')' after it, which
                // closes that component's list.
                int i2 = upperText.indexOf("SDO_POINT_TYPE");
                if (i2 > -1) {
                    sdoPointType = SdoPointType.fromText(upperText.substring(i2, upperText.indexOf(')', i2) + 1));
                }

                SdoElemInfoArray sdoElemInfo = null;
                int i3 = upperText.indexOf("SDO_ELEM_INFO_ARRAY");
                if (i3 > -1) {
                    sdoElemInfo = SdoElemInfoArray.fromText(upperText.substring(i3, upperText.indexOf(')', i3) + 1));
                }

                SdoOrdinateArray sdoOrdinates = null;
                int i4 = upperText.indexOf("SDO_ORDINATE_ARRAY");
                if (i4 > -1) {
                    sdoOrdinates = SdoOrdinateArray.fromText(upperText.substring(i4, upperText.indexOf(')', i4) + 1));
                }
                return new SdoGeometry(sdoGtype, sdoSrid, sdoPointType, sdoElemInfo, sdoOrdinates);
            } else {
                throw new IllegalArgumentException("Invalid SDO_GEOMETRY text: " + text);
            }
        }

        /**
         * Builds nested JDBC objects on conn. The point becomes a Struct, and the element-info and
         * ordinate arrays become Arrays, before the outer Struct takes them as attribute values.
         * Null components stay null.
         */
        public Struct createStruct(Connection conn) throws SQLException {
            Struct sdoPointTypeStruct = null;
            if (sdoPointType != null) {
                sdoPointTypeStruct = conn.createStruct("SDO_POINT_TYPE", sdoPointType.attributes);
            }
            Array sdoElemInfoArray = null;
            if (sdoElemInfo != null) {
                // Both arrays are created with the element type name "Number", whether they hold
                // Long or BigDecimal entries.
                sdoElemInfoArray = conn.createArrayOf("Number", sdoElemInfo.elements);
            }
            Array sdoOrdinatesArray = null;
            if (sdoOrdinates != null) {
                sdoOrdinatesArray = conn.createArrayOf("Number", sdoOrdinates.elements);
            }
            // The attributes are assigned by position, so the order gtype, SRID, point, element
            // info, ordinates must follow the attribute order of the target structured type.
            return conn.createStruct("SDO_GEOMETRY", new Object[] {sdoGtype, sdoSrid, sdoPointTypeStruct,
                    sdoElemInfoArray, sdoOrdinatesArray});
        }

        /**
         * Nests each component's own toString, so the full text, such as "SDO_GEOMETRY(2001, 4326,
         * SDO_POINT_TYPE(1.0, 2.0, NULL), NULL, NULL)", can be passed back to fromText.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(128);
            sb.append("SDO_GEOMETRY(");
            sb.append(sdoGtype == null ? "NULL" : sdoGtype);
            sb.append(", ").append(sdoSrid == null ? "NULL" : sdoSrid);
            sb.append(", ").append(sdoPointType == null ? "NULL" : sdoPointType.toString());
            sb.append(", ").append(sdoElemInfo == null ? "NULL" : sdoElemInfo.toString());
            sb.append(", ").append(sdoOrdinates == null ? "NULL" : sdoOrdinates.toString());
            return sb.append(")").toString();
        }
    }

}
