/*
 * Lexer of the Oracle-mode DDL grammar used by Remap, database restore and the metadata DDL
 * splitter. Keywords ignore case and each word is a token of its own; whitespace and comments
 * go to the hidden channel. Every other character that is not part of a word, number, string
 * or quoted name is a token of its own, so the lexer never fails.
 */
lexer grammar OBOracleLexer;

CREATE          : C R E A T E ;
OR              : O R ;
REPLACE         : R E P L A C E ;
EDITIONABLE     : E D I T I O N A B L E ;
NONEDITIONABLE  : N O N E D I T I O N A B L E ;
GLOBAL          : G L O B A L ;
TEMPORARY       : T E M P O R A R Y ;
TABLE           : T A B L E ;
UNIQUE          : U N I Q U E ;
BITMAP          : B I T M A P ;
INDEX           : I N D E X ;
ON              : O N ;
COMMENT         : C O M M E N T ;
COLUMN          : C O L U M N ;
IS              : I S ;
REFERENCES      : R E F E R E N C E S ;
USER            : U S E R ;
IDENTIFIED      : I D E N T I F I E D ;
BY              : B Y ;
VALUES          : V A L U E S ;
ALTER           : A L T E R ;
PROFILE         : P R O F I L E ;
GRANT           : G R A N T ;
TO              : T O ;
COMMIT          : C O M M I T ;
DIRECTORY       : D I R E C T O R Y ;
PUBLIC          : P U B L I C ;
SYNONYM         : S Y N O N Y M ;
FOR             : F O R ;
DROP            : D R O P ;
FORCE           : F O R C E ;
SELECT          : S E L E C T ;
FROM            : F R O M ;
AS              : A S ;
JOIN            : J O I N ;
INNER           : I N N E R ;
LEFT            : L E F T ;
RIGHT           : R I G H T ;
FULL            : F U L L ;
CROSS           : C R O S S ;
NATURAL         : N A T U R A L ;
USING           : U S I N G ;
WHERE           : W H E R E ;
GROUP           : G R O U P ;
HAVING          : H A V I N G ;
ORDER           : O R D E R ;
CONNECT         : C O N N E C T ;
START           : S T A R T ;
UNION           : U N I O N ;
INTERSECT       : I N T E R S E C T ;
MINUS           : M I N U S ;
WITH            : W I T H ;
PIVOT           : P I V O T ;
UNPIVOT         : U N P I V O T ;
FETCH           : F E T C H ;
OFFSET          : O F F S E T ;

NUMBER
    : DIGIT+ ('.' DIGIT*)? EXPONENT? [fFdD]?
    | '.' DIGIT+ EXPONENT? [fFdD]?
    ;

NAME        : NAME_START NAME_PART* ;

DQ_NAME     : '"' (~'"' | '""')* '"' ;

STRING
    : N? '\'' (~'\'' | '\'\'')* '\''
    | N? Q '\'' ( '[' .*? ']' | '{' .*? '}' | '(' .*? ')' | '<' .*? '>' | '!' .*? '!' ) '\''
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
LINE_COMMENT  : '--' ~[\r\n]* -> channel(HIDDEN) ;
WS            : [ \t\r\n\f]+ -> channel(HIDDEN) ;

OTHER       : . ;

fragment DIGIT      : [0-9] ;
fragment EXPONENT   : E [+-]? DIGIT+ ;
fragment NAME_START : [a-zA-Z_\u0080-\uFFFF] ;
fragment NAME_PART  : NAME_START | DIGIT | [_$#] ;

fragment A : [aA] ; fragment B : [bB] ; fragment C : [cC] ; fragment D : [dD] ;
fragment E : [eE] ; fragment F : [fF] ; fragment G : [gG] ; fragment H : [hH] ;
fragment I : [iI] ; fragment J : [jJ] ; fragment K : [kK] ; fragment L : [lL] ;
fragment M : [mM] ; fragment N : [nN] ; fragment O : [oO] ; fragment P : [pP] ;
fragment Q : [qQ] ; fragment R : [rR] ; fragment S : [sS] ; fragment T : [tT] ;
fragment U : [uU] ; fragment V : [vV] ; fragment W : [wW] ; fragment X : [xX] ;
fragment Y : [yY] ; fragment Z : [zZ] ;
