/*
 * Locates dump files under a configured S3 bucket prefix and wraps each selected object as an
 * S3Resource. Both public listing methods create an S3 client, gather non-empty object summaries
 * through the paged listS3Objects, and shut the client down in a finally block. A single surviving
 * object is treated as one input file. Otherwise schema objects are chosen by directory-derived
 * type and white and black lists, and record objects are bound to tables through the inherited
 * binding helpers. The inherited fileSuffix, tableNames and fileNameRegularExprPattern steer every
 * step.
 */
package com.veldevel.tools.loaddump.resource.remote.s3;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.veldevel.tools.loaddump.common.enums.DataFormat;
import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.common.enums.ServerMode;
import com.veldevel.tools.loaddump.common.model.BaseParameter;
import com.veldevel.tools.loaddump.common.model.storage.remote.cloud.S3StorageConfig;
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
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S3ResourceFinder extends AbstractResourceFinder<Resource> {
    private static final Logger log = LoggerFactory.getLogger(S3ResourceFinder.class);
    private final S3StorageConfig config;

    public S3ResourceFinder(BaseParameter parameter) {
        super(parameter);
        config = (S3StorageConfig) parameter.getStorageConfig();
    }

    /**
     * MIX or DDL formats select schema keys by the configured suffix, others by "-schema.sql".
     * Exactly one object becomes a FILE resource named after its last key segment. Any other
     * count, zero included, is filtered by filterMatchedSchemaResources.
     */
    @Override
    public List<Resource> listSchemaResources() throws Exception {
        Preconditions.checkArgument(StringUtils.isNotBlank(parameter.getFileSuffix()), "Search file suffix is null");
        AmazonS3 client = ObjectStorageClientFactory.createS3Client((S3StorageConfig) parameter.getStorageConfig());
        Stopwatch stopwatch = Stopwatch.createStarted();
        DataFormat dataFormat = parameter.getDataFormat();
        String suffix = (dataFormat == DataFormat.MIX || dataFormat == DataFormat.DDL) ? fileSuffix : "-schema.sql";
        List<Resource> resources;
        try {
            List<S3ObjectSummary> objects = listS3Objects(client, suffix);
            // listS3Objects already drops empty objects, so this test rests on the count alone.
            boolean isFile = (objects.size() == 1 && objects.get(0).getSize() > 0);
            if (isFile) {
                S3ObjectSummary obj = objects.get(0);
                File file = new File(obj.getKey());
                resources = Lists.newArrayList(new S3Resource(config, ObjectType.FILE.getName(), file.getName(),
                        obj.getKey(), obj.getSize()));
            } else {
                resources = filterMatchedSchemaResources(objects);
            }
            log.info("Find {} resources in S3 path: \"{}\" success. Elapsed: {}", resources.size(), config.getPath(),
                    stopwatch);
        } finally {
            // Shutting down this listing client leaves the returned resources usable, since each
            // S3Resource builds its own client.
            client.shutdown();
        }
        return resources;
    }

    /**
     * Keeps schema objects by type and by the name before "-schema.sql", e.g. "orders-schema.sql"
     * gives "orders". Names are matched against the white and black lists for that type after
     * DBUtils.toCaseInsensitiveNamesList converts the lists for the server mode.
     */
    private List<Resource> filterMatchedSchemaResources(List<S3ObjectSummary> objects) {
        ServerMode serverMode = parameter.getDatabase().getServerMode();
        Map<ObjectType, Set<String>> whiteListMap = parameter.getWhiteListMap();
        Map<ObjectType, Set<String>> blackListMap = parameter.getBlackListMap();
        List<Resource> resources = new ArrayList<>(objects.size());
        objects.forEach(obj -> {
            File tempFile = new File(obj.getKey());
            String fileName = tempFile.getName();
            String parentPath = tempFile.getParent();
            String objectTypeName = ObjectType.FILE.getName();
            // Outside MIX format with DDL included, the type is the last directory segment: key
            // "out/VIEW/v1-schema.sql" has parent "out/VIEW", giving "VIEW".
            if (parameter.getDataFormat() != DataFormat.MIX && parameter.isIncludeDdl()) {
                objectTypeName = parentPath.substring(parentPath.lastIndexOf(File.separator) + 1);
            }
            ObjectType objectType = ObjectType.valueOfName(objectTypeName);
            // MIX-format FILE objects bypass both lists and keep their full file name.
            if (parameter.getDataFormat() == DataFormat.MIX && objectType == ObjectType.FILE) {
                resources.add(
                        new S3Resource(config, objectTypeName, fileName, obj.getKey(), obj.getSize()));
            } else if (whiteListMap.containsKey(objectType)) {
                // An index of 0 or -1 keeps the whole file name.
                int index = fileName.lastIndexOf("-schema.sql");
                String objectName = index > 0 ? fileName.substring(0, index) : fileName;
                List<String> whiteSet =
                        DBUtils.toCaseInsensitiveNamesList(serverMode, whiteListMap.get(objectType));
                List<String> blackSet =
                        DBUtils.toCaseInsensitiveNamesList(serverMode, blackListMap.get(objectType));
                // The black list wins, and an empty white list admits every name that is not
                // black-listed.
                if (!blackSet.contains(objectName)
                        && (CollectionUtils.isEmpty(whiteSet) || whiteSet.contains(objectName))) {
                    resources.add(
                            new S3Resource(config, objectTypeName, objectName, obj.getKey(), obj.getSize()));
                }
            }
        });
        return resources;
    }

    /**
     * Lists data objects by the configured suffix, or all non-empty objects when a file name
     * pattern is set. One object is bound directly to the first configured table name as a TABLE
     * resource, so tableNames needs at least one entry. Other counts go to
     * filterMatchedRecordResources.
     */
    @Override
    public List<Resource> listRecordResources() throws Exception {
        Preconditions.checkArgument(StringUtils.isNotBlank(parameter.getFileSuffix()), "Search file suffix is null");
        AmazonS3 client = ObjectStorageClientFactory.createS3Client((S3StorageConfig) parameter.getStorageConfig());
        Stopwatch stopwatch = Stopwatch.createStarted();
        List<Resource> resources;
        try {
            List<S3ObjectSummary> objects = listS3Objects(client, fileSuffix);
            if (objects.size() == 1 && objects.get(0).getSize() > 0) {
                S3ObjectSummary obj = objects.get(0);
                resources = Lists
                        .newArrayList(new S3Resource(config, ObjectType.TABLE.getName(), tableNames.get(0),
                                obj.getKey(), obj.getSize()));
            } else {
                resources = filterMatchedRecordResources(objects);
            }
            log.info("Find {} resources in S3 path: \"{}\" success. Elapsed: {}", resources.size(), config.getPath(),
                    stopwatch);
        } finally {
            client.shutdown();
        }
        return resources;
    }

    /**
     * Uses binding0 without a file name pattern and binding1 with one. The type is FILE, or the
     * parent directory name when DDL is included.
     */
    private List<Resource> filterMatchedRecordResources(List<S3ObjectSummary> objects) {
        boolean isNotUseRegularExpr = fileNameRegularExprPattern == null;
        List<Resource> resources = new ArrayList<>(objects.size());
        objects.forEach(obj -> {
            File tempFile = new File(obj.getKey());
            String tableName = isNotUseRegularExpr
                    ? binding0(tableNames, tempFile)
                    : binding1(tableNames, tempFile);
            if (tableName == null) {
                log.info("Cannot find a binding for \"{}\", ignore it", obj.getKey());
                // Inside forEach, return skips only this object; the rest are still processed.
                return;
            }
            String objectTypeName = ObjectType.FILE.getName();
            if (parameter.isIncludeDdl()) {
                String parentPath = tempFile.getParent();
                objectTypeName = parentPath.substring(parentPath.lastIndexOf(File.separator) + 1);
            }
            resources.add(new S3Resource(config, objectTypeName, tableName, obj.getKey(), obj.getSize()));
            log.info("Binding table: \"{}\" to S3 Object: \"{}\" finished", tableName, obj.getKey());
        });
        return resources;
    }

    /**
     * Requests at most 1000 keys per page under the path prefix, passing each continuation token
     * on until a result is no longer truncated, and keeps the summaries in listing order.
     */
    private List<S3ObjectSummary> listS3Objects(AmazonS3 client, String suffix) {
        String nextContinuationToken = null;
        boolean isNotUseRegularExpr = fileNameRegularExprPattern == null;
        List<S3ObjectSummary> objectList = new ArrayList<>();
        ListObjectsV2Result result;
        do {
            ListObjectsV2Request request = new ListObjectsV2Request()
                    .withBucketName(config.getBucket())
                    .withPrefix(config.getPath())
                    .withMaxKeys(1000)
                    .withContinuationToken(nextContinuationToken);
            result = client.listObjectsV2(request);
            nextContinuationToken = result.getNextContinuationToken();
            List<S3ObjectSummary> objs = result.getObjectSummaries();
            // skip empty objects and, without a file name pattern, objects not ending with the suffix
            objectList.addAll(objs.stream()
                    .filter(o -> o.getSize() > 0 && (!isNotUseRegularExpr || StringUtils.endsWith(o.getKey(), suffix)))
                    .collect(Collectors.toList()));
        } while (result.isTruncated());
        return objectList;
    }

}
