package com.norbevia.xqe.ast.macro.parser;

/**
 * Token literal values and constants.
 */
public interface MacroParserConstants {

  /** End of File. */
  int EOF = 0;
  /** RegularExpression Id. */
  int SQL_TEXT_HASH = 7;
  /** RegularExpression Id. */
  int HASH = 8;
  /** RegularExpression Id. */
  int ITEM_SCAN_HASH = 9;
  /** RegularExpression Id. */
  int ITEM_SCAN_HASH_CLOSE = 10;
  /** RegularExpression Id. */
  int IPERIOD = 11;
  /** RegularExpression Id. */
  int SHORTARROW = 12;
  /** RegularExpression Id. */
  int ICOLON = 13;
  /** RegularExpression Id. */
  int NAMEPART = 14;
  /** RegularExpression Id. */
  int BRACKETEDNAME_ITEMSCAN = 15;
  /** RegularExpression Id. */
  int ANY = 16;
  /** RegularExpression Id. */
  int SINGLE_QUOTED_STRING = 17;
  /** RegularExpression Id. */
  int DOUBLE_QUOTED_STRING = 18;
  /** RegularExpression Id. */
  int PROMPT_STRING = 19;
  /** RegularExpression Id. */
  int LINECOMMENT1 = 20;
  /** RegularExpression Id. */
  int LINECOMMENT2 = 21;
  /** RegularExpression Id. */
  int MULTILINECOMMENT = 22;
  /** RegularExpression Id. */
  int ANY_SQL_TEXT = 23;
  /** RegularExpression Id. */
  int SINGLE_QUOTED_STRING_SQL_TEXT = 24;
  /** RegularExpression Id. */
  int DOUBLE_QUOTED_STRING_SQL_TEXT = 25;
  /** RegularExpression Id. */
  int LINECOMMENT1_SQL_TEXT = 26;
  /** RegularExpression Id. */
  int LINECOMMENT2_SQL_TEXT = 27;
  /** RegularExpression Id. */
  int MULTILINECOMMENT_SQL_TEXT = 28;
  /** RegularExpression Id. */
  int SPARQL_IRI_SQL_TEXT = 29;
  /** RegularExpression Id. */
  int INTEGER_LITERAL = 30;
  /** RegularExpression Id. */
  int STRING_LITERAL = 31;
  /** RegularExpression Id. */
  int mSINGLE_QUOTED_STRING = 32;
  /** RegularExpression Id. */
  int mDOUBLE_QUOTED_STRING = 33;
  /** RegularExpression Id. */
  int MHASH = 34;
  /** RegularExpression Id. */
  int SQL_TEXT_HASH_CLOSE = 35;
  /** RegularExpression Id. */
  int DOLLAR = 36;
  /** RegularExpression Id. */
  int PERCENT = 37;
  /** RegularExpression Id. */
  int ATSIGN = 38;
  /** RegularExpression Id. */
  int COMMA = 39;
  /** RegularExpression Id. */
  int OPENPAREN = 40;
  /** RegularExpression Id. */
  int CLOSEPAREN = 41;
  /** RegularExpression Id. */
  int MOPENBRACKET = 42;
  /** RegularExpression Id. */
  int MCLOSEBRACKET = 43;
  /** RegularExpression Id. */
  int OPENCURLY = 44;
  /** RegularExpression Id. */
  int CLOSECURLY = 45;
  /** RegularExpression Id. */
  int PLUS = 46;
  /** RegularExpression Id. */
  int EQUAL = 47;
  /** RegularExpression Id. */
  int SEMICOLON = 48;
  /** RegularExpression Id. */
  int COLON = 49;
  /** RegularExpression Id. */
  int STAR = 50;
  /** RegularExpression Id. */
  int PERIOD = 51;
  /** RegularExpression Id. */
  int ARGUMENTS = 52;
  /** RegularExpression Id. */
  int AWAIT = 53;
  /** RegularExpression Id. */
  int BREAK = 54;
  /** RegularExpression Id. */
  int CASE = 55;
  /** RegularExpression Id. */
  int CATCH = 56;
  /** RegularExpression Id. */
  int CLASS = 57;
  /** RegularExpression Id. */
  int CONST = 58;
  /** RegularExpression Id. */
  int CONTINUE = 59;
  /** RegularExpression Id. */
  int DEBUGGER = 60;
  /** RegularExpression Id. */
  int DEFAULTKW = 61;
  /** RegularExpression Id. */
  int DELETE = 62;
  /** RegularExpression Id. */
  int DO = 63;
  /** RegularExpression Id. */
  int ELSE = 64;
  /** RegularExpression Id. */
  int END = 65;
  /** RegularExpression Id. */
  int ENUM = 66;
  /** RegularExpression Id. */
  int EVAL = 67;
  /** RegularExpression Id. */
  int EXPORT = 68;
  /** RegularExpression Id. */
  int EXTENDS = 69;
  /** RegularExpression Id. */
  int FALSE = 70;
  /** RegularExpression Id. */
  int FINALLY = 71;
  /** RegularExpression Id. */
  int FOR = 72;
  /** RegularExpression Id. */
  int FUNCTION = 73;
  /** RegularExpression Id. */
  int IF = 74;
  /** RegularExpression Id. */
  int IMPLEMENTS = 75;
  /** RegularExpression Id. */
  int IMPORT = 76;
  /** RegularExpression Id. */
  int IN = 77;
  /** RegularExpression Id. */
  int INFINITY = 78;
  /** RegularExpression Id. */
  int INSTANCEOF = 79;
  /** RegularExpression Id. */
  int INTERFACE = 80;
  /** RegularExpression Id. */
  int LET = 81;
  /** RegularExpression Id. */
  int NAN = 82;
  /** RegularExpression Id. */
  int NEW = 83;
  /** RegularExpression Id. */
  int NULL = 84;
  /** RegularExpression Id. */
  int PACKAGE = 85;
  /** RegularExpression Id. */
  int PRIVATE = 86;
  /** RegularExpression Id. */
  int PROTECTED = 87;
  /** RegularExpression Id. */
  int PUBLIC = 88;
  /** RegularExpression Id. */
  int RETURN = 89;
  /** RegularExpression Id. */
  int STATIC = 90;
  /** RegularExpression Id. */
  int SUPER = 91;
  /** RegularExpression Id. */
  int SWITCH = 92;
  /** RegularExpression Id. */
  int THEN = 93;
  /** RegularExpression Id. */
  int THIS = 94;
  /** RegularExpression Id. */
  int THROW = 95;
  /** RegularExpression Id. */
  int TRUE = 96;
  /** RegularExpression Id. */
  int TRY = 97;
  /** RegularExpression Id. */
  int TYPEOF = 98;
  /** RegularExpression Id. */
  int UNDEFINED = 99;
  /** RegularExpression Id. */
  int VAR = 100;
  /** RegularExpression Id. */
  int VOID = 101;
  /** RegularExpression Id. */
  int WHEN = 102;
  /** RegularExpression Id. */
  int WHILE = 103;
  /** RegularExpression Id. */
  int WITH = 104;
  /** RegularExpression Id. */
  int YIELD = 105;
  /** RegularExpression Id. */
  int LETTER = 106;
  /** RegularExpression Id. */
  int DIGIT = 107;
  /** RegularExpression Id. */
  int IDENTIFIER = 108;
  /** RegularExpression Id. */
  int BRACKETEDNAME = 109;
  /** RegularExpression Id. */
  int BIDENTIFIER = 110;

  /** Lexical state. */
  int IN_MACRO = 0;
  /** Lexical state. */
  int SQL_TEXT_IN_MACRO = 1;
  /** Lexical state. */
  int ITEM_SCAN = 2;
  /** Lexical state. */
  int ITEM_SCAN_IN_MACRO = 3;
  /** Lexical state. */
  int SQL_TEXT = 4;
  /** Lexical state. */
  int DEFAULT = 5;
  /** Lexical state. */
  int IN_MACRO_BRACKETED_NAME = 6;

  /** Literal token values. */
  String[] tokenImage = {
  "<EOF>",
  "\" \"",
  "\"\\t\"",
  "\"\\n\"",
  "\"\\r\"",
  "<token of kind 5>",
  "<token of kind 6>",
  "\"#\"",
  "\"#\"",
  "\"#\"",
  "\"#\"",
  "\".\"",
  "\"->\"",
  "\":\"",
  "<NAMEPART>",
  "<BRACKETEDNAME_ITEMSCAN>",
  "<ANY>",
  "<SINGLE_QUOTED_STRING>",
  "<DOUBLE_QUOTED_STRING>",
  "<PROMPT_STRING>",
  "<LINECOMMENT1>",
  "<LINECOMMENT2>",
  "<MULTILINECOMMENT>",
  "<ANY_SQL_TEXT>",
  "<SINGLE_QUOTED_STRING_SQL_TEXT>",
  "<DOUBLE_QUOTED_STRING_SQL_TEXT>",
  "<LINECOMMENT1_SQL_TEXT>",
  "<LINECOMMENT2_SQL_TEXT>",
  "<MULTILINECOMMENT_SQL_TEXT>",
  "<SPARQL_IRI_SQL_TEXT>",
  "<INTEGER_LITERAL>",
  "<STRING_LITERAL>",
  "<mSINGLE_QUOTED_STRING>",
  "<mDOUBLE_QUOTED_STRING>",
  "\"#\"",
  "\"#\"",
  "\"$\"",
  "\"%\"",
  "\"@\"",
  "\",\"",
  "\"(\"",
  "\")\"",
  "\"[\"",
  "\"]\"",
  "\"{\"",
  "\"}\"",
  "\"+\"",
  "\"=\"",
  "\";\"",
  "\":\"",
  "\"*\"",
  "\".\"",
  "\"arguments\"",
  "\"await\"",
  "\"break\"",
  "\"case\"",
  "\"catch\"",
  "\"class\"",
  "\"const\"",
  "\"continue\"",
  "\"debugger\"",
  "\"default\"",
  "\"delete\"",
  "\"do\"",
  "\"else\"",
  "\"end\"",
  "\"enum\"",
  "\"eval\"",
  "\"export\"",
  "\"extends\"",
  "\"false\"",
  "\"finally\"",
  "\"for\"",
  "\"function\"",
  "\"if\"",
  "\"implements\"",
  "\"import\"",
  "\"in\"",
  "\"Infinity\"",
  "\"instanceof\"",
  "\"interface\"",
  "\"let\"",
  "\"NaN\"",
  "\"new\"",
  "\"null\"",
  "\"package\"",
  "\"private\"",
  "\"protected\"",
  "\"public\"",
  "\"return\"",
  "\"static\"",
  "\"super\"",
  "\"switch\"",
  "\"then\"",
  "\"this\"",
  "\"throw\"",
  "\"true\"",
  "\"try\"",
  "\"typeof\"",
  "\"undefined\"",
  "\"var\"",
  "\"void\"",
  "\"when\"",
  "\"while\"",
  "\"with\"",
  "\"yield\"",
  "<LETTER>",
  "<DIGIT>",
  "<IDENTIFIER>",
  "<BRACKETEDNAME>",
  "<BIDENTIFIER>",
  };

}
