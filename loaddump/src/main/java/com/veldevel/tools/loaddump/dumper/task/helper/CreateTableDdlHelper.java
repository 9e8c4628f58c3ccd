/*
 * Strips the first DYNAMIC_PARTITION_POLICY clause from a CREATE TABLE DDL, removing text from the
 * keyword through the first ')' after it.
 */
package com.veldevel.tools.loaddump.dumper.task.helper;

import lombok.NonNull;

/**
 * 除去语法不支持的特殊字符
 *
 */
public class CreateTableDdlHelper {

    /**
     * 去除特殊字符
     *
     * @param ddl create table ddl from oceanbase
     * @return without unsupported grammar ddl
     */
    public static String removeUnRecognizedLiteral(@NonNull String ddl) {
        return removeDynamicPartitionPolicy(ddl);
    }

    private static String removeDynamicPartitionPolicy(String ddl) {
        final int i = ddl.indexOf("DYNAMIC_PARTITION_POLICY");

        if (i < 0) {
            return ddl;
        }

        String head = ddl.substring(0, i);
        String tail = ddl.substring(i);
        final int closeIndex = tail.indexOf(")");

        if (closeIndex < 0) {
            return ddl;
        }

        // E.g. 'T (A INT) DYNAMIC_PARTITION_POLICY(X=1) PARTITION' becomes 'T (A INT)  PARTITION'.
        tail = tail.substring(closeIndex + 1);

        return head + tail;
    }


}
