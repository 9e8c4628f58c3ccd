/*
 * Turns a control definition text into a ControlContext that holds, for each field in order, its
 * name, position, mapped index, generated value and a chain of SqlFunction objects built from its
 * function calls. The static doParse methods join a file or stream into one string, run the ANTLR
 * lexer and parser with a syntax error listener, and walk the tree with a fresh visitor. During
 * the walk, function, expression and predicate visitors push onto three shared stacks, and
 * enclosing nodes drain those stacks into their own lists. A column counter links nested visits to
 * the field being built, and declared constants are substituted wherever a constant reference
 * appears.
 */
package com.veldevel.tools.loaddump.function.visitor;

import com.veldevel.tools.loaddump.common.enums.ServerMode;
import com.veldevel.tools.loaddump.control.ControlLexer;
import com.veldevel.tools.loaddump.control.ControlParser;
import com.veldevel.tools.loaddump.control.ControlParserBaseVisitor;
import com.veldevel.tools.loaddump.function.SqlFunction;
import com.veldevel.tools.loaddump.function.advance.SearchCaseFunction;
import com.veldevel.tools.loaddump.function.advance.SimpleCaseFunction;
import com.veldevel.tools.loaddump.function.context.ControlContext;
import com.veldevel.tools.loaddump.function.context.ControlDescription;
import com.veldevel.tools.loaddump.function.crypto.SM3DigestFunction;
import com.veldevel.tools.loaddump.function.crypto.SM4DecryptFunction;
import com.veldevel.tools.loaddump.function.crypto.SM4EncryptFunction;
import com.veldevel.tools.loaddump.function.date.DateAddFunction;
import com.veldevel.tools.loaddump.function.date.DateTruncFunction;
import com.veldevel.tools.loaddump.function.date.DayOfMonthFunction;
import com.veldevel.tools.loaddump.function.date.DayOfWeekFunction;
import com.veldevel.tools.loaddump.function.date.DayOfYearFunction;
import com.veldevel.tools.loaddump.function.date.HourFunction;
import com.veldevel.tools.loaddump.function.date.MinuteFunction;
import com.veldevel.tools.loaddump.function.date.MonthFunction;
import com.veldevel.tools.loaddump.function.date.SysDateFunction;
import com.veldevel.tools.loaddump.function.date.SysTimestampFunction;
import com.veldevel.tools.loaddump.function.date.TimestampAddFunction;
import com.veldevel.tools.loaddump.function.date.TimestampFormatFunction;
import com.veldevel.tools.loaddump.function.date.TimestampTruncFunction;
import com.veldevel.tools.loaddump.function.date.ToTimestampFunction;
import com.veldevel.tools.loaddump.function.date.WeekFunction;
import com.veldevel.tools.loaddump.function.date.YearFunction;
import com.veldevel.tools.loaddump.function.enums.Languages;
import com.veldevel.tools.loaddump.function.expression.Expression;
import com.veldevel.tools.loaddump.function.expression.IsExpression;
import com.veldevel.tools.loaddump.function.expression.IsNotExpression;
import com.veldevel.tools.loaddump.function.expression.LogicalExpression;
import com.veldevel.tools.loaddump.function.expression.NotExpression;
import com.veldevel.tools.loaddump.function.expression.PredicateExpression;
import com.veldevel.tools.loaddump.function.generation.Constant;
import com.veldevel.tools.loaddump.function.generation.sequence.DatabaseSequence;
import com.veldevel.tools.loaddump.function.generation.sequence.MemorySequence;
import com.veldevel.tools.loaddump.function.mask.MaskFirstNFunction;
import com.veldevel.tools.loaddump.function.mask.MaskFunction;
import com.veldevel.tools.loaddump.function.mask.MaskLastNFunction;
import com.veldevel.tools.loaddump.function.mask.MaskShowFirstNFunction;
import com.veldevel.tools.loaddump.function.mask.MaskShowLastNFunction;
import com.veldevel.tools.loaddump.function.none.ConstantFunction;
import com.veldevel.tools.loaddump.function.none.NoneFunction;
import com.veldevel.tools.loaddump.function.number.MathemFunction;
import com.veldevel.tools.loaddump.function.number.NanvlFunction;
import com.veldevel.tools.loaddump.function.number.TruncFunction;
import com.veldevel.tools.loaddump.function.predicate.BinCompPredicate;
import com.veldevel.tools.loaddump.function.predicate.InPredicate;
import com.veldevel.tools.loaddump.function.predicate.IsNotNullPredicate;
import com.veldevel.tools.loaddump.function.predicate.IsNullPredicate;
import com.veldevel.tools.loaddump.function.predicate.NotInPredicate;
import com.veldevel.tools.loaddump.function.string.AsciiFunction;
import com.veldevel.tools.loaddump.function.string.ChrFunction;
import com.veldevel.tools.loaddump.function.string.ConcatFunction;
import com.veldevel.tools.loaddump.function.string.ConvertFunction;
import com.veldevel.tools.loaddump.function.string.HexToRawFunction;
import com.veldevel.tools.loaddump.function.string.LengthFunction;
import com.veldevel.tools.loaddump.function.string.LowerFunction;
import com.veldevel.tools.loaddump.function.string.LpadFunction;
import com.veldevel.tools.loaddump.function.string.LpadbFunction;
import com.veldevel.tools.loaddump.function.string.LtrimFunction;
import com.veldevel.tools.loaddump.function.string.NchrFunction;
import com.veldevel.tools.loaddump.function.string.NvlFunction;
import com.veldevel.tools.loaddump.function.string.RawToHexFunction;
import com.veldevel.tools.loaddump.function.string.ReplaceFunction;
import com.veldevel.tools.loaddump.function.string.ReverseFunction;
import com.veldevel.tools.loaddump.function.string.RpadFunction;
import com.veldevel.tools.loaddump.function.string.RpadbFunction;
import com.veldevel.tools.loaddump.function.string.RtrimFunction;
import com.veldevel.tools.loaddump.function.string.SubstrFunction;
import com.veldevel.tools.loaddump.function.string.TrimFunction;
import com.veldevel.tools.loaddump.function.string.UpperFunction;
import com.veldevel.tools.loaddump.parser.record.pos.Offset;
import com.veldevel.tools.loaddump.utils.DBUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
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
 * Function visitors share one pattern: visit the column argument first, which pushes any nested
 * calls, then push their own function. For upper(trim(x)) the stack ends with TrimFunction below
 * UpperFunction. Nodes made of several parts (concat, replace, case, predicates, math) drain the
 * whole call stack after each part. So each part's entries must be the only ones on the stack when
 * that part starts, or they mix with entries left by earlier visits.
 */
public class DefaultControlParserVisitor extends ControlParserBaseVisitor<Integer> {

    private final static Logger log = LoggerFactory.getLogger(DefaultControlParserVisitor.class);
    /**
     * Every visit method in this class returns this value. doParse ignores what accept returns, so
     * results reach callers only through the ControlContext and the stacks.
     */
    private static final Integer DEFAULT_RETURN_CODE = 0;
    /**
     * Static, so one map is shared by all visitor instances and all parses. It maps a language
     * name to the engine found for it and is filled lazily by createLangScriptEngine.
     */
    private static final Map<String, ScriptEngine> SCRIPT_ENGINE_CACHE = new HashMap<>();
    /**
     * Maps a declared constant name to its literal with the first and last characters removed.
     * visitDeclarationDefine fills it and visitConstantRef reads it, so a reference resolves only
     * if its declaration was visited earlier in the tree.
     */
    private final Map<String, String> constantDeclarations = new HashMap<>();
    private final ControlContext controlContext;
    /**
     * Index of the field description now being filled. visitFieldDescription creates the
     * description under the current value and increments only after the field's children are
     * visited. Ids therefore start at 0, and every nested visit in between reaches the same
     * description through getCurrentControlDescription.
     */
    private final AtomicInteger columnIdProducer;
    /**
     * Holds SqlFunction objects pushed by function and constant visitors until an enclosing node
     * or the field description drains them.
     */
    private final Stack<SqlFunction> callStacks = new Stack<>();
    /**
     * Holds Expression objects pushed by the not, logical, is and predicate expression visitors. A
     * search case pops one per condition, and an enclosing expression drains whatever is left.
     */
    private final Stack<Expression> expressions = new Stack<>();
    /**
     * Holds the single predicate built under an expression node, popped right away by evalPredPop.
     */
    private final Stack<Predicate<String>> predicates = new Stack<>();
    /**
     * Passed to DBUtils.extractObjectName when a field name is read, so name extraction follows
     * the chosen server mode.
     */
    private final ServerMode serverMode;

    /**
     * Only the doParse methods create instances, so each parse starts with empty stacks, an empty
     * context, no declarations and a column counter at 0.
     */
    private DefaultControlParserVisitor(ServerMode serverMode) {
        this.controlContext = new ControlContext();
        this.columnIdProducer = new AtomicInteger(0);
        this.serverMode = serverMode;
    }

    /**
     * Syntax errors go to DefaultSyntaxErrorListener, labelled with fileName, instead of ANTLR's
     * default console listener, which is removed first. The tree is parsed from the controlDefine
     * rule and visited once. The returned context is whatever the visit methods stored in it.
     */
    public static ControlContext doParse(String fileName, String stmt, ServerMode serverMode) {
        ControlLexer lexer = new ControlLexer(CharStreams.fromString(stmt));
        ControlParser parser = new ControlParser(new CommonTokenStream(lexer));
        parser.removeErrorListeners();
        parser.addErrorListener(new DefaultSyntaxErrorListener(fileName));
        ParserRuleContext tree = parser.controlDefine();
        DefaultControlParserVisitor visitor = new DefaultControlParserVisitor(serverMode);
        tree.accept(visitor);
        return visitor.getControlContext();
    }

    /**
     * The file's short name, not its path, labels syntax errors. The try-with-resources block
     * closes the stream even when parsing throws.
     */
    public static ControlContext doParse(File file, ServerMode serverMode) throws Exception {
        try (FileInputStream fis = new FileInputStream(file)) {
            return doParse(file.getName(), fis, serverMode);
        }
    }

    /**
     * Lines are rejoined with a newline after each one, so CRLF input becomes LF-only and the text
     * always ends in a newline. The reader uses the platform default charset because none is
     * given. Closing the BufferedReader also closes the stream that was passed in.
     */
    public static ControlContext doParse(String fileName, InputStream is, ServerMode serverMode) throws Exception {
        try (InputStreamReader isr = new InputStreamReader(is); BufferedReader br = new BufferedReader(isr)) {
            StringBuilder stmt = new StringBuilder();
            String line = null;
            while ((line = br.readLine()) != null) {
                stmt.append(line).append("\n");
            }
            return doParse(fileName, stmt.toString(), serverMode);
        }
    }

    /**
     * Both tokens are checked independently. If both appear, the JAVA check runs second and wins.
     * If neither appears, the context keeps its current language.
     */
    @Override
    public Integer visitLangDefine(ControlParser.LangDefineContext ctx) {
        if (ctx.getToken(ControlParser.SQL, 0) != null) {
            this.getControlContext().setLanguages(Languages.SQL);
        }
        if (ctx.getToken(ControlParser.JAVA, 0) != null) {
            this.getControlContext().setLanguages(Languages.JAVA);
        }
        return DEFAULT_RETURN_CODE;
    }

    /**
     * The MYSQL token clears the oracle flag and the ORACLE token sets it. If both tokens are present,
     * the check for ORACLE runs last and wins.
     */
    @Override
    public Integer visitServerDefine(ControlParser.ServerDefineContext ctx) {
        if (ctx.getToken(ControlParser.MYSQL, 0) != null) {
            this.getControlContext().setOracle(false);
        }

        if (ctx.getToken(ControlParser.ORACLE, 0) != null) {
            this.getControlContext().setOracle(true);
        }
        return DEFAULT_RETURN_CODE;
    }

    /**
     * Child 1 is taken as the name and child 3 as the quoted value, so 'abc' is stored as abc. A
     * later declaration with the same name replaces the earlier one. A value text shorter than two
     * characters makes substring throw.
     */
    @Override
    public Integer visitDeclarationDefine(ControlParser.DeclarationDefineContext ctx) {
        String key = ctx.getChild(1).getText();
        String value = ctx.getChild(3).getText();
        constantDeclarations.put(key, value.substring(1, value.length() - 1));
        return DEFAULT_RETURN_CODE;
    }

    /**
     * Adds nothing to the default child walk. The field descriptions inside are handled by
     * visitFieldDescription.
     */
    @Override
    public Integer visitFieldDefine(ControlParser.FieldDefineContext ctx) {
        return super.visitFieldDefine(ctx);
    }

    /**
     * The description is added to the context before super visits its children, because those
     * children find it through the current column id. The counter advances only after that, so the
     * next field gets the next id.
     */
    @Override
    public Integer visitFieldDescription(ControlParser.FieldDescriptionContext ctx) {
        int columnId = getColumnIdProducer().get();
        String columnName = ctx.getChild(0).getText();
        columnName = DBUtils.extractObjectName(columnName, serverMode);
        getControlContext().add(new ControlDescription(columnId, columnName));
        super.visitFieldDescription(ctx);
        getColumnIdProducer().getAndIncrement();
        return DEFAULT_RETURN_CODE;
    }

    /**
     * Applies to the description now being built. One decimal literal gives a single-value Offset,
     * and two give a two-value Offset. A field named _FILLER in any letter case marks the offset
     * as a filler. Both literals pass through visitInt, so either may be a declared constant
     * reference.
     */
    @Override
    public Integer visitPositionDefine(ControlParser.PositionDefineContext ctx) {
        ControlParser.DecimalLiteralContext arg1 =
                ctx.getChild(ControlParser.DecimalLiteralContext.class, 0);
        ControlParser.DecimalLiteralContext arg2 =
                ctx.getChild(ControlParser.DecimalLiteralContext.class, 1);
        ControlDescription cDesc = getCurrentControlDescription();
        boolean isFiller = "_FILLER".equalsIgnoreCase(cDesc.getColumnName());
        if (arg2 == null) {
            cDesc.setOffset(new Offset(visitInt(arg1), isFiller));
        } else {
            cDesc.setOffset(new Offset(visitInt(arg1), visitInt(arg2), isFiller));
        }
        return DEFAULT_RETURN_CODE;
    }

    /**
     * After the call is visited, the stack is popped until empty, so the outermost call is added
     * first. For upper(trim(x)), UpperFunction is added to the description and then TrimFunction.
     * Each field therefore starts with an empty call stack for the next field.
     */
    @Override
    public Integer visitFunctionDescription(ControlParser.FunctionDescriptionContext ctx) {
        visit(ctx.getRuleContext(ControlParser.FunctionCallContext.class, 0));
        while (!getCallStacks().isEmpty()) {
            getCurrentControlDescription().add(execFuncPop());
        }
        return DEFAULT_RETURN_CODE;
    }

    /**
     * The index is read with visitInt and stored on the current description; a non-numeric text
     * makes Integer.valueOf throw.
     */
    @Override
    public Integer visitMapDefine(ControlParser.MapDefineContext ctx) {
        ControlParser.DecimalLiteralContext mappedIndex =
                ctx.getChild(ControlParser.DecimalLiteralContext.class, 0);
        getCurrentControlDescription().setMappedIndex(visitInt(mappedIndex));
        return DEFAULT_RETURN_CODE;
    }

    /**
     * The labelled initial value is required. The increment label is null when omitted, and then
     * the one-argument MemorySequence constructor is used. Both pass through visitLong, so a
     * constant reference works and a quoted value throws NumberFormatException.
     */
    @Override
    public Integer visitSequenceDefine(ControlParser.SequenceDefineContext ctx) {
        MemorySequence memorySequence;
        if (ctx.incr == null) {
            memorySequence = new MemorySequence(visitLong(ctx.initial));
        } else {
            memorySequence = new MemorySequence(visitLong(ctx.initial), visitLong(ctx.incr));
        }
        getCurrentControlDescription().setGeneratedDefine(memorySequence);
        return DEFAULT_RETURN_CODE;
    }

    /**
     * visitString strips surrounding single quotes from the name or resolves a constant reference
     * before the DatabaseSequence is created.
     */
    @Override
    public Integer visitDbSequenceDefine(ControlParser.DbSequenceDefineContext ctx) {
        DatabaseSequence dbSequence = new DatabaseSequence(visitString(ctx.name));
        getCurrentControlDescription().setGeneratedDefine(dbSequence);
        return DEFAULT_RETURN_CODE;
    }

    /**
     * Takes no argument, so only the NoneFunction ends up on the stack for this call.
     */
    @Override
    public Integer visitNoneFunction(ControlParser.NoneFunctionContext ctx) {
        this.execFuncPush(NoneFunction.newInstance());
        log.debug("visitNoneFunction => none");
        return DEFAULT_RETURN_CODE;
    }


    @Override
    public Integer visitTrimFunction(ControlParser.TrimFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 =
                ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        // Visiting the argument first places any nested calls below the TrimFunction. The argument
        // text itself is used only in the debug log.
        visit(arg0);
        this.execFuncPush(TrimFunction.newInstance());
        log.debug("visitTrimFunction => trim({})", arg0.getText());
        return DEFAULT_RETURN_CODE;
    }

    @Override
    public Integer visitAsciiFunction(ControlParser.AsciiFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 =
                ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        // The same visit-then-push order as trim. ascii(lower(x)) leaves LowerFunction below
        // AsciiFunction.
        visit(arg0);
        this.execFuncPush(AsciiFunction.newInstance());
        log.debug("visitAsciiFunction => ascii({})", arg0.getText());
        return DEFAULT_RETURN_CODE;
    }

    @Override
    public Integer visitChrFunction(ControlParser.ChrFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 =
                ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        this.execFuncPush(ChrFunction.newInstance());
        log.debug("visitChrFunction => chr({})", arg0.getText());
        return DEFAULT_RETURN_CODE;
    }

    @Override
    public Integer visitNchrFunction(ControlParser.NchrFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 =
                ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        // The same single-argument pattern applies here and to chr, rawtohex, hextoraw, lower and
        // upper: one argument visited, then a shared newInstance() result pushed.
        visit(arg0);
        this.execFuncPush(NchrFunction.newInstance());
        log.debug("visitNchrFunction => nchr({})", arg0.getText());
        return DEFAULT_RETURN_CODE;
    }

    @Override
    public Integer visitRawToHexFunction(ControlParser.RawToHexFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 =
                ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        this.execFuncPush(RawToHexFunction.newInstance());
        log.debug("visitRawToHexFunction => rawtohex({})", arg0.getText());
        return DEFAULT_RETURN_CODE;
    }

    @Override
    public Integer visitHexToRawFunction(ControlParser.HexToRawFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 =
                ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        this.execFuncPush(HexToRawFunction.newInstance());
        log.debug("visitHexToRawFunction => hextoraw({})", arg0.getText());
        return DEFAULT_RETURN_CODE;
    }

    @Override
    public Integer visitLowerFunction(ControlParser.LowerFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 =
                ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        this.execFuncPush(LowerFunction.newInstance());
        log.debug("visitLowerFunction => lower({})", arg0.getText());
        return DEFAULT_RETURN_CODE;
    }

    @Override
    public Integer visitUpperFunction(ControlParser.UpperFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 =
                ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        this.execFuncPush(UpperFunction.newInstance());
        log.debug("visitUpperFunction => upper({})", arg0.getText());
        return DEFAULT_RETURN_CODE;
    }

    @Override
    public Integer visitLtrimFunction(ControlParser.LtrimFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 =
                ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        ControlParser.ConstantArgContext arg1 =
                ctx.getChild(ControlParser.ConstantArgContext.class, 0);
        // Without a constant, the no-argument LtrimFunction is built. With one, visitString
        // unquotes the literal or resolves a constant reference before it is passed in.
        if (arg1 == null) {
            this.execFuncPush(new LtrimFunction());
            log.debug("visitLtrimFunction => ltrim({})", arg0.getText());
        } else {
            this.execFuncPush(new LtrimFunction(visitString(arg1)));
            log.debug("visitLtrimFunction => ltrim({},{})", arg0.getText(), arg1.getText());
        }
        return DEFAULT_RETURN_CODE;
    }

    @Override
    public Integer visitRtrimFunction(ControlParser.RtrimFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 =
                ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        ControlParser.ConstantArgContext arg1 =
                ctx.getChild(ControlParser.ConstantArgContext.class, 0);
        // The same optional constant rule as ltrim, applied to RtrimFunction.
        if (arg1 == null) {
            this.execFuncPush(new RtrimFunction());
            log.debug("visitRtrimFunction => rtrim({})", arg0.getText());
        } else {
            this.execFuncPush(new RtrimFunction(visitString(arg1)));
            log.debug("visitRtrimFunction => rtrim({},{})", arg0.getText(), arg1.getText());
        }
        return DEFAULT_RETURN_CODE;
    }

    @Override
    public Integer visitLengthFunction(ControlParser.LengthFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 =
                ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        // The oracle flag is read when this call is visited. A server definition therefore affects
        // only length calls visited after it.
        LengthFunction lengthFunction = new LengthFunction(getControlContext().isOracle());
        this.execFuncPush(lengthFunction);
        log.debug("visitLengthFunction => length({})", arg0.getText());
        return DEFAULT_RETURN_CODE;
    }

    @Override
    public Integer visitConstantFunction(ControlParser.ConstantFunctionContext ctx) {
        ControlParser.ConstantArgContext arg0 =
                ctx.getChild(ControlParser.ConstantArgContext.class, 0);
        // The constant is both pushed as a function and recorded as the field's generated value. A
        // second constant call in the same field replaces the generated value. visitString runs
        // twice on the same node and gives the same text both times.
        this.execFuncPush(new ConstantFunction(visitString(arg0)));
        getCurrentControlDescription().setGeneratedDefine(new Constant(visitString(arg0)));
        log.debug("visitConstantFunction => constant({})", arg0.getText());
        return DEFAULT_RETURN_CODE;
    }

    @Override
    public Integer visitSysDateFunction(ControlParser.SysDateFunctionContext ctx) {
        // No argument is visited, so a sysdate call adds exactly one function to the stack.
        this.execFuncPush(SysDateFunction.newInstance());
        log.debug("visitSysDateFunction => systdate");
        return DEFAULT_RETURN_CODE;
    }

    @Override
    public Integer visitSysTmFunction(ControlParser.SysTmFunctionContext ctx) {
        // Like sysdate, takes no argument and pushes one shared instance.
        this.execFuncPush(SysTimestampFunction.newInstance());
        log.debug("visitSysTmFunction => systimestamp");
        return DEFAULT_RETURN_CODE;
    }

    /**
     * A NULL_LITERAL token in the second argument gives a null replacement value. Otherwise the
     * constant's unquoted text is used. The second argument must be present, or getToken throws a
     * NullPointerException.
     */
    @Override
    public Integer visitNvlFunction(ControlParser.NvlFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 =
                ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        ControlParser.ConstantArgContext arg1 =
                ctx.getChild(ControlParser.ConstantArgContext.class, 0);
        if (arg1.getToken(ControlParser.NULL_LITERAL, 0) != null) {
            this.execFuncPush(new NvlFunction(null));
        } else {
            this.execFuncPush(new NvlFunction(visitString(arg1)));
        }
        log.debug("visitNvlFunction => nvl({},{})", arg0.getText(), arg1.getText());
        return DEFAULT_RETURN_CODE;
    }

    @Override
    public Integer visitNanvlFunction(ControlParser.NanvlFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 =
                ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        ControlParser.ConstantArgContext arg1 =
                ctx.getChild(ControlParser.ConstantArgContext.class, 0);
        // A non-null constant is unquoted, or resolved from a declaration, through visitString
        // before it reaches NanvlFunction.
        if (arg1.getToken(ControlParser.NULL_LITERAL, 0) != null) {
            this.execFuncPush(new NanvlFunction(null));
        } else {
            this.execFuncPush(new NanvlFunction(visitString(arg1)));
        }
        log.debug("visitNanvlFunction => nanvl({},{})", arg0.getText(), arg1.getText());
        return DEFAULT_RETURN_CODE;
    }

    @Override
    public Integer visitTruncFunction(ControlParser.TruncFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 =
                ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        ControlParser.ConstantArgContext arg1 =
                ctx.getChild(ControlParser.ConstantArgContext.class, 0);
        // With no constant, the number of digits defaults to 0. The constant goes through
        // visitInt, which does not strip quotes: 2 gives 2 digits and '2' throws
        // NumberFormatException.
        if (arg1 == null) {
            log.debug("visitTruncFunction => trunc({})", arg0.getText());
            this.execFuncPush(new TruncFunction(0));
        } else {
            int decimal = visitInt(arg1);
            log.debug("visitTruncFunction => trunc({}, {})", arg0.getText(), decimal);
            this.execFuncPush(new TruncFunction(decimal));
        }
        return DEFAULT_RETURN_CODE;
    }

    @Override
    public Integer visitToTmsFunction(ControlParser.ToTmsFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 =
                ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        // The first constant is required. The second, when present, selects the two-string
        // ToTimestampFunction constructor.
        ControlParser.ConstantArgContext arg1 =
                ctx.getChild(ControlParser.ConstantArgContext.class, 0);
        ControlParser.ConstantArgContext arg2 =
                ctx.getChild(ControlParser.ConstantArgContext.class, 1);
        if (arg2 == null) {
            this.execFuncPush(new ToTimestampFunction(visitString(arg1)));
            log.debug("visitToTmsFunction => to_timestamp({},{})", arg0.getText(), arg1.getText());
        } else {
            this.execFuncPush(new ToTimestampFunction(visitString(arg1), visitString(arg2)));
            log.debug("visitToTmsFunction => to_timestamp({},{},{})", arg0.getText(), arg1.getText(), arg2.getText());
        }
        return DEFAULT_RETURN_CODE;
    }

    @Override
    public Integer visitDateAddFunction(ControlParser.DateAddFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 =
                ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        ControlParser.ConstantArgContext arg1 =
                ctx.getChild(ControlParser.ConstantArgContext.class, 0);
        ControlParser.ConstantArgContext arg2 =
                ctx.getChild(ControlParser.ConstantArgContext.class, 1);
        ControlParser.ConstantArgContext arg3 =
                ctx.getChild(ControlParser.ConstantArgContext.class, 2);
        // The amount is unquoted by visitString before parseInt, so both 3 and '3' give 3. This is
        // more lenient than visitInt. The third constant is optional and passed as null when
        // absent.
        this.execFuncPush(new DateAddFunction(Integer.parseInt(visitString(arg1)), visitString(arg2),
                arg3 == null ? null : visitString(arg3)));
        log.debug("visitDateAddFunction => date_add({},{})", arg0.getText(), arg1.getText());
        return DEFAULT_RETURN_CODE;
    }

    @Override
    public Integer visitTimestampAddFunction(ControlParser.TimestampAddFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 =
                ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        ControlParser.ConstantArgContext arg1 =
                ctx.getChild(ControlParser.ConstantArgContext.class, 0);
        ControlParser.ConstantArgContext arg2 =
                ctx.getChild(ControlParser.ConstantArgContext.class, 1);
        ControlParser.ConstantArgContext arg3 =
                ctx.getChild(ControlParser.ConstantArgContext.class, 2);
        // The same argument handling as date_add: a parsed amount, a required second string and an
        // optional third string that may be null.
        this.execFuncPush(new TimestampAddFunction(Integer.parseInt(visitString(arg1)), visitString(arg2),
                arg3 == null ? null : visitString(arg3)));
        log.debug("visitTimestampAddFunction => timestamp_add({},{})", arg0.getText(), arg1.getText());
        return DEFAULT_RETURN_CODE;
    }

    @Override
    public Integer visitDateTruncFunction(ControlParser.DateTruncFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 =
                ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        ControlParser.ConstantArgContext arg1 =
                ctx.getChild(ControlParser.ConstantArgContext.class, 0);
        ControlParser.ConstantArgContext arg2 =
                ctx.getChild(ControlParser.ConstantArgContext.class, 1);
        // The first constant is required. The second is optional and passed as null when absent.
        this.execFuncPush(new DateTruncFunction(visitString(arg1), (arg2 == null) ? null : visitString(arg2)));
        log.debug("visitDateTruncFunction => date_trunc({},{})", arg0.getText(), arg1.getText());
        return DEFAULT_RETURN_CODE;
    }

    @Override
    public Integer visitTimestampTruncFunction(ControlParser.TimestampTruncFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 =
                ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        ControlParser.ConstantArgContext arg1 =
                ctx.getChild(ControlParser.ConstantArgContext.class, 0);
        ControlParser.ConstantArgContext arg2 =
                ctx.getChild(ControlParser.ConstantArgContext.class, 1);
        this.execFuncPush(new TimestampTruncFunction(visitString(arg1), (arg2 == null) ? null : visitString(arg2)));
        log.debug("visitTimestampFunction => timestamp_trunc({},{})", arg0.getText(), arg1.getText());
        return DEFAULT_RETURN_CODE;
    }

    @Override
    public Integer visitYearFunction(ControlParser.YearFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 =
                ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        // Reads the constant at index 1, the second constant child, and passes null when fewer
        // than two constants are present. The month, hour, minute, week and day-of visitors below
        // read the same index the same way.
        ControlParser.ConstantArgContext arg1 =
                ctx.getChild(ControlParser.ConstantArgContext.class, 1);
        this.execFuncPush(new YearFunction((arg1 == null) ? null : visitString(arg1)));
        log.debug("visitYearFunction => year({})", arg0.getText());
        return DEFAULT_RETURN_CODE;
    }

    @Override
    public Integer visitMonthFunction(ControlParser.MonthFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 =
                ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        ControlParser.ConstantArgContext arg1 =
                ctx.getChild(ControlParser.ConstantArgContext.class, 1);
        this.execFuncPush(new MonthFunction((arg1 == null) ? null : visitString(arg1)));
        log.debug("visitMonthFunction => month({})", arg0.getText());
        return DEFAULT_RETURN_CODE;
    }

    @Override
    public Integer visitHourFunction(ControlParser.HourFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 =
                ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        ControlParser.ConstantArgContext arg1 =
                ctx.getChild(ControlParser.ConstantArgContext.class, 1);
        this.execFuncPush(new HourFunction((arg1 == null) ? null : visitString(arg1)));
        log.debug("visitHourFunction => hour({})", arg0.getText());
        return DEFAULT_RETURN_CODE;
    }

    @Override
    public Integer visitMinuteFunction(ControlParser.MinuteFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 =
                ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        ControlParser.ConstantArgContext arg1 =
                ctx.getChild(ControlParser.ConstantArgContext.class, 1);
        this.execFuncPush(new MinuteFunction((arg1 == null) ? null : visitString(arg1)));
        log.debug("visitMinuteFunction => minute({})", arg0.getText());
        return DEFAULT_RETURN_CODE;
    }

    @Override
    public Integer visitWeekFunction(ControlParser.WeekFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 =
                ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        ControlParser.ConstantArgContext arg1 =
                ctx.getChild(ControlParser.ConstantArgContext.class, 1);
        this.execFuncPush(new WeekFunction((arg1 == null) ? null : visitString(arg1)));
        log.debug("visitWeekFunction => week({})", arg0.getText());
        return DEFAULT_RETURN_CODE;
    }

    @Override
    public Integer visitDayOfMonthFunction(ControlParser.DayOfMonthFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 =
                ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        ControlParser.ConstantArgContext arg1 =
                ctx.getChild(ControlParser.ConstantArgContext.class, 1);
        this.execFuncPush(new DayOfMonthFunction((arg1 == null) ? null : visitString(arg1)));
        log.debug("visitDayOfMonthFunction => day_of_month({})", arg0.getText());
        return DEFAULT_RETURN_CODE;
    }

    @Override
    public Integer visitDayOfYearFunction(ControlParser.DayOfYearFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 =
                ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        ControlParser.ConstantArgContext arg1 =
                ctx.getChild(ControlParser.ConstantArgContext.class, 1);
        this.execFuncPush(new DayOfYearFunction((arg1 == null) ? null : visitString(arg1)));
        log.debug("visitDayOfYearFunction => day_of_year({})", arg0.getText());
        return DEFAULT_RETURN_CODE;
    }

    @Override
    public Integer visitDayOfWeekFunction(ControlParser.DayOfWeekFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 =
                ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        ControlParser.ConstantArgContext arg1 =
                ctx.getChild(ControlParser.ConstantArgContext.class, 1);
        this.execFuncPush(new DayOfWeekFunction((arg1 == null) ? null : visitString(arg1)));
        log.debug("visitDayOfWeekFunction => day_of_week({})", arg0.getText());
        return DEFAULT_RETURN_CODE;
    }

    @Override
    public Integer visitLpadFunction(ControlParser.LpadFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 =
                ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        ControlParser.ConstantArgContext arg1 =
                ctx.getChild(ControlParser.ConstantArgContext.class, 0);
        ControlParser.ConstantArgContext arg2 =
                ctx.getChild(ControlParser.ConstantArgContext.class, 1);
        // The length comes from visitInt, so it must be an unquoted number or a constant
        // reference. The pad text is optional and chooses the two-argument constructor.
        if (arg2 == null) {
            this.execFuncPush(new LpadFunction(visitInt(arg1)));
            log.debug("visitLpadFunction => lpad({},{})", arg0.getText(), arg1.getText());
        } else {
            this.execFuncPush(new LpadFunction(visitInt(arg1), visitString(arg2)));
            log.debug("visitLpadFunction => lpad({},{},{})", arg0.getText(), arg1.getText(), arg2.getText());
        }
        return DEFAULT_RETURN_CODE;
    }

    @Override
    public Integer visitRpadFunction(ControlParser.RpadFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 =
                ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        ControlParser.ConstantArgContext arg1 =
                ctx.getChild(ControlParser.ConstantArgContext.class, 0);
        ControlParser.ConstantArgContext arg2 =
                ctx.getChild(ControlParser.ConstantArgContext.class, 1);
        if (arg2 == null) {
            this.execFuncPush(new RpadFunction(visitInt(arg1)));
            log.debug("visitRpadFunction => rpad({},{})", arg0.getText(), arg1.getText());
        } else {
            this.execFuncPush(new RpadFunction(visitInt(arg1), visitString(arg2)));
            log.debug("visitRpadFunction => rpad({},{},{})", arg0.getText(), arg1.getText(), arg2.getText());
        }
        return DEFAULT_RETURN_CODE;
    }

    @Override
    public Integer visitConcatFunction(ControlParser.ConcatFunctionContext ctx) {
        // Each argument is visited and then the whole stack is drained into its own list, first
        // func1 and then func2. Each list is in pop order. For concat(upper(a), b), func1 receives
        // UpperFunction and whatever a pushed, and func2 receives only b's entries. Only the
        // finished ConcatFunction stays on the stack.
        ConcatFunction concat = new ConcatFunction();
        ControlParser.FunctionArgContext arg0 =
                ctx.getRuleContext(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        while (!getCallStacks().isEmpty()) {
            concat.getFunc1().add(execFuncPop());
        }
        ControlParser.FunctionArgContext arg1 =
                ctx.getRuleContext(ControlParser.FunctionArgContext.class, 1);
        visit(arg1);
        while (!getCallStacks().isEmpty()) {
            concat.getFunc2().add(execFuncPop());
        }
        this.execFuncPush(concat);
        log.debug("visitConcatFunction => concat({},{})", arg0.getText(), arg1.getText());
        return DEFAULT_RETURN_CODE;
    }

    @Override
    public Integer visitLpadbFunction(ControlParser.LpadbFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 =
                ctx.getRuleContext(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        ControlParser.ConstantArgContext arg1 =
                ctx.getRuleContext(ControlParser.ConstantArgContext.class, 0);
        ControlParser.ConstantArgContext arg2 =
                ctx.getRuleContext(ControlParser.ConstantArgContext.class, 1);

        // The same one-or-two argument choice as lpad. A length that is not an integer makes
        // visitInt throw.
        if (arg2 == null) {
            this.execFuncPush(new LpadbFunction(visitInt(arg1)));
            log.debug("visitLpadbFunction => lpadb({},{})", arg0.getText(), arg1.getText());
        } else {
            this.execFuncPush(new LpadbFunction(visitInt(arg1), visitString(arg2)));
            log.debug("visitLpadbFunction => lpadb({},{},{})", arg0.getText(), arg1.getText(), arg2.getText());
        }
        return DEFAULT_RETURN_CODE;
    }

    @Override
    public Integer visitRpadbFunction(ControlParser.RpadbFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 =
                ctx.getRuleContext(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        ControlParser.ConstantArgContext arg1 =
                ctx.getRuleContext(ControlParser.ConstantArgContext.class, 0);
        ControlParser.ConstantArgContext arg2 =
                ctx.getRuleContext(ControlParser.ConstantArgContext.class, 1);


        // Mirrors lpadb for RpadbFunction: an integer length and an optional pad string.
        if (arg2 == null) {
            this.execFuncPush(new RpadbFunction(visitInt(arg1)));
            log.debug("visitRpadbFunction => rpadb({},{})", arg0.getText(), arg1.getText());
        } else {
            this.execFuncPush(new RpadbFunction(visitInt(arg1), visitString(arg2)));
            log.debug("visitRpadbFunction => rpadb({},{},{})", arg0.getText(), arg1.getText(), arg2.getText());
        }
        return DEFAULT_RETURN_CODE;
    }

    @Override
    public Integer visitConvertFunction(ControlParser.ConvertFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 =
                ctx.getRuleContext(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        ControlParser.ConstantArgContext arg1 =
                ctx.getRuleContext(ControlParser.ConstantArgContext.class, 0);
        ControlParser.ConstantArgContext arg2 =
                ctx.getRuleContext(ControlParser.ConstantArgContext.class, 1);

        // One or two string constants pick the constructor. Both are unquoted or resolved from
        // declarations first.
        if (arg2 == null) {
            this.execFuncPush(new ConvertFunction(visitString(arg1)));
            log.debug("visitConvertFunction => convert({},{})", arg0.getText(), arg1.getText());
        } else {
            this.execFuncPush(new ConvertFunction(visitString(arg1), visitString(arg2)));
            log.debug("visitConvertFunction => convert({},{},{})", arg0.getText(), arg1.getText(), arg2.getText());
        }
        return DEFAULT_RETURN_CODE;
    }

    @Override
    public Integer visitTmsfmtFunction(ControlParser.TmsfmtFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 =
                ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        ControlParser.ConstantArgContext arg1 =
                ctx.getChild(ControlParser.ConstantArgContext.class, 0);
        ControlParser.ConstantArgContext arg2 =
                ctx.getChild(ControlParser.ConstantArgContext.class, 1);
        ControlParser.ConstantArgContext arg3 =
                ctx.getChild(ControlParser.ConstantArgContext.class, 2);
        // The first two constants are required strings. A third, when present, selects the
        // three-string TimestampFormatFunction constructor.
        if (arg3 == null) {
            this.execFuncPush(new TimestampFormatFunction(visitString(arg1), visitString(arg2)));
            log.debug("visitTmsfmtFunction => tmsfmt({},{},{})", arg0.getText(), arg1.getText(), arg2.getText());
        } else {
            this.execFuncPush(new TimestampFormatFunction(visitString(arg1), visitString(arg2), visitString(arg3)));
            log.debug("visitTmsfmtFunction => tmsfmt({},{},{},{})", arg0.getText(), arg1.getText(), arg2.getText(),
                    arg3.getText());
        }
        return DEFAULT_RETURN_CODE;
    }

    @Override
    public Integer visitReplaceFunction(ControlParser.ReplaceFunctionContext ctx) {
        // The source argument's functions are drained into the origin list and the search
        // argument's into the search list, so neither stays on the shared stack. With no third
        // argument, setReplacement is never called, and the replacement stays at whatever
        // ReplaceFunction starts with.
        ReplaceFunction replaceFunc = new ReplaceFunction();
        ControlParser.FunctionArgContext arg0 =
                ctx.getRuleContext(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        while (!getCallStacks().isEmpty()) {
            replaceFunc.getOriginFunc().add(execFuncPop());
        }
        ControlParser.FunctionArgContext arg1 =
                ctx.getRuleContext(ControlParser.FunctionArgContext.class, 1);
        visit(arg1);
        while (!getCallStacks().isEmpty()) {
            replaceFunc.getSearchFunc().add(execFuncPop());
        }
        ControlParser.ConstantArgContext arg2 =
                ctx.getChild(ControlParser.ConstantArgContext.class, 0);
        if (arg2 == null) {
            this.execFuncPush(replaceFunc);
            log.debug("visitReplaceFunction => replace({},{})", arg0.getText(), arg1.getText());
        } else {
            // When the third argument carries a NULL_LITERAL token, the replacement is set to null
            // instead of being taken from the argument text.
            String replacement = (arg2.getToken(ControlParser.NULL_LITERAL, 0) == null) ? visitString(arg2) : null;
            replaceFunc.setReplacement(replacement);
            this.execFuncPush(replaceFunc);
            log.debug("visitReplaceFunction => replace({},{},{})", arg0.getText(), arg1.getText(), arg2.getText());
        }
        return DEFAULT_RETURN_CODE;
    }

    @Override
    public Integer visitReverseFunction(ControlParser.ReverseFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 =
                ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        this.execFuncPush(ReverseFunction.newInstance());
        log.debug("visitReverseFunction => reverse({})", arg0.getText());
        return DEFAULT_RETURN_CODE;
    }

    @Override
    public Integer visitSubstrFunction(ControlParser.SubstrFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 =
                ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        ControlParser.ConstantArgContext arg1 =
                ctx.getChild(ControlParser.ConstantArgContext.class, 0);
        // A MINUS token in the node flips the sign of the start position. A start of 3 with that
        // token becomes -3.
        int minus = (ctx.getToken(ControlParser.MINUS, 0) == null) ? 1 : -1;
        int startPosition = visitInt(arg1) * minus;
        ControlParser.ConstantArgContext arg2 =
                ctx.getChild(ControlParser.ConstantArgContext.class, 1);
        // The second constant is optional and read with visitInt. Only the start position is
        // sign-adjusted.
        if (arg2 == null) {
            this.execFuncPush(new SubstrFunction(startPosition));
            log.debug("visitSubstrFunction => substr({},{})", arg0.getText(), arg1.getText());
        } else {
            this.execFuncPush(new SubstrFunction(startPosition, visitInt(arg2)));
            log.debug("visitSubstrFunction => substr({},{},{})", arg0.getText(), arg1.getText(), arg2.getText());
        }
        return DEFAULT_RETURN_CODE;
    }

    /**
     * Builds the same SubstrFunction as substr, with the same MINUS sign rule and optional second
     * integer. Only the log text differs.
     */
    @Override
    public Integer visitSubstringFunction(ControlParser.SubstringFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 =
                ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        ControlParser.ConstantArgContext arg1 =
                ctx.getChild(ControlParser.ConstantArgContext.class, 0);
        int minus = (ctx.getToken(ControlParser.MINUS, 0) == null) ? 1 : -1;
        int startPosition = visitInt(arg1) * minus;
        ControlParser.ConstantArgContext arg2 =
                ctx.getChild(ControlParser.ConstantArgContext.class, 1);
        if (arg2 == null) {
            this.execFuncPush(new SubstrFunction(startPosition));
            log.debug("visitSubstringFunction => substring({},{})", arg0.getText(), arg1.getText());
        } else {
            this.execFuncPush(new SubstrFunction(startPosition, visitInt(arg2)));
            log.debug("visitSubstringFunction => substring({},{},{})", arg0.getText(), arg1.getText(), arg2.getText());
        }
        return DEFAULT_RETURN_CODE;
    }

    @Override
    public Integer visitMaskFunction(ControlParser.MaskFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 =
                ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        ControlParser.ConstantArgContext arg1 =
                ctx.getChild(ControlParser.ConstantArgContext.class, 0);
        ControlParser.ConstantArgContext arg2 =
                ctx.getChild(ControlParser.ConstantArgContext.class, 1);
        ControlParser.ConstantArgContext arg3 =
                ctx.getChild(ControlParser.ConstantArgContext.class, 2);
        // The number of constants present, from zero to three, chooses the constructor. All are
        // passed as strings.
        if (arg1 == null) {
            this.execFuncPush(new MaskFunction());
            log.debug("visitMaskFunction => mask({})", arg0.getText());
        } else if (arg2 == null) {
            this.execFuncPush(new MaskFunction(visitString(arg1)));
            log.debug("visitMaskFunction => mask({},{})", arg0.getText(), arg1.getText());
        } else if (arg3 == null) {
            this.execFuncPush(new MaskFunction(visitString(arg1), visitString(arg2)));
            log.debug("visitMaskFunction => mask({},{},{})", arg0.getText(), arg1.getText(), arg2.getText());
        } else {
            this.execFuncPush(new MaskFunction(visitString(arg1), visitString(arg2), visitString(arg3)));
            log.debug("visitMaskFunction => mask({},{},{},{})", arg0.getText(), arg1.getText(), arg2.getText(), arg3.getText());
        }
        return DEFAULT_RETURN_CODE;
    }

    @Override
    public Integer visitMaskFirstNFunction(ControlParser.MaskFirstNFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 =
                ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        ControlParser.ConstantArgContext arg1 =
                ctx.getChild(ControlParser.ConstantArgContext.class, 0);
        ControlParser.ConstantArgContext arg2 =
                ctx.getChild(ControlParser.ConstantArgContext.class, 1);
        ControlParser.ConstantArgContext arg3 =
                ctx.getChild(ControlParser.ConstantArgContext.class, 2);
        ControlParser.ConstantArgContext arg4 =
                ctx.getChild(ControlParser.ConstantArgContext.class, 3);
        // Up to four constants are accepted. The first three are passed as strings, and the fourth
        // is read with visitInt, so it must be an integer or a constant reference.
        if (arg1 == null) {
            this.execFuncPush(new MaskFirstNFunction());
            log.debug("visitMaskFirstNFunction => mask({})", arg0.getText());
        } else if (arg2 == null) {
            this.execFuncPush(new MaskFirstNFunction(visitString(arg1)));
            log.debug("visitMaskFirstNFunction => mask({},{})", arg0.getText(), arg1.getText());
        } else if (arg3 == null) {
            this.execFuncPush(new MaskFirstNFunction(visitString(arg1), visitString(arg2)));
            log.debug("visitMaskFirstNFunction => mask({},{},{})", arg0.getText(), arg1.getText(), arg2.getText());
        } else if (arg4 == null) {
            this.execFuncPush(new MaskFirstNFunction(visitString(arg1), visitString(arg2), visitString(arg3)));
            log.debug("visitMaskFirstNFunction => mask({},{},{},{})", arg0.getText(), arg1.getText(), arg2.getText(), arg3.getText());
        } else {
            this.execFuncPush(new MaskFirstNFunction(visitString(arg1), visitString(arg2), visitString(arg3), visitInt(arg4)));
            log.debug("visitMaskFirstNFunction => mask({},{},{},{},{})", arg0.getText(), arg1.getText(), arg2.getText(), arg3.getText(), arg4.getText());
        }
        return DEFAULT_RETURN_CODE;
    }

    @Override
    public Integer visitMaskLastNFunction(ControlParser.MaskLastNFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 =
                ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        ControlParser.ConstantArgContext arg1 =
                ctx.getChild(ControlParser.ConstantArgContext.class, 0);
        ControlParser.ConstantArgContext arg2 =
                ctx.getChild(ControlParser.ConstantArgContext.class, 1);
        ControlParser.ConstantArgContext arg3 =
                ctx.getChild(ControlParser.ConstantArgContext.class, 2);
        ControlParser.ConstantArgContext arg4 =
                ctx.getChild(ControlParser.ConstantArgContext.class, 3);
        // The same zero-to-four constant ladder as the first-N mask, building MaskLastNFunction.
        if (arg1 == null) {
            this.execFuncPush(new MaskLastNFunction());
            log.debug("visitMaskLastNFunction => mask({})", arg0.getText());
        } else if (arg2 == null) {
            this.execFuncPush(new MaskLastNFunction(visitString(arg1)));
            log.debug("visitMaskLastNFunction => mask({},{})", arg0.getText(), arg1.getText());
        } else if (arg3 == null) {
            this.execFuncPush(new MaskLastNFunction(visitString(arg1), visitString(arg2)));
            log.debug("visitMaskLastNFunction => mask({},{},{})", arg0.getText(), arg1.getText(), arg2.getText());
        } else if (arg4 == null) {
            this.execFuncPush(new MaskLastNFunction(visitString(arg1), visitString(arg2), visitString(arg3)));
            log.debug("visitMaskLastNFunction => mask({},{},{},{})", arg0.getText(), arg1.getText(), arg2.getText(), arg3.getText());
        } else {
            this.execFuncPush(new MaskLastNFunction(visitString(arg1), visitString(arg2), visitString(arg3), visitInt(arg4)));
            log.debug("visitMaskLastNFunction => mask({},{},{},{},{})", arg0.getText(), arg1.getText(), arg2.getText(), arg3.getText(), arg4.getText());
        }
        return DEFAULT_RETURN_CODE;
    }

    @Override
    public Integer visitMaskShowFirstNFunction(ControlParser.MaskShowFirstNFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 =
                ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        ControlParser.ConstantArgContext arg1 =
                ctx.getChild(ControlParser.ConstantArgContext.class, 0);
        ControlParser.ConstantArgContext arg2 =
                ctx.getChild(ControlParser.ConstantArgContext.class, 1);
        ControlParser.ConstantArgContext arg3 =
                ctx.getChild(ControlParser.ConstantArgContext.class, 2);
        ControlParser.ConstantArgContext arg4 =
                ctx.getChild(ControlParser.ConstantArgContext.class, 3);
        // The same constant ladder again, building MaskShowFirstNFunction.
        if (arg1 == null) {
            this.execFuncPush(new MaskShowFirstNFunction());
            log.debug("visitMaskShowFirstNFunction => mask({})", arg0.getText());
        } else if (arg2 == null) {
            this.execFuncPush(new MaskShowFirstNFunction(visitString(arg1)));
            log.debug("visitMaskShowFirstNFunction => mask({},{})", arg0.getText(), arg1.getText());
        } else if (arg3 == null) {
            this.execFuncPush(new MaskShowFirstNFunction(visitString(arg1), visitString(arg2)));
            log.debug("visitMaskShowFirstNFunction => mask({},{},{})", arg0.getText(), arg1.getText(), arg2.getText());
        } else if (arg4 == null) {
            this.execFuncPush(new MaskShowFirstNFunction(visitString(arg1), visitString(arg2), visitString(arg3)));
            log.debug("visitMaskShowFirstNFunction => mask({},{},{},{})", arg0.getText(), arg1.getText(), arg2.getText(), arg3.getText());
        } else {
            this.execFuncPush(new MaskShowFirstNFunction(visitString(arg1), visitString(arg2), visitString(arg3), visitInt(arg4)));
            log.debug("visitMaskShowFirstNFunction => mask({},{},{},{},{})", arg0.getText(), arg1.getText(), arg2.getText(), arg3.getText(), arg4.getText());
        }
        return DEFAULT_RETURN_CODE;
    }

    @Override
    public Integer visitMaskShowLastNFunction(ControlParser.MaskShowLastNFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 =
                ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        ControlParser.ConstantArgContext arg1 =
                ctx.getChild(ControlParser.ConstantArgContext.class, 0);
        ControlParser.ConstantArgContext arg2 =
                ctx.getChild(ControlParser.ConstantArgContext.class, 1);
        ControlParser.ConstantArgContext arg3 =
                ctx.getChild(ControlParser.ConstantArgContext.class, 2);
        ControlParser.ConstantArgContext arg4 =
                ctx.getChild(ControlParser.ConstantArgContext.class, 3);
        // The last copy of the ladder, building MaskShowLastNFunction.
        if (arg1 == null) {
            this.execFuncPush(new MaskShowLastNFunction());
            log.debug("visitMaskShowLastNFunction => mask({})", arg0.getText());
        } else if (arg2 == null) {
            this.execFuncPush(new MaskShowLastNFunction(visitString(arg1)));
            log.debug("visitMaskShowLastNFunction => mask({},{})", arg0.getText(), arg1.getText());
        } else if (arg3 == null) {
            this.execFuncPush(new MaskShowLastNFunction(visitString(arg1), visitString(arg2)));
            log.debug("visitMaskShowLastNFunction => mask({},{},{})", arg0.getText(), arg1.getText(), arg2.getText());
        } else if (arg4 == null) {
            this.execFuncPush(new MaskShowLastNFunction(visitString(arg1), visitString(arg2), visitString(arg3)));
            log.debug("visitMaskShowLastNFunction => mask({},{},{},{})", arg0.getText(), arg1.getText(), arg2.getText(), arg3.getText());
        } else {
            this.execFuncPush(new MaskShowLastNFunction(visitString(arg1), visitString(arg2), visitString(arg3), visitInt(arg4)));
            log.debug("visitMaskShowLastNFunction => mask({},{},{},{},{})", arg0.getText(), arg1.getText(), arg2.getText(), arg3.getText(), arg4.getText());
        }
        return DEFAULT_RETURN_CODE;
    }

    @Override
    public Integer visitSm4EncryptFunction(ControlParser.Sm4EncryptFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 =
                ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        ControlParser.ConstantArgContext arg1 =
                ctx.getChild(ControlParser.ConstantArgContext.class, 0);
        ControlParser.ConstantArgContext arg2 =
                ctx.getChild(ControlParser.ConstantArgContext.class, 1);
        // The first constant is required. A second string constant selects the two-argument
        // SM4EncryptFunction constructor. Nothing is logged for this call.
        if (arg2 == null) {
            this.execFuncPush(new SM4EncryptFunction(visitString(arg1)));
        } else {
            this.execFuncPush(new SM4EncryptFunction(visitString(arg1), visitString(arg2)));
        }
        return DEFAULT_RETURN_CODE;
    }

    @Override
    public Integer visitSm4DecryptFunction(ControlParser.Sm4DecryptFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 =
                ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        ControlParser.ConstantArgContext arg1 =
                ctx.getChild(ControlParser.ConstantArgContext.class, 0);
        ControlParser.ConstantArgContext arg2 =
                ctx.getChild(ControlParser.ConstantArgContext.class, 1);
        // The same one-or-two string choice as the encrypt call, building SM4DecryptFunction.
        if (arg2 == null) {
            this.execFuncPush(new SM4DecryptFunction(visitString(arg1)));
        } else {
            this.execFuncPush(new SM4DecryptFunction(visitString(arg1), visitString(arg2)));
        }
        return DEFAULT_RETURN_CODE;
    }

    @Override
    public Integer visitSm3DigestFunction(ControlParser.Sm3DigestFunctionContext ctx) {
        ControlParser.FunctionArgContext arg0 =
                ctx.getChild(ControlParser.FunctionArgContext.class, 0);
        visit(arg0);
        ControlParser.ConstantArgContext arg1 =
                ctx.getChild(ControlParser.ConstantArgContext.class, 0);
        // The constant is optional. Without it, the no-argument SM3DigestFunction constructor is
        // used.
        if (arg1 == null) {
            this.execFuncPush(new SM3DigestFunction());
        } else {
            this.execFuncPush(new SM3DigestFunction(visitString(arg1)));
        }
        return DEFAULT_RETURN_CODE;
    }

    @Override
    public Integer visitSimpleCaseFunctionCall(ControlParser.SimpleCaseFunctionCallContext ctx) {
        // The operand is visited as a predicate expression. Any functions it leaves on the call
        // stack then become the case's own call list, in pop order.
        visit(ctx.getChild(ControlParser.PredicateExpressionContext.class, 0));
        SimpleCaseFunction simpleCase = new SimpleCaseFunction();
        while (!getCallStacks().isEmpty()) {
            simpleCase.getCallStacks().add(getCallStacks().pop());
        }
        for (ControlParser.CaseFuncAlternativeContext when : ctx.getRuleContexts(ControlParser.CaseFuncAlternativeContext.class)) {
            // The consequent is visited before the condition because the condition is only read as
            // text through visitString and pushes nothing. That way, the drain that follows
            // collects only the consequent's functions.
            visit(when.consequent);
            String conditionArg = visitString(when.condition);
            SimpleCaseFunction.SimpleCaseFuncAlternative alternative = new SimpleCaseFunction.SimpleCaseFuncAlternative(conditionArg);
            while (!getCallStacks().isEmpty()) {
                alternative.getConsequentArg().add(getCallStacks().pop());
            }
            simpleCase.getCaseFuncAlternatives().add(alternative);
        }
        // The else branch is optional. When absent, setElseFuncAlternative is not called.
        ControlParser.FunctionArgContext elseArgCtx = ctx.elseArg;
        if (elseArgCtx != null) {
            visit(elseArgCtx);
            SimpleCaseFunction.SimpleElseFuncAlternative alternative = new SimpleCaseFunction.SimpleElseFuncAlternative();
            while (!getCallStacks().isEmpty()) {
                alternative.getElseArg().add(getCallStacks().pop());
            }
            simpleCase.setElseFuncAlternative(alternative);
        }
        this.execFuncPush(simpleCase);
        return DEFAULT_RETURN_CODE;
    }

    /**
     * Children are visited left to right, so an argument made of several parts pushes their
     * functions in source order.
     */
    @Override
    public Integer visitFunctionArg(ControlParser.FunctionArgContext ctx) {
        int childCount = ctx.getChildCount();
        for (int i = 0; i < childCount; i++) {
            visit(ctx.getChild(i));
        }
        return DEFAULT_RETURN_CODE;
    }


    @Override
    public Integer visitSearchCaseFunctionCall(ControlParser.SearchCaseFunctionCallContext ctx) {
        // Each condition is visited first and its expression popped. The consequent is then
        // visited and drained, so each alternative gets its own condition and functions. The
        // alternatives keep source order.
        SearchCaseFunction searchCase = new SearchCaseFunction();
        for (ControlParser.CaseFuncAlternativeContext when : ctx.getRuleContexts(ControlParser.CaseFuncAlternativeContext.class)) {
            visit(when.condition);
            SearchCaseFunction.SearchCaseFuncAlternative alternative = new SearchCaseFunction.SearchCaseFuncAlternative();
            // execExprPop returns null when the condition pushed no expression, giving the
            // alternative a null condition instead of throwing.
            alternative.setConditionArg(execExprPop());
            visit(when.consequent);
            while (!getCallStacks().isEmpty()) {
                alternative.getConsequentArg().add(execFuncPop());
            }
            searchCase.getCaseFuncAlternatives().add(alternative);
        }
        ControlParser.FunctionArgContext elseArgCtx = ctx.elseArg;
        if (elseArgCtx != null) {
            visit(elseArgCtx);
            SearchCaseFunction.SearchElseFuncAlternative alternative = new SearchCaseFunction.SearchElseFuncAlternative();
            while (!getCallStacks().isEmpty()) {
                alternative.getElseArg().add(execFuncPop());
            }
            searchCase.setElseFuncAlternative(alternative);
        }
        this.execFuncPush(searchCase);
        return DEFAULT_RETURN_CODE;
    }

    /**
     * A constant in an argument position becomes a ConstantFunction, so callers can treat
     * constants and function chains the same way. A NULL_LITERAL token gives a null constant instead of
     * the literal text.
     */
    @Override
    public Integer visitConstantArg(ControlParser.ConstantArgContext ctx) {
        if (ctx.getToken(ControlParser.NULL_LITERAL, 0) != null) {
            this.execFuncPush(new ConstantFunction(null));
        } else {
            this.execFuncPush(new ConstantFunction(visitString(ctx)));
        }
        return DEFAULT_RETURN_CODE;
    }


    @Override
    public Integer visitNotExpression(ControlParser.NotExpressionContext ctx) {
        // Functions already on the call stack are absorbed before the operand is visited. After
        // the visit, the whole expression stack is drained into the negated list.
        NotExpression not = new NotExpression();
        while (!getCallStacks().isEmpty()) {
            not.getFuncs().add(this.execFuncPop());
        }
        visit(ctx.getChild(ControlParser.ExpressionContext.class, 0));
        while (!getExpressions().isEmpty()) {
            not.getExprs().add(this.execExprPop());
        }
        this.execExprPush(not);
        return DEFAULT_RETURN_CODE;
    }

    @Override
    public Integer visitLogicalExpression(ControlParser.LogicalExpressionContext ctx) {
        // The left expression is visited and drained before the operator is read and the right
        // side is visited. Expressions from the two sides therefore never mix. The operator text
        // is stored exactly as written.
        LogicalExpression logical = new LogicalExpression();
        while (!getCallStacks().isEmpty()) {
            logical.getFuncs().add(this.execFuncPop());
        }
        visit(ctx.getChild(ControlParser.ExpressionContext.class, 0));
        while (!getExpressions().isEmpty()) {
            logical.getLeftExprs().add(this.execExprPop());
        }
        logical.setLogicalOperator(
                ctx.getChild(ControlParser.LogicalOperatorContext.class, 0).getText());
        visit(ctx.getChild(ControlParser.ExpressionContext.class, 1));
        while (!getExpressions().isEmpty()) {
            logical.getRightExprs().add(this.execExprPop());
        }
        this.execExprPush(logical);
        return DEFAULT_RETURN_CODE;
    }

    @Override
    public Integer visitIsExpression(ControlParser.IsExpressionContext ctx) {
        IsExpression is = null;
        // A NOT token in this node selects IsNotExpression; otherwise a plain IsExpression is
        // built.
        if (ctx.getToken(ControlParser.NOT, 0) == null) {
            is = new IsExpression();
        } else {
            is = new IsNotExpression();
        }
        while (!getCallStacks().isEmpty()) {
            is.getFuncs().add(this.execFuncPop());
        }
        // The test value is taken with getText, so quotes in the source stay part of the stored
        // value. The predicate comes from evalPredPop and is null if the predicate child pushed
        // none.
        is.setTestValue(ctx.testValue.getText());
        is.setPredicate(evalPredPop(ctx.getChild(ControlParser.PredicateContext.class, 0)));
        this.execExprPush(is);
        return DEFAULT_RETURN_CODE;
    }

    @Override
    public Integer visitPredicateExpression(ControlParser.PredicateExpressionContext ctx) {
        // Pending functions are absorbed first. The predicate child is then evaluated, and its
        // single predicate is attached before the expression is pushed.
        PredicateExpression predicate = new PredicateExpression();
        while (!getCallStacks().isEmpty()) {
            predicate.getFuncs().add(this.execFuncPop());
        }
        predicate.setPredicate(evalPredPop(ctx.getChild(ControlParser.PredicateContext.class, 0)));
        this.execExprPush(predicate);
        return DEFAULT_RETURN_CODE;
    }

    @Override
    public Integer visitInPredicate(ControlParser.InPredicateContext ctx) {
        List<SqlFunction> constantValues = new ArrayList<>();
        while (!getCallStacks().isEmpty()) {
            constantValues.add(execFuncPop());
        }
        Predicate<String> predicate = null;
        // A NOT token picks NotInPredicate, and its absence picks InPredicate.
        if (ctx.getToken(ControlParser.NOT, 0) == null) {
            predicate = new InPredicate();
        } else {
            predicate = new NotInPredicate();
        }
        visit(ctx.getChild(ControlParser.PredicateContext.class, 0));
        while (!getCallStacks().isEmpty()) {
            ((InPredicate)predicate).getPredicate().add(execFuncPop());
        }
        // Each constant pushes a ConstantFunction, and the drain below pops them in reverse. For
        // IN (1, 2, 3), the constant list receives 3, then 2, then 1.
        for (ParserRuleContext ctx0 : ctx.getRuleContexts(ControlParser.ConstantArgContext.class)) {
            visit(ctx0);
        }
        while (!getCallStacks().isEmpty()) {
            ((InPredicate)predicate).getConstantArgs().add(execFuncPop());
        }
        this.execPredPush(predicate);
        return DEFAULT_RETURN_CODE;
    }

    @Override
    public Integer visitIsNullPredicate(ControlParser.IsNullPredicateContext ctx) {
        Predicate<String> predicate = null;
        // A NOT token picks IsNotNullPredicate. The operand's functions are drained into the
        // predicate's list afterwards.
        if (ctx.getToken(ControlParser.NOT, 0) == null) {
            predicate = new IsNullPredicate();
        } else {
            predicate = new IsNotNullPredicate();
        }
        visit(ctx.getChild(ControlParser.PredicateContext.class, 0));
        while (!getCallStacks().isEmpty()) {
            ((IsNullPredicate)predicate).getPredicate().add(execFuncPop());
        }
        this.execPredPush(predicate);
        return DEFAULT_RETURN_CODE;
    }


    @Override
    public Integer visitBinCompPredicate(ControlParser.BinCompPredicateContext ctx) {
        // The comparison operator is kept as written. The left side is visited and drained before
        // the right side, so each side's list holds only its own functions, in pop order.
        String oper = ctx.getChild(ControlParser.ComparisonOperatorContext.class, 0).getText();
        BinCompPredicate predicate = new BinCompPredicate(oper);
        visit(ctx.left);
        while (!getCallStacks().isEmpty()) {
            predicate.getLeftPred().add(execFuncPop());
        }
        visit(ctx.right);
        while (!getCallStacks().isEmpty()) {
            predicate.getRightPred().add(execFuncPop());
        }
        this.execPredPush(predicate);
        return DEFAULT_RETURN_CODE;
    }

    @Override
    public Integer visitExprAtomPredicate(ControlParser.ExprAtomPredicateContext ctx) {
        // At most one of the four atom forms is present. For a constant, the inner ConstantArg is
        // visited directly, so a ConstantFunction is pushed rather than the NoneFunction that
        // visitConstantArgExprAtom would push. Nothing is drained here; the enclosing predicate
        // collects the result.
        ControlParser.ConstantArgExprAtomContext ctx0 = ctx.getRuleContext(ControlParser.ConstantArgExprAtomContext.class, 0);
        if (ctx0 != null) {
            visit(ctx0.getChild(ControlParser.ConstantArgContext.class, 0));
        }
        ControlParser.ColumnNameExprAtomContext ctx1 = ctx.getRuleContext(ControlParser.ColumnNameExprAtomContext.class, 0);
        if (ctx1 != null) {
            visit(ctx1.getChild(ControlParser.ColumnNameContext.class, 0));
        }
        ControlParser.FunctionCallExprAtomContext ctx2 = ctx.getRuleContext(ControlParser.FunctionCallExprAtomContext.class, 0);
        if (ctx2 != null) {
            visit(ctx2.getChild(ControlParser.FunctionCallContext.class, 0));
        }
        ControlParser.MathOperatorExprAtomContext ctx3 = ctx.getRuleContext(ControlParser.MathOperatorExprAtomContext.class, 0);
        if (ctx3 != null) {
            visit(ctx3);
        }
        return DEFAULT_RETURN_CODE;
    }


    /**
     * Runs only when this node is visited itself. It pushes a NoneFunction placeholder instead of
     * the constant's value.
     */
    @Override
    public Integer visitConstantArgExprAtom(ControlParser.ConstantArgExprAtomContext ctx) {
        this.execFuncPush(NoneFunction.newInstance());
        return DEFAULT_RETURN_CODE;
    }

    @Override
    public Integer visitMathOperatorExprAtom(ControlParser.MathOperatorExprAtomContext ctx) {
        // Each child of the left operand is visited in order and the stack is drained into the
        // left list. The right side follows, then the finished MathemFunction is pushed for the
        // enclosing node to collect.
        String operator = ctx.getChild(ControlParser.MathOperatorContext.class, 0).getText();
        MathemFunction math = new MathemFunction(operator);
        int leftChildCount = ctx.left.getChildCount();
        for (int i = 0; i < leftChildCount; i++) {
            visit(ctx.left.getChild(i));
        }
        while (!getCallStacks().isEmpty()) {
            math.getLeftExpr().add(execFuncPop());
        }
        int rightChildCount = ctx.right.getChildCount();
        for (int i = 0; i < rightChildCount; i++) {
            visit(ctx.right.getChild(i));
        }
        while (!getCallStacks().isEmpty()) {
            math.getRightExpr().add(execFuncPop());
        }
        this.execFuncPush(math);
        return DEFAULT_RETURN_CODE;
    }

    /**
     * Public so code holding the visitor can add expressions between visits.
     */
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
     * Returns a NoneFunction instead of letting Stack.pop throw EmptyStackException when nothing
     * was pushed.
     */
    public SqlFunction execFuncPop() {
        if (this.getCallStacks().isEmpty()) {
            return NoneFunction.newInstance();
        }
        return this.getCallStacks().pop();
    }

    /**
     * Returns null on an empty stack, so callers must accept a missing expression.
     */
    public Expression execExprPop() {
        if (this.getExpressions().isEmpty()) {
            return null;
        }
        return this.getExpressions().pop();
    }

    /**
     * Pops without visiting anything. Returns null when no predicate is pending.
     */
    public Predicate<String> execPredPop() {
        if (this.getPredicates().isEmpty()) {
            return null;
        }
        return this.getPredicates().pop();
    }

    /**
     * Visits the tree, then returns the predicate it pushed, or null if it pushed none.
     */
    public Predicate<String> evalPredPop(ParseTree tree) {
        visit(tree);
        if (this.getPredicates().isEmpty()) {
            return null;
        }
        return this.getPredicates().pop();
    }

    /**
     * Visits the tree, then pops its outermost function, falling back to NoneFunction when the
     * visit pushed nothing.
     */
    public SqlFunction evalFuncPop(ParseTree tree) {
        visit(tree);
        if (this.getCallStacks().isEmpty()) {
            return NoneFunction.newInstance();
        }
        return this.getCallStacks().pop();
    }

    /**
     * Visits the tree, then pops the expression it produced, or returns null when nothing was
     * pushed.
     */
    public Expression evalExprPop(ParseTree tree) {
        visit(tree);
        if (this.getExpressions().isEmpty()) {
            return null;
        }
        return this.getExpressions().pop();
    }

    /**
     * A constant reference as the first child is resolved through the declarations and parsed.
     * Otherwise the node's raw text is parsed without quote stripping, so 12 gives 12 and '12'
     * throws NumberFormatException. A declared value must also be numeric.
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
     * The same rules as visitInt, parsed as a Long, so values beyond the int range are accepted
     * for sequence starts and steps.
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
     * A constant reference returns the declared value, whose quotes were already removed.
     * Otherwise one surrounding pair of single quotes is stripped: 'abc' gives abc, and abc stays
     * abc. Inner doubled quotes are kept, so 'it''s' gives it''s. A lone quote character makes
     * substring throw.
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
     * Child 1 of the reference node is the name. An undeclared name raises SyntaxException, which
     * is why a declaration must come before its first use in the tree.
     */
    private String visitConstantRef(ParseTree tree) {
        String text = tree.getChild(1).getText();
        if (text == null) {
            throw new SyntaxException("Invalid syntax of constant reference");
        }
        if (constantDeclarations.containsKey(text)) {
            return constantDeclarations.get(text);
        } else {
            throw new SyntaxException("'" + text + "' has not been declared");
        }
    }

    /**
     * Valid only while visitFieldDescription is between adding the description and advancing the
     * counter. Outside that window, the current id points past the last description added.
     */
    public ControlDescription getCurrentControlDescription() {
        int columnId = getColumnIdProducer().get();
        return getControlContext().getControlDescription(columnId);
    }

    /**
     * The first request for a language creates an engine with a new ScriptEngineManager and caches
     * it. Later requests return the cached one. When no engine exists for the name, the stored
     * value is null, so the lookup is tried again on the next call.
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
     * Returns the live map, so changes made by callers affect later constant references.
     */
    public Map<String, String> getConstantDeclarations() {
        return constantDeclarations;
    }

    public ControlContext getControlContext() {
        return controlContext;
    }

    /**
     * The live counter; changing it moves getCurrentControlDescription to another field.
     */
    public AtomicInteger getColumnIdProducer() {
        return columnIdProducer;
    }

    /**
     * The live stack; entries left here after a visit are picked up by the next drain.
     */
    public Stack<SqlFunction> getCallStacks() {
        return callStacks;
    }

    public Stack<Expression> getExpressions() {
        return expressions;
    }

    public Stack<Predicate<String>> getPredicates() {
        return predicates;
    }
}
