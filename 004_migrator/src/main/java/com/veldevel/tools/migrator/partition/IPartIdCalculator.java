package com.veldevel.tools.migrator.partition;

/**
 * 计算分区id
 * @.notThreadSafe.
 */
public interface IPartIdCalculator {

    /**
     * A non-partitioned table has no key columns, so this returns false for every name there.
     */
    boolean isPartitionKeyColumn(String partitionKey);

    void addColumn(String columnName, Object value);

    /**
     *
     * @return 返回分区id, 若为非分区表，返回0
     */
    Long calculate();

    /**
     *
     * @param value 全列数据，如果某列不是分区键列，那么将值设置为null
     * @return 返回分区id
     */
    Long calculate(Object[] value);

    /**
     * 清空分区键
     */
    void clearColumns();
}
