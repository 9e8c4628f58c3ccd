/*
 * Describes a table joined to a main table: its name, the joining column and a filter, each empty
 * by default. instantiate resolves these for one run, filling the name and column from sharding
 * parameters and the filter from a date range.
 */
package com.veldevel.tools.migrator.common.configure;

import com.alibaba.fastjson.annotation.JSONField;
import com.veldevel.tools.migrator.common.util.CommonUtils;

import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class JoinTableInfo {

  /* 表名 */
  @JSONField(ordinal = 1)
  private String tableName = "";
  /* 与主表关联的列 */
  @JSONField(ordinal = 2)
  private String joinColumn = "";
  /* 过滤条件 */
  @JSONField(ordinal = 3)
  private String whereCond = "";

  public JoinTableInfo() {}


  public String getTableName() {
    return tableName;
  }

  public String getJoinColumn() {
    return joinColumn;
  }

  public String getWhereCond() {
    return whereCond;
  }

  public void setTableName(String tableName) {
    this.tableName = tableName;
  }

  public void setJoinColumn(String joinColumn) {
    this.joinColumn = joinColumn;
  }

  public void setWhereCond(String whereCond) {
    this.whereCond = whereCond;
  }

  /**
   * Overwrites the fields in place, so a second call substitutes into already substituted text. An
   * empty filter is left untouched. whereCond must not be null, since length() is called on it.
   */
  public void instantiate(Map<String, String> shardingParameters, String dateStart,
      String dateEnd) {
    this.tableName = CommonUtils.instantiateStringWithParam(this.tableName, shardingParameters);
    this.joinColumn = CommonUtils.instantiateStringWithParam(this.joinColumn, shardingParameters);

    if (this.whereCond.length() > 0) {
      this.whereCond = Utils.instantiateMigrateRule(this.whereCond, dateStart, dateEnd);
    }

  }

  @Override
  public String toString() {
    // SIMPLE_STYLE prints only the values, comma separated, without field names or the class name.
    return new ToStringBuilder(this, ToStringStyle.SIMPLE_STYLE)
        .append("tableName", tableName)
        .append("joinColumn", joinColumn)
        .append("whereCond", whereCond)
        .toString();
  }

}
