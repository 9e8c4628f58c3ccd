// Stand-in for the SQL statement parser library's MySQL mode PL grammar (PLLexer / PLParser of
// com.veldevel.tools.sqlparser.obmysql). It reads CREATE PROCEDURE / FUNCTION / TRIGGER with their
// bodies. Embedded SQL statements and expressions are matched as plain tokens and handed to
// ForwardSQL / ForwardExpr (ForwardingParser), which parse them again with the SQL rules at the end of
// this file: dotted names become normal_relation_factor (tables), column_ref, func_expr, and a CALL
// target is sp_call_name. Keywords ignore case; whitespace and comments are on the hidden channel.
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

// ---------------------------------------------------------------- routines

stmt_block : ';'* (stmt (';'+ stmt)* ';'*)? EOF ;

stmt : create_procedure_stmt | create_function_stmt | create_trigger_stmt ;

create_procedure_stmt
    : CREATE definer? PROCEDURE normal_relation_factor '(' (sp_param (',' sp_param)*)? ')' sp_chistic*
      sp_proc_stmt
    ;

create_function_stmt
    : CREATE definer? FUNCTION normal_relation_factor '(' (sp_param (',' sp_param)*)? ')'
      RETURNS returns_type sp_chistic* sp_proc_stmt
    ;

create_trigger_stmt
    : CREATE definer? TRIGGER normal_relation_factor (BEFORE | AFTER) (INSERT | UPDATE | DELETE)
      ON normal_relation_factor FOR EACH ROW ((FOLLOWS | PRECEDES) ident)? sp_proc_stmt
    ;

definer : DEFINER '=' (CURRENT_USER ('(' ')')? | user_name) ;

user_name : (ident | STRING) ('@' (ident | STRING))? ;

sp_param : (IN | OUT | INOUT)? param_name param_type ;

param_name : ident ;

param_type : (sql_group | ~(',' | '(' | ')' | ';' | DEFAULT))+ ;

returns_type : (IDENT | sql_group)+ ;

sp_chistic
    : COMMENT STRING
    | LANGUAGE SQL
    | NOT? DETERMINISTIC
    | CONTAINS SQL
    | NO SQL
    | (READS | MODIFIES) SQL DATA
    | SQL SECURITY (DEFINER | INVOKER)
    ;

// ---------------------------------------------------------------- statements

sp_proc_stmt
    : sp_block
    | IF pl_expr THEN sp_stmts (ELSEIF pl_expr THEN sp_stmts)* (ELSE sp_stmts)? END IF
    | CASE pl_expr? (WHEN pl_expr THEN sp_stmts)+ (ELSE sp_stmts)? END CASE
    | (label ':')? WHILE pl_expr DO sp_stmts END WHILE label?
    | (label ':')? REPEAT sp_stmts UNTIL pl_expr END REPEAT label?
    | (label ':')? LOOP sp_stmts END LOOP label?
    | (LEAVE | ITERATE) label
    | RETURN pl_expr
    | CALL sp_call_name ('(' (pl_expr (',' pl_expr)*)? ')')?
    | (OPEN | CLOSE) ident
    | FETCH (NEXT? FROM)? ident INTO ident (',' ident)*
    | sql_text
    ;

sp_block : (label ':')? BEGIN (sp_decl ';')* (sp_proc_stmt ';')* END label? ;

sp_stmts : (sp_proc_stmt ';')+ ;

label : ident ;

sp_decl
    : DECLARE ident CONDITION FOR (SQLSTATE VALUE? STRING | NUMBER)
    | DECLARE (CONTINUE | EXIT | UNDO) HANDLER FOR handler_cond (',' handler_cond)* sp_proc_stmt
    | DECLARE ident CURSOR FOR sql_text
    | var_decl
    ;

var_decl : DECLARE var_common_name (',' var_common_name)* param_type (DEFAULT pl_expr)? ;

var_common_name : ident ;

handler_cond : SQLSTATE VALUE? STRING | NOT FOUND | SQLWARNING | SQLEXCEPTION | NUMBER | ident ;

sp_call_name : ident ('.' ident)? ;

// an embedded SQL statement: any tokens up to ';', not starting with a word that ends a block
sql_text
    : (sql_group | ~(END | ELSE | ELSEIF | WHEN | UNTIL | ';' | '(' | ')')) (sql_group | ~(';' | '(' | ')'))*
      { ForwardSQL($ctx, "sql_stmt"); }
    ;

// an embedded expression: any tokens up to a word or mark that follows an expression
pl_expr
    : (sql_group | case_expr | ~(THEN | DO | END | WHEN | CASE | ';' | ',' | '(' | ')'))+
      { ForwardExpr($ctx, "expr"); }
    ;

case_expr : CASE (sql_group | case_expr | ~(END | CASE | ';' | '(' | ')'))* END ;

sql_group : '(' (sql_group | ~('(' | ')'))* ')' ;

// ---------------------------------------------------------------- forwarded SQL

sql_stmt : sql_piece* EOF ;

expr : sql_piece* EOF ;

sql_piece
    : (FROM | JOIN | INTO | UPDATE | TABLE) table_ref (',' table_ref)*
    | func_expr
    | column_ref
    | '(' sql_piece* ')'
    | ~('(' | ')')
    ;

table_ref : normal_relation_factor relation_name? ;

normal_relation_factor : database_factor '.' relation_name | relation_name ;

column_ref : database_factor '.' relation_name '.' column_name | relation_name '.' column_name ;

func_expr : (relation_name '.')? ident '(' sql_piece* ')' ;

database_factor : ident ;

relation_name : ident ;

column_name : ident | '*' ;

ident
    : IDENT | BQ_IDENT
    | DEFINER | INVOKER | COMMENT | LANGUAGE | DETERMINISTIC | CONTAINS | DATA | SECURITY | NO
    | BEFORE | AFTER | FOLLOWS | PRECEDES | EACH | ROW | HANDLER | CONTINUE | EXIT | UNDO
    | VALUE | FOUND | NEXT | OPEN | CLOSE
    ;

// ---------------------------------------------------------------- tokens

AFTER : A F T E R ;
BEFORE : B E F O R E ;
BEGIN : B E G I N ;
CALL : C A L L ;
CASE : C A S E ;
CLOSE : C L O S E ;
COMMENT : C O M M E N T ;
CONDITION : C O N D I T I O N ;
CONTAINS : C O N T A I N S ;
CONTINUE : C O N T I N U E ;
CREATE : C R E A T E ;
CURRENT_USER : C U R R E N T '_' U S E R ;
CURSOR : C U R S O R ;
DATA : D A T A ;
DECLARE : D E C L A R E ;
DEFAULT : D E F A U L T ;
DEFINER : D E F I N E R ;
DELETE : D E L E T E ;
DETERMINISTIC : D E T E R M I N I S T I C ;
DO : D O ;
EACH : E A C H ;
ELSE : E L S E ;
ELSEIF : E L S E I F ;
END : E N D ;
EXIT : E X I T ;
FETCH : F E T C H ;
FOLLOWS : F O L L O W S ;
FOR : F O R ;
FOUND : F O U N D ;
FROM : F R O M ;
FUNCTION : F U N C T I O N ;
HANDLER : H A N D L E R ;
IF : I F ;
IN : I N ;
INOUT : I N O U T ;
INSERT : I N S E R T ;
INTO : I N T O ;
INVOKER : I N V O K E R ;
ITERATE : I T E R A T E ;
JOIN : J O I N ;
LANGUAGE : L A N G U A G E ;
LEAVE : L E A V E ;
LOOP : L O O P ;
MODIFIES : M O D I F I E S ;
NEXT : N E X T ;
NO : N O ;
NOT : N O T ;
ON : O N ;
OPEN : O P E N ;
OUT : O U T ;
PRECEDES : P R E C E D E S ;
PROCEDURE : P R O C E D U R E ;
READS : R E A D S ;
REPEAT : R E P E A T ;
RETURN : R E T U R N ;
RETURNS : R E T U R N S ;
ROW : R O W ;
SECURITY : S E C U R I T Y ;
SQL : S Q L ;
SQLEXCEPTION : S Q L E X C E P T I O N ;
SQLSTATE : S Q L S T A T E ;
SQLWARNING : S Q L W A R N I N G ;
TABLE : T A B L E ;
THEN : T H E N ;
TRIGGER : T R I G G E R ;
UNDO : U N D O ;
UNTIL : U N T I L ;
UPDATE : U P D A T E ;
VALUE : V A L U E ;
WHEN : W H E N ;
WHILE : W H I L E ;

IDENT : [a-zA-Z_$\u0080-\uFFFF] [a-zA-Z_$0-9\u0080-\uFFFF]* ;
BQ_IDENT : '`' (~'`' | '``')* '`' ;
STRING : '\'' (~['\\] | '\\' . | '\'\'')* '\'' | '"' (~["\\] | '\\' . | '""')* '"' ;
NUMBER : [0-9]+ ('.' [0-9]+)? ([eE] [+-]? [0-9]+)? ;

SEMI : ';' ;
LPAREN : '(' ;
RPAREN : ')' ;
COMMA : ',' ;
DOT : '.' ;
COLON : ':' ;
EQ : '=' ;
AT : '@' ;
STAR : '*' ;

WS : [ \t\r\n\f]+ -> channel(HIDDEN) ;
LINE_COMMENT : ('--' | '#') ~[\r\n]* -> channel(HIDDEN) ;
BLOCK_COMMENT : '/*' .*? '*/' -> channel(HIDDEN) ;

// any other character, so that the lexer never fails
OTHER : . ;

fragment A : [aA] ; fragment B : [bB] ; fragment C : [cC] ; fragment D : [dD] ; fragment E : [eE] ;
fragment F : [fF] ; fragment G : [gG] ; fragment H : [hH] ; fragment I : [iI] ; fragment J : [jJ] ;
fragment K : [kK] ; fragment L : [lL] ; fragment M : [mM] ; fragment N : [nN] ; fragment O : [oO] ;
fragment P : [pP] ; fragment Q : [qQ] ; fragment R : [rR] ; fragment S : [sS] ; fragment T : [tT] ;
fragment U : [uU] ; fragment V : [vV] ; fragment W : [wW] ; fragment X : [xX] ; fragment Y : [yY] ;
fragment Z : [zZ] ;
