/*
 * Lists local schema and data files as LocalResource entries. Both list methods first handle a
 * path that is a single readable file, returning one resource, or an empty list when that file has
 * zero bytes. Otherwise they walk the directory tree recursively and keep only readable files. If
 * none are left, Preconditions throws IllegalArgumentException. Schema listing filters by
 * extension, by the "-schema.sql" ending, by an object type taken from the parent directory name,
 * and by white and black lists. Record listing binds each data file to a table through the
 * inherited binding0 or binding1 and drops files that bind to nothing.
 */
package com.veldevel.tools.loaddump.resource.local;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.veldevel.tools.loaddump.common.enums.DataFormat;
import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.common.enums.ServerMode;
import com.veldevel.tools.loaddump.common.model.BaseParameter;
import com.veldevel.tools.loaddump.resource.AbstractResourceFinder;
import com.veldevel.tools.loaddump.resource.Resource;
import com.veldevel.tools.loaddump.utils.CollectionUtils;
import com.veldevel.tools.loaddump.utils.DBUtils;
import com.veldevel.tools.loaddump.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description: local resource finder
 */
public class LocalResourceFinder extends AbstractResourceFinder<Resource> {
    private static final Logger log = LoggerFactory.getLogger(LocalResourceFinder.class);

    public LocalResourceFinder(BaseParameter parameter) {
        super(parameter);
    }

    @Override
    public List<Resource> listSchemaResources() {
        File file = new File(filePath);
        if (file.isFile() && file.canRead()) {
            long totalSize = FileUtils.getSize(file);
            if (totalSize < 1L) {
                log.info("File: \"{}\" is empty, ignore it", file.getAbsolutePath());
                return Lists.newArrayList();
            }
            log.info("Binding table: \"{}\" to the file: \"{}\" finished", file.getName(), file.getAbsolutePath());
            return Lists.newArrayList(
                    new LocalResource(ObjectType.FILE.getName(), file.getName(), file.getAbsolutePath(), totalSize));
        }
        Stopwatch stopwatch = Stopwatch.createStarted();
        final DataFormat dataFormat = parameter.getDataFormat();

        // MIX and DDL formats use the configured extension, and any other format falls back to the
        // DDL default; the array has one element, so extensions[0] names it in the error.
        String[] extensions = {
                dataFormat == DataFormat.MIX || dataFormat == DataFormat.DDL ? fileExtension
                        : DataFormat.DDL.getDefaultExtension()
        };
        // Passing true makes commons-io descend into subdirectories; it compares extensions
        // without a dot, which is why fileExtension is used.
        List<File> files = org.apache.commons.io.FileUtils.listFiles(file, extensions, true).stream()
                .filter(f -> f.isFile() && f.canRead()).collect(Collectors.toList());
        Preconditions.checkArgument(ObjectUtils.isNotEmpty(files),
                "Schema files(\".%s\") are not found. Path: \"%s\".", extensions[0], filePath);

        // With include-ddl, only "-schema.sql" files count, and an empty result after this filter
        // fails separately from the extension check.
        if (parameter.isIncludeDdl()) {
            files = files.stream().filter(f -> f.getName().endsWith("-schema.sql")).collect(Collectors.toList());
            Preconditions.checkArgument(ObjectUtils.isNotEmpty(files),
                    "Schema files(\"-schema.sql\") are not found. Path: \"%s\".", filePath);
        }
        ServerMode serverMode = parameter.getDatabase().getServerMode();
        final Map<ObjectType, Set<String>> whiteListMap = parameter.getWhiteListMap();
        final Map<ObjectType, Set<String>> blackListMap = parameter.getBlackListMap();
        List<Resource> resources = new ArrayList<>(files.size());
        for (File tempFile : files) {
            String fileName = tempFile.getName();
            String parentPath = tempFile.getParent();
            String objectTypeName = ObjectType.FILE.getName();
            if (parameter.isIncludeDdl()) {
                // Takes the last segment of the parent directory, so a parent "/dump/table" gives
                // the type name "table".
                objectTypeName = parentPath.substring(parentPath.lastIndexOf(File.separator) + 1);
            }
            ObjectType objectType = ObjectType.valueOfName(objectTypeName);

            // 支持mix异构导入，把表schema文件也纳入资源列表
            if (parameter.getDataFormat() == DataFormat.MIX && objectType == ObjectType.FILE) {
                resources.add(new LocalResource(objectTypeName, fileName, tempFile.getAbsolutePath(),
                        FileUtils.getSize(tempFile)));
                continue;
            }

            // A file whose type has no white-list entry at all is dropped without a log line.
            if (whiteListMap.containsKey(objectType)) {
                /* add local file resource */
                int index = fileName.lastIndexOf("-schema.sql");
                // "t1-schema.sql" gives "t1"; because index must be above 0, a file named just
                // "-schema.sql" keeps its full name.
                String objectName = index > 0 ? fileName.substring(0, index) : fileName;
                // Both lists are adjusted for the server mode before the exact contains()
                // comparison with objectName.
                List<String> whiteSet = DBUtils.toCaseSensitiveNames(serverMode, whiteListMap.get(objectType));
                List<String> blackSet = DBUtils.toCaseSensitiveNames(serverMode, blackListMap.get(objectType));
                // An empty white list admits every object that is not black-listed; otherwise an
                // object must be white-listed and not black-listed.
                if ((!CollectionUtils.isEmpty(whiteSet) && !whiteSet.contains(objectName))
                        || (!CollectionUtils.isEmpty(blackSet) && blackSet.contains(objectName))) {
                    continue;
                }
                resources.add(new LocalResource(objectTypeName, objectName, tempFile.getAbsolutePath(),
                        FileUtils.getSize(tempFile)));
            }
        }
        log.info("Find {} resources in local path: \"{}\" success. Elapsed: {}", resources.size(), filePath,
                stopwatch);
        return resources;
    }

    @Override
    public List<Resource> listRecordResources() {
        File file = new File(filePath);
        if (file.isFile() && file.canRead()) {
            // A single file can only be bound to one configured table; any other count throws.
            Preconditions.checkArgument(tableNames.size() == 1, "Specified table count=(%s) is unexpected. "
                    + "As -f/--file is a file.", tableNames.size());
            long totalSize = FileUtils.getSize(file);
            if (totalSize < 1L) {
                log.info("File: \"{}\" is empty, ignore it", file.getAbsolutePath());
                return Lists.newArrayList();
            }
            log.info("Binding table: \"{}\" to the file: \"{}\" finished", tableNames.get(0), file.getAbsolutePath());
            return Lists.newArrayList(new LocalResource(ObjectType.TABLE.getName(), tableNames.get(0),
                    file.getAbsolutePath(), totalSize));
        }
        Stopwatch stopwatch = Stopwatch.createStarted();
        boolean isNotUseRegularExpr = fileNameRegularExprPattern == null;
        // A null extension array makes commons-io list every file, so in pattern mode the pattern
        // alone decides.
        String[] extensions = isNotUseRegularExpr ? new String[] {fileExtension} : null;

        List<File> files = org.apache.commons.io.FileUtils.listFiles(file, extensions, true).stream()
                .filter(f -> f.isFile() && f.canRead()).collect(Collectors.toList());
        Preconditions.checkArgument(ObjectUtils.isNotEmpty(files), "Data files(\"%s\") are not found. Path: \"%s\".",
                fileSuffix, filePath);

        List<Resource> resources = new ArrayList<>(files.size());
        for (File temp : files) {
            final long totalSize = FileUtils.getSize(temp);
            // Empty files are skipped one by one rather than failing the whole listing.
            if (totalSize < 1L) {
                log.info("File: \"{}\" is empty, ignore it", temp.getPath());
                continue;
            }
            // In extension mode, schema files that share the data extension (suffix ".sql" picks
            // up "t1-schema.sql") are excluded; in pattern mode they are left to the pattern.
            if (isNotUseRegularExpr && temp.getName().endsWith("-schema.sql")) {
                log.info("File: \"{}\" is unmatched with file suffix[{}], ignore it", temp.getPath(), fileSuffix);
                continue;
            }
            // binding1 throws unless exactly one table is configured, and the check runs per file,
            // so a directory holding only empty files returns an empty list without throwing.
            String tableName =
                    isNotUseRegularExpr ? binding0(tableNames, temp) : binding1(tableNames, temp);
            if (tableName == null) {
                log.info("File: \"{}\" is not contained, ignore it", temp.getAbsolutePath());
                continue;
            }
            /* add local file resource */
            resources.add(
                    new LocalResource(ObjectType.TABLE.getName(), tableName, temp.getAbsolutePath(), totalSize));
            log.info("Binding table: \"{}\" to the file: \"{}\" finished", tableName, temp.getAbsolutePath());
        }
        log.info("Find {} resources in local path: \"{}\" success. Elapsed: {}", resources.size(), filePath,
                stopwatch);
        // Resources keep the order in which commons-io listed the files.
        return resources;
    }
}
