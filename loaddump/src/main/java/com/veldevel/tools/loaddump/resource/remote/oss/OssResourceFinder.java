/*
 * Locates dump files stored under a configured OSS bucket prefix and wraps each selected object as
 * an OssResource for loading. Both public listing methods open a fresh OSS client and collect
 * every non-empty object summary through the paged listOSSObject. They shut the client down in a
 * finally block. When exactly one object survives listing, it is taken as a single input file.
 * Otherwise schema objects are filtered by object type and by white and black lists, and record
 * objects are bound to table names through the inherited binding helpers.
 */
package com.veldevel.tools.loaddump.resource.remote.oss;

import com.aliyun.oss.OSS;
import com.aliyun.oss.model.ListObjectsV2Request;
import com.aliyun.oss.model.ListObjectsV2Result;
import com.aliyun.oss.model.OSSObjectSummary;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.veldevel.tools.loaddump.common.enums.DataFormat;
import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.common.enums.ServerMode;
import com.veldevel.tools.loaddump.common.model.BaseParameter;
import com.veldevel.tools.loaddump.common.model.storage.remote.cloud.OssStorageConfig;
import com.veldevel.tools.loaddump.factory.ObjectStorageClientFactory;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OssResourceFinder extends AbstractResourceFinder<Resource> {

    private static final Logger log = LoggerFactory.getLogger(OssResourceFinder.class);
    /**
     * Storage settings read from the parameter at construction; they supply the bucket and path
     * prefix, and the same config is handed to every OssResource created here.
     */
    private final OssStorageConfig config;

    public OssResourceFinder(BaseParameter parameter) {
        super(parameter);
        this.config = (OssStorageConfig) parameter.getStorageConfig();
    }

    /**
     * Lists schema objects. With data format MIX or DDL the configured suffix selects keys,
     * otherwise only keys ending in "-schema.sql" do. A lone match becomes one FILE resource named
     * after the last key segment, e.g. key "dump/all.sql" gives "all.sql". Any other count, zero
     * included, goes through filterMatchedSchemaResources.
     */
    @Override
    public List<Resource> listSchemaResources() throws Exception {
        Preconditions.checkArgument(StringUtils.isNotBlank(parameter.getFileSuffix()), "Search file suffix is null");
        OSS oss = ObjectStorageClientFactory.createOssClient((OssStorageConfig) parameter.getStorageConfig());
        try {
            Stopwatch stopwatch = Stopwatch.createStarted();
            List<Resource> resources;
            DataFormat dataFormat = parameter.getDataFormat();
            String suffix = (dataFormat == DataFormat.MIX || dataFormat == DataFormat.DDL) ? fileSuffix : "-schema.sql";
            List<OSSObjectSummary> summaries = listOSSObject(oss, suffix);
            // listOSSObject has already dropped empty objects, so the size test only confirms the
            // single survivor; an empty listing falls to the filter and yields an empty list.
            if (summaries.size() == 1 && summaries.get(0).getSize() > 0) {
                OSSObjectSummary objectFileSummary = summaries.get(0);
                String fileKey = objectFileSummary.getKey();
                long fileLength = objectFileSummary.getSize();
                String fileName = new File(fileKey).getName();
                resources = Lists.newArrayList(new OssResource(config, ObjectType.FILE.getName(), fileName, fileKey,
                        fileLength));
            } else {
                resources = filterMatchedSchemaResources(summaries);
            }
            log.info("Find {} resources in oss path: \"{}\" success. Elapsed: {}", resources.size(), config.getPath(),
                    stopwatch);
            return resources;
        } finally {
            if (oss != null) {
                oss.shutdown();
            }
        }
    }

    private List<Resource> filterMatchedSchemaResources(List<OSSObjectSummary> summaries) {
        ServerMode serverMode = parameter.getDatabase().getServerMode();
        Map<ObjectType, Set<String>> whiteListMap = parameter.getWhiteListMap();
        Map<ObjectType, Set<String>> blackListMap = parameter.getBlackListMap();
        // MIX format turns off directory-based typing below and lets FILE objects skip the white
        // and black lists.
        boolean compatibleWith3rd = parameter.getDataFormat() == DataFormat.MIX;
        List<Resource> resources = new ArrayList<>(summaries.size());
        for (OSSObjectSummary summary : summaries) {
            File tempFile = new File(summary.getKey());
            String fileName = tempFile.getName();
            String parentPath = tempFile.getParent();
            String objectTypeName = ObjectType.FILE.getName();
            // Only when DDL is included and the format is not MIX is the type read from the
            // object's directory: key "out/TABLE/orders-schema.sql" has parent "out/TABLE", and
            // the segment after the last separator is "TABLE".
            if (!compatibleWith3rd && parameter.isIncludeDdl()) {
                objectTypeName = parentPath.substring(parentPath.lastIndexOf(File.separator) + 1);
            }
            ObjectType objectType = ObjectType.valueOfName(objectTypeName);
            // A FILE object in MIX format is kept whole under its full file name.
            if (compatibleWith3rd && objectType == ObjectType.FILE) {
                resources.add(new OssResource(config, objectTypeName, fileName, summary.getKey(), summary.getSize()));
            } else if (whiteListMap.containsKey(objectType)) {
                // Cuts at the last "-schema.sql": "orders-schema.sql" gives "orders"; an index of
                // 0 or -1 keeps the whole file name.
                int index = fileName.lastIndexOf("-schema.sql");
                String objectName = index > 0 ? fileName.substring(0, index) : fileName;
                // Both lists pass through DBUtils.toCaseInsensitiveNamesList for the current
                // server mode before the exact contains checks below; the object name itself is
                // not converted.
                List<String> whiteSet =
                        DBUtils.toCaseInsensitiveNamesList(serverMode, whiteListMap.get(objectType));
                List<String> blackSet =
                        DBUtils.toCaseInsensitiveNamesList(serverMode, blackListMap.get(objectType));
                // The black list wins over the white list, and an empty white list admits every
                // name that is not black-listed.
                if (!blackSet.contains(objectName)
                        && (CollectionUtils.isEmpty(whiteSet) || whiteSet.contains(objectName))) {
                    resources
                            .add(new OssResource(config, objectTypeName, objectName, summary.getKey(), summary.getSize()));
                }
            }
        }
        return resources;
    }

    /**
     * Lists data objects by the configured suffix, or every non-empty object when a file name
     * pattern is set. A single object is bound straight to the first configured table name as a
     * TABLE resource without the binding helpers, so tableNames needs at least one entry. Other
     * counts go through filterMatchedRecordResources.
     */
    @Override
    public List<Resource> listRecordResources() throws Exception {
        Preconditions.checkArgument(StringUtils.isNotBlank(parameter.getFileSuffix()), "Search file suffix is null");
        Stopwatch stopwatch = Stopwatch.createStarted();
        OSS oss = ObjectStorageClientFactory.createOssClient((OssStorageConfig) parameter.getStorageConfig());
        try {
            List<Resource> resources;
            List<OSSObjectSummary> summaries = listOSSObject(oss, fileSuffix);
            if (summaries.size() == 1 && summaries.get(0).getSize() > 0) {
                OSSObjectSummary objectFileSummary = summaries.get(0);
                String fileKey = objectFileSummary.getKey();
                long fileLength = objectFileSummary.getSize();
                resources = Lists.newArrayList(new OssResource(config, ObjectType.TABLE.getName(),
                        tableNames.get(0), fileKey, fileLength));
            } else {
                resources = filterMatchedRecordResources(summaries);
            }
            log.info("Find {} resources in oss path: \"{}\" success. Elapsed: {}", resources.size(), config.getPath(),
                    stopwatch);
            return resources;
        } finally {
            if (oss != null) {
                oss.shutdown();
            }
        }
    }

    /**
     * Binds each object with binding0 when no file name pattern is set, else binding1. A null
     * table name skips the object. The object type is FILE, or, with DDL included, the name of the
     * object's parent directory, as in the schema path.
     */
    private List<Resource> filterMatchedRecordResources(List<OSSObjectSummary> summaries) {
        boolean isNotUseRegularExpr = fileNameRegularExprPattern == null;
        List<Resource> resources = new ArrayList<>(summaries.size());
        for (OSSObjectSummary summary : summaries) {
            File tempFile = new File(summary.getKey());
            String tableName = isNotUseRegularExpr
                    ? binding0(tableNames, tempFile)
                    : binding1(tableNames, tempFile);
            if (tableName == null) {
                log.info("Cannot find a binding for \"{}\", ignore it", summary.getKey());
                continue;
            }
            String objectTypeName = ObjectType.FILE.getName();
            if (parameter.isIncludeDdl()) {
                String parentPath = tempFile.getParent();
                objectTypeName = parentPath.substring(parentPath.lastIndexOf(File.separator) + 1);
            }
            resources.add(new OssResource(config, objectTypeName, tableName, summary.getKey(), summary.getSize()));
            log.info("Binding table: \"{}\" to OSSObject: \"{}\" finished", tableName, summary.getKey());
        }
        return resources;
    }


    /**
     * Pages through every key under the configured path prefix, at most 1000 per request, feeding
     * each result's continuation token into the next request until a result is no longer
     * truncated. Empty objects are always skipped. The suffix test applies only when no file name
     * pattern is set, which leaves pattern matching to binding1.
     */
    private List<OSSObjectSummary> listOSSObject(OSS ossClient, String suffix) {
        String nextContinuationToken = null;
        List<OSSObjectSummary> ossObjectSummaries = new ArrayList<>();
        boolean isNotUseRegularExpr = fileNameRegularExprPattern == null;
        ListObjectsV2Result result;
        do {
            ListObjectsV2Request request = new ListObjectsV2Request(config.getBucket());
            request.setPrefix(config.getPath());
            request.withMaxKeys(1000);
            request.setContinuationToken(nextContinuationToken);
            result = ossClient.listObjectsV2(request);
            nextContinuationToken = result.getNextContinuationToken();
            List<OSSObjectSummary> summaries = result.getObjectSummaries();
            for (OSSObjectSummary summary: summaries) {
                String key = summary.getKey();
                if (summary.getSize() < 1) {
                    log.info("OSSObject: \"{}\" is empty, ignore it", key);
                } else if (isNotUseRegularExpr && !StringUtils.endsWith(key, suffix)) {
                    log.info("OSSObject: \"{}\" is unmatched, ignore it", key);
                } else {
                    ossObjectSummaries.add(summary);
                }
            }
        } while (result.isTruncated());
        return ossObjectSummaries;
    }

}
