/*
 * Rolling file writer subclass that only forwards its group number and file naming parts to the
 * base class; closing does nothing and both current overloads return null.
 */
package com.veldevel.tools.loaddump.writer.file;

public class AvroFileWriter extends AbstractRollingFileWriter {

    public AvroFileWriter(int groupNo, String filePath, String fileName, String fileSuffix) {
        super(groupNo, filePath, fileName, fileSuffix);
    }

    @Override
    public void attemptCloseResource() {

    }

    @Override
    public AvroFileWriter current() throws Exception {
        return null;
    }

    @Override
    public AvroFileWriter current(int bufferSize) throws Exception {
        return null;
    }
}
