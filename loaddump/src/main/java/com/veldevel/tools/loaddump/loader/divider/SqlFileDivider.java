/*
 * Splits a SQL data file into byte ranges that loader workers can read separately. build picks the
 * escape character from the server mode. divideFile returns the whole file as one range when it
 * fits in one block; otherwise it takes boundary offsets from the parent's divideInternal and
 * turns each consecutive pair into a numbered SubFile tagged as SQL.
 */
package com.veldevel.tools.loaddump.loader.divider;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.veldevel.tools.loaddump.common.constants.Constants;
import com.veldevel.tools.loaddump.common.enums.DataFormat;
import com.veldevel.tools.loaddump.common.enums.ServerMode;
import com.veldevel.tools.loaddump.common.model.SubFile;
import com.veldevel.tools.loaddump.resource.ResourceV2;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlFileDivider extends AbstractFlatFileDivider {

    private static final Logger log = LoggerFactory.getLogger(SqlFileDivider.class);

    public SqlFileDivider(long blockSize, char escape, char quoteChar) {
        super(blockSize, escape, quoteChar);
    }

    /**
     * Both modes quote with a single quote. Outside Oracle mode a backslash is the escape, while
     * Oracle mode passes a different character in the escape slot, so backslash is not the escape
     * there.
     */
    public static SqlFileDivider build(long blockSize, ServerMode serverMode) {
        if (serverMode == ServerMode.ORACLE) {
            // oracle 模式下不使用转义字符
            return new SqlFileDivider(blockSize, '\ufffe', Constants.CsvConsts.SINGLE_QUOTE_CHAR);
        }

        return new SqlFileDivider(blockSize, '\\', Constants.CsvConsts.SINGLE_QUOTE_CHAR);
    }

    @Override
    public List<SubFile> divideFile(@NonNull ResourceV2 resource) throws Exception {
        Stopwatch stopwatch = Stopwatch.createStarted();
        String table = resource.getObjectName();
        String path = resource.getPath();
        Preconditions.checkArgument(StringUtils.isNotEmpty(table), "Input table is null");
        Preconditions.checkArgument(StringUtils.isNotEmpty(path), "Input file path is null. Table: %s", table);
        Preconditions.checkArgument(blockSize >= 1L, "Invalid block size: %s. Table: %s", blockSize,
                table);

        // The file is opened only to read its length and is closed before splitting starts. A file
        // no larger than one block, e.g. 10 MB with a 64 MB block size, comes back as a single
        // SubFile with index 0 covering offsets 0 to its length.
        try (RandomAccessFile raf = new RandomAccessFile(new File(path), "r")) {
            long length = raf.length();
            if (length <= blockSize) { // 不需要拆分文件
                return Lists.newArrayList(new SubFile(resource, 0, 0, length, DataFormat.SQL));
            }
        }

        long[] realPos = divideInternal(resource);

        List<SubFile> subFiles = new ArrayList<>();
        // realPos is read at indices 0 to chunkNum; chunk i spans realPos[i-1] to realPos[i] and
        // gets index i, starting at 1. The first empty range ends the loop, so any chunks after it
        // are dropped.
        for (int i = 1; i <= chunkNum; i++) {
            long start = realPos[i - 1];
            long end = realPos[i];
            if (start == end) {
                break;
            }

            SubFile subFile = new SubFile(resource, i, start, end, DataFormat.SQL);
            subFiles.add(subFile);
        }

        log.info("File: \"{}\" has been splitted into {} copies. Elapsed: {}", path, subFiles.size(), stopwatch);
        return subFiles;
    }
}
