/*
 * Translates a single DDL statement between two database dialects. It wraps an AntlrDDLConverter
 * that the constructor builds once and that every convert call reuses, then returns only the
 * converted grammar text.
 */
package com.veldevel.tools.loaddump.schema.converter;

import com.google.common.base.Preconditions;
import com.veldevel.obtools.dbdiff.compare.result.ObjectDefine;
import com.veldevel.obtools.dbdiff.configure.Configure;
import com.veldevel.obtools.dbdiff.configure.Global;
import com.veldevel.obtools.dbdiff.converter.AntlrDDLConverter;
import com.veldevel.obtools.dbdiff.enums.DbType;
import com.veldevel.obtools.dbdiff.enums.ObjectType;
import com.veldevel.obtools.dbdiff.exception.AntlrGrammarException;
import com.veldevel.obtools.dbdiff.exception.ConvertFailException;

import java.util.List;

public class MysqlObjectConverter {

    private final AntlrDDLConverter converter;

    /**
     * Each side gets its own fresh Global and a fixed schema label, one for the source and one for
     * the destination.
     */
    public MysqlObjectConverter(DbType src, DbType dest) {
        Configure srcConfigure = new Configure(Global.newInstance(), src, "srcSchema");
        Configure dstConfigure = new Configure(Global.newInstance(), dest, "dstSchema");
        this.converter = new AntlrDDLConverter(srcConfigure, dstConfigure);
    }

    public String convert(String ddl, ObjectType objectType)
            throws AntlrGrammarException, ConvertFailException {
        List<ObjectDefine> objectDefines = this.converter.convert(ddl, objectType);
        // Exactly one parsed object is required, so a null result, an empty result, or DDL that
        // yields two objects all throw IllegalStateException here.
        Preconditions.checkState(objectDefines != null && objectDefines.size() == 1,
                "Get null or empty result from ddl converter.");
        // Only the converted grammar text is returned; the rest of the ObjectDefine is dropped.
        return objectDefines.get(0).getObjectGrammar();
    }
}
