package com.veldevel.tools.loaddump.cmd;

import static com.veldevel.tools.loaddump.MariaDb.concat;
import static com.veldevel.tools.loaddump.MariaDb.execute;
import static com.veldevel.tools.loaddump.MariaDb.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.tools.loaddump.MariaDb;
import com.veldevel.tools.loaddump.common.JavaOpts;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import org.apache.logging.log4j.ThreadContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A CSV dump to remote storage and its load back, through obdumper and obloader: HDFS on Hadoop's
 * in-process minicluster, S3 on an S3Proxy server the test starts and stops.
 */
class RemoteStorageTest {
    /**
     * The test database is dropped and created again before the tests and dropped after them.
     */
    private static final String DB = "it_i44_remote";

    @TempDir
    static Path toolBaseDir;

    @BeforeAll
    static void createTable() throws Exception {
        // -Ddebug keeps the mains from exiting; bin/run-java sets tool.base.dir, where remote runs keep their logs
        JavaOpts.isDebugable = true;
        JavaOpts.enablePartitionCalculation = false;
        System.setProperty("tool.base.dir", toolBaseDir.toString());
        execute("DROP DATABASE IF EXISTS " + DB, "CREATE DATABASE " + DB,
                "CREATE TABLE " + DB + ".t1 (id INT PRIMARY KEY, name VARCHAR(20))");
    }

    @AfterAll
    static void dropDatabase() throws Exception {
        // These flags are static, so they are reset here for test classes that run later in the
        // same JVM.
        JavaOpts.isDebugable = false;
        JavaOpts.enablePartitionCalculation = null;
        System.clearProperty("tool.base.dir");
        // A run may leave task.workspace in this thread's log context; if it stayed, later tests
        // on this thread would log into this deleted temp folder.
        ThreadContext.remove("task.workspace");
        execute("DROP DATABASE IF EXISTS " + DB);
    }

    @Test
    void csvDumpToHdfsLoadsBack() throws Exception {
        // the minicluster is built on the shaded Hadoop client, whose classes clash with the tool's unshaded
        // ones: it gets a class loader of its own, left open for Hadoop's shutdown hooks
        List<URL> jars = new ArrayList<>();
        for (String jar : System.getProperty("java.class.path").split(File.pathSeparator)) {
            // Only the three shaded client jars are picked; the version part of the name may not
            // contain a '/'.
            if (jar.matches(".*hadoop-client-(minicluster|api|runtime)-[^/]*\\.jar")) {
                jars.add(new File(jar).toURI().toURL());
            }
        }
        Thread thread = Thread.currentThread();
        ClassLoader testLoader = thread.getContextClassLoader();
        ClassLoader hadoop = new HadoopFirst(jars.toArray(new URL[0]), testLoader);
        Object cluster;
        try {
            // Hadoop looks up some classes through the context loader while the cluster is built,
            // so that loader is the Hadoop one for that time and is always restored afterwards.
            thread.setContextClassLoader(hadoop);
            Class<?> confClass = hadoop.loadClass("org.apache.hadoop.conf.Configuration");
            // Everything is reached by reflection because these classes live only in the Hadoop
            // loader and cannot be named in the test's code.
            Object builder = hadoop.loadClass("org.apache.hadoop.hdfs.MiniDFSCluster$Builder")
                    .getConstructor(confClass, File.class)
                    .newInstance(confClass.getConstructor().newInstance(), toolBaseDir.resolve("hdfs").toFile());
            cluster = builder.getClass().getMethod("build").invoke(builder);
        } finally {
            thread.setContextClassLoader(testLoader);
        }
        try {
            dumpAndLoadBack("hdfs://127.0.0.1:" + cluster.getClass().getMethod("getNameNodePort").invoke(cluster)
                    + toolBaseDir + "/hdfs-dump");
        } finally {
            // The cluster is shut down even when the dump or load fails.
            cluster.getClass().getMethod("shutdown").invoke(cluster);
        }
    }

    @Test
    void csvDumpToS3LoadsBack() throws Exception {
        int port;
        // Port 0 gives a free port. The socket is closed before S3Proxy binds that port, so
        // another process could take it in between.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // a bucket is a folder of the server's file system store; its libraries clash with Hadoop's, so
        // it runs from its own jar (copied there by the build) in a process of its own
        Path store = Files.createDirectories(toolBaseDir.resolve("s3/bucket1")).getParent();
        Path properties = Files.write(toolBaseDir.resolve("s3proxy.properties"), Arrays.asList(
                "s3proxy.endpoint=http://127.0.0.1:" + port, "s3proxy.authorization=aws-v2-or-v4",
                "s3proxy.identity=ak", "s3proxy.credential=sk", "jclouds.provider=filesystem",
                "jclouds.filesystem.basedir=" + store));
        // S3Proxy runs on the same java executable as the test JVM. The jar path is relative to
        // the working directory.
        Process s3 = new ProcessBuilder(ProcessHandle.current().info().command().get(), "-jar",
                "target/s3proxy/s3proxy.jar", "--properties", properties.toString())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            // The port is polled every 200 ms for up to 60 s. If the server process exits, the
            // test fails at once instead of waiting out the time.
            for (long end = System.currentTimeMillis() + 60_000; ; Thread.sleep(200)) {
                try (Socket socket = new Socket("127.0.0.1", port)) {
                    break;
                } catch (IOException e) {
                    assertTrue(s3.isAlive() && System.currentTimeMillis() < end, "S3Proxy did not start");
                }
            }
            // The key and secret must match s3proxy.identity and s3proxy.credential.
            dumpAndLoadBack("s3://bucket1" + toolBaseDir + "/s3-dump?access-key=ak&secret-key=sk"
                    + "&endpoint=http://127.0.0.1:" + port);
        } finally {
            s3.destroy();
            // waitFor makes sure the server has stopped before the temp folder is removed.
            s3.waitFor();
        }
    }

    /**
     * The load is given no CSV options: it reads the dump's separator and header from its manifest, which
     * is on the remote storage and not on the local disk.
     */
    private static void dumpAndLoadBack(String uri) throws Exception {
        // 'b|b' contains the column separator, so it only reads back whole if the load uses the
        // separator recorded with the dump.
        execute("DELETE FROM " + DB + ".t1", "INSERT INTO " + DB + ".t1 VALUES (1, 'a'), (2, 'b|b')");
        String dump = CommandLineTest.stdout(a -> Obdumper.main(args("--column-separator", "|", "-f", uri)));
        assertTrue(dump.contains("Total: 1, Success: 1, Failure: 0"), dump);
        // Nothing may be written at the URI's path on the local disk; getPath leaves out the S3
        // query string.
        assertFalse(Files.exists(Paths.get(URI.create(uri).getPath())));
        // The table is emptied so that the rows checked afterwards can only come from the load.
        execute("DELETE FROM " + DB + ".t1");
        String load = CommandLineTest.stdout(a -> Obloader.main(args("-f", uri)));
        assertTrue(load.contains("Total: 1, Success: 1, Failure: 0"), load);
        assertEquals(Arrays.asList("1|a", "2|b|b"), rows(DB, "SELECT id, name FROM t1 ORDER BY id"));
    }

    private static String[] args(String... more) {
        return concat(MariaDb.args("-D", DB, "--no-sys", "--csv", "--table", "t1"), more);
    }

    /**
     * Takes Hadoop's classes and resources from its own jars first, the rest (logging) from the test's class path.
     */
    private static final class HadoopFirst extends URLClassLoader {
        HadoopFirst(URL[] urls, ClassLoader parent) {
            super(urls, parent);
        }

        /**
         * Hadoop classes are defined only from this loader's jars and never taken from the parent;
         * a Hadoop class missing from the jars gives ClassNotFoundException. Every other class
         * goes to the parent first.
         */
        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (!name.startsWith("org.apache.hadoop.")) {
                return super.loadClass(name, resolve);
            }
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                return loaded != null ? loaded : findClass(name);
            }
        }

        @Override
        public URL getResource(String name) {
            // Resources are looked up child first, so Hadoop's own configuration files win over
            // any on the test class path.
            URL url = findResource(name);
            return url != null ? url : super.getResource(name);
        }

        @Override
        public Enumeration<URL> getResources(String name) throws IOException {
            // The loader's own resources are used if any exist, otherwise the parent's; the two
            // are never merged. findResources is called a second time so the returned enumeration
            // starts from the beginning.
            return findResources(name).hasMoreElements() ? findResources(name) : super.getResources(name);
        }
    }
}
