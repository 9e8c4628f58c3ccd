package com.veldevel.tools.loaddump.loader.remap;

/**
 * Supplies the DDL text rewritten during preflight.
 */
public interface RewrittenDdlProvider {

    String getRewrittenSql(String filePath, int statementIndex);
}
