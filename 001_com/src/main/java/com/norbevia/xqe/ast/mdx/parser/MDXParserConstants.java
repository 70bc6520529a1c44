package com.norbevia.xqe.ast.mdx.parser;

/**
 * Token literal values and constants.
 */
public interface MDXParserConstants {

    /** End of File. */
    int EOF = 0;
    /** <single_line_comment> */
    int single_line_comment = 6;
    /** <single_line_comment_mk2> */
    int single_line_comment_mk2 = 7;
    /** <multi_line_comment> */
    int multi_line_comment = 8;
    /** "(" */
    int lparen = 9;
    /** ")" */
    int rparen = 10;
    /** "{" */
    int lbrace = 11;
    /** "}" */
    int rbrace = 12;
    /** "[" */
    int lbracket = 13;
    /** "]" */
    int rbracket = 14;
    /** ";" */
    int semicolon = 15;
    /** ":" */
    int colon = 16;
    /** "," */
    int comma = 17;
    /** "." */
    int dot = 18;
    /** "&" */
    int ampersand = 19;
    /** "+" */
    int plus = 20;
    /** "-" */
    int minus = 21;
    /** "*" */
    int asterisk = 22;
    /** "/" */
    int solidus = 23;
    /** "%" */
    int percent = 24;
    /** "=" */
    int equals_operator = 25;
    /** "<>" */
    int not_equals_operator = 26;
    /** ">" */
    int greater_than_operator = 27;
    /** "<" */
    int less_than_operator = 28;
    /** ">=" */
    int greater_than_or_equals_operator = 29;
    /** "<=" */
    int less_than_or_equals_operator = 30;
    /** "?" */
    int question_mark = 31;
    /** "SELECT" */
    int SELECT = 32;
    /** "FROM" */
    int FROM = 33;
    /** "WHERE" */
    int WHERE = 34;
    /** "WITH" */
    int WITH = 35;
    /** "IIF" */
    int IIF = 36;
    /** "CASE" */
    int CASE = 37;
    /** "END" */
    int END = 38;
    /** "WHEN" */
    int WHEN = 39;
    /** "THEN" */
    int THEN = 40;
    /** "ELSE" */
    int ELSE = 41;
    /** "OR" */
    int OR = 42;
    /** "XOR" */
    int XOR = 43;
    /** "AND" */
    int AND = 44;
    /** "NOT" */
    int NOT = 45;
    /** "IS" */
    int IS = 46;
    /** "ISANCESTOR" */
    int ISANCESTOR = 47;
    /** "ISEMPTY" */
    int ISEMPTY = 48;
    /** "ALTER" */
    int ALTER = 49;
    /** "CUBE" */
    int CUBE = 50;
    /** "CATALOG_NAME" */
    int CATALOG_NAME = 51;
    /** "SCHEMA_NAME" */
    int SCHEMA_NAME = 52;
    /** "CUBE_NAME" */
    int CUBE_NAME = 53;
    /** "DIMENSION_UNIQUE_NAME" */
    int DIMENSION_UNIQUE_NAME = 54;
    /** "HIERARCHY_UNIQUE_NAME" */
    int HIERARCHY_UNIQUE_NAME = 55;
    /** "LEVEL_UNIQUE_NAME" */
    int LEVEL_UNIQUE_NAME = 56;
    /** "LEVEL_NUMBER" */
    int LEVEL_NUMBER = 57;
    /** "MEMBER_KEY" */
    int MEMBER_KEY = 58;
    /** "KEY" */
    int KEY = 59;
    /** "MEMBER_UNIQUE_NAME" */
    int MEMBER_UNIQUE_NAME = 60;
    /** "MEMBER_NAME" */
    int MEMBER_NAME = 61;
    /** "MEMBER_TYPE" */
    int MEMBER_TYPE = 62;
    /** "MEMBER_GUID" */
    int MEMBER_GUID = 63;
    /** "MEMBER_ORDINAL" */
    int MEMBER_ORDINAL = 64;
    /** "CHILDREN_CARDINALITY" */
    int CHILDREN_CARDINALITY = 65;
    /** "PARENT_LEVEL" */
    int PARENT_LEVEL = 66;
    /** "PARENT_UNIQUE_NAME" */
    int PARENT_UNIQUE_NAME = 67;
    /** "PARENT_COUNT" */
    int PARENT_COUNT = 68;
    /** "MEMBER" */
    int MEMBER = 69;
    /** "AS" */
    int AS = 70;
    /** "ON" */
    int ON = 71;
    /** "SET" */
    int SET = 72;
    /** "NON" */
    int NON = 73;
    /** "EMPTY" */
    int EMPTY = 74;
    /** "COLUMNS" */
    int COLUMNS = 75;
    /** "ROWS" */
    int ROWS = 76;
    /** "PAGES" */
    int PAGES = 77;
    /** "CHAPTERS" */
    int CHAPTERS = 78;
    /** "SECTIONS" */
    int SECTIONS = 79;
    /** "AXIS" */
    int AXIS = 80;
    /** "CELL" */
    int CELL = 81;
    /** "CREATE" */
    int CREATE = 82;
    /** "DROP" */
    int DROP = 83;
    /** "GLOBAL" */
    int GLOBAL = 84;
    /** "SESSION" */
    int SESSION = 85;
    /** "PUSHDOWNQUERY" */
    int PUSHDOWNQUERY = 86;
    /** <unsigned_numeric_literal> */
    int unsigned_numeric_literal = 87;
    /** <exact_numeric_literal> */
    int exact_numeric_literal = 88;
    /** <approximate_numeric_literal> */
    int approximate_numeric_literal = 89;
    /** <mantissa> */
    int mantissa = 90;
    /** <exponent> */
    int exponent = 91;
    /** <unsigned_integer> */
    int unsigned_integer = 92;
    /** <regular_identifier> */
    int regular_identifier = 93;
    /** <delimited_identifier> */
    int delimited_identifier = 94;
    /** <start_delimiter> */
    int start_delimiter = 95;
    /** <end_delimiter> */
    int end_delimiter = 96;
    /** <parameter_identifier> */
    int parameter_identifier = 97;
    /** <character_string_literal> */
    int character_string_literal = 98;
    /** <character_representation> */
    int character_representation = 99;
    /** <nonquote_character> */
    int nonquote_character = 100;
    /** <quote_symbol> */
    int quote_symbol = 101;
    /** "\'" */
    int quote = 102;
    /** "||" */
    int concatenation_operator = 103;
    /** <string_literal> */
    int string_literal = 104;

    /** Lexical state. */
    int DEFAULT = 0;

    /** Literal token values. */
    String[] tokenImage = {
        "<EOF>",
        "\" \"",
        "\"\\t\"",
        "\"\\n\"",
        "\"\\r\"",
        "\"\\f\"",
        "<single_line_comment>",
        "<single_line_comment_mk2>",
        "<multi_line_comment>",
        "\"(\"",
        "\")\"",
        "\"{\"",
        "\"}\"",
        "\"[\"",
        "\"]\"",
        "\";\"",
        "\":\"",
        "\",\"",
        "\".\"",
        "\"&\"",
        "\"+\"",
        "\"-\"",
        "\"*\"",
        "\"/\"",
        "\"%\"",
        "\"=\"",
        "\"<>\"",
        "\">\"",
        "\"<\"",
        "\">=\"",
        "\"<=\"",
        "\"?\"",
        "\"SELECT\"",
        "\"FROM\"",
        "\"WHERE\"",
        "\"WITH\"",
        "\"IIF\"",
        "\"CASE\"",
        "\"END\"",
        "\"WHEN\"",
        "\"THEN\"",
        "\"ELSE\"",
        "\"OR\"",
        "\"XOR\"",
        "\"AND\"",
        "\"NOT\"",
        "\"IS\"",
        "\"ISANCESTOR\"",
        "\"ISEMPTY\"",
        "\"ALTER\"",
        "\"CUBE\"",
        "\"CATALOG_NAME\"",
        "\"SCHEMA_NAME\"",
        "\"CUBE_NAME\"",
        "\"DIMENSION_UNIQUE_NAME\"",
        "\"HIERARCHY_UNIQUE_NAME\"",
        "\"LEVEL_UNIQUE_NAME\"",
        "\"LEVEL_NUMBER\"",
        "\"MEMBER_KEY\"",
        "\"KEY\"",
        "\"MEMBER_UNIQUE_NAME\"",
        "\"MEMBER_NAME\"",
        "\"MEMBER_TYPE\"",
        "\"MEMBER_GUID\"",
        "\"MEMBER_ORDINAL\"",
        "\"CHILDREN_CARDINALITY\"",
        "\"PARENT_LEVEL\"",
        "\"PARENT_UNIQUE_NAME\"",
        "\"PARENT_COUNT\"",
        "\"MEMBER\"",
        "\"AS\"",
        "\"ON\"",
        "\"SET\"",
        "\"NON\"",
        "\"EMPTY\"",
        "\"COLUMNS\"",
        "\"ROWS\"",
        "\"PAGES\"",
        "\"CHAPTERS\"",
        "\"SECTIONS\"",
        "\"AXIS\"",
        "\"CELL\"",
        "\"CREATE\"",
        "\"DROP\"",
        "\"GLOBAL\"",
        "\"SESSION\"",
        "\"PUSHDOWNQUERY\"",
        "<unsigned_numeric_literal>",
        "<exact_numeric_literal>",
        "<approximate_numeric_literal>",
        "<mantissa>",
        "<exponent>",
        "<unsigned_integer>",
        "<regular_identifier>",
        "<delimited_identifier>",
        "<start_delimiter>",
        "<end_delimiter>",
        "<parameter_identifier>",
        "<character_string_literal>",
        "<character_representation>",
        "<nonquote_character>",
        "<quote_symbol>",
        "\"\\'\"",
        "\"||\"",
        "<string_literal>"
    };

}
