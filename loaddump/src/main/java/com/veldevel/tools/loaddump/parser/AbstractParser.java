package com.veldevel.tools.loaddump.parser;

import com.veldevel.tools.loaddump.common.model.SubFile;

public abstract class AbstractParser<T> implements Parser<T>, Iterable<T> {

    /**
     * Null until setSubFile is called; close() skips it in that case, so a parser that never got a
     * sub file closes without error.
     */
    protected SubFile subFile;

    /**
     * Release the resources held by the sub file, if any.
     *
     * @throws Exception if errors
     */
    @Override
    public void close() throws Exception {
        if (this.subFile != null) {
            this.subFile.close();
        }
    }

    /**
     * Replaces the reference only; a sub file set earlier is not closed here.
     */
    public void setSubFile(SubFile subFile) {
        this.subFile = subFile;
    }
}
