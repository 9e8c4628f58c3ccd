/*
 * Models one ObOracle table column as read from the catalog and renders its column definition
 * clause for DDL. buildGrammar normalizes empty INTERVAL precisions, appends the wrapped name, and
 * lets appendDataType add the type unless the column is virtual and came from an OBORACLE_22
 * source. It then adds INVISIBLE, the inline check, the default or generated expression, and NOT
 * NULL, in that fixed order. appendDataType throws UnsupportedGrammarException for types the
 * target version rejects; otherwise it adds precision, scale or length suffixes taken from the
 * catalog fields.
 */
package com.veldevel.tools.loaddump.schema.oboracle;

import java.util.Objects;

import com.veldevel.tools.loaddump.common.enums.DbType;
import com.veldevel.tools.loaddump.common.exception.UnsupportedGrammarException;
import com.veldevel.tools.loaddump.schema.AbstractColumn;
import com.veldevel.tools.loaddump.utils.StringUtils;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * 表字段
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class ObOracleColumn extends AbstractColumn {

    /**
     * ObOracle 中 Char 类型的最大字节数
     */
    private static final int MAX_CHAR_BYTE_LEN = 2000;
    /**
     * ObOracle 中 VARCHAR 类型的最大字节数
     */
    private static final int MAX_VARCHAR_BYTE_LEN = 32767;

    private String dataTypeMod;
    private String dataTypeOwner;
    /**
     * Length suffix used only when charUsed is neither "B" nor "C" and the value is positive.
     */
    private Long dataLength;
    private Integer dataPrecision;
    private Integer dataScale;
    private Integer defaultLength;
    private Integer numDistinct;
    private String lowValue;
    private String highValue;
    private String density;
    private String numNulls;
    private String numBuckets;
    private String lastAnalyzed;
    private String sampleSize;
    private String characterSetName;
    private Integer charColDeclLength;
    private String globalStats;
    private String userStats;
    private String avgColLen;
    /**
     * Length printed for NCHAR and NVARCHAR2, and for other types whose charUsed is "B" or "C".
     */
    private Long charLength;
    /**
     * "B" renders the length as BYTE and "C" as CHAR; any other value falls back to dataLength.
     */
    private String charUsed;
    private String v80FmtImage;
    private String dataUpgraded;
    private String hiddenColumn;
    private String virtualColumn;
    private int segmentColumnId;
    private int internalColumnId;
    private String histogram;
    private String qualifiedColName;
    private String userGenerated;
    private String defaultOnNull;
    private String identityColumn;
    private String generationType;
    private String inlineCheckGrammar;

    private ObOracleSequence identityExpr;


    public ObOracleColumn(ObOracleSchema schema) {
        super(schema);
    }

    /**
     * The cast throws ClassCastException if the parent holds a schema of another class; the
     * overloaded setter below only accepts ObOracleSchema, which keeps the cast valid.
     */
    @Override
    public ObOracleSchema getSchema() {
        return (ObOracleSchema) super.getSchema();
    }

    public void setSchema(ObOracleSchema schema) {
        super.setSchema(schema);
    }

    @Override
    public StringBuilder buildGrammar() throws UnsupportedGrammarException {
        // A null type fails fast with IllegalArgumentException, before anything is built.
        String dataType = this.getDataType();
        if (dataType == null) {
            throw new IllegalArgumentException("The data type is null");
        }
        // 判断类型开头， INTERVAL DAY()，INTERVAL YEAR()
        if (dataType.startsWith("INTERVAL DAY()")) {
            // Example: "INTERVAL DAY() TO SECOND(6)" becomes "INTERVAL DAY(0) TO SECOND(6)", so
            // the empty parentheses are never emitted.
            dataType = dataType.replace("INTERVAL DAY()","INTERVAL DAY(0)");
        }else if (dataType.startsWith("INTERVAL YEAR()")){
            dataType = dataType.replace("INTERVAL YEAR()","INTERVAL YEAR(0)");
        }

        StringBuilder sb = new StringBuilder();
        String columnName = this.getWrappedName();
        sb.append(columnName);

        // A null origin type keeps the data type, so only a virtual column whose origin type
        // equals OBORACLE_22 is rendered without one.
        DbType originDbType = super.getOriginDbType();
        // 源端为 OBORACLE_22 的虚拟列，不追加数据类型
        if (!"YES".equals(this.getVirtualColumn())
                || Objects.isNull(originDbType)
                || !DbType.OBORACLE_22.getType().equals(originDbType.getType())) {

            appendDataType(columnName, dataType, sb);
        }


        if ("YES".equals(this.getHiddenColumn())) {
            sb.append(" INVISIBLE");
        }

        // The check clause is appended as given, right after the type and INVISIBLE, and before
        // any default.
        if (StringUtils.isNotBlank(this.getInlineCheckGrammar())) {
            sb.append(" ").append(this.getInlineCheckGrammar());
        }


        // For a virtual column this value holds the generation expression rather than a default.
        String columnDefault = this.getColumnDefault();
        if (columnDefault != null) {
            // column is virtual type
            if ("YES".equals(this.getVirtualColumn())) {
                sb.append(" GENERATED ALWAYS AS");
                sb.append(this.enclose(columnDefault)).append(" VIRTUAL");
            } else {
                // The escaped default is trimmed so that stray whitespace from the catalog does
                // not end up inside the clause.
                sb.append(" DEFAULT ").append(this.escapeColumnDefault(columnDefault).trim());
                // 如果默认值中含有 --  就换行
                if (columnDefault.contains("--")) {
                    sb.append("\n");
                }
            }
        }
        // Only an exact "N" adds the constraint; null or any other value leaves the column
        // nullable.
        if ("N".equals(this.getNullable())) {
            sb.append(" NOT NULL");
        }
        return sb;
    }

    private StringBuilder appendDataType(String columnName, String dataType, StringBuilder sb) throws UnsupportedGrammarException {
        sb.append(" ").append(dataType);
        // This check ignores case, while the switch below matches type names exactly and is case
        // sensitive.
        if ("XMLType".equalsIgnoreCase(dataType)) {
            throw new UnsupportedGrammarException(this.getOriginSchemaObjectName(), "The column: " + columnName + " " + dataType + " is unsupported");
        }
        switch (dataType) {
            case "XML":
            case "BFILE":
            case "BINARY":
                throw new UnsupportedGrammarException(this.getOriginSchemaObjectName(), "The column: " + columnName + " " + dataType + " is unsupported");
            // After passing the version check, ROWID and UROWID also go through the NCLOB check
            // and get no length suffix.
            case "ROWID":
            case "UROWID":
                // unsupported before OBORACLE_2270; otherwise falls through to the NCLOB check
                if (getDbType().isPrior(DbType.OBORACLE_2270)) {
                    throw new UnsupportedGrammarException(this.getOriginSchemaObjectName(), "The column: " + columnName + " " + dataType + " is unsupported");
                }
            case "NCLOB":
                // unsupported before OBORACLE_2250
                if (getDbType().isPrior(DbType.OBORACLE_2250)) {
                    throw new UnsupportedGrammarException(this.getOriginSchemaObjectName(), "The column: " + columnName + " " + dataType + " is unsupported");
                }
                break;
            case "DATE":
            case "CLOB":
            case "BLOB":
            case "BINARY_FLOAT":
            case "BINARY_DOUBLE":
                break;
            // Example: precision 126 gives FLOAT(126); a null or zero precision leaves a bare
            // FLOAT.
            case "FLOAT": {
                Integer dataPrecision = this.getDataPrecision();
                if (dataPrecision != null && dataPrecision > 0) {
                    sb.append("(").append(dataPrecision).append(")");
                }
            }
            break;
            // Examples: precision 10 and scale 2 give NUMBER(10,2); a null precision with scale 0
            // gives NUMBER(*,0); precision 5 with a null scale gives NUMBER(5); both null give
            // NUMBER.
            case "NUMBER": {
                Integer dataPrecision = this.getDataPrecision();
                Integer dataScale = this.getDataScale();
                if (dataPrecision != null && dataPrecision > 0) {
                    sb.append("(").append(dataPrecision);
                    if (dataScale != null && dataScale > -1) {
                        sb.append(",").append(dataScale);
                    }
                    sb.append(")");
                } else {
                    if (dataScale != null && dataScale > -1) {
                        sb.append("(*,").append(dataScale).append(")");
                    }
                }
            }
            break;
            case "NCHAR":
            case "NVARCHAR2": {
                // The suffix comes from charLength, so a char length of 20 gives NVARCHAR2(20).
                sb.append("(").append(this.getCharLength()).append(")");
            }
            break;
            default:
                // These type names already carry their precisions in the string, so nothing is
                // appended.
                if(dataType.startsWith("TIMESTAMP")||dataType.startsWith("INTERVAL")){
                    //TIMESTAMP(6) TIMESTAMP(6) WITH TIME ZONE TIMESTAMP(6) WITH LOCAL TIME ZONE
                    //INTERVAL DAY(0) TO SECOND(20)  INTERVAL_DS 的DATA_SCALE是意思是：后面秒的精度
                    //INTERVAL YEAR(0) TO MONTH INTERVAL_YM
                    // 不要省略精度
                }else{
                    String charUsed = this.getCharUsed();
                    Long originLength = this.getCharLength();
                    // Example: VARCHAR2 with charUsed "B" and charLength 100 gives VARCHAR2(100
                    // BYTE), and with "C" it gives VARCHAR2(100 CHAR).
                    if ("B".equals(charUsed)) {
                        sb.append("(").append(originLength).append(" BYTE)");
                    } else if ("C".equals(charUsed)) {
                        sb.append("(").append(originLength).append(" CHAR)");
                    } else {
                        // With no char semantics a positive data length is used, so dataLength 16
                        // gives "(16)", while null or zero adds no suffix.
                        Long dataLength = this.getDataLength();
                        if (dataLength != null && dataLength > 0) {
                            sb.append("(").append(this.getDataLength()).append(")");
                        }
                    }
                }

        }
        return sb;
    }


    /**
     * Matches the fixed-length character type names, ignoring case.
     */
    private boolean isCharType() {
        return "CHAR".equalsIgnoreCase(this.getDataType())
                || "NCHAR".equalsIgnoreCase(this.getDataType())
                || "CHARACTER".equalsIgnoreCase(this.getDataType());
    }

    /**
     * Matches the variable-length character type names, ignoring case.
     */
    private boolean isVarcharType() {
        return "VARCHAR".equalsIgnoreCase(this.getDataType())
                || "NVARCHAR2".equalsIgnoreCase(this.getDataType());
    }

}
