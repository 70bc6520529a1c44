/*
 * Token kinds and lexical states shared by the MA expression parser and its tokenizer, with a
 * printable image for each kind. Each kind constant is an index into tokenImage, which supplies
 * the token's text.
 */
package com.norbevia.xqe.ast.maExp.parser;

public interface MAExpressionParserConstants {

  int EOF = 0;
  /**
   * Kinds 1 to 6 and 20 to 25 have images but no named constant, which accounts for the gaps in
   * this numbering.
   */
  int WILDCARD = 7;
  int SEPARATOR = 8;
  int CALL_SEPARATOR = 9;
  int COLLECTION_TAG = 10;
  int QUERY_HINT_ACTION_TAG = 11;
  int PLAIN_PROPERTY_TAG = 12;
  int INT_PROPERTY_TAG = 13;
  int DOUBLE_QUOTE_TAG = 14;
  int CONSTRAINTDOT_TAG = 15;
  int CONSTRAINT_TAG = 16;
  int FDS_CONSTRAINT_TAG = 17;
  int MA_IDENTIFIER = 18;
  int STRING_LITERAL = 19;
  int LBRACKET = 26;
  int RBRACKET = 27;
  int ATSIGN = 28;
  int EQ = 29;
  int NEQ = 30;
  int PARAM_SEPARATOR = 31;
  int PARAM_START = 32;
  int PARAM_END = 33;
  int FDS_CONSTRAINT_TYPE = 34;
  int FDS_CONSTRAINT_CONTEXT = 35;
  int FDS_CONSTRAINT_VENDOR = 36;
  int STARTS_WITH_XPATH_FUNC = 37;
  int ENDS_WITH_XPATH_FUNC = 38;
  int CONTAINS_XPATH_FUNC = 39;
  int CONSTRAINT_VARIABLE = 40;
  int CONSTRAINT_MAX_DEPTH = 41;
  int ANY = 42;
  int LEFT_OPERAND = 43;
  int RIGHT_OPERAND = 44;
  int SINGLE_QUOTED_STRING = 45;

  /**
   * These two constants number lexical states, a range separate from the token kinds, so DEFAULT
   * and EOF can both be 0.
   */
  int DEFAULT = 0;
  int CONSTRAINT_EXP = 1;

  /**
   * The entry order must follow the kind numbers: index 7 is the asterisk for WILDCARD and index
   * 45 is SINGLE_QUOTED_STRING. Inserting an entry would shift every later kind.
   */
  String[] tokenImage = {
    "<EOF>",
    "\" \"",
    "\"\\t\"",
    "\"\\n\"",
    "\"\\r\"",
    "<token of kind 5>",
    "<token of kind 6>",
    "\"*\"",
    "\"/@\"",
    "\"/\"",
    "\"./\"",
    "\"./@\"",
    "\"*/@\"",
    "\"*/@_\"",
    "\"\\\"\"",
    "\".[\"",
    "\"[\"",
    "\"FDS\"",
    "<MA_IDENTIFIER>",
    "<STRING_LITERAL>",
    "\" \"",
    "\"\\t\"",
    "\"\\n\"",
    "\"\\r\"",
    "<token of kind 24>",
    "<token of kind 25>",
    "\"[\"",
    "\"]\"",
    "\"@\"",
    "\"=\"",
    "\"!=\"",
    "\",\"",
    "\"(\"",
    "\")\"",
    "\"@type\"",
    "\"@context\"",
    "\"@vendor\"",
    "\"starts-with\"",
    "\"ends-with\"",
    "\"contains\"",
    "\"_variable\"",
    "\"Max_Depth\"",
    "<ANY>",
    "<LEFT_OPERAND>",
    "<RIGHT_OPERAND>",
    "<SINGLE_QUOTED_STRING>",
  };

}
