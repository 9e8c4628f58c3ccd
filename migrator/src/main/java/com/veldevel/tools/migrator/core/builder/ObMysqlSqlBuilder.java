/*
 * Turns builder state into MySQL-dialect SQL for an OceanBase or MySQL source, and reads table
 * metadata back into ColumnMeta objects. format() assembles the read and split queries from
 * inherited fields such as the select columns, table, partition, conditions, ordering and paging.
 * extractColumnMetas parses DESC output, resolvePkColumn then numbers primary-key columns from
 * SHOW CREATE TABLE, and generateColumnRepairSql uses those metas to emit ALTER TABLE statements.
 * getSqlString and appendEscapeChar turn single column values into quoted, backslash-escaped
 * literals.
 */
package com.veldevel.tools.migrator.core.builder;

import com.veldevel.tools.migrator.common.element.Column;
import com.veldevel.tools.migrator.common.element.DataType;
import com.veldevel.tools.migrator.common.enums.ErrorType;
import com.veldevel.tools.migrator.common.enums.RepairType;
import com.veldevel.tools.migrator.common.exception.DefinedException;
import com.veldevel.tools.migrator.common.exception.UnExpectedException;
import com.veldevel.tools.migrator.common.meta.ColumnMeta;
import org.apache.commons.dbutils.DbUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObMysqlSqlBuilder extends AbstractSqlBuilder {
  private static final Logger log = LoggerFactory.getLogger(ObMysqlSqlBuilder.class);

  /**
   * Lookbehind takes the text after the first "(" up to the next ")": "decimal(10,2)" yields
   * "10,2" and "int(11) unsigned" yields "11".
   */
  private static Pattern EXTRACT_NUMBER = Pattern.compile("(?<=\\()[^)]+");
  /**
   * Used with matches(), so the whole type string must be exactly varchar(n).
   */
  private static Pattern EXTRACT_VARCHAR = Pattern.compile("varchar\\((?<length>\\w+)\\)");
  /**
   * Lazy match stops at the first ")" after PRIMARY KEY, capturing one key clause.
   */
  private static Pattern PK_PATTERN = Pattern.compile("PRIMARY KEY \\(.*?\\)");

  /**
   * Needs non-empty selectColumns and tableName. With pk condition "id > 5" and user condition "x
   * = 1" the shape is SELECT h c FROM (SELECT h c FROM `tbl` WHERE (id > 5) ) AS t WHERE (x = 1),
   * so user filters run on the outer query.
   */
  protected String format() {

    // The hint is reassigned on every call, so any hint set earlier on this builder is replaced
    // before getHint() is read.
    hint = "/*+ READ_CLUSTER(SLAVE), READ_CONSISTENCY(WEAK), NO_REWRITE, QUERY_TIMEOUT(30000000) */";

    if (this.selectColumns.length() <= 0 || this.tableName.length() <= 0) {
      throw new UnExpectedException("columnList and tableName");
    }

    // User-defined conditions force the subquery wrapper; without them only the inner SELECT is
    // emitted.
    boolean needSubQuery = (this.userDefinedConditions.size() > 0);

    StringBuilder builder = new StringBuilder();

    if (needSubQuery) {
      builder.append("SELECT").append(" ").append(getHint())
              .append(" ").append(getSelectColumns())
              .append(" ").append("FROM").append(" ").append("(");
    }

    builder.append("SELECT").append(" ").append(getHint()).append(" ").append(getSelectColumns())
            .append(" ").append("FROM").append(" `").append(getTableName()).append("`");



    // The partition clause must follow the table name and come before WHERE.
    if (this.partitionName.length() > 0) {
      builder.append(" PARTITION(").append(this.partitionName).append(") ");
    }

    // Each condition is parenthesized so an OR inside one cannot bind across the joining AND.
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
      builder.append(" ").append(")").append(" ").append("AS t").append(" ").append("WHERE");

      for (int i = 0; i < this.userDefinedConditions.size(); i++) {
        if (i > 0) {
          builder.append(" ").append("AND");
        }

        builder.append(" (").append(this.userDefinedConditions.get(i)).append(")");
      }
    }

    // Ordering and LIMIT come after the closing subquery, so they apply to the outer result; every
    // order column gets the same direction.
    if (this.orderByMethod != OrderByMethod.NOT_ORDER_BY) {
      builder.append(" ").append("ORDER BY ");

      for (int i = 0; i < this.orderByColumns.size(); i++) {
        if (i > 0) {
          builder.append(", ");
        }

        builder.append(this.orderByColumns.get(i).getName()).append(" ").append(this.orderByMethod);
      }
    }

    if (this.limit != null) {
      builder.append(" ").append("LIMIT");
      // MySQL offset form: offset 100 and limit 50 give "LIMIT 100 , 50".
      if (this.offset != null) {
        builder.append(" ").append(getOffset()).append(" ,");
      }

      builder.append(" ").append(getLimit());
    }

    return builder.toString();
  }

  @Override
  public String getIndexSql(String tableName) {
    // The table name goes in unquoted here, while the DESC and SHOW CREATE TABLE queries wrap it
    // in backticks.
    return String.format("show index from %s", tableName);
  }

  @Override
  public String getDescSql(String tableName,String tableOwner) {
    return String.format("desc `%s`", tableName);
  }

  /**
   * Read and split SQL are the same text; they differ only through the builder state set before
   * the call.
   */
  @Override
  public String getReadDataSql() {
    return format();
  }

  @Override
  public String getSplitSql() {
    return format();
  }

  /**
   * Renders a column value as a SQL literal, escaping strings when needed.
   */
  @Override
  public String getSqlString(final Column column) {
    String sqlStr;
    // Numeric and boolean values go in unquoted; every other type is wrapped in single quotes.
    switch (column.getType()) {
      case NUMBER:
      case DOUBLE:
      case BOOL:
        sqlStr = column.getString();
        break;
      case STRING:
        // Strings with no special character are quoted as-is; otherwise each one is
        // backslash-escaped, so O'Neil becomes 'O\'Neil'.
        if (!isEscapeNeededForString(column)) {
          sqlStr = String.format("'%s'", column.getString());
          break;
        }
        sqlStr = appendEscapeChar(column.getString());
        break;
      case DATE:
      case TIME:
      case TIMESTAMP:
        sqlStr = String.format("'%s'", column.getString());
        break;
      default:
        sqlStr = String.format("'%s'", column.getString());
        break;
    }

    return sqlStr;

  }

  /**
   * Also adds the surrounding quotes itself, so callers must not quote the result again. The 1.1
   * factor only sizes the buffer for a few escapes and does not cap the output.
   */
  private String appendEscapeChar(String stringValue) {
    StringBuilder buffer = new StringBuilder((int) (stringValue.length() * 1.1));
    buffer.append("'");
    for (char c : stringValue.toCharArray()) {
      switch (c) {
        case 0:
          buffer.append('\\');
          buffer.append('0');
          break;
        case '\n':
          buffer.append('\\');
          buffer.append('n');
          break;
        case '\r':
          buffer.append('\\');
          buffer.append('r');
          break;
        case '\\':
          buffer.append('\\');
          buffer.append('\\');
          break;
        case '\'':
          buffer.append('\\');
          buffer.append('\'');
          break;
        case '\032': /* Ctrl-Z, ascii(26) */
          buffer.append('\\');
          buffer.append('Z');
          break;
        default:
          buffer.append(c);
      }
    }
    buffer.append("'");
    return buffer.toString();
  }

  /**
   * Checks the same six characters that appendEscapeChar escapes and returns at the first match,
   * so the two switches must stay in step.
   */
  private boolean isEscapeNeededForString(Column column) {
    boolean needsHexEscape = false;
    for (char c : column.getString().toCharArray()) {
      switch (c) {
        case 0:
          needsHexEscape = true;
          break;
        case '\n':
          needsHexEscape = true;
          break;
        case '\r':
          needsHexEscape = true;
          break;
        case '\\':
          needsHexEscape = true;
          break;
        case '\'':
          needsHexEscape = true;
          break;
        case '\032': /* Ctrl-Z, ascii(26) */
          needsHexEscape = true;
          break;
        default:
          break;
      }
      if (needsHexEscape) {
        break;
      }
    }
    return needsHexEscape;
  }

  @Override
  public void resolvePkColumn(Connection connection, String tableName, List<ColumnMeta> columnMetas,String tableOwner) {

    // Name of the SHOW CREATE TABLE result column holding the full DDL text.
    String tableDefinitionColumn = "Create Table";

    Statement statement = null;
    ResultSet rs = null;

    try {
    statement = connection.createStatement();

    String sql = String.format("show create table `%s`", tableName);

    rs = statement.executeQuery(sql);

    while (rs.next()) {

      String tableDefinition = "";
      tableDefinition = rs.getString(tableDefinitionColumn);

      Pattern pattern = PK_PATTERN;

      Matcher matcher = pattern.matcher(tableDefinition);

      String pkColListStr = null;

      if (matcher.find()){
        pkColListStr = matcher.group();
      }

      // A table whose DDL has no PRIMARY KEY clause ends in UnExpectedException, which is not a
      // SQLException and so escapes this method.
      if (pkColListStr == null) {
        log.warn(String.format("pkColListStr is null, %s, %s", tableDefinition, pkColListStr));
        throw new UnExpectedException("unexpected");
      }

      pattern = EXTRACT_NUMBER;

      // Parses the matched clause, so "PRIMARY KEY (`a`,`b`)" yields "`a`,`b`".
      matcher = pattern.matcher(matcher.group());

      if(matcher.find()) {
        // Stripping backticks and splitting gives ["a","b"], so column a gets index 0 and b gets
        // 1.
        String[] pkCols = matcher.group().replaceAll("`","").split(",");
        log.debug(String.format("table_name: %s, pk_cols_name%s",tableName, Arrays.toString(pkCols)));
        for (int i = 0; i < pkCols.length; i++) {
          for (ColumnMeta columnMeta : columnMetas){
            // Names are compared case-insensitively after trimming; key columns with no matching
            // meta are skipped, and only the first matching meta is marked.
            if (columnMeta.getName().compareToIgnoreCase(pkCols[i].trim()) == 0){
              columnMeta.setPkColIdx(i);
              break;
            }
          }
        }
      }
    }
  }catch(SQLException e){
      // SQL failures are only logged, leaving pkColIdx untouched on every meta.
      log.warn("fail to resolve Oceanbase/MySQL PK column",e);
    } finally {
      DbUtils.closeQuietly(rs);
      DbUtils.closeQuietly(statement);
    }
  }

  /**
   * Expects rows with the DESC columns Field, Type, Null, Default and Extra.
   */
  @Override
  public List<ColumnMeta> extractColumnMetas(ResultSet rs) throws SQLException {

    String extraColumn = "Extra";
    String defaultColumn = "Default";
    String nullableColumn = "Null";
    String fieldColumn = "Field";
    String typeColumn = "Type";

    Pattern VIRTUAL_GENERATED = Pattern.compile("VIRTUAL GENERATED");
    ArrayList<ColumnMeta> columnMetas = new ArrayList<>(10);
    while (rs.next()) {
      ColumnMeta columnMeta = new ColumnMeta();

      columnMeta.setName(rs.getString(fieldColumn));
      columnMeta.setColumnType(rs.getString(typeColumn));

      // Only "YES", in any case, makes a column nullable.
      columnMeta.setNullAble("YES".equals(rs.getString(nullableColumn).toUpperCase()));
      columnMeta.setExtra(rs.getString(extraColumn));
      // The literal text "NULL" is stored as a Java null, so no default is emitted for it later.
      columnMeta.setDefaultValue("NULL".equals(rs.getString(defaultColumn)) ? null : rs.getString(defaultColumn));

      Matcher virtualGenMatcher = VIRTUAL_GENERATED.matcher(columnMeta.getExtra());

      // Virtual generated columns are skipped before type mapping and are never added to the
      // result.
      if (virtualGenMatcher.find()){
        continue;
      }

      String typeLower = columnMeta.getColumnType().toLowerCase();
      DataType dataType;

      // Order matters: datetime and timestamp are tested before date, and all three before time,
      // because each later word is a substring of the earlier ones.
      if (typeLower.contains("int")) {
        dataType = DataType.NUMBER;
      } else if (typeLower.contains("char")) {
        dataType = DataType.STRING;
      } else if (typeLower.contains("varchar")) {
        dataType = DataType.STRING;
      } else if (typeLower.contains("text")) {
        dataType = DataType.STRING;
      } else if (typeLower.contains("numeric")) {
        dataType = DataType.NUMBER;
      } else if (typeLower.contains("decimal")) {
        dataType = DataType.DECIMAL;
      } else if (typeLower.contains("datetime")) {
        dataType = DataType.DATETIME;
      } else if (typeLower.contains("timestamp")) {
        dataType = DataType.TIMESTAMP;
      } else if (typeLower.contains("date") || typeLower.contains("year")) {
        dataType = DataType.DATE;
      } else if (typeLower.contains("time")) {
        dataType = DataType.TIME;
      } else if (typeLower.contains("binary") || typeLower.contains("blob")) {
        dataType = DataType.BYTES;
      } else if (typeLower.contains("double")) {
        dataType = DataType.DOUBLE;
      } else if (typeLower.contains("float")) {
        dataType = DataType.DOUBLE;
      } else {
        // Any type not matched above, such as json or enum, stops the whole extraction.
        throw new DefinedException(ErrorType.NOT_SUPPORT, "not support this data type: " + typeLower);
      }

      columnMeta.setType(dataType);

      // "decimal(10,2)" gives precision 10 and scope 2, "int(11)" gives 11 and 0; a type with no
      // parentheses leaves precision and scope unset.
      if (dataType == DataType.NUMBER || dataType == DataType.DECIMAL || dataType == DataType.DOUBLE) {
        Matcher matcher = EXTRACT_NUMBER.matcher(columnMeta.getColumnType());
        if (matcher.find()) {
          if (matcher.group().contains(",")) {
            String[] nums = matcher.group().split(",");
            columnMeta.setPrecision(Integer.valueOf(nums[0]));
            columnMeta.setScope(Integer.valueOf(nums[1]));
          } else {
            columnMeta.setPrecision(Integer.valueOf(matcher.group()));
            columnMeta.setScope(0);
          }
        }
      }

      if (dataType == DataType.STRING) {
        Matcher varcharMatcher = EXTRACT_VARCHAR.matcher(columnMeta.getColumnType());
        // Only a type of exactly varchar(n) sets a data length; "varchar(255)" gives 255, while
        // char and text types leave it unset.
        if (varcharMatcher.matches()) {
          int dataLength = Integer.valueOf(varcharMatcher.group("length"));
          columnMeta.setDataLength(dataLength);
        }
      }
      columnMetas.add(columnMeta);
    }
    return columnMetas;
  }

  /**
   * 不用考虑quote_casing
   */
  @Override
  public String generateColumnRepairSql(ColumnMeta column, String tableName, RepairType repairType) {
    // Output looks like ALTER TABLE `t` ADD COLUMN `c` varchar(20)  NOT NULL  DEFAULT 'x'
    // auto_increment; extra spaces are harmless to the parser.
    StringBuilder repairSql = new StringBuilder();

    repairSql.append("ALTER TABLE ");

    repairSql.append("`").append(tableName).append("`");

    // Every repair type other than ADD_COLUMN becomes MODIFY COLUMN.
    if (repairType == RepairType.ADD_COLUMN) {
      repairSql.append(" ADD COLUMN ");
    } else {
      repairSql.append(" MODIFY COLUMN ");
    }

    // Backticks inside the column name are doubled so the identifier stays quoted; the table name
    // gets no such doubling.
    repairSql.append("`").append(column.getName().replace("`", "``")).append("`");

    repairSql.append(" ").append(column.getColumnType()).append(" ");

    if (column.getNullAble()) {
      repairSql.append(" NULL ");
    } else {
      repairSql.append(" NOT NULL ");
    }

    if (StringUtils.isNotEmpty(column.getDefaultValue())) {
      repairSql.append(" DEFAULT ");
      // String defaults are quoted and escaped through appendEscapeChar; other defaults, such as
      // numbers or CURRENT_TIMESTAMP, are inserted raw.
      if (column.getType() == DataType.STRING) {
        repairSql.append(appendEscapeChar(column.getDefaultValue()));
      } else {
        repairSql.append(column.getDefaultValue());
      }
    }

    repairSql.append(" ");

    // The DESC Extra text, such as auto_increment, is appended verbatim and may be empty.
    repairSql.append(column.getExtra());

    return repairSql.toString();
  }
}
