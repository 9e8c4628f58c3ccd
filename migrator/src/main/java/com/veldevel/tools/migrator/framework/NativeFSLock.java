/*
 * Guards a worker.pid file in the given directory with a non-blocking OS file lock, so one process
 * holds it at a time. obtain opens the file and tries the lock. On success it writes the current
 * process id into the file; on failure it closes what it opened and returns false. The fields f,
 * channel and lock stay set only while the lock is held, and release closes them and deletes the
 * file. The static helpers turn a refused lock or an IOException into a RuntimeException.
 */
package com.veldevel.tools.migrator.framework;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;

public class NativeFSLock {
    private File path;
    private RandomAccessFile f;
    private FileChannel channel;
    private FileLock lock;

    public NativeFSLock(File lockDir) {
        this.path = new File(lockDir, "worker.pid");
    }

    private synchronized boolean lockExists() {
        return lock != null;
    }

    public synchronized boolean obtain() throws IOException {
        if (lockExists()) {
            // A second obtain on an instance that already holds the lock returns false instead of
            // locking again.
            return false;
        } else {
            try {
                f = new RandomAccessFile(path, "rw");
            } catch (IOException e) {
                // A file that cannot be opened is not thrown; f stays null and obtain ends by
                // returning false.
                f = null;
            }

            if (f != null) {
                try {
                    channel = f.getChannel();
                    try {
                        // tryLock returns null at once when another process holds the lock, so
                        // obtain never waits.
                        lock = channel.tryLock();
                        // only the lock holder writes its pid into the file
                        if (lock != null) {
                            ByteBuffer buffer = Charset.forName("utf8")
                                    .encode(ManagementFactory.getRuntimeMXBean().getName().split("@")[0]);
                            // Truncating first stops a shorter id from leaving old bytes behind:
                            // writing 987 over 12345 would otherwise leave 98745.
                            channel.truncate(0);
                            while (channel.write(buffer) > 0) ;
                        }
                    } catch (IOException e) {
                        // ignore, the channel is closed below when no lock was obtained
                    } finally {
                        if (lock == null) {
                            try {
                                channel.close();
                            } finally {
                                channel = null;
                            }
                        }

                    }
                } finally {
                    // channel is null only when no lock was taken, so the file handle is closed
                    // too and no descriptor outlives a failed attempt.
                    if (channel == null) {
                        try {
                            f.close();
                        } finally {
                            f = null;
                        }
                    }
                }
            }
            return lockExists();
        }
    }

    public synchronized void release() throws IOException {
        if (lockExists()) {
            try {
                lock.release();
            } finally {
                lock = null;

                try {
                    channel.close();
                } finally {
                    channel = null;

                    try {
                        f.close();
                    } finally {
                        f = null;
                    }
                }
            }

            // The file is deleted only after lock, channel and file are released. The nested
            // finally blocks clear each field even if an earlier close throws.
            path.delete();
        }
    }

    @Override
    public String toString() {
        return path + "";
    }

    public static void lock(NativeFSLock lock) {
        try {
            boolean locked = false;
            if (null != lock) {
                locked = lock.obtain();
            }
            if (!locked) {
                throw new RuntimeException("Lock failed");
            }
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }


    public static void unlock(NativeFSLock lock) {
        try {
            if (null != lock) {
                lock.release();
            }
        } catch (IOException ex) {
            throw new RuntimeException("Unlock failed");
        }
    }
}
