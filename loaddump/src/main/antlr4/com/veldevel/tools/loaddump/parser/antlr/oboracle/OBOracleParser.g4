/*
 * Oracle-mode DDL grammar used by Remap and database restore. It spells out the statements
 * whose names are inspected (CREATE TABLE/INDEX/USER, COMMENT ON, ALTER USER, GRANT,
 * CREATE/DROP SYNONYM) and reads any other statement with a permissive fallback (other_stmt),
 * in which a dotted name still comes out as normal_relation_factor (two parts) or
 * obj_access_ref (three or more), and a query keeps its scope (simple_select,
 * no_table_select) with its table aliases (tbl_name). A statement with a PL/SQL body (an
 * inner ';') does not parse here.
 * Callers look rules up by name: keep the rule names and add no #labels to these rules.
 */
parser grammar OBOracleParser;

options { tokenVocab = OBOracleLexer; }

sql_stmt
    : stmt? (SEMI | SLASH)* EOF
    ;

stmt
    : create_table_stmt
    | create_index_stmt
    | set_comment_stmt
    | create_user_stmt
    | alter_user_profile_stmt
    | alter_user_stmt
    | grant_stmt
    | create_synonym_stmt
    | drop_synonym_stmt
    | other_stmt
    ;

create_table_stmt
    : CREATE (GLOBAL TEMPORARY)? TABLE relation_factor other_elem* query?
    ;

create_index_stmt
    : CREATE (UNIQUE | BITMAP)? INDEX normal_relation_factor ON relation_factor other_elem*
    ;

set_comment_stmt
    : COMMENT ON TABLE normal_relation_factor IS STRING
    | COMMENT ON COLUMN column_definition_ref IS STRING
    ;

create_user_stmt
    : CREATE USER user_specification other_elem*
    ;

user_specification
    : user (IDENTIFIED BY VALUES? password)?
    ;

password
    : ~SEMI
    ;

alter_user_profile_stmt
    : ALTER USER user_with_host_name PROFILE relation_name
    ;

alter_user_stmt
    : ALTER USER user_with_host_name other_elem*
    ;

user_with_host_name
    : user (AT (relation_name | STRING))?
    ;

user
    : relation_name
    | STRING
    ;

grant_stmt
    : GRANT grant_privilege+ (ON obj_clause)? TO grant_user (COMMA grant_user)* other_elem*
    ;

// "ON COMMIT REFRESH" is a privilege name.
grant_privilege
    : ON COMMIT
    | LPAREN other_elem* RPAREN
    | ~(SEMI | ON | TO | LPAREN | RPAREN)
    ;

obj_clause
    : relation_name DOT relation_name
    | relation_name
    | DIRECTORY relation_name
    ;

grant_user
    : user
    | PUBLIC
    ;

create_synonym_stmt
    : CREATE (OR REPLACE)? (EDITIONABLE | NONEDITIONABLE)? PUBLIC? SYNONYM
      (database_factor DOT)? synonym_name FOR (database_factor DOT)? synonym_object
      (AT db_link)?
    ;

drop_synonym_stmt
    : DROP PUBLIC? SYNONYM (database_factor DOT)? synonym_name FORCE?
    ;

synonym_name
    : relation_name
    ;

synonym_object
    : relation_name
    ;

db_link
    : relation_name (DOT relation_name)*
    ;

// A statement that opens like one of the statements above is not taken here, so a fault in
// it stays a syntax error.
other_stmt
    : CREATE (OR REPLACE)? (EDITIONABLE | NONEDITIONABLE)? (PUBLIC ~(SYNONYM | SEMI))?
      ~(TABLE | GLOBAL | UNIQUE | BITMAP | INDEX | USER | PUBLIC | SYNONYM | OR | EDITIONABLE
        | NONEDITIONABLE | SEMI | LPAREN | RPAREN | REFERENCES | SELECT) other_elem* query?
    | ALTER ~(USER | SEMI | LPAREN | RPAREN | REFERENCES | SELECT) other_elem* query?
    | DROP (PUBLIC ~(SYNONYM | SEMI))?
      ~(PUBLIC | SYNONYM | SEMI | LPAREN | RPAREN | REFERENCES | SELECT) other_elem* query?
    | ~(CREATE | ALTER | DROP | COMMENT | GRANT | SEMI | LPAREN | RPAREN | REFERENCES | SELECT)
      other_elem* query?
    | LPAREN other_elem* query? RPAREN other_elem* query?
    | query
    ;

// Where several alternatives fit, ANTLR takes the first, so a dotted name goes to the longest
// name rule. A query runs to the end of its statement or parenthesis, so no loop ends by
// guessing.
other_elem
    : references_clause
    | obj_access_ref
    | normal_relation_factor
    | LPAREN other_elem* query? RPAREN
    | ~(SEMI | LPAREN | RPAREN | REFERENCES | SELECT)
    ;

references_clause
    : REFERENCES relation_factor
    ;

query
    : simple_select
    | no_table_select
    ;

simple_select
    : SELECT select_elem* FROM (tbl_name (COMMA tbl_name)*)? (JOIN tbl_name | select_elem)* query?
    ;

no_table_select
    : SELECT select_elem* query?
    ;

select_elem
    : obj_access_ref
    | normal_relation_factor
    | LPAREN other_elem* query? RPAREN
    | ~(SEMI | LPAREN | RPAREN | SELECT | FROM)
    ;

// A direct relation_name is the alias that hides an owner of the same name in the query.
tbl_name
    : relation_factor (AT db_link)? relation_name?
    | LPAREN other_elem* query? RPAREN relation_name?
    ;

relation_factor
    : normal_relation_factor
    | DOT relation_name
    ;

normal_relation_factor
    : database_factor DOT relation_name
    | relation_name
    ;

column_definition_ref
    : database_factor DOT relation_name DOT column_name
    | relation_name DOT column_name
    ;

obj_access_ref
    : relation_name DOT relation_name (DOT (relation_name | STAR))+
    ;

database_factor
    : relation_name
    ;

column_name
    : relation_name
    ;

relation_name
    : NAME
    | DQ_NAME
    | unreserved_keyword
    ;

unreserved_keyword
    : REPLACE | EDITIONABLE | NONEDITIONABLE | GLOBAL | TEMPORARY | BITMAP | COMMENT | USER
    | IDENTIFIED | PROFILE | COMMIT | DIRECTORY | SYNONYM | FORCE
    ;
