/*
 * Callback that turns a whole result set into a map.
 */
package com.veldevel.tools.loaddump.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

public interface ResultMapHandler<K, V> {
    Map<K, V> extract(ResultSet rs) throws SQLException;
}
