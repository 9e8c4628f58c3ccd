/*
 * Contract for running SQL against either the business connection or the system tables, returning
 * one value, a collection or a map built by the caller's handler. Each FromSysTable method takes
 * the same arguments as its plain counterpart.
 */
package com.veldevel.tools.loaddump.jdbc;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;

public interface JdbcOperation {
    void execute(String sql) throws SQLException;

    <T> T query(String sql, Object[] args, ResultHandler<T> handler) throws SQLException;

    <T> T queryFromSysTable(String sql, Object[] args, ResultHandler<T> handler) throws SQLException;

    <T> Collection<T> queryList(String sql, Object[] args, ResultsHandler<T> handler) throws SQLException;

    <T> Collection<T> queryListFromSysTable(String sql, Object[] args, ResultsHandler<T> handler) throws SQLException;

    <K, V> Map<K, V> queryMap(String sql, Object[] args, ResultMapHandler<K, V> handler) throws SQLException;

    <K, V> Map<K, V> queryMapFromSysTable(String sql, Object[] args, ResultMapHandler<K, V> handler)
            throws SQLException;
}
