/*
 * Names every token kind and lexical state the V5 expression lexer and parser use, as int
 * constants in one shared interface, and keeps the display text of each token kind in tokenImage.
 * Token kind numbers run from 0 to 241. Each number indexes tokenImage, so code holding a kind can
 * turn it into readable text, for example in an error message. Lexical states use their own
 * numbering, 0 to 5, which overlaps the token kind numbers.
 */
package com.norbevia.xqe.ast.v5Exp_new2.parser;

public interface V5ExpressionParserConstants {
  /**
   * Kind 0 is the end-of-input token, and tokenImage[0] is "<EOF>".
   */
  int EOF = 0;
  /**
   * Kinds 1 to 4 have no constant here, but tokenImage still holds their images (space, tab,
   * newline and carriage return), so named kinds start at 5 and the array stays aligned with the
   * kind numbers.
   */
  int LINE_COMMENT1 = 5;
  /**
   * Kinds whose tokenImage entry is in angle brackets, such as LETTER and DIGIT, show the
   * constant's name rather than fixed quoted text.
   */
  int LINES_COMMENT = 6;
  int LETTER = 7;
  /**
   * Kinds 9 through 27 are punctuation and operators, and each image is the exact quoted text, for
   * example tokenImage[11] is "+".
   */
  int DIGIT = 8;
  int COLON = 9;
  int QMARK = 10;
  int PLUS = 11;
  int MINUS = 12;
  int DIVIDE = 13;
  int MULTIPLY = 14;
  int CONCATENATE = 15;
  int LPAREN = 16;
  int RPAREN = 17;
  int LBRACKET = 18;
  /**
   * ARROW's image is the three-character "-->", while SHORTARROW's is "->".
   */
  int RBRACKET = 19;
  int ARROW = 20;
  int SHORTARROW = 21;
  int LT = 22;
  int LE = 23;
  /**
   * The not-equal operator's image is "<>".
   */
  int EQ = 24;
  int NEQ = 25;
  int GE = 26;
  /**
   * Kinds from here through 178 have quoted keyword images, and most images equal the constant
   * name spelled as written.
   */
  int GT = 27;
  int _ADDMEMBERTOSET = 28;
  int _FORMAT = 29;
  int AFTER = 30;
  int AGGREGATE = 31;
  int AND = 32;
  int ALL = 33;
  int ANY = 34;
  int AS = 35;
  int ASC = 36;
  int AT = 37;
  int AUTO = 38;
  int AVERAGE = 39;
  int APPROX_COUNT_DISTINCT = 40;
  int BASC = 41;
  int BDESC = 42;
  int BEFORE = 43;
  int BEFOREWITHMEMBER = 44;
  int BETWEEN = 45;
  int BOTH = 46;
  int BY = 47;
  int CASE = 48;
  int CAST = 49;
  int CONTAINS = 50;
  int CORR = 51;
  /**
   * The image text can differ from the constant name: this kind shows as "COVARIANCE-POP", with a
   * hyphen instead of the run-together name.
   */
  int COUNT = 52;
  int COVARIANCEPOP = 53;
  int COVARIANCESAMP = 54;
  int CURRENT_DATE = 55;
  int CURRENTMEASURE = 56;
  int CURRENT_TIME = 57;
  /**
   * The keyword "DEFAULT" has its image at index 59 under this name, because the name DEFAULT is
   * taken by lexical state 5 below.
   */
  int CURRENT_TIMESTAMP = 58;
  int kDEFAULT = 59;
  int DECOMPOSABLE = 60;
  int DESC = 61;
  int DESCENDANTS = 62;
  int DETAIL = 63;
  int DISTINCT = 64;
  int DRILLDOWNMEMBER = 65;
  int ELSE = 66;
  int EMPTY = 67;
  int END = 68;
  int ENDS = 69;
  int EQUALS = 70;
  int ESCAPE = 71;
  int EXCEPT = 72;
  int EXTRACT = 73;
  int FIRST = 74;
  int FLAG = 75;
  int FOR = 76;
  int FROM = 77;
  int GENERATE = 78;
  int HIERARCHIZE = 79;
  int IF = 80;
  int IMMEDIATELY = 81;
  int IN = 82;
  int INTERSECT = 83;
  int INTERVAL = 84;
  int IS = 85;
  int JSON_EXISTS = 86;
  int JSON_QUERY = 87;
  int JSON_VALUE = 88;
  int LAST = 89;
  int LEADING = 90;
  int LIKE = 91;
  int LITERAL = 92;
  int LOCALTIME = 93;
  int LOCALTIMESTAMP = 94;
  int LOOKUP = 95;
  int MAXIMUM = 96;
  int MEDIAN = 97;
  int MEMBER = 98;
  int MINIMUM = 99;
  /**
   * The image uses a hyphen, "MOVING-AVERAGE", and MOVING_TOTAL at 102 shows as "MOVING-TOTAL".
   */
  int MISSING = 100;
  int MOVING_AVERAGE = 101;
  int MOVING_TOTAL = 102;
  int NOT = 103;
  int NULL = 104;
  int NULLS = 105;
  int OCCURRENCE = 106;
  int OCCURRENCES_REGEX = 107;
  int ON = 108;
  int OR = 109;
  int ORDER = 110;
  int OVER = 111;
  int OVERLAPS = 112;
  int PARTITION = 113;
  int PASSING = 114;
  int PERCENTAGE = 115;
  int PERCENTAGE_0 = 116;
  int PERCENTAGE_1 = 117;
  int PERCENTAGE_2 = 118;
  int PERCENTILE = 119;
  int PERIOD = 120;
  int POSITION = 121;
  int POSITION_REGEX = 122;
  int POST = 123;
  int PRECEDES = 124;
  int PREFILTER = 125;
  int QUARTILE = 126;
  int QUANTILE = 127;
  int RANK = 128;
  /**
   * The REGR_ kinds 130 to 138 have long images such as "REGRESSION-AVERAGE-X", so the text in a
   * message won't match the constant name.
   */
  int RECURSIVE = 129;
  int REGR_AVGX = 130;
  int REGR_AVGY = 131;
  int REGR_COUNT = 132;
  int REGR_INTERCEPT = 133;
  int REGR_R2 = 134;
  int REGR_SLOPE = 135;
  int REGR_SXX = 136;
  int REGR_SXY = 137;
  int REGR_SYY = 138;
  int REPORT = 139;
  int ROW = 140;
  /**
   * RUNNING_ kinds 142 to 147 have hyphenated images, and RUNNING_MAX and RUNNING_MIN show as
   * "RUNNING-MAXIMUM" and "RUNNING-MINIMUM".
   */
  int ROWS = 141;
  int RUNNING_AVERAGE = 142;
  int RUNNING_COUNT = 143;
  int RUNNING_DIFFERENCE = 144;
  int RUNNING_MAX = 145;
  int RUNNING_MIN = 146;
  int RUNNING_TOTAL = 147;
  int SELF = 148;
  int SET = 149;
  int START = 150;
  /**
   * STDDEV, STDDEVPOP and STDDEVSAMP show as "STANDARD-DEVIATION", "STANDARD-DEVIATION-POP" and
   * "STANDARD-DEVIATION-SAMP".
   */
  int STARTS = 151;
  int STDDEV = 152;
  int STDDEVPOP = 153;
  int STDDEVSAMP = 154;
  int SUBSTRING = 155;
  int SUBSTRINGR = 156;
  int SUBSTRING_REGEX = 157;
  int SUCCEEDS = 158;
  int TERTILE = 159;
  int THEN = 160;
  int TIMEZONE_HOUR = 161;
  int TIMEZONE_MINUTE = 162;
  int TO = 163;
  int TOTAL = 164;
  int TO_JSON = 165;
  int TRAILING = 166;
  int TRIM = 167;
  int TUPLE = 168;
  int UNION = 169;
  int VARIANCE = 170;
  int VARIANCEPOP = 171;
  int VARIANCESAMP = 172;
  /**
   * Shows as "WIDTH-BUCKET", with a hyphen rather than an underscore.
   */
  int WHEN = 173;
  int WIDTH_BUCKET = 174;
  int WITH = 175;
  int WITHIN = 176;
  int XMLQUERY = 177;
  /**
   * Kinds 179 through 207 are data type and datetime field words, and most have quoted images.
   */
  int XMLEXISTS = 178;
  int BIT = 179;
  int BIGINT = 180;
  int CHAR = 181;
  int CHARACTER = 182;
  /**
   * DAY's image is "<DAY>" in angle brackets, as are HOUR, MINUTE, MONTH, SECOND and YEAR, so
   * these kinds show by name rather than as fixed quoted text.
   */
  int DATE = 183;
  int DAY = 184;
  int DEC = 185;
  int DECIMAL = 186;
  int DOUBLE = 187;
  int FLOAT = 188;
  int HOUR = 189;
  int INT = 190;
  int INTEGER = 191;
  int MINUTE = 192;
  int MONTH = 193;
  int NATIONAL = 194;
  int NCHAR = 195;
  int NUMERIC = 196;
  int NVARCHAR = 197;
  int PRECISION = 198;
  int REAL = 199;
  int SECOND = 200;
  int SMALLINT = 201;
  int TIME = 202;
  int TIMESTAMP = 203;
  int VARCHAR = 204;
  int VARYING = 205;
  int YEAR = 206;
  /**
   * From here through 227 the kinds are literals, names and related forms, and their images are
   * the bracketed constant names.
   */
  int ZONE = 207;
  int SINGLE_QUOTED_STRING = 208;
  int DOUBLE_QUOTED_STRING = 209;
  int INTEGER_LITERAL = 210;
  int EXPONENT = 211;
  int DATE_LITERAL = 212;
  int TIME_LITERAL = 213;
  int TIMETZ_LITERAL = 214;
  int TIMESTAMP_LITERAL = 215;
  int TIMESTAMPTZ_LITERAL = 216;
  int TIMEZONE = 217;
  int INTERVAL_LITERAL = 218;
  int YEAR_MONTH_INTERVAL_PREFIX = 219;
  int DAY_TIME_INTERVAL_PREFIX = 220;
  int DAY_TIME_INTERVAL = 221;
  int TIME_INTERVAL_PREFIX = 222;
  int IN_RANGE = 223;
  int IN_RANGE_TRUNCATED = 224;
  int NAME_PART = 225;
  int NAME = 226;
  /**
   * LBRACE and RBRACE show as "{" and "}".
   */
  int QUALIFIED_NAME = 227;
  int LBRACE = 228;
  /**
   * COMMA, COMMA_1 and COMMA_2 are three separate kinds with distinct numbers, and the same holds
   * for the three FLOAT_LITERAL kinds.
   */
  int RBRACE = 229;
  int COMMA = 230;
  int FLOAT_LITERAL = 231;
  int PASS_THROUGH_STRING = 232;
  int COMMA_1 = 233;
  int FLOAT_LITERAL_1 = 234;
  int COMMA_2 = 235;
  /**
   * Its image is "{", the same as LBRACE at 228, and IN_RANGE_RBRACE shares "}" with 229, so the
   * image alone cannot tell these kinds apart.
   */
  int FLOAT_LITERAL_2 = 236;
  int IN_RANGE_LBRACE = 237;
  int IN_RANGE_RBRACE = 238;
  int PROMPT_STRING_IN_RANGE = 239;
  /**
   * DOT is the highest kind, so tokenImage needs 242 entries for every kind from 0 to index
   * correctly.
   */
  int PROMPT_STRING = 240;
  int DOT = 241;

  /**
   * Lexical state numbers, 0 through 5, form a separate range from token kinds, so
   * IN_RANGE_DIALECT_2 being 0 has no link to EOF.
   */
  int IN_RANGE_DIALECT_2 = 0;
  int IN_RANGE_DIALECT_1 = 1;
  int IN_RANGE_DEFAULT = 2;
  int DIALECT_2 = 3;
  int DIALECT_1 = 4;
  /**
   * The lexical state named DEFAULT is 5, not 0.
   */
  int DEFAULT = 5;

  /**
   * Entry i is the display text of token kind i, so adding, removing or reordering a kind means
   * changing both its constant and this array in step, or messages will name the wrong token.
   */
  String[] tokenImage = {
    "<EOF>",
    "\" \"",
    "\"\\t\"",
    "\"\\n\"",
    "\"\\r\"",
    "<LINE_COMMENT1>",
    "<LINES_COMMENT>",
    "<LETTER>",
    "<DIGIT>",
    "\":\"",
    "\"?\"",
    "\"+\"",
    "\"-\"",
    "\"/\"",
    "\"*\"",
    "\"||\"",
    "\"(\"",
    "\")\"",
    "\"[\"",
    "\"]\"",
    "\"-->\"",
    "\"->\"",
    "\"<\"",
    "\"<=\"",
    "\"=\"",
    "\"<>\"",
    "\">=\"",
    "\">\"",
    "\"_ADDMEMBERTOSET\"",
    "\"_FORMAT\"",
    "\"AFTER\"",
    "\"AGGREGATE\"",
    "\"AND\"",
    "\"ALL\"",
    "\"ANY\"",
    "\"AS\"",
    "\"ASC\"",
    "\"AT\"",
    "\"AUTO\"",
    "\"AVERAGE\"",
    "\"APPROX_COUNT_DISTINCT\"",
    "\"BASC\"",
    "\"BDESC\"",
    "\"BEFORE\"",
    "\"BEFOREWITHMEMBER\"",
    "\"BETWEEN\"",
    "\"BOTH\"",
    "\"BY\"",
    "\"CASE\"",
    "\"CAST\"",
    "\"CONTAINS\"",
    "\"CORR\"",
    "\"COUNT\"",
    "\"COVARIANCE-POP\"",
    "\"COVARIANCE-SAMP\"",
    "\"CURRENT_DATE\"",
    "\"CURRENTMEASURE\"",
    "\"CURRENT_TIME\"",
    "\"CURRENT_TIMESTAMP\"",
    "\"DEFAULT\"",
    "\"DECOMPOSABLE\"",
    "\"DESC\"",
    "\"DESCENDANTS\"",
    "\"DETAIL\"",
    "\"DISTINCT\"",
    "\"DRILLDOWNMEMBER\"",
    "\"ELSE\"",
    "\"EMPTY\"",
    "\"END\"",
    "\"ENDS\"",
    "\"EQUALS\"",
    "\"ESCAPE\"",
    "\"EXCEPT\"",
    "\"EXTRACT\"",
    "\"FIRST\"",
    "\"FLAG\"",
    "\"FOR\"",
    "\"FROM\"",
    "\"GENERATE\"",
    "\"HIERARCHIZE\"",
    "\"IF\"",
    "\"IMMEDIATELY\"",
    "\"IN\"",
    "\"INTERSECT\"",
    "\"INTERVAL\"",
    "\"IS\"",
    "\"JSON_EXISTS\"",
    "\"JSON_QUERY\"",
    "\"JSON_VALUE\"",
    "\"LAST\"",
    "\"LEADING\"",
    "\"LIKE\"",
    "\"LITERAL\"",
    "\"LOCALTIME\"",
    "\"LOCALTIMESTAMP\"",
    "\"LOOKUP\"",
    "\"MAXIMUM\"",
    "\"MEDIAN\"",
    "\"MEMBER\"",
    "\"MINIMUM\"",
    "\"MISSING\"",
    "\"MOVING-AVERAGE\"",
    "\"MOVING-TOTAL\"",
    "\"NOT\"",
    "\"NULL\"",
    "\"NULLS\"",
    "\"OCCURRENCE\"",
    "\"OCCURRENCES_REGEX\"",
    "\"ON\"",
    "\"OR\"",
    "\"ORDER\"",
    "\"OVER\"",
    "\"OVERLAPS\"",
    "\"PARTITION\"",
    "\"PASSING\"",
    "\"PERCENTAGE\"",
    "\"PERCENTAGE_0\"",
    "\"PERCENTAGE_1\"",
    "\"PERCENTAGE_2\"",
    "\"PERCENTILE\"",
    "\"PERIOD\"",
    "\"POSITION\"",
    "\"POSITION_REGEX\"",
    "\"POST\"",
    "\"PRECEDES\"",
    "\"PREFILTER\"",
    "\"QUARTILE\"",
    "\"QUANTILE\"",
    "\"RANK\"",
    "\"RECURSIVE\"",
    "\"REGRESSION-AVERAGE-X\"",
    "\"REGRESSION-AVERAGE-Y\"",
    "\"REGRESSION-COUNT\"",
    "\"REGRESSION-INTERCEPT\"",
    "\"REGRESSION-R2\"",
    "\"REGRESSION-SLOPE\"",
    "\"REGRESSION-SXX\"",
    "\"REGRESSION-SXY\"",
    "\"REGRESSION-SYY\"",
    "\"REPORT\"",
    "\"ROW\"",
    "\"ROWS\"",
    "\"RUNNING-AVERAGE\"",
    "\"RUNNING-COUNT\"",
    "\"RUNNING-DIFFERENCE\"",
    "\"RUNNING-MAXIMUM\"",
    "\"RUNNING-MINIMUM\"",
    "\"RUNNING-TOTAL\"",
    "\"SELF\"",
    "\"SET\"",
    "\"START\"",
    "\"STARTS\"",
    "\"STANDARD-DEVIATION\"",
    "\"STANDARD-DEVIATION-POP\"",
    "\"STANDARD-DEVIATION-SAMP\"",
    "\"SUBSTRING\"",
    "\"SUBSTRINGR\"",
    "\"SUBSTRING_REGEX\"",
    "\"SUCCEEDS\"",
    "\"TERTILE\"",
    "\"THEN\"",
    "\"TIMEZONE_HOUR\"",
    "\"TIMEZONE_MINUTE\"",
    "\"TO\"",
    "\"TOTAL\"",
    "\"TO_JSON\"",
    "\"TRAILING\"",
    "\"TRIM\"",
    "\"TUPLE\"",
    "\"UNION\"",
    "\"VARIANCE\"",
    "\"VARIANCE-POP\"",
    "\"VARIANCE-SAMP\"",
    "\"WHEN\"",
    "\"WIDTH-BUCKET\"",
    "\"WITH\"",
    "\"WITHIN\"",
    "\"XMLQUERY\"",
    "\"XMLEXISTS\"",
    "\"BIT\"",
    "\"BIGINT\"",
    "\"CHAR\"",
    "\"CHARACTER\"",
    "\"DATE\"",
    "<DAY>",
    "\"DEC\"",
    "\"DECIMAL\"",
    "\"DOUBLE\"",
    "\"FLOAT\"",
    "<HOUR>",
    "\"INT\"",
    "\"INTEGER\"",
    "<MINUTE>",
    "<MONTH>",
    "\"NATIONAL\"",
    "\"NCHAR\"",
    "\"NUMERIC\"",
    "\"NVARCHAR\"",
    "\"PRECISION\"",
    "\"REAL\"",
    "<SECOND>",
    "\"SMALLINT\"",
    "\"TIME\"",
    "\"TIMESTAMP\"",
    "\"VARCHAR\"",
    "\"VARYING\"",
    "<YEAR>",
    "\"ZONE\"",
    "<SINGLE_QUOTED_STRING>",
    "<DOUBLE_QUOTED_STRING>",
    "<INTEGER_LITERAL>",
    "<EXPONENT>",
    "<DATE_LITERAL>",
    "<TIME_LITERAL>",
    "<TIMETZ_LITERAL>",
    "<TIMESTAMP_LITERAL>",
    "<TIMESTAMPTZ_LITERAL>",
    "<TIMEZONE>",
    "<INTERVAL_LITERAL>",
    "<YEAR_MONTH_INTERVAL_PREFIX>",
    "<DAY_TIME_INTERVAL_PREFIX>",
    "<DAY_TIME_INTERVAL>",
    "<TIME_INTERVAL_PREFIX>",
    "\"IN_RANGE\"",
    "\"IN_RANGE_TRUNCATED\"",
    "<NAME_PART>",
    "<NAME>",
    "<QUALIFIED_NAME>",
    "\"{\"",
    "\"}\"",
    "<COMMA>",
    "<FLOAT_LITERAL>",
    "<PASS_THROUGH_STRING>",
    "<COMMA_1>",
    "<FLOAT_LITERAL_1>",
    "<COMMA_2>",
    "<FLOAT_LITERAL_2>",
    "\"{\"",
    "\"}\"",
    "<PROMPT_STRING_IN_RANGE>",
    "<PROMPT_STRING>",
    "\".\"",
  };
}
