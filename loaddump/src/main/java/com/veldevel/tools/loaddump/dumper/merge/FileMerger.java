package com.veldevel.tools.loaddump.dumper.merge;

import com.veldevel.tools.loaddump.dumper.writer.AbstractRollingFileWriterV2;

import java.io.IOException;
import java.util.List;
import java.util.function.Supplier;

import lombok.NonNull;

/**
 * 文件合并接口
 *
 */
public interface FileMerger extends AutoCloseable {

    /**
     * 执行合并操作
     *
     * @param toPathSupplier 目标文件地址生成器
     * @param fromPaths 待合并的文件地址
     * @throws IOException 合并过程中发生文件IO异常时抛出
     */
    void merge(@NonNull Supplier<String> toPathSupplier,
            @NonNull List<AbstractRollingFileWriterV2.FileMetaInfo> fromPaths) throws IOException;

    /**
     * 获取本轮合并的所有文件路径
     *
     * @return 文件名集合
     */
    List<String> getToPaths();

}
