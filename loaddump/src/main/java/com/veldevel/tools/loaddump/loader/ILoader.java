package com.veldevel.tools.loaddump.loader;

import com.veldevel.tools.loaddump.common.TaskContext;

/**
 * 处理数据库导入逻辑的接口
 *
 */
public interface ILoader {

    /**
     * 准备导入数据库
     *
     * @return 导入对象加载器
     */
    ILoader prepare() throws Exception;

    /**
     * 根据建表语句文件，创建表结构
     */
    TaskContext loadSchemaAsync() throws Exception;

    /**
     * 根据待导入文件，将数据批量导入表中
     */
    TaskContext loadRecordAsync() throws Exception;
}
