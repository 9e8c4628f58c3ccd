package com.veldevel.tools.loaddump.antlr4;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * This interface defines a complete generic visitor for a parse tree produced
 * by {@link ControlParser}.
 *
 * @param <T> The return type of the visit operation. Use {@link Void} for
 * operations with no return type.
 */
public interface ControlParserVisitor<T> extends ParseTreeVisitor<T> {
    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitControlDefine(ControlParser.ControlDefineContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitLangDefine(ControlParser.LangDefineContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitServerDefine(ControlParser.ServerDefineContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitDeclarationDefine(ControlParser.DeclarationDefineContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitFieldDefine(ControlParser.FieldDefineContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitFieldDescription(ControlParser.FieldDescriptionContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitPositionDefine(ControlParser.PositionDefineContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitFunctionDescription(ControlParser.FunctionDescriptionContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitMapDefine(ControlParser.MapDefineContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitFunctionCall(ControlParser.FunctionCallContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitSearchCaseFunctionCall(ControlParser.SearchCaseFunctionCallContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitSimpleCaseFunctionCall(ControlParser.SimpleCaseFunctionCallContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitGroovyEmbededFunctionCall(ControlParser.GroovyEmbededFunctionCallContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitCaseFuncAlternative(ControlParser.CaseFuncAlternativeContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitNoneFunction(ControlParser.NoneFunctionContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitSysDateFunction(ControlParser.SysDateFunctionContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitSysTmFunction(ControlParser.SysTmFunctionContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitTrimFunction(ControlParser.TrimFunctionContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitLowerFunction(ControlParser.LowerFunctionContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitUpperFunction(ControlParser.UpperFunctionContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitLengthFunction(ControlParser.LengthFunctionContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitConstantFunction(ControlParser.ConstantFunctionContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitNvlFunction(ControlParser.NvlFunctionContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitNanvlFunction(ControlParser.NanvlFunctionContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitConcatFunction(ControlParser.ConcatFunctionContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitLtrimFunction(ControlParser.LtrimFunctionContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitRtrimFunction(ControlParser.RtrimFunctionContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitLpadFunction(ControlParser.LpadFunctionContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitRpadFunction(ControlParser.RpadFunctionContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitLpadbFunction(ControlParser.LpadbFunctionContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitRpadbFunction(ControlParser.RpadbFunctionContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitConvertFunction(ControlParser.ConvertFunctionContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitReverseFunction(ControlParser.ReverseFunctionContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitReplaceFunction(ControlParser.ReplaceFunctionContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitToTmsFunction(ControlParser.ToTmsFunctionContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitSubstrFunction(ControlParser.SubstrFunctionContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitSubstringFunction(ControlParser.SubstringFunctionContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitTmsfmtFunction(ControlParser.TmsfmtFunctionContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitMaskFunction(ControlParser.MaskFunctionContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitMaskFirstNFunction(ControlParser.MaskFirstNFunctionContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitMaskLastNFunction(ControlParser.MaskLastNFunctionContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitMaskShowFirstNFunction(ControlParser.MaskShowFirstNFunctionContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitMaskShowLastNFunction(ControlParser.MaskShowLastNFunctionContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitChrFunction(ControlParser.ChrFunctionContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitNchrFunction(ControlParser.NchrFunctionContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitAsciiFunction(ControlParser.AsciiFunctionContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitRawToHexFunction(ControlParser.RawToHexFunctionContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitHexToRawFunction(ControlParser.HexToRawFunctionContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitTruncFunction(ControlParser.TruncFunctionContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitDateAddFunction(ControlParser.DateAddFunctionContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitTimestampAddFunction(ControlParser.TimestampAddFunctionContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitDateTruncFunction(ControlParser.DateTruncFunctionContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitTimestampTruncFunction(ControlParser.TimestampTruncFunctionContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitYearFunction(ControlParser.YearFunctionContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitMonthFunction(ControlParser.MonthFunctionContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitHourFunction(ControlParser.HourFunctionContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitMinuteFunction(ControlParser.MinuteFunctionContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitWeekFunction(ControlParser.WeekFunctionContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitDayOfMonthFunction(ControlParser.DayOfMonthFunctionContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitDayOfWeekFunction(ControlParser.DayOfWeekFunctionContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitDayOfYearFunction(ControlParser.DayOfYearFunctionContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitSm4EncryptFunction(ControlParser.Sm4EncryptFunctionContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitSm4DecryptFunction(ControlParser.Sm4DecryptFunctionContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitSm3DigestFunction(ControlParser.Sm3DigestFunctionContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitSequenceDefine(ControlParser.SequenceDefineContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitDbSequenceDefine(ControlParser.DbSequenceDefineContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitFunctionArg(ControlParser.FunctionArgContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitIsExpression(ControlParser.IsExpressionContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitNotExpression(ControlParser.NotExpressionContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitLogicalExpression(ControlParser.LogicalExpressionContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitPredicateExpression(ControlParser.PredicateExpressionContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitExprAtomPredicate(ControlParser.ExprAtomPredicateContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitInPredicate(ControlParser.InPredicateContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitBetweenPredicate(ControlParser.BetweenPredicateContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitIsNullPredicate(ControlParser.IsNullPredicateContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitBinCompPredicate(ControlParser.BinCompPredicateContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitMathOperatorExprAtom(ControlParser.MathOperatorExprAtomContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitConstantArgExprAtom(ControlParser.ConstantArgExprAtomContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitFunctionCallExprAtom(ControlParser.FunctionCallExprAtomContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitColumnNameExprAtom(ControlParser.ColumnNameExprAtomContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitColumnName(ControlParser.ColumnNameContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitConstantArg(ControlParser.ConstantArgContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitStringLiteral(ControlParser.StringLiteralContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitProgramLiteral(ControlParser.ProgramLiteralContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitBooleanLiteral(ControlParser.BooleanLiteralContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitDecimalLiteral(ControlParser.DecimalLiteralContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitSignedDecimalLiteral(ControlParser.SignedDecimalLiteralContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitConstantRefLiteral(ControlParser.ConstantRefLiteralContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitUnaryOperator(ControlParser.UnaryOperatorContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitComparisonOperator(ControlParser.ComparisonOperatorContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitLogicalOperator(ControlParser.LogicalOperatorContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitBitOperator(ControlParser.BitOperatorContext ctx);

    /**
     * Visit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     * @return the visitor result
     */
    T visitMathOperator(ControlParser.MathOperatorContext ctx);
}
