/*
 * Maps partition key values to a hash partition id, with the algorithm chosen by server mode at
 * construction. Oracle mode hashes every partition column through ObObject.hash, each result
 * seeding the next, and folds the hash onto the partition count with a power-of-two mask. MySQL
 * mode takes a single value, reduces it to a number, and takes it modulo the partition count with
 * partSpace placed above bit 28. For 4.x the computed position is translated through
 * partPositionIdMap, which starts empty here, so lookups return null until it is filled. Table
 * name, partition count, partSpace and partition columns come from setters and must be set before
 * ids are computed.
 */
package com.veldevel.partition.metadata.desc;

import com.google.common.collect.Lists;
import com.veldevel.partition.calculator.enums.ObPartFuncTypeOld;
import com.veldevel.partition.calculator.enums.ObPartFuncTypeV4;
import com.veldevel.partition.calculator.enums.ObServerMode;
import com.veldevel.partition.calculator.utils.CommonUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents hash partition description.
 * <p>
 * This class is a subclass of {@code ObPartDesc}.
 */
public class ObHashPartDesc extends ObPartDesc {

    private static final Logger log = LoggerFactory.getLogger(ObHashPartDesc.class);
    private final boolean oracleMode;
    /**
     * Passed to ObObject.hash in Oracle mode; it is true when the server is 3.0 or later.
     */
    private final boolean subsequentFromV3;

    private String tableName;
    private int partNum;
    /**
     * Shifted left 28 bits and OR'ed into MySQL-mode results, so it sits in the bits above the
     * partition index.
     */
    private int partSpace;

    private List<ObPartColumn> partColumns;

    public ObHashPartDesc(ObServerMode serverMode, boolean subsequentFromV4) {
        super(subsequentFromV4);
        this.oracleMode = serverMode.isOracleMode();
        this.subsequentFromV3 = serverMode.isSubsequentFrom("3.0");
        if (subsequentFromV4) {
            super.setPartFuncType(ObPartFuncTypeV4.HASH);
            super.setPartPositionIdMap(new HashMap<>());
        } else {
            super.setPartFuncType(ObPartFuncTypeOld.HASH);
        }
    }

    @Override
    public Long getRandomPartId() {
        log.debug("Return a random partition id for the table: \"{}\"", this.tableName);
        // A partition count that is not positive yields null instead of calling randomInt.
        return (partNum > 0) ? (long) CommonUtils.randomInt(0, partNum - 1) : null;
    }

    @Override
    public Long getPartId(Object value) {
        // A single null value becomes a one-element list holding null, which the MySQL path maps
        // to null.
        return this.getPartId(Lists.newArrayList(value));
    }

    @Override
    public Long getPartId(List<Object> values) {
        // Null or empty input returns null before any hashing.
        if (CollectionUtils.isEmpty(values)) {
            log.warn("Input values are empty. table: {}", this.getTableName());
            return null;
        }
        // Any exception raised while hashing is logged and turned into null. Examples are a second
        // key in MySQL mode, or a firstPartId with no entry in non-template sub-partitioning.
        try {
            if (this.isOracleMode()) {
                Long partPosition = this.getPartIdForOracleMode(values);
                // On 4.x the position is only a key into partPositionIdMap, and a position with no
                // entry yields null.
                return super.isSubsequentFromV4() ? super.getPartPositionIdMap().get(partPosition) : partPosition;
            }
            Long partPosition = this.getPartIdForMySqlMode(values);
            return super.isSubsequentFromV4() ? super.getPartPositionIdMap().get(partPosition) : partPosition;
        } catch (Exception e) {
            log.warn("Calculate partId failed. table: {}, values: {}", this.getTableName(), values, e);
            return null;
        }
    }

    @Override
    public Long getSubPartId(List<Object> values, Long firstPartId) {
        if (CollectionUtils.isEmpty(values)) {
            log.warn("Input values are empty. table: {}", this.getTableName());
            return null;
        }
        try {
            if (this.isOracleMode()) {
                // firstPartId lets non-template sub-partitioning count the sub-partitions of that
                // first-level partition.
                Long partPosition = this.getPartIdForOracleMode(values, true, firstPartId);
                return super.isSubsequentFromV4() ? super.getPartPositionIdMap().get(partPosition) : partPosition;
            }
            Long partPosition = this.getPartIdForMySqlMode(values, true, firstPartId);
            return super.isSubsequentFromV4() ? super.getPartPositionIdMap().get(partPosition) : partPosition;
        } catch (Exception e) {
            log.warn("Calculate partId failed. table: {}, values: {}", this.getTableName(), values, e);
            return null;
        }
    }

    /**
     * For MySQL Mode
     */
    private Long getPartIdForMySqlMode(List<Object> values) {
        return getPartIdForMySqlMode(values, false, 0L);
    }

    private Long getPartIdForMySqlMode(List<Object> values, boolean isSubPart, long firstPartId) {

        // MySQL-mode hash partitioning accepts one key. More keys throw, and the caller turns that
        // into null.
        if (values.size() > 1) {
            throw new IllegalArgumentException(
                    "At most one partition key for hash partition. table: " + this.getTableName());
        }

        Object value = values.get(0);

        if (value == null) {
            return null;
        }

        boolean subNoTemplate = isSubPart && !super.isUseTemplate();// 二级分区存在且为非模板化情况
        int partNum = this.getPartNum();
        if (subNoTemplate) {
            // Non-template sub-partition counts can differ per first-level partition, so the count
            // is the number of sub-partition names recorded under firstPartId.
            partNum = super.getPartIdSubNamesMap().get(firstPartId).size();
        }
        // Integers and longs are hashed directly. A string is parsed as a number first, so "42"
        // hashes as 42, and it falls back to String.hashCode when parsing fails. Floats and
        // doubles are reparsed from their text. Any other type, including BigDecimal, returns
        // null.
        if (value instanceof Integer) {
            return this.hashingForMySqlMode((Integer) value, partNum);
        } else if (value instanceof Long) {
            return this.hashingForMySqlMode((Long) value, partNum);
        } else if (value instanceof String) {
            String string = String.valueOf(value);
            try {
                return this.hashingForMySqlMode(NumberUtils.createNumber(string), partNum);
            } catch (Exception e) {
                log.debug("Get hash value for mysql failed. Reason : {}", e.getMessage());
                return this.hashingForMySqlMode(string.hashCode(), partNum);
            }
        } else if (value instanceof Float || value instanceof Double) {
            return this.hashingForMySqlMode(NumberUtils.createNumber(String.valueOf(value)), partNum);
        } else {
            return null;
        }
    }

    private Long hashingForMySqlMode(Number value, int partNumber) {
        if (value == null) {
            return null;
        }
        // A BigDecimal reaches this point only from a parsed string or floating value. A zero
        // BigDecimal returns null here, while a zero of any other number type returns 0.
        if (value instanceof BigDecimal) {
            BigDecimal bd = (BigDecimal) value;
            if (BigDecimal.ZERO.compareTo(bd) == 0) {
                return null;
            }
            // Example: 7.5 with 4 partitions leaves a remainder of 3.5, whose longValue is 3, so
            // with partSpace 0 the result is 3.
            return Math
                    .abs((this.getPartSpace() << 28) | bd.divideAndRemainder(BigDecimal.valueOf(partNumber))[1]
                            .longValue());
        } else {
            // longValue drops any fraction before the remainder is taken.
            Long hashValue = value.longValue();
            if (hashValue != 0) {
                hashValue = Math.abs(hashValue);
                // Example: value -10 with 4 partitions and partSpace 1. abs gives 10, 10 % 4 = 2,
                // and (1 << 28) | 2 = 268435458.
                return (this.getPartSpace() << 28) | (hashValue % partNumber);
            }
            // Zero skips the partSpace bits and returns 0.
            return hashValue;
        }
    }

    /**
     * 计算 Oracle 模式的计算分区id
     *
     * @param values Values
     * @return partition id, or partition position for 4.x
     */
    private Long getPartIdForOracleMode(List<Object> values) {
        return getPartIdForOracleMode(values, false, 0L);
    }

    private Long getPartIdForOracleMode(List<Object> values, boolean isSubPart, long firstPartId) {
        List<ObPartColumn> partColumns = this.getPartColumns();
        // Every partition column needs exactly one value, in the same order; otherwise the result
        // is null.
        if (values == null || partColumns == null || values.size() != partColumns.size()) {
            log.warn("Invalid table: {}, columns: {}, values: {}", this.getTableName(), partColumns, values);
            return null;
        }
        boolean isSubFromV3 = this.isSubsequentFromV3();
        BigInteger hashValue = BigInteger.valueOf(0L);
        for (int i = 0; i < partColumns.size(); i++) {
            ObPartColumn partColumn = partColumns.get(i);
            Object value = values.get(i);

            if (value != null && partColumn.isCharType()) {
                // Trailing blanks are removed for char columns, so 'ab  ' and 'ab' land in the
                // same partition.
                value = CommonUtils.trimTrailingWhitespace(String.valueOf(value));
            }

            // A null result from toObObject leaves the running hash unchanged.
            ObObject targetObject = this.toObObject(value, partColumn);

            if (targetObject != null) {
                boolean isNStringType = partColumn.isNStringType();
                boolean isVarcharType = partColumn.isVarcharType();
                // Each column's hash seeds the next, so the order of partColumns affects the
                // result.
                hashValue = targetObject.hash(hashValue, isSubFromV3, isNStringType, isVarcharType, true);
            }
        }

        // Only the low 64 bits of the hash are used, made non-negative.
        long signedHashValue = Math.abs(hashValue.longValue());
        long partNum = isSubPart && !super.isUseTemplate() ? super.getPartIdSubNamesMap().get(firstPartId).size() :
                this.getPartNum();

        // n is floor(log2(partNum)). The mask keeps the low n bits of the hash, and one further
        // bit can lift the id into the range from powN up to partNum.
        long n = (long) (Math.log(partNum) / Math.log(2.0));
        if (n > 64) {
            log.warn("Result is too big, n: {}, part_num): {}, hash: {}", n, partNum, signedHashValue);
            return null;
        }
        long powN = 1L << (int) n;
        long partId = signedHashValue & (powN - 1);
        // Example: partNum 6 gives n 2 and powN 4. Hash 13 (binary 1101) masks to 1, and since 1 +
        // 4 = 5 < 6 and bit 4 is set, the id is 5. Hash 7 masks to 3, and 3 + 4 = 7 is not below
        // 6, so the id stays 3.
        if (((partId + powN) < partNum) && ((signedHashValue & powN) == powN)) {
            partId += powN;
        }
        log.debug("table: {}, hash: {}, partNum: {}, partId( or part position for oceanbase 4.0.0.0): {}", this.getTableName(),
                hashValue, partNum, partId);
        // Unlike MySQL mode, no partSpace bits are added.
        return Math.abs(partId);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ObHashPartDesc [ ");
        sb.append("PartType: ").append(this.getPartFuncType());
        sb.append(", PartExpr: ").append(this.getPartExpr());
        sb.append(", PartNum: ").append(this.getPartNum());
        sb.append(", PartSpace: ").append(this.getPartSpace());
        sb.append(" ]");
        return sb.toString();
    }

    public boolean isOracleMode() {
        return oracleMode;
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
        // The list order must match the order of the values passed to the Oracle-mode calculation.
        this.partColumns = partColumns;
    }
}
