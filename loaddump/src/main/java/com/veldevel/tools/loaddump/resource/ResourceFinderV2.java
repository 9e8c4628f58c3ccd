/*
 * Finds files under the configured storage URI and turns each one into a ResourceV2 bound to a
 * schema object or a table, based on a snapshot of LoadParameter taken in the constructor. Schema
 * listing first gathers DDL-suffixed files and removes database-level schema files. In remap mode
 * it then builds a path-to-source-id inventory, which also prepares the RemapPlan. Finally it
 * filters what is left by object-type directory, target schema and white/black lists. Record
 * listing either walks partition directories (locally or remotely), taking the table from the
 * first directory name, or filters by suffix or regex and binds each file by the default name
 * rule, the regex or the remap plan. One compiled pattern is shared by listing filters and name
 * binding.
 */
package com.veldevel.tools.loaddump.resource;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.collect.Lists.newArrayList;
import static com.veldevel.tools.loaddump.common.enums.DataFormat.DDL;
import static com.veldevel.tools.loaddump.common.enums.DataFormat.MIX;
import static com.veldevel.tools.loaddump.common.enums.ObjectType.FILE;
import static com.veldevel.tools.loaddump.common.enums.ObjectType.TABLE;
import static com.veldevel.tools.loaddump.utils.CollectionUtils.isEmpty;
import static com.veldevel.tools.loaddump.utils.DBUtils.extractObjectName;
import static com.veldevel.tools.loaddump.utils.DBUtils.matches;
import static com.veldevel.tools.loaddump.utils.FileUtils.getTableName;
import static com.veldevel.tools.loaddump.utils.StringUtils.isBlank;
import static com.veldevel.tools.loaddump.utils.StringUtils.isNotBlank;
import static com.veldevel.tools.loaddump.utils.StringUtils.isNotEmpty;

import com.google.common.base.Stopwatch;
import com.veldevel.tools.loaddump.common.enums.DataFormat;
import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.common.enums.SourceType;
import com.veldevel.tools.loaddump.common.enums.StorageType;
import com.veldevel.tools.loaddump.common.model.LoadParameter;
import com.veldevel.tools.loaddump.common.model.storage.StorageConfig;
import com.veldevel.tools.loaddump.loader.remap.RemapObjectId;
import com.veldevel.tools.loaddump.loader.remap.RemapPlan;
import com.veldevel.tools.loaddump.loader.restore.DatabaseRestorePlan;
import com.veldevel.tools.loaddump.utils.FileUtils;
import com.veldevel.tools.loaddump.utils.ObjectNameFileCodec;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceFinderV2 {

    private final static Logger log = LoggerFactory.getLogger(ResourceFinderV2.class);
    private final LoadParameter parameter;
    private final StorageConfig storageConfig;
    private final String filePath;
    /**
     * When non-null, both schema listing and record listing outside partition mode return only
     * this file and skip the storage listing.
     */
    private final FileStatus inputFile;
    private final List<String> fileSuffixes;
    /**
     * Serves as the set of allowed target tables; in partition mode an empty list lets the first
     * directory name become the table.
     */
    private final List<String> tableNames;
    private final RemapPlan remapPlan;
    private final DatabaseRestorePlan databaseRestorePlan;
    /**
     * Stays null when the configured expression is blank, and every regex branch below tests for
     * that null.
     */
    private Pattern fileNameRegularExprPattern;

    public ResourceFinderV2(LoadParameter parameter) {
        this.parameter = parameter;
        this.filePath = parameter.getFilePath();
        this.storageConfig = parameter.getStorageConfig();
        this.inputFile = parameter.getInputFile();
        String fileNameRegularExpr = parameter.getFileNameRegExp();
        // A malformed expression makes Pattern.compile throw PatternSyntaxException, so
        // construction fails before any listing starts.
        if (StringUtils.isNotBlank(fileNameRegularExpr)) {
            this.fileNameRegularExprPattern = Pattern.compile(fileNameRegularExpr);
        }
        this.fileSuffixes = parameter.getFileSuffixes();
        this.tableNames = parameter.getDatabase().getTableNames();
        this.remapPlan = parameter.getRemapPlan();
        this.databaseRestorePlan = parameter.getDatabaseRestorePlan();
    }

    public List<ResourceV2> listSchemaResources() throws Exception {
        if (inputFile != null) {
            return newArrayList(new ResourceV2(this.storageConfig, FILE.getName(), inputFile.getPath().getName(),
                    inputFile.getPath(), inputFile.getLen()));
        }
        log.info("List all matched data files in dest path...");
        final Stopwatch stopwatch = Stopwatch.createStarted();
        final DataFormat dataFormat = parameter.getDataFormat();
        // MIX and DDL use the configured suffixes; any other format falls back to DDL's own
        // suffixes, so this listing always targets schema files, keeps empty files and never
        // applies the data-file regex.
        List<String> suffix = dataFormat == MIX || dataFormat == DDL ? fileSuffixes : DDL.getFileSuffixes();
        List<FileStatus> fileStatuses = listFileStatus(suffix, true, false);
        // Candidates here may include paths that were never listed; only those actually present in
        // fileStatuses are removed below.
        Set<Path> databaseSchemaFiles = findDatabaseSchemaFiles(fileStatuses);
        // NOTE: database schema file binding has a high priority
        fileStatuses.removeIf(status -> databaseSchemaFiles.contains(status.getPath()));
        // This runs before filtering because building the inventory calls remapPlan.prepare, and
        // filtering then relies on isSelectedSourceTable and routeTable with the prepared plan.
        Map<Path, RemapObjectId> remapSources = remapPlan == null ? null : prepareRemapInventory(fileStatuses);
        List<ResourceV2> resources = filterMatchedSchemaResources(fileStatuses, remapSources);
        log.info("Find {} data files in \"{}\" success. Elapsed: {}", resources.size(), new Path(storageConfig.getUri()),
                stopwatch);
        return resources;
    }

    /**
     * Returns the files treated as whole-database schema files: none for MIX, the restore plan's
     * choice when that plan exists, and otherwise one derived name per database root. Example: a
     * listed file /dump/db1/<type>/t1-schema.sql whose parent names a known object type gives the
     * root /dump/db1 and the candidate /dump/db1/db1-schema.sql.
     */
    private Set<Path> findDatabaseSchemaFiles(List<FileStatus> fileStatuses) {
        if (parameter.getDataFormat() == MIX) {
            return Collections.emptySet();
        }
        Set<Path> databaseSchemaFiles = new HashSet<>();
        if (databaseRestorePlan != null) {
            for (FileStatus fileStatus : fileStatuses) {
                if (databaseRestorePlan.isDatabaseSchemaFile(fileStatus.getPath())) {
                    databaseSchemaFiles.add(fileStatus.getPath());
                }
            }
            return databaseSchemaFiles;
        }
        Set<Path> databaseRoots = new HashSet<>();
        for (FileStatus fileStatus : fileStatuses) {
            Path objectTypePath = fileStatus.getPath().getParent();
            Path databaseRoot = objectTypePath == null ? null : objectTypePath.getParent();
            // Unknown directory names map to FILE, as the remap check further down relies on, so
            // flat or irregular layouts contribute no database root.
            if (databaseRoot != null && ObjectType.valueOfName(objectTypePath.getName()) != ObjectType.FILE) {
                databaseRoots.add(databaseRoot);
            }
        }
        for (Path databaseRoot : databaseRoots) {
            databaseSchemaFiles.add(new Path(databaseRoot, databaseRoot.getName() + "-schema.sql"));
        }
        return databaseSchemaFiles;
    }

    /**
     * Returns true only in multi-database import without a remap or restore plan, for non-FILE
     * objects whose grandparent directory names another database; for example,
     * /dump/db2/<type>/t.sql is skipped while importing into db1.
     */
    private boolean shouldSkip(Path filePath, ObjectType objectType) {
        // In Remap mode, each schema-scoped objectId has been selected and routed by RemapPlan after validation.
        if (remapPlan != null || databaseRestorePlan != null) {
            return false;
        }
        // 私有模式导入 Mysql 备份的多库，针对不是当前导入目标库的对象直接跳过
        if (!parameter.isMultiDatabaseImport() || objectType == FILE) {
            return false;
        }
        // 文件路径上一级目录存的是库名(Path: {database}/{objectType}/{objectName}), 获取其中的数据库进行判断
        // 拼表模式下，文件路径格式不对，不需要判断，可以跳过
        String schema = extractObjectName(filePath.getParent().getParent().getName(), null);
        return !parameter.getDatabaseName().equals(schema);
    }

    /**
     * Builds schema resources in listing order, dropping files that are unselected by the remap
     * plan, routed to another schema, in a foreign database, of a type missing from the whitelist
     * map, or excluded by the name lists.
     */
    private List<ResourceV2> filterMatchedSchemaResources(List<FileStatus> fileStatuses,
            Map<Path, RemapObjectId> remapSources) {
        Map<ObjectType, Set<String>> whiteListMap = parameter.getWhiteListMap();
        Map<ObjectType, Set<String>> blackListMap = parameter.getBlackListMap();

        // In MIX format every file is typed FILE and imported under its raw name, so neither the
        // directory layout nor the lists are consulted for it.
        boolean compatibleWith3rd = parameter.getDataFormat() == MIX;

        List<ResourceV2> resources = new ArrayList<>(fileStatuses.size());
        Set<ObjectType> objectTypes = new HashSet<>();
        for (FileStatus fileStatus : fileStatuses) {
            Path filePath = fileStatus.getPath();
            String fileName = filePath.getName();
            String parentPath = filePath.getParent().toString();

            // 兼容 3rd 导入库表
            String objectTypeName = FILE.getName();
            // The object type comes from the parent directory name only when the format is not MIX
            // and DDL is included; otherwise it stays FILE.
            if (!compatibleWith3rd && parameter.isIncludeDdl()) {
                objectTypeName = new Path(parentPath).getName();
            }

            ObjectType objectType =
                    isNotBlank(objectTypeName) ? ObjectType.valueOfName(objectTypeName) : FILE;

            RemapObjectId sourceObject = null;
            RemapObjectId targetObject = null;
            // Only files present in the inventory (TABLE entries) get a source id; other object
            // types keep a null target and follow the ordinary path.
            if (remapSources != null) {
                sourceObject = remapSources.get(filePath);
                if (sourceObject != null) {
                    if (!remapPlan.isSelectedSourceTable(sourceObject)) {
                        continue;
                    }
                    targetObject = remapPlan.routeTable(sourceObject);
                }
            }

            // 私有模式导入 Mysql 备份的多库，针对不是当前导入目标库的对象直接跳过
            boolean targetSchemaMismatch =
                    targetObject != null && !parameter.getDatabaseName().equals(targetObject.getSchemaName());
            if (targetSchemaMismatch || shouldSkip(filePath, objectType)) {
                log.info("Cannot find a binding for \"{}\" in \"{}\", ignore it", filePath,
                        parameter.getDatabaseName());
                continue;
            }
            // Only types that survived the schema checks are recorded, and they feed only the
            // warning at the end.
            objectTypes.add(objectType);

            if (compatibleWith3rd && objectType == FILE) {
                resources.add(new ResourceV2(storageConfig, objectType.getName(), fileName, filePath, fileStatus.getLen()));
                continue;
            }

            // A non-FILE type must be a key of the whitelist map, even with an empty set, or all
            // its files are dropped.
            if (!whiteListMap.containsKey(objectType) && objectType != FILE) {
                continue;
            }

            // trim "-schema.sql"
            int index = fileName.lastIndexOf("-schema.sql");
            String objectName = targetObject == null
                    ? (index > 0 ? fileName.substring(0, index) : fileName)
                    : targetObject.getName();
            if (targetObject == null) {
                objectName = ObjectNameFileCodec.decode(objectName);
            }

            // An empty or absent whitelist admits every name, and a blacklist match always wins
            // over the whitelist.
            Set<String> whiteSet = whiteListMap.getOrDefault(objectType, new HashSet<>());
            Set<String> blackSet = blackListMap.getOrDefault(objectType, new HashSet<>());

            if (matches(blackSet, objectName) || !isEmpty(whiteSet) && !matches(whiteSet, objectName)) {
                continue;
            }

            if (targetObject == null) {
                resources.add(new ResourceV2(storageConfig, objectType.getName(), objectName, filePath, fileStatus.getLen()));
            } else {
                resources.add(new ResourceV2(storageConfig, objectType.getName(), sourceObject, targetObject, filePath,
                        fileStatus.getLen()));
            }
        }

        // The per-type lists are flattened only to decide whether any filter was configured at
        // all.
        Set<String> whiteList = whiteListMap.entrySet().stream()
                .flatMap(e -> e.getValue().stream()).collect(Collectors.toSet());
        Set<String> blackList = blackListMap.entrySet().stream()
                .flatMap(e -> e.getValue().stream()).collect(Collectors.toSet());

        // FILE-typed entries bypass the white/black lists (MIX adds them before the lists are
        // read), which is the case this warning reports.
        if (objectTypes.contains(FILE) && (!whiteList.isEmpty() || !blackList.isEmpty())) {
            log.warn("Due to the directory structure mismatch, "
                    + "files ending in -schema.sql will be imported unfiltered.");
        }
        return resources;
    }

    /**
     * Checks three cases in order: partition-style source types are handled first and ignore
     * inputFile; then a single input file is bound to the first table name; otherwise storage is
     * listed and filtered.
     */
    public List<ResourceV2> listRecordResources(boolean ignoreEmptyFile) throws Exception {
        final Stopwatch stopwatch = Stopwatch.createStarted();

        String sourceType = parameter.getSourceType();

        if (SourceType.supportsDirNameAsPartitionValue(sourceType)) {
            List<ResourceV2> resources = listRecordResourcesWithSourceType();
            log.info("Find {} data files in: \"{}\" success. Elapsed: {}", resources.size(),
                    new Path(storageConfig.getUri()), stopwatch);
            return resources;
        }

        if (inputFile != null) {
            // Expects at least one table name when an input file is given, since get(0) throws on
            // an empty list.
            return newArrayList(new ResourceV2(storageConfig, TABLE.getName(), tableNames.get(0), inputFile.getPath(),
                    inputFile.getLen()));
        }

        log.info("Listing all matched data files in dest path...");
        // The regex, when set, replaces the suffix test in the listing, and empty files are kept
        // or dropped according to the caller's flag.
        List<FileStatus> fileStatuses = listFileStatus(fileSuffixes, ignoreEmptyFile, true);
        List<ResourceV2> resources = filterMatchedRecordResources(fileStatuses);
        log.info("Find {} data files in: \"{}\" success. Elapsed: {}", resources.size(),
                new Path(storageConfig.getUri()), stopwatch);
        return resources;
    }

    /**
     * Binds each listed file to a table name and drops files with no binding or belonging to a
     * foreign database.
     */
    private List<ResourceV2> filterMatchedRecordResources(List<FileStatus> fileStatuses) {
        boolean isNotUseRegularExpr = this.fileNameRegularExprPattern == null;

        List<ResourceV2> resources = new ArrayList<>(fileStatuses.size());
        for (FileStatus fileStatus : fileStatuses) {
            Path filePath = fileStatus.getPath();
            String tableName;
            // Remap binding takes precedence; without it, the absence of a regex selects the
            // default name rule.
            if (this.remapPlan != null) {
                tableName = bindingRemappedFileToTable(filePath, this.fileNameRegularExprPattern);
            } else {
                tableName = isNotUseRegularExpr
                        ? bindingFileToTableByDefaultRule(this.tableNames, filePath)
                        : bindingFileToTableByRegex(this.databaseRestorePlan == null
                                ? this.parameter.getDatabaseName()
                                : this.databaseRestorePlan.getSourceDatabase(),
                                this.tableNames, filePath, this.fileNameRegularExprPattern);
            }
            if (tableName == null) {
                log.info("Cannot find a binding for \"{}\" in \"{}\", ignore it", filePath, parameter.getDatabaseName());
                continue;
            }

            String parentPath = filePath.getParent().toString();
            String parentPathName = new Path(parentPath).getName();
            // The directory-derived type is always used for the database check, but the resource
            // records it only when DDL is included and FILE otherwise.
            ObjectType objectTypeByPath =
                    isNotBlank(parentPathName) ? ObjectType.valueOfName(parentPathName) : FILE;
            // 私有模式导入 Mysql 备份的多库，针对不是当前导入目标库的对象直接跳过
            if (shouldSkip(filePath, objectTypeByPath)) {
                log.info("Cannot find a binding for \"{}\" in \"{}\", ignore it", filePath, parameter.getDatabaseName());
                continue;
            }
            ObjectType objectType = parameter.isIncludeDdl() ? objectTypeByPath : FILE;
            resources.add(new ResourceV2(storageConfig, objectType.getName(), tableName, filePath, fileStatus.getLen()));
            log.info("Binding table: \"{}\".\"{}\" to file: \"{}\" finished", parameter.getDatabaseName(), tableName,
                    filePath);
        }
        return resources;
    }

    /**
     * Validates that every listed file has the <schema>/<object-type>/<object>-schema.sql layout,
     * a known type directory and the suffix, and throws IllegalArgumentException on the first
     * violation. It records only TABLE files, keyed by path in listing order, then prepares the
     * plan with all of them, even when none were found.
     */
    private Map<Path, RemapObjectId> prepareRemapInventory(List<FileStatus> fileStatuses) {
        Map<Path, RemapObjectId> remapSources = new LinkedHashMap<>();
        List<RemapObjectId> sourceTables = new ArrayList<>();
        for (FileStatus fileStatus : fileStatuses) {
            Path path = fileStatus.getPath();
            Path objectTypePath = path.getParent();
            Path schemaPath = objectTypePath == null ? null : objectTypePath.getParent();
            checkArgument(objectTypePath != null && schemaPath != null,
                    "Remap requires native obdumper path <schema>/<object-type>/<object>-schema.sql: %s", path);
            ObjectType objectType = ObjectType.valueOfName(objectTypePath.getName());
            checkArgument(objectType != FILE, "Unknown object type directory in Remap input: %s", objectTypePath);
            checkArgument(path.getName().endsWith("-schema.sql"),
                    "Remap requires native obdumper DDL file names ending with %s: %s", "-schema.sql", path);
            // Removes exactly the suffix length, for example "orders-schema.sql" becomes "orders",
            // before decoding the file-safe name.
            String objectName = path.getName().substring(0, path.getName().length() - "-schema.sql".length());
            objectName = ObjectNameFileCodec.decode(objectName);
            if (objectType == TABLE) {
                RemapObjectId source = remapPlan.sourceObjectId(schemaPath.getName(), objectName);
                remapSources.put(path, source);
                sourceTables.add(source);
            }
        }
        remapPlan.prepare(sourceTables);
        return remapSources;
    }

    /**
     * Returns the target table name for a data file in remap mode, or null when the file can't be
     * bound, isn't selected, is routed to another database, or its target is not among tableNames.
     */
    private String bindingRemappedFileToTable(Path path, Pattern fileNamePattern) {
        String sourceSchema = extractSourceSchema(path);
        String sourceTable;
        if (fileNamePattern == null) {
            String name = path.getName();
            String compressSuffix = parameter.getCompressAlgo().getSuffix();
            // The compression suffix is cut at its first occurrence, and only when it does not
            // start the name; for example, "orders.csv.gz" with ".gz" becomes "orders.csv".
            if (isNotEmpty(compressSuffix) && name.indexOf(compressSuffix) > 0) {
                name = name.substring(0, name.indexOf(compressSuffix));
            }
            sourceTable = inferRemapSourceTable(sourceSchema, name);
        } else {
            Matcher matcher = fileNamePattern.matcher(extractObjectName(path.getName(), null));
            if (!matcher.matches()) {
                return null;
            }
            // Both named groups are optional: a schema group overrides the directory-derived
            // schema, and the table group is read the same way.
            String regexSchema = namedGroup(matcher, "schema");
            if (isNotBlank(regexSchema)) {
                sourceSchema = regexSchema;
            }
            sourceTable = namedGroup(matcher, "table");
            // Without a table group, the source schema must hold exactly one table, or an
            // IllegalArgumentException reports the count.
            if (isBlank(sourceTable)) {
                Set<String> candidates = remapPlan.getSourceTableNames(sourceSchema);
                checkArgument(candidates.size() == 1,
                        "Cannot bind Remap data file without a table capture group "
                                + "when source schema %s has %s tables",
                        sourceSchema, candidates.size());
                sourceTable = candidates.iterator().next();
            }
        }
        if (isBlank(sourceTable)) {
            return null;
        }
        RemapObjectId source = remapPlan.sourceObjectId(sourceSchema, sourceTable);
        if (!remapPlan.isSelectedSourceTable(source)) {
            return null;
        }
        RemapObjectId target = remapPlan.routeTable(source);
        if (!parameter.getDatabaseName().equals(target.getSchemaName())
                || !this.tableNames.contains(target.getName())) {
            return null;
        }
        log.info("Binding remapped table: \"{}\" -> \"{}\" to file: \"{}\" finished", source, target, path);
        return target.getName();
    }

    /**
     * Tries source table names longest first so that a longer name is not taken by a shorter
     * prefix. For tables "t" and "t.1" and file "t.1.csv", "t.1" is checked first and wins, where
     * "t" would also have matched via "t.". Each name is tried bare, in backticks, in double
     * quotes and in brackets, followed by "." or "_ob_identical_".
     */
    private String inferRemapSourceTable(String sourceSchema, String fileName) {
        List<String> candidates = new ArrayList<>(remapPlan.getSourceTableNames(sourceSchema));
        candidates.sort((left, right) -> Integer.compare(right.length(), left.length()));
        for (String candidate : candidates) {
            String[] rendered = new String[] {candidate, "`" + candidate + "`", "\"" + candidate + "\"",
                    "[" + candidate + "]"};
            for (String value : rendered) {
                if (fileName.startsWith(value + ".") || fileName.startsWith(value + "_ob_identical_")) {
                    return candidate;
                }
            }
        }
        // With no match, the name from the default rule is used; the caller's sourceObjectId and
        // selection checks decide whether it binds.
        return ObjectNameFileCodec.decode(FileUtils.getTableName(fileName));
    }

    /**
     * Matcher.group(String) throws IllegalArgumentException for an undefined group, which is
     * mapped to null; a defined group that did not participate also yields null.
     */
    private static String namedGroup(Matcher matcher, String groupName) {
        try {
            return matcher.group(groupName);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * The source schema is the grandparent directory name; files fewer than two levels deep fail
     * with IllegalArgumentException.
     */
    private String extractSourceSchema(Path filePath) {
        Path objectTypePath = filePath.getParent();
        Path schemaPath = objectTypePath == null ? null : objectTypePath.getParent();
        checkArgument(schemaPath != null, "Cannot infer source schema from native obdumper path: %s", filePath);
        return schemaPath.getName();
    }

    /**
     * Lists all files recursively under the storage URI and skips directories, repeated paths and,
     * if asked, empty files. When regex filtering applies, only files whose extracted object name
     * fully matches are kept and suffixes are ignored; otherwise a file must end with one of the
     * suffixes. An empty suffix list with no regex therefore keeps nothing.
     */
    private List<FileStatus> listFileStatus(List<String> suffixes, boolean ignoreEmptyFile, boolean applyDataFileRegex)
            throws Exception {
        List<FileStatus> result = new ArrayList<>();
        boolean filterByDataFileRegex = applyDataFileRegex && this.fileNameRegularExprPattern != null;

        FileSystem fs = storageConfig.getFileSystem();
        Iterator<FileStatus> fIter = FileUtils.listFiles(fs, new Path(storageConfig.getUri()), true);
        Set<String> foundPaths = new HashSet<>();
        while (fIter.hasNext()) {
            FileStatus status = fIter.next();
            // Duplicates are detected by the URI path alone, so the first entry seen for a path is
            // the one kept.
            String path = status.getPath().toUri().getPath();
            if (foundPaths.contains(path)) {
                continue;
            }

            foundPaths.add(path);
            if (!status.isFile()) {
                continue;
            }
            if (status.getLen() == 0 && ignoreEmptyFile) {
                log.info("File: \"{}\" is empty and ignore setting is true, ignore it", path);
                continue;
            }

            if ((!filterByDataFileRegex || !this.fileNameRegularExprPattern.matcher(
                    extractObjectName(status.getPath().getName(), null)).matches())
                    && (filterByDataFileRegex || !suffixes.stream().anyMatch(s -> StringUtils.endsWith(path,
                    s)))) {
                continue;
            }

            result.add(status);
        }
        return result;
    }

    /**
     * Lists every non-empty entry under the storage URI once, with no suffix or regex filtering;
     * callers apply their own name checks.
     */
    private List<FileStatus> listFileStatusWithPartitionDirs() throws Exception {
        List<FileStatus> result = new ArrayList<>();

        FileSystem fs = storageConfig.getFileSystem();
        Iterator<FileStatus> fIter = FileUtils.listFiles(fs, new Path(storageConfig.getUri()), true);
        Set<String> foundPaths = new HashSet<>();
        while (fIter.hasNext()) {
            FileStatus status = fIter.next();
            String path = status.getPath().toUri().getPath();
            // Zero-length entries are dropped before the duplicate check, so they are never
            // recorded in foundPaths.
            if (status.getLen() == 0) {
                log.info("File: \"{}\" is empty, ignore it", path);
                continue;
            }
            if (foundPaths.contains(path)) {
                continue;
            }
            foundPaths.add(path);
            result.add(status);
        }
        return result;
    }

    /**
     * Local disk is walked directory by directory to find leaf data folders; other storage is
     * listed flat and split by path segments.
     */
    public List<ResourceV2> listRecordResourcesWithSourceType() throws Exception {
        if (StorageType.LOCAL_DISK.equals(storageConfig.getStorageType())) {
            return listLocalRecordResourcesWithSourceType();
        } else {
            return listRemoteRecordResourcesWithSourceType();
        }
    }

    public List<ResourceV2> listLocalRecordResourcesWithSourceType() {
        // filePath = /tmp/test/subfolder
        String[] resourceUriSplit = filePath.split(File.separator);
        List<String> resourceUriPartitionDirs = new ArrayList();
        // resourceUriPartitionDirs=[]
        for (String dirName : resourceUriSplit) {
            if (dirName.contains("=")) {
                resourceUriPartitionDirs.add(dirName);
            }
        }
        List<FileWithParentDirInfo> targetFileList = new ArrayList<>();
        recursivelyFindTargetFiles(new File(storageConfig.getPath()), resourceUriPartitionDirs, targetFileList);

        List<ResourceV2> resources = new ArrayList<>(targetFileList.size());
        for (FileWithParentDirInfo f : targetFileList) {
            List<String> parentDirNames = f.getParentDirNames();
            // When the table list is empty, the first directory names the table unless it is a
            // partition directory, as in the remote listing.
            if (isEmpty(tableNames)) {
                // The empty-list check on parentDirNames comes first in the condition, so
                // tableName is never dereferenced when it is null.
                String tableName = isEmpty(parentDirNames) ? null : parentDirNames.get(0);
                if (!isEmpty(parentDirNames) && !tableName.contains("=")) {
                    resources.add(
                            new ResourceV2(storageConfig, TABLE.getName(), tableName, new Path(f.getPath()),
                                    f.getFileLength(), f.getParentDirNames()));
                } else {
                    log.info("Cannot find a binding for folder: \"{}\", path: \"{}\", ignore it", tableName, f.getPath());
                }
            } else {
                // With exactly one table, every file binds to it regardless of its directories.
                if (tableNames.size() == 1) {
                    String tableName = tableNames.get(0);
                    resources.add(
                            new ResourceV2(storageConfig, TABLE.getName(), tableName, new Path(f.getPath()),
                                    f.getFileLength(), f.getParentDirNames()));
                } else {
                    // With several tables, the first directory under the root must be one of them,
                    // or the file is skipped.
                    String dirName;
                    if (isEmpty(parentDirNames)) {
                        log.info("Cannot find a binding for file: \"{}\", ignore it", f.getPath());
                        continue;
                    } else {
                        dirName = parentDirNames.get(0);
                    }
                    if (tableNames.contains(dirName)) {
                        resources.add(
                                new ResourceV2(storageConfig, TABLE.getName(), dirName, new Path(f.getPath()), f.getFileLength(),
                                        f.getParentDirNames()));
                    } else {
                        log.info("Cannot find a binding for folder: \"{}\", path: \"{}\", ignore it", dirName, f.getPath());
                    }
                }
            }
        }
        return resources;
    }

    /**
     * Each file's parent list is the partition directories from the configured path followed by
     * its own relative directories, and the first of these decides the table.
     */
    private List<ResourceV2> listRemoteRecordResourcesWithSourceType() throws Exception {
        // filePath = tmp/test/oss
        List<ResourceV2> resources = new ArrayList<>();

        List<FileStatus> fileStatuses = listFileStatusWithPartitionDirs();
        // fileStatuses.path=tmp/test/oss/subfolder/subfolder2/file

        String[] resourceUriSplit = filePath.split(File.separator);
        List<String> resourceUriPartitionDirs = new ArrayList();
        // resourceUriPartitionDirs=[]
        for (String dirName : resourceUriSplit) {
            if (dirName.contains("=")) {
                resourceUriPartitionDirs.add(dirName);
            }
        }

        for (FileStatus fileStatus : fileStatuses) {
            String fullPath = fileStatus.getPath().toUri().getPath();
            // fullPath = /tmp/test/oss/subfolder/subfolder2/file
            fullPath = fullPath.substring(filePath.length());
            // fullPath = subfolder/subfolder2/file
            String[] split = fullPath.split(File.separator);
            String fileName = split[split.length - 1];
            // Hidden file names are skipped before any regex check.
            if (fileName.startsWith(".")) {
                log.info("Path: \"{}\" is not a valid data file, ignore it", fileStatus.getPath());
                continue;
            }
            // Unlike the suffix listing, the regex here is matched against the bare file name,
            // without extracting an object name.
            if (this.fileNameRegularExprPattern != null && !this.fileNameRegularExprPattern.matcher(fileName).matches()) {
                log.info("Path: \"{}\" does not match --file-regular-expression, ignore it", fileStatus.getPath());
                continue;
            }

            boolean pathInvalid = false;
            List<String> parentDirNames = new ArrayList(resourceUriPartitionDirs);
            for (int i = 0; i < split.length - 1; i++) {
                String dirName = split[i];
                // Blank segments, such as the one before a leading separator, are skipped; any
                // hidden directory makes the whole path invalid.
                if (isBlank(dirName)) {
                    continue;
                }
                if (!dirName.startsWith(".")) {
                    parentDirNames.add(dirName);
                } else {
                    pathInvalid = true;
                    break;
                }
            }
            if (pathInvalid) {
                log.info("Path: \"{}\" is not in a valid directory, ignore it", fileStatus.getPath());
                continue;
            }

            if (parentDirNames.isEmpty()) {
                // The condition means exactly one table: a file directly under the root binds to
                // it, otherwise it is skipped.
                if (!isEmpty(tableNames) && tableNames.size() <= 1) {
                    resources.add(new ResourceV2(storageConfig, TABLE.getName(), tableNames.get(0), fileStatus.getPath(),
                            fileStatus.getLen(), parentDirNames));
                    continue;
                } else {
                    log.info("Cannot find a binding for path: \"{}\", ignore it", fileStatus.getPath());
                    continue;
                }
            }
            // A partition directory in first place names no table, so the same single-table rule
            // applies.
            if (parentDirNames.get(0).contains("=")) {
                if (!isEmpty(tableNames) && tableNames.size() <= 1) {
                    resources.add(new ResourceV2(storageConfig, TABLE.getName(), tableNames.get(0), fileStatus.getPath(),
                            fileStatus.getLen(), parentDirNames));
                    continue;
                } else {
                    log.info("Cannot find a binding for folder: \"{}\", path: \"{}\", ignore it",
                            parentDirNames.get(0), fileStatus.getPath());
                    continue;
                }
            }
            String dirName = parentDirNames.get(0);
            // With no listed tables, a matching listed table, or exactly one table, the resource
            // takes the directory name as the table, even when the single listed table is named
            // differently.
            if (isEmpty(tableNames) || tableNames.contains(dirName) || tableNames.size() == 1) {
                resources.add(new ResourceV2(storageConfig, TABLE.getName(), dirName, fileStatus.getPath(), fileStatus.getLen(),
                        parentDirNames));
            } else {
                log.info("Cannot find a binding for folder: \"{}\", path: \"{}\", ignore it", dirName, fileStatus.getPath());
            }
        }
        return resources;
    }

    /**
     * If the starting point is itself a file, it is taken directly. Otherwise a directory holding
     * at least one visible file that matches the regex (or any visible file when there is no
     * regex) is treated as a leaf: its files are collected and its subdirectories are not
     * searched. Failing that, the walk recurses into every subdirectory that is neither hidden nor
     * named "logs".
     */
    private void recursivelyFindTargetFiles(File f, List<String> path, List<FileWithParentDirInfo> targetFileList) {
        if (f.isFile()) {
            targetFileList.add(new FileWithParentDirInfo(f.getAbsolutePath(), path, f.length()));
            return;
        }

        boolean found = false;
        // 逐层向下查找，发现最下面的文件夹就不往下继续找了
        File[] files = f.listFiles(File::isFile);
        if (files != null && files.length > 0) {
            for (File file : files) {
                // 以"."开头的文件直接跳过
                if (file.getName().startsWith(".")) {
                    log.info("Skip hidden file: " + file.getAbsolutePath());
                } else if (this.fileNameRegularExprPattern != null
                        && !this.fileNameRegularExprPattern.matcher(file.getName()).matches()) {
                    log.info("Path: \"{}\" does not match --file-regular-expression, ignore it", file.getAbsolutePath());
                } else {
                    found = true;
                    targetFileList.add(
                            new FileWithParentDirInfo(file.getAbsolutePath(), path, file.length()));
                }
            }
        }
        if (found) {
            return;
        }

        // 说明当前层级，文件夹占有绝对优势，继续向下递归查找
        File[] dirs = f.listFiles(File::isDirectory);
        if (dirs != null && dirs.length > 0) {
            for (File dir : dirs) {
                String dirName = dir.getName();
                // 以"."开头的文件夹直接跳过
                if (dirName.startsWith(".")) {
                    log.info("Skip hidden dir: " + dir.getAbsolutePath());
                } else if ("logs".equals(dirName)) {
                    // 跳过存放日志的文件夹
                    log.info("Skip log dir: " + dir.getAbsolutePath());
                } else {
                    // Each branch gets its own copy so sibling directories don't add to each
                    // other's parent lists.
                    List<String> pathCopy = new ArrayList<>(path);
                    pathCopy.add(dirName);
                    recursivelyFindTargetFiles(dir, pathCopy, targetFileList);
                }

            }
        }
    }

    /**
     * Returns the listed table a data file belongs to, or null for hidden files and unlisted
     * names; the name passes through compression-suffix removal, getTableName, extractObjectName
     * and the codec decode in that order.
     */
    protected String bindingFileToTableByDefaultRule(Collection<String> tableNames, Path path) {
        String name = path.getName();
        String compressSuffix = parameter.getCompressAlgo().getSuffix();

        if (isNotBlank(name) && name.startsWith(".")) {
            return null;
        }

        // 如果是压缩文件，先去掉 compress suffix，保留真实的文件名
        if (isNotEmpty(compressSuffix) && name.indexOf(compressSuffix) > 0) {
            name = name.substring(0, name.indexOf(compressSuffix));
        }

        // 查找 table 名，从第一个 "." 或 "[" 截取表名。
        // 不带库名的表名
        String tableName = ObjectNameFileCodec.decode(extractObjectName(getTableName(name), null));

        return tableNames.contains(tableName) ? tableName : null;
    }

    /**
     * Matches the file name against the given regular expression and returns the bound table name.
     *
     * The named groups "schema" and "table" are used when present; without a "table" group the file is
     * bound only if exactly one table is specified. Returns null when nothing can be bound.
     */
    public static String bindingFileToTableByRegex(String database, Collection<String> tableNames, Path path,
            Pattern fileNameRegex) {
        // The whole extracted object name must match, not just a substring, because matches() is
        // used.
        Matcher matcher = fileNameRegex.matcher(extractObjectName(path.getName(), null));
        if (!matcher.matches()) {
            return null;
        }

        // A pattern with no capture groups requires exactly one table and throws
        // IllegalArgumentException otherwise; a pattern with groups but no table group instead
        // returns null when several tables are given.
        if (matcher.groupCount() == 0) {
            checkArgument(tableNames.size() == 1,
                    "Specified table count=(%s) is unexpected. As --file-regular-expression is specified.",
                    tableNames.size());
        }

        // get database name
        String schemaName = null;
        try {
            schemaName = matcher.group("schema");
            log.debug("Extracted database name '{}' from file '{}'", schemaName, path);
        } catch (Exception ignore) {
            // Can't extract database name.
        }
        // An extracted schema must equal the database exactly; when no schema group is present,
        // the database is not checked.
        if (schemaName != null && !database.equals(schemaName)) {
            // database name NOT match.
            return null;
        }

        // get tableName
        String tableName = null;
        try {
            tableName = matcher.group("table");
            log.debug("Extracted table name '{}' from file '{}'", tableName, path);
        } catch (Exception ignore) {
            // Can't extract table name.
        }
        // An extracted table binds only if it is listed; when the group is absent, the
        // single-table fallback below applies.
        if (tableName != null) {
            return tableNames.contains(tableName) ? tableName : null;
        }

        // Can't extract table name.
        if (tableNames.size() == 1) {
            // single table
            return tableNames.iterator().next();
        }

        // not exactly one table.
        return null;
    }

    /**
     * Returns the stored list itself rather than a copy, so changes made through it are visible to
     * this finder.
     */
    public List<String> getTableNames() {
        return this.tableNames;
    }
}
