package com.veldevel.tools.sqlparser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.druid.sql.parser.ParserException;
import com.veldevel.tools.sqlparser.statement.Expression;
import com.veldevel.tools.sqlparser.statement.Operator;
import com.veldevel.tools.sqlparser.statement.createtable.ColumnDefinition;
import com.veldevel.tools.sqlparser.statement.createtable.CreateTable;
import com.veldevel.tools.sqlparser.statement.createtable.InLineConstraint;
import com.veldevel.tools.sqlparser.statement.createtable.OutOfLineCheckConstraint;
import com.veldevel.tools.sqlparser.statement.createtable.OutOfLineConstraint;
import com.veldevel.tools.sqlparser.statement.createtable.PartitionElement;
import com.veldevel.tools.sqlparser.statement.createtable.RangePartition;
import com.veldevel.tools.sqlparser.statement.createtable.SubPartitionElement;
import com.veldevel.tools.sqlparser.statement.expression.ColumnReference;
import com.veldevel.tools.sqlparser.statement.expression.CompoundExpression;
import com.veldevel.tools.sqlparser.statement.expression.NullExpression;
import com.veldevel.tools.sqlparser.statement.expression.RelationReference;

import java.io.StringReader;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** SHOW CREATE TABLE output read into what the dump task generator takes split keys and partitions from. */
class CreateTableParseTest {

    @Test
    void mysqlRangePartitionedTableGivesPartitionsKeysAndNotNullColumns() {
        CreateTable table = (CreateTable) new OBMySQLParser().parse(new StringReader("CREATE TABLE `t1` (\n"
                + "  `id` int(11) NOT NULL,\n"
                + "  `k` varchar(20) NOT NULL COMMENT 'NULL',\n"
                + "  `c` int(11) DEFAULT NULL,\n"
                + "  `d` date NOT NULL DEFAULT '2000-01-01',\n"
                + "  PRIMARY KEY (`id`, `d`),\n"
                + "  UNIQUE KEY `uk_k` (`k`, `d`) BLOCK_SIZE 16384 LOCAL,\n"
                + "  KEY `idx_c` (`c`) BLOCK_SIZE 16384 LOCAL,\n"
                + "  CONSTRAINT `chk1` CHECK ((`c` != NULL AND `c` > 0))\n"
                + ") DEFAULT CHARSET = utf8mb4 COMPRESSION = 'zstd_1.3.8' REPLICA_NUM = 1 TABLET_SIZE = 134217728\n"
                + " partition by range columns(d) subpartition by hash(id) subpartition template (\n"
                + "   subpartition sp0, subpartition `sp1`)\n"
                + "(partition p0 values less than ('2020-01-01'),\n"
                + " partition `p1` values less than (MAXVALUE) (subpartition x0, subpartition x1))"));

        RangePartition partition = (RangePartition) table.getPartition();
        assertNull(partition.getInterval());
        assertEquals(Arrays.asList("sp0", "`sp1`"), relations(partition.getSubPartitionOption().getTemplates()));
        assertEquals(Arrays.asList("p0", "`p1`"), partition.getPartitionElements().stream()
                .map(PartitionElement::getRelation).collect(Collectors.toList()));
        assertNull(partition.getPartitionElements().get(0).getSubPartitionElements());
        assertEquals(Arrays.asList("x0", "x1"),
                relations(partition.getPartitionElements().get(1).getSubPartitionElements()));

        OutOfLineConstraint primaryKey = table.getConstraints().get(0);
        assertTrue(primaryKey.isPrimaryKey());
        assertEquals(Arrays.asList("`id`", "`d`"), primaryKey.getColumns().stream()
                .map(c -> c.getColumn().getText()).collect(Collectors.toList()));
        OutOfLineConstraint uniqueKey = table.getConstraints().get(1);
        assertTrue(uniqueKey.isUniqueKey());
        assertNull(uniqueKey.getConstraintName());
        assertEquals("`uk_k`", uniqueKey.getIndexName());
        assertEquals("`idx_c`", table.getIndexes().get(0).getIndexName());
        // DEFAULT NULL and a 'NULL' comment make no nullable constraint
        assertEquals(Arrays.asList("`id`", "`k`", "`d`"), notNullColumns(table));

        OutOfLineCheckConstraint check = (OutOfLineCheckConstraint) table.getConstraints().get(2);
        assertEquals("`chk1`", check.getConstraintName());
        CompoundExpression ne = (CompoundExpression) ((CompoundExpression) check.getCheckExpr()).getLeft();
        assertEquals(Operator.NE, ne.getOperator());
        assertEquals("`c`", ((ColumnReference) ne.getLeft()).getColumn());
        assertTrue(ne.getRight() instanceof NullExpression);
    }

    @Test
    void oracleTableGivesConstraintStatesNamesAndInterval() {
        CreateTable table = (CreateTable) new OBOracleSQLParser().parse(new StringReader("CREATE TABLE \"T1\" (\n"
                + "  \"ID\" NUMBER(*,0) CONSTRAINT \"T1_OBNOTNULL_1\" NOT NULL ENABLE,\n"
                + "  \"K\" VARCHAR2(20) DEFAULT 'x' NOT NULL DISABLE,\n"
                + "  \"C\" NUMBER UNIQUE,\n"
                + "  CONSTRAINT \"T1_OBPK_1\" PRIMARY KEY (\"ID\"),\n"
                + "  CONSTRAINT \"CK1\" CHECK ((\"T1\".\"C\" <> NULL)) DISABLE\n"
                + ") COMPRESS FOR ARCHIVE REPLICA_NUM = 1 BLOCK_SIZE = 16384 PCTFREE = 0 ENABLE ROW MOVEMENT\n"
                + " partition by range(\"ID\") interval (NUMTOYMINTERVAL(1, 'MONTH'))\n"
                + "(partition \"P0\" values less than (100))"));

        assertTrue(((RangePartition) table.getPartition()).getInterval() != null);
        assertNull(table.getPartition().getSubPartitionOption());
        List<ColumnDefinition> columns = table.getColumnDefinitions();
        assertEquals(Boolean.TRUE, columns.get(0).getColumnAttributes().getConstraints().get(0).getState().getEnable());
        assertEquals(Boolean.FALSE, columns.get(1).getColumnAttributes().getConstraints().get(0).getState().getEnable());
        assertTrue(columns.get(2).getColumnAttributes().getConstraints().get(0).isUniqueKey());
        assertEquals("\"T1_OBPK_1\"", table.getConstraints().get(0).getConstraintName());
        assertNull(table.getConstraints().get(0).getState());

        OutOfLineCheckConstraint check = (OutOfLineCheckConstraint) table.getConstraints().get(1);
        assertFalse(check.getState().getEnable());
        Expression left = ((CompoundExpression) check.getCheckExpr()).getLeft();
        assertEquals("\"C\"", ((RelationReference) ((RelationReference) left).getReference()).getRelationName());
    }

    @Test
    void otherStatementsAreRejected() {
        assertThrows(ParserException.class,
                () -> new OBOracleSQLParser().parse(new StringReader("CREATE INDEX \"I\" ON \"T\" (\"C\")")));
    }

    private static List<String> relations(List<SubPartitionElement> elements) {
        return elements.stream().map(SubPartitionElement::getRelation).collect(Collectors.toList());
    }

    private static List<String> notNullColumns(CreateTable table) {
        return table.getColumnDefinitions().stream()
                .filter(c -> c.getColumnAttributes().getConstraints().stream()
                        .map(InLineConstraint::getNullable).anyMatch(Boolean.FALSE::equals))
                .map(c -> c.getColumnReference().getColumn())
                .collect(Collectors.toList());
    }
}
