/*
 * Maps partition key values to list partition ids by exact lookup. Values are converted through
 * initParamByTypes using the column types, then wrapped into an ObPartItem key. That key is looked
 * up in maps for first-level partitions, or, for non-template sub-partitions, in the map stored in
 * subMaps under the first-level id. A key with no entry falls back to the DEFAULT_PART_ITEM entry
 * of the same map, and to null when that is also absent. types, maps and subMaps are filled
 * through setters, and maps stays null until set.
 */
package com.veldevel.partition.metadata.desc;

import com.google.common.collect.Lists;
import com.veldevel.partition.calculator.enums.ObObjType;
import com.veldevel.partition.calculator.enums.ObPartFuncTypeOld;
import com.veldevel.partition.calculator.enums.ObPartFuncTypeV4;
import com.veldevel.partition.calculator.utils.CommonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents list partition description.
 * <p>
 * This class is a subclass of {@code ObPartDesc}.
 */
public class ObListPartDesc extends ObPartDesc {

    private static final Logger log = LoggerFactory.getLogger(ObListPartDesc.class);

    private String tableName;
    private List<ObObjType> types; // all part columns ObObjType
    private Map<ObPartItem, Long> maps;// first part keys with part id
    private Map<Long, Map<ObPartItem, Long>> subMaps;// second part keys with part id

    public ObListPartDesc(boolean subsequentFromV4) {
        super(subsequentFromV4);
        // subMaps starts empty, so a non-template lookup for a firstPartId with no entry gets a
        // null inner map and throws on the lookup that follows.
        this.subMaps = new HashMap<>();
        if (subsequentFromV4) {
            super.setPartFuncType(ObPartFuncTypeV4.LIST);
        } else {
            super.setPartFuncType(ObPartFuncTypeOld.LIST);
        }
    }

    @Override
    public Long getRandomPartId() {
        if (MapUtils.isEmpty(this.maps)) {
            return null;
        }
        log.debug("Return a random partition id for the table: \"{}\"", this.tableName);
        // The index picks a value in the map's iteration order, and the result is a stored id used
        // as is.
        int randomIndex = CommonUtils.randomInt(0, maps.size() - 1);
        return (Long) this.maps.values().toArray()[randomIndex];
    }

    @Override
    public Long getPartId(Object value) {
        return this.getPartId(Lists.newArrayList(value));
    }

    @Override
    public Long getPartId(List<Object> values) {
        // No input values, or no mappings, give null before any conversion.
        if (CollectionUtils.isEmpty(values) || MapUtils.isEmpty(this.getMaps())) {
            return null;
        }

        List<ObObject> obObjects = super.initParamByTypes(this.getTypes(), values);

        // A count mismatch after conversion returns null rather than looking up a partial key.
        if (obObjects.size() != values.size()) {
            return null;
        }

        Long partId = this.getMaps().get(ObPartItem.getObPartItem(obObjects));

        // A value matching no listed key gets the id stored under DEFAULT_PART_ITEM, or null when
        // there is none.
        return partId == null ? this.getMaps().get(ObPartDesc.DEFAULT_PART_ITEM) : partId;
    }

    @Override
    public Long getSubPartId(List<Object> values, Long firstPartId) {
        if (CollectionUtils.isEmpty(values) || MapUtils.isEmpty(this.getMaps())) {
            return null;
        }

        List<ObObject> obObjects = super.initParamByTypes(this.getTypes(), values);

        if (obObjects.size() != values.size()) {
            return null;
        }

        Long partId = 0L;
        Map<ObPartItem, Long> map = this.getMaps();
        // With a template the lookup goes to maps, the same map getPartId uses; without one it
        // goes to the map under firstPartId in subMaps.
        if (super.isUseTemplate()) {// 使用模板方式
            partId = this.getMaps().get(ObPartItem.getObPartItem(obObjects));
        } else {// 未使用模板方式
            map = this.getSubMaps().get(firstPartId);
            partId = map.get(ObPartItem.getObPartItem(obObjects));
        }

        // The fallback uses the default entry of the map the key was looked up in.
        return partId == null ? map.get(ObPartDesc.DEFAULT_PART_ITEM) : partId;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ObListPartDesc [ ").append(this.getTypes());
        sb.append("types: ").append(this.getTypes());
        sb.append(", maps: ").append(this.getMaps());
        sb.append(", partExpr: ").append(this.getPartExpr());
        sb.append(", partType: ").append(this.getPartFuncType());
        sb.append(" ]");
        return sb.toString();
    }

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

    public Map<ObPartItem, Long> getMaps() {
        return maps;
    }

    public void setMaps(Map<ObPartItem, Long> maps) {
        this.maps = maps;
    }

    public Map<Long, Map<ObPartItem, Long>> getSubMaps() {
        return subMaps;
    }

    public void setSubMaps(Map<Long, Map<ObPartItem, Long>> subMaps) {
        this.subMaps = subMaps;
    }

}
