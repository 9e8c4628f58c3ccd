/*
 * Abstract base for a table's partition descriptor. It keeps the partition expression, the
 * function type and the maps from partition names and positions to ids. Subclasses supply the
 * table name and the lookups from row key values to partition and subpartition ids. Its protected
 * helpers turn raw key values into ObObjects that subclasses can compare or hash.
 */
package com.veldevel.partition.metadata.desc;

import com.veldevel.partition.calculator.enums.ObObjType;
import com.veldevel.partition.calculator.enums.ObPartFuncType;
import com.veldevel.partition.calculator.enums.ObPartFuncTypeOld;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ObPartDesc {
    private static final Logger log = LoggerFactory.getLogger(ObPartDesc.class);
    public static final String OBSERVER_V3 = "3.0";
    /**
     * A single STRING key holding the text default, which getObObject keeps unchanged.
     */
    public static final ObPartItem DEFAULT_PART_ITEM = ObPartItem.getObPartItem(ObObject.convertToObObject(ObObjType.STRING, "default"));

    @Getter
    @Setter
    private String partExpr;
    @Getter
    @Setter
    private boolean useTemplate;

    /**
     * Fixed at construction and the only field without a setter.
     */
    @Getter
    private final boolean subsequentFromV4;

    @Getter
    @Setter
    private ObPartFuncType partFuncType;

    @Getter
    @Setter
    private Map<String, Long> partNameIdMap;

    @Getter
    @Setter
    private Map<Long, Long> partPositionIdMap;

    @Getter
    @Setter
    private long partPosition;

    /**
     * sub part names by part id.
     */
    @Getter
    @Setter
    private Map<Long, List<String>> partIdSubNamesMap;

    public ObPartDesc(boolean subsequentV4) {
        this.subsequentFromV4 = subsequentV4;
        this.partExpr = "";
        // Starts with an empty expression and the UNKNOWN function type; the maps stay null until
        // set.
        this.partFuncType = ObPartFuncTypeOld.UNKNOWN;
    }

    /**
     * Converts values pairwise with their types, and a size mismatch throws
     * IllegalArgumentException. Values that convert to null are dropped rather than kept as
     * placeholders, so the result can be shorter than the input. For example, types [LONG,
     * TIMESTAMP] with values [5, 7] yield one object, because an Integer is not accepted for
     * TIMESTAMP.
     */
    protected List<ObObject> initParamByTypes(@NonNull List<ObObjType> types, @NonNull List<Object> values) {
        if (types == null || values == null || values.size() != types.size()) {
            throw new IllegalArgumentException("part key values != part key types. table: " + getTableName());
        }
        List<ObObject> obObjects = new ArrayList<>(values.size());
        // An exception stops the loop; it is logged, and the objects converted so far are
        // returned.
        try {
            for (int i = 0; i < values.size(); i++) {
                ObObject obObject = ObObject.convertToObObject(types.get(i), values.get(i));
                if (obObject != null) {
                    obObjects.add(obObject);
                }
            }
        } catch (Exception e) {
            log.warn("Cast object failed, table: {}, types:{}, values:{}", getTableName(), types, values, e);
        }
        return obObjects;
    }

    protected ObObject toObObject(Object object, ObPartColumn partColumn) {
        ObObject obObject = ObObject.convertToObObject(partColumn.getObjType(), object);
        // The column's collation is copied only into STRING results; other types keep the default
        // collation.
        if (obObject != null && obObject.getType() == ObObjType.STRING) {
            obObject.setCollationType(partColumn.getCollationType());
        }
        return obObject;
    }

    public abstract String getTableName();

    public abstract void setTableName(String tableName);

    public abstract Long getRandomPartId();

    public abstract Long getPartId(Object rowKey);

    public abstract Long getPartId(List<Object> rowKeyValues);

    public abstract Long getSubPartId(List<Object> rowKeyValues, Long partId);
}
