/*
 * Splits a CSV resource into SubFile chunks at line ends, using the base class's quote-parity scan
 * so that no split falls inside a quoted field. Headers are collected once, either parsed from the
 * file's header record or taken from the format's configured header, and the same list is attached
 * to every chunk. A file no larger than blockSize becomes a single chunk with index 0.
 */
package com.veldevel.tools.loaddump.loader.divider;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.veldevel.tools.loaddump.common.enums.DataFormat;
import com.veldevel.tools.loaddump.common.model.SubFile;
import com.veldevel.tools.loaddump.parser.record.csv.CsvFormat;
import com.veldevel.tools.loaddump.parser.record.csv.CsvLexer;
import com.veldevel.tools.loaddump.parser.record.csv.CsvRecordParser;
import com.veldevel.tools.loaddump.resource.ResourceV2;

import java.io.File;
import java.io.FileReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CsvFileDivider extends AbstractFlatFileDivider {

    private static final Logger log = LoggerFactory.getLogger(CsvFileDivider.class);

    private final CsvFormat csvFormat;

    /**
     * The escape and quote characters go through mapNullToDisabled because the base scan compares
     * them as plain chars and cannot hold null.
     */
    public CsvFileDivider(long blockSize, CsvFormat csvFormat) {
        // Quote parity during splitting is counted on the CSV quote character.
        super(blockSize, CsvLexer.mapNullToDisabled(csvFormat.getEscapeCharacter()),
                CsvLexer.mapNullToDisabled(csvFormat.getQuoteCharacter()));
        this.csvFormat = csvFormat;
    }

    @Override
    public List<SubFile> divideFile(@NonNull ResourceV2 resource) throws Exception {
        Stopwatch stopwatch = Stopwatch.createStarted();
        String table = resource.getObjectName();
        String path = resource.getPath();

        Preconditions.checkArgument(csvFormat != null, "CsvFormat is null. Table: %s", table);
        Preconditions.checkArgument(StringUtils.isNotEmpty(table), "Input table is null");
        Preconditions.checkArgument(StringUtils.isNotEmpty(path), "Input file path is null. Table: %s", table);
        // A block size of at least 1 keeps the base class's chunk-count division from dividing by
        // zero.
        Preconditions.checkArgument(blockSize >= 1, "Invalid block size: %s. Table: %s", blockSize, table);

        List<String> headers = new ArrayList<>();
        // When the header record is skipped, a parser is opened over the whole file only to read
        // the header names, then closed.
        if (csvFormat.getSkipHeaderRecord()) {
            try (CsvRecordParser parser = csvFormat.parse(new FileReader(path))) {
                headers.addAll(parser.getHeaderNames());
            }
        } else {
            String[] metaHeader = csvFormat.getHeader();
            if (metaHeader != null) {
                headers.addAll(Lists.newArrayList(metaHeader));
            }
        }

        // If file size <= block size, no need to split
        try (RandomAccessFile raf = new RandomAccessFile(new File(path), "r")) {
            long length = raf.length();
            // A file exactly blockSize long is also kept whole.
            if (length <= blockSize) {
                SubFile subFile = new SubFile(resource, 0, 0, length, DataFormat.CSV);
                subFile.setHeaders(headers);
                if (log.isDebugEnabled()) {
                    log.debug("File: \"{}\" has not been split. {} < {}", path, length, blockSize);
                }
                return Lists.newArrayList(subFile);
            }
        }

        // Need to split by block size
        long[] realPos = divideInternal(resource);

        List<SubFile> subFiles = new ArrayList<>();
        // Chunks are numbered from 1, and the loop stops at the first empty range because unfound
        // split points are filled with the file length. For example, positions [0, 500, 1000,
        // 1000] yield two chunks.
        for (int i = 1; i <= chunkNum; i++) {
            long start = realPos[i - 1];
            long end = realPos[i];
            if (start == end) {
                break;
            }
            SubFile subFile = new SubFile(resource, i, start, end, DataFormat.CSV);
            subFile.setHeaders(headers);
            subFiles.add(subFile);
        }
        log.info("File: \"{}\" has been split into {} chunks. Elapsed: {}", path, subFiles.size(), stopwatch);
        return subFiles;
    }
}
