/*
 * Runs the post-dump file steps driven by one DumpParameter. The steps move the DDL schema files
 * written under the default database path to the requested output location, merge per-table record
 * files into grouped outputs, and upload either set to the configured cloud storage when upload
 * behavior is COMPLETE. The class is a stateless singleton, and each method reads only its
 * parameter. The move and merge steps end by deleting MANIFEST.bin in the data path and the
 * checkpoint file. Both upload methods search the output path and pass their file list to
 * uploadFiles, which throws if any file fails.
 */
package com.veldevel.tools.loaddump.cmd;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.veldevel.tools.loaddump.common.enums.DataFormat;
import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.common.enums.UploadBehavior;
import com.veldevel.tools.loaddump.common.model.DumpParameter;
import com.veldevel.tools.loaddump.dumper.uploader.BatchFileUploader;
import com.veldevel.tools.loaddump.factory.FileUploaderFactory;
import com.veldevel.tools.loaddump.utils.CollectionUtils;
import com.veldevel.tools.loaddump.utils.DBUtils;
import com.veldevel.tools.loaddump.utils.ExceptionUtils;
import com.veldevel.tools.loaddump.utils.FileUtils;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DumpPostProcessor {

    private static final Logger log = LoggerFactory.getLogger(DumpPostProcessor.class);
    /**
     * Shared instance; the private constructor below prevents any other instance.
     */
    public static final DumpPostProcessor INSTANCE = new DumpPostProcessor();

    private DumpPostProcessor() {}

    /**
     * Move schema files to user specific directory
     */
    public void moveSchemaFiles(DumpParameter parameter) {
        String outputFilePath = parameter.getOutputFile();
        // With no output path the files stay where the dump wrote them, and this early return also
        // keeps the manifest and checkpoint files.
        if (outputFilePath == null) {
            return;
        }
        // When the output is the default table data directory itself, the files are already in
        // place, so nothing is moved.
        if (FileUtils.isValidDirPath(outputFilePath) && outputFilePath.equals(parameter.getDefaultTableDataPath())) {
            return;
        }
        File dataDir = new File(parameter.getDefaultDatabasePath());
        // Recursive listing of every file with the DDL extension under the database directory,
        // including per-type subdirectories.
        Collection<File> schemaFiles =
                org.apache.commons.io.FileUtils.listFiles(dataDir, new String[] {DataFormat.DDL.getDefaultExtension()},
                        true);
        if (CollectionUtils.isEmpty(schemaFiles)) {
            log.info("No schema files are found in the path: \"{}\"", dataDir);
            return;
        }
        // When a single file is requested, only the first listed schema file is moved and renamed
        // to that path, and any other schema files stay behind.
        if (FileUtils.isValidFilePath(outputFilePath)) {
            // move the first schema file under database dir path
            File schemaFile = (File) CollectionUtils.get(schemaFiles, 0);
            try {
                org.apache.commons.io.FileUtils.moveFile(schemaFile, new File(outputFilePath));
            } catch (IOException e) {
                log.error("Move \"{}\" to path: \"{}\" failed. Error: {}", schemaFile, outputFilePath,
                        ExceptionUtils.getRootCauseMessage(e));
            }
        } else {
            // move selected schema files under database dir path
            for (File schemaFile : schemaFiles) {
                String schemaFileName = schemaFile.getName();
                // Only files ending in -schema.sql are moved, even though the listing matched by
                // extension alone.
                if (!schemaFileName.endsWith("-schema.sql")) {
                    continue;
                }
                // The parent directory name, such as the folder holding the file, is resolved to
                // the object type used to look up the whitelist.
                ObjectType objectType = ObjectType.valueOfName(schemaFile.getParentFile().getName());
                // Strips the fixed suffix, so "orders-schema.sql" yields "orders".
                String objectName = schemaFileName.substring(0,
                        schemaFileName.length() - "-schema.sql".length());
                Set<String> objectSet = parameter.getWhiteListMap().getOrDefault(objectType, new HashSet<>());
                try {
                    // An empty or missing whitelist for this type moves every schema file of that
                    // type. Otherwise only names found in the set are moved.
                    if (CollectionUtils.isEmpty(objectSet)
                            || objectSet.contains(DBUtils.extractObjectName(objectName, null))) {
                        // Passing true creates the output directory if it does not exist yet.
                        org.apache.commons.io.FileUtils.moveFileToDirectory(schemaFile, new File(outputFilePath), true);
                        log.info("Move \"{}\" to path: \"{}\" success.", schemaFile, outputFilePath);
                    }
                } catch (IOException e) {
                    // A failed move is logged, and the loop carries on with the next file.
                    log.error("Move \"{}\" to path: \"{}\" failed. Error: {}", schemaFile, outputFilePath,
                            ExceptionUtils.getRootCauseMessage(e));
                }
            }
        }
        // Cleanup runs only when schema files were found, since the empty case returns earlier.
        FileUtils.deleteQuietly(new File(FileUtils.toPath(parameter.getDataPath(), "MANIFEST.bin")));
        FileUtils.deleteQuietly(new File(parameter.getCheckpointPath()));
    }

    /**
     * Merge dumped record files grouped by table name
     */
    public void mergeRecordFiles(DumpParameter parameter) {
        String outputFilePath = parameter.getOutputFile();
        if (outputFilePath == null) {
            return;
        }
        // A directory output receives the merged files directly. For a file output, "/out/all.csv"
        // splits into directory "/out" and file name "all.csv".
        boolean isDir = FileUtils.isValidDirPath(outputFilePath);
        String tempFilePath = isDir ? outputFilePath : StringUtils.substringBeforeLast(outputFilePath, File.separator);
        String tempFileName = isDir ? " " : StringUtils.substringAfterLast(outputFilePath, File.separator);
        Set<String> tableSet = parameter.getWhiteListMap().getOrDefault(ObjectType.TABLE, new HashSet<>());
        Map<String, List<File>> fileGroup =
                FileUtils.groupByName(tableSet, parameter.getDataPath(), parameter.getFileSuffix());
        // With no groups to merge, the method returns before cleanup, so the manifest and
        // checkpoint files are kept.
        if (MapUtils.isEmpty(fileGroup)) {
            return;
        }
        FileUtils.mergeFiles(fileGroup, tempFilePath, tempFileName, parameter.getFileSuffix(),
                parameter.getDataFormat());
        FileUtils.deleteQuietly(new File(FileUtils.toPath(parameter.getDataPath(), "MANIFEST.bin")));
        FileUtils.deleteQuietly(new File(parameter.getCheckpointPath()));
    }

    /**
     * Upload schema files to cloud storage
     */
    public void uploadSchemaFiles(DumpParameter parameter) throws Exception {
        // Uploads only with a storage config, COMPLETE upload behavior and DDL included; otherwise
        // this is a no-op.
        if (parameter.getStorageConfig() == null || parameter.getUploadBehavior() != UploadBehavior.COMPLETE
                || !parameter.isIncludeDdl()) {
            return;
        }
        String searchPath = parameter.getOutputFile();
        // Falls back to the database path when there is no output, or when the output is the
        // default table data path, because the move step leaves files there in those cases.
        if (searchPath == null || searchPath.equals(parameter.getDefaultTableDataPath())) {
            searchPath = parameter.getDefaultDatabasePath();
        }
        File dir = new File(searchPath);
        List<File> uploadFiles = new ArrayList<>();
        if (FileUtils.isValidFilePath(searchPath)) {
            // A missing single schema file throws IllegalStateException instead of being skipped.
            Preconditions.checkState(dir.exists(), "Upload failed, as schema file doesn't exists! Path: \"%s\"", dir);
            uploadFiles.add(new File(searchPath));
        } else {
            Collection<File> schemaFiles = org.apache.commons.io.FileUtils.listFiles(dir,
                    new String[] {DataFormat.DDL.getDefaultExtension()}, true);
            // The whitelist is flattened across all object types, so a name listed under any type
            // matches a schema file of any type. This differs from the per-type check in
            // moveSchemaFiles.
            List<String> whiteList = parameter.getWhiteListMap().values().stream().flatMap(Collection::stream)
                    .collect(Collectors.toList());
            for (File schemaFile : schemaFiles) {
                String schemaFileName = schemaFile.getName();
                if (!schemaFileName.endsWith("-schema.sql")) {
                    continue;
                }
                String objectName = schemaFileName.substring(0,
                        schemaFileName.length() - "-schema.sql".length());
                if (CollectionUtils.isEmpty(whiteList)
                        || whiteList.contains(DBUtils.extractObjectName(objectName, null))) {
                    uploadFiles.add(schemaFile);
                }
            }
        }
        if (CollectionUtils.isNotEmpty(uploadFiles)) {
            log.info("Uploading schema files, which might take a while.");
            uploadFiles(parameter, uploadFiles);
        } else {
            // No upload is attempted in this case, and no exception is thrown.
            log.warn("Schema files(-schema.sql) are" + " not exists. Path: \"{}\"", dir.getAbsolutePath());
        }
    }

    /**
     * Upload record files to cloud storage
     */
    public void uploadRecordFiles(DumpParameter parameter) throws Exception {
        if (parameter.getStorageConfig() == null || parameter.getUploadBehavior() != UploadBehavior.COMPLETE) {
            return;
        }
        List<File> uploadFiles = new ArrayList<>();
        String searchPath = parameter.getOutputFile();
        // Unlike the schema upload, only a null output falls back to the database path.
        if (searchPath == null) {
            searchPath = parameter.getDefaultDatabasePath();
        }
        File dir = new File(searchPath);
        if (FileUtils.isValidFilePath(searchPath)) {
            Preconditions.checkState(dir.exists(), "Upload failed, as record file doesn't exists. Path: \"%s\"", dir);
            uploadFiles.add(dir);
        } else {
            String fileSuffix = parameter.getFileSuffix();
            // listFiles expects extensions without the dot, so ".csv" becomes "csv".
            String extension = fileSuffix.startsWith(".") ? fileSuffix.substring(1) : fileSuffix;
            Set<String> tableSet = parameter.getWhiteListMap().getOrDefault(ObjectType.TABLE, new HashSet<>());
            org.apache.commons.io.FileUtils.listFiles(dir, new String[] {extension}, true).forEach(dataFile -> {
                String tableName = FileUtils.getTableName(dataFile.getName());
                // An empty table whitelist uploads every record file found.
                if (CollectionUtils.isEmpty(tableSet) || tableSet.contains(tableName)) {
                    uploadFiles.add(dataFile);
                }
            });
            // Only the directory search can end up empty. A single-file output is checked for
            // existence above and is always uploaded.
            if (CollectionUtils.isEmpty(uploadFiles)) {
                log.warn("Record files(\"{}\") do not exist. Path: \"{}\"", parameter.getFileSuffix(), dir);
                return;
            }
        }
        log.info("Uploading record files, which might take a while.");
        uploadFiles(parameter, uploadFiles);
    }


    private DumpPostProcessor uploadFiles(DumpParameter parameter, Collection<File> files) throws Exception {
        String outputFile = parameter.getOutputFile();
        String tableDataPath = parameter.getDefaultTableDataPath();
        // A custom path is used when the output lies outside the default table data path. For
        // example, with output "/out/x.csv" and table path "/data/db/TABLE", the prefix does not
        // match and substringAfter returns "", which contains no separator, so the result is true.
        boolean useCustomPath = outputFile != null && !outputFile.startsWith(tableDataPath)
                && !org.apache.commons.lang3.StringUtils.substringAfter(outputFile, tableDataPath)
                        .contains(File.separator);
        // try-with-resources closes the uploader even when the batch fails or the check below
        // throws.
        try (BatchFileUploader uploader = new BatchFileUploader(FileUploaderFactory.createFileUploader(
                parameter.getStorageConfig(), parameter.getFilePath(), useCustomPath))) {
            int[] result = uploader.uploadBatch(Lists.newArrayList(files));
            // The sum of the returned array is treated as the success count. For example, 5 files
            // whose results sum to 4 gives failed = 1, and the check throws.
            int failed = files.size() - Arrays.stream(result).sum();
            Preconditions.checkState(failed < 1, "Try to upload %s files, but %s files are failed", files.size(),
                    failed);
        }
        // Returns this for chaining; both callers ignore the result.
        return this;
    }

}
