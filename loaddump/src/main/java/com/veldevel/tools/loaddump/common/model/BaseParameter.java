/*
 * Holds the settings shared by load and dump runs: connection details, storage and log paths, CSV
 * formatting, threading, compression and object filters, mostly behind plain getters and setters.
 * A few methods derive values from these fields. The path helpers join the storage path with
 * "data", the database name and the table type name. buildConnectionKey builds one ConnectionKey
 * from the connection fields and caches it, and initCsvFormatMap builds per-table CSV formats once
 * from the CSV fields and the attached Database. Call setStorageConfig before the data path
 * helpers, setDatabase before initCsvFormatMap, and build or set a connection key before
 * hasNoSysPrivileges.
 */
package com.veldevel.tools.loaddump.common.model;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.veldevel.tools.loaddump.common.constants.Constants;
import com.veldevel.tools.loaddump.common.enums.ColumnCaseMode;
import com.veldevel.tools.loaddump.common.enums.DataFormat;
import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.common.enums.QuoteMode;
import com.veldevel.tools.loaddump.common.enums.ServerMode;
import com.veldevel.tools.loaddump.common.model.storage.StorageConfig;
import com.veldevel.tools.loaddump.compress.CompressAlgo;
import com.veldevel.tools.loaddump.control.ControlManager;
import com.veldevel.tools.loaddump.parser.record.csv.CsvFormat;
import com.veldevel.tools.loaddump.utils.FileUtils;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base class of parameter
 */
public abstract class BaseParameter {

    // for filter or mapping
    private final Set<String> excludeDataTypes = Sets.newHashSet();
    private final Set<ObjectType> excludeObjectTypes = Sets.newHashSet();
    private final Set<String> excludeColumnNames = Sets.newHashSet();
    /**
     * Kept as a linked set so included column names come back in the order they were added; like
     * the other final filter collections, it is handed out by its getter and filled in place by
     * callers.
     */
    private final LinkedHashSet<String> includeColumnNames = Sets.newLinkedHashSet();
    /**
     * Keyed by object type; only the white list is pruned here, by rebuildAllowedObjectsByUser for
     * the OBJ_USER and ROLE keys.
     */
    private final Map<ObjectType, Set<String>> blackListMap = new HashMap<>();
    private final Map<ObjectType, Set<String>> whiteListMap = new HashMap<>();
    /**
     * A two-level map of string keys to MapObject, filled by callers through getColumnNameMapping
     * since no setter replaces it.
     */
    private final Map<String, Map<String, MapObject>> columnNameMapping = new HashMap<>();

    /**
     * Passed into the connection key, and when OBJ_USER or ROLE is white-listed it makes
     * rebuildAllowedObjectsByUser throw unless all is set.
     */
    private boolean pubCloud;
    private boolean ignoreEscape;
    /**
     * Forwarded to the ConnectionKey builder together with sysUser and sysPassword.
     */
    private boolean noSys;
    private boolean useServer;
    private boolean logicalDatabase = false;

    // for observer
    private String host;
    private String port;
    private String cluster;
    private String tenant;
    private String user;
    /** user[@tenant[#cluster]] */
    private String connectUser;
    /**
     * Forwarded to the ConnectionKey builder; a value set after the key is cached has no effect on
     * that key.
     */
    private String password;
    private String databaseName;
    /** database or database@tenant for merge mode */
    private String connectDatabaseName;
    /**
     * Defaults to "root" and is forwarded to the connection key unless replaced before
     * buildConnectionKey runs.
     */
    private String sysUser = "root";
    private String sysPassword;
    private boolean useServerPrepStmts = true;

    // for storage
    private String filePath;
    /**
     * Its path is the base of getDataPath and both default path helpers; a null config makes those
     * helpers fail with a NullPointerException.
     */
    private StorageConfig storageConfig;
    /**
     * Base for the logs directory when no log path is given.
     */
    private String tmpPath;

    // for control file
    private String ctlPath;
    private String columnSplitter;
    private boolean includeDdl;

    /**
     * Read by initCsvFormatMap to decide whether dump headers get the column case mode applied.
     */
    private DataFormat dataFormat;

    // for CSV option for String fields.
    @Deprecated
    private String nlsDateFormat = "YYYY-MM-DD HH24:MI:SS";
    @Deprecated
    private String nlsTimestampFormat = "YYYY-MM-DD HH24:MI:SS:FF9";
    @Deprecated
    private String nlsTimestampTzFormat = "YYYY-MM-DD HH24:MI:SS:FF TZR TZD";

    // for proxy
    private String socksProxyHost;
    private String socksProxyPort;

    // logs
    private String logPath;

    // for csv
    private Character escapeCharacter;
    /**
     * Used as the CSV quote character by initCsvFormatMap; the default is a single quote.
     */
    private Character columnDelimiter = '\'';
    /**
     * Applied to the CSV format only when this object is a DumpParameter.
     */
    private QuoteMode columnQuoteMode = QuoteMode.NON_NUMERIC;
    /**
     * Replaces the comma that initCsvFormatMap first puts on the MYSQL preset.
     */
    private String columnSeparator = ",";
    /**
     * Null keeps the record separator of the MYSQL preset.
     */
    private String lineSeparator;
    /**
     * Default is a backslash followed by N, passed to the format as its null marker.
     */
    private String nullString = "\\N";
    private String emptyReplacer = null;
    private boolean skipHeader = false;
    /**
     * Used only for dump runs with CSV output, where it rewrites the header column names.
     */
    private ColumnCaseMode columnCaseMode = ColumnCaseMode.auto;
    private boolean skipFooter = false;
    private boolean withTrim = false;
    private boolean trailingDelimiter = false;
    private boolean ignoreEmptyLine = true;

    // for thread
    private int threads = Constants.DEFAULT_IO_THREADS;
    /**
     * Starts true and changes only through its setter; setThreads does not touch it.
     */
    private boolean threadIsSetByDefault = true;

    // for import
    private int parallel = Constants.DEFAULT_SERVER_PARALLEL;
    private List<String> fileSuffixes;
    private String fileEncoding = "UTF-8";
    /**
     * 64 * 1024 * 1024 gives 67,108,864 bytes.
     */
    private long blockSize = 64 * 1024 * 1024L;
    private boolean retry;

    // for hidden pk
    private boolean enableHiddenPk;

    // for some connection params
    private SessionConfig sessionConfig;

    // for internal process
    private transient Database database;
    /**
     * Cached by buildConnectionKey; setConnectionKey replaces it and later buildConnectionKey
     * calls return the replacement.
     */
    private transient ConnectionKey connectionKey;
    private transient ControlManager controlManager;
    /**
     * Filled once by initCsvFormatMap with one format per table, or replaced wholesale through
     * setFormatMap.
     */
    private transient Map<String, CsvFormat> formatMap;

    // for compress
    protected boolean compress;
    /**
     * Defaults to NONE, independent of the compress flag.
     */
    protected CompressAlgo compressAlgo = CompressAlgo.NONE;
    protected int compressLevel;

    /**
     * When true, initCsvFormatMap gives every table the shared format without a header.
     */
    protected boolean autoColumnMapping;
    protected String sourceType;
    /**
     * Lets rebuildAllowedObjectsByUser drop unsupported white-list entries instead of throwing.
     */
    protected boolean all;

    /**
     * Set once initCsvFormatMap finishes and never cleared here, so later changes to the CSV
     * fields or the database do not rebuild the map.
     */
    private boolean loaded = false;

    /**
     * Same value as getFilePath.
     */
    public String getRootPath() {
        return filePath;
    }

    public String getDataPath() {
        return FileUtils.toPath(getStorageConfig().getPath(), "data");
    }

    public String getLogsPath() {
        return getLogsPath(tmpPath, logPath);
    }

    /**
     * Static so callers can compute the path from raw values; a blank logPath falls back to
     * tmpPath joined with "logs", otherwise logPath alone is normalised through FileUtils.toPath.
     */
    public static String getLogsPath(String tmpPath, String logPath) {
        if (StringUtils.isBlank(logPath)) {
            return FileUtils.toPath(tmpPath, "logs");
        }
        return FileUtils.toPath(logPath);
    }

    /**
     * Joins the data path with the database name and appends File.separator; for storage path
     * "/out" and database "db1" this is the joined path of /out, data and db1 ending in a
     * separator. Preconditions throws IllegalArgumentException while databaseName is null.
     */
    public String getDefaultDatabasePath() {
        Preconditions.checkArgument(databaseName != null, "database name has not been set yet");
        return FileUtils.toPath(getDataPath(), databaseName) + File.separator;
    }

    /**
     * Same as the database path with the TABLE object type name as one more segment before the
     * trailing separator.
     */
    public String getDefaultTableDataPath() {
        Preconditions.checkArgument(databaseName != null, "database name has not been set yet");
        return FileUtils.toPath(getDataPath(), databaseName, ObjectType.TABLE.getName())
                + File.separator;
    }

    /**
     * Delegates to the connection key, so buildConnectionKey or setConnectionKey must run first.
     */
    public boolean hasNoSysPrivileges() {
        return connectionKey.hasNoSysPrivileges();
    }

    /**
     * Synchronized on this object so concurrent first calls build a single key; the fields are
     * copied at that first call, and later setter changes do not reach the cached key.
     */
    public synchronized ConnectionKey buildConnectionKey() {
        if (connectionKey == null) {
            connectionKey = new ConnectionKey.Builder()
                    .host(host)
                    .port(port)
                    .cluster(cluster)
                    .tenant(tenant)
                    .username(user)
                    .password(password)
                    .database(databaseName)
                    .connectUsername(connectUser)
                    .connectDatabase(connectDatabaseName)
                    .pubCloud(pubCloud)
                    .noSys(noSys)
                    .sysUser(sysUser)
                    .sysPassword(sysPassword)
                    .concurrency(threads)
                    .sessionConfig(sessionConfig)
                    .build();
        }
        return connectionKey;
    }

    // 注意：这里的formatMap 只存储默认CSV格式的格式化器
    public Map<String, CsvFormat> initCsvFormatMap() {
        // Fast path once the map exists, without taking the lock.
        if (loaded) {
            return formatMap;
        }
        // Locks on the class, not the instance, so first builds of every parameter object run one
        // at a time; the second loaded check stops a waiting thread from rebuilding.
        synchronized (BaseParameter.class) {
            if (loaded) {
                return formatMap;
            }
            formatMap = new HashMap<>(16);
            // Starts from the MYSQL preset; the comma here is overwritten by the configured
            // separator further down.
            CsvFormat format = CsvFormat.MYSQL.withColumnSeparator(",");
            format = format.withTrim(isWithTrim());
            // Ignoring empty lines and surrounding spaces are always switched on here, whatever
            // the instance fields say.
            format = format.withIgnoreEmptyLines(true);
            format = format.withIgnoreSurroundingSpaces(true);
            format = format.withSkipHeaderRecord(isSkipHeader());
            format = format.withTrailingColumnSeparator(isTrailingDelimiter());
            format = format.withQuote(getColumnDelimiter());
            // Load runs keep the preset's quote mode.
            if (this instanceof DumpParameter) {
                format = format.withQuoteMode(getColumnQuoteMode());
            }
            format = format.withNullString(getNullString());
            // Load runs take the empty string from LoadParameter; every other subclass uses "".
            format = format.withEmptyString(this instanceof LoadParameter
                    ? ((LoadParameter) this).getEmptyString()
                    : "");
            format = format.withEmptyReplacer(getEmptyReplacer());
            final Character escapeCharacter = getEscapeCharacter();
            // The character is turned into a String and back through the format's toChar; null
            // switches escaping off.
            if (escapeCharacter != null) {
                format = format.withEscape(format.toChar(String.valueOf(escapeCharacter)));
            } else {
                format = format.withEscape(null);
            }
            final String columnSeparator = String.valueOf(getColumnSeparator());
            format = format.withColumnSeparator(columnSeparator);
            // The record separator is only overridden when one is configured.
            if (getLineSeparator() != null) {
                format = format.withRecordSeparator(getLineSeparator());
            }

            // One entry per table of the attached Database, so setDatabase must have been called;
            // all entries derive from the same base format.
            for (String tableName : getDatabase().getTableNames()) {
                // With automatic column mapping no header is set on the format.
                if (autoColumnMapping) {
                    formatMap.put(tableName, format);
                } else {
                    // Otherwise the header is the table's column names as the Database reports
                    // them.
                    String[] colNames = getDatabase().getTableInfo(tableName).getColumnNames();
                    // 如果是导出且格式为 CSV
                    if (this instanceof DumpParameter && getDataFormat() == DataFormat.CSV) {
                        // Only dump runs writing CSV pass the names through the column case mode
                        // before they become the header.
                        colNames = ColumnCaseMode.apply(colNames, getColumnCaseMode());
                    }
                    formatMap.put(tableName, format.withHeader(colNames));
                }
            }
            // Set inside the lock after the map is complete, so the fast path never returns a
            // half-filled map.
            loaded = true;
        }
        return formatMap;
    }

    /**
     * 参数校验
     */
    public void rebuildAllowedObjectsByUser(ServerMode serverMode) {
        // True when the white list names users or roles; for example pubCloud and all both true
        // with white list {TABLE, ROLE} leaves {TABLE}.
        boolean hasObjUserOrRole = whiteListMap.containsKey(ObjectType.OBJ_USER)
                || whiteListMap.containsKey(ObjectType.ROLE);
        if (hasObjUserOrRole && pubCloud) {
            // Without all, public cloud and user or role filters are rejected outright.
            if (!isAll()) {
                throw new IllegalArgumentException(
                        "Option --public-cloud does not support the --obj-user and --role options");
            }
            // With all, both keys are removed so the rest of the run proceeds without them.
            whiteListMap.remove(ObjectType.OBJ_USER);
            whiteListMap.remove(ObjectType.ROLE);
        }
        // ROLE survives only in Oracle mode; in any other mode it is rejected, or removed when all
        // is set.
        if (whiteListMap.containsKey(ObjectType.ROLE)) {
            if (!serverMode.isOracleMode()) {
                if (!isAll()) {
                    throw new IllegalArgumentException(
                            "Option --role does not support users in MySQL mode");
                }
                whiteListMap.remove(ObjectType.ROLE);
            }
        }
    }

    /**
     * Returns the live set, so additions by callers change this parameter directly.
     */
    public Set<String> getExcludeDataTypes() {
        return excludeDataTypes;
    }

    public Set<ObjectType> getExcludeObjectTypes() {
        return excludeObjectTypes;
    }

    public Set<String> getExcludeColumnNames() {
        return excludeColumnNames;
    }

    public LinkedHashSet<String> getIncludeColumnNames() {
        return includeColumnNames;
    }

    public Map<ObjectType, Set<String>> getBlackListMap() {
        return blackListMap;
    }

    /**
     * Live map that rebuildAllowedObjectsByUser may prune.
     */
    public Map<ObjectType, Set<String>> getWhiteListMap() {
        return whiteListMap;
    }

    public Map<String, Map<String, MapObject>> getColumnNameMapping() {
        return columnNameMapping;
    }

    public boolean isPubCloud() {
        return pubCloud;
    }

    public void setPubCloud(boolean pubCloud) {
        this.pubCloud = pubCloud;
    }

    public boolean isIgnoreEscape() {
        return ignoreEscape;
    }

    public void setIgnoreEscape(boolean ignoreEscape) {
        this.ignoreEscape = ignoreEscape;
    }

    public boolean isNoSys() {
        return noSys;
    }

    public void setNoSys(boolean noSys) {
        this.noSys = noSys;
    }

    public boolean isUseServer() {
        return useServer;
    }

    public void setUseServer(boolean useServer) {
        this.useServer = useServer;
    }

    public boolean isLogicalDatabase() {
        return logicalDatabase;
    }

    public void setLogicalDatabase(boolean logicalDatabase) {
        this.logicalDatabase = logicalDatabase;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getCluster() {
        return cluster;
    }

    public void setCluster(String cluster) {
        this.cluster = cluster;
    }

    public String getTenant() {
        return tenant;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getConnectUser() {
        return connectUser;
    }

    public void setConnectUser(String connectUser) {
        this.connectUser = connectUser;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public String getConnectDatabaseName() {
        return connectDatabaseName;
    }

    public void setConnectDatabaseName(String connectDatabaseName) {
        this.connectDatabaseName = connectDatabaseName;
    }

    public String getSysUser() {
        return sysUser;
    }

    public void setSysUser(String sysUser) {
        this.sysUser = sysUser;
    }

    public String getSysPassword() {
        return sysPassword;
    }

    public void setSysPassword(String sysPassword) {
        this.sysPassword = sysPassword;
    }

    public boolean isUseServerPrepStmts() {
        return useServerPrepStmts;
    }

    public void setUseServerPrepStmts(boolean useServerPrepStmts) {
        this.useServerPrepStmts = useServerPrepStmts;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public StorageConfig getStorageConfig() {
        return storageConfig;
    }

    public void setStorageConfig(StorageConfig storageConfig) {
        this.storageConfig = storageConfig;
    }

    public String getTmpPath() {
        return tmpPath;
    }

    public void setTmpPath(String tmpPath) {
        this.tmpPath = tmpPath;
    }

    public String getCtlPath() {
        return ctlPath;
    }

    public void setCtlPath(String ctlPath) {
        this.ctlPath = ctlPath;
    }

    public String getColumnSplitter() {
        return columnSplitter;
    }

    public void setColumnSplitter(String columnSplitter) {
        this.columnSplitter = columnSplitter;
    }

    public boolean isIncludeDdl() {
        return includeDdl;
    }

    public void setIncludeDdl(boolean includeDdl) {
        this.includeDdl = includeDdl;
    }

    public DataFormat getDataFormat() {
        return dataFormat;
    }

    public void setDataFormat(DataFormat dataFormat) {
        this.dataFormat = dataFormat;
    }

    @Deprecated
    public String getNlsDateFormat() {
        return nlsDateFormat;
    }

    @Deprecated
    public void setNlsDateFormat(String nlsDateFormat) {
        this.nlsDateFormat = nlsDateFormat;
    }

    @Deprecated
    public String getNlsTimestampFormat() {
        return nlsTimestampFormat;
    }

    @Deprecated
    public void setNlsTimestampFormat(String nlsTimestampFormat) {
        this.nlsTimestampFormat = nlsTimestampFormat;
    }

    @Deprecated
    public String getNlsTimestampTzFormat() {
        return nlsTimestampTzFormat;
    }

    @Deprecated
    public void setNlsTimestampTzFormat(String nlsTimestampTzFormat) {
        this.nlsTimestampTzFormat = nlsTimestampTzFormat;
    }

    public String getSocksProxyHost() {
        return socksProxyHost;
    }

    public void setSocksProxyHost(String socksProxyHost) {
        this.socksProxyHost = socksProxyHost;
    }

    public String getSocksProxyPort() {
        return socksProxyPort;
    }

    public void setSocksProxyPort(String socksProxyPort) {
        this.socksProxyPort = socksProxyPort;
    }

    /**
     * Only a setter exists; the value is read through getLogsPath.
     */
    public void setLogPath(String logPath) {
        this.logPath = logPath;
    }

    public Character getEscapeCharacter() {
        return escapeCharacter;
    }

    public void setEscapeCharacter(Character escapeCharacter) {
        this.escapeCharacter = escapeCharacter;
    }

    public Character getColumnDelimiter() {
        return columnDelimiter;
    }

    public void setColumnDelimiter(Character columnDelimiter) {
        this.columnDelimiter = columnDelimiter;
    }

    public QuoteMode getColumnQuoteMode() {
        return columnQuoteMode;
    }

    public void setColumnQuoteMode(QuoteMode columnQuoteMode) {
        this.columnQuoteMode = columnQuoteMode;
    }

    public String getColumnSeparator() {
        return columnSeparator;
    }

    public void setColumnSeparator(String columnSeparator) {
        this.columnSeparator = columnSeparator;
    }

    public String getLineSeparator() {
        return lineSeparator;
    }

    public void setLineSeparator(String lineSeparator) {
        this.lineSeparator = lineSeparator;
    }

    public String getNullString() {
        return nullString;
    }

    public void setNullString(String nullString) {
        this.nullString = nullString;
    }

    public String getEmptyReplacer() {
        return emptyReplacer;
    }

    public void setEmptyReplacer(String emptyReplacer) {
        this.emptyReplacer = emptyReplacer;
    }

    public boolean isSkipHeader() {
        return skipHeader;
    }

    public void setSkipHeader(boolean skipHeader) {
        this.skipHeader = skipHeader;
    }

    public ColumnCaseMode getColumnCaseMode() {
        return columnCaseMode;
    }

    public void setColumnCaseMode(ColumnCaseMode columnCaseMode) {
        this.columnCaseMode = columnCaseMode;
    }

    public boolean isSkipFooter() {
        return skipFooter;
    }

    public void setSkipFooter(boolean skipFooter) {
        this.skipFooter = skipFooter;
    }

    public boolean isWithTrim() {
        return withTrim;
    }

    public void setWithTrim(boolean withTrim) {
        this.withTrim = withTrim;
    }

    public boolean isTrailingDelimiter() {
        return trailingDelimiter;
    }

    public void setTrailingDelimiter(boolean trailingDelimiter) {
        this.trailingDelimiter = trailingDelimiter;
    }

    public boolean isIgnoreEmptyLine() {
        return ignoreEmptyLine;
    }

    public void setIgnoreEmptyLine(boolean ignoreEmptyLine) {
        this.ignoreEmptyLine = ignoreEmptyLine;
    }

    public int getThreads() {
        return threads;
    }

    /**
     * Does not change the concurrency of a connection key that was already built.
     */
    public void setThreads(int threads) {
        this.threads = threads;
    }

    public boolean isThreadIsSetByDefault() {
        return threadIsSetByDefault;
    }

    public void setThreadIsSetByDefault(boolean threadIsSetByDefault) {
        this.threadIsSetByDefault = threadIsSetByDefault;
    }

    public int getParallel() {
        return parallel;
    }

    public void setParallel(int parallel) {
        this.parallel = parallel;
    }

    public List<String> getFileSuffixes() {
        return fileSuffixes;
    }

    public void setFileSuffixes(List<String> fileSuffixes) {
        this.fileSuffixes = fileSuffixes;
    }

    public String getFileEncoding() {
        return fileEncoding;
    }

    public void setFileEncoding(String fileEncoding) {
        this.fileEncoding = fileEncoding;
    }

    public long getBlockSize() {
        return blockSize;
    }

    public void setBlockSize(long blockSize) {
        this.blockSize = blockSize;
    }

    public boolean isRetry() {
        return retry;
    }

    public void setRetry(boolean retry) {
        this.retry = retry;
    }

    public boolean isEnableHiddenPk() {
        return enableHiddenPk;
    }

    public void setEnableHiddenPk(boolean enableHiddenPk) {
        this.enableHiddenPk = enableHiddenPk;
    }

    public SessionConfig getSessionConfig() {
        return sessionConfig;
    }

    public void setSessionConfig(SessionConfig sessionConfig) {
        this.sessionConfig = sessionConfig;
    }

    /**
     * Must be set before initCsvFormatMap, which reads its table names and column names.
     */
    public Database getDatabase() {
        return database;
    }

    public void setDatabase(Database database) {
        this.database = database;
    }

    public void setConnectionKey(ConnectionKey connectionKey) {
        this.connectionKey = connectionKey;
    }

    public ConnectionKey getConnectionKey() {
        return connectionKey;
    }

    public void setControlManager(ControlManager controlManager) {
        this.controlManager = controlManager;
    }

    public ControlManager getControlManager() {
        return controlManager;
    }

    /**
     * Does not touch the loaded flag, so after the first build initCsvFormatMap keeps returning
     * the map set here.
     */
    public void setFormatMap(Map<String, CsvFormat> formatMap) {
        this.formatMap = formatMap;
    }

    /**
     * Null until initCsvFormatMap runs or a map is set.
     */
    public Map<String, CsvFormat> getFormatMap() {
        return formatMap;
    }

    public boolean isCompress() {
        return compress;
    }

    public void setCompress(boolean compress) {
        this.compress = compress;
    }

    public CompressAlgo getCompressAlgo() {
        return compressAlgo;
    }

    public void setCompressAlgo(CompressAlgo compressAlgo) {
        this.compressAlgo = compressAlgo;
    }

    public int getCompressLevel() {
        return compressLevel;
    }

    public void setCompressLevel(int compressLevel) {
        this.compressLevel = compressLevel;
    }

    public boolean isAutoColumnMapping() {
        return autoColumnMapping;
    }

    /**
     * Read by initCsvFormatMap only on its first build.
     */
    public void setAutoColumnMapping(boolean autoColumnMapping) {
        this.autoColumnMapping = autoColumnMapping;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public boolean isAll() {
        return all;
    }

    /**
     * Read by rebuildAllowedObjectsByUser to choose between removing entries and throwing.
     */
    public void setAll(boolean all) {
        this.all = all;
    }

}
