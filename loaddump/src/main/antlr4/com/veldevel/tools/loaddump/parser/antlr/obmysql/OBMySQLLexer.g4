/*
 * Lexer of the MySQL-mode DDL grammar used by Remap and database restore.
 * Keywords ignore case; whitespace and comments go to the hidden channel. Every other
 * character that is not part of a word, number, string or quoted name is a token of its own,
 * so the lexer never fails.
 */
lexer grammar OBMySQLLexer;

@members {
    /** 0: a double-quoted text is a string; 1 (ANSI_QUOTES): it is an identifier. */
    private int sqlMode;

    public void setSqlMode(int sqlMode) {
        this.sqlMode = sqlMode;
    }
}

CREATE      : C R E A T E ;
TABLE       : T A B L E ;
TEMPORARY   : T E M P O R A R Y ;
INDEX       : I N D E X ;
UNIQUE      : U N I Q U E ;
FULLTEXT    : F U L L T E X T ;
SPATIAL     : S P A T I A L ;
USING       : U S I N G ;
ON          : O N ;
IF          : I F ;
NOT         : N O T ;
EXISTS      : E X I S T S ;
REFERENCES  : R E F E R E N C E S ;
COMMENT     : C O M M E N T ;
COLUMN      : C O L U M N ;
IS          : I S ;
DATABASE    : D A T A B A S E ;
SCHEMA      : S C H E M A ;

NUMBER
    : DIGIT+ ('.' DIGIT*)? EXPONENT?
    | '.' DIGIT+ EXPONENT?
    ;

NAME        : DIGIT* NAME_START NAME_PART* ;

BACKTICK_NAME : '`' (~'`' | '``')* '`' ;

// @var and @@system_var are one token, so their dotted tails are no names.
USER_VAR    : '@' '@'? NAME_PART+ ;

DQ_NAME     : '"' (~'"' | '""')* '"' {sqlMode == 1}? ;

STRING
    : '\'' (~['\\] | '\\' . | '\'\'')* '\''
    | '"' (~["\\] | '\\' . | '""')* '"' {sqlMode != 1}?
    ;

DOT         : '.' ;
SEMI        : ';' ;
COMMA       : ',' ;
LPAREN      : '(' ;
RPAREN      : ')' ;
SLASH       : '/' ;
STAR        : '*' ;
AT          : '@' ;

BLOCK_COMMENT : '/*' .*? '*/' -> channel(HIDDEN) ;
LINE_COMMENT
    : ('#' | '--' [ \t\f]) ~[\r\n]* -> channel(HIDDEN)
    ;
EMPTY_LINE_COMMENT
    : '--' {_input.LA(1) == '\r' || _input.LA(1) == '\n' || _input.LA(1) == EOF}? -> channel(HIDDEN)
    ;
WS          : [ \t\r\n\f]+ -> channel(HIDDEN) ;

OTHER       : . ;

fragment DIGIT      : [0-9] ;
fragment EXPONENT   : E [+-]? DIGIT+ ;
fragment NAME_START : [a-zA-Z_$\u0080-\uFFFF] ;
fragment NAME_PART  : NAME_START | DIGIT ;

fragment A : [aA] ; fragment B : [bB] ; fragment C : [cC] ; fragment D : [dD] ;
fragment E : [eE] ; fragment F : [fF] ; fragment G : [gG] ; fragment H : [hH] ;
fragment I : [iI] ; fragment J : [jJ] ; fragment K : [kK] ; fragment L : [lL] ;
fragment M : [mM] ; fragment N : [nN] ; fragment O : [oO] ; fragment P : [pP] ;
fragment Q : [qQ] ; fragment R : [rR] ; fragment S : [sS] ; fragment T : [tT] ;
fragment U : [uU] ; fragment V : [vV] ; fragment W : [wW] ; fragment X : [xX] ;
fragment Y : [yY] ; fragment Z : [zZ] ;
