/*
 * Maps partition key values to a key partition id. Each partition column value is converted by
 * toObObject and folded into a running hash by ObObject.hash. That hash is reduced modulo the
 * partition count and combined with partSpace shifted above bit 28. getSubPartId follows the same
 * steps, but it also checks the value count and, for non-template sub-partitioning, divides by the
 * number of sub-partitions under firstPartId. For 4.x the position is translated through
 * partPositionIdMap, which starts empty here. Unlike the hash description, exceptions are not
 * caught and reach the caller.
 */
package com.veldevel.partition.metadata.desc;

import com.google.common.collect.Lists;
import com.veldevel.partition.calculator.constants.Constants;
import com.veldevel.partition.calculator.enums.ObPartFuncTypeOld;
import com.veldevel.partition.calculator.enums.ObPartFuncTypeV4;
import com.veldevel.partition.calculator.enums.ObServerMode;
import com.veldevel.partition.calculator.utils.CommonUtils;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents key partition description.
 * <p>
 * This class is a subclass of {@code ObPartDesc}.
 */
public class ObKeyPartDesc extends ObPartDesc {

    private static final Logger log = LoggerFactory.getLogger(ObKeyPartDesc.class);

    /**
     * Passed to ObObject.hash; it is true from server 3.0 on.
     */
    private final boolean subsequentFromV3;
    private String tableName;
    private int partNum;
    private int partSpace;

    private List<ObPartColumn> partColumns;

    public ObKeyPartDesc(ObServerMode serverMode, boolean subsequentFromV4) {
        super(subsequentFromV4);
        this.subsequentFromV3 = serverMode.isSubsequentFrom("3.0");
        if (subsequentFromV4) {
            super.setPartFuncType(ObPartFuncTypeV4.KEY);
            super.setPartPositionIdMap(new HashMap<>());
        } else {
            super.setPartFuncType(ObPartFuncTypeOld.KEY);
        }
    }

    @Override
    public Long getRandomPartId() {
        log.debug("Return a random partition id for the table: \"{}\"", this.tableName);
        return partNum > 0 ? (long) CommonUtils.randomInt(0, partNum - 1) : null;
    }

    @Override
    public Long getPartId(Object value) {
        return this.getPartId(Lists.newArrayList(value));
    }

    @Override
    public Long getPartId(List<Object> values) {
        List<ObPartColumn> partColumns = this.getPartColumns();
        // Only null is rejected here. The loop reads one value per column, so fewer values than
        // columns throw IndexOutOfBoundsException and extra values are ignored.
        if (values == null || partColumns == null) {
            log.warn("Invalid table: {}, columns: {}, values: {}", this.getTableName(), partColumns, values);
            return null;
        }
        boolean isSubFromV3 = this.isSubsequentFromV3();
        BigInteger hashValue = Constants.BIGINTEGER_ZERO;
        for (int i = 0; i < partColumns.size(); i++) {
            ObPartColumn partColumn = partColumns.get(i);
            Object value = values.get(i);

            // Trailing blanks are dropped for char columns before hashing, so padded and unpadded
            // strings share a partition.
            if (value != null && partColumn.isCharType()) {
                value = CommonUtils.trimTrailingWhitespace(String.valueOf(value));
            }

            ObObject targetObject = this.toObObject(value, partColumn);

            if (targetObject != null) {
                boolean isNStringType = partColumn.isNStringType();
                // Each column's hash seeds the next, and the last two flags passed to hash are
                // false for key partitioning.
                hashValue = targetObject.hash(hashValue, isSubFromV3, isNStringType, false, false);
            }
        }
        // Example: hash 10 with 3 partitions and partSpace 0 gives position 1. A zero partition
        // count throws ArithmeticException.
        long longHashValue = Math.abs(hashValue.longValue()) % this.getPartNum();
        Long partPosition = (this.getPartSpace() << 28) | longHashValue;
        // On 4.x a position with no entry in partPositionIdMap yields null.
        return super.isSubsequentFromV4() ? super.getPartPositionIdMap().get(partPosition) : partPosition;
    }

    @Override
    public Long getSubPartId(List<Object> values, Long firstPartId) {
        List<ObPartColumn> partColumns = this.getPartColumns();
        if (values == null || partColumns == null || values.size() != partColumns.size()) {
            log.warn("Invalid table: {}, columns: {}, values: {}", this.getTableName(), partColumns, values);
            return null;
        }
        boolean isSubFromV3 = this.isSubsequentFromV3();
        BigInteger hashValue = Constants.BIGINTEGER_ZERO;
        for (int i = 0; i < partColumns.size(); i++) {
            ObPartColumn partColumn = partColumns.get(i);
            Object value = values.get(i);

            if (value != null && partColumn.isCharType()) {
                value = CommonUtils.trimTrailingWhitespace(String.valueOf(value));
            }

            ObObject targetObject = this.toObObject(value, partColumn);

            if (targetObject != null) {
                boolean isNStringType = partColumn.isNStringType();
                hashValue = targetObject.hash(hashValue, isSubFromV3, isNStringType, false, false);
            }
        }
        // With a template every first-level partition has partNum sub-partitions; without one the
        // count is the number of names recorded under firstPartId.
        int partNum = super.isUseTemplate() ? this.getPartNum() : super.getPartIdSubNamesMap().get(firstPartId).size();
        // Taking the remainder before abs gives the same position as getPartId for every hash
        // except Long.MIN_VALUE, because Java's remainder keeps the sign of the dividend.
        long longHashValue = Math.abs(hashValue.longValue() % partNum);
        Long partPosition = (this.getPartSpace() << 28) | longHashValue;
        return super.isSubsequentFromV4() ? super.getPartPositionIdMap().get(partPosition) : partPosition;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ObKeyPartDesc [ ");
        sb.append(", PartType: ").append(this.getPartFuncType());
        sb.append(", PartNum: ").append(this.getPartNum());
        sb.append(", PartExpr: ").append(this.getPartExpr());
        sb.append(", PartSpace: ").append(this.getPartSpace());
        sb.append(" ]");
        return sb.toString();
    }

    public boolean isSubsequentFromV3() {
        return subsequentFromV3;
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public int getPartNum() {
        return partNum;
    }

    public void setPartNum(int partNum) {
        this.partNum = partNum;
    }

    public int getPartSpace() {
        return partSpace;
    }

    public void setPartSpace(int partSpace) {
        this.partSpace = partSpace;
    }

    public List<ObPartColumn> getPartColumns() {
        return partColumns;
    }

    public void setPartColumns(List<ObPartColumn> partColumns) {
        // The list order must match the order of the values passed to getPartId and getSubPartId.
        this.partColumns = partColumns;
    }

}
