/*
 * Callback that turns a whole result set into a list.
 */
package com.veldevel.tools.loaddump.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public interface ResultsHandler<T> {
    List<T> extract(ResultSet rs) throws SQLException;
}
