/*
 * Checks the Kryo checkpoint round trip of a SubFile together with its resource, counters, state
 * and task detail. It also checks that a checkpoint write that fails partway leaves the earlier
 * checkpoint readable, and that a load picks up a dump's CSV settings from the manifest Kryo
 * wrote. Each test uses a JUnit temporary directory as its storage root.
 */
package com.veldevel.tools.loaddump.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.tools.loaddump.common.enums.DataFormat;
import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.common.enums.TaskType;
import com.veldevel.tools.loaddump.common.model.DumpParameter;
import com.veldevel.tools.loaddump.common.model.LoadParameter;
import com.veldevel.tools.loaddump.common.model.Manifest;
import com.veldevel.tools.loaddump.common.model.ObjectStatus;
import com.veldevel.tools.loaddump.common.model.SubFile;
import com.veldevel.tools.loaddump.common.model.TaskDetail;
import com.veldevel.tools.loaddump.common.model.TaskState;
import com.veldevel.tools.loaddump.common.model.storage.StorageConfig;
import com.veldevel.tools.loaddump.compress.NoOpCompressor;
import com.veldevel.tools.loaddump.resource.ResourceV2;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SerializeUtilsTest {

    @TempDir
    Path dir;

    @Test
    void subFileReadsItsRangeAndSurvivesTheCheckpoint() throws Exception {
        // The file is 12 bytes: the header "a,b\n" takes bytes 0 to 3, and the two data lines take
        // bytes 4 to 11.
        Path data = Files.write(dir.resolve("t1.csv"), "a,b\n1,2\n3,4\n".getBytes(StandardCharsets.UTF_8));
        StorageConfig storage = StorageConfig.create(dir.toString()).withCompress(new NoOpCompressor());
        ResourceV2 resource = new ResourceV2(storage, ObjectType.TABLE.getName(), "t1",
                new org.apache.hadoop.fs.Path(data.toString()), Files.size(data));
        // the second chunk: bytes [4, 12), the two data lines
        SubFile subFile = new SubFile(resource, 1, 4, 12, DataFormat.CSV);
        try (InputStream in = subFile.openBoundedStream("UTF-8")) {
            // The bounded stream yields only the chunk's bytes, without the header line.
            assertEquals("1,2\n3,4\n", IOUtils.toString(in, StandardCharsets.UTF_8));
        }

        subFile.setUid(7);
        subFile.setSchemaName("test");
        subFile.setHeaders(new ArrayList<>(Arrays.asList("a", "b")));
        subFile.addParsedCount(2);
        subFile.addLoadedCount(1);
        subFile.setTaskState(TaskState.RUNNING);
        // The swap succeeds because the state is RUNNING. The resulting FAILURE makes the restored
        // copy report both failed and finished.
        assertTrue(subFile.compareAndSetState(TaskState.RUNNING, TaskState.FAILURE));
        TaskDetail detail = new TaskDetail();
        detail.setTaskType(TaskType.LOAD_RECORD);
        detail.setState(TaskState.FAILURE);
        // The status takes its counts from the sub-file: 2 parsed and 1 loaded at this point.
        detail.getObjectStatusList().add(new ObjectStatus("t1", ObjectType.TABLE.getName(),
                subFile.getParsedCount(), subFile.getLoadedCount(), TaskState.FAILURE));
        subFile.setTaskDetail(detail);

        String checkpoint = dir.resolve(".load.ckpt").toString();
        // Writes the one-element list and reads it back from the same path.
        SerializeUtils.serializeListByKryo(Collections.singletonList(subFile), checkpoint);
        List<SubFile> restored = SerializeUtils.deserializeListByKryo(checkpoint);

        SubFile copy = restored.get(0);
        assertEquals(data.toString(), copy.getFilePath());
        assertEquals(data + "#1", copy.getUniquePath());
        assertEquals("t1", copy.getObjectName());
        assertEquals(ObjectType.TABLE.getName(), copy.getObjectType());
        assertEquals(4, copy.getOffset());
        // 8 = 12 - 4: the size is the chunk's end offset minus its start offset.
        assertEquals(8, copy.getTotalSize());
        assertEquals(7, copy.getUid());
        assertEquals(Arrays.asList("a", "b"), copy.getHeaders());
        assertEquals(2, copy.getParsedCount().get());
        assertTrue(copy.isFailure() && copy.isFinished());
        assertEquals(TaskType.LOAD_RECORD, copy.getTaskDetail().getTaskType());
        ObjectStatus status = copy.getTaskDetail().getObjectStatusList().get(0);
        assertEquals(ObjectStatus.Status.FAILURE, status.getStatus());
        // the status keeps counting with its sub-file after the restore
        copy.addLoadedCount(1);
        // The loaded count goes from 1 to 2, and the status reports 2 as well.
        assertEquals(2, status.getCount());

        // a restored resource has no storage until the loader sets it again
        copy.getResource().setStorageConfig(storage);
        try (InputStream in = copy.openBoundedStream("UTF-8")) {
            assertEquals("1,2\n3,4\n", IOUtils.toString(in, StandardCharsets.UTF_8));
        }
    }

    @Test
    void aFailedCheckpointWriteKeepsThePreviousCheckpoint() throws Exception {
        String checkpoint = dir.resolve(".load.ckpt").toString();
        // The first write succeeds and serves as the earlier checkpoint.
        SerializeUtils.serializeListByKryo(Collections.singletonList(TaskState.SUCCESS), checkpoint);
        // StringBuilder is not a registered class, so Kryo fails in the middle of the write
        assertThrows(Exception.class, () -> SerializeUtils.serializeListByKryo(
                Arrays.asList(TaskState.FAILURE, new StringBuilder("x")), checkpoint));
        // Reading still gives the SUCCESS list, so the failed write neither replaced nor truncated
        // the file.
        assertEquals(Collections.singletonList(TaskState.SUCCESS), SerializeUtils.deserializeListByKryo(checkpoint));
    }

    @Test
    void loadTakesTheDumpsCsvSettingsFromTheManifest() throws Exception {
        StorageConfig storage = StorageConfig.create(dir.toString());
        DumpParameter dump = new DumpParameter();
        dump.setStorageConfig(storage);
        dump.setColumnSeparator("|");
        dump.setColumnDelimiter('"');
        dump.setEscapeCharacter('\\');
        dump.setNullString("NULL");
        Manifest manifest = new Manifest(dump);
        Files.createDirectories(dir.resolve("data"));
        // The data directory is created before the write, and toPath points inside it, as the next
        // assertion shows.
        SerializeUtils.serializeObjectByKryo(manifest, manifest.toPath());
        assertEquals(dir.resolve("data").resolve(".MANIFEST.bin").toString(), manifest.toPath());

        LoadParameter load = new LoadParameter();
        load.setStorageConfig(storage);
        // The load side finds the manifest through toPathCompat on the storage's file system, then
        // reads it with Manifest.load.
        Manifest read = Manifest.load(storage.getFileSystem(), new Manifest(load).toPathCompat(storage.getFileSystem()));
        // replaceTo copies the dump's separator, delimiter, escape character and null string into
        // the load parameters.
        read.replaceTo(load);
        assertEquals("|", load.getColumnSeparator());
        assertEquals(Character.valueOf('"'), load.getColumnDelimiter());
        assertEquals(Character.valueOf('\\'), load.getEscapeCharacter());
        assertEquals("NULL", load.getNullString());
        // the dump wrote a header line, so the load skips it
        assertTrue(load.isSkipHeader());
    }
}
