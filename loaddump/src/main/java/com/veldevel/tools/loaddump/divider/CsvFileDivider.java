/*
 * Splits a CSV file into SubFile byte ranges and attaches the column header list to each range.
 * divideFile checks its inputs and collects the headers, either by parsing the file's header
 * record or from the configured header. A file that fits in one block becomes a single SubFile; a
 * larger file is cut at the split positions from the inherited divideInternal. A missing escape or
 * quote character is replaced by a sentinel so the base scan never matches it.
 */
package com.veldevel.tools.loaddump.divider;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.veldevel.tools.loaddump.common.enums.DataFormat;
import com.veldevel.tools.loaddump.common.model.SubFile;
import com.veldevel.tools.loaddump.parser.record.csv.CsvFormat;
import com.veldevel.tools.loaddump.parser.record.csv.CsvRecordParser;
import com.veldevel.tools.loaddump.resource.Resource;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.io.File;
import java.io.FileReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of file divider for csv files
 */
public class CsvFileDivider extends AbstractFileDivider {

    private static final Logger log = LoggerFactory.getLogger(CsvFileDivider.class);

    /**
     * A byte cast to char is either below 0x80 or at least 0xFF80, so this value never equals a
     * scanned byte, which turns off escape or quote handling in the base scan.
     */
    private static final char DISABLED = '\uFDD0';
    private final CsvFormat csvFormat;

    public CsvFileDivider(Resource resource, long blockSize, CsvFormat csvFormat) {
        // csvFormat must not be null here, because its escape and quote characters are read while
        // the super constructor is called.
        super(resource, blockSize, mapNullToDisabled(csvFormat.getEscapeCharacter()),
                mapNullToDisabled(csvFormat.getQuoteCharacter()));
        this.csvFormat = csvFormat;
    }

    @Override
    public List<SubFile> divideFile() throws Exception {
        Stopwatch stopwatch = Stopwatch.createStarted();
        String table = resource.getObjectName();
        String path = resource.getResourcePath();
        Preconditions.checkArgument(this.csvFormat != null,
                "CsvFormat is null. Table: %s", table);
        Preconditions.checkArgument(StringUtils.isNotEmpty(table), "Input table is null");
        Preconditions.checkArgument(StringUtils.isNotEmpty(path),
                "Input file path is null. Table: %s", table);
        Preconditions.checkArgument(blockSize >= 1, "Invalid block size: %s. Table: %s",
                blockSize, table);
        // When there is no header record to skip, the format must supply the column names itself.
        if (!csvFormat.getSkipHeaderRecord() && ArrayUtils.isEmpty(csvFormat.getHeader())) {
            throw new IllegalArgumentException("The header of CSVFormat is null");
        }

        List<String> headers = new ArrayList<>();
        if (csvFormat.getSkipHeaderRecord()) {
            // Opens a parser only to read the header names; try-with-resources closes it.
            try (CsvRecordParser parser = csvFormat.parse(new FileReader(path))) {
                headers.addAll(parser.getHeaderNames());
            }
        } else {
            headers.addAll(Lists.newArrayList(Objects.requireNonNull(csvFormat.getHeader())));
        }
        try (RandomAccessFile raf = new RandomAccessFile(new File(path), "r")) {
            long length = raf.length();
            // The check is inclusive, so a file of exactly blockSize bytes also becomes one
            // SubFile with index 0 spanning [0, length).
            if (length <= blockSize) {
                SubFile subFile = new SubFile(this.resource, 0, 0, length, DataFormat.CSV);
                subFile.setHeaders(headers);
                log.debug("File: \"{}\" has not been splitted. {} < {}", path,
                        length, blockSize);
                return Lists.newArrayList(subFile);
            }
        }

        // realPos has chunkNum + 1 entries, and the trailing entries equal the file length once
        // the real line breaks run out.
        long[] realPos = super.divideInternal();
        List<SubFile> subFiles = new ArrayList<>();
        for (int i = 1; i <= this.chunkNum; i++) {
            long start = realPos[i-1];
            long end = realPos[i];
            // Stops at the first empty range; for example, positions {0, 500, 1000, 1000} with
            // chunkNum 3 yield two SubFiles, with indices 1 and 2.
            if (start == end) {
                break;
            }
            SubFile subFile = new SubFile(this.resource, i, start, end, DataFormat.CSV);
            // Every split range shares the same header list, so later ranges can be parsed without
            // a header line.
            subFile.setHeaders(headers);
            subFiles.add(subFile);
        }
        log.info("File: \"{}\" has been splitted into {} copies. Elapsed: {}", path, subFiles.size(),
                stopwatch);
        return subFiles;
    }

    private static char mapNullToDisabled(Character c) {
        return c == null ? DISABLED : c;
    }
}
