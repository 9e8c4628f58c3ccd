/*
 * Wraps WindowsRawLocalFileSystem in Hadoop's checksummed LocalFileSystem while keeping checksums
 * off: they are disabled after construction and again after initialize, and both checksum setters
 * ignore their argument and pass false. getScheme reports the scheme of the wrapped file system's
 * URI.
 */
package com.veldevel.tools.loaddump.common.model.storage;

import java.io.IOException;
import java.net.URI;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.LocalFileSystem;

public class WindowsLocalFileSystem extends LocalFileSystem {

    public WindowsLocalFileSystem() {
        super(new WindowsRawLocalFileSystem());
        disableChecksums();
    }

    @Override
    public void initialize(URI name, Configuration conf) throws IOException {
        super.initialize(name, conf);
        disableChecksums();
    }

    @Override
    public String getScheme() {
        return getUri().getScheme();
    }

    @Override
    public void setVerifyChecksum(boolean verifyChecksum) {
        super.setVerifyChecksum(false);
    }

    @Override
    public void setWriteChecksum(boolean writeChecksum) {
        super.setWriteChecksum(false);
    }

    private void disableChecksums() {
        super.setVerifyChecksum(false);
        super.setWriteChecksum(false);
    }
}
