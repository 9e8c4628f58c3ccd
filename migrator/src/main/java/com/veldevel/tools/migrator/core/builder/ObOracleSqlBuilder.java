/*
 * Builds OceanBase Oracle-mode SQL for the migrator by extending the Oracle builder: it renders
 * SELECT text from the builder's inherited table, column, condition, ordering and offset fields,
 * reads primary-key rowkey positions from system views into column metadata, and turns column
 * values into SQL literals. format nests queries from the inside out: the base table scan with
 * hint, partition and primary-key filters, then an optional wrapper for user conditions, then an
 * optional ROWNUM wrapper for the offset.
 */
package com.veldevel.tools.migrator.core.builder;

import com.veldevel.tools.migrator.common.element.Column;
import com.veldevel.tools.migrator.common.exception.UnExpectedException;
import com.veldevel.tools.migrator.common.meta.ColumnMeta;
import org.apache.commons.dbutils.DbUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObOracleSqlBuilder extends OracleSqlBuilder {
  private static final Logger log = LoggerFactory.getLogger(ObOracleSqlBuilder.class);

  @Override
  public String format() {

    // Each call replaces whatever hint was set before, so a hint supplied by callers is never used
    // here.
    this.hint = "/*+ READ_CLUSTER(SLAVE), READ_CONSISTENCY(WEAK), NO_REWRITE, QUERY_TIMEOUT(30000000) */";

    // Columns, table name and owner must be non-empty before any text is built; a missing one
    // fails fast instead of producing broken SQL.
    if (this.selectColumns.length() <= 0 || this.tableName.length() <= 0 || this.tableOwner.length() <= 0) {
      throw new UnExpectedException("columnList, tableOwner, tableName cat not be null");
    }

    StringBuilder builder = new StringBuilder();

    // User conditions go in an outer query, so they filter the rows already narrowed by the
    // primary-key conditions.
    boolean needSubQuery = (this.userDefinedConditions.size() > 0);

    // With an offset, two wrappers open here and close at the end: the inner numbers the rows as
    // RE and the outer keeps one, e.g. offset 100 returns only the 100th row of the ordered
    // result.
    if (this.offset != null) {
      builder.append("SELECT ").append(getSelectColumns()).append(" FROM (");

      builder.append("SELECT ").append(getSelectColumns()).append(", ROWNUM RE FROM (");
    }

    if (needSubQuery) {
      builder.append("SELECT ").append(getSelectColumns());
      builder.append(" FROM (");
    }


    builder.append("SELECT");

    if (this.hint.length()>0) {
      builder.append(" ")
              .append(getHint());
    }

    builder.append(" ").append(getSelectColumns())
            .append(" FROM ")
            .append(getTableOwner().toUpperCase())
            .append(".")
            .append(getTableName().toUpperCase());

    // The partition name is inserted as given, without upper-casing, unlike owner and table.
    if (this.partitionName.length() > 0) {
      builder.append(" PARTITION(").append(this.partitionName).append(") ");
    }

    if (this.primaryKeyConditions.size() > 0) {
      builder.append(" ").append("WHERE");
      for (int i = 0; i < this.primaryKeyConditions.size(); i++) {
        if (i > 0) {
          builder.append(" ").append("AND");
        }

        builder.append(" (").append(this.primaryKeyConditions.get(i)).append(")");
      }
    }

    if (needSubQuery) {
      builder.append(" )");
      builder.append(" WHERE");

      for (int i = 0; i < this.userDefinedConditions.size(); i++) {
        if (i > 0) {
          builder.append(" ").append("AND");
        }

        builder.append(" (").append(this.userDefinedConditions.get(i)).append(")");
      }
    }

    // Every order-by column gets the same direction, e.g. columns ID and TS with ASC give "ORDER
    // BY ID ASC, TS ASC".
    if (this.orderByMethod != OrderByMethod.NOT_ORDER_BY) {
      builder.append(" ").append("ORDER BY ");

      for (int i = 0; i < this.orderByColumns.size(); i++) {
        if (i > 0) {
          builder.append(", ");
        }

        builder.append(this.orderByColumns.get(i).getName()).append(" ").append(this.orderByMethod);
      }


    }

    if (this.offset != null) {
      builder.append(")");
      builder.append("WHERE ROWNUM <= ").append(this.offset);
      builder.append(") WHERE RE = ").append(this.offset);
    }

    return builder.toString();
  }

  @Override
  public void resolvePkColumn(Connection connection, String tableName, List<ColumnMeta> columnMetas,String tableOwner) {

    Statement statement = null;
    ResultSet rs = null;

    try {
      statement = connection.createStatement();
      String getOracleModePKSql =
              String.format("SELECT A.COLUMN_NAME COLUMN_NAME,A.ROWKEY_POSITION POSITION "
                      + "FROM SYS.ALL_VIRTUAL_COLUMN_AGENT  A, SYS.ALL_VIRTUAL_TABLE_AGENT B, "
                      + "SYS.ALL_VIRTUAL_DATABASE_AGENT C "
                      + "WHERE A.ROWKEY_POSITION > 0 AND A.TABLE_ID =B.TABLE_ID AND "
                      + "B.DATABASE_ID = C.DATABASE_ID AND B.TABLE_NAME=UPPER('%s') AND C.DATABASE_NAME = UPPER('%s')", tableName, tableOwner);
      log.debug(String.format("execute resolve OceanBase Oracle mode PK, %s", getOracleModePKSql));
      rs = statement.executeQuery(getOracleModePKSql);

      // Rowkey positions start at 1 and are stored zero-based, so POSITION 1 becomes index 0;
      // columns not returned keep their previous index.
      while (rs.next()) {
        for (ColumnMeta columnMeta : columnMetas) {
          if (columnMeta.getName().equalsIgnoreCase(rs.getString("COLUMN_NAME"))) {
            columnMeta.setPkColIdx(rs.getInt("POSITION") - 1);
          }
        }
      }
    } catch (SQLException e) {
      // A failed lookup is only logged, so the caller continues with whatever key indexes the
      // columns already had.
      log.warn("fail to resolve Oracle PK column", e);
    } finally {
      DbUtils.closeQuietly(rs);
      DbUtils.closeQuietly(statement);
    }

  }

  /**
   * Renders a column value as a SQL literal, escaping strings when needed.
   */
  @Override
  public String getSqlString(final Column column) {
    String sqlStr;
    switch (column.getType()) {
      case NUMBER:
      case DOUBLE:
      case BOOL:
        sqlStr = column.getString();
        break;
      case STRING:
        // Strings that need no escaping are quoted directly; otherwise the result of
        // appendEscapeChar is used as the whole literal.
        if (!isEscapeNeededForString(column)) {
          sqlStr = String.format("'%s'", column.getString());
          break;
        }
        sqlStr = appendEscapeChar(column.getString());
        break;
      case DATE:
      case TIMESTAMP:
        sqlStr = String.format("'%s'", column.getString());
        break;
      default:
        sqlStr = String.format("'%s'", column.getString());
        break;
    }

    return sqlStr;

  }
}
