// Stand-in for the SQL statement parser library (com.veldevel.tools.sqlparser): reads a CREATE TABLE
// (as SHOW CREATE TABLE prints it) into the statement model, on druid's lexer and expression parser.
// Table options the model does not hold are skipped, so vendor-specific ones do not stop the parse.
package com.veldevel.tools.sqlparser;

import com.alibaba.druid.DbType;
import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLInListExpr;
import com.alibaba.druid.sql.ast.expr.SQLListExpr;
import com.alibaba.druid.sql.ast.expr.SQLNotExpr;
import com.alibaba.druid.sql.ast.expr.SQLNullExpr;
import com.alibaba.druid.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.druid.sql.parser.Lexer;
import com.alibaba.druid.sql.parser.ParserException;
import com.alibaba.druid.sql.parser.SQLExprParser;
import com.alibaba.druid.sql.parser.SQLParserUtils;
import com.alibaba.druid.sql.parser.Token;
import com.veldevel.tools.sqlparser.statement.Expression;
import com.veldevel.tools.sqlparser.statement.Operator;
import com.veldevel.tools.sqlparser.statement.createtable.ColumnAttributes;
import com.veldevel.tools.sqlparser.statement.createtable.ColumnDefinition;
import com.veldevel.tools.sqlparser.statement.createtable.ConstraintState;
import com.veldevel.tools.sqlparser.statement.createtable.CreateTable;
import com.veldevel.tools.sqlparser.statement.createtable.InLineConstraint;
import com.veldevel.tools.sqlparser.statement.createtable.OutOfLineCheckConstraint;
import com.veldevel.tools.sqlparser.statement.createtable.OutOfLineConstraint;
import com.veldevel.tools.sqlparser.statement.createtable.OutOfLineIndex;
import com.veldevel.tools.sqlparser.statement.createtable.Partition;
import com.veldevel.tools.sqlparser.statement.createtable.PartitionElement;
import com.veldevel.tools.sqlparser.statement.createtable.RangePartition;
import com.veldevel.tools.sqlparser.statement.createtable.SortColumn;
import com.veldevel.tools.sqlparser.statement.createtable.SubPartitionElement;
import com.veldevel.tools.sqlparser.statement.createtable.SubPartitionOption;
import com.veldevel.tools.sqlparser.statement.expression.CollectionExpression;
import com.veldevel.tools.sqlparser.statement.expression.ColumnReference;
import com.veldevel.tools.sqlparser.statement.expression.CompoundExpression;
import com.veldevel.tools.sqlparser.statement.expression.ConstExpression;
import com.veldevel.tools.sqlparser.statement.expression.NullExpression;
import com.veldevel.tools.sqlparser.statement.expression.RelationReference;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class CreateTableReader {

    private static final SQLUtils.FormatOption PLAIN = new SQLUtils.FormatOption(false, false);

    private final DbType dbType;
    private final SQLExprParser exprParser;
    private final Lexer lexer;

    private CreateTableReader(String sql, DbType dbType) {
        this.dbType = dbType;
        this.exprParser = SQLParserUtils.createExprParser(sql, dbType);
        this.lexer = exprParser.getLexer();
    }

    /** Parses the statement read from the reader; dbType is druid's mysql or oracle. */
    static CreateTable parse(Reader reader, DbType dbType) {
        StringWriter sql = new StringWriter();
        try {
            reader.transferTo(sql);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new CreateTableReader(sql.toString(), dbType).createTable();
    }

    private CreateTable createTable() {
        expectWord("CREATE");
        // GLOBAL TEMPORARY and the like
        while (!isWord("TABLE")) {
            if (atEnd()) {
                throw new ParserException("Only CREATE TABLE is supported, " + lexer.info());
            }
            lexer.nextToken();
        }
        lexer.nextToken();
        if (isWord("IF")) {
            lexer.nextToken();
            expectWord("NOT");
            expectWord("EXISTS");
        }
        name();
        while (lexer.token() == Token.DOT) {
            lexer.nextToken();
            name();
        }
        CreateTable table = new CreateTable();
        if (lexer.token() == Token.LPAREN) {
            do {
                lexer.nextToken();
                element(table);
            } while (lexer.token() == Token.COMMA);
            expect(Token.RPAREN);
        }
        // table options up to the partition clause
        while (!atEnd()) {
            if (isWord("PARTITION")) {
                lexer.nextToken();
                expectWord("BY");
                table.setPartition(partition());
            } else {
                skip();
            }
        }
        return table;
    }

    private void element(CreateTable table) {
        String constraintName = null;
        if (isWord("CONSTRAINT")) {
            lexer.nextToken();
            // MySQL allows CONSTRAINT without a name
            if (!isWord("PRIMARY") && !isWord("UNIQUE") && !isWord("CHECK") && !isWord("FOREIGN")) {
                constraintName = name();
            }
        }
        if (isWord("CHECK")) {
            lexer.nextToken();
            Expression check = groupExpression();
            table.getConstraints().add(new OutOfLineCheckConstraint(constraintName, elementRest(), check));
            return;
        }
        boolean primaryKey = isWord("PRIMARY");
        boolean uniqueKey = isWord("UNIQUE");
        if (primaryKey || uniqueKey || isWord("FOREIGN")) {
            lexer.nextToken();
            String indexName = keyName();
            List<SortColumn> columns = keyColumns();
            table.getConstraints().add(new OutOfLineConstraint(primaryKey, uniqueKey, constraintName, indexName,
                    columns, elementRest()));
            return;
        }
        if (isWord("INDEX") || isWord("KEY") || isWord("FULLTEXT") || isWord("SPATIAL")) {
            if (isWord("FULLTEXT") || isWord("SPATIAL")) {
                lexer.nextToken();
            }
            table.getIndexes().add(new OutOfLineIndex(keyName()));
            elementRest();
            return;
        }
        column(table);
    }

    /** The optional KEY or INDEX word and name after PRIMARY, UNIQUE, FOREIGN, INDEX or KEY. */
    private String keyName() {
        if (isWord("KEY") || isWord("INDEX")) {
            lexer.nextToken();
        }
        return lexer.token() == Token.LPAREN || isWord("USING") ? null : name();
    }

    private List<SortColumn> keyColumns() {
        if (isWord("USING")) {
            lexer.nextToken();
            lexer.nextToken();
        }
        List<SortColumn> columns = new ArrayList<>();
        expect(Token.LPAREN);
        while (true) {
            columns.add(new SortColumn(reference(name())));
            // prefix length, ASC / DESC
            while (lexer.token() != Token.COMMA && lexer.token() != Token.RPAREN) {
                skip();
            }
            if (lexer.token() == Token.RPAREN) {
                lexer.nextToken();
                return columns;
            }
            lexer.nextToken();
        }
    }

    /** Skips to the end of a table element, keeping the last ENABLE or DISABLE. */
    private ConstraintState elementRest() {
        ConstraintState state = null;
        while (!atElementEnd()) {
            if (isWord("ENABLE") || isWord("DISABLE")) {
                state = new ConstraintState(isWord("ENABLE"));
            }
            skip();
        }
        return state;
    }

    private void column(CreateTable table) {
        String column = name();
        List<InLineConstraint> constraints = new ArrayList<>();
        // the data type and the attributes that make no constraint are skipped
        while (!atElementEnd()) {
            String word = word();
            if ("DEFAULT".equals(word)) {
                lexer.nextToken();
                // the first token of the default value, so that DEFAULT NULL makes no constraint
                skip();
            } else if ("NOT".equals(word)) {
                lexer.nextToken();
                if (isWord("NULL")) {
                    lexer.nextToken();
                    constraints.add(new InLineConstraint(Boolean.FALSE, false, false));
                }
            } else if ("NULL".equals(word)) {
                lexer.nextToken();
                constraints.add(new InLineConstraint(Boolean.TRUE, false, false));
            } else if ("PRIMARY".equals(word) || "UNIQUE".equals(word)) {
                lexer.nextToken();
                if (isWord("KEY")) {
                    lexer.nextToken();
                }
                constraints.add(new InLineConstraint(null, "PRIMARY".equals(word), "UNIQUE".equals(word)));
            } else if ("CHECK".equals(word)) {
                lexer.nextToken();
                skip();
                constraints.add(new InLineConstraint(null, false, false));
            } else if (("ENABLE".equals(word) || "DISABLE".equals(word)) && !constraints.isEmpty()) {
                lexer.nextToken();
                constraints.get(constraints.size() - 1).setState(new ConstraintState("ENABLE".equals(word)));
            } else if ("CONSTRAINT".equals(word)) {
                lexer.nextToken();
                name();
            } else {
                skip();
            }
        }
        table.getColumnDefinitions().add(new ColumnDefinition(new ColumnReference(null, null, column),
                new ColumnAttributes(constraints)));
    }

    private Partition partition() {
        boolean range = isWord("RANGE");
        lexer.nextToken();
        if (isWord("COLUMNS")) {
            lexer.nextToken();
        }
        // the partitioning key
        skip();
        Expression interval = null;
        boolean subPartitioned = false;
        List<SubPartitionElement> templates = null;
        while (!atEnd() && lexer.token() != Token.LPAREN) {
            if (isWord("INTERVAL")) {
                lexer.nextToken();
                interval = groupExpression();
            } else if (isWord("SUBPARTITION")) {
                lexer.nextToken();
                if (isWord("TEMPLATE")) {
                    lexer.nextToken();
                    expect(Token.LPAREN);
                    templates = subPartitions();
                } else {
                    expectWord("BY");
                    lexer.nextToken();
                    if (isWord("COLUMNS")) {
                        lexer.nextToken();
                    }
                    // the subpartitioning key
                    skip();
                    subPartitioned = true;
                }
            } else if (isWord("STORE")) {
                // STORE IN (tablespaces)
                lexer.nextToken();
                lexer.nextToken();
                skip();
            } else {
                // PARTITIONS n, SUBPARTITIONS n
                skip();
            }
        }
        List<PartitionElement> elements = new ArrayList<>();
        if (lexer.token() == Token.LPAREN) {
            do {
                lexer.nextToken();
                elements.add(partitionElement());
            } while (lexer.token() == Token.COMMA);
            expect(Token.RPAREN);
        }
        SubPartitionOption subPartitionOption = subPartitioned ? new SubPartitionOption(templates) : null;
        return range
                ? new RangePartition(elements, subPartitionOption, interval)
                : new Partition(elements, subPartitionOption);
    }

    private PartitionElement partitionElement() {
        expectWord("PARTITION");
        String name = name();
        List<SubPartitionElement> subPartitions = null;
        while (!atElementEnd()) {
            if (lexer.token() == Token.LPAREN) {
                lexer.nextToken();
                if (isWord("SUBPARTITION")) {
                    subPartitions = subPartitions();
                } else {
                    skipGroupRest();
                }
            } else {
                skip();
            }
        }
        return new PartitionElement(name, subPartitions);
    }

    /** Reads SUBPARTITION name ... items up to and including the closing parenthesis. */
    private List<SubPartitionElement> subPartitions() {
        List<SubPartitionElement> elements = new ArrayList<>();
        while (true) {
            expectWord("SUBPARTITION");
            elements.add(new SubPartitionElement(name()));
            while (!atElementEnd()) {
                skip();
            }
            if (lexer.token() != Token.COMMA) {
                expect(Token.RPAREN);
                return elements;
            }
            lexer.nextToken();
        }
    }

    /** Reads ( expression ), so that no token after the parenthesis is taken into the expression. */
    private Expression groupExpression() {
        expect(Token.LPAREN);
        Expression expression = convert(exprParser.expr());
        expect(Token.RPAREN);
        return expression;
    }

    private Expression convert(SQLExpr expr) {
        if (expr instanceof SQLNullExpr) {
            return new NullExpression();
        }
        if (expr instanceof SQLIdentifierExpr || expr instanceof SQLPropertyExpr) {
            List<String> names = new ArrayList<>();
            for (SQLExpr e = expr; e != null; ) {
                if (e instanceof SQLPropertyExpr) {
                    names.add(0, ((SQLPropertyExpr) e).getName());
                    e = ((SQLPropertyExpr) e).getOwner();
                } else {
                    names.add(0, ((SQLIdentifierExpr) e).getName());
                    e = null;
                }
            }
            if (names.size() <= 3) {
                return reference(names.toArray(new String[0]));
            }
        }
        if (expr instanceof SQLNotExpr) {
            return new CompoundExpression(convert(((SQLNotExpr) expr).getExpr()), null, Operator.NOT);
        }
        if (expr instanceof SQLListExpr) {
            return collection(((SQLListExpr) expr).getItems());
        }
        if (expr instanceof SQLInListExpr) {
            SQLInListExpr in = (SQLInListExpr) expr;
            return new CompoundExpression(convert(in.getExpr()), collection(in.getTargetList()),
                    in.isNot() ? Operator.NOT_IN : Operator.IN);
        }
        if (expr instanceof SQLBinaryOpExpr) {
            SQLBinaryOpExpr binary = (SQLBinaryOpExpr) expr;
            Operator operator = operator(binary);
            if (operator != null) {
                return new CompoundExpression(convert(binary.getLeft()), convert(binary.getRight()), operator);
            }
        }
        return new ConstExpression(SQLUtils.toSQLString(expr, dbType, PLAIN));
    }

    private Expression collection(List<SQLExpr> items) {
        List<Expression> expressions = new ArrayList<>();
        items.forEach(item -> expressions.add(convert(item)));
        return new CollectionExpression(expressions);
    }

    private static Operator operator(SQLBinaryOpExpr binary) {
        switch (binary.getOperator()) {
            case BooleanAnd:
                return Operator.AND;
            case BooleanOr:
                return Operator.OR;
            case Equality:
                return Operator.EQ;
            case NotEqual:
            case LessThanOrGreater:
                return Operator.NE;
            case LessThan:
                return Operator.LT;
            case LessThanOrEqual:
                return Operator.LE;
            case GreaterThan:
                return Operator.GT;
            case GreaterThanOrEqual:
                return Operator.GE;
            case Is:
                return Operator.IS;
            case IsNot:
                return Operator.IS_NOT;
            default:
                return null;
        }
    }

    /** A name of one to three parts: a ColumnReference in MySQL mode, a RelationReference chain in Oracle mode. */
    private Expression reference(String... names) {
        if (dbType == DbType.oracle) {
            Expression reference = null;
            for (int i = names.length - 1; i >= 0; i--) {
                reference = new RelationReference(names[i], reference);
            }
            return reference;
        }
        int n = names.length;
        return new ColumnReference(n > 2 ? names[n - 3] : null, n > 1 ? names[n - 2] : null, names[n - 1]);
    }

    /** The upper-cased word of an unquoted identifier or keyword token; null for other tokens. */
    private String word() {
        Token token = lexer.token();
        if (token == Token.IDENTIFIER) {
            String text = lexer.stringVal();
            return text.startsWith("`") || text.startsWith("\"") ? null : text.toUpperCase(Locale.ROOT);
        }
        String text = token.name != null ? token.name : token.name();
        return Character.isLetter(text.charAt(0)) && !text.startsWith("LITERAL_") && token != Token.EOF
                ? text.toUpperCase(Locale.ROOT) : null;
    }

    private boolean isWord(String word) {
        return word.equals(word());
    }

    /** Reads a name as written, quotes included. */
    private String name() {
        Token token = lexer.token();
        if (token != Token.IDENTIFIER && token != Token.LITERAL_ALIAS && word() == null) {
            throw new ParserException("Expect a name, " + lexer.info());
        }
        String text = lexer.stringVal() != null ? lexer.stringVal() : token.name;
        lexer.nextToken();
        return text;
    }

    private void expectWord(String word) {
        if (!isWord(word)) {
            throw new ParserException("Expect " + word + ", " + lexer.info());
        }
        lexer.nextToken();
    }

    private void expect(Token token) {
        if (lexer.token() != token) {
            throw new ParserException("Expect " + token.name + ", " + lexer.info());
        }
        lexer.nextToken();
    }

    /** Skips a token, or a parenthesized group as a whole. */
    private void skip() {
        Token token = lexer.token();
        lexer.nextToken();
        if (token == Token.LPAREN) {
            skipGroupRest();
        }
    }

    /** Skips the rest of a parenthesized group whose opening parenthesis has been read. */
    private void skipGroupRest() {
        while (lexer.token() != Token.RPAREN) {
            if (lexer.token() == Token.EOF) {
                throw new ParserException("Unbalanced parentheses, " + lexer.info());
            }
            skip();
        }
        lexer.nextToken();
    }

    private boolean atElementEnd() {
        return lexer.token() == Token.COMMA || lexer.token() == Token.RPAREN || atEnd();
    }

    private boolean atEnd() {
        return lexer.token() == Token.EOF || lexer.token() == Token.SEMI;
    }
}
