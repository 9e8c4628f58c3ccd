// Stand-in for the SQL statement parser library (com.veldevel.tools.sqlparser): the MySQL mode parser.
// It reads the CREATE TABLE statements the dumper gets from SHOW CREATE TABLE (see CreateTableReader).
package com.veldevel.tools.sqlparser;

import com.alibaba.druid.DbType;
import com.veldevel.tools.sqlparser.statement.Statement;

import java.io.Reader;

public class OBMySQLParser {

    public Statement parse(Reader reader) {
        return CreateTableReader.parse(reader, DbType.mysql);
    }
}
