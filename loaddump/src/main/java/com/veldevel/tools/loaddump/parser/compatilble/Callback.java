package com.veldevel.tools.loaddump.parser.compatilble;

/**
 *
 * PGDump/MyDump 文件转换为OB5 SQL 兼容的回调接口
 *
 */
public interface Callback {

    /**
     * Called once per statement; an exception thrown here propagates to the caller.
     */
    void call(SqlText sqlText) throws Exception;

}
