package com.veldevel.tools.migrator.common.enums;

/**
 * Kinds of job the migrator can run on a table.
 */
public enum JobType {
    // 迁移
    MIGRATE,
    // 校验
    CHECK,
    // 清理
    DELETE,
    // 快速删除
    QUICK_DELETE,
    // 回滚
    ROLLBACK;
}
