/*
 * Shared helper for BLOB type handlers. It reads a whole Blob into memory as a byte array, returns
 * null for a null Blob, and wraps a read IOException in UnexpectedResultException.
 */
package com.veldevel.tools.loaddump.mybatis.type.custom;

import com.veldevel.tools.loaddump.common.exception.UnexpectedResultException;
import com.veldevel.tools.loaddump.mybatis.type.BaseTypeHandler;

import java.io.IOException;
import java.sql.Blob;
import java.sql.SQLException;

import org.apache.commons.io.IOUtils;

public abstract class AbstractBlobTypeHandler<T> extends BaseTypeHandler<T> {

    private static final long serialVersionUID = 3566934293876054313L;

    protected byte[] toByteArray(Blob blob) throws SQLException {
        if (blob == null) {
            return null;
        }
        try {
            return IOUtils.toByteArray(blob.getBinaryStream());
        } catch (IOException ex) {
            throw new UnexpectedResultException("Read binary stream error", ex);
        } finally {
            // Frees the Blob whether reading succeeded or failed, so callers must not touch it
            // afterwards.
            blob.free();
        }
    }

}
