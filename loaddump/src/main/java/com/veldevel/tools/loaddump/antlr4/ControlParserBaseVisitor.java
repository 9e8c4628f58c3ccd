/*
 * Supplies a default for every visit method of ControlParserVisitor, so a subclass can override
 * only the contexts it cares about and inherit the rest. Each default hands the node to
 * visitChildren from AbstractParseTreeVisitor. That call dispatches every child through its own
 * accept method, which lets the walk reach overridden methods anywhere below an untouched node. By
 * default the value returned is that of the last child visited, or null when nothing produced a
 * value. The class holds no fields and adds no state to the walk.
 */
package com.veldevel.tools.loaddump.antlr4;

import org.antlr.v4.runtime.tree.AbstractParseTreeVisitor;

/**
 * This class provides an empty implementation of {@link ControlParserVisitor}, which can be extended to create a
 * visitor which only needs to handle a subset of the available methods.
 *
 */
public class ControlParserBaseVisitor<T> extends AbstractParseTreeVisitor<T> implements ControlParserVisitor<T> {

    /**
     * Delegating to visitChildren sends each child through its own accept method, so a subclass
     * that overrides only a nested visit method is still called when the walk starts at this
     * context.
     */
    @Override
    public T visitControlDefine(ControlParser.ControlDefineContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * With the default aggregateResult, each child's result replaces the running one, so only the
     * last child's value comes back here. Earlier children's values are dropped unless a subclass
     * overrides aggregateResult.
     */
    @Override
    public T visitLangDefine(ControlParser.LangDefineContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitServerDefine(ControlParser.ServerDefineContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * visitChildren starts from defaultResult(), which is null in the base class, so a context
     * with no children returns null here rather than any empty value of T.
     */
    @Override
    public T visitDeclarationDefine(ControlParser.DeclarationDefineContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitFieldDefine(ControlParser.FieldDefineContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * The loop in visitChildren stops early only when shouldVisitNextChild returns false. The base
     * class always returns true, so every child is visited in order, starting from index 0.
     */
    @Override
    public T visitFieldDescription(ControlParser.FieldDescriptionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitPositionDefine(ControlParser.PositionDefineContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitFunctionDescription(ControlParser.FunctionDescriptionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitMapDefine(ControlParser.MapDefineContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * An override of this method that neither calls super nor visits the children itself cuts off
     * the walk for the whole subtree. Any nested function or expression visit below this context
     * then never runs.
     */
    @Override
    public T visitFunctionCall(ControlParser.FunctionCallContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitSearchCaseFunctionCall(ControlParser.SearchCaseFunctionCallContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitSimpleCaseFunctionCall(ControlParser.SimpleCaseFunctionCallContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * Token children under this context go to visitTerminal, which returns defaultResult() in the
     * base class. A subtree made only of tokens therefore yields null.
     */
    @Override
    public T visitGroovyEmbededFunctionCall(ControlParser.GroovyEmbededFunctionCallContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitCaseFuncAlternative(ControlParser.CaseFuncAlternativeContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * Worked example of the default aggregation: if two children return a and then null, the
     * result is null. aggregateResult returns the newer value, so the non-null a is discarded.
     */
    @Override
    public T visitNoneFunction(ControlParser.NoneFunctionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitSysDateFunction(ControlParser.SysDateFunctionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitSysTmFunction(ControlParser.SysTmFunctionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitTrimFunction(ControlParser.TrimFunctionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitLowerFunction(ControlParser.LowerFunctionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitUpperFunction(ControlParser.UpperFunctionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitLengthFunction(ControlParser.LengthFunctionContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * Because child results are replaced rather than combined, a subclass that needs values from
     * several arguments must visit each child context itself instead of relying on this default.
     */
    @Override
    public T visitConstantFunction(ControlParser.ConstantFunctionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitNvlFunction(ControlParser.NvlFunctionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitNanvlFunction(ControlParser.NanvlFunctionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitConcatFunction(ControlParser.ConcatFunctionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitLtrimFunction(ControlParser.LtrimFunctionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitRtrimFunction(ControlParser.RtrimFunctionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitLpadFunction(ControlParser.LpadFunctionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitRpadFunction(ControlParser.RpadFunctionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitLpadbFunction(ControlParser.LpadbFunctionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitRpadbFunction(ControlParser.RpadbFunctionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitConvertFunction(ControlParser.ConvertFunctionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitReverseFunction(ControlParser.ReverseFunctionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitReplaceFunction(ControlParser.ReplaceFunctionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitToTmsFunction(ControlParser.ToTmsFunctionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitSubstrFunction(ControlParser.SubstrFunctionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitSubstringFunction(ControlParser.SubstringFunctionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitTmsfmtFunction(ControlParser.TmsfmtFunctionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitMaskFunction(ControlParser.MaskFunctionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitMaskFirstNFunction(ControlParser.MaskFirstNFunctionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitMaskLastNFunction(ControlParser.MaskLastNFunctionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitMaskShowFirstNFunction(ControlParser.MaskShowFirstNFunctionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitMaskShowLastNFunction(ControlParser.MaskShowLastNFunctionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitChrFunction(ControlParser.ChrFunctionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitNchrFunction(ControlParser.NchrFunctionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAsciiFunction(ControlParser.AsciiFunctionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitRawToHexFunction(ControlParser.RawToHexFunctionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitHexToRawFunction(ControlParser.HexToRawFunctionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitTruncFunction(ControlParser.TruncFunctionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitDateAddFunction(ControlParser.DateAddFunctionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitTimestampAddFunction(ControlParser.TimestampAddFunctionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitDateTruncFunction(ControlParser.DateTruncFunctionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitTimestampTruncFunction(ControlParser.TimestampTruncFunctionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitYearFunction(ControlParser.YearFunctionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitMonthFunction(ControlParser.MonthFunctionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitHourFunction(ControlParser.HourFunctionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitMinuteFunction(ControlParser.MinuteFunctionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitWeekFunction(ControlParser.WeekFunctionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitDayOfMonthFunction(ControlParser.DayOfMonthFunctionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitDayOfWeekFunction(ControlParser.DayOfWeekFunctionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitDayOfYearFunction(ControlParser.DayOfYearFunctionContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * The delegation is the same as for every other function context, and nothing here tells one
     * function kind from another. Any per-function behaviour must live in a subclass override.
     */
    @Override
    public T visitSm4EncryptFunction(ControlParser.Sm4EncryptFunctionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitSm4DecryptFunction(ControlParser.Sm4DecryptFunctionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitSm3DigestFunction(ControlParser.Sm3DigestFunctionContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * No instance state is read or written here or in the base class, so the same visitor object
     * can walk several trees one after another.
     */
    @Override
    public T visitSequenceDefine(ControlParser.SequenceDefineContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitDbSequenceDefine(ControlParser.DbSequenceDefineContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitFunctionArg(ControlParser.FunctionArgContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * An expression context may contain further expressions, and the recursive walk handles them
     * depth first. One child's whole subtree is finished before the next child is started.
     */
    @Override
    public T visitIsExpression(ControlParser.IsExpressionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitNotExpression(ControlParser.NotExpressionContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * If this context's children are a left operand, an operator and a right operand, the default
     * returns only the right operand's result. A subclass that evaluates the logic must combine
     * the operands itself.
     */
    @Override
    public T visitLogicalExpression(ControlParser.LogicalExpressionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitPredicateExpression(ControlParser.PredicateExpressionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitExprAtomPredicate(ControlParser.ExprAtomPredicateContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitInPredicate(ControlParser.InPredicateContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitBetweenPredicate(ControlParser.BetweenPredicateContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitIsNullPredicate(ControlParser.IsNullPredicateContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitBinCompPredicate(ControlParser.BinCompPredicateContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitMathOperatorExprAtom(ControlParser.MathOperatorExprAtomContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitConstantArgExprAtom(ControlParser.ConstantArgExprAtomContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitFunctionCallExprAtom(ControlParser.FunctionCallExprAtomContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * A wrapper context with a single child passes that child's result straight up unchanged. With
     * one child, the aggregate equals that child's value.
     */
    @Override
    public T visitColumnNameExprAtom(ControlParser.ColumnNameExprAtomContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitColumnName(ControlParser.ColumnNameContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitConstantArg(ControlParser.ConstantArgContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * A literal made only of tokens returns null through this default. A subclass that needs the
     * literal's value must read the token text from the context itself.
     */
    @Override
    public T visitStringLiteral(ControlParser.StringLiteralContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitProgramLiteral(ControlParser.ProgramLiteralContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitBooleanLiteral(ControlParser.BooleanLiteralContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitDecimalLiteral(ControlParser.DecimalLiteralContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * The same applies to signed values: if the sign and the digits are separate children, the
     * default keeps only the last one's result, so the sign is not applied.
     */
    @Override
    public T visitSignedDecimalLiteral(ControlParser.SignedDecimalLiteralContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitConstantRefLiteral(ControlParser.ConstantRefLiteralContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitUnaryOperator(ControlParser.UnaryOperatorContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitComparisonOperator(ControlParser.ComparisonOperatorContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitLogicalOperator(ControlParser.LogicalOperatorContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitBitOperator(ControlParser.BitOperatorContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * An operator context that holds only tokens returns null here. A caller that reads an
     * operator's result must override this method or inspect the context directly.
     */
    @Override
    public T visitMathOperator(ControlParser.MathOperatorContext ctx) {
        return visitChildren(ctx);
    }

}
