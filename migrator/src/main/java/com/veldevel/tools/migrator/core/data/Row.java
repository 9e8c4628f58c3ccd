package com.veldevel.tools.migrator.core.data;

import com.veldevel.tools.migrator.common.configure.DirtyRowAction;
import com.veldevel.tools.migrator.common.element.Column;
import com.veldevel.tools.migrator.common.element.PrimaryKey;
import com.veldevel.tools.migrator.common.enums.ErrorType;
import com.veldevel.tools.migrator.common.exception.DefinedException;
import com.veldevel.tools.migrator.common.meta.ColumnMeta;
import com.veldevel.tools.migrator.core.meta.JobMeta;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A single row whose columns are kept in result-set order; its owner is the BatchRows it was added
 * to.
 */
public class Row extends AbstractData {
  private static final Logger log = LoggerFactory.getLogger(Row.class);

  protected List<Column> columnList = null;

  protected PrimaryKey primaryKey = null;

  protected BatchRows ownerBatchRows = null;

  public Row(int size) {
    columnList = new ArrayList<Column>(size);

  }


  public Row() {
    this(50);
  }

  @Override
  public AbstractData getOwner() {
    return ownerBatchRows;
  }

  public void setOwnerBatchRows(BatchRows ownerBatchRows) {
    this.ownerBatchRows = ownerBatchRows;
  }

  public void addColumn(Column column) {
    columnList.add(column);
  }

  public List<Column> getColumnList() {
    return columnList;
  }

  public long getDataSize() {
    long dataSize = 0L;
    for (Column column : columnList) {
      dataSize += column.getByteSize();
    }

    return dataSize;
  }

  /**
   * Built once, then cached; it needs an owning batch with table meta, and getColIdx must index
   * columnList.
   */
  public PrimaryKey getPrimaryKey() {
    if (primaryKey == null) {
      List<ColumnMeta> sortedPrimaryColumnMetas = ownerBatchRows.getTableMeta()
        .getSortedPrimaryColumnMetas();
      primaryKey = new PrimaryKey(sortedPrimaryColumnMetas.size());
      for (ColumnMeta sortedPrimaryColumnMeta : sortedPrimaryColumnMetas) {
        primaryKey.addKeyColumn(columnList.get(sortedPrimaryColumnMeta.getColIdx()));
      }
    }
    return primaryKey;
  }

  /**
   * Overload rather than an override of Object.equals, so it does not affect hashing or
   * collections; it only compares columns and never records an error.
   */
  public boolean equals(final Row otherRow) {
    List<Column> thisColumnList = columnList;
    List<Column> otherColumnList = otherRow.getColumnList();

    if (thisColumnList.size() != otherColumnList.size()) {
      return false;
    }

    for (int i = 0; i < thisColumnList.size(); ++i) {
      if (!thisColumnList.get(i).isMatch(otherColumnList.get(i))) {
        return false;
      }
    }

    return true;
  }

  /**
   * Once a row is dirty, later mismatching columns skip handleDirtyRow, so each row is counted and
   * logged at most once.
   */
  private boolean isDirtyRow = false;

  /**
   * Returns false only on a column-count mismatch; column mismatches go to handleDirtyRow, which
   * may throw, and otherwise still return true.
   */
  public boolean isMatch(final Row otherRow) {
    List<Column> thisColumnList = columnList;
    List<Column> otherColumnList = otherRow.getColumnList();

    if (thisColumnList.size() != otherColumnList.size()) {
      String errMsg = String.format("table name = %s, srcCount = %d, targetCount = %d",
        ownerBatchRows.getTableMeta().getName(), thisColumnList.size(), otherColumnList.size());
      setError(ErrorType.CHECK_COLUMN_COUNT_NOT_MATCH, errMsg);

      log.error("check column count not match, " + errMsg);
      return false;
    }

    boolean counted = false;
    for (int i = 0; i < thisColumnList.size(); ++i) {
      if (!thisColumnList.get(i).isMatch(otherColumnList.get(i))) {
        if (!isDirtyRow) {
          handleDirtyRow(thisColumnList, otherColumnList, i, counted);
          counted = true;
        }
      }
    }
    return true;
  }

  private void handleDirtyRow(final List<Column> thisColumnList,
                              final List<Column> otherColumnList, final int i, final boolean counted) {
    // Requires the full owner chain batch → TransRows → task meta to be set.
    JobMeta jobMeta = ownerBatchRows.getOwnerTransRows().getOwnerTaskMeta().getJobMeta();
    String unmatchedColumnName = ownerBatchRows.getTableMeta().getColumnMetas().get(i).getName();
    boolean isAllowedDirtyColumn = false;
    checkAllowedColumn: {
      // An empty allow-list means every column may be dirty.
      if (jobMeta.getAllowedDirtyColumns().size() > 0) {
        for (Object allowedDirtyColumn : jobMeta.getAllowedDirtyColumns()) {
          if (unmatchedColumnName.equalsIgnoreCase((String) allowedDirtyColumn)) {
            isAllowedDirtyColumn = true;
            break checkAllowedColumn;
          }
        }
      } else {
        // allowed dirty row column is not set, default valid for any column
        isAllowedDirtyColumn = true;
      }
    }
    // A row already counted and tolerated is handled again only for a column outside the allow-list.
    if (counted && isAllowedDirtyColumn) {
      return;
    }

    // by default, throw exception out
    boolean throwError = true;
    boolean isDirtyRow = true;
    // then, the dirty row column is among the allowed dirty row columns
    if (isAllowedDirtyColumn) {
      // SKIP and CHEAT_AS_NORMAL tolerate the mismatch only while the unmatched count is below the
      // maximum, and a maximum of -1 means no limit. With a maximum of 10, the mismatch that would
      // become the 11th still throws.
      switch (jobMeta.getDirtyRowAction()) {
        case SKIP:
          if (!(jobMeta.getJobStat().getUnMatchedRowCount() >= jobMeta.getMaxAllowedDirtyRowCount() &&
              jobMeta.getMaxAllowedDirtyRowCount() != -1)) {
            throwError = false;
          }
          break;
        case CHEAT_AS_NORMAL:
          // treat as a normal row, still logged and counted
          if (!(jobMeta.getJobStat().getUnMatchedRowCount() >= jobMeta.getMaxAllowedDirtyRowCount() &&
              jobMeta.getMaxAllowedDirtyRowCount() != -1)) {
            throwError = false;
            isDirtyRow = false;
          }
          break;
        default:
          break;
      }
    }
    String errMsg = String.format(
      "table name = %s, srcKey = %s, column name = %s, srcValue = %s, targetValue = %s",
      ownerBatchRows.getTableMeta().getName(), getPrimaryKey().toSqlString(),
      ownerBatchRows.getTableMeta().getColumnMetas().get(i).getName(), thisColumnList.get(i).toString(),
      otherColumnList.get(i).toString());

    log.info("[row unmatched] " + errMsg);

    // The count goes up before any throw, so rows that fail also count toward the limit.
    jobMeta.getJobStat().addUnMatchedRowCount(1L);

    if (isDirtyRow) {
      setDirtyRow(true);
      if (jobMeta.getDirtyRowAction().equals(DirtyRowAction.REMIGRATE)) {
        this.ownerBatchRows.getOwnerTransRows().setHasDirty(true);
      }

      if (this.ownerBatchRows.getOwnerTransRows().hasSubTable()) {
        this.ownerBatchRows.getOwnerTransRows().setDirty(true);
      }

    }

    // REMIGRATE never throws here; the owner's hasDirty flag set above stands in for the error.
    if (throwError &&
        !jobMeta.getDirtyRowAction().equals(DirtyRowAction.REMIGRATE)) {
      throw new DefinedException(ErrorType.CHECK_COLUMN_NOT_MATCH, errMsg);
    }
  }

  public boolean isDirtyRow() {
    return isDirtyRow;
  }

  public void setDirtyRow(boolean dirtyRow) {
    isDirtyRow = dirtyRow;
  }

  public void resetDirtyRow() {
    this.isDirtyRow = false;
  }

  @Override
  public String toString() {
    return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
      .append("columnList", this.columnList).toString();
  }

}
