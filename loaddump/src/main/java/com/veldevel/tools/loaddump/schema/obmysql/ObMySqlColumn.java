package com.veldevel.tools.loaddump.schema.obmysql;

import com.veldevel.tools.loaddump.schema.AbstractColumn;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.util.regex.Pattern;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * A column of an OB MySQL table, as information_schema.COLUMNS gives it. buildGrammar gives e.g.
 * {@code `name` varchar(20) CHARACTER SET utf8mb4 COLLATE utf8mb4_bin NOT NULL DEFAULT 'x' COMMENT 'c'}.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class ObMySqlColumn extends AbstractColumn {

    /**
     * Case-insensitive; also matches a precision such as CURRENT_TIMESTAMP(3) or
     * CURRENT_TIMESTAMP(). A default that matches is written without quotes.
     */
    private static final Pattern CURRENT_TIMESTAMP = Pattern.compile("(?i)CURRENT_TIMESTAMP(\\(\\d*\\))?");

    /**
     * e.g. auto_increment, on update CURRENT_TIMESTAMP, STORED GENERATED, DEFAULT_GENERATED
     */
    private String extra;
    /**
     * the full type, e.g. int(10) unsigned, enum('a','b')
     */
    private String columnType;
    private String characterSetName;
    private String collationName;
    private long characterMaximumLength;
    private long characterOctetLength;
    private int numericPrecision;
    private int numericScale;
    private int dateTimePrecision;
    private String generationExpression;
    /**
     * the default of a BIT column read from the sys tables of old servers
     */
    private String bitDefaultVal;
    private int prevColumnId;
    private boolean zerofill;
    private boolean onUpdateCurrentTimestamp;
    private String srsName;
    private int srsId;
    private String geometryTypeName;

    public ObMySqlColumn(ObMySqlSchema schema) {
        super(schema);
    }

    @Override
    public ObMySqlSchema getSchema() {
        return (ObMySqlSchema) super.getSchema();
    }

    public void setSchema(ObMySqlSchema schema) {
        super.setSchema(schema);
    }

    @Override
    public StringBuilder buildGrammar() {
        StringBuilder sb = new StringBuilder(64);
        sb.append(getWrappedName()).append(" ").append(getColumnType());
        // COLUMN_TYPE may already end in zerofill, e.g. int(10) unsigned zerofill. This check
        // keeps the word from being written twice.
        if (isZerofill() && !StringUtils.containsIgnoreCase(getColumnType(), "zerofill")) {
            sb.append(" zerofill");
        }
        // Both are needed. A character set without a collation writes neither.
        if (StringUtils.isNotBlank(getCharacterSetName()) && StringUtils.isNotBlank(getCollationName())) {
            sb.append(" CHARACTER SET ").append(getCharacterSetName()).append(" COLLATE ").append(getCollationName());
        }
        String extra = StringUtils.defaultString(getExtra());
        // a generated column takes no default
        boolean generated = StringUtils.isNotBlank(getGenerationExpression());
        if (generated) {
            sb.append(" GENERATED ALWAYS AS").append(enclose(getGenerationExpression()));
            // Any EXTRA without STORED is written as VIRTUAL.
            sb.append(StringUtils.containsIgnoreCase(extra, "STORED") ? " STORED" : " VIRTUAL");
        }
        if (StringUtils.isNotBlank(getSrsName())) {
            // The SRID clause is written only when srsName is set. srsId supplies the number.
            sb.append(" SRID ").append(getSrsId());
        }
        boolean notNull = "NO".equals(getNullable());
        if (notNull) {
            sb.append(" NOT NULL");
        } else if ("TIMESTAMP".equalsIgnoreCase(getDataType())) {
            // without it a TIMESTAMP column is NOT NULL where explicit_defaults_for_timestamp is off
            sb.append(" NULL");
        }
        boolean autoIncrement = StringUtils.containsIgnoreCase(extra, "auto_increment");
        boolean bit = "BIT".equalsIgnoreCase(getDataType());
        // For BIT, bitDefaultVal wins over columnDefault when it is not null.
        String columnDefault = bit && getBitDefaultVal() != null ? getBitDefaultVal() : getColumnDefault();
        if (!generated && columnDefault != null) {
            sb.append(" DEFAULT ").append(escapeColumnDefault(columnDefault));
        } else if (!generated && !notNull && !autoIncrement) {
            sb.append(" DEFAULT NULL");
        }
        // EXTRA "on update CURRENT_TIMESTAMP(3)" gives " ON UPDATE CURRENT_TIMESTAMP(3)". The flag
        // below is used only when EXTRA has no such text.
        int onUpdate = StringUtils.indexOfIgnoreCase(extra, "on update ");
        if (onUpdate >= 0) {
            sb.append(" ON UPDATE ").append(extra.substring(onUpdate + "on update ".length()).trim());
        } else if (isOnUpdateCurrentTimestamp()) {
            sb.append(" ON UPDATE CURRENT_TIMESTAMP");
            // Precision 0 writes a bare CURRENT_TIMESTAMP. Precision 6 gives CURRENT_TIMESTAMP(6).
            if (getDateTimePrecision() > 0) {
                sb.append("(").append(getDateTimePrecision()).append(")");
            }
        }
        if (autoIncrement) {
            sb.append(" AUTO_INCREMENT");
        }
        // isNotEmpty, so a comment of only spaces is still written.
        if (StringUtils.isNotEmpty(getColumnComment())) {
            sb.append(" COMMENT ").append(quote(getColumnComment()));
        }
        return sb;
    }

    /**
     * information_schema keeps the bare value of a literal default, so it is quoted here.
     * CURRENT_TIMESTAMP and BIT values (b'101' or a number) are written as they are, and an
     * expression default (DEFAULT_GENERATED) is enclosed in parentheses.
     */
    @Override
    public String escapeColumnDefault(String columnDefault) {
        // The value is trimmed only for matching. It is returned untrimmed.
        if (CURRENT_TIMESTAMP.matcher(columnDefault.trim()).matches() || "BIT".equalsIgnoreCase(getDataType())) {
            return columnDefault;
        }
        if (StringUtils.containsIgnoreCase(getExtra(), "DEFAULT_GENERATED")) {
            return "(" + columnDefault + ")";
        }
        return quote(columnDefault);
    }

    /**
     * A MySQL string literal: backslashes and single quotes are escaped, e.g. it's gives 'it''s'.
     */
    static String quote(String value) {
        return "'" + value.replace("\\", "\\\\").replace("'", "''") + "'";
    }

    @Override
    public String getQuotaCharacter() {
        return "`";
    }
}
