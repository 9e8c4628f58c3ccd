/*
 * Entry point of the worker process, and static holder of the state its threads share. main parses
 * options and either prints the version or calls initMainFramework. That method loads logging and
 * both database configs, sizes the worker pool and takes a directory lock. It then calls
 * updateRunningJobToRunnable for this IP and starts the heartbeat and command consumer threads.
 * Other classes reach the data sources, client IP and job limit through the static getters.
 * CommandConsumer publishes the job count that each heartbeat reports. A shutdown hook stops both
 * threads in order before releasing the lock.
 */
package com.veldevel.tools.migrator.framework;

import com.veldevel.tools.migrator.dao.HistoryJobDao;
import com.veldevel.tools.migrator.dao.HistoryWorkerDao;
import com.veldevel.tools.migrator.datasource.DataSourceAdapter;
import com.veldevel.tools.migrator.datasource.DataSourceManager;

import java.io.File;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainFramework {
    private static final Logger log = LoggerFactory.getLogger(MainFramework.class);

    private static String clientIp = "0.0.0.0";


    private static DataSourceAdapter taskDataSource = null;
    private static DataSourceAdapter metaDataSource = null;
    /**
     * Equal to the worker count, which also sizes workerThreadPool. It is sent with every
     * heartbeat.
     */
    private static int jobLimit;
    private static String workerGroup = "DEFAULT";
    /**
     * A group in this list takes its database configs from conf/<group>/ instead of conf/<env>/.
     */
    private static List<String> tldcGroup = Arrays.asList("INS", "SIM", "ACF", "CF");
    /**
     * Set by CommandConsumer after pruning finished jobs and read by the heartbeat thread. It
     * counts only jobs this worker is tracking.
     */
    private static int jobCount = 0;

    private static int updateConfigInterval = 10;
    private static int writableCheckInterval = 15;
    private static int deletableCheckInterval = 5;
    private static DataSourceManager dataSourceManager = new DataSourceManager();
    /**
     * Created when the class loads. This class only hands it out through getCachedThreadPool.
     */
    private static ExecutorService cachedThreadPool = Executors
        .newCachedThreadPool();
    /**
     * Null until runGetVersion or initMainFramework loads it. The three version getters
     * dereference it, so one of those methods must run first.
     */
    private static VersionInfo versionMessage = null;
    /**
     * Fixed-size pool shared with CommandConsumer, which submits every Worker to it.
     */
    private static ExecutorService workerThreadPool;


    public static String getClientVersion(){
        return versionMessage.getVersion();
    }

    public static String getClientBuildTime(){
        return versionMessage.getBuildTime();
    }

    public static String getClientCommitId(){
        return versionMessage.getCommitIdAbbrev();
    }

    public static int getWritableCheckInterval() {
        return writableCheckInterval;
    }

    public static int getDeletableCheckInterval() {
        return deletableCheckInterval;
    }

    public static int getUpdateConfigInterval() {
        return updateConfigInterval;
    }

    public static void setUpdateConfigInterval(int updateConfigInterval) {
        MainFramework.updateConfigInterval = updateConfigInterval;
    }

    public static DataSourceManager getDataSourceManager() {
        return dataSourceManager;
    }

    public static DataSourceAdapter getTaskDataSource() {
        return taskDataSource;
    }

    public static void setTaskDataSource(DataSourceAdapter taskDataSource) {
        MainFramework.taskDataSource = taskDataSource;
    }

    public static DataSourceAdapter getMetaDataSource() {
        return metaDataSource;
    }

    public static void setMetaDataSource(DataSourceAdapter metaDataSource) {
        MainFramework.metaDataSource = metaDataSource;
    }

    static Integer getJobLimit() {
        return jobLimit;
    }

    static String getClientIp() {
        return clientIp;
    }

    /**
     * The order of steps matters. The heartbeat reads metaDataSource and versionMessage, so both
     * are set before any thread starts. Any exception propagates to runNewMain, which exits the
     * JVM.
     */
    public static void initMainFramework(String env, int workerCount, String group) throws Exception {
        // The address that the local host name resolves to. This string is passed to every DAO
        // call that scopes work to this worker.
        clientIp = InetAddress.getLocalHost().getHostAddress();
        jobLimit = workerCount;
        workerGroup = group;

        Properties p = new Properties();
        // A missing resource yields a null stream, and loading from it throws, which aborts
        // start-up.
        p.load(MainFramework.class.getClassLoader().getResourceAsStream("conf/log4j.properties"));
        PropertyConfigurator.configure(p);

        String taskDbFile;
        String metaDbFile;

        // For example, group "SIM" reads conf/sim/taskdb.json, while group "DEFAULT" with env
        // "prod" reads conf/prod/taskdb.json.
        if(tldcGroup.contains(group)) {
            taskDbFile = String.format("conf/%s/taskdb.json", group.toLowerCase(Locale.ROOT));
            metaDbFile = String.format("conf/%s/metadb.json", group.toLowerCase(Locale.ROOT));
        } else {
            taskDbFile = String.format("conf/%s/taskdb.json", env);
            metaDbFile = String.format("conf/%s/metadb.json", env);
        }
        // Both data sources go through initMetaDb under the names taskdb and metadb. Jobs,
        // commands and heartbeats all use metaDataSource.
        taskDataSource = dataSourceManager.initMetaDb("taskdb", taskDbFile);
        metaDataSource = dataSourceManager.initMetaDb("metadb", metaDbFile);

        // init version message
        versionMessage = VersionInfo.versionInfo();

        // init thread pool
        workerThreadPool = Executors.newFixedThreadPool(workerCount);

        // A file lock on the working directory is taken before the recovery step, so a second
        // worker in the same directory stops before it touches the jobs; only the shutdown hook
        // releases it.
        NativeFSLock lock = new NativeFSLock(new File("./"));
        NativeFSLock.lock(lock);
        // 恢复running状态的Job
        handleRunningJob();
        // 启动 heartbeat上报线程
        Thread heartbeatThread = launchHeartbeatThread();

        // 启动Consumer
        Thread consumerThread = launchCommandConsumerThreads();

        // register shutdown hook
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 中断 consumer thread 和 heartbeat thread
                    heartbeatThread.interrupt();
                    heartbeatThread.join();
                    consumerThread.interrupt();
                    consumerThread.join();
                } catch (InterruptedException e) {
                    log.error(e.toString());
                }
                log.info("Worker Main Process Exit");
                NativeFSLock.unlock(lock);
            }
        }));
    }

    private static Thread launchCommandConsumerThreads() {
        Thread consumerThread = new Thread(new CommandConsumer(workerThreadPool));
        consumerThread.start();
        return consumerThread;
    }

    /**
     * The first report runs synchronously with a job count of 0, so the worker is registered
     * before the loop starts and any failure propagates to initMainFramework.
     */
    private static Thread launchHeartbeatThread() throws Exception {
        try (Connection connection = metaDataSource.getConnection()) {
            HistoryWorkerDao.reportHeartbeat(connection, getClientIp(), getClientVersion(), getJobLimit(), getWorkerGroup(), 0);
        }
        Thread heartbeatThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!Thread.currentThread().isInterrupted()) {
                    // 每隔5s上报
                    try {
                        // Sleeping first spaces the loop's reports 5 s from the initial one. An
                        // interrupt here clears the flag, so this break is what ends the loop.
                        TimeUnit.SECONDS.sleep(5);
                    } catch (InterruptedException e) {
                        log.warn(e.toString());
                        break;
                    }
                    try {
                        // The logged count is read separately from the one sent, so the two can
                        // differ if the consumer updates it in between.
                        int jobCount = getJobCount();
                        try (Connection connection = metaDataSource.getConnection()) {
                            HistoryWorkerDao.reportHeartbeat(connection, getClientIp(), getClientVersion(), getJobLimit(), getWorkerGroup(), getJobCount());
                        }
                        log.info("Report Heartbeat. current Job Count: {}", jobCount);
                    } catch (SQLException e) {
                        log.warn(e.toString());
                    }
                }
                log.info("Heartbeat Thread Is Interrupted");
                // Once the loop ends, this IP's heartbeat row is deleted, and a failure is only
                // logged.
                try (Connection connection = metaDataSource.getConnection()) {
                    HistoryWorkerDao.deleteHeartbeat(connection, getClientIp());
                } catch (SQLException e) {
                    log.warn(e.toString());
                }
            }
        });
        heartbeatThread.start();
        return heartbeatThread;
    }

    /**
     * Option -v takes no value, while -e, -w and -g each take one. On a parse error it prints the
     * stack trace and exits with -1, so it never returns null.
     */
    public static CommandLine parseCommandArguments(String[] args) {
        CommandLine line = null;
        CommandLineParser parser = new DefaultParser();

        Options options = new Options();
        options.addOption("v", "version", false, "print client version");
        options.addOption("e", "env", true, "run as new platform");
        options.addOption("w", "worker_count", true, "worker count");
        options.addOption("g", "worker_group", true, "worker group");
        try {
            line = parser.parse(options, args);
        } catch (ParseException e) {
            System.out.println("invalid command arguments");
            e.printStackTrace();
            System.exit(-1);
        }
        return line;
    }

    /**
     * Loads the version info itself, because initMainFramework does not run in this mode.
     */
    public static void runGetVersion() {
        versionMessage = VersionInfo.versionInfo();
        System.out.println("obhistory-worker");
        System.out.println("Version: " + versionMessage.getVersion());
    }

    /**
     * Any init failure is logged and ends the JVM with status 1. On success this returns, and the
     * non-daemon threads started by init keep the process alive.
     */
    public static void runNewMain(String env, int workerCount, String group) {
        try {
            MainFramework.initMainFramework(env, workerCount, group);
        } catch (Exception e) {
            log.warn("fail to init mainFramework: ", e);
            System.exit(1);
        }
    }

    /**
     * Option -v overrides everything else. Otherwise -e is required, -w defaults to 16 and must
     * parse as an int, and -g defaults to the workerGroup value, DEFAULT.
     */
    public static void main(String[] args) {
        CommandLine commandLine = MainFramework.parseCommandArguments(args);
        if (commandLine.hasOption("v")) {
            runGetVersion();
        } else {
            String env = commandLine.getOptionValue("e");
            int workerCount = 16;
            if (commandLine.hasOption("w")) {
                workerCount = Integer.parseInt(commandLine.getOptionValue("w"));
            }
            if (StringUtils.isEmpty(env)) {
                throw new RuntimeException("Option env is empty");
            }
            String group = workerGroup;
            if(commandLine.hasOption("g")) {
                group = commandLine.getOptionValue("g");
            }
            runNewMain(env, workerCount, group);
        }
    }

    public static ExecutorService getCachedThreadPool() {
        return cachedThreadPool;
    }

    /**
     * Calls updateRunningJobToRunnable for this IP and logs the returned row count only when it is
     * above zero.
     */
    private static void handleRunningJob() throws SQLException {
        try (Connection connection = metaDataSource.getConnection()) {
            int updatedCount = HistoryJobDao.updateRunningJobToRunnable(connection, getClientIp());
            if (updatedCount > 0) {
                log.info("handle {} running job", updatedCount);
            }
        }
    }

    public static String getWorkerGroup(){
        return workerGroup;
    }

    public static int getJobCount() {
        return jobCount;
    }

    public static void setJobCount(int jobCount) {
        MainFramework.jobCount = jobCount;
    }
}
