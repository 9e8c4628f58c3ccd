/*
 * Tests definition building for the ObOracle schema without a server: hand-built model objects are
 * turned into definitions and the DDL text is compared with fixed strings. A shared fixture builds
 * one database holding a partitioned table with constraints and an index, plus a sequence, a type,
 * a package, a package body and a trigger. The first test checks the order of the definitions and
 * each statement. The second test serializes the database to JSON, reads it back through a plain
 * mapper with a mix-in for DbType, and requires the same grammars and the same JacksonUtils
 * output.
 */
package com.veldevel.tools.loaddump.schema.oboracle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.tools.loaddump.common.enums.DbType;
import com.veldevel.tools.loaddump.configure.Global;
import com.veldevel.tools.loaddump.schema.TableGroupPartition;
import com.veldevel.tools.loaddump.schema.TableGroupSubPartition;
import com.veldevel.tools.loaddump.schema.base.KeyColumn;
import com.veldevel.tools.loaddump.schema.model.ObjectDefine;
import com.veldevel.tools.loaddump.schema.oboracle.ObOracleTablePartition.OracleTablePartitionColumn;
import com.veldevel.tools.loaddump.schema.oboracle.ObOracleTablePartition.OracleTablePartitionItem;
import com.veldevel.tools.loaddump.schema.oboracle.ObOracleTablePartition.OracleTablePartitionTemplate;
import com.veldevel.tools.loaddump.utils.JacksonUtils;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * Oracle mode has no server here: definitions of hand-built objects are compared with the DDL.
 */
class ObOracleDefinitionTest {

    /**
     * Every model object in this test shares this one schema, and its owner name "S" is the owner
     * in every quoted name the assertions expect.
     */
    private final ObOracleSchema schema =
            new ObOracleSchema(Global.newInstance(), DbType.valueOf("ORACLE", "4.2.1.0"), "S");

    @Test
    void objectDefinitionsMatchTheDdl() throws Exception {
        ObOracleDatabase database = database();
        // The expected order puts each kind in turn: table, sequence, type, package, package body,
        // trigger. The index does not appear here because it comes back as a sub-definition of the
        // table.
        List<ObjectDefine> defines = database.buildDefinition();
        assertEquals("[TABLE]S.ORDERS, [SEQUENCE]S.SEQ_ORDER, [TYPE]S.T_MISSING, [PACKAGE]S.PKG, "
                + "[PACKAGE BODY]S.PKG, [TRIGGER]S.TRG_ORDERS", coordinates(defines));
        // Each line traces to the fixture. Precision 10 and scale 0 give NUMBER(10,0). Nullable
        // "N" gives NOT NULL. Char used "B" with length 10 gives VARCHAR2(10 BYTE). The default
        // "'NEW' " loses its trailing space. NOT VALIDATED becomes ENABLE NOVALIDATE. The
        // generated-name check SYS_C001 loses its name and gains outer parentheses. The interval
        // partition SYS_P11 is left out, and the quote in "it's" is doubled.
        assertEquals("CREATE TABLE \"S\".\"ORDERS\" (\n"
                + "\t\"ID\" NUMBER(10,0) NOT NULL,\n"
                + "\t\"CUSTOMER_ID\" NUMBER,\n"
                + "\t\"CREATED\" DATE NOT NULL,\n"
                + "\t\"STATUS\" VARCHAR2(10 BYTE) DEFAULT 'NEW',\n"
                + "\tCONSTRAINT \"PK_ORDERS\" PRIMARY KEY (\"ID\", \"CREATED\"),\n"
                + "\tCONSTRAINT \"UK_ORDERS\" UNIQUE (\"CUSTOMER_ID\", \"CREATED\"),\n"
                + "\tCONSTRAINT \"CK_STATUS\" CHECK (\"STATUS\" IN ('NEW', 'DONE')) ENABLE NOVALIDATE,\n"
                + "\tCHECK ((\"ID\" > 0) OR (\"ID\" < -9)) ENABLE VALIDATE,\n"
                + "\tCONSTRAINT \"FK_CUSTOMER\" FOREIGN KEY (\"CUSTOMER_ID\") REFERENCES \"S\".\"CUSTOMERS\" (\"ID\")"
                + " ON DELETE CASCADE\n"
                + ")\nPARTITION BY RANGE (\"CREATED\") INTERVAL (NUMTOYMINTERVAL(1, 'MONTH'))\n"
                + "SUBPARTITION BY HASH (\"ID\")\n"
                + "SUBPARTITION TEMPLATE (\n\tSUBPARTITION \"SP0\",\n\tSUBPARTITION \"SP1\"\n)\n"
                + "(\n\tPARTITION \"P2024\" VALUES LESS THAN (TO_DATE('2025-01-01', 'YYYY-MM-DD'))\n);\n"
                + "COMMENT ON TABLE \"S\".\"ORDERS\" IS 'orders';\n"
                + "COMMENT ON COLUMN \"S\".\"ORDERS\".\"STATUS\" IS 'it''s';", defines.get(0).getObjectGrammar());
        // DESC comes from the index key column, and LOCAL comes from the locality of the index
        // partition.
        assertEquals("CREATE INDEX \"S\".\"IDX_CUSTOMER\" ON \"S\".\"ORDERS\" (\"CUSTOMER_ID\" DESC) LOCAL;",
                defines.get(0).getSubObjectDefines().get(0).getObjectGrammar());
        // Cycle "N" and order "N" render as NOCYCLE and NOORDER.
        assertEquals("CREATE SEQUENCE \"S\".\"SEQ_ORDER\" START WITH 1 INCREMENT BY 1 MINVALUE 1 MAXVALUE 999"
                + " NOCYCLE CACHE 20 NOORDER;", defines.get(1).getObjectGrammar());
        // no text was found for the type
        assertFalse(defines.get(2).isSuccess());
        // The stored package text has no CREATE prefix, so the expected result shows "CREATE OR
        // REPLACE " added in front.
        assertEquals("CREATE OR REPLACE PACKAGE PKG AS\n  FUNCTION F RETURN NUMBER;\nEND PKG;",
                defines.get(3).getObjectGrammar());
        // The body text already starts with a newline, spaces and CREATE OR REPLACE. The expected
        // result is that text trimmed, with no second prefix.
        assertEquals("CREATE OR REPLACE PACKAGE BODY \"S\".\"PKG\" AS\n  FUNCTION F RETURN NUMBER IS BEGIN RETURN 1; "
                + "END;\nEND PKG;", defines.get(4).getObjectGrammar());
        // The trigger text ends at END with no semicolon, and the expected result keeps it that
        // way after adding the prefix.
        assertEquals("CREATE OR REPLACE TRIGGER TRG_ORDERS BEFORE INSERT ON ORDERS FOR EACH ROW\n"
                + "BEGIN :NEW.STATUS := 'NEW'; END;", defines.get(5).getObjectGrammar());
    }

    /**
     * database.json is written with JacksonUtils; read back, the model gives the same JSON and the same
     * definitions. DbType goes through a mix-in: it keeps its version in a private field and has no creator.
     */
    @Test
    void databaseJsonRoundTrips() throws Exception {
        ObOracleDatabase database = database();
        // one tablegroup without partitions, one partitioned as the accessor builds it
        for (String name : new String[] {"TG1", "TG2"}) {
            ObOracleTableGroup tableGroup = new ObOracleTableGroup(schema);
            tableGroup.setObjectName(name);
            database.getTableGroupMapping().put(name, tableGroup);
        }
        // A HASH partition with one column, four partitions and an empty sub-partition gives the
        // round trip a nested object to restore.
        TableGroupPartition partition = new TableGroupPartition(schema);
        partition.setPartitionType("HASH");
        partition.setPartitionColumnNum(1);
        partition.setPartitionCount(4);
        partition.setTableGroupSubPartition(new TableGroupSubPartition(schema));
        database.getTableGroupMapping().get("TG2").setTableGroupPartition(partition);
        ObOracleObjUser user = new ObOracleObjUser(schema);
        user.setObjectName("U1");
        user.setName("U1");
        user.getPrivileges().add("GRANT CREATE SESSION TO U1");
        database.getObjUserMapping().put("U1", user);

        // Unknown properties are ignored, so properties written on output that have no matching
        // input do not stop the read.
        ObjectMapper reader = new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .addMixIn(DbType.class, DbTypeJson.class);
        // This JSON is captured before reading so it can be compared with the copy's output at the
        // end.
        String json = JacksonUtils.toJsonString(database);
        // The input comes from the reader's own writer, so the mix-in shapes DbType on the way out
        // as well as on the way in.
        ObOracleDatabase read = reader.readValue(reader.writeValueAsString(database), ObOracleDatabase.class);
        // Checks that the nested table's schema comes back as the concrete ObOracleSchema type.
        assertEquals(ObOracleSchema.class, read.getTableMapping().get("ORDERS").getSchema().getClass());
        // Comparing grammars, sub-definitions included, shows the copy builds the same DDL, not
        // just the same fields.
        assertEquals(grammars(database.buildDefinition()), grammars(read.buildDefinition()));
        assertEquals(json, JacksonUtils.toJsonString(read));
    }

    @JsonIgnoreProperties({"realVersion", "mySqlType"})
    abstract static class DbTypeJson {
        @JsonProperty
        private String version;

        // Jackson applies this creator to the DbType constructor with the same two String
        // parameters, so that constructor signature has to exist.
        @JsonCreator
        DbTypeJson(@JsonProperty("type") String type, @JsonProperty("version") String version) {}
    }

    /**
     * Builds a fresh database on each call, with each object registered in its mapping under its
     * own name.
     */
    private ObOracleDatabase database() {
        ObOracleDatabase database = new ObOracleDatabase(schema);
        database.getTableMapping().put("ORDERS", table());
        ObOracleSequence sequence = new ObOracleSequence(schema);
        sequence.setObjectName("SEQ_ORDER");
        sequence.setStart(BigDecimal.ONE);
        sequence.setIncrement(BigDecimal.ONE);
        sequence.setMinValue(BigDecimal.ONE);
        sequence.setMaxValue(BigDecimal.valueOf(999));
        sequence.setCycle("N");
        sequence.setCache(BigDecimal.valueOf(20));
        sequence.setOrder("N");
        database.getSequenceMapping().put("SEQ_ORDER", sequence);
        // The type gets a name but no text, which is why its definition is expected to fail.
        ObOracleType type = new ObOracleType(schema);
        type.setObjectName("T_MISSING");
        database.getTypeMapping().put("T_MISSING", type);
        ObOraclePackage pkg = new ObOraclePackage(schema);
        pkg.setObjectName("PKG");
        pkg.setText("PACKAGE PKG AS\n  FUNCTION F RETURN NUMBER;\nEND PKG;");
        database.getPackageMapping().put("PKG", pkg);
        ObOraclePackageBody body = new ObOraclePackageBody(schema);
        body.setObjectName("PKG");
        body.setText("\n  CREATE OR REPLACE PACKAGE BODY \"S\".\"PKG\" AS\n"
                + "  FUNCTION F RETURN NUMBER IS BEGIN RETURN 1; END;\nEND PKG;");
        database.getPackageBodyMapping().put("PKG", body);
        ObOracleTrigger trigger = new ObOracleTrigger(schema);
        trigger.setObjectName("TRG_ORDERS");
        trigger.setText("TRIGGER TRG_ORDERS BEFORE INSERT ON ORDERS FOR EACH ROW\nBEGIN :NEW.STATUS := 'NEW'; END");
        trigger.setStatus("ENABLED");
        database.getTriggerMapping().put("TRG_ORDERS", trigger);
        return database;
    }

    /**
     * Builds the table whose DDL the first test spells out line by line.
     */
    private ObOracleTable table() {
        ObOracleTable table = new ObOracleTable(schema);
        table.setObjectName("ORDERS");
        table.setTableComment("orders");
        column(table, "ID", "NUMBER", "N").setDataPrecision(10);
        // The column is fetched back from the mapping to set its scale to 0, which renders as the
        // ",0" in NUMBER(10,0).
        table.getColumnMapping().get("ID").setDataScale(0);
        column(table, "CUSTOMER_ID", "NUMBER", "Y");
        column(table, "CREATED", "DATE", "N");
        ObOracleColumn status = column(table, "STATUS", "VARCHAR2", "Y");
        status.setCharUsed("B");
        status.setCharLength(10L);
        // The trailing space is there to show that the default is trimmed in the DDL.
        status.setColumnDefault("'NEW' ");
        status.setColumnComment("it's");
        ObOraclePrimaryKey primaryKey = new ObOraclePrimaryKey(schema);
        primaryKey.setConstraintName("PK_ORDERS");
        primaryKey.getConstraintColumns().add(new KeyColumn("ID", 1));
        primaryKey.getConstraintColumns().add(new KeyColumn("CREATED", 2));
        table.setPrimaryKey(primaryKey);
        ObOracleUniqueKey unique = new ObOracleUniqueKey(schema);
        unique.setConstraintName("UK_ORDERS");
        unique.getConstraintColumns().add(new KeyColumn("CUSTOMER_ID", 1));
        unique.getConstraintColumns().add(new KeyColumn("CREATED", 2));
        table.getUniqueMapping().put("UK_ORDERS", unique);
        // A user-named check keeps its CONSTRAINT clause, while the generated one on the next line
        // is written without a name.
        check(table, "CK_STATUS", "USER NAME", "\"STATUS\" IN ('NEW', 'DONE')", "NOT VALIDATED");
        check(table, "SYS_C001", "GENERATED NAME", "(\"ID\" > 0) OR (\"ID\" < -9)", "VALIDATED");
        ObOracleForeignKey foreign = new ObOracleForeignKey(schema);
        foreign.setConstraintName("FK_CUSTOMER");
        foreign.setRefTableOwner("S");
        foreign.setRefTableName("CUSTOMERS");
        foreign.setDeleteRule("CASCADE");
        foreign.getForeignColumns().add(new KeyColumn("CUSTOMER_ID", 1));
        foreign.getReferencedColumns().add(new KeyColumn("ID", 1));
        table.getForeignMapping().put("FK_CUSTOMER", foreign);

        ObOracleTablePartition partition = new ObOracleTablePartition(schema);
        partition.setPartitioningType("RANGE");
        partition.setSubPartitioningType("HASH");
        partition.setInterval("NUMTOYMINTERVAL(1, 'MONTH')");
        partition.getTablePartitionColumns().add(partitionColumn("CREATED"));
        partition.getTableSubPartitionColumns().add(partitionColumn("ID"));
        for (String name : new String[] {"SP0", "SP1"}) {
            OracleTablePartitionTemplate template = new OracleTablePartitionTemplate();
            template.setSubPartitionName(name);
            partition.getTablePartitionTemplates().add(template);
        }
        // Interval "NO" marks a partition that was declared, so it is the only one printed in the
        // partition list.
        partition.getTablePartitions().add(partitionItem("P2024", "TO_DATE('2025-01-01', 'YYYY-MM-DD')", "NO"));
        // added by the server for the interval
        partition.getTablePartitions().add(partitionItem("SYS_P11", "TO_DATE('2025-02-01', 'YYYY-MM-DD')", "YES"));
        table.setTablePartition(partition);

        ObOracleIndex index = new ObOracleIndex(schema);
        // The index's object name holds the table name "ORDERS", and the index's own name is set
        // separately. The expected CREATE INDEX uses both.
        index.setObjectName("ORDERS");
        index.setIndexName("IDX_CUSTOMER");
        index.setUniqueness("NONUNIQUE");
        index.getIndexColumns().add(new KeyColumn("CUSTOMER_ID", 1, "DESC"));
        ObOracleIndexPartition indexPartition = new ObOracleIndexPartition(schema);
        indexPartition.setLocality("LOCAL");
        index.setIndexPartition(indexPartition);
        table.getIndexMapping().put("IDX_CUSTOMER", index);
        return table;
    }

    /**
     * The expected DDL lists the columns in the order this helper adds them. Each column's object
     * name is the table name.
     */
    private ObOracleColumn column(ObOracleTable table, String name, String dataType, String nullable) {
        ObOracleColumn column = new ObOracleColumn(schema);
        column.setObjectName(table.getObjectName());
        column.setColumnName(name);
        column.setDataType(dataType);
        column.setNullable(nullable);
        table.getColumnMapping().put(name, column);
        return column;
    }

    /**
     * Every check is ENABLED, so the generated and validated arguments alone decide the naming and
     * the VALIDATE or NOVALIDATE clause.
     */
    private void check(ObOracleTable table, String name, String generated, String condition, String validated) {
        ObOracleCheck check = new ObOracleCheck(schema);
        check.setConstraintName(name);
        check.setGenerated(generated);
        check.setSearchCondition(condition);
        check.setStatus("ENABLED");
        check.setValidated(validated);
        table.getCheckMapping().put(name, check);
    }

    private static OracleTablePartitionColumn partitionColumn(String name) {
        OracleTablePartitionColumn column = new OracleTablePartitionColumn();
        column.setColumnName(name);
        return column;
    }

    private static OracleTablePartitionItem partitionItem(String name, String highValue, String interval) {
        OracleTablePartitionItem item = new OracleTablePartitionItem();
        item.setPartitionName(name);
        item.setHighValue(highValue);
        item.setInterval(interval);
        return item;
    }

    /**
     * Gives one string such as "[TABLE]S.ORDERS, [SEQUENCE]S.SEQ_ORDER" to check kind, owner, name
     * and order in a single assertion.
     */
    private static String coordinates(List<ObjectDefine> defines) {
        return defines.stream().map(ObjectDefine::getCoordinate).collect(Collectors.joining(", "));
    }

    private static List<String> grammars(List<ObjectDefine> defines) {
        // Each definition is followed directly by its own sub-definitions. For the table, that
        // puts the index grammar right after the table grammar.
        return defines.stream().flatMap(e -> Stream.concat(Stream.of(e), e.getSubObjectDefines().stream()))
                .map(ObjectDefine::getObjectGrammar).collect(Collectors.toList());
    }
}
