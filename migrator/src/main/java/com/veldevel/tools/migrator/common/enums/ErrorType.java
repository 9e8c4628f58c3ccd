/*
 * Lists the failure kinds a job can report. JobException returns UNKNOWN by default, and each
 * JobException subclass here overrides getErrorType to return one fixed constant from this list.
 * Three of them (job, statistic and task generator not found) share META_ENTRY_NOT_EXIST. The
 * constants without comments, such as CREATE_JOB_FAILED, are not returned by any exception class
 * in this package.
 */
package com.veldevel.tools.migrator.common.enums;

public enum ErrorType {
    /**
     * 成功执行没有任何错误
     */
    CLEAN,
    /**
     * SQL执行异常
     */
    SQL_EXCEPTION,
    /**
     * 作业或者任务在Meta中的记录不存在
     */
    META_ENTRY_NOT_EXIST,
    /**
     * 校验执行不匹配
     */
    CHECK_NOT_MATCH,
    /**
     * 校验表个数不一致
     */
    CHECK_TABLE_COUNT_NOT_MATCH,
    /**
     * 校验表行数不一致
     */
    CHECK_RECORD_COUNT_NOT_MATCH,
    /**
     * 校验主键不在目标库
     */
    CHECK_ROW_NOT_EXISTS_IN_TARGET,
    /**
     * 校验表列数不一致
     */
    CHECK_COLUMN_COUNT_NOT_MATCH,
    /**
     * 校验列不一致
     */
    CHECK_COLUMN_NOT_MATCH,
    /**
     * 任务生成器（Task Generator）初始化失败
     */
    TASK_GENERATOR_INIT_FAILED,
    /**
     *  任务生成器（Task Generator）执行过程中产生异常
     */
    TASK_GENERATOR_FAILED,
    /**
     * 作业运行时存在异常任务
     */
    TASK_ABNORMAL,

    /**
     * 父作业尚未执行完成
     */
    PARENT_JOB_NOT_FINISH,

    /**
     * 初始化作业时出现错误
     */
    JOB_INIT_FAILED,
    /**
     * 命令行参数非法,解析出错
     */
    COMMAND_PARAMETERS_INVALID,
    /**
     * 数据源初始化失败
     */
    DATA_SOURCE_INIT_FAILED,
    /**
     * 解析表结构时出错
     */
    TABLE_META_INIT_FAILED,
    /**
     * 初始化表分区器出错
     */
    TABLE_PARTITION_CALCULATOR_INIT_FAILED,
    /**
     * 拆分分区的batchsize无效
     */
    SUB_TABLE_INVALID_BATCH_SIZE,

    /**
     * 未预期的异常
     */
    UNEXPECTED_ERROR,

    /**
     * 非法的日期格式
     */
    INVALID_DATE_FORMAT,

    /**
     * 功能暂未支持
     */
    NOT_SUPPORT,
    /**
     * 非法的主键值
     */
    INVALID_PK_VALUE,

    CREATE_JOB_FAILED,

    INVALID_DATABASE_TYPE,

    INVALID_COMMAND_PARAMETER,

    /**
     * 输入参数非法
     */
    INVALID_PARAMETER,
    /**
     * 未知异常
     */
    UNKNOWN;
}
