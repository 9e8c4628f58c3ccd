/*
 * Parser of the control files read by --ctl-path. DefaultControlParserVisitor walks the tree;
 * the alternative labels, the element labels (left/right, condition/consequent, elseArg,
 * initial/incr, name, testValue) and the left recursion of expression, predicate and exprAtom
 * are what it relies on.
 *
 *   declare k = 'value';            -- a constant, referenced as $k
 *   ( col [position(b:e)] [function call] [map(n)], ... );
 */
parser grammar ControlParser;

options { tokenVocab = ControlLexer; }

controlDefine
    : (langDefine | serverDefine | declarationDefine)* fieldDefine SEMI? EOF
    ;

langDefine
    : LANG EQUAL_SYMBOL? (SQL | JAVA) SEMI?
    ;

serverDefine
    : (SERVER | MODE) EQUAL_SYMBOL? (MYSQL | ORACLE) SEMI?
    ;

declarationDefine
    : DECLARE ID EQUAL_SYMBOL STRING_LITERAL SEMI?
    ;

fieldDefine
    : LR_BRACKET fieldDescription (COMMA fieldDescription)* COMMA? RR_BRACKET
    ;

fieldDescription
    : columnName (positionDefine | functionDescription | mapDefine)*
    ;

positionDefine
    : POSITION LR_BRACKET decimalLiteral ((COLON | MINUS | COMMA) decimalLiteral)? RR_BRACKET
    ;

functionDescription
    : functionCall
    ;

mapDefine
    : MAP LR_BRACKET decimalLiteral RR_BRACKET
    ;

functionCall
    : advanceFunctionCall
    | builtinFunctionCall
    | generationDefine
    ;

advanceFunctionCall
    : CASE caseFuncAlternative+ (ELSE elseArg=functionArg)? END                  #searchCaseFunctionCall
    | CASE expression caseFuncAlternative+ (ELSE elseArg=functionArg)? END       #simpleCaseFunctionCall
    | GROOVY LR_BRACKET functionArg COMMA programLiteral RR_BRACKET               #groovyEmbededFunctionCall
    ;

caseFuncAlternative
    : WHEN condition=functionArg THEN consequent=functionArg
    ;

// keep this alternative order: it fixes the order of the visitor methods
builtinFunctionCall
    : NONE (LR_BRACKET functionArg? RR_BRACKET)?                                 #noneFunction
    | SYSDATE (LR_BRACKET RR_BRACKET)?                                           #sysDateFunction
    | SYSTIMESTAMP (LR_BRACKET RR_BRACKET)?                                      #sysTmFunction
    | TRIM LR_BRACKET functionArg RR_BRACKET                                     #trimFunction
    | LOWER LR_BRACKET functionArg RR_BRACKET                                    #lowerFunction
    | UPPER LR_BRACKET functionArg RR_BRACKET                                    #upperFunction
    | LENGTH LR_BRACKET functionArg RR_BRACKET                                   #lengthFunction
    | CONSTANT LR_BRACKET constantArg RR_BRACKET                                 #constantFunction
    | NVL LR_BRACKET functionArg COMMA constantArg RR_BRACKET                    #nvlFunction
    | NANVL LR_BRACKET functionArg COMMA constantArg RR_BRACKET                  #nanvlFunction
    | CONCAT LR_BRACKET functionArg COMMA functionArg RR_BRACKET                 #concatFunction
    | LTRIM LR_BRACKET functionArg (COMMA constantArg)? RR_BRACKET               #ltrimFunction
    | RTRIM LR_BRACKET functionArg (COMMA constantArg)? RR_BRACKET               #rtrimFunction
    | LPAD LR_BRACKET functionArg COMMA constantArg (COMMA constantArg)? RR_BRACKET       #lpadFunction
    | RPAD LR_BRACKET functionArg COMMA constantArg (COMMA constantArg)? RR_BRACKET       #rpadFunction
    | LPADB LR_BRACKET functionArg COMMA constantArg (COMMA constantArg)? RR_BRACKET      #lpadbFunction
    | RPADB LR_BRACKET functionArg COMMA constantArg (COMMA constantArg)? RR_BRACKET      #rpadbFunction
    | CONVERT LR_BRACKET functionArg COMMA constantArg (COMMA constantArg)? RR_BRACKET    #convertFunction
    | REVERSE LR_BRACKET functionArg RR_BRACKET                                  #reverseFunction
    | REPLACE LR_BRACKET functionArg COMMA functionArg (COMMA constantArg)? RR_BRACKET    #replaceFunction
    | (TO_TIMESTAMP | TO_DATE) LR_BRACKET functionArg COMMA constantArg (COMMA constantArg)? RR_BRACKET
                                                                                 #toTmsFunction
    | SUBSTR LR_BRACKET functionArg COMMA MINUS? constantArg (COMMA constantArg)? RR_BRACKET
                                                                                 #substrFunction
    | SUBSTRING LR_BRACKET functionArg COMMA MINUS? constantArg (COMMA constantArg)? RR_BRACKET
                                                                                 #substringFunction
    | TMSFMT LR_BRACKET functionArg COMMA constantArg COMMA constantArg (COMMA constantArg)? RR_BRACKET
                                                                                 #tmsfmtFunction
    | MASK LR_BRACKET functionArg (COMMA constantArg (COMMA constantArg (COMMA constantArg)?)?)? RR_BRACKET
                                                                                 #maskFunction
    | MASK_FIRST_N LR_BRACKET functionArg (COMMA constantArg (COMMA constantArg (COMMA constantArg (COMMA constantArg)?)?)?)? RR_BRACKET
                                                                                 #maskFirstNFunction
    | MASK_LAST_N LR_BRACKET functionArg (COMMA constantArg (COMMA constantArg (COMMA constantArg (COMMA constantArg)?)?)?)? RR_BRACKET
                                                                                 #maskLastNFunction
    | MASK_SHOW_FIRST_N LR_BRACKET functionArg (COMMA constantArg (COMMA constantArg (COMMA constantArg (COMMA constantArg)?)?)?)? RR_BRACKET
                                                                                 #maskShowFirstNFunction
    | MASK_SHOW_LAST_N LR_BRACKET functionArg (COMMA constantArg (COMMA constantArg (COMMA constantArg (COMMA constantArg)?)?)?)? RR_BRACKET
                                                                                 #maskShowLastNFunction
    | CHR LR_BRACKET functionArg RR_BRACKET                                      #chrFunction
    | NCHR LR_BRACKET functionArg RR_BRACKET                                     #nchrFunction
    | ASCII LR_BRACKET functionArg RR_BRACKET                                    #asciiFunction
    | RAWTOHEX LR_BRACKET functionArg RR_BRACKET                                 #rawToHexFunction
    | HEXTORAW LR_BRACKET functionArg RR_BRACKET                                 #hexToRawFunction
    | TRUNC LR_BRACKET functionArg (COMMA constantArg)? RR_BRACKET               #truncFunction
    | DATE_ADD LR_BRACKET functionArg COMMA constantArg COMMA constantArg (COMMA constantArg)? RR_BRACKET
                                                                                 #dateAddFunction
    | TIMESTAMP_ADD LR_BRACKET functionArg COMMA constantArg COMMA constantArg (COMMA constantArg)? RR_BRACKET
                                                                                 #timestampAddFunction
    | DATE_TRUNC LR_BRACKET functionArg COMMA constantArg (COMMA constantArg)? RR_BRACKET #dateTruncFunction
    | TIMESTAMP_TRUNC LR_BRACKET functionArg COMMA constantArg (COMMA constantArg)? RR_BRACKET
                                                                                 #timestampTruncFunction
    | YEAR LR_BRACKET functionArg (COMMA constantArg)? RR_BRACKET                #yearFunction
    | MONTH LR_BRACKET functionArg (COMMA constantArg)? RR_BRACKET               #monthFunction
    | HOUR LR_BRACKET functionArg (COMMA constantArg)? RR_BRACKET                #hourFunction
    | MINUTE LR_BRACKET functionArg (COMMA constantArg)? RR_BRACKET              #minuteFunction
    | WEEK LR_BRACKET functionArg (COMMA constantArg)? RR_BRACKET                #weekFunction
    | DAY_OF_MONTH LR_BRACKET functionArg (COMMA constantArg)? RR_BRACKET        #dayOfMonthFunction
    | DAY_OF_WEEK LR_BRACKET functionArg (COMMA constantArg)? RR_BRACKET         #dayOfWeekFunction
    | DAY_OF_YEAR LR_BRACKET functionArg (COMMA constantArg)? RR_BRACKET         #dayOfYearFunction
    | SM4_ENCRYPT LR_BRACKET functionArg COMMA constantArg (COMMA constantArg)? RR_BRACKET #sm4EncryptFunction
    | SM4_DECRYPT LR_BRACKET functionArg COMMA constantArg (COMMA constantArg)? RR_BRACKET #sm4DecryptFunction
    | SM3_DIGEST LR_BRACKET functionArg (COMMA constantArg)? RR_BRACKET          #sm3DigestFunction
    ;

generationDefine
    : SEQUENCE LR_BRACKET initial=constantArg (COMMA incr=constantArg)? RR_BRACKET #sequenceDefine
    | DB_SEQUENCE LR_BRACKET name=constantArg RR_BRACKET                        #dbSequenceDefine
    ;

// where more than one alternative matches, the first one is taken
functionArg
    : constantArg
    | columnName
    | functionCall
    | expression
    ;

expression
    : notOperator=(NOT | EXCLAMATION_SYMBOL) expression                          #notExpression
    | expression logicalOperator expression                                      #logicalExpression
    | predicate IS NOT? testValue=(TRUE | FALSE)                                 #isExpression
    | predicate                                                                  #predicateExpression
    ;

predicate
    : predicate NOT? IN LR_BRACKET constantArg (COMMA constantArg)* RR_BRACKET   #inPredicate
    | predicate IS NOT? NULL_LITERAL                                             #isNullPredicate
    | left=predicate comparisonOperator right=predicate                          #binCompPredicate
    | predicate NOT? BETWEEN predicate AND predicate                             #betweenPredicate
    | exprAtom                                                                   #exprAtomPredicate
    ;

exprAtom
    : constantArg                                                                #constantArgExprAtom
    | functionCall                                                               #functionCallExprAtom
    | columnName                                                                 #columnNameExprAtom
    | left=exprAtom mathOperator right=exprAtom                                  #mathOperatorExprAtom
    ;

// keywords that may also name a column, e.g. "year", "map" or "data"
columnName
    : ID | REVERSE_QUOTE_ID | DOUBLE_QUOTE_ID | BRACKET_QUOTE_ID
    | POSITION | MAP | DECLARE | SEQUENCE | DB_SEQUENCE | GROOVY | NONE | CONSTANT | LANG | SQL | JAVA
    | SERVER | MODE | MYSQL | ORACLE
    | SYSDATE | SYSTIMESTAMP | TRIM | LOWER | UPPER | LENGTH | NVL
    | NANVL | CONCAT | LTRIM | RTRIM | LPAD | RPAD | LPADB | RPADB | CONVERT | REVERSE | REPLACE
    | TO_TIMESTAMP | TO_DATE | SUBSTR | SUBSTRING | TMSFMT | MASK | MASK_FIRST_N | MASK_LAST_N
    | MASK_SHOW_FIRST_N | MASK_SHOW_LAST_N | CHR | NCHR | ASCII | RAWTOHEX | HEXTORAW | TRUNC
    | DATE_ADD | TIMESTAMP_ADD | DATE_TRUNC | TIMESTAMP_TRUNC | YEAR | MONTH | HOUR | MINUTE | WEEK
    | DAY_OF_MONTH | DAY_OF_WEEK | DAY_OF_YEAR | SM4_ENCRYPT | SM4_DECRYPT | SM3_DIGEST
    ;

constantArg
    : stringLiteral
    | decimalLiteral
    | signedDecimalLiteral
    | booleanLiteral
    | constantRefLiteral
    | NULL_LITERAL
    ;

stringLiteral
    : STRING_LITERAL
    ;

programLiteral
    : PROGRAM_LITERAL
    ;

booleanLiteral
    : TRUE | FALSE
    ;

decimalLiteral
    : DECIMAL_LITERAL | REAL_LITERAL
    ;

signedDecimalLiteral
    : (PLUS | MINUS) decimalLiteral
    ;

// $name: child 0 is the marker, child 1 the declared name
constantRefLiteral
    : DOLLAR ID
    ;

unaryOperator
    : EXCLAMATION_SYMBOL | BIT_NOT_OP | PLUS | MINUS | NOT
    ;

comparisonOperator
    : EQUAL_SYMBOL | GREATER_SYMBOL | LESS_SYMBOL | LESS_SYMBOL EQUAL_SYMBOL | GREATER_SYMBOL EQUAL_SYMBOL
    | LESS_SYMBOL GREATER_SYMBOL | EXCLAMATION_SYMBOL EQUAL_SYMBOL | LESS_SYMBOL EQUAL_SYMBOL GREATER_SYMBOL
    | LIKE | REGEXP
    ;

logicalOperator
    : AND | BIT_AND_OP BIT_AND_OP | OR | BIT_OR_OP BIT_OR_OP
    ;

bitOperator
    : LESS_SYMBOL LESS_SYMBOL | GREATER_SYMBOL GREATER_SYMBOL | BIT_AND_OP | BIT_XOR_OP | BIT_OR_OP
    ;

mathOperator
    : STAR | DIVIDE | MODULE | DIV | MOD | PLUS | MINUS
    ;
