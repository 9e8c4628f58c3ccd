package com.veldevel.tools.loaddump.loader.divider;

import com.veldevel.tools.loaddump.common.thread.ExecutorTemplate;
import com.veldevel.tools.loaddump.resource.ResourceV2;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AbstractFlatFileDivider implements FileDivider {

    private static final Logger log = LoggerFactory.getLogger(AbstractFlatFileDivider.class);

    /**
     * 1 GiB still fits in an int, which matters because a memory-mapped region cannot exceed
     * Integer.MAX_VALUE bytes.
     */
    protected static final int MAX_CHUNK_SIZE = 1024 * 1024 * 1024;
    protected static final int BUFFER_SIZE_THRESHOLD = 4 * 1024 * 1024;

    protected char escape;
    protected char quoteChar;
    protected long blockSize;
    protected int chunkNum;
    protected Map<Integer, long[]> lineTermPosMap = new HashMap<>();
    protected Map<Integer, Long> quoteCharCntMap = new HashMap<>();

    public AbstractFlatFileDivider(long blockSize, char escape, char quoteChar) {
        this.escape = escape;
        this.quoteChar = quoteChar;
        this.blockSize = blockSize;
    }

    /**
     * Search for valid file split points
     *
     * @param resource Resource to be split
     * @return Split point offsets
     */
    protected long[] divideInternal(ResourceV2 resource) throws Exception {
        try (RandomAccessFile raf = new RandomAccessFile(new File(resource.getPath()), "r")) {
            // Generates the approximate split point based on the block size
            long[] rawPos = this.getRawPositions(raf);
            // The forward scan process, the main operation here is to calculate the number of quote characters
            // in each block and find the location offset of the row terminator
            this.forwardScan(resource, rawPos);
            // The back-to-zero process locates the actual row terminator based on the forward scan results
            return this.getRealPositions(resource, raf);
        }
    }

    /**
     * Check if it is end of line
     *
     * @param buffer buffer
     * @param index buffer current index
     * @return true if the byte at index is \r or \n
     */
    public boolean isEndOfLine(byte[] buffer, int index) {
        char current = (char) buffer[index];

        // The last byte of the buffer has no lookahead, so a \r there counts on its own.
        if (index < buffer.length - 1) {
            char next = (char) buffer[index + 1];

            // Treat \r\n as a single \n line terminator
            if (current == '\r' && next == '\n') {
                current = next;
            }
        }

        // Either byte alone counts as a terminator, so in a \r\n pair the \r and the \n each match
        // and the later match wins.
        return current == '\r' || current == '\n';
    }

    /**
     * Generate rough file split points
     *
     * @param raf file handle
     * @return approximate split positions
     * @throws IOException read failed
     */
    private long[] getRawPositions(RandomAccessFile raf) throws IOException {
        long length = raf.length();
        chunkNum = getChunkNum(length);
        // The array has chunkNum + 1 slots, holding the start offset plus the end of each chunk;
        // any slot left unfilled stays 0.
        long[] rawPos = new long[chunkNum + 1];

        int index = 1;
        long startPos = 0, nextPos = 0;
        while (true) {
            nextPos = startPos + blockSize;
            // The last chunk always ends at the file length.
            if (index == chunkNum) {
                rawPos[index] = length;
                break;
            } else if (nextPos >= length) {
                break;
            }
            // Seeking to nextPos - 1 and reading one byte leaves the file pointer at nextPos, so
            // currPos is the offset just past the byte read.
            raf.seek(nextPos - 1);
            int ch = -1;
            while ((ch = raf.read()) != -1) {
                // filepointer begin from one but pos begin from zero
                long currPos = raf.getFilePointer();
                if (currPos == rawPos[index - 1]) {
                    // If the current block is nested with the previous block, end the current search
                    rawPos[index++] = currPos;
                    startPos = nextPos;
                    break;
                } else {
                    if (ch != escape || escape == '\ufffe') {
                        rawPos[index++] = currPos;
                        startPos = currPos;
                        break;
                    } else {
                        if (currPos > rawPos[index - 1]) {
                            // When the byte is the escape character, step back one byte and retry,
                            // so a split never lands directly after an escape.
                            raf.seek(currPos - 2);
                        }
                    }
                }
            }
            if (ch == -1) {
                break;
            }
        }
        return rawPos;
    }

    /**
     * Forward scan to count quote chars and find candidate line terminator positions.
     *
     * @param resource resource to be scanned
     * @param rawPos approximate split positions
     */
    private void forwardScan(ResourceV2 resource, long[] rawPos) {
        ExecutorTemplate<SubPartParam> template =
                new ExecutorTemplate<>("file-forward-scan-", Runtime.getRuntime().availableProcessors());
        // One scan task per raw block; each result is keyed by its block index, so result order
        // does not matter.
        for (int i = 0; i < (rawPos.length - 1); i++) {
            long startPos = rawPos[i];
            long endPos = rawPos[i + 1];
            int index = i; // Used to finally distinguish the location of part calculation split point

            // Submit scan tasks per block
            template.submit(() -> {
                try (RandomAccessFile raf = new RandomAccessFile(new File(resource.getPath()), "r")) {
                    MappedByteBuffer mbb = null;
                    try (FileChannel fc = raf.getChannel()) {
                        mbb = fc.map(FileChannel.MapMode.READ_ONLY, startPos, (endPos - startPos));
                        return this.partScan(mbb, startPos, index);
                    } finally {
                        if (mbb != null) {
                            // clear() resets only the position and limit; it does not unmap the
                            // region.
                            mbb.clear();
                        }
                    }
                }
            });
        }
        for (SubPartParam sub : template.waitForResult()) {
            quoteCharCntMap.put(sub.getIndex(), sub.getQuoteNum());
            lineTermPosMap.put(sub.getIndex(), sub.getLineTerms());
        }
    }

    /**
     * Block scan
     *
     * @param mbb Mapped buffer
     * @param startPos Block start position
     * @param index Chunk index
     * @return quote numbers and line terminator position
     * @throws Exception scan error
     */
    private SubPartParam partScan(MappedByteBuffer mbb, long startPos, int index) throws Exception {
        boolean escapeState = false;
        long quoteNum = 0;
        // Slot 0 keeps the last terminator seen after an even number of quotes in this block and
        // slot 1 the last one after an odd number; 0 means none was found. A terminator truly at
        // offset 0 is indistinguishable from none.
        long[] lineTerms = new long[2];

        int mbbLimit = mbb.limit();
        char ch = 0;
        int initialSize = Math.min(mbbLimit, BUFFER_SIZE_THRESHOLD);
        byte[] buffer = new byte[initialSize];

        int offset = 0;
        while (offset < mbbLimit) {
            mbb.get(buffer);
            for (int i = 0; i < buffer.length; i++) {
                // The byte after an escape is skipped entirely, so an escaped quote or newline is
                // neither counted nor treated as a terminator.
                if (escapeState) {
                    escapeState = false;
                    continue;
                }
                ch = (char) buffer[i];
                if (ch == escape && escape != '\ufffe') {
                    escapeState = true;
                    continue;
                } else if ((ch == quoteChar) && (quoteChar != '\ufffe')) {
                    quoteNum++;
                }

                if (isEndOfLine(buffer, i)) {
                    long pos = startPos + offset + i;
                    if ((quoteNum & 1L) == 0) {
                        lineTerms[0] = pos;
                    } else {
                        lineTerms[1] = pos;
                    }
                }
            }
            offset += buffer.length;
            mbb.position(offset);
            // Shrink the buffer for the last partial read
            if ((mbb.limit() - offset) < buffer.length && (mbbLimit - offset) > 0) {
                buffer = new byte[mbbLimit - offset];
            }
        }
        return new SubPartParam(index, quoteNum, lineTerms);
    }

    /**
     * Find the actual line terminator
     *
     * @param resource resource to be scanned
     * @param raf file handle
     * @return sub file split positions
     * @throws IOException scan failed
     */
    private long[] getRealPositions(ResourceV2 resource, RandomAccessFile raf) throws IOException {
        long length = raf.length();
        long[] posArr = new long[chunkNum + 1]; // split positions of the chunks
        posArr[0] = 0;

        // Loop through each block to confirm the actual split point position based on the forward scan result
        int index = 1;
        long totalQuoteChar = 0;
        for (int i = 0; i < chunkNum; i++) {
            // Next line terminator position
            long lineTermPos = 0;
            // If the number of preceding quotes is even, take the even quote terminator position
            if (((totalQuoteChar & 1L) == 0) && (lineTermPosMap.get(i)[0] != 0)) {
                lineTermPos = lineTermPosMap.get(i)[0];
            } else if (((totalQuoteChar & 1L) == 1) && (lineTermPosMap.get(i)[1] != 0)) {
                // If the number of quotes is odd, take an odd quote terminator position
                lineTermPos = lineTermPosMap.get(i)[1];
            }
            if (lineTermPos != 0) {
                // The split falls just after the terminator byte, capped at the file length.
                long splitPos = Math.min((lineTermPos + 1), length);
                splitPos = normalizeCrLfBoundary(raf, splitPos, length);
                // Only strictly increasing positions are kept, so no empty or backward chunk is
                // produced.
                if (splitPos > posArr[index - 1]) {
                    posArr[index++] = splitPos;
                }
            }
            totalQuoteChar = totalQuoteChar + quoteCharCntMap.get(i);
        }

        // Positions not found are filled with the file length
        for (int j = index; j <= chunkNum; j++) {
            posArr[j] = length;
        }

        // The end position of the last file is the length of the file
        posArr[chunkNum] = length;

        // posArr[chunkNum] was just set to length, so this difference is always 0 and the warning
        // never fires.
        long ignoreBytes = length - posArr[posArr.length - 1];
        if (ignoreBytes > 0) {
            log.warn("File {} splitting error, remaining {} bytes are skipped, please check the file content and "
                    + "settings. If it is a csv file, please check whether the --column-delimiter setting "
                    + "matches the file content", resource.getPath(), ignoreBytes);
        }
        return posArr;
    }

    private long normalizeCrLfBoundary(RandomAccessFile raf, long splitPos, long length) throws IOException {
        // Split positions at 0 or at the end of the file need no adjustment.
        if (splitPos <= 0 || splitPos >= length) {
            return splitPos;
        }
        raf.seek(splitPos - 1);
        int previous = raf.read();
        int current = raf.read();
        // Do not split between \r and \n
        if (previous == '\r' && current == '\n') {
            return splitPos + 1;
        }
        return splitPos;
    }

    /**
     * Calculate the number of trunks
     *
     * @param length file size
     * @return the number of chunks
     */
    private int getChunkNum(long length) {
        if (blockSize > MAX_CHUNK_SIZE) {
            // Max 1GB
            blockSize = MAX_CHUNK_SIZE;
        }
        // Ceiling division, for example a 10 MiB file with 4 MiB blocks gives 3 chunks. Capping
        // blockSize here also changes the field for later use.
        int chunkNum = (int) (length / blockSize);
        if (length % blockSize != 0L) {
            chunkNum++;
        }
        return chunkNum;
    }

    static class SubPartParam {
        private long[] lineTerms;
        private int index;
        private long quoteNum;

        SubPartParam(int index, long quoteNum, long[] lineTerms) {
            this.index = index;
            this.quoteNum = quoteNum;
            this.lineTerms = lineTerms;
        }

        public void setLineTerms(long[] lineTerms) {
            this.lineTerms = lineTerms;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public void setQuoteNum(long quoteNum) {
            this.quoteNum = quoteNum;
        }

        public long[] getLineTerms() {
            return lineTerms;
        }

        public int getIndex() {
            return index;
        }

        public long getQuoteNum() {
            return quoteNum;
        }
    }
}
