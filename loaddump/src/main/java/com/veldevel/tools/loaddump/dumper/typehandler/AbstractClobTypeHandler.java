/*
 * Base for Clob-backed handlers: toString reads a whole Clob's character stream into one String
 * and then frees the Clob.
 */
package com.veldevel.tools.loaddump.dumper.typehandler;

import com.veldevel.tools.loaddump.common.exception.UnexpectedResultException;

import java.io.IOException;
import java.sql.Clob;
import java.sql.SQLException;

import org.apache.commons.io.IOUtils;

public abstract class AbstractClobTypeHandler<T> extends BaseTypeHandler<T> {
    private static final long serialVersionUID = 4627346492479468114L;

    /**
     * Null gives null. The finally block frees the Clob even when reading fails, and an
     * IOException is rethrown as the unchecked UnexpectedResultException.
     */
    protected String toString(Clob clob) throws SQLException {
        if (clob == null) {
            return null;
        }
        try {
            return IOUtils.toString(clob.getCharacterStream());
        } catch (IOException ex) {
            throw new UnexpectedResultException("Read character stream error", ex);
        } finally {
            clob.free();
        }
    }

}
