/*
 * Base for Blob-backed handlers: toByteArray reads a whole Blob into memory as a byte array and
 * then frees the Blob.
 */
package com.veldevel.tools.loaddump.dumper.typehandler;

import com.veldevel.tools.loaddump.common.exception.UnexpectedResultException;

import java.io.IOException;
import java.sql.Blob;
import java.sql.SQLException;

import org.apache.commons.io.IOUtils;

public abstract class AbstractBlobTypeHandler<T> extends BaseTypeHandler<T> {
    private static final long serialVersionUID = 3566934293876054313L;

    /**
     * Null gives null. The finally block frees the Blob even when reading fails, and an
     * IOException is rethrown as the unchecked UnexpectedResultException.
     */
    protected byte[] toByteArray(Blob blob) throws SQLException {
        if (blob == null) {
            return null;
        }
        try {
            return IOUtils.toByteArray(blob.getBinaryStream());
        } catch (IOException ex) {
            throw new UnexpectedResultException("Read binary stream error", ex);
        } finally {
            blob.free();
        }
    }

}
