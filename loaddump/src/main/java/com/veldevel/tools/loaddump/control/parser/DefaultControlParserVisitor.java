/*
 * Walks an ANTLR parse tree of a control description and fills a ControlContext with one
 * ControlDescription per field, holding its column name, position, mapping, generated value and
 * chain of value functions. doParse builds the lexer and parser, visits the tree from the
 * controlDefine rule with a fresh visitor, and returns the context. While a field is visited,
 * function calls push SqlFunction objects on a call stack, conditions push Expression objects and
 * comparisons push Predicate objects. Each enclosing rule then drains what its parts pushed into
 * its own object and pushes that in turn. A column counter names the field being filled, and a
 * constant reference resolves only after its declaration has been visited.
 */
package com.veldevel.tools.loaddump.control.parser;

import com.veldevel.tools.loaddump.common.enums.ServerMode;
import com.veldevel.tools.loaddump.control.ControlContext;
import com.veldevel.tools.loaddump.control.ControlDescription;
import com.veldevel.tools.loaddump.control.ControlLexer;
import com.veldevel.tools.loaddump.control.ControlParser;
import com.veldevel.tools.loaddump.control.ControlParserBaseVisitor;
import com.veldevel.tools.loaddump.control.enums.Languages;
import com.veldevel.tools.loaddump.control.expression.Expression;
import com.veldevel.tools.loaddump.control.expression.IsExpression;
import com.veldevel.tools.loaddump.control.expression.IsNotExpression;
import com.veldevel.tools.loaddump.control.expression.LogicalExpression;
import com.veldevel.tools.loaddump.control.expression.NotExpression;
import com.veldevel.tools.loaddump.control.expression.PredicateExpression;
import com.veldevel.tools.loaddump.control.function.Invokers;
import com.veldevel.tools.loaddump.control.function.SqlFunction;
import com.veldevel.tools.loaddump.control.function.advance.SearchCaseFunction;
import com.veldevel.tools.loaddump.control.function.advance.SimpleCaseFunction;
import com.veldevel.tools.loaddump.control.function.crypto.SM3DigestFunction;
import com.veldevel.tools.loaddump.control.function.crypto.SM4DecryptFunction;
import com.veldevel.tools.loaddump.control.function.crypto.SM4EncryptFunction;
import com.veldevel.tools.loaddump.control.function.date.DateAddFunction;
import com.veldevel.tools.loaddump.control.function.date.DateTruncFunction;
import com.veldevel.tools.loaddump.control.function.date.DayOfMonthFunction;
import com.veldevel.tools.loaddump.control.function.date.DayOfWeekFunction;
import com.veldevel.tools.loaddump.control.function.date.DayOfYearFunction;
import com.veldevel.tools.loaddump.control.function.date.HourFunction;
import com.veldevel.tools.loaddump.control.function.date.MinuteFunction;
import com.veldevel.tools.loaddump.control.function.date.MonthFunction;
import com.veldevel.tools.loaddump.control.function.date.SysDateFunction;
import com.veldevel.tools.loaddump.control.function.date.SysTimestampFunction;
import com.veldevel.tools.loaddump.control.function.date.TimestampAddFunction;
import com.veldevel.tools.loaddump.control.function.date.TimestampFormatFunction;
import com.veldevel.tools.loaddump.control.function.date.TimestampTruncFunction;
import com.veldevel.tools.loaddump.control.function.date.ToTimestampFunction;
import com.veldevel.tools.loaddump.control.function.date.WeekFunction;
import com.veldevel.tools.loaddump.control.function.date.YearFunction;
import com.veldevel.tools.loaddump.control.function.mask.MaskFirstNFunction;
import com.veldevel.tools.loaddump.control.function.mask.MaskFunction;
import com.veldevel.tools.loaddump.control.function.mask.MaskLastNFunction;
import com.veldevel.tools.loaddump.control.function.mask.MaskShowFirstNFunction;
import com.veldevel.tools.loaddump.control.function.mask.MaskShowLastNFunction;
import com.veldevel.tools.loaddump.control.function.none.ConstantFunction;
import com.veldevel.tools.loaddump.control.function.none.NoneFunction;
import com.veldevel.tools.loaddump.control.function.number.MathemFunction;
import com.veldevel.tools.loaddump.control.function.number.NanvlFunction;
import com.veldevel.tools.loaddump.control.function.number.TruncFunction;
import com.veldevel.tools.loaddump.control.function.string.AsciiFunction;
import com.veldevel.tools.loaddump.control.function.string.ChrFunction;
import com.veldevel.tools.loaddump.control.function.string.ConcatFunction;
import com.veldevel.tools.loaddump.control.function.string.ConvertFunction;
import com.veldevel.tools.loaddump.control.function.string.HexToRawFunction;
import com.veldevel.tools.loaddump.control.function.string.LengthFunction;
import com.veldevel.tools.loaddump.control.function.string.LowerFunction;
import com.veldevel.tools.loaddump.control.function.string.LpadFunction;
import com.veldevel.tools.loaddump.control.function.string.LpadbFunction;
import com.veldevel.tools.loaddump.control.function.string.LtrimFunction;
import com.veldevel.tools.loaddump.control.function.string.NchrFunction;
import com.veldevel.tools.loaddump.control.function.string.NvlFunction;
import com.veldevel.tools.loaddump.control.function.string.RawToHexFunction;
import com.veldevel.tools.loaddump.control.function.string.ReplaceFunction;
import com.veldevel.tools.loaddump.control.function.string.ReverseFunction;
import com.veldevel.tools.loaddump.control.function.string.RpadFunction;
import com.veldevel.tools.loaddump.control.function.string.RpadbFunction;
import com.veldevel.tools.loaddump.control.function.string.RtrimFunction;
import com.veldevel.tools.loaddump.control.function.string.SubstrFunction;
import com.veldevel.tools.loaddump.control.function.string.TrimFunction;
import com.veldevel.tools.loaddump.control.function.string.UpperFunction;
import com.veldevel.tools.loaddump.control.generation.Constant;
import com.veldevel.tools.loaddump.control.generation.sequence.DatabaseSequence;
import com.veldevel.tools.loaddump.control.generation.sequence.MemorySequence;
import com.veldevel.tools.loaddump.control.predicate.BetweenPredicate;
import com.veldevel.tools.loaddump.control.predicate.BinCompPredicate;
import com.veldevel.tools.loaddump.control.predicate.InPredicate;
import com.veldevel.tools.loaddump.control.predicate.IsNotNullPredicate;
import com.veldevel.tools.loaddump.control.predicate.IsNullPredicate;
import com.veldevel.tools.loaddump.control.predicate.NotBetweenPredicate;
import com.veldevel.tools.loaddump.control.predicate.NotInPredicate;
import com.veldevel.tools.loaddump.parser.record.pos.Offset;
import com.veldevel.tools.loaddump.utils.DBUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTree;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 该类用于对 description 表达式进行解析，进行语法树递归访问
 */
public class DefaultControlParserVisitor extends ControlParserBaseVisitor<Integer> {

    private static final Logger log = LoggerFactory.getLogger(DefaultControlParserVisitor.class);
    /**
     * Returned by the rule visits here. Results travel through the three stacks and the context,
     * and no visit call in this class reads the returned value.
     */
    private final static Integer DEFAULT_RETURN_CODE = 0;

    /**
     * Static, so it is shared by every visitor instance. It maps a script language name to the
     * engine ScriptEngineManager found for it and is filled lazily by createLangScriptEngine.
     */
    private static final Map<String, ScriptEngine> SCRIPT_ENGINE_CACHE = new HashMap<>();
    /**
     * Per-parse map from a declared name to its value with the first and last characters removed.
     * visitDeclarationDefine fills it and visitConstantRef reads it, so a name resolves only if
     * its declaration was visited first. A repeated name keeps the value of its last declaration.
     */
    private final Map<String, String> constantDeclarations = new HashMap<>();
    /**
     * Result of the parse, returned by doParse. Besides the field descriptions it carries the
     * language and the Oracle flag set by the definitions.
     */
    private final ControlContext controlContext;
    /**
     * Index of the field being visited, starting at 0. visitFieldDescription adds the description
     * under the current value and advances it only after the field's children are visited, so
     * getCurrentControlDescription finds the right description throughout that field.
     */
    private final AtomicInteger columnIdProducer;
    /**
     * Value functions pushed by the function visits. An outer call visits its argument before it
     * pushes, so inner functions sit below the outer one, and draining with execFuncPop yields the
     * outermost function first.
     */
    private final Stack<SqlFunction> callStacks = new Stack<>();
    /**
     * Conditions pushed by the expression visits. visitFunctionArg trims it back after a value
     * argument, so only CASE conditions and nested operands leave entries for their parents to
     * pop.
     */
    private final Stack<Expression> expressions = new Stack<>();
    /**
     * Comparison objects pushed by the predicate visits and taken off by evalPredPop in the
     * expression that encloses them.
     */
    private final Stack<Predicate<String>> predicates = new Stack<>();
    /**
     * Handed to DBUtils.extractColumnName so column names are read according to the server mode.
     */
    private final ServerMode serverMode;

    /**
     * Private, so instances are made only by doParse, one per parse; the stacks, declarations and
     * column counter therefore start empty for every document.
     */
    private DefaultControlParserVisitor(ServerMode serverMode) {
        this.controlContext = new ControlContext();
        this.columnIdProducer = new AtomicInteger(0);
        this.serverMode = serverMode;
    }

    /**
     * 解析控制描述内容
     *
     * @param fileName 模板名
     * @param stmt 控制描述文件的内容
     * @param serverMode 服务器模式
     * @return 控制文件有效信息
     */
    public static ControlContext doParse(String fileName, String stmt, ServerMode serverMode) {
        // The whole statement is lexed from an in-memory string, and the token stream feeds the
        // generated parser.
        ControlLexer lexer = new ControlLexer(CharStreams.fromString(stmt));
        ControlParser parser = new ControlParser(new CommonTokenStream(lexer));
        // Removing the default listeners drops the ANTLR console listener, leaving
        // DefaultSyntaxErrorListener, built with the template name, as the only receiver of syntax
        // errors.
        parser.removeErrorListeners();
        parser.addErrorListener(new DefaultSyntaxErrorListener(fileName));
        // controlDefine is the start rule, so the full tree is built before any visiting starts.
        ControlParser.ControlDefineContext controlDefineContext = parser.controlDefine();
        // A fresh visitor for each call keeps the stacks, declarations and counter of one parse
        // out of the next.
        DefaultControlParserVisitor visitor = new DefaultControlParserVisitor(serverMode);
        // accept dispatches to the visit method of the root rule; the base visitor walks children
        // in tree order, so declarations and language or server definitions that precede a field
        // are applied before it.
        controlDefineContext.accept(visitor);
        return visitor.getControlContext();
    }

    /**
     * Parses a file, passing its bare name as the template name for error reports. The stream is
     * closed by try-with-resources whether parsing succeeds or throws.
     */
    public static ControlContext doParse(File file, ServerMode serverMode) throws Exception {
        try (FileInputStream fis = new FileInputStream(file)) {
            return doParse(file.getName(), fis, serverMode);
        }
    }

    /**
     * Reads the stream as UTF-8 text line by line and parses the joined lines. Closing the reader
     * also closes the given stream, so the caller cannot reuse it afterwards.
     */
    public static ControlContext doParse(String fileName, InputStream is, ServerMode serverMode) throws Exception {
        // The file bytes are decoded as UTF-8, whatever the JVM's default charset.
        try (InputStreamReader isr = new InputStreamReader(is, StandardCharsets.UTF_8)) {
            try (BufferedReader br = new BufferedReader(isr)) {
                StringBuilder stmt = new StringBuilder();
                String line = null;
                // readLine drops each line terminator and a newline is appended after every line,
                // so CRLF and CR endings both become \n and the text ends with one newline. For
                // example, the bytes a\r\nb give the statement a\nb\n.
                while ((line = br.readLine()) != null) {
                    stmt.append(line).append("\n");
                }
                return doParse(fileName, stmt.toString(), serverMode);
            }
        }
    }

    // visit

    @Override
    public Integer visitLangDefine(ControlParser.LangDefineContext ctx) {
        // SQL sets SQL and JAVA sets JAVA. If both were present, the later
        // check wins and the language ends as JAVA.
        if (ctx.getToken(ControlParser.SQL, 0) != null) {
            this.getControlContext().setLanguages(Languages.SQL);
        }
        if (ctx.getToken(ControlParser.JAVA, 0) != null) {
            this.getControlContext().setLanguages(Languages.JAVA);
        }
        return DEFAULT_RETURN_CODE;
    }

    @Override
    public Integer visitServerDefine(ControlParser.ServerDefineContext ctx) {
        // MYSQL clears the Oracle flag and ORACLE sets it. The flag is read later
        // when building LengthFunction, so this definition must be visited before any length call.
        if (ctx.getToken(ControlParser.MYSQL, 0) != null) {
            this.getControlContext().setOracle(false);
        }
        if (ctx.getToken(ControlParser.ORACLE, 0) != null) {
            this.getControlContext().setOracle(true);
        }
        return DEFAULT_RETURN_CODE;
    }

    /**
     * Records a constant declaration. Child 1 is taken as the name and child 3 as the quoted
     * value, whose first and last characters are cut off without checking them, so a value written
     * 'abc' is stored as abc. The stored text is what visitInt, visitLong and visitString return
     * for every later reference to the name.
     */
    @Override
    public Integer visitDeclarationDefine(ControlParser.DeclarationDefineContext ctx) {
        String key = ctx.getChild(1).getText();
        String value = ctx.getChild(3).getText();
        constantDeclarations.put(key, value.substring(1, value.length() - 1));
        return DEFAULT_RETURN_CODE;
    }

    /**
     * Only delegates to the base visitor, which visits the children of the field definition in
     * order.
     */
    @Override
    public Integer visitFieldDefine(ControlParser.FieldDefineContext ctx) {
        return super.visitFieldDefine(ctx);
    }

    /**
     * Creates the description for one field and visits its parts. The counter value read at the
     * start becomes the id of the new description; the position, mapping, sequence and function
     * visits that follow reach it through getCurrentControlDescription, and the counter moves on
     * only at the end. For example, the third field is stored under id 2 and leaves the counter at
     * 3.
     */
    @Override
    public Integer visitFieldDescription(ControlParser.FieldDescriptionContext ctx) {
        int columnId = getColumnIdProducer().get();
        // Nothing a former field left on the stacks belongs to this one.
        getCallStacks().clear();
        getExpressions().clear();
        getPredicates().clear();
        // Child 0 is the raw column name; DBUtils.extractColumnName turns it into the stored name
        // according to the server mode.
        String columnName = ctx.getChild(0).getText();
        columnName = DBUtils.extractColumnName(columnName, this.serverMode);
        getControlContext().add(new ControlDescription(columnId, columnName));
        // The children are visited only after the description is added, because every one of their
        // visits looks it up by the current id.
        super.visitFieldDescription(ctx);
        getColumnIdProducer().getAndIncrement();
        return DEFAULT_RETURN_CODE;
    }

    /**
     * Sets the position of the field from one or two decimal literals. One value uses the
     * single-argument Offset constructor, two values the two-argument one; each literal may also
     * be a reference to a declared constant.
     */
    @Override
    public Integer visitPositionDefine(ControlParser.PositionDefineContext ctx) {
        ControlParser.DecimalLiteralContext arg1 = ctx.getChild(ControlParser.DecimalLiteralContext.class, 0);
        ControlParser.DecimalLiteralContext arg2 = ctx.getChild(ControlParser.DecimalLiteralContext.class, 1);
        ControlDescription cDesc = this.getCurrentControlDescription();
        // A column named _FILLER in any letter case, or one that already has a sequence or
        // constant as its generated value, is a filler. When the generated value is visited after
        // the position, the sequence and constant visits set the flag on the existing offset
        // instead, so either order gives the same result.
        boolean isFiller = "_FILLER".equalsIgnoreCase(cDesc.getColumnName()) || cDesc.getGeneratedDefine() != null;
        if (arg2 == null) {
            cDesc.setOffset(new Offset(this.visitInt(arg1), isFiller));
        } else {
            cDesc.setOffset(new Offset(this.visitInt(arg1), this.visitInt(arg2), isFiller));
        }
        return DEFAULT_RETURN_CODE;
    }

    /**
     * Visits the single function call of the field, then moves every function left on the call
     * stack into the description. In trim(upper(c)) the upper visit pushes before trim does, so
     * TrimFunction is popped and added before UpperFunction.
     */
    @Override
    public Integer visitFunctionDescription(ControlParser.FunctionDescriptionContext ctx) {
        visit(ctx.getRuleContext(ControlParser.FunctionCallContext.class, 0));
        while (!getCallStacks().isEmpty()) {
            this.getCurrentControlDescription().add(this.execFuncPop());
        }
        return DEFAULT_RETURN_CODE;
    }

    /**
     * Sets the mapped index from the first decimal literal. visitInt accepts a number or a
     * reference to a declared constant, and text that is not an integer throws
     * NumberFormatException.
     */
    @Override
    public Integer visitMapDefine(ControlParser.MapDefineContext ctx) {
        ControlParser.DecimalLiteralContext mappedIndex =
                ctx.getChild(ControlParser.DecimalLiteralContext.class,
                        0);
        this.getCurrentControlDescription().setMappedIndex(this.visitInt(mappedIndex));
        return DEFAULT_RETURN_CODE;
    }

    /**
     * Makes an in-memory sequence the field's generated value from the labelled initial and
     * optional incr literals, both parsed as long. Without incr, the single-argument constructor
     * is used and decides the step on its own.
     */
    @Override
    public Integer visitSequenceDefine(ControlParser.SequenceDefineContext ctx) {
        MemorySequence memorySequence;
        if (ctx.incr == null) {
            memorySequence = new MemorySequence(this.visitLong(ctx.initial));
        } else {
            memorySequence = new MemorySequence(this.visitLong(ctx.initial), this.visitLong(ctx.incr));
        }
        final ControlDescription desc = this.getCurrentControlDescription();
        desc.setGeneratedDefine(memorySequence);
        // A position visited earlier becomes a filler, since the value now comes from the
        // sequence; a position visited later is marked by visitPositionDefine instead.
        if (desc.getOffset() != null) {
            desc.getOffset().setFiller(true);
        }
        return DEFAULT_RETURN_CODE;
    }

    @Override
    public Integer visitDbSequenceDefine(ControlParser.DbSequenceDefineContext ctx) {
        // The sequence name is read as text, so surrounding quotes are removed or a constant
        // reference is resolved from the declarations.
        DatabaseSequence dbSequence = new DatabaseSequence(this.visitString(ctx.name));
        final ControlDescription desc = this.getCurrentControlDescription();
        desc.setGeneratedDefine(dbSequence);
        if (desc.getOffset() != null) {
            desc.getOffset().setFiller(true);
        }
        return DEFAULT_RETURN_CODE;
    }

    // function

    @Override
    public Integer visitNoneFunction(ControlParser.NoneFunctionContext ctx) {
        // An explicit none call takes no argument, so nothing else is visited and only the
        // NoneFunction is pushed.
        this.execFuncPush(NoneFunction.newInstance());
        log.debug("visitNoneFunction => none");
        return DEFAULT_RETURN_CODE;
    }

    /**
     * Single-argument string functions such as this one visit their argument first, so functions
     * nested in it are pushed beneath, and then push their own function on top. The debug line
     * shows the argument text as written.
     */
    @Override
    public Integer visitTrimFunction(ControlParser.TrimFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 = ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        this.execFuncPush(TrimFunction.newInstance());
        log.debug("visitTrimFunction => trim({})", arg0.getText());
        return DEFAULT_RETURN_CODE;
    }

    /**
     * Same order as visitTrimFunction: the argument's functions are pushed first and AsciiFunction
     * lands on top.
     */
    @Override
    public Integer visitAsciiFunction(ControlParser.AsciiFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 = ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        this.execFuncPush(AsciiFunction.newInstance());
        log.debug("visitAsciiFunction => ascii({})", arg0.getText());
        return DEFAULT_RETURN_CODE;
    }

    /**
     * The argument is visited before ChrFunction is pushed, keeping the nested chain below it.
     */
    @Override
    public Integer visitChrFunction(ControlParser.ChrFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 = ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        this.execFuncPush(ChrFunction.newInstance());
        log.debug("visitChrFunction => chr({})", arg0.getText());
        return DEFAULT_RETURN_CODE;
    }

    /**
     * Follows visitChrFunction, pushing NchrFunction above the argument's functions.
     */
    @Override
    public Integer visitNchrFunction(ControlParser.NchrFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 = ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        this.execFuncPush(NchrFunction.newInstance());
        log.debug("visitNchrFunction => nchr({})", arg0.getText());
        return DEFAULT_RETURN_CODE;
    }

    /**
     * The argument chain is pushed first and RawToHexFunction above it.
     */
    @Override
    public Integer visitRawToHexFunction(ControlParser.RawToHexFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 = ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        this.execFuncPush(RawToHexFunction.newInstance());
        log.debug("visitRawToHexFunction => rawtohex({})", arg0.getText());
        return DEFAULT_RETURN_CODE;
    }

    /**
     * The argument chain is pushed first and HexToRawFunction above it.
     */
    @Override
    public Integer visitHexToRawFunction(ControlParser.HexToRawFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 = ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        this.execFuncPush(HexToRawFunction.newInstance());
        log.debug("visitHexToRawFunction => hextoraw({})", arg0.getText());
        return DEFAULT_RETURN_CODE;
    }

    /**
     * The argument chain is pushed first and LowerFunction above it.
     */
    @Override
    public Integer visitLowerFunction(ControlParser.LowerFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 = ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        this.execFuncPush(LowerFunction.newInstance());
        log.debug("visitLowerFunction => lower({})", arg0.getText());
        return DEFAULT_RETURN_CODE;
    }

    /**
     * The argument chain is pushed first and UpperFunction above it.
     */
    @Override
    public Integer visitUpperFunction(ControlParser.UpperFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 = ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        this.execFuncPush(UpperFunction.newInstance());
        log.debug("visitUpperFunction => upper({})", arg0.getText());
        return DEFAULT_RETURN_CODE;
    }

    /**
     * The optional constant holds the characters to strip and is read with visitString, so quotes
     * are removed or a reference is resolved. It is not visited, so it pushes nothing on the call
     * stack. Without it the no-argument LtrimFunction constructor is used.
     */
    @Override
    public Integer visitLtrimFunction(ControlParser.LtrimFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 = ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        ControlParser.ConstantArgContext arg1 = ctx.getChild(ControlParser.ConstantArgContext.class, 0);
        if (arg1 == null) {
            this.execFuncPush(new LtrimFunction());
            log.debug("visitLtrimFunction => ltrim({})", arg0.getText());
        } else {
            this.execFuncPush(new LtrimFunction(this.visitString(arg1)));
            log.debug("visitLtrimFunction => ltrim({},{})", arg0.getText(), arg1.getText());
        }
        return DEFAULT_RETURN_CODE;
    }

    /**
     * Mirrors visitLtrimFunction for the right end: an optional constant is read as text and
     * passed to the RtrimFunction constructor.
     */
    @Override
    public Integer visitRtrimFunction(ControlParser.RtrimFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 = ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        ControlParser.ConstantArgContext arg1 = ctx.getChild(ControlParser.ConstantArgContext.class, 0);
        if (arg1 == null) {
            this.execFuncPush(new RtrimFunction());
            log.debug("visitRtrimFunction => rtrim({})", arg0.getText());
        } else {
            this.execFuncPush(new RtrimFunction(this.visitString(arg1)));
            log.debug("visitRtrimFunction => rtrim({},{})", arg0.getText(), arg1.getText());
        }
        return DEFAULT_RETURN_CODE;
    }

    /**
     * The Oracle flag is copied into the LengthFunction when this call is visited, so a server
     * definition visited later changes the context but not length functions already built.
     */
    @Override
    public Integer visitLengthFunction(ControlParser.LengthFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 = ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        LengthFunction lengthFunction = new LengthFunction(getControlContext().isOracle());
        this.execFuncPush(lengthFunction);
        log.debug("visitLengthFunction => length({})", arg0.getText());
        return DEFAULT_RETURN_CODE;
    }

    /**
     * The constant's text is read twice with visitString, once for the pushed ConstantFunction and
     * once for the Constant generated value, so both hold the same unquoted or resolved text.
     */
    @Override
    public Integer visitConstantFunction(ControlParser.ConstantFunctionContext ctx) {
        ControlParser.ConstantArgContext arg0 = ctx.getChild(ControlParser.ConstantArgContext.class, 0);
        // The constant is pushed as a function. When it is the whole column, not nested in a CASE
        // or another call, it is also recorded as the column's generated value, and an existing
        // position is then marked as filler, so no input bytes are read for this column.
        this.execFuncPush(new ConstantFunction(this.visitString(arg0)));
        if (ctx.getParent().getParent() instanceof ControlParser.FunctionDescriptionContext) {
            final ControlDescription desc = this.getCurrentControlDescription();
            desc.setGeneratedDefine(new Constant(this.visitString(arg0)));
            if (desc.getOffset() != null) {
                desc.getOffset().setFiller(true);
            }
        }
        log.debug("visitConstantFunction => constant({})", arg0.getText());
        return DEFAULT_RETURN_CODE;
    }

    /**
     * Takes no argument, so the system date function is pushed with nothing of its own beneath it.
     */
    @Override
    public Integer visitSysDateFunction(ControlParser.SysDateFunctionContext ctx) {
        this.execFuncPush(SysDateFunction.newInstance());
        log.debug("visitSysDateFunction => systdate");
        return DEFAULT_RETURN_CODE;
    }

    /**
     * Like visitSysDateFunction, pushes a timestamp function with no argument to visit.
     */
    @Override
    public Integer visitSysTmFunction(ControlParser.SysTmFunctionContext ctx) {
        this.execFuncPush(SysTimestampFunction.newInstance());
        log.debug("visitSysTmFunction => systimestamp");
        return DEFAULT_RETURN_CODE;
    }

    /**
     * The grammar is relied on to supply the replacement constant, since its NULL_LITERAL token is
     * read directly without testing the child for null. The argument chain is visited first, so
     * NvlFunction sits above it.
     */
    @Override
    public Integer visitNvlFunction(ControlParser.NvlFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 = ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        ControlParser.ConstantArgContext arg1 = ctx.getChild(ControlParser.ConstantArgContext.class, 0);
        // An argument containing NULL passes a null replacement. Any other argument
        // passes its unquoted text.
        if (arg1.getToken(ControlParser.NULL_LITERAL, 0) != null) {
            this.execFuncPush(new NvlFunction(null));
        } else {
            this.execFuncPush(new NvlFunction(this.visitString(arg1)));
        }
        log.debug("visitNvlFunction => nvl({},{})", arg0.getText(), arg1.getText());
        return DEFAULT_RETURN_CODE;
    }

    /**
     * Same handling as visitNvlFunction: a NULL literal gives NanvlFunction a null replacement,
     * and any other constant gives its unquoted or resolved text.
     */
    @Override
    public Integer visitNanvlFunction(ControlParser.NanvlFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 = ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        ControlParser.ConstantArgContext arg1 = ctx.getChild(ControlParser.ConstantArgContext.class, 0);
        if (arg1.getToken(ControlParser.NULL_LITERAL, 0) != null) {
            this.execFuncPush(new NanvlFunction(null));
        } else {
            this.execFuncPush(new NanvlFunction(this.visitString(arg1)));
        }
        log.debug("visitNanvlFunction => nanvl({},{})", arg0.getText(), arg1.getText());
        return DEFAULT_RETURN_CODE;
    }

    /**
     * Builds TruncFunction with the number of decimals to keep: 0 when the second argument is
     * absent, otherwise its integer value. For example, trunc(a * 100, 2) builds TruncFunction(2),
     * and a second argument that is not an integer throws NumberFormatException while parsing.
     */
    @Override
    public Integer visitTruncFunction(ControlParser.TruncFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 = ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        ControlParser.ConstantArgContext arg1 = ctx.getChild(ControlParser.ConstantArgContext.class, 0);
        if (arg1 == null) {
            log.debug("visitTruncFunction => trunc({})", arg0.getText());
            this.execFuncPush(new TruncFunction(0));
        } else {
            int decimal = this.visitInt(arg1);
            log.debug("visitTruncFunction => trunc({}, {})", arg0.getText(), decimal);
            this.execFuncPush(new TruncFunction(decimal));
        }
        return DEFAULT_RETURN_CODE;
    }

    /**
     * The first constant is passed in both branches; a second constant, when present, selects the
     * two-argument ToTimestampFunction constructor. Both are read as text with quotes removed or
     * references resolved.
     */
    @Override
    public Integer visitToTmsFunction(ControlParser.ToTmsFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 = ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        ControlParser.ConstantArgContext arg1 = ctx.getChild(ControlParser.ConstantArgContext.class, 0);
        ControlParser.ConstantArgContext arg2 = ctx.getChild(ControlParser.ConstantArgContext.class, 1);
        if (arg2 == null) {
            this.execFuncPush(new ToTimestampFunction(this.visitString(arg1)));
            log.debug("visitToTmsFunction => to_timestamp({},{})", arg0.getText(), arg1.getText());
        } else {
            this.execFuncPush(new ToTimestampFunction(this.visitString(arg1), this.visitString(arg2)));
            log.debug("visitToTmsFunction => to_timestamp({},{},{})", arg0.getText(), arg1.getText(), arg2.getText());
        }
        return DEFAULT_RETURN_CODE;
    }

    /**
     * The first constant is read as text and then parsed as an int, so 5, '5' and a reference to a
     * declared 5 all give 5, while other text throws NumberFormatException. The second constant is
     * passed as text and the optional third as null when absent.
     */
    @Override
    public Integer visitDateAddFunction(ControlParser.DateAddFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 = ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        ControlParser.ConstantArgContext arg1 = ctx.getChild(ControlParser.ConstantArgContext.class, 0);
        ControlParser.ConstantArgContext arg2 = ctx.getChild(ControlParser.ConstantArgContext.class, 1);
        ControlParser.ConstantArgContext arg3 = ctx.getChild(ControlParser.ConstantArgContext.class, 2);
        this.execFuncPush(
                new DateAddFunction(Integer.parseInt(this.visitString(arg1)), this.visitString(arg2),
                        arg3 == null ? null : this.visitString(arg3)));
        log.debug("visitDateAddFunction => date_add({},{})", arg0.getText(), arg1.getText());
        return DEFAULT_RETURN_CODE;
    }

    /**
     * Same argument handling as visitDateAddFunction, building TimestampAddFunction from an int, a
     * text value and an optional third text that is null when missing.
     */
    @Override
    public Integer visitTimestampAddFunction(ControlParser.TimestampAddFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 = ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        ControlParser.ConstantArgContext arg1 = ctx.getChild(ControlParser.ConstantArgContext.class, 0);
        ControlParser.ConstantArgContext arg2 = ctx.getChild(ControlParser.ConstantArgContext.class, 1);
        ControlParser.ConstantArgContext arg3 = ctx.getChild(ControlParser.ConstantArgContext.class, 2);
        this.execFuncPush(
                new TimestampAddFunction(Integer.parseInt(this.visitString(arg1)), this.visitString(arg2),
                        arg3 == null ? null : this.visitString(arg3)));
        log.debug("visitTimestampAddFunction => timestamp_add({},{})", arg0.getText(), arg1.getText());
        return DEFAULT_RETURN_CODE;
    }

    /**
     * The first constant is required and read as text; the second is passed as null when absent.
     */
    @Override
    public Integer visitDateTruncFunction(ControlParser.DateTruncFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 = ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        ControlParser.ConstantArgContext arg1 = ctx.getChild(ControlParser.ConstantArgContext.class, 0);
        ControlParser.ConstantArgContext arg2 = ctx.getChild(ControlParser.ConstantArgContext.class, 1);
        this.execFuncPush(
                new DateTruncFunction(this.visitString(arg1), arg2 == null ? null : this.visitString(arg2)));
        log.debug("visitDateTruncFunction => date_trunc({},{})", arg0.getText(), arg1.getText());
        return DEFAULT_RETURN_CODE;
    }

    /**
     * Same argument handling as visitDateTruncFunction, building TimestampTruncFunction.
     */
    @Override
    public Integer visitTimestampTruncFunction(ControlParser.TimestampTruncFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 = ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        ControlParser.ConstantArgContext arg1 = ctx.getChild(ControlParser.ConstantArgContext.class, 0);
        ControlParser.ConstantArgContext arg2 = ctx.getChild(ControlParser.ConstantArgContext.class, 1);
        this.execFuncPush(
                new TimestampTruncFunction(this.visitString(arg1),
                        arg2 == null ? null : this.visitString(arg2)));
        log.debug("visitTimestampFunction => timestamp_trunc({},{})", arg0.getText(), arg1.getText());
        return DEFAULT_RETURN_CODE;
    }

    @Override
    public Integer visitYearFunction(ControlParser.YearFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 = ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        // The optional pattern is the only constant argument. Without it, null is passed.
        ControlParser.ConstantArgContext arg1 = ctx.getChild(ControlParser.ConstantArgContext.class, 0);
        this.execFuncPush(new YearFunction(arg1 == null ? null : this.visitString(arg1)));
        log.debug("visitYearFunction => year({})", arg0.getText());
        return DEFAULT_RETURN_CODE;
    }

    /**
     * Same pattern as visitYearFunction: one optional constant, null when absent, is passed to
     * MonthFunction.
     */
    @Override
    public Integer visitMonthFunction(ControlParser.MonthFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 = ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        ControlParser.ConstantArgContext arg1 = ctx.getChild(ControlParser.ConstantArgContext.class, 0);
        this.execFuncPush(new MonthFunction(arg1 == null ? null : this.visitString(arg1)));
        log.debug("visitMonthFunction => month({})", arg0.getText());
        return DEFAULT_RETURN_CODE;
    }

    /**
     * Same pattern as visitYearFunction, building HourFunction with an optional constant or null.
     */
    @Override
    public Integer visitHourFunction(ControlParser.HourFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 = ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        ControlParser.ConstantArgContext arg1 = ctx.getChild(ControlParser.ConstantArgContext.class, 0);
        this.execFuncPush(new HourFunction(arg1 == null ? null : this.visitString(arg1)));
        log.debug("visitHourFunction => hour({})", arg0.getText());
        return DEFAULT_RETURN_CODE;
    }

    /**
     * Same pattern as visitYearFunction, building MinuteFunction with an optional constant or
     * null.
     */
    @Override
    public Integer visitMinuteFunction(ControlParser.MinuteFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 = ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        ControlParser.ConstantArgContext arg1 = ctx.getChild(ControlParser.ConstantArgContext.class, 0);
        this.execFuncPush(new MinuteFunction(arg1 == null ? null : this.visitString(arg1)));
        log.debug("visitMinuteFunction => minute({})", arg0.getText());
        return DEFAULT_RETURN_CODE;
    }

    /**
     * Same pattern as visitYearFunction, building WeekFunction with an optional constant or null.
     */
    @Override
    public Integer visitWeekFunction(ControlParser.WeekFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 = ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        ControlParser.ConstantArgContext arg1 = ctx.getChild(ControlParser.ConstantArgContext.class, 0);
        this.execFuncPush(new WeekFunction(arg1 == null ? null : this.visitString(arg1)));
        log.debug("visitWeekFunction => week({})", arg0.getText());
        return DEFAULT_RETURN_CODE;
    }

    /**
     * Same pattern as visitYearFunction, building DayOfMonthFunction with an optional constant or
     * null.
     */
    @Override
    public Integer visitDayOfMonthFunction(ControlParser.DayOfMonthFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 = ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        ControlParser.ConstantArgContext arg1 = ctx.getChild(ControlParser.ConstantArgContext.class, 0);
        this.execFuncPush(new DayOfMonthFunction(arg1 == null ? null : this.visitString(arg1)));
        log.debug("visitDayOfMonthFunction => day_of_month({})", arg0.getText());
        return DEFAULT_RETURN_CODE;
    }

    /**
     * Same pattern as visitYearFunction, building DayOfYearFunction with an optional constant or
     * null.
     */
    @Override
    public Integer visitDayOfYearFunction(ControlParser.DayOfYearFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 = ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        ControlParser.ConstantArgContext arg1 = ctx.getChild(ControlParser.ConstantArgContext.class, 0);
        this.execFuncPush(new DayOfYearFunction(arg1 == null ? null : this.visitString(arg1)));
        log.debug("visitDayOfYearFunction => day_of_year({})", arg0.getText());
        return DEFAULT_RETURN_CODE;
    }

    /**
     * Same pattern as visitYearFunction, building DayOfWeekFunction with an optional constant or
     * null.
     */
    @Override
    public Integer visitDayOfWeekFunction(ControlParser.DayOfWeekFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 = ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        ControlParser.ConstantArgContext arg1 = ctx.getChild(ControlParser.ConstantArgContext.class, 0);
        this.execFuncPush(new DayOfWeekFunction(arg1 == null ? null : this.visitString(arg1)));
        log.debug("visitDayOfWeekFunction => day_of_week({})", arg0.getText());
        return DEFAULT_RETURN_CODE;
    }

    /**
     * The first constant is read as an int and the optional second as text; with one constant the
     * single-argument LpadFunction constructor is used. For example, lpad(c, 8, '0') builds
     * LpadFunction with 8 and the text 0.
     */
    @Override
    public Integer visitLpadFunction(ControlParser.LpadFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 = ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        ControlParser.ConstantArgContext arg1 = ctx.getChild(ControlParser.ConstantArgContext.class, 0);
        ControlParser.ConstantArgContext arg2 = ctx.getChild(ControlParser.ConstantArgContext.class, 1);
        if (arg2 == null) {
            this.execFuncPush(new LpadFunction(this.visitInt(arg1)));
            log.debug("visitLpadFunction => lpad({},{})", arg0.getText(), arg1.getText());
        } else {
            this.execFuncPush(new LpadFunction(this.visitInt(arg1), this.visitString(arg2)));
            log.debug("visitLpadFunction => lpad({},{},{})", arg0.getText(), arg1.getText(), arg2.getText());
        }
        return DEFAULT_RETURN_CODE;
    }

    /**
     * Same as visitLpadFunction, building RpadFunction from an int and an optional text.
     */
    @Override
    public Integer visitRpadFunction(ControlParser.RpadFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 = ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        ControlParser.ConstantArgContext arg1 = ctx.getChild(ControlParser.ConstantArgContext.class, 0);
        ControlParser.ConstantArgContext arg2 = ctx.getChild(ControlParser.ConstantArgContext.class, 1);
        if (arg2 == null) {
            this.execFuncPush(new RpadFunction(this.visitInt(arg1)));
            log.debug("visitRpadFunction => rpad({},{})", arg0.getText(), arg1.getText());
        } else {
            this.execFuncPush(new RpadFunction(this.visitInt(arg1), this.visitString(arg2)));
            log.debug("visitRpadFunction => rpad({},{},{})", arg0.getText(), arg1.getText(), arg2.getText());
        }
        return DEFAULT_RETURN_CODE;
    }

    /**
     * Builds concat from two argument chains kept apart. After the first argument is visited, the
     * call stack is drained into func1, so the second argument's functions, drained into func2,
     * start from an empty stack. Each list holds its chain outermost first, and the finished
     * ConcatFunction is pushed as a single entry.
     */
    @Override
    public Integer visitConcatFunction(ControlParser.ConcatFunctionContext ctx) {
        ConcatFunction concat = new ConcatFunction();
        ControlParser.FunctionArgContext arg0 = ctx.getRuleContext(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        while (!getCallStacks().isEmpty()) {
            concat.getFunc1().add(this.execFuncPop());
        }
        ControlParser.FunctionArgContext arg1 = ctx.getRuleContext(ControlParser.FunctionArgContext.class, 1);
        visit(arg1);
        while (!getCallStacks().isEmpty()) {
            concat.getFunc2().add(this.execFuncPop());
        }
        this.execFuncPush(concat);
        log.debug("visitConcatFunction => concat({},{})", arg0.getText(), arg1.getText());
        return DEFAULT_RETURN_CODE;
    }

    /**
     * Follows visitLpadFunction but reads its children with getRuleContext, which returns null for
     * a missing child just as getChild does, so the optional second constant is detected the same
     * way.
     */
    @Override
    public Integer visitLpadbFunction(ControlParser.LpadbFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 = ctx.getRuleContext(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        ControlParser.ConstantArgContext arg1 = ctx.getRuleContext(ControlParser.ConstantArgContext.class, 0);
        ControlParser.ConstantArgContext arg2 = ctx.getRuleContext(ControlParser.ConstantArgContext.class, 1);
        if (arg2 == null) {
            this.execFuncPush(new LpadbFunction(this.visitInt(arg1)));
            log.debug("visitLpadbFunction => lpadb({},{})", arg0.getText(), arg1.getText());
        } else {
            this.execFuncPush(new LpadbFunction(this.visitInt(arg1), this.visitString(arg2)));
            log.debug("visitLpadbFunction => lpadb({},{},{})", arg0.getText(), arg1.getText(), arg2.getText());
        }
        return DEFAULT_RETURN_CODE;
    }

    /**
     * Same as visitLpadbFunction, building RpadbFunction from an int and an optional text.
     */
    @Override
    public Integer visitRpadbFunction(ControlParser.RpadbFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 = ctx.getRuleContext(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        ControlParser.ConstantArgContext arg1 = ctx.getRuleContext(ControlParser.ConstantArgContext.class, 0);
        ControlParser.ConstantArgContext arg2 = ctx.getRuleContext(ControlParser.ConstantArgContext.class, 1);
        if (arg2 == null) {
            this.execFuncPush(new RpadbFunction(this.visitInt(arg1)));
            log.debug("visitRpadbFunction => rpadb({},{})", arg0.getText(), arg1.getText());
        } else {
            this.execFuncPush(new RpadbFunction(this.visitInt(arg1), this.visitString(arg2)));
            log.debug("visitRpadbFunction => rpadb({},{},{})", arg0.getText(), arg1.getText(), arg2.getText());
        }
        return DEFAULT_RETURN_CODE;
    }

    /**
     * The first constant is required; a second, when present, selects the two-argument
     * ConvertFunction constructor. Both are read as text.
     */
    @Override
    public Integer visitConvertFunction(ControlParser.ConvertFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 = ctx.getRuleContext(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        ControlParser.ConstantArgContext arg1 = ctx.getRuleContext(ControlParser.ConstantArgContext.class, 0);
        ControlParser.ConstantArgContext arg2 = ctx.getRuleContext(ControlParser.ConstantArgContext.class, 1);
        if (arg2 == null) {
            this.execFuncPush(new ConvertFunction(this.visitString(arg1)));
            log.debug("visitConvertFunction => convert({},{})", arg0.getText(), arg1.getText());
        } else {
            this.execFuncPush(new ConvertFunction(this.visitString(arg1), this.visitString(arg2)));
            log.debug("visitConvertFunction => convert({},{},{})", arg0.getText(), arg1.getText(), arg2.getText());
        }
        return DEFAULT_RETURN_CODE;
    }

    /**
     * Two constants are passed in both branches and a third is optional; with three, the
     * three-argument TimestampFormatFunction constructor is used.
     */
    @Override
    public Integer visitTmsfmtFunction(ControlParser.TmsfmtFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 = ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        ControlParser.ConstantArgContext arg1 = ctx.getChild(ControlParser.ConstantArgContext.class, 0);
        ControlParser.ConstantArgContext arg2 = ctx.getChild(ControlParser.ConstantArgContext.class, 1);
        ControlParser.ConstantArgContext arg3 = ctx.getChild(ControlParser.ConstantArgContext.class, 2);
        if (arg3 == null) {
            this.execFuncPush(new TimestampFormatFunction(this.visitString(arg1), this.visitString(arg2)));
            log.debug("visitTmsfmtFunction => tmsfmt({},{},{})", arg0.getText(), arg1.getText(), arg2.getText());
        } else {
            this.execFuncPush(
                    new TimestampFormatFunction(this.visitString(arg1), this.visitString(arg2),
                            this.visitString(arg3)));
            log.debug("visitTmsfmtFunction => tmsfmt({},{},{},{})", arg0.getText(), arg1.getText(), arg2.getText(),
                    arg3.getText());
        }
        return DEFAULT_RETURN_CODE;
    }

    /**
     * Separates the source and search chains as visitConcatFunction does: the call stack is
     * drained into the origin list after the first argument and into the search list after the
     * second. The replacement is a constant rather than a chain, so it is read as text and never
     * pushed.
     */
    @Override
    public Integer visitReplaceFunction(ControlParser.ReplaceFunctionContext ctx) {
        ReplaceFunction replaceFunc = new ReplaceFunction();
        ControlParser.FunctionArgContext arg0 = ctx.getRuleContext(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        while (!getCallStacks().isEmpty()) {
            replaceFunc.getOriginFunc().add(this.execFuncPop());
        }
        ControlParser.FunctionArgContext arg1 = ctx.getRuleContext(ControlParser.FunctionArgContext.class, 1);
        visit(arg1);
        while (!getCallStacks().isEmpty()) {
            replaceFunc.getSearchFunc().add(this.execFuncPop());
        }
        ControlParser.ConstantArgContext arg2 = ctx.getChild(ControlParser.ConstantArgContext.class, 0);
        if (arg2 == null) {
            this.execFuncPush(replaceFunc);
            log.debug("visitReplaceFunction => replace({},{})", arg0.getText(), arg1.getText());
        } else {
            // An argument with NULL sets a null replacement. Without a third argument, the
            // replacement stays empty and the matches are removed.
            String replacement =
                    arg2.getToken(ControlParser.NULL_LITERAL, 0) == null ? this.visitString(arg2) : null;
            replaceFunc.setReplacement(replacement);
            this.execFuncPush(replaceFunc);
            log.debug("visitReplaceFunction => replace({},{},{})", arg0.getText(), arg1.getText(), arg2.getText());
        }
        return DEFAULT_RETURN_CODE;
    }

    /**
     * The argument chain is pushed first and ReverseFunction above it.
     */
    @Override
    public Integer visitReverseFunction(ControlParser.ReverseFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 = ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        this.execFuncPush(ReverseFunction.newInstance());
        log.debug("visitReverseFunction => reverse({})", arg0.getText());
        return DEFAULT_RETURN_CODE;
    }

    /**
     * For example, substr(c, -2, 3) gives a start of -2 and builds SubstrFunction with -2 and 3;
     * the length, when present, is read as a plain int and is not negated.
     */
    @Override
    public Integer visitSubstrFunction(ControlParser.SubstrFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 = ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        ControlParser.ConstantArgContext arg1 = ctx.getChild(ControlParser.ConstantArgContext.class, 0);
        // A MINUS in the rule negates the start. For example, a start of 3 becomes -3.
        int minus = ctx.getToken(ControlParser.MINUS, 0) == null ? 1 : -1;
        int startPosition = this.visitInt(arg1) * minus;
        ControlParser.ConstantArgContext arg2 = ctx.getChild(ControlParser.ConstantArgContext.class, 1);
        if (arg2 == null) {
            this.execFuncPush(new SubstrFunction(startPosition));
            log.debug("visitSubstrFunction => substr({},{})", arg0.getText(), arg1.getText());
        } else {
            this.execFuncPush(new SubstrFunction(startPosition, this.visitInt(arg2)));
            log.debug("visitSubstrFunction => substr({},{},{})", arg0.getText(), arg1.getText(), arg2.getText());
        }
        return DEFAULT_RETURN_CODE;
    }

    /**
     * Builds the same SubstrFunction as visitSubstrFunction, so substring and substr behave
     * identically from here on, including the negated start.
     */
    @Override
    public Integer visitSubstringFunction(ControlParser.SubstringFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 = ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        ControlParser.ConstantArgContext arg1 = ctx.getChild(ControlParser.ConstantArgContext.class, 0);
        int minus = ctx.getToken(ControlParser.MINUS, 0) == null ? 1 : -1;
        int startPosition = this.visitInt(arg1) * minus;
        ControlParser.ConstantArgContext arg2 = ctx.getChild(ControlParser.ConstantArgContext.class, 1);
        if (arg2 == null) {
            this.execFuncPush(new SubstrFunction(startPosition));
            log.debug("visitSubstringFunction => substring({},{})", arg0.getText(), arg1.getText());
        } else {
            this.execFuncPush(new SubstrFunction(startPosition, this.visitInt(arg2)));
            log.debug("visitSubstringFunction => substring({},{},{})", arg0.getText(), arg1.getText(), arg2.getText());
        }
        return DEFAULT_RETURN_CODE;
    }

    /**
     * The number of constants present picks the constructor: none, one, two or three, each passed
     * as text. The checks run from the first constant down, so a later constant is looked at only
     * when all earlier ones are present.
     */
    @Override
    public Integer visitMaskFunction(ControlParser.MaskFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 = ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        ControlParser.ConstantArgContext arg1 = ctx.getChild(ControlParser.ConstantArgContext.class, 0);
        ControlParser.ConstantArgContext arg2 = ctx.getChild(ControlParser.ConstantArgContext.class, 1);
        ControlParser.ConstantArgContext arg3 = ctx.getChild(ControlParser.ConstantArgContext.class, 2);
        if (arg1 == null) {
            this.execFuncPush(new MaskFunction());
            log.debug("visitMaskFunction => mask({})", arg0.getText());
        } else if (arg2 == null) {
            this.execFuncPush(new MaskFunction(this.visitString(arg1)));
            log.debug("visitMaskFunction => mask({},{})", arg0.getText(), arg1.getText());
        } else if (arg3 == null) {
            this.execFuncPush(new MaskFunction(this.visitString(arg1), this.visitString(arg2)));
            log.debug("visitMaskFunction => mask({},{},{})", arg0.getText(), arg1.getText(), arg2.getText());
        } else {
            this.execFuncPush(
                    new MaskFunction(this.visitString(arg1), this.visitString(arg2), this.visitString(arg3)));
            log.debug("visitMaskFunction => mask({},{},{},{})", arg0.getText(), arg1.getText(), arg2.getText(),
                    arg3.getText());
        }
        return DEFAULT_RETURN_CODE;
    }

    /**
     * Like visitMaskFunction but with up to four constants; the first three are passed as text and
     * the fourth is read with visitInt. With four constants the four-argument constructor is used,
     * and a fourth that is not an integer throws NumberFormatException.
     */
    @Override
    public Integer visitMaskFirstNFunction(ControlParser.MaskFirstNFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 = ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        ControlParser.ConstantArgContext arg1 = ctx.getChild(ControlParser.ConstantArgContext.class, 0);
        ControlParser.ConstantArgContext arg2 = ctx.getChild(ControlParser.ConstantArgContext.class, 1);
        ControlParser.ConstantArgContext arg3 = ctx.getChild(ControlParser.ConstantArgContext.class, 2);
        ControlParser.ConstantArgContext arg4 = ctx.getChild(ControlParser.ConstantArgContext.class, 3);
        if (arg1 == null) {
            this.execFuncPush(new MaskFirstNFunction());
            log.debug("visitMaskFirstNFunction => mask({})", arg0.getText());
        } else if (arg2 == null) {
            this.execFuncPush(new MaskFirstNFunction(this.visitString(arg1)));
            log.debug("visitMaskFirstNFunction => mask({},{})", arg0.getText(), arg1.getText());
        } else if (arg3 == null) {
            this.execFuncPush(new MaskFirstNFunction(this.visitString(arg1), this.visitString(arg2)));
            log.debug("visitMaskFirstNFunction => mask({},{},{})", arg0.getText(), arg1.getText(), arg2.getText());
        } else if (arg4 == null) {
            this.execFuncPush(
                    new MaskFirstNFunction(this.visitString(arg1), this.visitString(arg2), this.visitString(arg3)));
            log.debug("visitMaskFirstNFunction => mask({},{},{},{})", arg0.getText(), arg1.getText(), arg2.getText(),
                    arg3.getText());
        } else {
            this.execFuncPush(
                    new MaskFirstNFunction(this.visitString(arg1), this.visitString(arg2), this.visitString(arg3),
                            this.visitInt(arg4)));
            log.debug("visitMaskFirstNFunction => mask({},{},{},{},{})",
                    arg0.getText(), arg1.getText(), arg2.getText(), arg3.getText(), arg4.getText());
        }
        return DEFAULT_RETURN_CODE;
    }

    /**
     * Same constructor selection as visitMaskFirstNFunction, building MaskLastNFunction.
     */
    @Override
    public Integer visitMaskLastNFunction(ControlParser.MaskLastNFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 = ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        ControlParser.ConstantArgContext arg1 = ctx.getChild(ControlParser.ConstantArgContext.class, 0);
        ControlParser.ConstantArgContext arg2 = ctx.getChild(ControlParser.ConstantArgContext.class, 1);
        ControlParser.ConstantArgContext arg3 = ctx.getChild(ControlParser.ConstantArgContext.class, 2);
        ControlParser.ConstantArgContext arg4 = ctx.getChild(ControlParser.ConstantArgContext.class, 3);
        if (arg1 == null) {
            this.execFuncPush(new MaskLastNFunction());
            log.debug("visitMaskLastNFunction => mask({})", arg0.getText());
        } else if (arg2 == null) {
            this.execFuncPush(new MaskLastNFunction(this.visitString(arg1)));
            log.debug("visitMaskLastNFunction => mask({},{})", arg0.getText(), arg1.getText());
        } else if (arg3 == null) {
            this.execFuncPush(new MaskLastNFunction(this.visitString(arg1), this.visitString(arg2)));
            log.debug("visitMaskLastNFunction => mask({},{},{})", arg0.getText(), arg1.getText(), arg2.getText());
        } else if (arg4 == null) {
            this.execFuncPush(
                    new MaskLastNFunction(this.visitString(arg1), this.visitString(arg2), this.visitString(arg3)));
            log.debug("visitMaskLastNFunction => mask({},{},{},{})", arg0.getText(), arg1.getText(), arg2.getText(),
                    arg3.getText());
        } else {
            this.execFuncPush(
                    new MaskLastNFunction(this.visitString(arg1), this.visitString(arg2), this.visitString(arg3),
                            this.visitInt(arg4)));
            log.debug("visitMaskLastNFunction => mask({},{},{},{},{})",
                    arg0.getText(), arg1.getText(), arg2.getText(), arg3.getText(), arg4.getText());
        }
        return DEFAULT_RETURN_CODE;
    }

    /**
     * Same constructor selection as visitMaskFirstNFunction, building MaskShowFirstNFunction.
     */
    @Override
    public Integer visitMaskShowFirstNFunction(ControlParser.MaskShowFirstNFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 = ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        ControlParser.ConstantArgContext arg1 = ctx.getChild(ControlParser.ConstantArgContext.class, 0);
        ControlParser.ConstantArgContext arg2 = ctx.getChild(ControlParser.ConstantArgContext.class, 1);
        ControlParser.ConstantArgContext arg3 = ctx.getChild(ControlParser.ConstantArgContext.class, 2);
        ControlParser.ConstantArgContext arg4 = ctx.getChild(ControlParser.ConstantArgContext.class, 3);
        if (arg1 == null) {
            this.execFuncPush(new MaskShowFirstNFunction());
            log.debug("visitMaskShowFirstNFunction => mask({})", arg0.getText());
        } else if (arg2 == null) {
            this.execFuncPush(new MaskShowFirstNFunction(this.visitString(arg1)));
            log.debug("visitMaskShowFirstNFunction => mask({},{})", arg0.getText(), arg1.getText());
        } else if (arg3 == null) {
            this.execFuncPush(new MaskShowFirstNFunction(this.visitString(arg1), this.visitString(arg2)));
            log.debug("visitMaskShowFirstNFunction => mask({},{},{})", arg0.getText(), arg1.getText(), arg2.getText());
        } else if (arg4 == null) {
            this.execFuncPush(
                    new MaskShowFirstNFunction(this.visitString(arg1), this.visitString(arg2),
                            this.visitString(arg3)));
            log.debug("visitMaskShowFirstNFunction => mask({},{},{},{})", arg0.getText(), arg1.getText(), arg2.getText(),
                    arg3.getText());
        } else {
            this.execFuncPush(
                    new MaskShowFirstNFunction(this.visitString(arg1), this.visitString(arg2),
                            this.visitString(arg3),
                            this.visitInt(arg4)));
            log.debug("visitMaskShowFirstNFunction => mask({},{},{},{},{})",
                    arg0.getText(), arg1.getText(), arg2.getText(), arg3.getText(), arg4.getText());
        }
        return DEFAULT_RETURN_CODE;
    }

    /**
     * Same constructor selection as visitMaskFirstNFunction, building MaskShowLastNFunction.
     */
    @Override
    public Integer visitMaskShowLastNFunction(ControlParser.MaskShowLastNFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 = ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        ControlParser.ConstantArgContext arg1 = ctx.getChild(ControlParser.ConstantArgContext.class, 0);
        ControlParser.ConstantArgContext arg2 = ctx.getChild(ControlParser.ConstantArgContext.class, 1);
        ControlParser.ConstantArgContext arg3 = ctx.getChild(ControlParser.ConstantArgContext.class, 2);
        ControlParser.ConstantArgContext arg4 = ctx.getChild(ControlParser.ConstantArgContext.class, 3);
        if (arg1 == null) {
            this.execFuncPush(new MaskShowLastNFunction());
            log.debug("visitMaskShowLastNFunction => mask({})", arg0.getText());
        } else if (arg2 == null) {
            this.execFuncPush(new MaskShowLastNFunction(this.visitString(arg1)));
            log.debug("visitMaskShowLastNFunction => mask({},{})", arg0.getText(), arg1.getText());
        } else if (arg3 == null) {
            this.execFuncPush(new MaskShowLastNFunction(this.visitString(arg1), this.visitString(arg2)));
            log.debug("visitMaskShowLastNFunction => mask({},{},{})", arg0.getText(), arg1.getText(), arg2.getText());
        } else if (arg4 == null) {
            this.execFuncPush(
                    new MaskShowLastNFunction(this.visitString(arg1), this.visitString(arg2),
                            this.visitString(arg3)));
            log.debug("visitMaskShowLastNFunction => mask({},{},{},{})", arg0.getText(), arg1.getText(), arg2.getText(),
                    arg3.getText());
        } else {
            this.execFuncPush(
                    new MaskShowLastNFunction(this.visitString(arg1), this.visitString(arg2),
                            this.visitString(arg3),
                            this.visitInt(arg4)));
            log.debug("visitMaskShowLastNFunction => mask({},{},{},{},{})",
                    arg0.getText(), arg1.getText(), arg2.getText(), arg3.getText(), arg4.getText());
        }
        return DEFAULT_RETURN_CODE;
    }

    /**
     * The first constant is read in both branches and a second is optional; both are passed to
     * SM4EncryptFunction as text, with quotes removed or references resolved.
     */
    @Override
    public Integer visitSm4EncryptFunction(ControlParser.Sm4EncryptFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 = ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        ControlParser.ConstantArgContext arg1 = ctx.getChild(ControlParser.ConstantArgContext.class, 0);
        ControlParser.ConstantArgContext arg2 = ctx.getChild(ControlParser.ConstantArgContext.class, 1);
        if (arg2 == null) {
            this.execFuncPush(new SM4EncryptFunction(this.visitString(arg1)));
        } else {
            this.execFuncPush(new SM4EncryptFunction(this.visitString(arg1), this.visitString(arg2)));
        }
        return DEFAULT_RETURN_CODE;
    }

    /**
     * Same argument handling as visitSm4EncryptFunction, building SM4DecryptFunction.
     */
    @Override
    public Integer visitSm4DecryptFunction(ControlParser.Sm4DecryptFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 = ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        ControlParser.ConstantArgContext arg1 = ctx.getChild(ControlParser.ConstantArgContext.class, 0);
        ControlParser.ConstantArgContext arg2 = ctx.getChild(ControlParser.ConstantArgContext.class, 1);
        if (arg2 == null) {
            this.execFuncPush(new SM4DecryptFunction(this.visitString(arg1)));
        } else {
            this.execFuncPush(new SM4DecryptFunction(this.visitString(arg1), this.visitString(arg2)));
        }
        return DEFAULT_RETURN_CODE;
    }

    /**
     * The constant is optional; without it the no-argument SM3DigestFunction constructor is used.
     */
    @Override
    public Integer visitSm3DigestFunction(ControlParser.Sm3DigestFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 = ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        ControlParser.ConstantArgContext arg1 = ctx.getChild(ControlParser.ConstantArgContext.class, 0);
        if (arg1 == null) {
            this.execFuncPush(new SM3DigestFunction());
        } else {
            this.execFuncPush(new SM3DigestFunction(this.visitString(arg1)));
        }
        return DEFAULT_RETURN_CODE;
    }

    /**
     * Builds a simple CASE, where a subject is matched against constant WHEN values. The subject
     * is visited through visitPredicateExpression, which pushes an expression and leaves the
     * subject's own value functions on the call stack; those are then moved into the case's
     * subject list.
     */
    @Override
    public Integer visitSimpleCaseFunctionCall(ControlParser.SimpleCaseFunctionCallContext ctx) {
        this.visit(ctx.getChild(ControlParser.PredicateExpressionContext.class, 0));
        // The subject is a value, not a condition: the expression it pushed is dropped.
        this.execExprPop();
        SimpleCaseFunction simpleCase = new SimpleCaseFunction();
        while (!this.getCallStacks().isEmpty()) {
            simpleCase.getCallStacks().add(this.getCallStacks().pop());
        }
        for (ControlParser.CaseFuncAlternativeContext when : ctx.getRuleContexts(
                ControlParser.CaseFuncAlternativeContext.class)) {
            // The consequent is visited before its condition is read, and the condition is taken
            // as constant text rather than visited, so only the consequent's functions are on the
            // stack when it is drained.
            this.visit(when.consequent);
            String conditionArg = this.visitString(when.condition);
            SimpleCaseFunction.SimpleCaseFuncAlternative alternative =
                    new SimpleCaseFunction.SimpleCaseFuncAlternative(conditionArg);
            while (!getCallStacks().isEmpty()) {
                alternative.getConsequentArg().add(this.getCallStacks().pop());
            }
            simpleCase.getCaseFuncAlternatives().add(alternative);
        }
        // The ELSE branch is optional; without it no else alternative is set on the case.
        ControlParser.FunctionArgContext elseArgCtx = ctx.elseArg;
        if (elseArgCtx != null) {
            this.visit(elseArgCtx);
            SimpleCaseFunction.SimpleElseFuncAlternative alternative =
                    new SimpleCaseFunction.SimpleElseFuncAlternative();
            while (!getCallStacks().isEmpty()) {
                alternative.getElseArg().add(this.getCallStacks().pop());
            }
            simpleCase.setElseFuncAlternative(alternative);
        }
        // The finished case, with all its branches, is one entry on the call stack.
        this.execFuncPush(simpleCase);
        return DEFAULT_RETURN_CODE;
    }

    /**
     * Visits every child of an argument in order, then restores the expression stack to its
     * earlier depth while function results stay on the call stack for the caller to drain. For
     * example, if the stack held 1 expression and the argument pushed 2, setSize(1) drops both.
     */
    @Override
    public Integer visitFunctionArg(ControlParser.FunctionArgContext ctx) {
        int childCount = ctx.getChildCount();
        int depth = getExpressions().size();
        for (int i = 0; i < childCount; i++) {
            this.visit(ctx.getChild(i));
        }
        // Only a CASE condition hands its expression on. An argument used as a value, such as
        // a * 100 in trunc(a * 100, 0), leaves none behind.
        if (!(ctx.getParent() instanceof ControlParser.CaseFuncAlternativeContext
                && ((ControlParser.CaseFuncAlternativeContext) ctx.getParent()).condition == ctx)) {
            getExpressions().setSize(depth);
        }
        return DEFAULT_RETURN_CODE;
    }

    /**
     * Builds a searched CASE, where each WHEN holds a full condition. The condition argument is
     * the one functionArg that keeps its expression, so execExprPop takes the condition pushed for
     * this branch; the consequent's functions are then drained outermost first.
     */
    @Override
    public Integer visitSearchCaseFunctionCall(ControlParser.SearchCaseFunctionCallContext ctx) {
        SearchCaseFunction searchCase = new SearchCaseFunction();
        for (ControlParser.CaseFuncAlternativeContext when : ctx.getRuleContexts(
                ControlParser.CaseFuncAlternativeContext.class)) {
            this.visit(when.condition);
            SearchCaseFunction.SearchCaseFuncAlternative alternative =
                    new SearchCaseFunction.SearchCaseFuncAlternative();
            // If the condition pushed no expression, execExprPop returns null and the branch
            // stores that null as its condition.
            alternative.setConditionArg(this.execExprPop());
            this.visit(when.consequent);
            while (!getCallStacks().isEmpty()) {
                alternative.getConsequentArg().add(this.execFuncPop());
            }
            searchCase.getCaseFuncAlternatives().add(alternative);
        }
        // Without ELSE no else alternative is set on the case.
        ControlParser.FunctionArgContext elseArgCtx = ctx.elseArg;
        if (elseArgCtx != null) {
            this.visit(elseArgCtx);
            SearchCaseFunction.SearchElseFuncAlternative alternative =
                    new SearchCaseFunction.SearchElseFuncAlternative();
            while (!getCallStacks().isEmpty()) {
                alternative.getElseArg().add(this.execFuncPop());
            }
            searchCase.setElseFuncAlternative(alternative);
        }
        this.execFuncPush(searchCase);
        return DEFAULT_RETURN_CODE;
    }

    /**
     * Unlike the function visits, which read their constants with visitString and push nothing,
     * this visit turns a constant into a ConstantFunction on the call stack, as needed where a
     * constant stands as a value, such as an IN list item or an operand reached through
     * visitExprAtomPredicate.
     */
    @Override
    public Integer visitConstantArg(ControlParser.ConstantArgContext ctx) {
        // NULL produces a constant holding null. Anything else produces the unquoted text
        // or the resolved reference.
        if (ctx.getToken(ControlParser.NULL_LITERAL, 0) != null) {
            this.execFuncPush(new ConstantFunction(null));
        } else {
            this.execFuncPush(new ConstantFunction(this.visitString(ctx)));
        }
        return DEFAULT_RETURN_CODE;
    }

    // expression

    @Override
    public Integer visitNotExpression(ControlParser.NotExpressionContext ctx) {
        // Functions already on the call stack are moved into the NOT node before its operand is
        // visited, so they are not mixed with the operand's. The operand's expressions are then
        // moved in most recent first, and the NOT node takes their place on the stack.
        NotExpression not = new NotExpression();
        while (!this.getCallStacks().isEmpty()) {
            not.getFuncs().add(this.execFuncPop());
        }

        // Only the expressions the operand pushes belong to it.
        int depth = getExpressions().size();
        this.visit(ctx.getChild(ControlParser.ExpressionContext.class, 0));
        while (getExpressions().size() > depth) {
            not.getExprs().add(this.execExprPop());
        }
        this.execExprPush(not);
        return DEFAULT_RETURN_CODE;
    }

    /**
     * Combines two operands with a logical operator. As in visitNotExpression, functions already
     * on the call stack are claimed first, before either operand is visited.
     */
    @Override
    public Integer visitLogicalExpression(ControlParser.LogicalExpressionContext ctx) {
        LogicalExpression logical = new LogicalExpression();
        while (!this.getCallStacks().isEmpty()) {
            logical.getFuncs().add(this.execFuncPop());
        }
        int depth = getExpressions().size();
        this.visit(ctx.getChild(ControlParser.ExpressionContext.class, 0));
        // Every expression the left operand produced moves into the left list. This drains the
        // stack back to its depth before, so the right operand's results cannot mix with the left's.
        while (getExpressions().size() > depth) {
            logical.getLeftExprs().add(this.execExprPop());
        }
        // The operator is stored as its source text, so its letter case stays as written.
        logical.setLogicalOperator(ctx.getChild(ControlParser.LogicalOperatorContext.class, 0).getText());
        this.visit(ctx.getChild(ControlParser.ExpressionContext.class, 1));
        // The left drain already restored the depth, so only the right operand's expressions lie
        // above it and they all go into the right list.
        while (getExpressions().size() > depth) {
            logical.getRightExprs().add(this.execExprPop());
        }
        this.execExprPush(logical);
        return DEFAULT_RETURN_CODE;
    }

    /**
     * Builds an IS test: testValue holds the text after IS, and the predicate decides what is
     * tested. Functions already on the call stack are claimed before the predicate child is
     * visited.
     */
    @Override
    public Integer visitIsExpression(ControlParser.IsExpressionContext ctx) {
        IsExpression is = null;
        // The chosen class depends on whether the optional NOT appears in the rule. The
        // variable is typed as IsExpression, so both branches must produce a subclass of it.
        if (ctx.getToken(ControlParser.NOT, 0) == null) {
            is = new IsExpression();
        } else {
            is = new IsNotExpression();
        }
        while (!this.getCallStacks().isEmpty()) {
            is.getFuncs().add(this.execFuncPop());
        }
        // The text of the labelled token is stored unchanged, for example TRUE in c IS TRUE.
        is.setTestValue(ctx.testValue.getText());
        Predicate<String> predicate = this.evalPredPop(ctx.getChild(ControlParser.PredicateContext.class, 0));
        if (predicate == null) {
            // A bare value (c IS TRUE) holds when it is a non-zero number, as in SQL. The value's
            // functions are still on the call stack.
            List<SqlFunction> valueFuncs = new ArrayList<>();
            while (!getCallStacks().isEmpty()) {
                valueFuncs.add(this.execFuncPop());
            }
            // The lambda keeps valueFuncs, so each evaluation runs the same chain on the given
            // value. For example, a result of 2 holds, while 0, 0.00, plain text or null do not.
            predicate = v -> isNonZeroNumber(Invokers.invoke0(valueFuncs, v));
        }
        is.setPredicate(predicate);
        this.execExprPush(is);
        return DEFAULT_RETURN_CODE;
    }

    /**
     * Wraps one predicate. Functions already on the call stack go into the expression's list
     * first; the predicate is then built from the child and is null when the child pushes none, as
     * for a bare value.
     */
    @Override
    public Integer visitPredicateExpression(ControlParser.PredicateExpressionContext ctx) {
        PredicateExpression predicate = new PredicateExpression();
        while (!this.getCallStacks().isEmpty()) {
            predicate.getFuncs().add(this.execFuncPop());
        }
        predicate.setPredicate(this.evalPredPop(ctx.getChild(ControlParser.PredicateContext.class, 0)));
        this.execExprPush(predicate);
        return DEFAULT_RETURN_CODE;
    }

    // predicate

    @Override
    public Integer visitInPredicate(ControlParser.InPredicateContext ctx) {
        // Functions already on the stack are drained before the operand is visited, so the
        // operand's functions are collected apart from them.
        List<SqlFunction> constantValues = new ArrayList<>();
        while (!getCallStacks().isEmpty()) {
            constantValues.add(execFuncPop());
        }
        Predicate<String> predicate = null;
        // The optional NOT selects between the two predicate classes.
        if (ctx.getToken(ControlParser.NOT, 0) == null) {
            predicate = new InPredicate();
        } else {
            predicate = new NotInPredicate();
        }
        // The casts to InPredicate below require NotInPredicate to be a subclass of it, since
        // either class may have been chosen above.
        this.visit(ctx.getChild(ControlParser.PredicateContext.class, 0));
        while (!getCallStacks().isEmpty()) {
            ((InPredicate) predicate).getPredicate().add(this.execFuncPop());
        }
        // Each IN list item is visited as a constant, which visitConstantArg turns into a
        // ConstantFunction. They are drained together after the loop, so the list holds the items
        // last first; for example, IN ('a','b') stores b before a.
        for (ParserRuleContext ctx0 : ctx.getRuleContexts(ControlParser.ConstantArgContext.class)) {
            this.visit(ctx0);
        }
        while (!getCallStacks().isEmpty()) {
            ((InPredicate) predicate).getConstantArgs().add(this.execFuncPop());
        }
        this.execPredPush(predicate);
        return DEFAULT_RETURN_CODE;
    }

    /**
     * IS NULL and IS NOT NULL share this visit. As with IN, the operand's functions are added
     * through an IsNullPredicate cast, so IsNotNullPredicate must be a subclass of it.
     */
    @Override
    public Integer visitIsNullPredicate(ControlParser.IsNullPredicateContext ctx) {
        Predicate<String> predicate = null;
        if (ctx.getToken(ControlParser.NOT, 0) == null) {
            predicate = new IsNullPredicate();
        } else {
            predicate = new IsNotNullPredicate();
        }
        this.visit(ctx.getChild(ControlParser.PredicateContext.class, 0));
        while (!getCallStacks().isEmpty()) {
            ((IsNullPredicate) predicate).getPredicate().add(this.execFuncPop());
        }
        this.execPredPush(predicate);
        return DEFAULT_RETURN_CODE;
    }

    @Override
    public Integer visitBetweenPredicate(ControlParser.BetweenPredicateContext ctx) {
        // NotBetweenPredicate is assigned to a BetweenPredicate variable, so it is a subclass and
        // has the same operand, lower and upper lists.
        BetweenPredicate predicate = ctx.NOT() == null ? new BetweenPredicate() : new NotBetweenPredicate();
        // The operand and the two bounds are visited and drained one after another, as in
        // visitBinCompPredicate.
        this.visit(ctx.predicate(0));
        while (!getCallStacks().isEmpty()) {
            predicate.getPredicate().add(this.execFuncPop());
        }
        this.visit(ctx.predicate(1));
        while (!getCallStacks().isEmpty()) {
            predicate.getLowerArgs().add(this.execFuncPop());
        }
        this.visit(ctx.predicate(2));
        while (!getCallStacks().isEmpty()) {
            predicate.getUpperArgs().add(this.execFuncPop());
        }
        this.execPredPush(predicate);
        return DEFAULT_RETURN_CODE;
    }

    /**
     * The comparison operator text, such as >=, is passed unchanged. The left and right operands
     * are drained separately so each side keeps its own chain, outermost first.
     */
    @Override
    public Integer visitBinCompPredicate(ControlParser.BinCompPredicateContext ctx) {
        String oper = ctx.getChild(ControlParser.ComparisonOperatorContext.class, 0).getText();
        BinCompPredicate predicate = new BinCompPredicate(oper);
        this.visit(ctx.left);
        while (!getCallStacks().isEmpty()) {
            predicate.getLeftPred().add(this.execFuncPop());
        }
        this.visit(ctx.right);
        while (!getCallStacks().isEmpty()) {
            predicate.getRightPred().add(this.execFuncPop());
        }
        this.execPredPush(predicate);
        return DEFAULT_RETURN_CODE;
    }

    // exprAtom

    @Override
    public Integer visitExprAtomPredicate(ControlParser.ExprAtomPredicateContext ctx) {
        // Dispatches to whichever atom form is present: a constant, a column name, a function call
        // or a math operation. The inner rule is visited directly, so a constant here goes through
        // visitConstantArg and pushes a ConstantFunction, not the NoneFunction of
        // visitConstantArgExprAtom.
        ControlParser.ConstantArgExprAtomContext ctx0 = ctx.getRuleContext(
                ControlParser.ConstantArgExprAtomContext.class, 0);
        if (ctx0 != null) {
            this.visit(ctx0.getChild(ControlParser.ConstantArgContext.class, 0));
        }
        ControlParser.ColumnNameExprAtomContext ctx1 = ctx.getRuleContext(
                ControlParser.ColumnNameExprAtomContext.class, 0);
        if (ctx1 != null) {
            this.visit(ctx1.getChild(ControlParser.ColumnNameContext.class, 0));
        }
        ControlParser.FunctionCallExprAtomContext ctx2 = ctx.getRuleContext(
                ControlParser.FunctionCallExprAtomContext.class,
                0);
        if (ctx2 != null) {
            this.visit(ctx2.getChild(ControlParser.FunctionCallContext.class, 0));
        }
        ControlParser.MathOperatorExprAtomContext ctx3 = ctx.getRuleContext(
                ControlParser.MathOperatorExprAtomContext.class,
                0);
        if (ctx3 != null) {
            this.visit(ctx3);
        }
        return DEFAULT_RETURN_CODE;
    }

    /**
     * Reached only when this atom rule itself is visited; it pushes a NoneFunction and does not
     * read the constant's value.
     */
    @Override
    public Integer visitConstantArgExprAtom(ControlParser.ConstantArgExprAtomContext ctx) {
        this.execFuncPush(NoneFunction.newInstance());
        return DEFAULT_RETURN_CODE;
    }

    /**
     * Builds an arithmetic node. The children of each operand are visited one by one, which
     * bypasses the operand rule's own visit method, and the call stack is drained after each side
     * so the left and right chains stay apart. For a * 100 the stored operator is *, and the node
     * is then pushed as one function.
     */
    @Override
    public Integer visitMathOperatorExprAtom(ControlParser.MathOperatorExprAtomContext ctx) {
        String operator = ctx.getChild(ControlParser.MathOperatorContext.class, 0).getText();
        MathemFunction math = new MathemFunction(operator);

        int leftChildCount = ctx.left.getChildCount();
        for (int i = 0; i < leftChildCount; i++) {
            this.visit(ctx.left.getChild(i));
        }
        while (!this.getCallStacks().isEmpty()) {
            math.getLeftExpr().add(this.execFuncPop());
        }

        int rightChildCount = ctx.right.getChildCount();
        for (int i = 0; i < rightChildCount; i++) {
            this.visit(ctx.right.getChild(i));
        }
        while (!this.getCallStacks().isEmpty()) {
            math.getRightExpr().add(this.execFuncPop());
        }

        this.execFuncPush(math);
        return DEFAULT_RETURN_CODE;
    }

    // inner

    public void execExprPush(Expression expr) {
        this.getExpressions().push(expr);
    }

    public void execFuncPush(SqlFunction func) {
        this.getCallStacks().push(func);
    }

    private void execPredPush(Predicate<String> predicate) {
        this.getPredicates().push(predicate);
    }

    /**
     * An empty call stack yields a NoneFunction instead of throwing EmptyStackException, so
     * callers always receive a function object; the drain loops here check isEmpty before each
     * pop.
     */
    public SqlFunction execFuncPop() {
        if (this.getCallStacks().isEmpty()) {
            return NoneFunction.newInstance();
        }
        return this.getCallStacks().pop();
    }

    /**
     * Returns null on an empty stack; callers such as visitSearchCaseFunctionCall store that null
     * as it is.
     */
    public Expression execExprPop() {
        if (this.getExpressions().isEmpty()) {
            return null;
        }
        return this.getExpressions().pop();
    }

    /**
     * Returns null when no predicate is on the stack, instead of throwing EmptyStackException.
     */
    public Predicate<String> execPredPop() {
        if (this.getPredicates().isEmpty()) {
            return null;
        }
        return this.getPredicates().pop();
    }

    /**
     * Visits the tree, then takes the predicate on top of the stack, or null when the stack is
     * empty. visitIsExpression relies on the null to detect a bare value.
     */
    public Predicate<String> evalPredPop(ParseTree tree) {
        this.visit(tree);
        if (this.getPredicates().isEmpty()) {
            return null;
        }
        return this.getPredicates().pop();
    }

    /**
     * Visit-and-pop for functions; an empty stack gives a NoneFunction, as in execFuncPop.
     */
    public SqlFunction evalFuncPop(ParseTree tree) {
        this.visit(tree);
        if (this.getCallStacks().isEmpty()) {
            return NoneFunction.newInstance();
        }
        return this.getCallStacks().pop();
    }

    /**
     * Visit-and-pop for expressions; returns null when no expression is on the stack.
     */
    public Expression evalExprPop(ParseTree tree) {
        this.visit(tree);
        if (this.getExpressions().isEmpty()) {
            return null;
        }
        return this.getExpressions().pop();
    }

    /**
     * Whitespace around the value is trimmed before parsing; null and text that BigDecimal cannot
     * parse both give false. For example, " 3 " gives true, "0.0" gives false because its signum
     * is 0, and "1e2" gives true.
     */
    private static boolean isNonZeroNumber(String value) {
        try {
            return value != null && new BigDecimal(value.trim()).signum() != 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Resolves an integer from a constant node: a reference is looked up in the declarations and
     * parsed, and any other text is parsed directly. Quotes are not removed here, so '5' throws
     * NumberFormatException while 5 gives 5.
     */
    public Integer visitInt(ParseTree tree) {
        if (tree.getChild(0) instanceof ControlParser.ConstantRefLiteralContext) {
            return Integer.valueOf(visitConstantRef(tree.getChild(0)));
        }
        String text = tree.getText();
        if (text == null) {
            return null;
        }
        return Integer.valueOf(text);
    }

    /**
     * Same as visitInt but parses a Long, so sequence values beyond the int range, such as
     * 3000000000, are accepted.
     */
    public Long visitLong(ParseTree tree) {
        if (tree.getChild(0) instanceof ControlParser.ConstantRefLiteralContext) {
            return Long.valueOf(visitConstantRef(tree.getChild(0)));
        }
        String text = tree.getText();
        if (text == null) {
            return null;
        }
        return Long.valueOf(text);
    }

    /**
     * Returns constant text: a reference resolves to its declared value, text wrapped in single
     * quotes loses the outer pair, and anything else comes back unchanged. For example, 'abc' and
     * abc both give abc, and characters between the quotes are returned as written, with no
     * unescaping.
     */
    public String visitString(ParseTree tree) {
        if (tree.getChild(0) instanceof ControlParser.ConstantRefLiteralContext) {
            return visitConstantRef(tree.getChild(0));
        }
        String text = tree.getText();
        if (text == null) {
            return text;
        }
        if (text.startsWith("'") && text.endsWith("'")) {
            return text.substring(1, text.length() - 1);
        }
        return text;
    }

    /**
     * 从常量参数列表中寻找常量值
     *
     * @param tree constantRefLiteral 节点对象
     * @return 引用值
     */
    private String visitConstantRef(ParseTree tree) {
        // Child 1 of the reference node is the name. An undeclared name throws SyntaxException
        // naming it, so a reference works only after its declaration has been visited.
        String text = tree.getChild(1).getText();
        if (text == null) {
            throw new SyntaxException("Invalid syntax of constant reference");
        }
        if (!constantDeclarations.containsKey(text)) {
            throw new SyntaxException("'" + text + "' has not been declared");
        }
        return constantDeclarations.get(text);
    }

    /**
     * Looks up the description by the counter's current value, so it points at the field being
     * built only while visitFieldDescription is running.
     */
    public ControlDescription getCurrentControlDescription() {
        int columnId = getColumnIdProducer().get();
        return getControlContext().getControlDescription(columnId);
    }

    /**
     * Returns a cached engine for the language name, creating one through ScriptEngineManager on
     * first request. When no engine matches, getEngineByName returns null; putIfAbsent then stores
     * null, and because a null mapping counts as absent the next call looks the engine up again.
     */
    public ScriptEngine createLangScriptEngine(String language) {
        synchronized (this) {
            ScriptEngine cachedScriptEngine = SCRIPT_ENGINE_CACHE.get(language);
            if (cachedScriptEngine == null) {
                ScriptEngineManager scriptEngineManager = new ScriptEngineManager();
                cachedScriptEngine = scriptEngineManager.getEngineByName(language);
                SCRIPT_ENGINE_CACHE.putIfAbsent(language, cachedScriptEngine);
            }
            return cachedScriptEngine;
        }
    }

    /**
     * Exposes the live map, so changes made through it affect later reference lookups in this
     * parse.
     */
    public Map<String, String> getConstantDeclarations() {
        return this.constantDeclarations;
    }

    public ControlContext getControlContext() {
        return this.controlContext;
    }

    /**
     * Exposes the live counter; changing it moves getCurrentControlDescription to a different
     * field.
     */
    public AtomicInteger getColumnIdProducer() {
        return this.columnIdProducer;
    }

    /**
     * The getters for the three stacks return the live objects, which the visits fill and drain
     * directly through them.
     */
    public Stack<SqlFunction> getCallStacks() {
        return this.callStacks;
    }

    public Stack<Expression> getExpressions() {
        return this.expressions;
    }

    public Stack<Predicate<String>> getPredicates() {
        return this.predicates;
    }

}
