package com.veldevel.tools.loaddump.common;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.ThreadContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

class LogRoutingTest {

    @Test
    void linesUnderTaskWorkspaceLandInThatFoldersFiles(@TempDir Path logs) throws Exception {
        // task.workspace picks the folder that this thread's log lines go to.
        ThreadContext.put("task.workspace", logs.toString());
        PrintStream saved = System.out;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        // System.out is replaced to catch console output and is always restored, together with the
        // workspace key.
        System.setOut(new PrintStream(console, true));
        try {
            LoggerFactory.getLogger(LogRoutingTest.class).info("info line");
            LoggerFactory.getLogger("BadRecordLogger").error("bad line");
            ExecutorService pool = Executors.newSingleThreadExecutor();
            // The pool thread is only created after the key is put, and its line must still reach
            // the workspace files. get() waits, so the line is written before the files are read.
            pool.submit(() -> LoggerFactory.getLogger(LogRoutingTest.class).warn("pool line")).get();
            pool.shutdown();
        } finally {
            System.setOut(saved);
            ThreadContext.remove("task.workspace");
        }
        // info and up reach the console too; bad records stay in their file
        assertTrue(console.toString().contains("info line") && !console.toString().contains("bad line"), console.toString());
        String info = new String(Files.readAllBytes(logs.resolve("ob-loader-dumper.info")), StandardCharsets.UTF_8);
        assertTrue(info.contains("info line") && info.contains("pool line"), info);
        // A warn line is expected in both the info and the warn files.
        assertTrue(Files.readString(logs.resolve("ob-loader-dumper.warn")).contains("pool line"));
        assertTrue(Files.readString(logs.resolve("ob-loader-dumper.bad")).contains("bad line"));
    }
}
