/*
 * Hadoop raw local file system for Windows built on java.io.File and java.nio.file. Output streams
 * and directories are created without applying permissions, file status comes from NIO basic
 * attributes with default permissions and empty owner and group, and permission and ownership
 * changes are no-ops. Symlinks, path handles, concat, truncate and access checks throw
 * UnsupportedOperationException, and hasPathCapability reports those features as absent. rename
 * moves with NIO and, for regular files, falls back to copying through a temporary file beside the
 * target.
 */
package com.veldevel.tools.loaddump.common.model.storage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.CommonPathCapabilities;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Options;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathHandle;
import org.apache.hadoop.fs.RawLocalFileSystem;
import org.apache.hadoop.fs.impl.PathCapabilitiesSupport;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.security.AccessControlException;

public class WindowsRawLocalFileSystem extends RawLocalFileSystem {

    private static final URI FILE_URI = URI.create("file:///");
    private static final URI LOCAL_URI = URI.create("local:///");
    private static final String LOCAL_SCHEME = "local";
    private URI uri = FILE_URI;

    @Override
    public void initialize(URI name, Configuration conf) throws IOException {
        // Chosen before super.initialize, comparing the scheme case-insensitively; a null name
        // gives the file URI.
        this.uri = (name != null && LOCAL_SCHEME.equalsIgnoreCase(name.getScheme()))
                ? LOCAL_URI
                : FILE_URI;
        super.initialize(name, conf);
    }

    @Override
    public URI getUri() {
        // Falls back to FILE_URI so getUri never returns null.
        return this.uri == null ? FILE_URI : this.uri;
    }

    @Override
    public String getScheme() {
        return getUri().getScheme();
    }

    @Override
    protected OutputStream createOutputStreamWithMode(Path f, boolean append, FsPermission permission)
            throws IOException {
        // Plain FileOutputStream: permission is not applied, and append=true adds to an existing
        // file instead of truncating it.
        return new FileOutputStream(pathToFile(f), append);
    }

    @Override
    protected boolean mkOneDirWithMode(Path p, File dir, FsPermission permission) {
        // File.mkdir creates a single level and returns false if the directory already exists or
        // cannot be made; permission is ignored.
        return dir.mkdir();
    }

    @Override
    public FileStatus getFileStatus(Path f) throws IOException {
        // The exists check gives the usual FileNotFoundException; a file removed between it and
        // readAttributes still ends as FileNotFoundException.
        File file = pathToFile(f);
        if (!file.exists()) {
            throw new FileNotFoundException("File " + f + " does not exist");
        }
        return createFileStatus(file, f);
    }

    @Override
    public FileStatus[] listStatus(Path f) throws IOException {
        File file = pathToFile(f);
        if (!file.exists()) {
            throw new FileNotFoundException("File " + f + " does not exist");
        }
        // A plain file is listed as a single status for itself.
        if (!file.isDirectory()) {
            return new FileStatus[] { createFileStatus(file, f) };
        }

        File[] files = file.listFiles();
        // listFiles returns null on an I/O error or when the entry cannot be read as a directory.
        if (files == null) {
            throw new IOException("Invalid directory or I/O error occurred for dir: " + file);
        }
        FileStatus[] statuses = new FileStatus[files.length];
        int count = 0;
        for (File child : files) {
            // A child deleted after listing makes createFileStatus throw FileNotFoundException and
            // is skipped; count then trails files.length, e.g. 5 entries with 1 gone gives count 4
            // and a 4-element copy.
            try {
                statuses[count++] = createFileStatus(child, new Path(f, child.getName()));
            } catch (FileNotFoundException ignored) {
            }
        }
        return count == files.length ? statuses : Arrays.copyOf(statuses, count);
    }

    @Override
    public void setOwner(Path p, String username, String groupname) {
        // Ownership changes are ignored.
    }

    /**
     * Permission changes are ignored too; statuses always carry default permissions.
     */
    @Override
    public void setPermission(Path p, FsPermission permission) {
    }

    @Override
    public void access(Path path, FsAction mode) throws AccessControlException, FileNotFoundException, IOException {
        // No check is made; every call fails.
        throw new UnsupportedOperationException("Access checks are not supported by Windows local file system");
    }

    @Override
    public boolean supportsSymlinks() {
        return false;
    }

    @Override
    public void createSymlink(Path target, Path link, boolean createParent) {
        throw new UnsupportedOperationException("Symlinks are not supported by Windows local file system");
    }

    /**
     * Without symlink support a link status is just the plain file status.
     */
    @Override
    public FileStatus getFileLinkStatus(Path f) throws IOException {
        return getFileStatus(f);
    }

    @Override
    public Path getLinkTarget(Path f) {
        throw new UnsupportedOperationException("Symlinks are not supported by Windows local file system");
    }

    @Override
    public FSDataInputStream open(PathHandle fd, int bufferSize) {
        throw new UnsupportedOperationException("Path handles are not supported by Windows local file system");
    }

    @Override
    protected PathHandle createPathHandle(FileStatus stat, Options.HandleOpt... opts) {
        throw new UnsupportedOperationException("Path handles are not supported by Windows local file system");
    }

    @Override
    public void concat(final Path target, final Path[] sources) {
        throw new UnsupportedOperationException("Concat is not supported by Windows local file system");
    }

    @Override
    public boolean truncate(Path f, final long newLength) {
        throw new UnsupportedOperationException("Truncate is not supported by Windows local file system");
    }

    @Override
    public boolean hasPathCapability(final Path path, final String capability) throws IOException {
        // Matches behavior elsewhere in this class: the listed features throw or are no-ops,
        // append is reported as supported, and any other capability is left to the parent.
        switch (PathCapabilitiesSupport.validatePathCapabilityArgs(makeQualified(path), capability)) {
            case CommonPathCapabilities.FS_ACLS:
            case CommonPathCapabilities.FS_CHECKSUMS:
            case CommonPathCapabilities.FS_CONCAT:
            case CommonPathCapabilities.FS_PATHHANDLES:
            case CommonPathCapabilities.FS_PERMISSIONS:
            case CommonPathCapabilities.FS_SYMLINKS:
            case CommonPathCapabilities.FS_TRUNCATE:
            case CommonPathCapabilities.FS_XATTRS:
                return false;
            case CommonPathCapabilities.FS_APPEND:
                return true;
            default:
                return super.hasPathCapability(path, capability);
        }
    }

    @Override
    public boolean rename(Path src, Path dst) throws IOException {
        // Returns false when the source is missing and true without work when source and target
        // are the same path. A target that is an existing directory receives the source inside it,
        // e.g. renaming a.csv onto directory out moves it to out/a.csv; an existing target file is
        // replaced.
        java.nio.file.Path source = pathToFile(src).toPath();
        if (!Files.exists(source)) {
            return false;
        }
        java.nio.file.Path requestedTarget = pathToFile(dst).toPath();
        if (source.equals(requestedTarget)) {
            return true;
        }
        java.nio.file.Path target = resolveRenameTarget(source, requestedTarget);
        try {
            move(source, target);
            return true;
        } catch (IOException moveFailure) {
            // Fall back to copy-then-delete for regular files
            if (Files.isRegularFile(source) && target.getParent() != null) {
                return copyFileForRename(source, target);
            }
        }
        // Reached when the move failed for a directory or for a target with no parent; the move's
        // IOException is not passed on.
        return false;
    }

    /**
     * move, copy and delete are protected so a subclass can replace the file operations that
     * rename and copyFileForRename use.
     */
    protected void move(java.nio.file.Path source, java.nio.file.Path target) throws IOException {
        Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
    }

    protected void copy(java.nio.file.Path source, java.nio.file.Path target) throws IOException {
        Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
    }

    protected void delete(java.nio.file.Path path) throws IOException {
        Files.delete(path);
    }

    private java.nio.file.Path resolveRenameTarget(java.nio.file.Path source, java.nio.file.Path target) {
        // An existing directory target resolves to target/<source file name>, any other target is
        // used as given.
        return Files.isDirectory(target) ? target.resolve(source.getFileName()) : target;
    }

    private boolean copyFileForRename(java.nio.file.Path source, java.nio.file.Path target) {
        java.nio.file.Path tempFile = null;
        try {
            // The temp file sits in the target's directory, named .<target name>.<random>.tmp, so
            // the final move stays within one directory and the target never holds a half-written
            // copy.
            tempFile = Files.createTempFile(target.getParent(), "." + target.getFileName() + ".", ".tmp");
            copy(source, tempFile);
            move(tempFile, target);
            // Cleared right after the move so the finally block does not delete the file that is
            // now the target.
            tempFile = null;
            // The source is deleted last; if that fails the method returns false while the target
            // already holds the copy.
            delete(source);
            return true;
        } catch (IOException ignored) {
            return false;
        } finally {
            // Removes a leftover temp file when copy or move failed; errors in this cleanup are
            // ignored.
            if (tempFile != null) {
                try {
                    Files.deleteIfExists(tempFile);
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Builds a status from NIO attributes: length 0 for directories, replication 1, default file
     * or directory permission, empty owner and group, and the block size the file system reports
     * for the original path.
     */
    private FileStatus createFileStatus(File file, Path originalPath) throws IOException {
        BasicFileAttributes attributes = readAttributes(file);
        boolean directory = attributes.isDirectory();
        long length = directory ? 0L : attributes.size();
        FsPermission permission = directory
                ? FsPermission.getDirDefault()
                : FsPermission.getFileDefault();
        // Qualified with getUri and the working directory, so statuses carry the file or local
        // scheme chosen at initialize.
        Path qualifiedPath = new Path(file.getPath()).makeQualified(getUri(), getWorkingDirectory());
        return new FileStatus(
                length,
                directory,
                1,
                getDefaultBlockSize(originalPath),
                attributes.lastModifiedTime().toMillis(),
                attributes.lastAccessTime().toMillis(),
                permission,
                "",
                "",
                qualifiedPath);
    }

    private BasicFileAttributes readAttributes(File file) throws IOException {
        try {
            // NIO reports a missing file as NoSuchFileException; it is turned into the
            // FileNotFoundException that getFileStatus callers and the skip in listStatus rely on.
            return Files.readAttributes(file.toPath(), BasicFileAttributes.class);
        } catch (NoSuchFileException e) {
            throw new FileNotFoundException("File " + file + " does not exist");
        }
    }
}
