/*
 * Holds one batch of rows read from a table and compares it against a batch read from the target.
 * addRow links each row back to the batch and adds its data size to a running total. Errors raised
 * during comparison go through setError to the owning TransRows. The min and max primary keys are
 * simply the keys of the first and last rows, so they bound the batch only if rows were added in
 * key order.
 */
package com.veldevel.tools.migrator.core.data;

import com.veldevel.tools.migrator.common.element.PrimaryKey;
import com.veldevel.tools.migrator.common.enums.ErrorType;
import com.veldevel.tools.migrator.common.exception.UnExpectedException;
import com.veldevel.tools.migrator.common.meta.TableMeta;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchRows extends AbstractData {
  private static final Logger log = LoggerFactory.getLogger(BatchRows.class);

  protected TableMeta tableMeta = null;

  private List<Row> rows = null;

  private TransRows ownerTransRows = null;

  private int scanRowCount = 0;

  /**
   * Running total of row data sizes; only addRow changes it, and only upward.
   */
  private long dataSize = 0L;

  public BatchRows() {
    this(200);
  }

  /**
   * batchSize only sets the list's initial capacity, so the batch can still grow past it; the
   * no-argument constructor uses 200.
   */
  public BatchRows(int batchSize) {
    rows = new ArrayList<Row>(batchSize);
  }

  public void addRow(Row row) {
    row.setOwnerBatchRows(this);
    dataSize += row.getDataSize();
    rows.add(row);
  }

  public void setScanRowCount(int scanRowCount) {
    this.scanRowCount = scanRowCount;
  }

  /**
   * Larger of the scan count and the held row count: a scan count of 250 with 200 rows gives 250,
   * and an unset scan count (0) gives the row count.
   */
  public int getReadRowCount() {
    return scanRowCount > rows.size() ? scanRowCount : rows.size();
  }

  @Override
  public AbstractData getOwner() {
    return ownerTransRows;
  }

  public void setOwnerTransRows(TransRows ownerTransRows) {
    this.ownerTransRows = ownerTransRows;
  }

  public TransRows getOwnerTransRows() {
    return ownerTransRows;
  }

  public TableMeta getTableMeta() {
    return tableMeta;
  }

  public void setTableMeta(TableMeta tableMeta) {
    this.tableMeta = tableMeta;
  }

  public long getDataSize() {
    return dataSize;
  }

  public int getRowCount() {
    return rows.size();
  }

  /**
   * Throws on an empty batch; isMatch calls these only when the source batch has at least one row.
   */
  public PrimaryKey getMinPrimaryKey() {
    if (rows.size() < 1) {
      throw new UnExpectedException("row count should not be null here");
    }
    return rows.get(0).getPrimaryKey();
  }

  public PrimaryKey getMaxPrimaryKey() {
    if (rows.size() < 1) {
      throw new UnExpectedException("row count should not be null here");
    }
    return rows.get(rows.size() - 1).getPrimaryKey();
  }

  /**
   * Chooses a case by size: more source rows fails at once and marks the owner dirty, fewer source
   * rows walks both lists, and equal sizes compares the rows pairwise. The first case requires
   * ownerTransRows to be set.
   */
  public boolean isMatch(final BatchRows targetBatchRows) {
    List<Row> srcRows = rows;
    List<Row> targetRows = targetBatchRows.rows;

    if (srcRows.size() > targetRows.size()) {
      String errMsg = String.format(
        "table name = %s, srcMinKey = %s, srcMaxKey = %s, srcCount = %d, targetCount = %d",
        tableMeta.getName(), getMinPrimaryKey().toSqlString(), getMaxPrimaryKey().toSqlString(),
        srcRows.size(), targetRows.size());
      setError(ErrorType.CHECK_RECORD_COUNT_NOT_MATCH, errMsg);

      log.error("check batch row counts are not matched, " + errMsg);

      ownerTransRows.setHasDirty(true);
      return false;
    } else if (srcRows.size() < targetRows.size()) {
      // every source row must appear, in order, among the target rows
      int srcIndex = 0, targetIndex = 0;
      // A target row is skipped whenever it differs from the current source row. Source [A,C]
      // against target [A,B,C] ends with srcIndex 2, a match; source [C,A] against the same target
      // ends with srcIndex 1, a failure.
      while (srcIndex < srcRows.size() && targetIndex < targetRows.size()) {
        if (srcRows.get(srcIndex).equals(targetRows.get(targetIndex))) {
          ++srcIndex;
          ++targetIndex;
        } else {
          ++targetIndex;
        }
      }

      // Unlike the count failure above, this failure does not mark the owner dirty.
      if (srcIndex != srcRows.size()) {
        String errMsg = String.format(
          "table name = %s, srcMinKey = %s, srcMaxKey = %s, srcCount = %d, targetCount = %d, some rows are not exist in target",
          tableMeta.getName(), getMinPrimaryKey().toSqlString(), getMaxPrimaryKey().toSqlString(),
          srcRows.size(), targetRows.size());
        setError(ErrorType.CHECK_ROW_NOT_EXISTS_IN_TARGET, errMsg);

        log.error("check batch row counts are not matched, " + errMsg);
        return false;
      }
    } else {
      // Equal sizes make index i valid in both lists; the loop returns at the first pair that
      // fails Row.isMatch and leaves later pairs unchecked.
      for (int i = 0; i < srcRows.size(); i++) {
        if (!srcRows.get(i).isMatch(targetRows.get(i))) {
          return false;
        }
      }
    }

    return true;
  }

  public List<Row> getRows() {
    return rows;
  }

  public Row getRow(final int idx) {
    return rows.get(idx);
  }

  public void resetDirtyRows() {
    for (Row row : rows) {
      row.resetDirtyRow();
    }
  }

  /**
   * Stops at the first dirty row; an empty batch counts as not dirty.
   */
  public Boolean hasDirtyBatchRow() {
    boolean hasDirty = false;
    for (Row row : rows) {
      if (row.isDirtyRow()) {
        hasDirty = true;
        break;
      }
    }
    return hasDirty;
  }

}
