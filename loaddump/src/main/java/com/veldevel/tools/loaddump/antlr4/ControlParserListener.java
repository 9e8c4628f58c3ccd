package com.veldevel.tools.loaddump.antlr4;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * This interface defines a complete listener for a parse tree produced by {@link ControlParser}.
 */
public interface ControlParserListener extends ParseTreeListener {
    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterControlDefine(ControlParser.ControlDefineContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitControlDefine(ControlParser.ControlDefineContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterLangDefine(ControlParser.LangDefineContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitLangDefine(ControlParser.LangDefineContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterServerDefine(ControlParser.ServerDefineContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitServerDefine(ControlParser.ServerDefineContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterDeclarationDefine(ControlParser.DeclarationDefineContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitDeclarationDefine(ControlParser.DeclarationDefineContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterFieldDefine(ControlParser.FieldDefineContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitFieldDefine(ControlParser.FieldDefineContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterFieldDescription(ControlParser.FieldDescriptionContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitFieldDescription(ControlParser.FieldDescriptionContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterPositionDefine(ControlParser.PositionDefineContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitPositionDefine(ControlParser.PositionDefineContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterFunctionDescription(ControlParser.FunctionDescriptionContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitFunctionDescription(ControlParser.FunctionDescriptionContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterMapDefine(ControlParser.MapDefineContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitMapDefine(ControlParser.MapDefineContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterFunctionCall(ControlParser.FunctionCallContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitFunctionCall(ControlParser.FunctionCallContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterSearchCaseFunctionCall(ControlParser.SearchCaseFunctionCallContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitSearchCaseFunctionCall(ControlParser.SearchCaseFunctionCallContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterSimpleCaseFunctionCall(ControlParser.SimpleCaseFunctionCallContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitSimpleCaseFunctionCall(ControlParser.SimpleCaseFunctionCallContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterGroovyEmbededFunctionCall(ControlParser.GroovyEmbededFunctionCallContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitGroovyEmbededFunctionCall(ControlParser.GroovyEmbededFunctionCallContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterCaseFuncAlternative(ControlParser.CaseFuncAlternativeContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitCaseFuncAlternative(ControlParser.CaseFuncAlternativeContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterNoneFunction(ControlParser.NoneFunctionContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitNoneFunction(ControlParser.NoneFunctionContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterSysDateFunction(ControlParser.SysDateFunctionContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitSysDateFunction(ControlParser.SysDateFunctionContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterSysTmFunction(ControlParser.SysTmFunctionContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitSysTmFunction(ControlParser.SysTmFunctionContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterTrimFunction(ControlParser.TrimFunctionContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitTrimFunction(ControlParser.TrimFunctionContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterLowerFunction(ControlParser.LowerFunctionContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitLowerFunction(ControlParser.LowerFunctionContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterUpperFunction(ControlParser.UpperFunctionContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitUpperFunction(ControlParser.UpperFunctionContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterLengthFunction(ControlParser.LengthFunctionContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitLengthFunction(ControlParser.LengthFunctionContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterConstantFunction(ControlParser.ConstantFunctionContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitConstantFunction(ControlParser.ConstantFunctionContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterNvlFunction(ControlParser.NvlFunctionContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitNvlFunction(ControlParser.NvlFunctionContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterNanvlFunction(ControlParser.NanvlFunctionContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitNanvlFunction(ControlParser.NanvlFunctionContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterConcatFunction(ControlParser.ConcatFunctionContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitConcatFunction(ControlParser.ConcatFunctionContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterLtrimFunction(ControlParser.LtrimFunctionContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitLtrimFunction(ControlParser.LtrimFunctionContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterRtrimFunction(ControlParser.RtrimFunctionContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitRtrimFunction(ControlParser.RtrimFunctionContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterLpadFunction(ControlParser.LpadFunctionContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitLpadFunction(ControlParser.LpadFunctionContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterRpadFunction(ControlParser.RpadFunctionContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitRpadFunction(ControlParser.RpadFunctionContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterLpadbFunction(ControlParser.LpadbFunctionContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitLpadbFunction(ControlParser.LpadbFunctionContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterRpadbFunction(ControlParser.RpadbFunctionContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitRpadbFunction(ControlParser.RpadbFunctionContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterConvertFunction(ControlParser.ConvertFunctionContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitConvertFunction(ControlParser.ConvertFunctionContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterReverseFunction(ControlParser.ReverseFunctionContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitReverseFunction(ControlParser.ReverseFunctionContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterReplaceFunction(ControlParser.ReplaceFunctionContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitReplaceFunction(ControlParser.ReplaceFunctionContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterToTmsFunction(ControlParser.ToTmsFunctionContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitToTmsFunction(ControlParser.ToTmsFunctionContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterSubstrFunction(ControlParser.SubstrFunctionContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitSubstrFunction(ControlParser.SubstrFunctionContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterSubstringFunction(ControlParser.SubstringFunctionContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitSubstringFunction(ControlParser.SubstringFunctionContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterTmsfmtFunction(ControlParser.TmsfmtFunctionContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitTmsfmtFunction(ControlParser.TmsfmtFunctionContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterMaskFunction(ControlParser.MaskFunctionContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitMaskFunction(ControlParser.MaskFunctionContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterMaskFirstNFunction(ControlParser.MaskFirstNFunctionContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitMaskFirstNFunction(ControlParser.MaskFirstNFunctionContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterMaskLastNFunction(ControlParser.MaskLastNFunctionContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitMaskLastNFunction(ControlParser.MaskLastNFunctionContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterMaskShowFirstNFunction(ControlParser.MaskShowFirstNFunctionContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitMaskShowFirstNFunction(ControlParser.MaskShowFirstNFunctionContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterMaskShowLastNFunction(ControlParser.MaskShowLastNFunctionContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitMaskShowLastNFunction(ControlParser.MaskShowLastNFunctionContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterChrFunction(ControlParser.ChrFunctionContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitChrFunction(ControlParser.ChrFunctionContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterNchrFunction(ControlParser.NchrFunctionContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitNchrFunction(ControlParser.NchrFunctionContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterAsciiFunction(ControlParser.AsciiFunctionContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitAsciiFunction(ControlParser.AsciiFunctionContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterRawToHexFunction(ControlParser.RawToHexFunctionContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitRawToHexFunction(ControlParser.RawToHexFunctionContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterHexToRawFunction(ControlParser.HexToRawFunctionContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitHexToRawFunction(ControlParser.HexToRawFunctionContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterTruncFunction(ControlParser.TruncFunctionContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitTruncFunction(ControlParser.TruncFunctionContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterDateAddFunction(ControlParser.DateAddFunctionContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitDateAddFunction(ControlParser.DateAddFunctionContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterTimestampAddFunction(ControlParser.TimestampAddFunctionContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitTimestampAddFunction(ControlParser.TimestampAddFunctionContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterDateTruncFunction(ControlParser.DateTruncFunctionContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitDateTruncFunction(ControlParser.DateTruncFunctionContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterTimestampTruncFunction(ControlParser.TimestampTruncFunctionContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitTimestampTruncFunction(ControlParser.TimestampTruncFunctionContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterYearFunction(ControlParser.YearFunctionContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitYearFunction(ControlParser.YearFunctionContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterMonthFunction(ControlParser.MonthFunctionContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitMonthFunction(ControlParser.MonthFunctionContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterHourFunction(ControlParser.HourFunctionContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitHourFunction(ControlParser.HourFunctionContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterMinuteFunction(ControlParser.MinuteFunctionContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitMinuteFunction(ControlParser.MinuteFunctionContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterWeekFunction(ControlParser.WeekFunctionContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitWeekFunction(ControlParser.WeekFunctionContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterDayOfMonthFunction(ControlParser.DayOfMonthFunctionContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitDayOfMonthFunction(ControlParser.DayOfMonthFunctionContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterDayOfWeekFunction(ControlParser.DayOfWeekFunctionContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitDayOfWeekFunction(ControlParser.DayOfWeekFunctionContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterDayOfYearFunction(ControlParser.DayOfYearFunctionContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitDayOfYearFunction(ControlParser.DayOfYearFunctionContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterSm4EncryptFunction(ControlParser.Sm4EncryptFunctionContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitSm4EncryptFunction(ControlParser.Sm4EncryptFunctionContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterSm4DecryptFunction(ControlParser.Sm4DecryptFunctionContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitSm4DecryptFunction(ControlParser.Sm4DecryptFunctionContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterSm3DigestFunction(ControlParser.Sm3DigestFunctionContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitSm3DigestFunction(ControlParser.Sm3DigestFunctionContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterSequenceDefine(ControlParser.SequenceDefineContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitSequenceDefine(ControlParser.SequenceDefineContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterDbSequenceDefine(ControlParser.DbSequenceDefineContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitDbSequenceDefine(ControlParser.DbSequenceDefineContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterFunctionArg(ControlParser.FunctionArgContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitFunctionArg(ControlParser.FunctionArgContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterIsExpression(ControlParser.IsExpressionContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitIsExpression(ControlParser.IsExpressionContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterNotExpression(ControlParser.NotExpressionContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitNotExpression(ControlParser.NotExpressionContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterLogicalExpression(ControlParser.LogicalExpressionContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitLogicalExpression(ControlParser.LogicalExpressionContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterPredicateExpression(ControlParser.PredicateExpressionContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitPredicateExpression(ControlParser.PredicateExpressionContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterExprAtomPredicate(ControlParser.ExprAtomPredicateContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitExprAtomPredicate(ControlParser.ExprAtomPredicateContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterInPredicate(ControlParser.InPredicateContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitInPredicate(ControlParser.InPredicateContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterBetweenPredicate(ControlParser.BetweenPredicateContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitBetweenPredicate(ControlParser.BetweenPredicateContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterIsNullPredicate(ControlParser.IsNullPredicateContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitIsNullPredicate(ControlParser.IsNullPredicateContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterBinCompPredicate(ControlParser.BinCompPredicateContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitBinCompPredicate(ControlParser.BinCompPredicateContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterMathOperatorExprAtom(ControlParser.MathOperatorExprAtomContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitMathOperatorExprAtom(ControlParser.MathOperatorExprAtomContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterConstantArgExprAtom(ControlParser.ConstantArgExprAtomContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitConstantArgExprAtom(ControlParser.ConstantArgExprAtomContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterFunctionCallExprAtom(ControlParser.FunctionCallExprAtomContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitFunctionCallExprAtom(ControlParser.FunctionCallExprAtomContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterColumnNameExprAtom(ControlParser.ColumnNameExprAtomContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitColumnNameExprAtom(ControlParser.ColumnNameExprAtomContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterColumnName(ControlParser.ColumnNameContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitColumnName(ControlParser.ColumnNameContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterConstantArg(ControlParser.ConstantArgContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitConstantArg(ControlParser.ConstantArgContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterStringLiteral(ControlParser.StringLiteralContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitStringLiteral(ControlParser.StringLiteralContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterProgramLiteral(ControlParser.ProgramLiteralContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitProgramLiteral(ControlParser.ProgramLiteralContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterBooleanLiteral(ControlParser.BooleanLiteralContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitBooleanLiteral(ControlParser.BooleanLiteralContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterDecimalLiteral(ControlParser.DecimalLiteralContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitDecimalLiteral(ControlParser.DecimalLiteralContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterSignedDecimalLiteral(ControlParser.SignedDecimalLiteralContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitSignedDecimalLiteral(ControlParser.SignedDecimalLiteralContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterConstantRefLiteral(ControlParser.ConstantRefLiteralContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitConstantRefLiteral(ControlParser.ConstantRefLiteralContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterUnaryOperator(ControlParser.UnaryOperatorContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitUnaryOperator(ControlParser.UnaryOperatorContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterComparisonOperator(ControlParser.ComparisonOperatorContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitComparisonOperator(ControlParser.ComparisonOperatorContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterLogicalOperator(ControlParser.LogicalOperatorContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitLogicalOperator(ControlParser.LogicalOperatorContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterBitOperator(ControlParser.BitOperatorContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitBitOperator(ControlParser.BitOperatorContext ctx);

    /**
     * Enter a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void enterMathOperator(ControlParser.MathOperatorContext ctx);

    /**
     * Exit a parse tree produced by {@link ControlParser}.
     * @param ctx the parse tree
     */
    void exitMathOperator(ControlParser.MathOperatorContext ctx);
}
