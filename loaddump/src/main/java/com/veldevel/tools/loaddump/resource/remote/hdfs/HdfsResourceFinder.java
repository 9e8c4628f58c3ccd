/*
 * Finds dump files under an HDFS directory and turns them into HdfsResource entries for schema or
 * record loading. Both public listing methods open a FileSystem from the config for the duration
 * of the call and gather candidates through listLocatedFiles. A lone file is taken directly;
 * otherwise the list goes to a filter. The schema filter derives object type and name from the
 * parent directory and file name and applies the white and black lists. The record filter binds
 * each file to a table. Inherited fileSuffix, tableNames and fileNameRegularExprPattern steer the
 * matching.
 */
package com.veldevel.tools.loaddump.resource.remote.hdfs;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.veldevel.tools.loaddump.common.enums.DataFormat;
import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.common.enums.ServerMode;
import com.veldevel.tools.loaddump.common.model.BaseParameter;
import com.veldevel.tools.loaddump.common.model.storage.remote.hdfs.HdfsStorageConfig;
import com.veldevel.tools.loaddump.resource.AbstractResourceFinder;
import com.veldevel.tools.loaddump.resource.Resource;
import com.veldevel.tools.loaddump.utils.CollectionUtils;
import com.veldevel.tools.loaddump.utils.DBUtils;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HdfsResourceFinder extends AbstractResourceFinder<Resource> {

    private final static Logger log = LoggerFactory.getLogger(HdfsResourceFinder.class);
    private final HdfsStorageConfig config;

    public HdfsResourceFinder(BaseParameter parameter) {
        super(parameter);
        // The storage config is cast to HdfsStorageConfig, so construction fails with
        // ClassCastException if the parameter carries another type.
        config = (HdfsStorageConfig) parameter.getStorageConfig();
    }

    @Override
    public List<Resource> listSchemaResources() throws Exception {
        // try-with-resources closes the FileSystem when listing ends, including on exception.
        try (FileSystem fs = config.createHdfsSystem()) {
            Stopwatch stopwatch = Stopwatch.createStarted();
            DataFormat dataFormat = parameter.getDataFormat();
            // MIX and DDL formats match on the inherited fileSuffix; any other format only picks
            // files ending in "-schema.sql", e.g. "orders-schema.sql".
            String suffix = (dataFormat == DataFormat.MIX || dataFormat == DataFormat.DDL) ? fileSuffix : "-schema.sql";
            List<LocatedFileStatus> locatedFiles = listLocatedFiles(fs, suffix);
            List<Resource> resources;
            // A single non-empty file is taken as a whole
            if (locatedFiles.size() == 1 && locatedFiles.get(0).getLen() > 0) {
                LocatedFileStatus locatedFile = locatedFiles.get(0);
                String filePath = locatedFile.getPath().toUri().toString();
                String fileName = new File(filePath).getName();
                // The resource has type FILE, is named after the file itself, e.g.
                // "orders-schema.sql", and skips the white and black list checks.
                resources = Lists.newArrayList(new HdfsResource(
                        config, ObjectType.FILE.getName(), fileName, filePath, locatedFile.getLen()
                ));
            } else {
                resources = filterMatchedSchemaResources(locatedFiles);
            }
            log.info("Find {} resources in hdfs: \"{}\" success. Elapsed: {}",
                    resources.size(), config.getHdfsUri(), stopwatch);
            return resources;
        }
    }

    /**
     * Keeps a file only if its object type is a whitelist key, its name is not blacklisted, and
     * the whitelist for that type is empty or names it; in MIX format, entries of type FILE bypass
     * these checks.
     */
    private List<Resource> filterMatchedSchemaResources(List<LocatedFileStatus> locatedFiles) {
        ServerMode serverMode = parameter.getDatabase().getServerMode();
        Map<ObjectType, Set<String>> whiteListMap = parameter.getWhiteListMap();
        Map<ObjectType, Set<String>> blackListMap = parameter.getBlackListMap();
        // In MIX format the directory lookup below is skipped, so every entry keeps type FILE.
        boolean compatibleWith3rd = parameter.getDataFormat() == DataFormat.MIX;
        List<Resource> resources = new ArrayList<>(locatedFiles.size());
        for (LocatedFileStatus locatedFile : locatedFiles) {
            String filePath = locatedFile.getPath().toUri().toString();
            File tempFile = new File(filePath);
            String fileName = tempFile.getName();
            String parentPath = tempFile.getParent();
            String objectTypeName = ObjectType.FILE.getName();
            // The parent directory name is the object type
            if (!compatibleWith3rd && parameter.isIncludeDdl()) {
                // Example: path "/dump/TABLE/orders-schema.sql" has parent "/dump/TABLE", which
                // gives "TABLE".
                objectTypeName = parentPath.substring(parentPath.lastIndexOf(File.separator) + 1);
            }
            ObjectType objectType = ObjectType.valueOfName(objectTypeName);
            if (compatibleWith3rd && objectType == ObjectType.FILE) {
                resources.add(new HdfsResource(config, objectTypeName, fileName, filePath, locatedFile.getLen()));
                continue;
            }
            // Types that are not keys of the whitelist map are dropped, so an empty map rejects
            // every file that reaches this check.
            if (whiteListMap.containsKey(objectType)) {
                int index = fileName.lastIndexOf("-schema.sql");
                // "orders-schema.sql" gives "orders"; a name that starts with the suffix (index 0)
                // or lacks it keeps the full file name.
                String objectName = index > 0 ? fileName.substring(0, index) : fileName;
                List<String> whiteSet = DBUtils.toCaseInsensitiveNamesList(serverMode, whiteListMap.get(objectType));
                List<String> blackSet = DBUtils.toCaseInsensitiveNamesList(serverMode, blackListMap.get(objectType));
                // The blacklist is checked first, so a name in both lists is excluded.
                if (blackSet.contains(objectName)) {
                    continue;
                }
                // An empty whitelist for the type admits every name that is not blacklisted.
                if (CollectionUtils.isEmpty(whiteSet) || whiteSet.contains(objectName)) {
                    // Unlike the MIX branch, the resource is named by the stripped object name,
                    // not the file name.
                    resources.add(new HdfsResource(config, objectTypeName, objectName, filePath, locatedFile.getLen()));
                }
            }
        }
        return resources;
    }

    @Override
    public List<Resource> listRecordResources() throws Exception {
        // The stopwatch starts before the FileSystem is created, so the logged time includes
        // connecting.
        Stopwatch stopwatch = Stopwatch.createStarted();
        try (FileSystem fs = config.createHdfsSystem()) {
            List<LocatedFileStatus> locatedFiles = listLocatedFiles(fs, fileSuffix);
            List<Resource> resources;
            // A single non-empty file is bound to the first table
            if (locatedFiles.size() == 1 && locatedFiles.get(0).getLen() > 0) {
                // The lone file becomes a TABLE resource bound to the first entry of tableNames,
                // whatever its file name.
                LocatedFileStatus locatedFile = locatedFiles.get(0);
                long fileLength = locatedFile.getLen();
                resources = Lists.newArrayList(new HdfsResource(
                        config, ObjectType.TABLE.getName(), tableNames.get(0), locatedFile.getPath().toUri().toString(), fileLength
                ));
            } else {
                resources = filterMatchedRecordResources(locatedFiles);
            }
            log.info("Find {} resources in hdfs: \"{}\" success. Elapsed: {}",
                    resources.size(), config.getHdfsUri(), stopwatch);
            return resources;
        }
    }

    /**
     * Keeps a file only when a table binding is found: binding0 is used without a regex pattern
     * and binding1 with one, and a null result drops the file with a log line.
     */
    private List<Resource> filterMatchedRecordResources(List<LocatedFileStatus> locatedFiles) {
        boolean isNotUseRegularExpr = fileNameRegularExprPattern == null;
        List<Resource> resources = new ArrayList<>(locatedFiles.size());
        for (LocatedFileStatus locatedFile : locatedFiles) {
            String filePath = locatedFile.getPath().toUri().toString();
            File tempFile = new File(filePath);
            String tableName = isNotUseRegularExpr ? binding0(tableNames, tempFile) : binding1(tableNames, tempFile);
            if (tableName == null) {
                log.info("Cannot find a binding for \"{}\", ignore it", filePath);
                continue;
            }
            String objectTypeName = ObjectType.FILE.getName();
            // With DDL included, the parent directory name becomes the object type, as in the
            // schema filter; otherwise the type stays FILE.
            if (parameter.isIncludeDdl()) {
                String parentPath = tempFile.getParent();
                objectTypeName = parentPath.substring(parentPath.lastIndexOf(File.separator) + 1);
            }
            resources.add(new HdfsResource(config, objectTypeName, tableName, filePath, locatedFile.getLen()));
            log.info("Binding table: \"{}\" to HDFS file: \"{}\" finished", tableName, filePath);
        }
        return resources;
    }

    /**
     * Walks config.getHdfsUri() recursively and returns every regular, non-empty file that passes
     * the suffix test.
     */
    private List<LocatedFileStatus> listLocatedFiles(FileSystem fs, String suffix) throws Exception {
        List<LocatedFileStatus> locatedFileStatusList = new ArrayList<>();
        boolean isNotUseRegularExpr = fileNameRegularExprPattern == null;
        RemoteIterator<LocatedFileStatus> ri = fs.listFiles(new Path(config.getHdfsUri()), true);
        while (ri.hasNext()) {
            LocatedFileStatus lfs = ri.next();
            // Only the path part of the URI is tested, so scheme and authority do not affect the
            // suffix match.
            String path = lfs.getPath().toUri().getPath();
            if (!lfs.isFile()) {
                log.info("LocatedFileStatus: \"{}\" is not a file, ignore it", path);
                continue;
            }
            if (lfs.getLen() == 0L) {
                log.info("LocatedFileStatus: \"{}\" is empty, ignore it", path);
                continue;
            }
            // The suffix test applies only when there is no regex pattern; with one, every
            // non-empty file passes here.
            if (isNotUseRegularExpr && !StringUtils.endsWith(path, suffix)) {
                log.info("LocatedFileStatus: \"{}\" is unmatched, ignore it", path);
                continue;
            }
            locatedFileStatusList.add(lfs);
        }
        return locatedFileStatusList;
    }

}
