package com.veldevel.jdbc;

import com.veldevel.jdbc.extend.datatype.TIMESTAMPTZ;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Stand-in for the target database driver's result set class. Every result set of the stand-in
 * {@link Driver}'s statements implements it.
 */
public interface JDBC4ResultSet extends ResultSet {

    /** The column's date-time with its UTC offset; null for SQL NULL. */
    TIMESTAMPTZ getTIMESTAMPTZ(int columnIndex) throws SQLException;

    TIMESTAMPTZ getTIMESTAMPTZ(String columnLabel) throws SQLException;

    /** Stops reading the rest of the rows and closes the result set. */
    void abort() throws SQLException;
}
