/*
 * Helpers for a load/dump tool that handle path strings, check local files and directories, and
 * split input files into SubFile pieces for parallel loading. They also derive table names from
 * exported file names, format byte sizes and walk Hadoop FileSystem listings. SQL and CSV-safe
 * splitting go to divider classes, and ORC files are split into groups of stripes. Text and unsafe
 * CSV splitting open a RandomAccessFile, jump blockSize bytes ahead of each piece's start, then
 * read forward to the next line end. The line-end and escape helpers move that file's pointer, and
 * the split loops depend on where each helper leaves it.
 */
package com.veldevel.tools.loaddump.utils;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.veldevel.tools.loaddump.common.enums.DataFormat;
import com.veldevel.tools.loaddump.common.enums.ServerMode;
import com.veldevel.tools.loaddump.common.model.LoadParameter;
import com.veldevel.tools.loaddump.common.model.SubFile;
import com.veldevel.tools.loaddump.loader.divider.CsvFileDivider;
import com.veldevel.tools.loaddump.loader.divider.SqlFileDivider;
import com.veldevel.tools.loaddump.parser.record.csv.CsvFormat;
import com.veldevel.tools.loaddump.parser.record.csv.CsvLexer;
import com.veldevel.tools.loaddump.parser.record.csv.CsvRecordParser;
import com.veldevel.tools.loaddump.resource.ResourceV2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.orc.OrcFile;
import org.apache.orc.Reader;
import org.apache.orc.StripeInformation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FileUtils extends org.apache.commons.io.FileUtils {

    private static final Logger log = LoggerFactory.getLogger(FileUtils.class);

    /**
     * Returns the text after the last platform separator, e.g. "/data/t1.csv" gives "t1.csv".
     * Because the test is index > 0, a path whose only separator is at position 0 is returned
     * unchanged.
     */
    public static String getSimpleFileName(String filePath) {
        int index = filePath.lastIndexOf(File.separatorChar);
        return index > 0 ? filePath.substring(index + 1) : filePath;
    }

    /**
     * Drops the last extension of the simple name, e.g. "t1.0.csv" gives "t1.0". A name starting
     * with its only dot, such as ".cfg", is kept whole because index 0 fails the > 0 test.
     */
    public static String getFileNameWithoutSuffix(String filePath) {
        String fileName = getSimpleFileName(filePath);
        int index = fileName.lastIndexOf('.');
        return index > 0 ? fileName.substring(0, index) : fileName;
    }

    /**
     * Looks for the last dot anywhere in the full path rather than only in the file name, e.g.
     * "/d/t1.csv" gives "/d/t1".
     */
    public static String getFilePathWithoutSuffix(String filePath) {
        int index = filePath.lastIndexOf('.');
        return index > 0 ? filePath.substring(0, index) : filePath;
    }

    /**
     * Since index >= 0 is accepted, "/file" gives an empty string, while a path with no separator
     * is returned whole.
     */
    public static String getParentDirectoryName(String filePath) {
        int index = filePath.lastIndexOf(File.separatorChar);
        return index >= 0 ? filePath.substring(0, index) : filePath;
    }

    /**
     * Returns 0 for null, for a missing path, for something that is not a regular file, and when
     * opening or sizing fails (the failure is logged). A 0 result therefore does not tell an empty
     * file from an unreadable one.
     */
    public static long getSize(File file) {
        if (file == null || !file.exists() || !file.isFile()) {
            return 0;
        }
        try (FileInputStream fis = new FileInputStream(file); FileChannel fc = fis.getChannel()) {
            return fc.size();
        } catch (Exception e) {
            log.error("Get size failed: \"{}\". Error: {}", file.getAbsolutePath(), e);
        }
        return 0;
    }

    /**
     * check valid file
     */
    public static void checkValidFile(File file) {
        // The checks run in order, and the first failing one throws IllegalArgumentException with
        // its message.
        Preconditions.checkArgument(file.exists(), "File: \"%s\" is not exists", file.getAbsolutePath());
        Preconditions.checkArgument(!file.isHidden(), "File: \"%s\" is hidden", file.getAbsolutePath());
        Preconditions.checkArgument(file.canRead(), "File: \"%s\" cannot be read", file.getAbsolutePath());
        Preconditions.checkArgument(file.isFile(), "File: \"%s\" is not a file", file.getAbsolutePath());
    }

    /**
     * check valid directory
     */
    public static void checkValidDirectory(File dir) {
        Preconditions.checkArgument(dir.exists(), "Dir: \"%s\" is not exists", dir.getAbsolutePath());
        Preconditions.checkArgument(!dir.isHidden(), "Dir: \"%s\" is hidden", dir.getAbsolutePath());
        Preconditions.checkArgument(dir.canRead(), "Dir: \"%s\" cannot be read", dir.getAbsolutePath());
        Preconditions.checkArgument(dir.isDirectory(), "Dir: \"%s\" is not a directory", dir.getAbsolutePath());
    }

    /**
     * check valid path on local
     */
    public static void checkValidLocalPath(File file) {
        // Runs the same checks as checkValidFile but without the isFile test, so readable
        // directories also pass.
        Preconditions.checkArgument(file.exists(), "File: \"%s\" is not exists", file.getAbsolutePath());
        Preconditions.checkArgument(!file.isHidden(), "File: \"%s\" is hidden", file.getAbsolutePath());
        Preconditions.checkArgument(file.canRead(), "File: \"%s\" cannot be read", file.getAbsolutePath());
    }

    /**
     * 将传入的字符串拼接成系统目录
     */
    public static String toPath(String... args) {
        // At least one argument is required, and only the first is trimmed. Example: toPath("/a/",
        // "b", "/c/") gives "/a" then "/b" then "/c", so "/a/b/c".
        String parent = args[0].trim();
        // 如果第一个目录字符串以"/"或"\"结尾，并且不是唯一的目录，则去除该结尾字符
        if (parent.endsWith(File.separator) && args.length > 1) {
            parent = parent.substring(0, parent.length() - File.separator.length());
        }
        StringBuilder sb = new StringBuilder(128);
        sb.append(parent);
        for (int i = 1; i < args.length; i++) {
            String part = args[i];
            // 若当前目录不是以"/"或"\"开头，就加上
            if (!part.startsWith(File.separator)) {
                part = File.separator + part;
            }
            // 若当前目录以"/"或"\"开头并以其结尾，就去掉结尾字符
            else if (part.endsWith(File.separator)) {
                part = part.substring(0, part.length() - File.separator.length());
            }
            // A part without a leading separator keeps its trailing one, so "b/" is appended as
            // "/b/".
            sb.append(part);
        }
        return sb.toString();
    }

    public static List<SubFile> splitSqlFile(ResourceV2 resource, long blockSize, ServerMode serverMode) throws Exception {
        // All SQL splitting rules live in the divider built from the block size and server mode.
        return SqlFileDivider.build(blockSize, serverMode).divideFile(resource);
    }

    public static List<SubFile> splitCsvFileSafely(ResourceV2 resource, long blockSize, CsvFormat csvFormat) throws Exception {
        // The CsvFileDivider configured with the block size and CSV format decides where the
        // pieces end.
        return new CsvFileDivider(blockSize, csvFormat).divideFile(resource);
    }

    public static List<SubFile> splitOrcFile(ResourceV2 resource,
        LoadParameter parameter) throws IOException {
        // Uses the Hadoop configuration from the storage config, so the path can be on any file
        // system that configuration supports.
        OrcFile.ReaderOptions options = new OrcFile.ReaderOptions(
            parameter.getStorageConfig().getFsConf());
        try (Reader reader = OrcFile.createReader(
            new Path(resource.getPath()), options)) {
            // Stripe metadata is grouped by ListUtils.groupByCount using the thread count. Each
            // group becomes one SubFile, and the reader is closed once the list has been built.
            List<List<StripeInformation>> stripes = ListUtils.groupByCount(reader.getStripes(),
                parameter.getThreads(),
                ArrayList::new);
            // A lambda can only capture effectively final locals, so an AtomicInteger serves as
            // the counter. Pieces are numbered 0, 1, 2 in stream order.
            AtomicInteger counter = new AtomicInteger(0);
            return stripes.stream().map(i -> new SubFile(resource, counter.getAndIncrement(), i))
                .collect(Collectors.toList());
        }
    }


    /**
     * 将一个文件不安全地按照 blockSize 切分成多个文件输出
     *
     * @param resource 文件源
     * @param blockSize 分片文件大小
     * @param dataFormat 文件格式
     * @param skipHeader 是否需要跳过的文件的首行
     * @param skipFooter 是否需要跳过的文件的尾行
     * @param lineSeparator 行分隔符
     * @param escapeChar 转义字符，null 表示不需要考虑转义
     * @throws Exception
     */
    public static List<SubFile> splitTxtFileUnsafely(
        ResourceV2 resource,
        long blockSize,
        DataFormat dataFormat,
        boolean skipHeader,
        boolean skipFooter,
        String lineSeparator,
        Character escapeChar)
        throws Exception {
        // Arguments are checked before the file is opened, so bad input fails without any I/O.
        Preconditions.checkArgument(resource != null, "Input resource is null");
        String table = resource.getObjectName();
        String path = resource.getPath();
        Preconditions.checkArgument(StringUtils.isNotEmpty(table), "Input table is null");
        Preconditions.checkArgument(StringUtils.isNotEmpty(path), "Input file path is null. Table: " + table);
        Preconditions.checkArgument(blockSize >= 1, "Invalid block size: " + blockSize + ". Table: " + table);

        try (RandomAccessFile raf = new RandomAccessFile(new File(path), "r")) {
            long length = raf.length();
            // A file no larger than blockSize becomes one piece with index 0 covering [0, length)
            // and carries both the header and the footer flag. Split pieces are numbered from 1.
            if (length <= blockSize) {
                SubFile subFile = new SubFile(resource, 0, 0, length, dataFormat);
                subFile.setSkipHeader(skipHeader);
                subFile.setSkipFooter(skipFooter);
                return Lists.newArrayList(subFile);
            }

            List<SubFile> subFiles = new ArrayList<>();
            int index = 1;
            long startPos = 0;
            long nextPos = 0;
            int ch;
            do {
                // Once the next boundary reaches or passes the end of the file, the loop stops and
                // the remaining bytes form the tail piece.
                nextPos = startPos + blockSize;
                if (nextPos >= length) {
                    break;
                }
                // 跳转到一个文件大小的位置
                raf.seek(nextPos);
                // 循环一直到行尾，即读到行分隔符
                // 如果文件最后一行的数据不足blockSize，直接会将该行归入最后一个文件，不会产生一个新的文件
                // 流也自然会走到文件的尾部，所以不需要判断是否走到了文件的尾部
                ch = -1;
                while ((ch = raf.read()) != -1) {
                    // The helper reports a match with the pointer just past the whole separator,
                    // or restores the pointer to just after ch so scanning resumes there.
                    if (!isEndOfLineForCut(ch, raf, length, lineSeparator)) {
                        continue;
                    }
                    long currPos = raf.getFilePointer();
                    // Example with length 250, blockSize 100 and separator "\n" at offset 119: the
                    // seek to 100 reads forward to 119, currPos becomes 120, and the piece is [0,
                    // 120). The next seek to 220 finds no separator and reaches end of file, so
                    // the tail piece is [120, 250).
                    long lineSepStart = currPos - lineSeparator.length();
                    // 如果行分隔符被转义，需要跳过这一行
                    if (!isEscapedLineSeparator(raf, lineSepStart, escapeChar)) {
                        subFiles.add(new SubFile(resource, index++, startPos, currPos, dataFormat));
                        startPos = currPos;
                        break;
                    }
                    // 带转义的行，需要继续向后寻找跳到下一个行分隔符位置
                    raf.seek(currPos);
                }
                // 若最后一次读到了文件尾，则退出循环
            } while (ch != -1);
            if (startPos < length) {
                subFiles.add(new SubFile(resource, index++, startPos, length, dataFormat));
            }
            // Only the first piece skips the header and only the last skips the footer, so the
            // header and footer are each dropped once across all pieces.
            if (!subFiles.isEmpty()) {
                subFiles.get(0).setSkipHeader(skipHeader);
                subFiles.get(subFiles.size() - 1).setSkipFooter(skipFooter);
            }
            log.info("File: \"{}\" has been splitted into {} copies", path, subFiles.size());
            return subFiles;
        }
    }

    /**
     * 检查当前位置是否为被转义的行分隔符。
     *
     * @param raf RandomAccessFile对象
     * @param lineSepStart 行分隔符起始位置
     * @param escapeChar 转义字符（可以为null，表示未定义转义字符）
     * @return 如果当前位置为被转义的行分隔符，返回true，否则返回false
     * @throws IOException 如果读取文件时发生错误
     */
    static boolean isEscapedLineSeparator(
        RandomAccessFile raf,
        long lineSepStart,
        Character escapeChar)
        throws IOException {
        // With no escape character, or a separator at offset 0, there is nothing before the
        // separator that could escape it.
        if (escapeChar == null || lineSepStart <= 0) {
            return false;
        }
        long savedPos = raf.getFilePointer();
        try {
            int escapeCount = 0;
            // Walks backwards over consecutive escape bytes. For "x\\\n" the count is 1, so the
            // newline is escaped. For "x\\\\\n" the count is 2, which is an escaped backslash, so
            // the newline is a real line end.
            for (long probe = lineSepStart - 1; probe >= 0; probe--) {
                raf.seek(probe);
                int prev = raf.read();
                if (prev != escapeChar) {
                    break;
                }
                escapeCount++;
            }
            // 行分隔符前连续的转义字符为奇数个时，行分隔符被转义
            return (escapeCount & 1) == 1;
        } finally {
            // The pointer is restored in finally, so the caller's position is unchanged even if a
            // read fails.
            raf.seek(savedPos);
        }
    }

    /**
     * 将一个文件不安全地按照 blockSize 切分成多个文件输出
     *
     * @param resource CSV文件资源
     * @param blockSize 分片文件大小
     * @param csvFormat CSV格式
     * @throws Exception
     */
    public static List<SubFile> splitCsvFileUnsafely(ResourceV2 resource, long blockSize, CsvFormat csvFormat)
        throws Exception {
        Preconditions.checkArgument(resource != null, "Input resource is null");
        String table = resource.getObjectName();
        String path = resource.getPath();
        Preconditions.checkArgument(StringUtils.isNotEmpty(table), "Input table is null");
        Preconditions.checkArgument(csvFormat != null, "Input CsvFormat is null. Table: " + table);
        Preconditions.checkArgument(StringUtils.isNotEmpty(path), "Input file path is null. Table: " + table);
        Preconditions.checkArgument(blockSize >= 1, "Invalid block size: " + blockSize + ". Table: " + table);

        try (RandomAccessFile raf = new RandomAccessFile(new File(path), "r")) {
            List<String> headers = new ArrayList<>();
            // When the header record is skipped, a separate reader parses the file once to get the
            // header names. Otherwise the configured header is used if present, and if neither
            // applies the list stays empty.
            if (csvFormat.getSkipHeaderRecord()) {
                try (CsvRecordParser parser = csvFormat.parse(new FileReader(path))) {
                    headers.addAll(parser.getHeaderNames());
                }
            } else if (csvFormat.getHeader() != null) {
                headers.addAll(Lists.newArrayList(csvFormat.getHeader()));
            }

            long length = raf.length();
            // A file no larger than blockSize is one CSV piece with index 0. Every piece in either
            // branch receives the same headers list.
            if (length <= blockSize) {
                SubFile subFile = new SubFile(resource, 0, 0, length, DataFormat.CSV);
                subFile.setHeaders(headers);
                if (log.isDebugEnabled()) {
                    log.debug("File: \"{}\" has not been splitted. {} < {}", path, length, blockSize);
                }
                return Lists.newArrayList(subFile);
            }

            char escapeChar = CsvLexer.mapNullToDisabled(csvFormat.getEscapeCharacter());
            List<SubFile> subFiles = new ArrayList<>();
            int index = 1;
            long startPos = 0;
            long nextPos = 0;
            int ch;
            do {
                nextPos = startPos + blockSize;
                if (nextPos >= length) {
                    break;
                }
                // 跳转到一个文件大小的位置
                raf.seek(nextPos);
                // 循环一直到行尾，即读到换行符，注意回车符的处理
                // 如果文件最后一行的数据不足blockSize，直接会将该行归入最后一个文件，不会产生一个新的文件
                // 流也自然会走到文件的尾部，所以不需要判断是否走到了文件的尾部
                ch = -1;
                while ((ch = raf.read()) != -1) {
                    // For "\r\n" the helper rejects the '\r' and accepts the following '\n', so
                    // the cut lands after both bytes. A lone '\r' or '\n' is accepted directly.
                    if (!isEndOfLine(ch, raf, length)) {
                        continue;
                    }
                    long currPos = raf.getFilePointer();
                    // 往回退一个字符，重新读取刚读到的字符
                    raf.seek(currPos - 1);
                    if ((ch = raf.read()) == escapeChar && escapeChar != '\ufffe') {
                        // 如果存在转义字符，需要跳过这一行
                        raf.seek(currPos);
                        continue;
                    }
                    SubFile subFile = new SubFile(resource, index++, startPos, currPos, DataFormat.CSV);
                    subFile.setHeaders(headers);
                    subFiles.add(subFile);
                    startPos = currPos;
                    break;
                }
                // 若最后一次读到了文件尾，则退出循环
            } while (ch != -1);
            // Whatever remains after the last cut, including a short final line, becomes the last
            // piece, so pieces always cover the whole file without gaps.
            if (startPos < length) {
                SubFile subFile = new SubFile(resource, index++, startPos, length, DataFormat.CSV);
                subFile.setHeaders(headers);
                subFiles.add(subFile);
            }
            log.info("File: \"{}\" has been splitted into {} copies", path, subFiles.size());
            return subFiles;
        }
    }

    /**
     * Called after ch has been read, so the pointer sits on the next byte. A '\r' followed by '\n'
     * returns false with the pointer restored, so the '\n' is read next and reported as the line
     * end. At end of file there is no look-ahead, and a final '\r' counts as a line end.
     */
    static boolean isEndOfLine(int ch, RandomAccessFile raf, long length) throws Exception {
        long currPos = raf.getFilePointer();
        // 跳到下一个字节，准备检测换行符是否为一个 \r\n 两个字节的
        if (currPos < length) {
            raf.seek(currPos);
            if (ch == '\r' && raf.read() == '\n') {
                raf.seek(currPos);
                return false;
            }
            raf.seek(currPos);
        }
        return ch == '\r' || ch == '\n';
    }

    static boolean isEndOfLineForCut(int ch, RandomAccessFile raf, long length, String lineSplitter) throws Exception {
        // Bytes are compared with the separator's chars one at a time, so each separator char is
        // matched as a single byte.
        if (ch != lineSplitter.charAt(0)) {
            return false;
        }
        long currPos = raf.getFilePointer();
        // 逐个比对行分隔符剩余的字符，不匹配则回到原位置
        if (currPos < length) {
            for (int i = 1; i <= lineSplitter.length() - 1; i++) {
                char nextChar = (char) raf.read();
                if (lineSplitter.charAt(i) != nextChar) {
                    raf.seek(currPos);
                    return false;
                }
            }
            return true;
        }
        return false;
    }


    /**
     * 根据文件名获取表名，如果是以 . 开头的并不是数据文件，忽略。
     * 行过滤场景下文件名会带有 _ob_identical_ 片段，需要去掉。
     *
     * @param fileName 导出的文件名
     * @return 获取文件名对应的表名
     */
    public static String getTableName(String fileName) {
        // Names starting with a dot are not data files and yield null.
        if (StringUtils.isNotBlank(fileName) && fileName.startsWith(".")) {
            return null;
        }
        int dotCount = StringUtils.countMatches(fileName, '.');
        // A name with no dot yields null.
        if (dotCount <= 0) {
            return null;
        } else if (dotCount >= 4) {
            // With four or more dots the name is cut before the third dot from the end, e.g.
            // "db.t1.1.0.csv" gives "db.t1". With one to three dots it is cut at the first dot,
            // e.g. "t1.0.csv" gives "t1".
            int tempCount = 0;
            int endIndex;
            // 从后往前找到倒数第三个点，取其前面的子串
            for (endIndex = fileName.length() - 1; endIndex > 0; endIndex--) {
                if (fileName.charAt(endIndex) == '.') {
                    tempCount++;
                }
                if (tempCount == 3) {
                    break;
                }
            }
            fileName = fileName.substring(0, endIndex);
        } else {
            // 取第一个点之前的字符串
            fileName = fileName.substring(0, fileName.indexOf('.'));
        }
        // 处理行过滤带来的名称问题
        int identicalIndex = fileName.indexOf("_ob_identical_");
        // The marker is removed only when something precedes it, e.g. "t1_ob_identical_x" gives
        // "t1".
        if (identicalIndex > 0) {
            fileName = fileName.substring(0, identicalIndex);
        }
        return fileName;
    }

    public static boolean exists(String path) {
        path = path.trim();
        if (path.startsWith("file://")) {
            path = path.substring("file://".length());
        }
        return new File(path).exists();
    }

    /**
     * Decides from the string alone without touching the file system. Examples: "a/b.csv" is false
     * because of the alphanumeric extension, "a/b/" is true, "a/b.c-d" is false because the last
     * segment has a dot, and "data" is true.
     */
    public static boolean isLikelyDirectory(String input) {
        if (input.contains("\n") || input.contains("\r") || input.contains("\t")) {
            throw new IllegalArgumentException("Not a valid path");
        }
        if (input.matches(".*\\.[a-zA-Z0-9]+$")) {
            return false;
        }
        if (input.endsWith(File.separator)) {
            return true;
        }
        if (input.contains(File.separator)) {
            // The last segment is taken after the last '/' character, even though the separator
            // test above uses the platform separator.
            String lastSegment = input.substring(input.lastIndexOf("/") + 1);
            return !lastSegment.contains(".");
        }
        return true;
    }

    /**
     * Indexed by how many times the size was divided by 1024.
     */
    static final String[] STORAGE_CAPACITY_UNIT = {" B", " KB", " MB", " GB", " TB", " PB", " EB"};

    public static String byteCountToDisplaySize(double size) {
        int unitIndex = 0;
        // The loop divides while the size is strictly above 1024, so 1024 stays "1024.0 B" and
        // 1536 becomes "1.5 KB". Sizes needing a seventh division would index past the unit array
        // and throw.
        while (size > 1024) {
            size /= 1024;
            unitIndex++;
        }
        // Rounds half-up to two decimals and converts back to double, so trailing zeros are
        // dropped, e.g. "1.5 KB" rather than "1.50 KB".
        return new BigDecimal(size).setScale(2, RoundingMode.HALF_UP).doubleValue() + STORAGE_CAPACITY_UNIT[unitIndex];
    }

    public static Iterator<FileStatus> listFiles(final FileSystem fs, final Path f, boolean recursive)
        throws IOException {
        // Lazy depth-first iterator that yields only files. Directories are entered when recursive
        // is true and skipped otherwise.
        return new Iterator<FileStatus>() {
            private Stack<Iterator<FileStatus>> itors = new Stack<>();
            // The top-level listing runs when listFiles is called, so its IOException surfaces
            // there. Later listings happen inside hasNext.
            private Iterator<FileStatus> curItor = Arrays.stream(fs.listStatus(f)).iterator();
            // Holds one look-ahead file. It is filled by hasNext and cleared by next.
            private FileStatus curFile;

            @Override
            public boolean hasNext() {
                // Keeps consuming entries until a file is found, popping back to a parent
                // directory's iterator whenever the current one runs out.
                while (curFile == null) {
                    if (curItor.hasNext()) {
                        handleFileStat(curItor.next());
                    } else // current iterator consumed
                    {
                        if (itors.empty()) // no more parent iterator
                            return false;
                        curItor = itors.pop();
                    }
                }
                return true;
            }

            /**
             * Process the input stat. If it is a file, keep it as the current file. If it is a
             * directory, traverse the directory if recursive is true;
             *
             * @param stat input status
             */
            private void handleFileStat(FileStatus stat) {
                if (stat.isFile()) { // file
                    curFile = stat;
                } else if (recursive) { // directory
                    try {
                        FileStatus[] statusList = fs.listStatus(stat.getPath());
                        Iterator<FileStatus> newDirItor = Arrays.stream(statusList).iterator();
                        // The current iterator is saved before descending, so the remaining
                        // siblings are listed after the subdirectory is finished.
                        itors.push(curItor);
                        curItor = newDirItor;
                    } catch (FileNotFoundException ignored) {
                        // Iterator methods cannot throw checked exceptions, so listing failures
                        // are rethrown unchecked.
                        throw new IllegalStateException(
                            "Directory " + stat.getPath() + " deleted while attempting for recursive listing");
                    } catch (IOException e) {
                        throw new RuntimeException("Error executing fs.listStatus.", e);
                    }
                }
            }

            @Override
            public FileStatus next() {
                // Calling hasNext first fills curFile if needed. Clearing it afterwards makes the
                // next call advance instead of returning the same file again.
                if (hasNext()) {
                    FileStatus result = curFile;
                    curFile = null;
                    return result;
                }
                throw new NoSuchElementException("No more entry in " + f);
            }
        };
    }

    public static boolean isDirEmpty(FileSystem fs, FileStatus fileStatus) throws IOException {
        // Passing a non-directory status throws IllegalArgumentException. Emptiness is decided by
        // a single listing of the path.
        Preconditions.checkArgument(fileStatus.isDirectory());
        return fs.listStatus(fileStatus.getPath()).length == 0;
    }
}
