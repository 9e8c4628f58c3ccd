package com.veldevel.tools.loaddump.dumper;

import com.veldevel.tools.loaddump.common.TaskContext;

/**
 * 核心 Dump 处理类
 */
public interface IDumper {

    /**
     * 进行 dump 任务的准备工作.
     *
     * @return Dumper
     * @throws Exception 异常
     */
    IDumper prepare() throws Exception;

    /**
     * 异步提交 schema dump 任务
     *
     * @return 任务上下文
     * @throws Exception 异常
     */
    TaskContext dumpSchemaAsync() throws Exception;

    /**
     * 异步提交 data dump 任务
     *
     * @return 任务上下文
     * @throws Exception 异常
     */
    TaskContext dumpRecordAsync() throws Exception;

}
