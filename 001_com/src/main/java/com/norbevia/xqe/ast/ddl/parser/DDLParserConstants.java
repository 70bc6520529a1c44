/*
 * Numbers every token kind the DDL lexer can return, and tokenImage gives each kind's display
 * text; a kind number is its index in tokenImage, so both lists must stay in step when a token is
 * added or removed.
 */
package com.norbevia.xqe.ast.ddl.parser;

public interface DDLParserConstants {

  /**
   * End of input is kind 0; kinds 1 to 4 have no named constant, and their images are the space,
   * tab, newline and carriage return characters.
   */
  int EOF = 0;
  int SINGLE_LINE_COMMENT = 5;
  int LETTER = 6;
  int DIGIT = 7;
  int LPAREN = 8;
  int RPAREN = 9;
  int LBRACKET = 10;
  int RBRACKET = 11;
  int COMMA = 12;
  int SEMICOLON = 13;
  int EQL = 14;
  /**
   * Keyword kinds run from 15 to 87, and their tokenImage entries show they are written in lower
   * case.
   */
  int AGGREGATE = 15;
  int ARRAY = 16;
  int AS = 17;
  int BEGIN = 18;
  int BIGINT = 19;
  int BINARY = 20;
  int BIT = 21;
  int BLOB = 22;
  int BOOLEAN = 23;
  int CALLED = 24;
  int CAST = 25;
  int CHAR = 26;
  int CHARACTER = 27;
  int CLOB = 28;
  int CONTAINS = 29;
  int CREATE = 30;
  int DATE = 31;
  int DATA = 32;
  int DEC = 33;
  int DECIMAL = 34;
  int DETERMINISTIC = 35;
  int DOUBLE = 36;
  int DYNAMIC = 37;
  int END = 38;
  int EXTERNAL = 39;
  int FLOAT = 40;
  int FROM = 41;
  int FUNCTION = 42;
  int GENERAL = 43;
  int IN = 44;
  int INOUT = 45;
  int INSTALL = 46;
  int INPUT = 47;
  int INT = 48;
  int INTEGER = 49;
  int INTERVAL = 50;
  int JAVA = 51;
  int JAVA_OBJECT = 52;
  int LANGUAGE = 53;
  int LOCATOR = 54;
  int MODIFIES = 55;
  int NAME = 56;
  int NATIONAL = 57;
  int NCHAR = 58;
  int NO = 59;
  int NOT = 60;
  int NULL = 61;
  int NUMERIC = 62;
  int NVARCHAR = 63;
  int ON = 64;
  int OUT = 65;
  int PARAMETER = 66;
  int PRECISION = 67;
  int PROCEDURE = 68;
  int READS = 69;
  int REAL = 70;
  int REMOVE = 71;
  int RETURN = 72;
  int RETURNS = 73;
  int RESULT = 74;
  int SMALLINT = 75;
  int SETS = 76;
  int SQLACTIONS = 77;
  int SQL = 78;
  int STYLE = 79;
  int TABLE = 80;
  int TIME = 81;
  int TIMESTAMP = 82;
  int VARCHAR = 83;
  int VARYING = 84;
  int WITH = 85;
  int XML = 86;
  int ZONE = 87;
  /**
   * From here on the kinds are pattern-defined tokens, which tokenImage shows by name in angle
   * brackets rather than as literal text.
   */
  int PATH_QUALIFIED_IDENTIFIER = 88;
  int IDENTIFIER = 89;
  int REGULAR_IDENTIFIER = 90;
  int DELIMITED_IDENTIFIER = 91;
  int INTEGER_LITERAL = 92;
  int STRING_LITERAL = 93;
  int PREFIX = 94;
  int SUFFIX = 95;
  int WHITESPACE = 96;

  /**
   * A lexical state number, not a token kind, so sharing the value 0 with EOF causes no clash.
   */
  int DEFAULT = 0;

  /**
   * Entry i is the quoted text of kind i, as JavaCC parse errors use it; for example, LPAREN is 8
   * and tokenImage[8] is the opening parenthesis in quotes, and the last entry, index 96, is
   * WHITESPACE.
   */
  String[] tokenImage = {
    "<EOF>",
    "\" \"",
    "\"\\t\"",
    "\"\\n\"",
    "\"\\r\"",
    "<SINGLE_LINE_COMMENT>",
    "<LETTER>",
    "<DIGIT>",
    "\"(\"",
    "\")\"",
    "\"[\"",
    "\"]\"",
    "\",\"",
    "\";\"",
    "\"=\"",
    "\"aggregate\"",
    "\"array\"",
    "\"as\"",
    "\"begin\"",
    "\"bigint\"",
    "\"binary\"",
    "\"bit\"",
    "\"blob\"",
    "\"boolean\"",
    "\"called\"",
    "\"cast\"",
    "\"char\"",
    "\"character\"",
    "\"clob\"",
    "\"contains\"",
    "\"create\"",
    "\"date\"",
    "\"data\"",
    "\"dec\"",
    "\"decimal\"",
    "\"deterministics\"",
    "\"double\"",
    "\"dynamic\"",
    "\"end\"",
    "\"external\"",
    "\"float\"",
    "\"from\"",
    "\"function\"",
    "\"general\"",
    "\"in\"",
    "\"inout\"",
    "\"install\"",
    "\"input\"",
    "\"int\"",
    "\"integer\"",
    "\"interval\"",
    "\"java\"",
    "\"java_object\"",
    "\"language\"",
    "\"locator\"",
    "\"modifies\"",
    "\"name\"",
    "\"national\"",
    "\"nchar\"",
    "\"no\"",
    "\"not\"",
    "\"null\"",
    "\"numeric\"",
    "\"nvarchar\"",
    "\"on\"",
    "\"out\"",
    "\"parameter\"",
    "\"precision\"",
    "\"procedure\"",
    "\"reads\"",
    "\"real\"",
    "\"remove\"",
    "\"return\"",
    "\"returns\"",
    "\"result\"",
    "\"smallint\"",
    "\"sets\"",
    "\"sqlactions\"",
    "\"sql\"",
    "\"style\"",
    "\"table\"",
    "\"time\"",
    "\"timestamp\"",
    "\"varchar\"",
    "\"varying\"",
    "\"with\"",
    "\"xml\"",
    "\"zone\"",
    "<PATH_QUALIFIED_IDENTIFIER>",
    "<IDENTIFIER>",
    "<REGULAR_IDENTIFIER>",
    "<DELIMITED_IDENTIFIER>",
    "<INTEGER_LITERAL>",
    "<STRING_LITERAL>",
    "<PREFIX>",
    "<SUFFIX>",
    "<WHITESPACE>",
  };

}
