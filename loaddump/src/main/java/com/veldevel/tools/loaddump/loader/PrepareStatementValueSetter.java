package com.veldevel.tools.loaddump.loader;

import java.sql.PreparedStatement;

/**
 * 设置PreparedStatement参数的接口
 */
public interface PrepareStatementValueSetter {

    /**
     * 设置参数，并返回最终类型
     *
     * @param val    对应的值
     * @param rawSqlType The original SQL type
     * @param ps  预编译对象
     * @return 最终设置的类型
     */
    int setObject(Object val, int rawSqlType, PreparedStatement ps) throws Exception;
}
