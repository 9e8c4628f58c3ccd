// Stand-in for the SQL statement parser library's Oracle mode PL grammar (PLLexer / PLParser of
// com.veldevel.tools.sqlparser.oboracle). It reads CREATE [OR REPLACE] PROCEDURE / FUNCTION / PACKAGE
// [BODY] / TYPE [BODY] / TRIGGER and anonymous blocks. Embedded SQL statements and expressions are
// matched as plain tokens and handed to ForwardSQL / ForwardExpr (ForwardingParser), which parse them
// again with the SQL rules at the end of this file: a table is tbl_name (normal_relation_factor when
// qualified, then its alias) inside a simple_select scope, other dotted names are obj_access_ref. In PL,
// a call or assignment target is pl_obj_access_ref, a routine name pl_schema_name; parameters and
// variables are sp_param / param_name and var_decl / var_common_name. Keywords ignore case; whitespace
// and comments are on the hidden channel.
grammar PL;

options { superClass = com.veldevel.tools.sqlparser.ForwardingParser; }

@parser::header {
import java.util.List;
import org.antlr.v4.runtime.ANTLRErrorListener;
}

@parser::members {
@Override
protected ParserRuleContext parseForwarded(CharStream text, String functionName,
        List<? extends ANTLRErrorListener> listeners) {
    PLLexer lexer = new PLLexer(text);
    PLParser parser = new PLParser(new CommonTokenStream(lexer));
    lexer.removeErrorListeners();
    parser.removeErrorListeners();
    for (ANTLRErrorListener listener : listeners) {
        lexer.addErrorListener(listener);
        parser.addErrorListener(listener);
    }
    switch (functionName) {
        case "sql_stmt":
            return parser.sql_stmt();
        case "expr":
            return parser.expr();
        default:
            throw new IllegalArgumentException("No rule to forward to: " + functionName);
    }
}
}

// ---------------------------------------------------------------- units

pl_entry_stmt_list : (';' | '/')* (pl_entry_stmt (';' | '/')*)+ EOF ;

pl_entry_stmt
    : CREATE (OR REPLACE)? (EDITIONABLE | NONEDITIONABLE)?
      ( plsql_procedure_source
      | plsql_function_source
      | package_body_source
      | package_source
      | type_body_source
      | type_source
      | trigger_source
      )
    | pl_body
    ;

plsql_procedure_source : PROCEDURE pl_schema_name sp_param_list? routine_chistic* ((IS | AS) pl_impl_body)? ;

plsql_function_source
    : FUNCTION pl_schema_name sp_param_list? RETURN (SELF AS RESULT | pl_type) routine_chistic*
      ((IS | AS) pl_impl_body)?
    ;

routine_chistic
    : AUTHID ident
    | DETERMINISTIC
    | PIPELINED
    | PARALLEL_ENABLE sql_group?
    | RESULT_CACHE (ident sql_group)?
    ;

pl_impl_body : decl* pl_body ;

package_source : PACKAGE pl_schema_name routine_chistic* (IS | AS) decl* END ident? ;

package_body_source
    : PACKAGE BODY pl_schema_name (IS | AS) decl* (BEGIN pl_stmt_list (EXCEPTION exception_handler+)?)? END ident?
    ;

type_source : TYPE pl_schema_name decl_rest? ;

type_body_source : TYPE BODY pl_schema_name (IS | AS) type_member+ END ;

type_member : (MAP | ORDER)? (MEMBER | STATIC | CONSTRUCTOR) (plsql_procedure_source | plsql_function_source) ';' ;

trigger_source
    : TRIGGER pl_schema_name ~(ON | DECLARE | BEGIN)+ ON normal_relation_factor
      (sql_group | ~(DECLARE | BEGIN | '(' | ')'))* pl_body
    ;

pl_schema_name : ident ('.' ident)? ;

sp_param_list : '(' sp_param (',' sp_param)* ')' ;

sp_param : param_name (IN | OUT | NOCOPY)* pl_type ((':=' | DEFAULT) pl_expr)? ;

param_name : ident ;

pl_type
    : (sql_group | ~(IS | AS | ';' | ',' | '(' | ')' | DEFAULT | ':=' | NOT | AUTHID | DETERMINISTIC | PIPELINED
        | PARALLEL_ENABLE | RESULT_CACHE))+
    ;

// ---------------------------------------------------------------- declarations

decl
    : ident EXCEPTION ';'
    | var_decl ';'
    | CURSOR ident sp_param_list? (RETURN pl_type)? IS sql_text ';'
    | (TYPE | SUBTYPE) ident IS decl_rest ';'
    | PRAGMA decl_rest ';'
    | plsql_procedure_source ';'
    | plsql_function_source ';'
    ;

var_decl : var_common_name CONSTANT? pl_type (NOT NULL_)? ((':=' | DEFAULT) pl_expr)? ;

var_common_name : ident ;

decl_rest : (sql_group | ~(';' | '(' | ')'))+ ;

// ---------------------------------------------------------------- statements

pl_body : (DECLARE decl*)? BEGIN pl_stmt_list (EXCEPTION exception_handler+)? END ident? ;

pl_stmt_list : (label_decl* pl_stmt ';')+ ;

label_decl : '<<' ident '>>' ;

exception_handler : WHEN exception_name (OR exception_name)* THEN pl_stmt_list ;

exception_name : ident ('.' ident)* ;

pl_stmt
    : pl_body
    | IF pl_expr THEN pl_stmt_list (ELSIF pl_expr THEN pl_stmt_list)* (ELSE pl_stmt_list)? END IF
    | CASE pl_expr? (WHEN pl_expr THEN pl_stmt_list)+ (ELSE pl_stmt_list)? END CASE ident?
    | (WHILE pl_expr | FOR ident IN REVERSE? for_bounds)? LOOP pl_stmt_list END LOOP ident?
    | FORALL ident IN for_bounds sql_text
    | (EXIT | CONTINUE) ident? (WHEN pl_expr)?
    | RETURN pl_expr?
    | RAISE exception_name?
    | NULL_
    | GOTO ident
    | OPEN pl_obj_access_ref (FOR (sql_text | decl_rest))?
    | FETCH decl_rest
    | CLOSE ident
    | EXECUTE IMMEDIATE pl_expr decl_rest?
    | sql_text
    | assign_stmt
    | inner_call_stmt
    ;

for_bounds : pl_expr ('..' pl_expr)? ;

assign_stmt : pl_obj_access_ref ':=' pl_expr ;

inner_call_stmt : CALL? pl_obj_access_ref ;

pl_obj_access_ref : ':'? ident ('.' ident | call_args)* ;

call_args : '(' (pl_expr (',' pl_expr)*)? ')' ;

// an embedded SQL statement: a statement keyword and any tokens up to ';'
sql_text
    : (SELECT | INSERT | UPDATE | DELETE | MERGE | WITH | COMMIT | ROLLBACK | SAVEPOINT | LOCK | SET)
      (sql_group | ~(';' | '(' | ')'))*
      { ForwardSQL($ctx, "sql_stmt"); }
    ;

// an embedded expression: any tokens up to a word or mark that follows an expression
pl_expr
    : (sql_group | case_expr | ~(THEN | LOOP | WHEN | END | CASE | INTO | USING | BULK | INSERT | UPDATE | DELETE
        | MERGE | ';' | ',' | '(' | ')' | '..'))+
      { ForwardExpr($ctx, "expr"); }
    ;

case_expr : CASE (sql_group | case_expr | ~(END | CASE | ';' | '(' | ')'))* END ;

sql_group : '(' (sql_group | ~('(' | ')'))* ')' ;

// ---------------------------------------------------------------- forwarded SQL

sql_stmt : sql_piece* EOF ;

expr : sql_piece* EOF ;

sql_piece : simple_select | select_piece ;

simple_select : SELECT select_piece* ;

select_piece
    : (FROM | JOIN | INTO | UPDATE | USING) tbl_name (',' tbl_name)*
    | obj_access_ref
    | '(' sql_piece* ')'
    | ~('(' | ')' | SELECT)
    ;

// the alias is any name that is not a clause word
tbl_name : (normal_relation_factor | relation_name) relation_name? ;

normal_relation_factor : database_factor '.' relation_name ('@' ident)? ;

obj_access_ref : ident ('.' (ident | '*'))* ('(' sql_piece* ')')? ;

database_factor : ident ;

relation_name : ident ;

ident
    : IDENT | QUOTED_IDENT
    | REPLACE | EDITIONABLE | NONEDITIONABLE | BODY | TYPE | SELF | RESULT | AUTHID | DETERMINISTIC | PIPELINED
    | PARALLEL_ENABLE | RESULT_CACHE | MEMBER | STATIC | MAP | CONSTRUCTOR | NOCOPY | REVERSE | IMMEDIATE | BULK
    ;

// ---------------------------------------------------------------- tokens

AS : A S ;
AUTHID : A U T H I D ;
BEGIN : B E G I N ;
BODY : B O D Y ;
BULK : B U L K ;
CALL : C A L L ;
CASE : C A S E ;
CLOSE : C L O S E ;
COMMIT : C O M M I T ;
CONNECT : C O N N E C T ;
CONSTANT : C O N S T A N T ;
CONSTRUCTOR : C O N S T R U C T O R ;
CONTINUE : C O N T I N U E ;
CREATE : C R E A T E ;
CROSS : C R O S S ;
CURSOR : C U R S O R ;
DECLARE : D E C L A R E ;
DEFAULT : D E F A U L T ;
DELETE : D E L E T E ;
DETERMINISTIC : D E T E R M I N I S T I C ;
EDITIONABLE : E D I T I O N A B L E ;
ELSE : E L S E ;
ELSIF : E L S I F ;
END : E N D ;
EXCEPTION : E X C E P T I O N ;
EXECUTE : E X E C U T E ;
EXIT : E X I T ;
FETCH : F E T C H ;
FOR : F O R ;
FORALL : F O R A L L ;
FROM : F R O M ;
FULL : F U L L ;
FUNCTION : F U N C T I O N ;
GOTO : G O T O ;
GROUP : G R O U P ;
HAVING : H A V I N G ;
IF : I F ;
IMMEDIATE : I M M E D I A T E ;
IN : I N ;
INNER : I N N E R ;
INSERT : I N S E R T ;
INTERSECT : I N T E R S E C T ;
INTO : I N T O ;
IS : I S ;
JOIN : J O I N ;
LEFT : L E F T ;
LOCK : L O C K ;
LOOP : L O O P ;
MAP : M A P ;
MEMBER : M E M B E R ;
MERGE : M E R G E ;
MINUS : M I N U S ;
NATURAL : N A T U R A L ;
NOCOPY : N O C O P Y ;
NONEDITIONABLE : N O N E D I T I O N A B L E ;
NOT : N O T ;
NULL_ : N U L L ;
ON : O N ;
OPEN : O P E N ;
OR : O R ;
ORDER : O R D E R ;
OUT : O U T ;
PACKAGE : P A C K A G E ;
PARALLEL_ENABLE : P A R A L L E L '_' E N A B L E ;
PIPELINED : P I P E L I N E D ;
PRAGMA : P R A G M A ;
PROCEDURE : P R O C E D U R E ;
RAISE : R A I S E ;
REPLACE : R E P L A C E ;
RESULT : R E S U L T ;
RESULT_CACHE : R E S U L T '_' C A C H E ;
RETURN : R E T U R N ;
REVERSE : R E V E R S E ;
RIGHT : R I G H T ;
ROLLBACK : R O L L B A C K ;
SAVEPOINT : S A V E P O I N T ;
SELECT : S E L E C T ;
SELF : S E L F ;
SET : S E T ;
START : S T A R T ;
STATIC : S T A T I C ;
SUBTYPE : S U B T Y P E ;
THEN : T H E N ;
TRIGGER : T R I G G E R ;
TYPE : T Y P E ;
UNION : U N I O N ;
UPDATE : U P D A T E ;
USING : U S I N G ;
VALUES : V A L U E S ;
WHEN : W H E N ;
WHERE : W H E R E ;
WHILE : W H I L E ;
WITH : W I T H ;

IDENT : [a-zA-Z\u0080-\uFFFF] [a-zA-Z_$#0-9\u0080-\uFFFF]* ;
QUOTED_IDENT : '"' (~'"' | '""')* '"' ;
STRING : [nN]? '\'' (~'\'' | '\'\'')* '\'' ;
NUMBER : [0-9]+ ('.' [0-9]+)? ([eE] [+-]? [0-9]+)? ;

SEMI : ';' ;
LPAREN : '(' ;
RPAREN : ')' ;
COMMA : ',' ;
DOTDOT : '..' ;
DOT : '.' ;
ASSIGN : ':=' ;
ARROW : '=>' ;
COLON : ':' ;
LABEL_START : '<<' ;
LABEL_END : '>>' ;
AT : '@' ;
STAR : '*' ;
SLASH : '/' ;

WS : [ \t\r\n\f]+ -> channel(HIDDEN) ;
LINE_COMMENT : '--' ~[\r\n]* -> channel(HIDDEN) ;
BLOCK_COMMENT : '/*' .*? '*/' -> channel(HIDDEN) ;

// any other character, so that the lexer never fails
OTHER : . ;

fragment A : [aA] ; fragment B : [bB] ; fragment C : [cC] ; fragment D : [dD] ; fragment E : [eE] ;
fragment F : [fF] ; fragment G : [gG] ; fragment H : [hH] ; fragment I : [iI] ; fragment J : [jJ] ;
fragment K : [kK] ; fragment L : [lL] ; fragment M : [mM] ; fragment N : [nN] ; fragment O : [oO] ;
fragment P : [pP] ; fragment Q : [qQ] ; fragment R : [rR] ; fragment S : [sS] ; fragment T : [tT] ;
fragment U : [uU] ; fragment V : [vV] ; fragment W : [wW] ; fragment X : [xX] ; fragment Y : [yY] ;
fragment Z : [zZ] ;
