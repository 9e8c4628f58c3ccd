/*
 * On Windows only, registers a validator under BasicDiskValidator's key that checks directories
 * with plain java.io.File calls. checkStatus creates a missing directory, then requires it to be a
 * readable, writable, searchable directory, stopping at the first failure.
 */
package org.apache.hadoop.util;

import java.io.File;

public final class WindowsJavaIoDiskValidator implements DiskValidator {
    private static final WindowsJavaIoDiskValidator INSTANCE = new WindowsJavaIoDiskValidator();

    public static void install() {
        // On other platforms the factory's entry is left untouched.
        if (Shell.WINDOWS) {
            DiskValidatorFactory.INSTANCES.put(BasicDiskValidator.class, INSTANCE);
        }
    }

    public void checkStatus(final File dir) throws DiskChecker.DiskErrorException {
        // The final isDirectory check accepts a directory that appeared after mkdirs failed, such
        // as one created concurrently.
        if (!dir.exists() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new DiskChecker.DiskErrorException("Cannot create directory: " + dir);
        }
        if (!dir.isDirectory()) {
            throw new DiskChecker.DiskErrorException("Not a directory: " + dir);
        }
        if (!dir.canRead()) {
            throw new DiskChecker.DiskErrorException("Directory is not readable: " + dir);
        }
        if (!dir.canWrite()) {
            throw new DiskChecker.DiskErrorException("Directory is not writable: " + dir);
        }

        if (!dir.canExecute()) {
            throw new DiskChecker.DiskErrorException(
                    "Directory is not searchable: " + dir);
        }
    }
}
