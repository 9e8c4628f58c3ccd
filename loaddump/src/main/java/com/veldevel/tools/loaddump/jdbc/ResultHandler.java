/*
 * Callback that turns a whole result set into one value.
 */
package com.veldevel.tools.loaddump.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface ResultHandler<T> {
    public T extract(ResultSet rs) throws SQLException;
}
