/*
 * Splits a SQL text file into SubFile byte ranges using the base class's quote-aware line-break
 * scan, with the base's default backslash escape and quote character. A file that fits in one
 * block returns a single SubFile with index 0. A larger file gets one SubFile for each non-empty
 * range, numbered from 1.
 */
package com.veldevel.tools.loaddump.divider;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.veldevel.tools.loaddump.common.enums.DataFormat;
import com.veldevel.tools.loaddump.common.model.SubFile;
import com.veldevel.tools.loaddump.resource.Resource;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of file divider for sql files
 */
public class SqlFileDivider extends AbstractFileDivider {

    private static final Logger log = LoggerFactory.getLogger(SqlFileDivider.class);

    public SqlFileDivider(Resource resource, long blockSize) {
        super(resource, blockSize);
    }

    @Override
    public List<SubFile> divideFile() throws Exception {
        Stopwatch stopwatch = Stopwatch.createStarted();
        String table = resource.getObjectName();
        String path = resource.getResourcePath();
        Preconditions.checkArgument(StringUtils.isNotEmpty(table), "Input table is null");
        Preconditions.checkArgument(StringUtils.isNotEmpty(path),
                "Input file path is null. Table: %s", table);
        Preconditions.checkArgument(blockSize >= 1, "Invalid block size: %s. Table: %s",
                blockSize, table);

        try (RandomAccessFile raf = new RandomAccessFile(new File(path), "r")) {
            long length = raf.length();
            // The check is inclusive, so a file of exactly blockSize bytes is not split.
            if (length <= blockSize) {
                return Lists.newArrayList(new SubFile(this.resource, 0, 0, length, DataFormat.SQL));
            }
        }

        long[] realPos = super.divideInternal();
        List<SubFile> subFiles = new ArrayList<>();
        // Stops at the first empty range, since getRealPositions fills every slot after the last
        // real break with the file length.
        for (int i = 1; i <= this.chunkNum; i++) {
            long start = realPos[i - 1];
            long end = realPos[i];
            if (start == end) {
                break;
            }
            subFiles.add(new SubFile(this.resource, i, start, end, DataFormat.SQL));
        }
        log.info("File: \"{}\" has been splitted into {} copies. Elapsed: {}", path, subFiles.size(),
                stopwatch);
        return subFiles;
    }
}
