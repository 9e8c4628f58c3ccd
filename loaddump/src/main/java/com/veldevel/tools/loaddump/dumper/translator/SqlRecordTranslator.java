package com.veldevel.tools.loaddump.dumper.translator;

import com.veldevel.tools.loaddump.common.constants.Constants;
import com.veldevel.tools.loaddump.common.model.TableInfo;
import com.veldevel.tools.loaddump.control.ControlManager;
import com.veldevel.tools.loaddump.dumper.typehandler.BinaryToHexStringTypeHandler;

/**
 * SQL dump 记录打印器: one INSERT statement per row, e.g. INSERT INTO `t` (`a`,`b`) VALUES
 * (1,'x');. Numeric columns are written bare, binary columns (read as hex) as unhex('..') in MySQL
 * mode and HEXTORAW('..') in Oracle mode, everything else as a quoted string with quotes doubled;
 * in MySQL mode backslashes and line breaks are escaped too. Virtual columns and the hidden
 * primary key are not in the INSERT column list, so their values are left out.
 */
public class SqlRecordTranslator extends AbstractRecordTranslator<StringBuilder> {

    private static final String LINE_SEPARATOR = System.lineSeparator();
    /**
     * A replacement must be the whole text before the first value, " VALUES (" included. The
     * record start and the comma test both rely on its length.
     */
    private String insertPrefix;

    public SqlRecordTranslator(TableInfo tableInfo, ControlManager manager) {
        super(tableInfo, manager);
        this.insertPrefix = tableInfo.getInsertPrefix() + " VALUES (";
    }

    public void setInsertPrefix(String insertPrefix) {
        this.insertPrefix = insertPrefix;
    }

    @Override
    protected StringBuilder buildRecordPattern(final int columnCount) {
        return new StringBuilder(insertPrefix.length() + columnCount * 16).append(insertPrefix);
    }

    @Override
    protected StringBuilder formatRecord(final StringBuilder recordPattern, final String columnValue, final int index,
            final boolean hasNext) {
        String columnName = columnNames[index];
        if (tableInfo.isVirtualColumn(columnName) || Constants.HIDDEN_PRIMARY_KEY.equals(columnName)) {
            return recordPattern;
        }
        // A comma goes in only after a value has been written, so skipped columns never leave a
        // stray comma. A record still at the prefix length gets none.
        if (recordPattern.length() > insertPrefix.length()) {
            recordPattern.append(',');
        }
        boolean mysqlMode = tableInfo.isMySqlMode();
        if (columnValue == null) {
            recordPattern.append("NULL");
        } else if (tableInfo.getTypeHandler(columnName) instanceof BinaryToHexStringTypeHandler) {
            recordPattern.append(mysqlMode ? "unhex('" : "HEXTORAW('").append(columnValue).append("')");
        } else if (!tableInfo.isNeedQuote(columnName)) {
            recordPattern.append(columnValue);
        } else {
            recordPattern.append('\'');
            for (int i = 0; i < columnValue.length(); i++) {
                char c = columnValue.charAt(i);
                if (c == '\'') {
                    recordPattern.append("''");
                } else if (mysqlMode && c == '\\') {
                    recordPattern.append("\\\\");
                } else if (mysqlMode && c == '\n') {
                    recordPattern.append("\\n");
                } else if (mysqlMode && c == '\r') {
                    recordPattern.append("\\r");
                } else {
                    recordPattern.append(c);
                }
            }
            recordPattern.append('\'');
        }
        return recordPattern;
    }

    @Override
    protected StringBuilder appendLineSeparator(final StringBuilder record) {
        // Closes the VALUES list. The line separator is the platform's own.
        return record.append(");").append(LINE_SEPARATOR);
    }
}
