/*
 * Shared helper for CLOB type handlers. It reads a whole Clob's character stream into one String,
 * returns null for a null Clob, and wraps a read IOException in UnexpectedResultException.
 */
package com.veldevel.tools.loaddump.mybatis.type.custom;

import com.veldevel.tools.loaddump.common.exception.UnexpectedResultException;
import com.veldevel.tools.loaddump.mybatis.type.BaseTypeHandler;

import java.io.IOException;
import java.sql.Clob;
import java.sql.SQLException;

import org.apache.commons.io.IOUtils;

public abstract class AbstractClobTypeHandler<T> extends BaseTypeHandler<T> {

    private static final long serialVersionUID = 4627346492479468114L;

    protected String toString(Clob clob) throws SQLException {
        if (clob == null) {
            return null;
        }
        try {
            return IOUtils.toString(clob.getCharacterStream());
        } catch (IOException ex) {
            throw new UnexpectedResultException("Read character stream error", ex);
        } finally {
            // Frees the Clob whether reading succeeded or failed, so it cannot be read again
            // afterwards.
            clob.free();
        }
    }
}
