package com.veldevel.tools.loaddump.control.function;

/**
 * sql function 接口，其实现类是来描述 OBDUMP INPUT Section 中的 sql function <br>
 * 其用法： <br>
 * {@code sqlFuncName(sqlFuncArg0, sqlFuncArg1, ...)}
 *
 */
public interface SqlFunction {

    /**
     * 函数名
     *
     * @return 返回 sql function 真实的函数名
     */
    String getName();

    /**
     * 函数调用
     *
     * @param args 函数多参
     * @return 调用成功后返回新的字符串
     */
    String invoke(String... args);
}
