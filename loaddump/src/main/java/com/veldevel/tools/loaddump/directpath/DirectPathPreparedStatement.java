/*
 * Stands in for a PreparedStatement on the direct-load path. The caller adds rows through the
 * five-argument addBatch, which maps source values onto table columns and turns hex text into
 * bytes for binary columns. executeBatch then passes the whole bucket to the owning connection's
 * insert and returns its counts. The bucket is the statement's only working state: clearBatch
 * swaps in an empty one and close drops it. executeBatch leaves the bucket as it is, so a reused
 * statement needs clearBatch between batches or the same rows are sent again.
 */
package com.veldevel.tools.loaddump.directpath;

import com.alipay.oceanbase.rpc.direct_load.ObDirectLoadBucket;
import com.veldevel.tools.loaddump.common.constants.JdbcType;
import com.veldevel.tools.loaddump.common.model.TableInfo;
import com.veldevel.tools.loaddump.utils.CollectionUtils;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * Collects the rows of one batch into a direct-load bucket and writes it through its connection on
 * executeBatch. Only the row-adding addBatch, executeBatch, clearBatch and close are supported;
 * every other JDBC call throws UnsupportedOperationException.
 */
public class DirectPathPreparedStatement implements PreparedStatement {

    /**
     * The connection that created this statement; executeBatch and getConnection use it, and
     * closing the statement leaves it open.
     */
    private final DirectPathConnection conn;
    /**
     * Not final because clearBatch replaces it and close sets it to null; rows can therefore be
     * added only before close.
     */
    private ObDirectLoadBucket bucket = new ObDirectLoadBucket();
    /**
     * Set only by close and read only by isClosed; no other method checks it.
     */
    private boolean closed;

    /**
     * Package-private, so only code in this package creates statements, handing in their
     * connection.
     */
    DirectPathPreparedStatement(DirectPathConnection conn) {
        this.conn = conn;
    }

    /**
     * Adds one row of columnCount values in table column order. Without field names the values are
     * taken in order; with them, column i takes value targetToSourceIndexMap.get(i), and a column
     * without a source value gets null. A binary column in MySQL mode takes its value as hex text,
     * as unhex(?) does on the JDBC path, unless unhex is ignored.
     */
    public void addBatch(List<Object> values, TableInfo tableInfo, List<String> fieldNameList, int columnCount,
            Map<Integer, Integer> targetToSourceIndexMap) throws SQLException {
        // Sized by columnCount rather than by the number of values. In order mode, extra values
        // are never read and missing ones stay null.
        Object[] row = new Object[columnCount];
        // An empty field list means the values already follow the table's column order.
        boolean inOrder = CollectionUtils.isEmpty(fieldNameList);
        // Whether to unhex is decided once per row from the table settings, then applied column by
        // column.
        boolean useUnhex = tableInfo.isMySqlMode() && !tableInfo.isIgnoreUnhex();
        for (int i = 0; i < columnCount; i++) {
            // E.g. a map {0→1, 1→0} with values [x, y] gives the row [y, x]. In order mode with 3
            // columns and 2 values, column 2 gets null, as does any column the map lacks.
            Integer source = inOrder ? (i < values.size() ? i : null) : targetToSourceIndexMap.get(i);
            Object value = source == null ? null : values.get(source);
            // Only String values in binary columns are decoded, e.g. "4142" becomes two bytes.
            // Byte arrays and nulls pass through, and a non-binary column keeps hex-looking text
            // as text.
            if (useUnhex && value instanceof String && JdbcType.isBinaryType(tableInfo.getColumnTypeName(i))) {
                try {
                    value = Hex.decodeHex((String) value);
                } catch (DecoderException e) {
                    // Names the failing column. The exception leaves the method before addRow, so
                    // a row with one bad value is not added at all.
                    throw new SQLException("Invalid hex value of binary column " + tableInfo.getColumnName(i), e);
                }
            }
            row[i] = value;
        }
        // Rows only accumulate here; nothing is sent until executeBatch.
        bucket.addRow(row);
    }

    @Override
    public void addBatch() {
        // The parameterless JDBC form throws because no parameters can be bound; rows come only
        // through the five-argument overload.
        throw unsupported();
    }

    @Override
    public int[] executeBatch() throws SQLException {
        // Sends every row added since the last clearBatch in one call and returns the connection's
        // counts. Whatever insert throws propagates, and the bucket stays as it was.
        return conn.insert(bucket);
    }

    @Override
    public void clearBatch() {
        // Replaces the bucket instead of emptying it, so this statement no longer touches a bucket
        // already passed to insert.
        bucket = new ObDirectLoadBucket();
    }

    @Override
    public DirectPathConnection getConnection() {
        // The covariant return gives callers the DirectPathConnection type without a cast.
        return conn;
    }

    @Override
    public void close() {
        // Dropping the bucket releases its rows; the connection is not closed here.
        bucket = null;
        closed = true;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    private static UnsupportedOperationException unsupported() {
        // A new exception on each call, so its stack trace points at the caller; the shared
        // message marks the direct-load path.
        return new UnsupportedOperationException("Not supported by a direct-load statement");
    }

    @Override
    public ResultSet executeQuery() {
        // The statement holds no SQL text, so there is nothing to query; rows leave only through
        // executeBatch.
        throw unsupported();
    }

    @Override
    public int executeUpdate() {
        // Updates have no meaning here either; row counts come from executeBatch.
        throw unsupported();
    }

    @Override
    public void setNull(int p0,  int p1) {
        // A null column is expressed instead by a null entry, or a missing source index, in the
        // values passed to addBatch.
        throw unsupported();
    }

    @Override
    public void setBoolean(int p0,  boolean p1) {
        throw unsupported();
    }

    @Override
    public void setByte(int p0,  byte p1) {
        throw unsupported();
    }

    @Override
    public void setShort(int p0,  short p1) {
        throw unsupported();
    }

    @Override
    public void setInt(int p0,  int p1) {
        throw unsupported();
    }

    @Override
    public void setLong(int p0,  long p1) {
        throw unsupported();
    }

    @Override
    public void setFloat(int p0,  float p1) {
        throw unsupported();
    }

    @Override
    public void setDouble(int p0,  double p1) {
        throw unsupported();
    }

    @Override
    public void setBigDecimal(int p0,  java.math.BigDecimal p1) {
        throw unsupported();
    }

    @Override
    public void setString(int p0,  String p1) {
        // Text goes in the values list; addBatch handles hex text for binary columns instead of an
        // unhex(?) call.
        throw unsupported();
    }

    /**
     * Byte arrays placed in the values list go into the row unchanged.
     */
    @Override
    public void setBytes(int p0,  byte[] p1) {
        throw unsupported();
    }

    @Override
    public void setDate(int p0,  Date p1) {
        throw unsupported();
    }

    @Override
    public void setTime(int p0,  Time p1) {
        throw unsupported();
    }

    @Override
    public void setTimestamp(int p0,  Timestamp p1) {
        throw unsupported();
    }

    @Override
    public void setAsciiStream(int p0,  InputStream p1,  int p2) {
        throw unsupported();
    }

    @Override
    public void setUnicodeStream(int p0,  InputStream p1,  int p2) {
        throw unsupported();
    }

    @Override
    public void setBinaryStream(int p0,  InputStream p1,  int p2) {
        throw unsupported();
    }

    @Override
    public void clearParameters() {
        // Throws rather than doing nothing, so code that clears parameters between rows must skip
        // the call on this path.
        throw unsupported();
    }

    @Override
    public void setObject(int p0,  Object p1,  int p2) {
        throw unsupported();
    }

    @Override
    public void setObject(int p0,  Object p1) {
        // Values are given by position in the addBatch list, not bound by index.
        throw unsupported();
    }

    @Override
    public boolean execute() {
        // Every execute variant throws; executeBatch is the only way to write.
        throw unsupported();
    }

    @Override
    public void setCharacterStream(int p0,  Reader p1,  int p2) {
        throw unsupported();
    }

    @Override
    public void setRef(int p0,  Ref p1) {
        throw unsupported();
    }

    @Override
    public void setBlob(int p0,  Blob p1) {
        throw unsupported();
    }

    @Override
    public void setClob(int p0,  Clob p1) {
        throw unsupported();
    }

    @Override
    public void setArray(int p0,  Array p1) {
        throw unsupported();
    }

    @Override
    public ResultSetMetaData getMetaData() {
        // There is no result, so no result metadata exists.
        throw unsupported();
    }

    @Override
    public void setDate(int p0,  Date p1,  Calendar p2) {
        throw unsupported();
    }

    @Override
    public void setTime(int p0,  Time p1,  Calendar p2) {
        throw unsupported();
    }

    @Override
    public void setTimestamp(int p0,  Timestamp p1,  Calendar p2) {
        throw unsupported();
    }

    @Override
    public void setNull(int p0,  int p1,  String p2) {
        throw unsupported();
    }

    @Override
    public void setURL(int p0,  URL p1) {
        throw unsupported();
    }

    @Override
    public ParameterMetaData getParameterMetaData() {
        // There are no placeholders to describe.
        throw unsupported();
    }

    @Override
    public void setRowId(int p0,  RowId p1) {
        throw unsupported();
    }

    @Override
    public void setNString(int p0,  String p1) {
        throw unsupported();
    }

    @Override
    public void setNCharacterStream(int p0,  Reader p1,  long p2) {
        throw unsupported();
    }

    @Override
    public void setNClob(int p0,  NClob p1) {
        throw unsupported();
    }

    @Override
    public void setClob(int p0,  Reader p1,  long p2) {
        throw unsupported();
    }

    @Override
    public void setBlob(int p0,  InputStream p1,  long p2) {
        throw unsupported();
    }

    @Override
    public void setNClob(int p0,  Reader p1,  long p2) {
        throw unsupported();
    }

    @Override
    public void setSQLXML(int p0,  SQLXML p1) {
        throw unsupported();
    }

    @Override
    public void setObject(int p0,  Object p1,  int p2,  int p3) {
        throw unsupported();
    }

    @Override
    public void setAsciiStream(int p0,  InputStream p1,  long p2) {
        throw unsupported();
    }

    @Override
    public void setBinaryStream(int p0,  InputStream p1,  long p2) {
        throw unsupported();
    }

    @Override
    public void setCharacterStream(int p0,  Reader p1,  long p2) {
        throw unsupported();
    }

    @Override
    public void setAsciiStream(int p0,  InputStream p1) {
        throw unsupported();
    }

    @Override
    public void setBinaryStream(int p0,  InputStream p1) {
        throw unsupported();
    }

    @Override
    public void setCharacterStream(int p0,  Reader p1) {
        throw unsupported();
    }

    @Override
    public void setNCharacterStream(int p0,  Reader p1) {
        throw unsupported();
    }

    @Override
    public void setClob(int p0,  Reader p1) {
        throw unsupported();
    }

    @Override
    public void setBlob(int p0,  InputStream p1) {
        throw unsupported();
    }

    @Override
    public void setNClob(int p0,  Reader p1) {
        throw unsupported();
    }

    @Override
    public ResultSet executeQuery(String p0) {
        // Statement-level SQL execution is unsupported as well, since only rows are carried.
        throw unsupported();
    }

    @Override
    public int executeUpdate(String p0) {
        throw unsupported();
    }

    @Override
    public int getMaxFieldSize() {
        throw unsupported();
    }

    @Override
    public void setMaxFieldSize(int p0) {
        throw unsupported();
    }

    @Override
    public int getMaxRows() {
        throw unsupported();
    }

    @Override
    public void setMaxRows(int p0) {
        throw unsupported();
    }

    @Override
    public void setEscapeProcessing(boolean p0) {
        throw unsupported();
    }

    @Override
    public int getQueryTimeout() {
        throw unsupported();
    }

    @Override
    public void setQueryTimeout(int p0) {
        throw unsupported();
    }

    @Override
    public void cancel() {
        // A running insert cannot be interrupted through this statement.
        throw unsupported();
    }

    @Override
    public SQLWarning getWarnings() {
        // Throws instead of returning null, so generic JDBC code that reads warnings fails here.
        throw unsupported();
    }

    @Override
    public void clearWarnings() {
        // Throws like getWarnings instead of being a no-op.
        throw unsupported();
    }

    @Override
    public void setCursorName(String p0) {
        throw unsupported();
    }

    @Override
    public boolean execute(String p0) {
        throw unsupported();
    }

    @Override
    public ResultSet getResultSet() {
        throw unsupported();
    }

    @Override
    public int getUpdateCount() {
        throw unsupported();
    }

    @Override
    public boolean getMoreResults() {
        throw unsupported();
    }

    @Override
    public void setFetchDirection(int p0) {
        throw unsupported();
    }

    @Override
    public int getFetchDirection() {
        throw unsupported();
    }

    @Override
    public void setFetchSize(int p0) {
        // Fetch settings apply to results, which this statement never produces.
        throw unsupported();
    }

    @Override
    public int getFetchSize() {
        throw unsupported();
    }

    @Override
    public int getResultSetConcurrency() {
        throw unsupported();
    }

    @Override
    public int getResultSetType() {
        throw unsupported();
    }

    @Override
    public void addBatch(String p0) {
        // A batch here is made of rows, not SQL text.
        throw unsupported();
    }

    @Override
    public boolean getMoreResults(int p0) {
        throw unsupported();
    }

    @Override
    public ResultSet getGeneratedKeys() {
        // Generated keys are not available through this statement.
        throw unsupported();
    }

    @Override
    public int executeUpdate(String p0,  int p1) {
        throw unsupported();
    }

    @Override
    public int executeUpdate(String p0,  int[] p1) {
        throw unsupported();
    }

    @Override
    public int executeUpdate(String p0,  String[] p1) {
        throw unsupported();
    }

    @Override
    public boolean execute(String p0,  int p1) {
        throw unsupported();
    }

    @Override
    public boolean execute(String p0,  int[] p1) {
        throw unsupported();
    }

    @Override
    public boolean execute(String p0,  String[] p1) {
        throw unsupported();
    }

    @Override
    public int getResultSetHoldability() {
        throw unsupported();
    }

    @Override
    public void setPoolable(boolean p0) {
        // Throws instead of ignoring the hint, so a pooling layer that sets it fails on this path.
        throw unsupported();
    }

    @Override
    public boolean isPoolable() {
        throw unsupported();
    }

    @Override
    public void closeOnCompletion() {
        // The statement never closes itself; close must be called explicitly.
        throw unsupported();
    }

    @Override
    public boolean isCloseOnCompletion() {
        throw unsupported();
    }

    @Override
    public <T> T unwrap(Class<T> p0) {
        // unwrap and isWrapperFor both throw instead of reporting false, so code probing for a
        // wrapped type gets an exception.
        throw unsupported();
    }

    @Override
    public boolean isWrapperFor(Class<?> p0) {
        throw unsupported();
    }

}
