package com.veldevel.tools.loaddump.control.generation.sequence;

import com.veldevel.tools.loaddump.control.generation.AbstractGeneratedDefine;

/**
 * Sequence provided by the database, rendered as `sequence.nextval`.
 */
public class DatabaseSequence extends AbstractGeneratedDefine {
    private final String placeholder;

    /**
     * The text is built once. Every getValue call returns the same "<sequence>.nextval" string,
     * and the database advances the sequence each time the statement runs. A null sequence yields
     * the text "null.nextval".
     */
    public DatabaseSequence(String sequence) {
        this.placeholder = sequence + ".nextval";
    }

    @Override
    public String getValue() {
        return this.placeholder;
    }

    @Override
    public int getType() {
        // sequence type: 2 database sequence
        return 2;
    }
}
