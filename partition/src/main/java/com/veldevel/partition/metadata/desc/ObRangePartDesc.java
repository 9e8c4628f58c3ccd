/*
 * Maps partition-key values of a range-partitioned table to a partition id by searching a list of
 * bounds, each paired with an id. Before any lookup, callers fill types, bounds and, for
 * second-level lookups, subBoundsMap through the setters. getPartId and getSubPartId convert the
 * raw values with the inherited initParamByTypes, wrap them as one ObPartItem and pass it to
 * CommonUtils.upperBound. The table name is kept only for logging.
 */
package com.veldevel.partition.metadata.desc;

import com.google.common.collect.Lists;
import com.veldevel.partition.calculator.enums.ObObjType;
import com.veldevel.partition.calculator.enums.ObPartFuncTypeOld;
import com.veldevel.partition.calculator.enums.ObPartFuncTypeV4;
import com.veldevel.partition.calculator.model.ObCmpKV;
import com.veldevel.partition.calculator.utils.CommonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObRangePartDesc extends ObPartDesc {

  private static final Logger log = LoggerFactory.getLogger(ObRangePartDesc.class);

  /** DB.NAME */
  private String tableName;
  /** range columns结果类型 */
  private List<ObObjType> types;
  /** 一级分区的bounds */
  private List<ObCmpKV<ObPartItem, Long>> bounds;
  /** 二级分区的bounds */
  private Map<Long, List<ObCmpKV<ObPartItem, Long>>> subBoundsMap = new HashMap<>();

  /**
   * The partition function type is RANGE, taken from the V4 enum or the older enum by the same
   * flag that is handed to the parent.
   */
  public ObRangePartDesc(boolean subsequentV4) {
    super(subsequentV4);
    if (subsequentV4) {
      super.setPartFuncType(ObPartFuncTypeV4.RANGE);
    } else {
      super.setPartFuncType(ObPartFuncTypeOld.RANGE);
    }
  }

  @Override
  public Long getRandomPartId() {
    // Returns null rather than throwing when no bounds have been set.
    if (null == this.bounds) {
      return null;
    }
    log.debug("Return a random partition id for the table: \"{}\"", this.tableName);
    // The id comes from a bound picked at random, not from any key value.
    int randomIndex = CommonUtils.randomInt(0, this.bounds.size() - 1);
    return this.bounds.get(randomIndex).getValue();
  }

  @Override
  public Long getPartId(final Object value) {
    // A single value is wrapped in a one-element list so it follows the multi-column path.
    return this.getPartId(Lists.newArrayList(value));
  }

  @Override
  public Long getPartId(final List<Object> values) {
    if (CollectionUtils.isEmpty(values)) {
      return null;
    }

    List<ObObject> obObjects = super.initParamByTypes(getTypes(), values);

    // If conversion yields a different number of objects than values given, or there are no
    // bounds, the result is null.
    if (obObjects.size() == values.size() && CollectionUtils.isNotEmpty(getBounds())) {
      ObPartItem item = ObPartItem.getObPartItem(obObjects);
      int idx = CommonUtils.upperBound(getBounds(), new ObCmpKV<>(item, -1L));
      // An index at or past the end means the key lies beyond every bound, so no partition
      // matches.
      if (idx >= getBounds().size()) {
        return null;
      }
      return getBounds().get(idx).getValue();
    }
    return null;
  }

  @Override
  public Long getSubPartId(final List<Object> values, final Long firstPartId) {
    if (CollectionUtils.isEmpty(values)) {
      return null;
    }
    List<ObObject> obObjects = super.initParamByTypes(getTypes(), values);

    // This guard checks the first-level bounds even when the branch below searches subBoundsMap,
    // so an empty first-level list gives null there too.
    if (obObjects.size() == values.size() && CollectionUtils.isNotEmpty(getBounds())) {
      ObPartItem item = ObPartItem.getObPartItem(obObjects);
      int idx = 0;
      List<ObCmpKV<ObPartItem, Long>> bounds = getSubBoundsMap().get(firstPartId);
      // With a template, every first-level partition shares the first-level bounds and firstPartId
      // is not used; otherwise the list stored under firstPartId in subBoundsMap is searched.
      if (isUseTemplate()) {
        idx = CommonUtils.upperBound(getBounds(), new ObCmpKV<>(item, -1L));
        if (idx >= getBounds().size()) {
          return null;
        }
        return getBounds().get(idx).getValue();
      } else {
        idx = CommonUtils.upperBound(bounds, new ObCmpKV<>(item, -1L));
        if (idx >= bounds.size()) {
          return null;
        }
        return bounds.get(idx).getValue();
      }
    }
    return null;
  }

  @Override
  public String toString() {
    // tableName and subBoundsMap are left out of the text.
    StringBuilder sb = new StringBuilder();
    sb.append("ObRangePartDesc [ ");
    sb.append("types: ").append(getTypes());
    sb.append(", bounds: ").append(getBounds());
    sb.append(", partExpr: ").append(getPartExpr());
    sb.append(", partType: ").append(getPartFuncType());
    return sb.append(" ]").toString();
  }

  // ------------------------------
  // getter && setter
  // ------------------------------

  @Override
  public String getTableName() {
    return tableName;
  }

  @Override
  public void setTableName(String tableName) {
    this.tableName = tableName;
  }

  public List<ObObjType> getTypes() {
    return types;
  }

  public void setTypes(List<ObObjType> types) {
    this.types = types;
  }

  public List<ObCmpKV<ObPartItem, Long>> getBounds() {
    return bounds;
  }

  public void setBounds(List<ObCmpKV<ObPartItem, Long>> bounds) {
    this.bounds = bounds;
  }

  public Map<Long, List<ObCmpKV<ObPartItem, Long>>> getSubBoundsMap() {
    return subBoundsMap;
  }

  public void setSubBoundsMap(Map<Long, List<ObCmpKV<ObPartItem, Long>>> subBoundsMap) {
    this.subBoundsMap = subBoundsMap;
  }
}
