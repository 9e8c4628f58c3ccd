package com.veldevel.tools.loaddump.divider;

import com.veldevel.tools.loaddump.common.constants.Constants;
import com.veldevel.tools.loaddump.common.model.SubFile;
import com.veldevel.tools.loaddump.common.thread.ExecutorTemplate;
import com.veldevel.tools.loaddump.resource.Resource;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Splits a file into byte ranges that each end at a line terminator outside quotes, so the ranges
 * can be parsed in parallel. Raw boundaries about blockSize apart are scanned in parallel. Each
 * boundary is then moved back to the last terminator whose quote state is known from the quote
 * counts of all earlier chunks.
 */
public abstract class AbstractFileDivider {

    /**
     * Upper bound for blockSize: getChunkNum lowers a larger blockSize to 1 GiB. Each chunk is
     * mapped with a single FileChannel.map call, whose size cannot exceed Integer.MAX_VALUE.
     */
    protected static final int MAX_CHUNK_SIZE = 1 << 30;
    // used as buffer size when traversing chars in chunk
    protected static final int BUFFER_SIZE_THRESHOLD = 4 << 20;
    protected Resource resource;
    protected char escape;
    protected char quoteChar;
    protected long blockSize;
    protected int chunkNum;
    // line term pos in each chunk: key -> index, value -> ([0] -> outside quote, [1] -> inside quote)
    protected Map<Integer, long[]> lineTermPosMap = new HashMap<>();
    // quote char num in each chunk
    protected Map<Integer, Long> quoteCharCntMap = new HashMap<>();

    public AbstractFileDivider(Resource resource, long blockSize) {
        this(resource, blockSize, '\\', Constants.CsvConsts.SINGLE_QUOTE_CHAR);
    }

    public AbstractFileDivider(Resource resource, long blockSize, char escape, char quoteChar) {
        this.resource = resource;
        this.escape = escape;
        this.quoteChar = quoteChar;
        this.blockSize = blockSize;
    }

    public abstract List<SubFile> divideFile() throws Exception;

    /**
     * The order is required: getRawPositions sets chunkNum (and may lower blockSize), and
     * getRealPositions relies on that chunkNum.
     */
    protected long[] divideInternal() throws Exception {
        try (RandomAccessFile raf = new RandomAccessFile(new File(resource.getResourcePath()), "r")) {
            // 1. divide raw split positions by simply chunking target file
            long[] rawPos = getRawPositions(raf);
            // 2. forward scan
            forwardScan(rawPos);
            // 3. get real split positions
            return getRealPositions(raf.length());
        }
    }

    /**
     * @param buffer byte buffer
     * @param index position of current char
     * @return true if current char is end of line, given that '\r\n' will be replaced with '\n'
     */
    public boolean isEndOfLine(byte[] buffer, int index) {
        // Both '\r' and '\n' return true. For "\r\n" each byte counts, and the later '\n' ends up
        // as the recorded terminator. The last byte of a buffer is judged without lookahead.
        char current = (char) buffer[index];
        if (index < buffer.length - 1) {
            char next = (char) buffer[index + 1];
            if (current == '\r' && next == '\n') {
                current = next;
            }
        }
        return current == '\r' || current == '\n';
    }

    /**
     * divide file into raw chunks, line breaks inside quotes / escaped line breaks are taken
     * into consideration in forward scan process
     *
     * @param raf from which the chunks are generated
     * @return raw positions of chunks, with the first one being 0
     * @throws IOException when reading from given file fails
     */
    private long[] getRawPositions(RandomAccessFile raf) throws IOException {
        long length = raf.length();
        // getChunkNum may lower blockSize before the loop below reads it.
        this.chunkNum = getChunkNum(length);
        long[] rawPos = new long[chunkNum + 1];

        rawPos[0] = 0;
        int index = 1;
        long startPos = 0, nextPos = 0;
        while (true) {
            nextPos = startPos + blockSize;
            // The last boundary is always the file length, so the last chunk takes whatever
            // remains and can be longer than blockSize.
            if (index == chunkNum) {
                rawPos[index] = length;
                break;
            }
            if (nextPos >= length) {
                for (; index <= chunkNum; index++) {
                    rawPos[index] = length;
                }
                break;
            }
            // Walks backward from nextPos - 1 over escape chars so a chunk does not end on an
            // escape, since partScan starts every chunk outside escape state. For example, with
            // blockSize 100, bytes 98 and 99 escapes and byte 97 not, the boundary is 98.
            raf.seek(nextPos - 1);
            int ch = -1;
            while ((ch = raf.read()) != -1) {
                long currPos = raf.getFilePointer();
                if (currPos == rawPos[index - 1]) {
                    rawPos[index++] = currPos;
                    startPos = nextPos;
                    break;
                } else if (ch != escape) {
                    rawPos[index++] = currPos;
                    startPos = currPos;
                    break;
                } else {
                    // escape char: step back to the previous char and retry
                    if (currPos > rawPos[index - 1]) {
                        raf.seek(currPos - 2);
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
     * calculate the number of quoteChar and the position of valid line break in each block
     *
     * @param rawPos split points of each raw block
     */
    private void forwardScan(long[] rawPos) {
        // Chunks are scanned in parallel, each with its own file handle and mapping. Results are
        // stored by chunk index, so completion order does not matter.
        ExecutorTemplate<SubPartParam> template =
                new ExecutorTemplate<>("file-forward-scan-", Runtime.getRuntime().availableProcessors());
        for (int i = 0; i < rawPos.length - 1; i++) {
            long startPos = rawPos[i];
            long endPos = rawPos[i + 1];
            int index = i;

            // the scan result of each chunk is collected by the template
            template.submit(() -> {
                try (RandomAccessFile raf = new RandomAccessFile(new File(resource.getResourcePath()), "r")) {
                    MappedByteBuffer mbb = null;
                    try (FileChannel fc = raf.getChannel()) {
                        mbb = fc.map(FileChannel.MapMode.READ_ONLY, startPos, (endPos - startPos));
                        return partScan(mbb, startPos, index);
                    } finally {
                        if (mbb != null) {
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
     * traverse every char in byte buffer, record quoteCharCount and last line break position
     *
     * @param mbb ByteBuffer for random read
     * @param startPos start position in the source file
     * @param index index in the rawPos(or offsets) array
     * @return SubPartParam object consists of index, quoteCharCount, and line break position
     *         distinguished by quote status
     * @throws Exception
     */
    private SubPartParam partScan(MappedByteBuffer mbb, long startPos, int index) throws Exception {
        // Escape state carries across buffer refills within a chunk, but not from one chunk to the
        // next.
        boolean escapeState = false;
        long quoteNum = 0;
        // Both parities are kept because whether the chunk starts inside quotes is only known once
        // earlier chunks are summed. [0] is the last terminator after an even count of quotes in
        // this chunk, [1] after an odd count, and 0 means none.
        long[] lineTerms = new long[2];

        int mbbLimit = mbb.limit();
        char ch = 0;
        int initialSize = Math.min(mbbLimit, BUFFER_SIZE_THRESHOLD);
        byte[] buffer = new byte[initialSize];

        int offset = 0;
        while (offset < mbbLimit) {
            mbb.get(buffer);
            for (int i = 0; i < buffer.length; i++) {
                if (escapeState) {
                    escapeState = false;
                    continue;
                }
                ch = (char) buffer[i];
                if (ch == escape) {
                    escapeState = true;
                    continue;
                }
                if (ch == quoteChar) {
                    quoteNum++;
                }

                if (isEndOfLine(buffer, i)) {
                    // Absolute file offset of the terminator byte itself; this becomes the split
                    // point.
                    long pos = startPos + offset + i;
                    if ((quoteNum & 1) == 0) {
                        lineTerms[0] = pos;
                    } else {
                        lineTerms[1] = pos;
                    }
                }
            }
            offset += buffer.length;
            mbb.position(offset);
            // shrink the buffer so the last read does not exceed the remaining bytes
            if (mbb.limit() - offset < buffer.length && mbbLimit - offset > 0) {
                buffer = new byte[mbbLimit - offset];
            }
        }
        return new SubPartParam(index, quoteNum, lineTerms);
    }

    private long[] getRealPositions(long length) {
        long[] posArr = new long[chunkNum + 1];
        posArr[0] = 0;
        int index = 1;
        long totalQuoteChar = 0;
        // The last chunk needs no split of its own. A chunk without a fitting terminator (0) adds
        // no split, and its bytes join the next range. For example, if chunk 0 holds 3 quotes,
        // chunk 1 starts inside a quote, so its [1] entry is the one outside quotes.
        for (int i = 0; i < chunkNum - 1; i++) {
            if ((totalQuoteChar & 1) == 0 && lineTermPosMap.get(i)[0] != 0) {
                posArr[index++] = lineTermPosMap.get(i)[0];
            } else if ((totalQuoteChar & 1) == 1 && lineTermPosMap.get(i)[1] != 0) {
                posArr[index++] = lineTermPosMap.get(i)[1];
            }
            totalQuoteChar += quoteCharCntMap.get(i);
        }
        // Unused slots take the length, leaving empty trailing ranges for callers to skip.
        for (int j = index; j <= chunkNum; j++) {
            posArr[j] = length;
        }
        return posArr;
    }

    private int getChunkNum(long length) {
        if (blockSize > MAX_CHUNK_SIZE) {
            blockSize = MAX_CHUNK_SIZE;
            // For example, length 250 with blockSize 100 gives 3 chunks. An exact multiple still
            // adds one, and that extra boundary collapses to the length.
            return (int) (length / MAX_CHUNK_SIZE + 1);
        }
        return (int) (length / blockSize + 1);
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

        public long[] getLineTerms() {
            return lineTerms;
        }

        public void setLineTerms(long[] lineTerms) {
            this.lineTerms = lineTerms;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public long getQuoteNum() {
            return quoteNum;
        }

        public void setQuoteNum(long quoteNum) {
            this.quoteNum = quoteNum;
        }
    }
}
