/*
 * The filter language of the no-code lists: comparisons (field, OP, value) joined with AND/OR,
 * grouped with parentheses. AND and OR have the same precedence and group left to right, so
 * "A OR B AND C" means "(A OR B) AND C". FilterVisitor turns a parse into a QFilter.
 */
grammar G;

parse : filterExp EOF ;

filterExp : exp ;

exp
    : exp logic_operator exp
    | '(' exp ')'
    | compare_exp
    ;

compare_exp : '(' fieldName ',' compare_operator ',' value_exp ')' ;

logic_operator : AND | OR ;

fieldName : ID ('.' ID)* ;

compare_operator : EQ | NQ | BT | LT | BQ | LQ | IN | NI | CS | BG | NC ;

// the raw text reaches the strategy, which strips the quotes; a list goes quoted: '1,2'
value_exp : STRING | NUMBER | ID | ;

AND : 'AND' | 'and' ;
OR  : 'OR' | 'or' ;

EQ : 'EQ' ;
NQ : 'NQ' ;
BT : 'BT' ;
LT : 'LT' ;
BQ : 'BQ' ;
LQ : 'LQ' ;
IN : 'IN' ;
NI : 'NI' ;
CS : 'CS' ;
BG : 'BG' ;
NC : 'NC' ;

STRING : '\'' ~[']* '\'' | '"' ~["]* '"' ;
NUMBER : '-'? [0-9]+ ('.' [0-9]+)? ;
ID     : [a-zA-Z_] [a-zA-Z_0-9]* ;
WS     : [ \t\r\n]+ -> skip ;
