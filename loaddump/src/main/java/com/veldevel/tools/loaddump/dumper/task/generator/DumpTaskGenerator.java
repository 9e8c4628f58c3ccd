package com.veldevel.tools.loaddump.dumper.task.generator;

import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.dumper.task.AbstractDumpTask;

import java.util.List;
import java.util.Set;

import lombok.NonNull;

/**
 * {@link AbstractDumpTask} 生成器接口
 *
 */
public interface DumpTaskGenerator<T extends AbstractDumpTask> {

    /**
     * 生成任务
     * 
     * @param targetObjType 目标对象类型, 例如 {@link ObjectType#TABLE}
     * @param targetObjNames 目标对象名称列表
     */
    List<T> generateDumpTasks(@NonNull ObjectType targetObjType, @NonNull Set<String> targetObjNames) throws Exception;

}
