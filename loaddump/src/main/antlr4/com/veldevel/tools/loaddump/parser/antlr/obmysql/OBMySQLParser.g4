/*
 * MySQL-mode DDL grammar used by Remap and database restore. It spells out the statements
 * whose names are inspected (CREATE TABLE/INDEX/DATABASE, COMMENT ON) and reads any other
 * statement with a permissive fallback (other_stmt), in which a dotted name still comes out
 * as normal_relation_factor (two parts), column_ref (three parts) or func_expr (a qualified
 * call). A statement with an inner ';' (a BEGIN ... END body) does not parse here.
 * Callers look rules up by name: keep the rule names and add no #labels to these rules.
 */
parser grammar OBMySQLParser;

options { tokenVocab = OBMySQLLexer; }

sql_stmt
    : stmt? SEMI? EOF
    ;

stmt
    : create_table_stmt
    | create_index_stmt
    | create_database_stmt
    | set_comment_stmt
    | other_stmt
    ;

create_table_stmt
    : CREATE TEMPORARY? TABLE (IF NOT EXISTS)? relation_factor other_elem*
    ;

create_index_stmt
    : CREATE (UNIQUE | FULLTEXT | SPATIAL)? INDEX normal_relation_factor (USING relation_name)?
      ON relation_factor other_elem*
    ;

create_database_stmt
    : CREATE (DATABASE | SCHEMA) (IF NOT EXISTS)? database_factor other_elem*
    ;

set_comment_stmt
    : COMMENT ON TABLE normal_relation_factor IS STRING
    | COMMENT ON COLUMN column_definition_ref IS STRING
    ;

// A statement that opens like one of the statements above is not taken here, so a fault in
// it stays a syntax error (the callers then retry with the other lexer mode).
other_stmt
    : CREATE ~(TABLE | TEMPORARY | INDEX | UNIQUE | FULLTEXT | SPATIAL | DATABASE | SCHEMA
        | SEMI | LPAREN | RPAREN | REFERENCES) other_elem*
    | ~(CREATE | COMMENT | SEMI | LPAREN | RPAREN | REFERENCES) other_elem*
    | LPAREN other_elem* RPAREN other_elem*
    ;

// Where several alternatives fit, ANTLR takes the first, so a dotted name goes to the longest
// name rule.
other_elem
    : references_clause
    | func_expr
    | column_ref
    | normal_relation_factor
    | LPAREN other_elem* RPAREN
    | ~(SEMI | LPAREN | RPAREN | REFERENCES)
    ;

references_clause
    : REFERENCES relation_factor
    ;

func_expr
    : relation_name DOT function_name LPAREN other_elem* RPAREN
    ;

function_name
    : relation_name
    | mysql_reserved_keyword
    ;

relation_factor
    : normal_relation_factor
    | DOT relation_name
    ;

normal_relation_factor
    : database_factor DOT (relation_name | mysql_reserved_keyword)
    | relation_name
    ;

column_definition_ref
    : database_factor DOT relation_name DOT column_name
    | relation_name DOT column_name
    ;

column_ref
    : database_factor DOT relation_name DOT (column_name | mysql_reserved_keyword)
    ;

database_factor
    : relation_name
    ;

column_name
    : relation_name
    ;

relation_name
    : NAME
    | BACKTICK_NAME
    | DQ_NAME
    | unreserved_keyword
    ;

unreserved_keyword
    : TEMPORARY
    | COMMENT
    ;

mysql_reserved_keyword
    : CREATE | TABLE | INDEX | UNIQUE | FULLTEXT | SPATIAL | USING | ON | IF | NOT | EXISTS
    | REFERENCES | COLUMN | IS | DATABASE | SCHEMA
    ;
