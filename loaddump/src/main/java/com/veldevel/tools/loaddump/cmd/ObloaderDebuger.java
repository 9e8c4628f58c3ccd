/*
 * Runs a load-tuning precheck and writes its findings to the trace log through LOGGER. It checks
 * the JVM, times a dry run of Obloader, pings the database and lists some system parameters. It
 * then runs the same import twice, before and after applying recommended parameter values, and
 * compares the two runs. Each run's results come from scanning the INFO log that Obloader writes.
 * Those files are emptied after each scan, so the next run's figures start fresh. The original
 * parameter values captured by checkObserver are what runPostAdjustment restores, so that check
 * must run before the second import.
 */
package com.veldevel.tools.loaddump.cmd;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.veldevel.tools.loaddump.common.JavaOpts;
import com.veldevel.tools.loaddump.common.model.Pair;
import com.veldevel.tools.loaddump.common.model.Version;
import com.veldevel.tools.loaddump.utils.ExceptionUtils;
import com.veldevel.tools.loaddump.utils.FileUtils;
import com.veldevel.tools.loaddump.utils.SqlNotesUtil;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.io.LineIterator;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.ThreadContext;
import org.nocrala.tools.texttablefmt.CellStyle;
import org.nocrala.tools.texttablefmt.Table;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.MessageFormatter;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

public class ObloaderDebuger {

    /**
     * Every report line is written at trace level, so the trace log file named below is where the
     * whole precheck output ends up.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("PrecheckLogger");
    private static final String PING_SQL = "select 1 from dual";
    /**
     * Index 0 is bytes; each step up divides by 1024, and the later units carry a leading space so
     * the number and unit print apart.
     */
    private static final String[] MEM_UNITS = new String[] {"B", " KB", " MB", " GB", " TB", " PB"};
    /**
     * Both thresholds are compared against heap size in kilobytes, so 8388608 KB is 8 GB and
     * 16777216 KB is 16 GB.
     */
    private static final long _8_MB = 8388608L;
    private static final long _16_MB = 16777216L;
    /**
     * JDK runtime versions older than this one get an upgrade hint in checkEnv.
     */
    private static final Version JAVA_1_8_0_200 = new Version("1.8.0_200");
    private static final DecimalFormat DEC_FORMAT_2 = new DecimalFormat("0.00");
    private static final DecimalFormat DEC_FORMAT_4 = new DecimalFormat("0.0000");

    /**
     * Files inside the directory given by CliArg.getLogPath; the trace file is emptied at startup,
     * and the info and warn files after each log analysis.
     */
    private static final String INFO_LOG_FILE_NAME = "ob-loader-dumper.info";
    private static final String WARN_LOG_FILE_NAME = "ob-loader-dumper.warn";
    private static final String TRACE_LOG_FILE_NAME = "ob-loader-dumper.trace";

    // 用于从INFO日志中匹配出插入耗时信息行
    private static final String INSERT_MARK = "JDBC insert";
    /**
     * Text after this mark, up to the first '.' past the insert mark, is taken as one insert's
     * duration.
     */
    private static final String ELAPSED_MARK = "elapsed:";
    // 用于从INFO日志中匹配出总耗时信息行
    private static final String TOTAL_ELAPSED_MARK = "Total Elapsed:";
    // 用于从INFO日志中匹配出吞吐量、速率信息段
    private static final String ENQ_PERF_MONITOR_MARK = "1. Enqueue Performance Monitor:";

    /**
     * MessageFormat placeholders: {0} host, {1} port, {2} database name, which is "oceanbase" for
     * system tenant connections; the short 5000 ms timeouts stop an unreachable server from
     * hanging the precheck.
     */
    private static final String URL_PATTERN
            = "jdbc:oceanbase://{0}:{1}/{2}?useSSL=false&connectTimeout=5000&socketTimeout=5000&usePipelineAuth=false";

    /**
     * Runs the steps in order, and each one relies on the earlier ones: the trace log is emptied
     * first, the parameters are read before any are changed, and the comparison needs both runs.
     * Any failure sets exit status 1 and prints the stack trace; System.exit in finally ends the
     * JVM with 0 or 1 either way.
     */
    public static void main(String[] args) {
        int status = 0;
        try {
            CliArg cliArg = new CliArg(args);

            clearLog(cliArg.getTraceLogFile()); // 清空诊断日志内容
            LOGGER.trace("\n{}", StringUtils.repeat('*', 150));

            checkEnv();

            checkTool(cliArg);

            // Saved on cliArg so that runPostAdjustment can set the parameters back to these
            // values.
            Map<String, Integer> originalParamterMap = checkObserver(cliArg);
            cliArg.setOriginalParameterMap(originalParamterMap);

            Report prev = runPrevAdjustment(cliArg);
            Report post = runPostAdjustment(cliArg);

            LOGGER.trace("\n导入调参前后性能对比：{}", post.compareWith(prev));

            LOGGER.trace("\n{}", StringUtils.repeat('*', 150));

        } catch (Throwable t) {
            status = 1;
            t.printStackTrace();
        } finally {
            System.exit(status);
        }
    }

    /**
     * 检查虚拟机运行环境
     */
    private static void checkEnv() {
        LOGGER.trace("\n\n虚拟机运行环境检查:");
        Properties props = System.getProperties();
        Object jvmVendor = props.get("java.vm.vendor");
        LOGGER.trace("\t JVM虚拟机厂商：{}", jvmVendor);

        String jvmName = props.get("java.vm.name").toString();
        if (jvmName.contains("OpenJDK")) {
            jvmName += "\t（强烈建议：使用 Java HotSpot(TM) JDK。）";
        }
        LOGGER.trace("\t JVM虚拟机名称：{}", jvmName);

        String javaRuntimeVersion = props.get("java.runtime.version").toString();
        // Version comparison, so a runtime such as 1.8.0_181 is flagged as older than 1.8.0_200
        // and gets the upgrade hint.
        if (new Version(javaRuntimeVersion).isOlderThan(JAVA_1_8_0_200)) {
            javaRuntimeVersion += "\t（强烈建议：升级JDK 1.8至最新的小版本。）";
        }
        LOGGER.trace("\t JVM虚拟机版本：{}", javaRuntimeVersion);

        // Bytes as a double; for example 17179869184 bytes prints as "16.0 GB" and, being 16777216
        // KB, does not trigger the hint below.
        double maxMemory = Runtime.getRuntime().maxMemory();
        String heapMemory = convertUnit(maxMemory);
        if (maxMemory / 1024.0 < _16_MB) { // < 16GB
            heapMemory += "\t（强烈建议：调整 -Xms/-Xmx 参数值至 32GB以上。）";
        }
        LOGGER.trace("\t JVM虚拟机最大堆内存：{}", heapMemory);

    }

    /**
     * Suggests --batch and --thread values for a small heap: up to 8 GB gives 50 and 4, up to 16
     * GB gives 100 and 8, and larger heaps get no suggestion. It then runs Obloader once in
     * dry-run mode and analyses its log. The resulting Report is discarded, but analysisLog still
     * prints its figures and empties the logs before the real runs.
     */
    private static void checkTool(CliArg cliArg) throws Exception {
        LOGGER.trace("\n\n命令行选项合理性检查:");
        int batch = 0;
        int thread = 0;
        double maxHeapKb = Runtime.getRuntime().maxMemory() / 1024.0;
        if (maxHeapKb <= _8_MB) { // <= 8GB
            batch = 50;
            thread = 4;
            LOGGER.trace("\t JVM虚拟机堆内存太小（<=8GB）。（建议：命令行选项调整为 --batch {} --thread {}）", batch, thread);
        } else if (maxHeapKb <= _16_MB) { // <= 16GB
            batch = 100;
            thread = 8;
            LOGGER.trace("\t JVM虚拟机堆内存较小（<=16GB）。（建议：命令行选项调整为 --batch {} --thread {}）", batch, thread);
        }

        try {
            LOGGER.trace("\n\n命令行工具空写性能测试：");
            // The shared static flag is switched on only for this one Obloader run, so the later
            // runs actually write.
            JavaOpts.isDryRunMode = true;
            Obloader.main(cliArg.getArgs());
            JavaOpts.isDryRunMode = false;

            analysisLog(cliArg);
        } catch (Throwable t) {
            throw new PreCheckFailureException("命令行工具空写性能测试失败。错误：{}", t);
        }
    }

    /**
     * Sends the ping query ten times on one prepared statement and logs each round trip. It then
     * reads the tuned parameters, prints them as a table with advice, and returns each parameter
     * name mapped to its current value.
     */
    private static Map<String, Integer> checkObserver(CliArg cliArg) throws Exception {
        LOGGER.trace("\n\n数据库网络延时检查：");
        try (java.sql.Connection conn = getConnection(cliArg.getUrl(false),
                cliArg.getUser(), cliArg.getPassword());
                PreparedStatement pstmt = conn.prepareStatement(SqlNotesUtil.addLoaderDumperNotes(PING_SQL))) {
            for (int i = 0; i < 10; i++) {
                long begin = System.currentTimeMillis();
                try (ResultSet rs = pstmt.executeQuery()) {
                    if (rs.next() && rs.getInt(1) == 1) {
                        long elaspsed = System.currentTimeMillis() - begin;
                        // Whole milliseconds from currentTimeMillis, so only a round trip of 2 ms
                        // or more draws the reminder.
                        String note = elaspsed > 1L ? "（提醒：网络延时较大，建议 <1ms）" : "";
                        LOGGER.trace("\t探测语句：{}; >>> 网络延时：{} 毫秒。 {}", PING_SQL, elaspsed, note);
                    }
                }
            }
        } catch (Throwable t) {
            throw new PreCheckFailureException("数据库网络延时检测失败。错误：{}", t);
        }

        LOGGER.trace("\n\n数据库系统参数检查：");
        Set<Parameter> parameters = showSystemParameters(cliArg);
        int index = 1;
        Table table = createTable();
        for (Parameter parameter : parameters) {
            table.addCell(String.valueOf(index++));
            table.addCell("  " + parameter.getName(), new CellStyle(CellStyle.HorizontalAlign.LEFT));
            table.addCell(String.valueOf(parameter.getOriginalValue()));
            table.addCell("  " + parameter.getNotice(), new CellStyle(CellStyle.HorizontalAlign.LEFT));
        }
        LOGGER.trace(table.render().toString());

        LOGGER.trace("\n\n数据库内核的性能诊断：");
        LOGGER.trace("\t联系厂商研发人员获取数据库内核诊断工具。");

        // When several rows share a name, the merge function keeps the value met last in the set's
        // insertion order.
        return parameters.stream().collect(Collectors.toMap(Parameter::getName, Parameter::getOriginalValue,
                (key1, key2) -> key2));
    }

    /**
     * Runs the import with the parameters unchanged; the Report from its INFO log is the baseline
     * that the second run is compared against.
     */
    private static Report runPrevAdjustment(CliArg cliArg) throws Exception {
        LOGGER.trace("\n\n命令行工具导入性能测试（调参前）：");
        try {
            Obloader.main(cliArg.getArgs());
            return analysisLog(cliArg);
        } catch (Throwable t) {
            throw new PreCheckFailureException("（调参前）运行导入工具失败。错误：{}", t);
        }
    }

    /**
     * Applies the recommended values through the system tenant, runs the import again and analyses
     * the log. The finally block writes the original values back whether or not the run succeeded;
     * an exception thrown during that restore takes the place of any earlier one.
     */
    private static Report runPostAdjustment(CliArg cliArg) throws Exception {
        LOGGER.trace("\n\n命令行工具导入性能测试（调参后）：");
        try {
            setSystemParameters(Parameter.getRecommendedParamMap(), cliArg);
            Obloader.main(cliArg.getArgs());
            return analysisLog(cliArg);
        } catch (Throwable t) {
            throw new PreCheckFailureException("（调参后）运行导入工具失败。错误：{}", t);
        } finally {
            setSystemParameters(cliArg.getOriginalParameterMap(), cliArg);
        }
    }

    /**
     * Issues one "show parameters like" query per known name and makes a Parameter from every
     * returned row's "value" column. Because equality covers name and value, rows with the same
     * name and value collapse into one entry, while rows with different values for one name all
     * stay, in query order.
     */
    private static Set<Parameter> showSystemParameters(CliArg cliArg) throws Exception {
        Set<Parameter> parameters = new LinkedHashSet<>();
        try (java.sql.Connection conn = getConnection(cliArg.getUrl(false),
                cliArg.getUser(), cliArg.getPassword())) {
            for (String parameterName : Parameter.getParameterNames()) {
                String show = "show parameters like '" + parameterName + "'";
                try (PreparedStatement pstmt = conn.prepareStatement(SqlNotesUtil.addLoaderDumperNotes(show));
                        ResultSet rs = pstmt.executeQuery()) {
                    while (rs.next()) {
                        parameters.add(new ObloaderDebuger.Parameter(parameterName, rs.getInt("value")));
                    }
                }
            }
        } catch (Throwable t) {
            throw new PreCheckFailureException("查看数据库系统参数失败。错误：{}", t);
        }
        return parameters;
    }

    /**
     * Opens a system tenant connection to the "oceanbase" database and issues one "alter system
     * set name=value" per map entry, in the map's iteration order. Any failure other than the
     * tolerated one below is wrapped as PreCheckFailureException.
     */
    private static void setSystemParameters(Map<String, Integer> paramMap, CliArg cliArg) throws Exception {
        LOGGER.trace("\n{}", StringUtils.repeat('*', 150));
        try (java.sql.Connection conn = getSysConnection(cliArg.getUrl(true),
                cliArg.getSysUser(), cliArg.getSysPassword())) {
            for (Map.Entry<String, Integer> entry : paramMap.entrySet()) {
                String set = "alter system set " + entry.getKey() + "=" + entry.getValue();
                try (Statement stmt = conn.createStatement()) {
                    stmt.execute(set);
                    LOGGER.trace("\t设置数据库系统参数：{}", set);
                }catch (Throwable t) {
                    String msg = t.getMessage();
                    // An unknown-config error is ignored only for names ending in
                    // freeze_trigger_percentage; that suffix covers both
                    // major_freeze_trigger_percentage and freeze_trigger_percentage.
                    if (msg.contains("System config unknown") &&
                            entry.getKey().endsWith("freeze_trigger_percentage")) {
                        // 忽略个别未定义的参数错误
                        continue;
                    }
                    throw t;
                }
            }
        } catch (Throwable t) {
            throw new PreCheckFailureException("设置数据库系统参数失败。错误：{}", t);
        }
        LOGGER.trace("\n{}", StringUtils.repeat('*', 150));
    }

    /**
     * Tenant connection used for the ping and the parameter reads; the user comes from
     * CliArg.getUser, built as user@tenant[#cluster].
     */
    private static java.sql.Connection getConnection(String url, String user, String password) throws Exception {
        try {
            return DriverManager.getConnection(url, user, password);
        } catch (Throwable t) {
            throw new PreCheckFailureException("获取普通租户的数据库连接失败。错误：{}", t);

        }
    }

    /**
     * Connection for the ALTER SYSTEM statements, made with the sys user, which defaults to
     * root@sys when --sys-user is absent.
     */
    private static java.sql.Connection getSysConnection(String url, String sysUser, String sysPassword) {
        try {
            return DriverManager.getConnection(url, sysUser, sysPassword);
        } catch (Throwable t) {
            throw new PreCheckFailureException("获取系统租户的数据库连接失败。错误：{}", t);
        }

    }

    /**
     * Divides by 1024 until the value drops below 1024 and counts the divisions to pick the unit.
     * For example, 1536 divides once to 1.5 and returns "1.5 KB".
     */
    private static String convertUnit(double size) {
        double mod = 1024;
        int i = 0;
        while (size >= mod) {
            size /= mod;
            i++;
        }
        // HALF_UP at two decimals, then back to double, so trailing zeros drop: 32.0 rather than
        // 32.00.
        return new BigDecimal(size).setScale(2, RoundingMode.HALF_UP).doubleValue() + MEM_UNITS[i];
    }

    /**
     * Four columns with fixed widths for index, name, current value and advice; the header row is
     * added here, so the caller only adds cells in multiples of four.
     */
    private static Table createTable() {
        Table table = new Table(4);
        table.setColumnWidth(0, 5, 5);
        table.setColumnWidth(1, 40, 40);
        table.setColumnWidth(2, 10, 10);
        table.setColumnWidth(3, 100, 100);

        table.addCell(" No. ");
        table.addCell(" Name ");
        table.addCell(" Value ");
        table.addCell(" Info ");

        return table;
    }

    /**
     * 清空日志文件内容
     *
     * @param logFile 日志文件
     */
    private static void clearLog(File logFile) throws IOException {
        // Overwrites the file with empty content instead of deleting it, so later checks that the
        // file exists still pass.
        FileUtils.write(logFile, "", StandardCharsets.UTF_8, false);
    }

    /**
     * 解析INFO日志信息，获取导入速率信息
     */
    private static Report analysisLog(CliArg cliArg) throws Exception {
        // Reads the INFO log of the last Obloader run in a single pass. It gathers per-row rates,
        // throughput and slot figures from the monitor blocks, insert durations grouped by batch
        // size, and the total elapsed text. It logs min, max and average for each group, plus a
        // histogram of insert durations, and returns only the rate and throughput figures as a
        // Report. Both the info and warn logs are emptied before it returns.
        if (!cliArg.getInfoLogFile().exists()) {
            throw new PreCheckFailureException("日志文件: \"{}\" 未找到", cliArg.getInfoLogFile());
        }
        String totalElapsed = null;
        List<String> tpsList = new ArrayList<>();
        List<String> throughputList = new ArrayList<>();
        List<Pair<String, String>> slotList = new ArrayList<>();
        //(batchSize, [elapsed1,...]])
        Map<String, List<String>> elapsedByRows = new TreeMap<>((k1, k2) -> {
            // Sorts batch sizes as numbers rather than strings, so "50" comes before "100";
            // dividing by the absolute value reduces the difference to -1, 0 or 1.
            int res = Integer.parseInt(k1) - Integer.parseInt(k2);
            return res == 0 ? 0 : res / Math.abs(res);
        });
        LineIterator iter = FileUtils.lineIterator(cliArg.getInfoLogFile());
        while (iter.hasNext()) {
            String line = iter.nextLine();
            // The monitor block has a fixed layout: the enqueue row is the fourth line after the
            // mark and the dequeue row is nine lines after that. If the file ends early, the loops
            // stop and whatever line was read last is split.
            if (line.contains(ENQ_PERF_MONITOR_MARK)) {
                // 入队指标行
                for (int i = 0; i < 4 && iter.hasNext(); i++) {
                    line = iter.next();
                }
                String[] enqMetrics = line.split("\\|");
                // 出队指标行
                for (int i = 0; i < 9 && iter.hasNext(); i++) {
                    line = iter.next();
                }
                String[] deqMetrics = line.split("\\|");
                // Columns are bar-separated, and index 0 is the text before the first bar; for
                // example a dequeue row " x | 5000 rows | 2.5 MB | y " yields rate "5000 rows" and
                // throughput "2.5 MB", which are parsed later by keeping only the text before the
                // first whitespace.
                tpsList.add(deqMetrics[1].trim());
                throughputList.add(deqMetrics[2].trim());
                slotList.add(new Pair<>(enqMetrics[3].trim(), deqMetrics[3].trim()));
            }
            // 获取INFO日志（insert事件行）耗时信息
            else {
                int insertMarkIdx = line.indexOf(INSERT_MARK);
                int elapsedMarkIdx = line.indexOf(ELAPSED_MARK);
                if (insertMarkIdx > -1 && elapsedMarkIdx > -1) {
                    // 取出批量行数和耗时
                    String rows = line.substring(insertMarkIdx + INSERT_MARK.length(), line.indexOf("rows"));
                    String elapsed = line.substring(elapsedMarkIdx + ELAPSED_MARK.length(), line.indexOf('.', insertMarkIdx));
                    // An existing list is updated in place; a new list is stored by putIfAbsent
                    // only when the batch size was not yet a key.
                    List<String> elapsedList = elapsedByRows.getOrDefault(rows.trim(), new ArrayList<>());
                    elapsedList.add(elapsed.trim());
                    elapsedByRows.putIfAbsent(rows.trim(), elapsedList);
                } else {
                    // 获取总耗时
                    int totalElapsedMarkIdx = line.indexOf(TOTAL_ELAPSED_MARK);
                    if (totalElapsedMarkIdx > -1) {
                        // The total elapsed text is kept as it appears, and a later matching line
                        // replaces an earlier one.
                        totalElapsed = line.substring(totalElapsedMarkIdx + TOTAL_ELAPSED_MARK.length());
                    }
                }
            }
        }

        long totalRecords = 0L;
        for (Map.Entry<String, List<String>> entry : elapsedByRows.entrySet()) {
            List<String> values = entry.getValue();
            // Row count is batch size times number of inserts; for example batch 100 seen 3 times
            // adds 300.
            totalRecords += Integer.parseInt(entry.getKey()) * values.size();
            // Each duration keeps only its leading number, so "35 ms" becomes 35.0.
            List<Double> durations = values.stream()
                    .map(t -> Double.valueOf(t.split("\\s")[0]))
                    .collect(Collectors.toList());
            OptionalDouble minMs = durations.stream().mapToDouble(t -> t).min();
            OptionalDouble maxMs = durations.stream().mapToDouble(t -> t).max();
            OptionalDouble avgMs = durations.stream().mapToDouble(t -> t).average();
            String minValue = minMs.isPresent() ? DEC_FORMAT_2.format(minMs.getAsDouble()) : "0.00D";
            String maxValue = maxMs.isPresent() ? DEC_FORMAT_2.format(maxMs.getAsDouble()) : "0.00D";
            String avgValue = avgMs.isPresent() ? DEC_FORMAT_2.format(avgMs.getAsDouble()) : "0.00D";
            LOGGER.trace("\t批量大小：{}，总共插入次数: {}，耗时分析：[ 最低：{} 毫秒, 最高：{} 毫秒, 平均：{} 毫秒 ]",
                    entry.getKey(), values.size(), minValue, maxValue, avgValue);

            // Every group holds at least one value, so min and max are present here.
            printHistogram(durations.toArray(new Double[0]), minMs.getAsDouble(), maxMs.getAsDouble());
            LOGGER.trace("");
        }
        LOGGER.trace("");
        LOGGER.trace("\t总记录数: {}, 总耗时: {}", totalRecords, totalElapsed);

        Report report = new Report();

        // Throughput and row rate get the same treatment: leading numbers parsed, then min, max
        // and average. With no monitor block in the log, all six Report fields stay 0.0.
        List<Double> throughputValues = throughputList.stream()
                .map(t -> Double.valueOf(t.split("\\s")[0]))
                .collect(Collectors.toList());
        OptionalDouble minT = throughputValues.stream().mapToDouble(t -> t).min();
        OptionalDouble maxT = throughputValues.stream().mapToDouble(t -> t).max();
        OptionalDouble avgT = throughputValues.stream().mapToDouble(t -> t).average();
        LOGGER.trace("\t吞吐量: [ 最低：{} 兆字节/秒，最大：{} 兆字节/秒，平均：{} 兆字节/秒 ]",
                minT.isPresent() ? DEC_FORMAT_2.format(minT.getAsDouble()) : 0.0,
                maxT.isPresent() ? DEC_FORMAT_2.format(maxT.getAsDouble()) : 0.0,
                avgT.isPresent() ? DEC_FORMAT_2.format(avgT.getAsDouble()) : 0.0);
        report.setMinThroughput(minT.isPresent()? minT.getAsDouble() : 0.0D);
        report.setMaxThroughput(maxT.isPresent()? maxT.getAsDouble() : 0.0D);
        report.setAvgThroughput(avgT.isPresent()? avgT.getAsDouble() : 0.0D);

        List<Double> tpsValues = tpsList.stream()
                .map(t -> Double.valueOf(t.split("\\s")[0]))
                .collect(Collectors.toList());
        OptionalDouble minTps = tpsValues.stream().mapToDouble(t -> t).min();
        OptionalDouble maxTps = tpsValues.stream().mapToDouble(t -> t).max();
        OptionalDouble avgTps = tpsValues.stream().mapToDouble(t -> t).average();
        LOGGER.trace("\t插入行数: [ 最低: {} 行/秒，最大：{} 行/秒, 平均：{} 行/秒 ]",
                minTps.isPresent() ? DEC_FORMAT_2.format(minTps.getAsDouble()) : 0.0,
                maxTps.isPresent() ? DEC_FORMAT_2.format(maxTps.getAsDouble()) : 0.0,
                avgTps.isPresent() ? DEC_FORMAT_2.format(avgTps.getAsDouble()) : 0.0);
        report.setMinTps(minTps.isPresent()? minTps.getAsDouble() : 0.0D);
        report.setMaxTps(maxTps.isPresent()? maxTps.getAsDouble() : 0.0D);
        report.setAvgTps(avgTps.isPresent()? avgTps.getAsDouble() : 0.0D);

        // Emptying both logs here means the next Obloader run's figures are not mixed with this
        // one's.
        clearLog(cliArg.getInfoLogFile());
        clearLog(cliArg.getWarnLogFile());

        return report;
    }

    /**
     * 打印INFO日志文件中的插入耗时
     */
    private static void printHistogram(Double[] values, double min, double max) {
        // binSize starts as the largest power of ten not above the spread. For example, min 3 and
        // max 48 give a spread of 45, a binSize of 10, and rounded bounds 0 to 50, so range is 50.
        double binSize = Math.pow(10, Math.floor(Math.log10(max - min)));
        double minVal = Math.floor(min / binSize) * binSize;
        double maxVal = Math.ceil(max / binSize) * binSize;
        double range = maxVal - minVal;

        // Target number of bins grows with the slowest insert: 3 up to 50 ms, 5 up to 100 ms, 10
        // up to 200 ms, 20 above.
        int pieces = max > 100 ? (max > 200 ? 20 : 10) : (max > 50 ? 5 : 3);

        double[] levels;
        if (range > 0) {
            // Halves the bin until enough bins fit. A range of 200 with binSize 100 and a target
            // of 10 goes 100, 50, 25, 12.5 and stops at 12.5, which gives 16 bins.
            while (range / binSize < pieces) {
                binSize /= 2;
            }
            // There are always at least two bins, and the extra one turns a bin count into a
            // boundary count. In the 3 to 48 example, 5 bins give 6 levels.
            int binCount = Math.max(2, (int) Math.ceil(range / binSize)) + 1;
            levels = new double[binCount];
            for (int c = 0; c < levels.length; c++) {
                // Boundaries start at the exact minimum rather than the rounded one: 3, 13, 23,
                // 33, 43, 53 in the example.
                levels[c] = min + (c * binSize);
            }
        } else {
            // When the values do not spread, one bin just wider than the value on each side holds
            // them all.
            levels = new double[] {min - Math.ulp(min), max + Math.ulp(max)};
        }
        // Only non-empty bins are printed, each with its count out of all values and its
        // percentage to four decimals.
        int[] histos = createHistogram(values, levels);
        for (int c = 0; c < (levels.length - 1); c++) {
            if (histos[c] == 0) {
                continue;
            }
            int total = values.length;
            String begin = DEC_FORMAT_2.format(Math.abs(levels[c]));
            String end = DEC_FORMAT_2.format(Math.abs(levels[c + 1]));
            String ratio = DEC_FORMAT_4.format(((histos[c] * 100.0) / total));
            StringBuilder sb = new StringBuilder(512);
            if (c == 0) {
                sb.append("\t\t插入耗时：[{} 毫秒 ~ {} 毫秒)  占比：{}/{}≈{}%");
            } else {
                sb.append("\t\t插入耗时：({} 毫秒 ~ {} 毫秒]  占比：{}/{}≈{}%");
            }
            // Any later bin holding at least as many inserts as the first bin is flagged as a
            // jitter reminder.
            if (c != 0 && histos[c] >= histos[0]) {
                sb.append("\t（提醒：性能出现抖动，请检测租户配置和集群状态？）");
            }

            LOGGER.trace(sb.toString(), begin, end, histos[c], total, ratio);
        }
    }

    /**
     * Returns one count per boundary, with the last slot always left zero. A value lying exactly
     * on a shared boundary is counted in the lower bin, because both ends are inclusive.
     */
    private static int[] createHistogram(Double[] values, double[] levels) {
        if (levels.length < 2) {
            throw new IllegalArgumentException("Expected more than two levels");
        }
        int c = 0;
        // Sorting a copy lets the bin index only move forward, so the caller's array keeps its
        // order and each value is placed in one pass.
        Double[] sortedValues = Arrays.copyOf(values, values.length);
        Arrays.sort(sortedValues);
        int[] result = new int[levels.length];

        //For each range, count total values
        //Scan through all numbers, update the current range
        for (final double value : sortedValues) {
            // Moves to the next bin until the value falls inside it; once the boundaries run out,
            // the counts so far are returned and any larger values are left uncounted.
            while (levels[c] > value || value > levels[c + 1]) {
                c++;
                if (c > levels.length - 2) {
                    return result;
                }
            }
            result[c]++;
        }
        return result;
    }

    /**
     * Options parsed from the command line that launched the precheck; the same args array is
     * passed unchanged to every Obloader run.
     */
    @EqualsAndHashCode
    @ToString
    @Getter
    @Setter
    static class CliArg {

        String[] args;
        String host;
        String port;
        String user; // 原始user
        String tenant;
        String cluster;
        String schema;
        String password;
        String sysUser;
        String sysPassword;
        String filePath;
        String logPath;
        private Map<String, Integer> originalParameterMap;

        public CliArg(String[] args) {
            this.args = args;
            createCliArg();
            // Runs after parsing because the info log location depends on --log-path or -f; the
            // log4j context key is set to the info log's directory.
            ThreadContext.put("task.workspace",getInfoLogFile().getParent());
        }

        private CliArg createCliArg() {
            // Stops one short of the end so that args[i + 1] always exists; an option in last
            // position is ignored.
            for (int i = 0; i < args.length - 1; i++) {
                String arg = args[i];
                if ("-h".equals(arg) || "--host".equals(arg) || arg.startsWith("-h")) {
                    setHost(args[i + 1]);
                    if (!"-h".equals(arg) && arg.startsWith("-h")) {
                        setHost(args[i].substring(2));
                    }
                    Preconditions.checkArgument(StringUtils.isNotBlank(getHost()), "-h/--host is invalid");
                } else if ("-P".equals(arg) || "--port".equals(arg) || arg.startsWith("-P")) {
                    setPort(args[i + 1]);
                    if (!"-P".equals(arg) && arg.startsWith("-P")) {
                        setPort(args[i].substring(2));
                    }
                    Preconditions.checkArgument(StringUtils.isNotBlank(getHost()), "-P/--port is invalid");
                } else if ("-u".equals(arg) || "--user".equals(arg) || arg.startsWith("-u")) {
                    setUser(args[i + 1]);
                    if (!"-u".equals(arg) && arg.startsWith("-u")) {
                        setUser(args[i].substring(2));
                    }
                    Preconditions.checkArgument(StringUtils.isNotBlank(getHost()), "-u/--user is invalid");
                } else if ("-t".equals(arg) || "--tenant".equals(arg) || arg.startsWith("-t")) {
                    setTenant(args[i + 1]);
                    if (!"-t".equals(arg) && arg.startsWith("-t")) {
                        setTenant(args[i].substring(2));
                    }
                    Preconditions.checkArgument(StringUtils.isNotBlank(getTenant()), "-t/--tenant is invalid");
                } else if ("-c".equals(arg) || "--cluster".equals(arg) || arg.startsWith("-c")) {
                    setCluster(args[i + 1]);
                    if (!"-c".equals(arg) && arg.startsWith("-c")) {
                        setCluster(args[i].substring(2));
                    }
                    Preconditions.checkArgument(StringUtils.isNotBlank(getCluster()), "-c/--cluster is invalid");
                } else if ("-D".equals(arg) || "--database".equals(arg) || arg.startsWith("-D")) {
                    setSchema(args[i + 1]);
                    if (!"-D".equals(arg) && arg.startsWith("-D")) {
                        setSchema(args[i].substring(2));
                    }
                    Preconditions.checkArgument(StringUtils.isNotBlank(getSchema()), "-D/--database is invalid");
                } else if ("-p".equals(arg) || "--password".equals(arg) || arg.startsWith("-p")) {
                    setPassword(args[i + 1]);
                    if (!"-p".equals(arg) && arg.startsWith("-p")) {
                        setPassword(args[i].substring(2));
                    }
                    Preconditions.checkArgument(StringUtils.isNotBlank(getHost()), "-p/--password is invalid");
                } else if ("--sys-user".equals(arg)) {
                    setSysUser(args[i + 1]);
                    Preconditions.checkArgument(StringUtils.isNotBlank(getHost()), "--sys-user is invalid");
                } else if ("--sys-password".equals(arg)) {
                    setSysPassword(args[i + 1]);
                    Preconditions.checkArgument(StringUtils.isNotBlank(getHost()), "--sys-password is invalid");
                } else if ("-f".equals(arg) || "--file-path".equals(arg) || arg.startsWith("-f")) {
                    setFilePath(args[i + 1]);
                    if (!"-f".equals(arg) && arg.startsWith("-f")) {
                        setFilePath(args[i].substring(2));
                    }
                    Preconditions.checkArgument(StringUtils.isNotBlank(getHost()), "-f/--file-path is invalid");
                } else if ("--log-path".equals(arg)) {
                    setLogPath(args[i + 1]);
                }
            }
            // The sys user is used by setSystemParameters, so a default stands in when --sys-user
            // was not given.
            if (StringUtils.isBlank(getSysUser())) {
                setSysUser("root@sys");
            }
            return this;
        }

        // user格式为 user@tenant[#cluster]
        public String getUser() {
            // For example user "app", tenant "t1", cluster "c1" give "app@t1#c1"; without a
            // cluster it is "app@t1".
            String temp = user + "@" + tenant;
            if (StringUtils.isNotBlank(cluster)) {
                temp += "#" + cluster;
            }
            return temp;
        }

        /**
         * The system tenant connects to the "oceanbase" database; the tenant connection uses the
         * -D schema.
         */
        public String getUrl(boolean isSysTenant) {
            return MessageFormat.format(URL_PATTERN, host, port, isSysTenant ? "oceanbase" : schema);
        }

        public File getInfoLogFile() {
            return new File(FileUtils.toPath(getLogPath(), INFO_LOG_FILE_NAME));
        }

        public File getWarnLogFile() {
            return new File(FileUtils.toPath(getLogPath(), WARN_LOG_FILE_NAME));
        }

        public File getTraceLogFile() {
            return new File(FileUtils.toPath(getLogPath(), TRACE_LOG_FILE_NAME));
        }

        /**
         * Uses --log-path when given; otherwise "logs" goes beside the -f file when -f names an
         * existing file, or inside the -f path otherwise. Without --log-path or -f, new File(null)
         * throws.
         */
        public String getLogPath() {
            if (StringUtils.isNotBlank(logPath)) {
                return logPath;
            }
            File f = new File(filePath);
            if (f.exists() && f.isFile()) {
                return FileUtils.toPath(f.getParent(), "logs");
            }
            return FileUtils.toPath(filePath, "logs");
        }
    }

    @EqualsAndHashCode
    @Getter
    @Setter
    static class Parameter {

        String name;
        /**
         * Value read from the server's "value" column; recommendValue is never set here, so it
         * stays 0 and equality depends on name and originalValue only.
         */
        int originalValue;
        int recommendValue;
        // 默认推荐参数值
        private static final Map<String, Integer> RECOMMENDED_VALUE = new HashMap<>();
        // 该参数的建议
        private static final Map<String, String> ADVISOR_INFO = new HashMap<>();

        static {
            // 建议这些参数非生产环境都设置，可以优化大量数据导入
            RECOMMENDED_VALUE.put("minor_freeze_times", 10000);
            // Keys here and in ADVISOR_INFO must match: getNotice looks up both maps by the same
            // name, and an entry missing from one would print "null".
            RECOMMENDED_VALUE.put("major_freeze_trigger_percentage", 30);
            RECOMMENDED_VALUE.put("freeze_trigger_percentage", 30);
            RECOMMENDED_VALUE.put("minor_compact_trigger", 16);
            RECOMMENDED_VALUE.put("disk_io_thread_count", 32);
            RECOMMENDED_VALUE.put("minor_merge_concurrency", 48);
            RECOMMENDED_VALUE.put("writing_throttling_trigger_percentage", 100);

            ADVISOR_INFO.put("minor_freeze_times",
                    "建议：非生产环境可以将该值调大，导数期间避免集群发生合并。");
            ADVISOR_INFO.put("major_freeze_trigger_percentage",
                    "建议：非生产环境可以将该参数调整为租户内存30%左右。");
            ADVISOR_INFO.put("freeze_trigger_percentage",
                    "建议：非生产环境可以将该参数调整为租户内存30%左右。");
            ADVISOR_INFO.put("minor_compact_trigger",
                    "建议：非生产环境可以将该值调大，分层转储可以提升导入性能。");
            ADVISOR_INFO.put("disk_io_thread_count",
                    "建议：非生产环境可以将磁盘的IO线程数设到最大值32。");
            ADVISOR_INFO.put("minor_merge_concurrency",
                    "建议：非生产环境适当调大转储的并发数，让租户内存尽快释放。");
            ADVISOR_INFO.put("writing_throttling_trigger_percentage",
                    "建议：非生产环境可以关闭服务端限流。");
        }

        /**
         * Built from one row of showSystemParameters.
         */
        public Parameter(String name, int originalValue) {
            this.name = name;
            this.originalValue = originalValue;
        }

        /**
         * Advice text followed by a ready-to-run statement; for minor_compact_trigger this ends
         * with "alter system set minor_compact_trigger=16;".
         */
        public String getNotice() {
            StringBuilder sb = new StringBuilder(128);
            return sb.append(ADVISOR_INFO.get(name)).append(" ").append("alter system set ")
                    .append(name).append("=").append(getRecommendedParamMap().get(name))
                    .append(";").toString();
        }

        @Override
        public String toString() {
            return name + "=" + originalValue;
        }

        /**
         * Names come from the advice map's keys in HashMap order, which sets the order of the
         * queries and of the table rows.
         */
        public static List<String> getParameterNames() {
            return Lists.newArrayList(ADVISOR_INFO.keySet());
        }

        /**
         * Read-only view, so callers such as runPostAdjustment cannot alter the shared defaults.
         */
        public static Map<String, Integer> getRecommendedParamMap() {
            return Collections.unmodifiableMap(RECOMMENDED_VALUE);
        }
    }

    /**
     * Unchecked failure whose message is an SLF4J-style pattern with "{}" placeholders filled in.
     */
    static class PreCheckFailureException extends RuntimeException {

        /**
         * Chosen over the varargs constructor whenever the second argument is a Throwable, so "{}"
         * is filled with the root cause message and the cause itself is not attached.
         */
        public PreCheckFailureException(String pattern, Throwable t) {
            this(pattern, ExceptionUtils.getRootCauseMessage(t));
        }

        public PreCheckFailureException(String pattern, Object... args) {
            super(format(pattern, args));
        }

        static String format(String pattern, Object... args) {
            return MessageFormatter.arrayFormat(pattern, args).getMessage();
        }

        /**
         * Skips the superclass capture of the call stack; the failure is reported through its
         * message.
         */
        @Override
        public synchronized Throwable fillInStackTrace() {
            return null;
        }
    }

    /**
     * Rates from one analysed run; all fields are 0.0 when the log had no monitor block.
     */
    @EqualsAndHashCode
    @ToString
    @Getter
    @Setter
    static class Report {

        private double minTps;
        private double maxTps;
        private double avgTps;
        private double minThroughput; // 最小吞吐量
        private double maxThroughput; // 最大吞吐量
        private double avgThroughput; // 平均吞吐量

        /**
         * Reports the percentage change from prev to this report for max and average rows per
         * second and bytes per second, with an arrow for direction. For example, a previous
         * average of 1000 and a current one of 1250 give "25.00% ↑".
         */
        public String compareWith(Report prev) {
            // The baseline is floored at 0.01 so that a run with no figures does not divide by
            // zero; the current values are used as they are.
            double prevMaxTps = Math.max(0.01, prev.getMaxTps());
            double prevAvgTps = Math.max(0.01, prev.getAvgTps());
            double prevMaxThroughput = Math.max(0.01, prev.getMaxThroughput());
            double prevAvgThroughput = Math.max(0.01, prev.getAvgThroughput());

            double currMaxTps = this.getMaxTps();
            double currAvgTps = this.getAvgTps();
            double currMaxThroughput = this.getMaxThroughput();
            double currAvgThroughput = this.getAvgThroughput();

            StringBuilder sb = new StringBuilder(128);
            sb.append("\n\t");
            sb.append("最大每秒插入行数：");
            sb.append(DEC_FORMAT_2.format(100.0 * Math.abs((currMaxTps - prevMaxTps)) / prevMaxTps))
                    .append("% ").append(currMaxTps >= prevMaxTps ? "↑" : "↓");
            sb.append("，平均每秒插入行数: ");
            sb.append(DEC_FORMAT_2.format(100.0 * Math.abs((currAvgTps - prevAvgTps)) / prevAvgTps))
                    .append("% ").append(currAvgTps >= prevAvgTps ? "↑" : "↓");

            sb.append("\n\t");
            sb.append("最大每秒插入字节数：");
            sb.append(DEC_FORMAT_2.format(100.0 * Math.abs((currMaxThroughput - prevMaxThroughput)) / prevMaxThroughput))
                    .append("% ").append(currMaxThroughput >= prevMaxThroughput ? "↑" : "↓");
            sb.append("，平均每秒插入字节数：");
            sb.append(DEC_FORMAT_2.format(100.0 * Math.abs((currAvgThroughput - prevAvgThroughput)) / prevAvgThroughput))
                    .append("% ").append(currAvgThroughput >= prevAvgThroughput ? "↑" : "↓");
            return sb.toString();
        }

    }

}
