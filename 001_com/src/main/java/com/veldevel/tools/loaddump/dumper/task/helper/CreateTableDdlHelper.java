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
        // For now the only rewrite done is removing the dynamic partition policy clause.
        return removeDynamicPartitionPolicy(ddl);
    }

    /**
     * Cuts from the keyword through the first ")" after it; if no ")" follows, the DDL comes back
     * unchanged. A ")" nested inside the clause would end the cut early.
     */
    private static String removeDynamicPartitionPolicy(String ddl) {
        final int i = ddl.indexOf("DYNAMIC_PARTITION_POLICY");

        if (i < 0) {
            return ddl;
        }

        String dong = ddl.substring(0, i);
        String xi = ddl.substring(i);
        final int destDongIndex = xi.indexOf(")");

        if (destDongIndex < 0) {
            return ddl;
        }

        xi = xi.substring(destDongIndex + 1);

        return dong + xi;
    }


}
