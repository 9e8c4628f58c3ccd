/*
 * Builds a MySQL-mode schema model by hand: three tables, a view, a function and a user. It asks
 * ObMySqlDatabase for their definitions and compares each generated DDL string with the expected
 * text. It then runs every definition, and each of its sub-definitions, on a MariaDB server to
 * prove the DDL is accepted and the foreign key and check constraint act as declared. Two further
 * tests check that a quote in a procedure comment is doubled and still runs, and that a check
 * constraint on a 3.2.2 schema yields a definition marked unsuccessful. The builder helpers share
 * the one schema field, so every object reports the same owner.
 */
package com.veldevel.tools.loaddump.schema.obmysql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.veldevel.tools.loaddump.MariaDb;
import com.veldevel.tools.loaddump.common.enums.DbType;
import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.configure.Global;
import com.veldevel.tools.loaddump.schema.base.KeyColumn;
import com.veldevel.tools.loaddump.schema.model.ObjectDefine;
import com.veldevel.tools.loaddump.schema.obmysql.ObMySqlTablePartition.MySqlPartitionItem;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Builds a MySQL-mode database by hand, compares the definitions with the expected DDL and runs
 * them on MariaDB (settings mariadb.host/port/user/password, database it_schema_obmysql).
 */
class ObMySqlDefinitionTest {

    /**
     * Serves both as the owner name inside the generated DDL and as the real database that the
     * tests drop and recreate on the MariaDB server, so anything stored under this name there is
     * lost.
     */
    private static final String DB = "it_schema_obmysql";
    /**
     * The user is created on the server from its generated definition; the test drops it before
     * the run and again in the finally block.
     */
    private static final String USER = "it_schema_obmysql_user";

    private final ObMySqlSchema schema =
            new ObMySqlSchema(Global.newInstance(), DbType.valueOf("MYSQL", "4.2.1.0"), DB);

    @Test
    void databaseDefinitionsMatchTheDdlAndRunOnMariaDb() throws Exception {
        ObMySqlDatabase database = new ObMySqlDatabase(schema);
        // The expected coordinates list parent, child and measure in the order they are put here.
        // Parent must also be created before child, because child's foreign key references it when
        // the DDL runs.
        database.getTableMapping().put("parent", parentTable());
        database.getTableMapping().put("child", childTable());
        database.getTableMapping().put("measure", partitionedTable());
        ObMySqlView view = new ObMySqlView(schema);
        view.setObjectName("v_parent");
        // The view text qualifies the table with the database name, so it resolves whatever the
        // current database is.
        view.setText("select `id`, `code` from `" + DB + "`.`parent`");
        database.getViewMapping().put("v_parent", view);
        database.getFunctionMapping().put("add_amount", function());
        ObMySqlObjUser user = new ObMySqlObjUser(schema);
        user.setObjectName(USER);
        user.setName(USER);
        user.setHost("%");
        // The value is copied verbatim into the IDENTIFIED BY PASSWORD clause, as the CREATE USER
        // assertion below shows.
        user.setPassword("*94BDCEBE19083CE2A1F959FD02F964C7AF4CFC29");
        // Each privilege string becomes a sub-definition of the user, typed PRIVILEGE, rather than
        // a top-level definition.
        user.getPrivileges().add("GRANT SELECT ON `" + DB + "`.* TO '" + USER + "'@'%'");
        database.getObjUserMapping().put(USER, user);

        // The list holds one top-level entry per object, six in all. The index hangs under its
        // table and the GRANT under its user as sub-definitions.
        List<ObjectDefine> defines = database.buildDefinition();
        // Coordinates read "[TYPE]owner.name", except the user, which has no owner part.
        assertEquals("[TABLE]" + DB + ".parent, [TABLE]" + DB + ".child, [TABLE]" + DB + ".measure, [VIEW]" + DB
                        + ".v_parent, [FUNCTION]" + DB + ".add_amount, [USER]" + USER,
                defines.stream().map(ObjectDefine::getCoordinate).collect(Collectors.joining(", ")));
        // The column default it's\x comes out as 'it''s\\x': the quote and the backslash are each
        // doubled. The auto_increment extra becomes AUTO_INCREMENT, and a nullable column with no
        // default gets DEFAULT NULL. The table's auto-increment value 10 and its comment become
        // table options.
        assertEquals("CREATE TABLE `" + DB + "`.`parent` (\n"
                + "\t`id` int(11) NOT NULL AUTO_INCREMENT,\n"
                + "\t`code` varchar(20) CHARACTER SET utf8mb4 COLLATE utf8mb4_bin NOT NULL DEFAULT 'it''s\\\\x' COMMENT 'the code',\n"
                + "\t`note` text DEFAULT NULL,\n"
                + "\t`created` timestamp NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,\n"
                + "\tprimary key (`id`),\n"
                + "\tCONSTRAINT `uk_code` unique key (`code`)\n"
                + ") DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_bin AUTO_INCREMENT = 10 COMMENT = 'parents';",
                defines.get(0).getObjectGrammar());
        // A zero auto-increment and an empty comment add no table options. The NO ACTION update
        // rule is left out and only ON DELETE CASCADE appears. The check clause is copied as
        // given, and the decimal default is quoted.
        assertEquals("CREATE TABLE `" + DB + "`.`child` (\n"
                + "\t`id` int(11) NOT NULL,\n"
                + "\t`parent_id` int(11) DEFAULT NULL,\n"
                + "\t`amount` decimal(10,2) NOT NULL DEFAULT '0.00',\n"
                + "\tprimary key (`id`),\n"
                + "\tCONSTRAINT `fk_parent` FOREIGN KEY (`parent_id`) REFERENCES `" + DB + "`.`parent` (`id`)"
                + " ON DELETE CASCADE,\n"
                + "\tconstraint `ck_amount` check (`amount` >= 0)\n"
                + ");", defines.get(1).getObjectGrammar());
        // The index column order "A" is rendered as ASC. The BTREE index type does not appear in
        // the statement.
        assertEquals("create index `idx_parent` on `" + DB + "`.`child` (`parent_id` ASC);",
                defines.get(1).getSubObjectDefines().get(0).getObjectGrammar());
        // A null table comment adds nothing. The partitions follow the table in list order, with
        // the bound MAXVALUE kept as a keyword.
        assertEquals("CREATE TABLE `" + DB + "`.`measure` (\n"
                + "\t`id` int(11) NOT NULL,\n"
                + "\tprimary key (`id`)\n"
                + ")\nPARTITION BY RANGE (`id`)\n(\n"
                + "\tPARTITION `p0` VALUES LESS THAN (100),\n"
                + "\tPARTITION `p1` VALUES LESS THAN (MAXVALUE)\n);", defines.get(2).getObjectGrammar());
        // Index 4 skips the view at index 3. The two parameters, the INVOKER security type and the
        // deterministic flag YES each produce their own clause, and the body gets a closing
        // semicolon.
        assertEquals("CREATE FUNCTION `" + DB + "`.`add_amount` (`a` int(11), `b` int(11))\nRETURNS int(11)\n"
                + "SQL SECURITY INVOKER\nDETERMINISTIC\nCOMMENT 'sum'\nRETURN a + b;", defines.get(4).getObjectGrammar());
        assertEquals("CREATE USER '" + USER + "'@'%' IDENTIFIED BY PASSWORD '*94BDCEBE19083CE2A1F959FD02F964C7AF4CFC29';",
                defines.get(5).getObjectGrammar());
        // The privilege is the user's first sub-definition.
        assertEquals(ObjectType.PRIVILEGE.getName(), defines.get(5).getSubObjectDefines().get(0).getObjectType());

        // The connection opens with no default database, since the test database does not exist
        // yet.
        try (Connection connection = DriverManager.getConnection("jdbc:mariadb://" + MariaDb.HOST + ":" + MariaDb.PORT
                + "/", MariaDb.USER, MariaDb.PASSWORD);
             Statement statement = connection.createStatement()) {
            // Dropping first clears leftovers from an earlier run that stopped before its cleanup;
            // otherwise CREATE DATABASE and CREATE USER would fail.
            statement.execute("DROP DATABASE IF EXISTS " + DB);
            statement.execute("DROP USER IF EXISTS '" + USER + "'@'%'");
            statement.execute("CREATE DATABASE " + DB);
            // Needed only for the unqualified INSERT and DELETE statements below; the generated
            // DDL names the database itself.
            statement.execute("USE " + DB);
            try {
                // Each definition runs before its own sub-definitions, because the index needs its
                // table and the GRANT needs its user.
                for (ObjectDefine define : defines) {
                    statement.execute(define.getObjectGrammar());
                    for (ObjectDefine sub : define.getSubObjectDefines()) {
                        statement.execute(sub.getObjectGrammar());
                    }
                }
                // With AUTO_INCREMENT = 10 the first parent gets id 10, which is the parent_id the
                // child row below refers to.
                statement.execute("INSERT INTO parent (code) VALUES ('a')");
                statement.execute("INSERT INTO child VALUES (1, 10, 2.5)");
                // execute returns false because a DELETE yields an update count, not a result set.
                assertFalse(statement.execute("DELETE FROM parent"));
                // The cascade has already removed the child row along with its parent, so this
                // delete affects 0 rows.
                assertEquals(0, statement.executeUpdate("DELETE FROM child"), "the FK cascades");
                // A NULL parent_id satisfies the nullable foreign key, so the rejection comes from
                // the check: -1 is below 0.
                assertThrows(Exception.class, () -> statement.execute("INSERT INTO child VALUES (2, NULL, -1)"));
            } finally {
                // Runs even when an assertion above fails, so the server is left without the test
                // database and user.
                statement.execute("DROP DATABASE " + DB);
                statement.execute("DROP USER IF EXISTS '" + USER + "'@'%'");
            }
        }
    }

    @Test
    void procedureWithAQuoteInItsCommentRunsOnMariaDb() throws Exception {
        // The routine has no parameters, which gives the empty "()" in the expected DDL.
        ObMySqlRoutine routine = new ObMySqlRoutine();
        routine.setRoutineName("p_note");
        routine.setComment("it's mine");
        routine.setRoutineDefinition("BEGIN SELECT 1; END");
        ObMySqlProcedure procedure = new ObMySqlProcedure(schema, routine);
        procedure.setObjectName("p_note");
        String ddl = procedure.buildDefinition().get(0).getObjectGrammar();
        // The quote in the comment is doubled to 'it''s mine'.
        assertEquals("CREATE PROCEDURE `" + DB + "`.`p_note` () COMMENT 'it''s mine'\nBEGIN SELECT 1; END", ddl);
        try (Connection connection = DriverManager.getConnection("jdbc:mariadb://" + MariaDb.HOST + ":" + MariaDb.PORT
                + "/", MariaDb.USER, MariaDb.PASSWORD);
             Statement statement = connection.createStatement()) {
            statement.execute("DROP DATABASE IF EXISTS " + DB);
            // No USE is needed because the procedure name is qualified with the database.
            statement.execute("CREATE DATABASE " + DB);
            try {
                statement.execute(ddl);
            } finally {
                statement.execute("DROP DATABASE " + DB);
            }
        }
    }

    @Test
    void tableWithAnUnsupportedCheckGivesAFailedDefinition() {
        // At version 3.2.2 the check cannot be rendered. The table still yields a definition with
        // its coordinate, marked unsuccessful, and nothing is thrown.
        ObMySqlSchema schema322 = new ObMySqlSchema(Global.newInstance(), DbType.valueOf("MYSQL", "3.2.2"), DB);
        ObMySqlTable table = new ObMySqlTable(schema322);
        table.setObjectName("t");
        ObMySqlCheck check = new ObMySqlCheck(schema322);
        check.setCheckClause("(`a` > 0)");
        table.getCheckMapping().put("ck", check);
        List<ObjectDefine> defines = table.buildDefinition();
        assertEquals("[TABLE]" + DB + ".t", defines.get(0).getCoordinate());
        assertFalse(defines.get(0).isSuccess());
    }

    /**
     * The parent table exercises charset and collation options, an auto-increment start, a quoted
     * default with escapes, a timestamp default with ON UPDATE, and a unique key.
     */
    private ObMySqlTable parentTable() {
        ObMySqlTable table = table("parent", 10, "parents");
        table.setCharacterSetName("utf8mb4");
        table.setTableCollation("utf8mb4_bin");
        ObMySqlColumn id = column(table, "id", "int(11)", "NO", null);
        id.setExtra("auto_increment");
        // The Java literal "it's\\x" holds it's\x, a single backslash that the DDL has to double.
        ObMySqlColumn code = column(table, "code", "varchar(20)", "NO", "it's\\x");
        code.setCharacterSetName("utf8mb4");
        code.setCollationName("utf8mb4_bin");
        code.setColumnComment("the code");
        column(table, "note", "text", "YES", null);
        // CURRENT_TIMESTAMP is emitted unquoted in the DDL, unlike the literal defaults of the
        // other columns.
        ObMySqlColumn created = column(table, "created", "timestamp", "YES", "CURRENT_TIMESTAMP");
        created.setDataType("timestamp");
        created.setExtra("on update CURRENT_TIMESTAMP");
        table.setPrimaryKey(primaryKey("id"));
        ObMySqlUniqueKey unique = new ObMySqlUniqueKey(schema);
        unique.setConstraintName("uk_code");
        unique.getConstraintColumns().add(new KeyColumn("code", 1, null, "ASC"));
        table.getUniqueMapping().put("uk_code", unique);
        return table;
    }

    private ObMySqlTable childTable() {
        // Zero and an empty comment stand for "no option", which keeps the child DDL free of table
        // options.
        ObMySqlTable table = table("child", 0, "");
        column(table, "id", "int(11)", "NO", null);
        column(table, "parent_id", "int(11)", "YES", null);
        column(table, "amount", "decimal(10,2)", "NO", "0.00");
        table.setPrimaryKey(primaryKey("id"));
        ObMySqlForeignKey foreign = new ObMySqlForeignKey(schema);
        foreign.setConstraintName("fk_parent");
        foreign.setRefTableOwner(DB);
        foreign.setRefTableName("parent");
        foreign.setDeleteRule("CASCADE");
        foreign.setUpdateRule("NO ACTION");
        foreign.getForeignColumns().add(new KeyColumn("parent_id", 1));
        foreign.getReferencedColumns().add(new KeyColumn("id", 1));
        table.getForeignMapping().put("fk_parent", foreign);
        ObMySqlCheck check = new ObMySqlCheck(schema);
        check.setConstraintName("ck_amount");
        check.setCheckClause("(`amount` >= 0)");
        table.getCheckMapping().put("ck_amount", check);
        ObMySqlIndex index = new ObMySqlIndex(schema);
        // The index's object name is its table's name; the CREATE INDEX statement targets `child`
        // through it.
        index.setObjectName("child");
        index.setIndexName("idx_parent");
        index.setIndexType("BTREE");
        index.getIndexColumns().add(new KeyColumn("parent_id", 1, null, "A"));
        table.getIndexMapping().put("idx_parent", index);
        return table;
    }

    private ObMySqlTable partitionedTable() {
        ObMySqlTable table = table("measure", 0, null);
        column(table, "id", "int(11)", "NO", null);
        table.setPrimaryKey(primaryKey("id"));
        ObMySqlTablePartition partition = new ObMySqlTablePartition(schema);
        partition.setPartLevel(1);
        partition.setPartitionMethod("RANGE");
        partition.setPartitionExpression("`id`");
        // Names and positions come from the current list size: the first pass gives p0 at position
        // 1, the second p1 at position 2.
        for (String bound : new String[] {"100", "MAXVALUE"}) {
            MySqlPartitionItem item = new MySqlPartitionItem();
            item.setPartitionName("p" + partition.getTablePartitions().size());
            item.setPartitionOrdinalPosition(partition.getTablePartitions().size() + 1);
            item.setPartitionDescription(bound);
            partition.getTablePartitions().add(item);
        }
        table.setTablePartition(partition);
        return table;
    }

    /**
     * The function's parameters a and b, its return type, its security type and its deterministic
     * flag all come from the routine record, not from the function object.
     */
    private ObMySqlFunction function() {
        ObMySqlRoutine routine = new ObMySqlRoutine();
        routine.setRoutineName("add_amount");
        routine.setDtdIdentifier("int(11)");
        routine.setSecurityType("INVOKER");
        routine.setIsDeterministic("YES");
        routine.setComment("sum");
        routine.setRoutineDefinition("RETURN a + b");
        for (String name : new String[] {"a", "b"}) {
            ObMySqlRoutine.RoutineParam param = new ObMySqlRoutine.RoutineParam();
            param.setParameterName(name);
            param.setDtdIdentifier("int(11)");
            routine.getParameters().add(param);
        }
        ObMySqlFunction function = new ObMySqlFunction(schema, routine);
        function.setObjectName("add_amount");
        return function;
    }

    private ObMySqlTable table(String name, long autoIncrement, String comment) {
        ObMySqlTable table = new ObMySqlTable(schema);
        table.setObjectName(name);
        table.setAutoIncrement(autoIncrement);
        table.setTableComment(comment);
        return table;
    }

    /**
     * Derives the data type by cutting the column type at its first parenthesis: "int(11)" gives
     * int, "decimal(10,2)" gives decimal, and "text" stays text. It also registers the column
     * under its name in the table's column mapping, with the table name as its object name.
     */
    private ObMySqlColumn column(ObMySqlTable table, String name, String type, String nullable, String columnDefault) {
        ObMySqlColumn column = new ObMySqlColumn(schema);
        column.setObjectName(table.getObjectName());
        column.setColumnName(name);
        column.setColumnType(type);
        column.setDataType(type.replaceAll("\\(.*", ""));
        column.setNullable(nullable);
        column.setColumnDefault(columnDefault);
        table.getColumnMapping().put(name, column);
        return column;
    }

    /**
     * The constraint is named PRIMARY, yet the expected DDL renders it as an unnamed "primary
     * key".
     */
    private ObMySqlPrimaryKey primaryKey(String column) {
        ObMySqlPrimaryKey primaryKey = new ObMySqlPrimaryKey(schema);
        primaryKey.setConstraintName("PRIMARY");
        primaryKey.getConstraintColumns().add(new KeyColumn(column, 1));
        return primaryKey;
    }
}
