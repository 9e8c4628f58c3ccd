package com.veldevel.tools.migrator.core.data;

import com.veldevel.jdbc.Clob;
import com.veldevel.tools.migrator.common.element.BytesColumn;
import com.veldevel.tools.migrator.common.element.DataType;
import com.veldevel.tools.migrator.common.element.StringColumn;
import com.veldevel.tools.migrator.common.element.TimeColumn;
import com.veldevel.tools.migrator.common.enums.DataBaseType;
import com.veldevel.tools.migrator.common.enums.ErrorType;
import com.veldevel.tools.migrator.common.exception.DefinedException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Turns the current result-set row into typed columns.
 */
public class RowUtils {

  public static Row getRow(ResultSet rs, DataBaseType dataBaseType) throws SQLException {
    ResultSetMetaData metaData = rs.getMetaData();
    Row row = new Row(metaData.getColumnCount());
    String rawData;
    for (int i = 1; i <= metaData.getColumnCount(); i++) {
      // The case values are the constants from java.sql.Types; any other type throws, so a new
      // column type must be mapped here first.
      switch (metaData.getColumnType(i)) {
        case -2:
        case -3:
        case -4:
        case 2004:
          row.addColumn(new BytesColumn(DataType.BYTES, rs.getBytes(i)));
          break;
        case 1:
        case 12:
        case -1:
          rawData = rs.getString(i);
          row.addColumn(new StringColumn(DataType.STRING, rawData));
          break;
        case 2:
        case 3:
          row.addColumn(new StringColumn(DataType.NUMBER, rs.getString(i)));
          break;
        case -7:
        case 16:
          row.addColumn(new StringColumn(DataType.BOOL, rs.getString(i)));
          break;
        case 6:
        case 7:
        case 8:
          row.addColumn(new StringColumn(DataType.DOUBLE, rs.getString(i)));
          break;
        case -6:
        case -5:
        case 5:
        case 4:
          // wasNull forces a null for SQL NULL, so the value is never a driver-supplied default.
          String value = rs.getString(i);
          if (rs.wasNull()) {
            value = null;
          }
          row.addColumn(new StringColumn(DataType.NUMBER, value));
          break;
        case 91:
          row.addColumn(new TimeColumn(DataType.DATE, rs.getString(i)));
          break;
        case 92:
          row.addColumn(new StringColumn(DataType.TIME, rs.getString(i)));
          break;
        case 93:
          row.addColumn(new TimeColumn(DataType.TIMESTAMP, rs.getString(i)));
          break;
        case 2005:// add clob type.
          // Oracle mode casts to the OceanBase driver's Clob, which reads character by character
          // and keeps line breaks as they are.
          if (dataBaseType.equals(DataBaseType.OCEANBASE_ORACLE_MODE)) {
            Clob clob = (Clob) rs.getClob(i);
            if (clob == null) {
              row.addColumn(new StringColumn(DataType.STRING, null));
            } else {
              row.addColumn(new StringColumn(DataType.STRING, clobToString(clob)));
            }
          } else {
            // This path also reads character by character, so line breaks, including a trailing
            // newline, are kept as they are.
            java.sql.Clob clob = rs.getClob(i);
            if (clob == null) {
              row.addColumn(new StringColumn(DataType.STRING, null));
            } else {
              row.addColumn(new StringColumn(DataType.STRING, clobToString(clob)));
            }
          }
          break;
        default:
          throw new RuntimeException(String.format("unknown type %s, idx = %d",
            metaData.getColumnType(i), i));
      }
    }

    return row;
  }

  /**
   * An exception thrown mid-read skips close, so the reader stays open.
   */
  private static String clobToString(Clob data) {
    Reader reader;
    StringBuilder sb = new StringBuilder();
    try {
      reader = data.getCharacterStream();
      BufferedReader br = new BufferedReader(reader);

      int c = 0;
      while (-1 != (c = br.read())) {
        sb.append((char) c);
      }
      br.close();
    } catch (IOException e) {
      throw new DefinedException(ErrorType.SQL_EXCEPTION,
        String.format("IO Exception, when read clob data,cause %s", e));
    }
    return sb.toString();
  }

  private static String clobToString(java.sql.Clob data) {
    Reader reader;
    StringBuilder sb = new StringBuilder();
    try {
      reader = data.getCharacterStream();
      BufferedReader br = new BufferedReader(reader);

      int c = 0;
      while (-1 != (c = br.read())) {
        sb.append((char) c);
      }
      br.close();
    } catch (SQLException e) {
      throw new DefinedException(ErrorType.SQL_EXCEPTION,
        String.format("SQL Exception, when read clob data,cause %s", e));
    } catch (IOException e) {
      throw new DefinedException(ErrorType.SQL_EXCEPTION,
        String.format("IO Exception, when read clob data,cause %s", e));
    }

    return sb.toString();
  }
}
