package com.norbevia.xqe.ast.v5Exp.parser;

/**
 * Token literal values and constants.
 */
public interface V5ExpressionParserConstants {

  /** End of File. */
  int EOF = 0;
  /** RegularExpression Id. */
  int LINE_COMMENT1 = 5;
  /** RegularExpression Id. */
  int LINES_COMMENT = 6;
  /** RegularExpression Id. */
  int LETTER = 7;
  /** RegularExpression Id. */
  int DIGIT = 8;
  /** RegularExpression Id. */
  int COLON = 9;
  /** RegularExpression Id. */
  int QMARK = 10;
  /** RegularExpression Id. */
  int PLUS = 11;
  /** RegularExpression Id. */
  int MINUS = 12;
  /** RegularExpression Id. */
  int DIVIDE = 13;
  /** RegularExpression Id. */
  int MULTIPLY = 14;
  /** RegularExpression Id. */
  int CONCATENATE = 15;
  /** RegularExpression Id. */
  int LPAREN = 16;
  /** RegularExpression Id. */
  int RPAREN = 17;
  /** RegularExpression Id. */
  int LBRACKET = 18;
  /** RegularExpression Id. */
  int RBRACKET = 19;
  /** RegularExpression Id. */
  int ARROW = 20;
  /** RegularExpression Id. */
  int SHORTARROW = 21;
  /** RegularExpression Id. */
  int LT = 22;
  /** RegularExpression Id. */
  int LE = 23;
  /** RegularExpression Id. */
  int EQ = 24;
  /** RegularExpression Id. */
  int NEQ = 25;
  /** RegularExpression Id. */
  int GE = 26;
  /** RegularExpression Id. */
  int GT = 27;
  /** RegularExpression Id. */
  int _ADD_DAYS = 28;
  /** RegularExpression Id. */
  int _ADDMEMBERTOSET = 29;
  /** RegularExpression Id. */
  int _ADD_MONTHS = 30;
  /** RegularExpression Id. */
  int _ADD_YEARS = 31;
  /** RegularExpression Id. */
  int _AGE = 32;
  /** RegularExpression Id. */
  int _DAY_OF_WEEK = 33;
  /** RegularExpression Id. */
  int _DAY_OF_YEAR = 34;
  /** RegularExpression Id. */
  int _DAYS_BETWEEN = 35;
  /** RegularExpression Id. */
  int _DAYS_TO_END_OF_MONTH = 36;
  /** RegularExpression Id. */
  int _FIRST_OF_MONTH = 37;
  /** RegularExpression Id. */
  int _FIRSTFROMSET = 38;
  /** RegularExpression Id. */
  int _FORMAT = 39;
  /** RegularExpression Id. */
  int _LAST_OF_MONTH = 40;
  /** RegularExpression Id. */
  int _MAKE_TIMESTAMP = 41;
  /** RegularExpression Id. */
  int _MONTHS_BETWEEN = 42;
  /** RegularExpression Id. */
  int _REMAINDERSET = 43;
  /** RegularExpression Id. */
  int _ROUND = 44;
  /** RegularExpression Id. */
  int ROUND = 45;
  /** RegularExpression Id. */
  int _WEEK_OF_YEAR = 46;
  /** RegularExpression Id. */
  int _YEARS_BETWEEN = 47;
  /** RegularExpression Id. */
  int _YMDINT_BETWEEN = 48;
  /** RegularExpression Id. */
  int ABS = 49;
  /** RegularExpression Id. */
  int AFTER = 50;
  /** RegularExpression Id. */
  int AGGREGATE = 51;
  /** RegularExpression Id. */
  int ANCESTOR = 52;
  /** RegularExpression Id. */
  int ANCESTORS = 53;
  /** RegularExpression Id. */
  int AND = 54;
  /** RegularExpression Id. */
  int ALL = 55;
  /** RegularExpression Id. */
  int ANY = 56;
  /** RegularExpression Id. */
  int ARCTAN = 57;
  /** RegularExpression Id. */
  int ARCCOS = 58;
  /** RegularExpression Id. */
  int ARCSIN = 59;
  /** RegularExpression Id. */
  int AS = 60;
  /** RegularExpression Id. */
  int ASC = 61;
  /** RegularExpression Id. */
  int ASCII = 62;
  /** RegularExpression Id. */
  int AT = 63;
  /** RegularExpression Id. */
  int AUTO = 64;
  /** RegularExpression Id. */
  int AVERAGE = 65;
  /** RegularExpression Id. */
  int BASC = 66;
  /** RegularExpression Id. */
  int BDESC = 67;
  /** RegularExpression Id. */
  int BEFORE = 68;
  /** RegularExpression Id. */
  int BEFOREWITHMEMBER = 69;
  /** RegularExpression Id. */
  int BETWEEN = 70;
  /** RegularExpression Id. */
  int BOTH = 71;
  /** RegularExpression Id. */
  int BOTTOMCOUNT = 72;
  /** RegularExpression Id. */
  int BOTTOMPERCENT = 73;
  /** RegularExpression Id. */
  int BOTTOMSUM = 74;
  /** RegularExpression Id. */
  int CAPTION = 75;
  /** RegularExpression Id. */
  int CASE = 76;
  /** RegularExpression Id. */
  int CAST = 77;
  /** RegularExpression Id. */
  int CEIL = 78;
  /** RegularExpression Id. */
  int CEILING = 79;
  /** RegularExpression Id. */
  int CHAR_LENGTH = 80;
  /** RegularExpression Id. */
  int CHARACTER_LENGTH = 81;
  /** RegularExpression Id. */
  int CHILDREN = 82;
  /** RegularExpression Id. */
  int CLOSINGPERIOD = 83;
  /** RegularExpression Id. */
  int COALESCE = 84;
  /** RegularExpression Id. */
  int COMPLETETUPLE = 85;
  /** RegularExpression Id. */
  int CONTAINS = 86;
  /** RegularExpression Id. */
  int COS = 87;
  /** RegularExpression Id. */
  int COSHYP = 88;
  /** RegularExpression Id. */
  int COUNT = 89;
  /** RegularExpression Id. */
  int COUNTALL = 90;
  /** RegularExpression Id. */
  int COUSIN = 91;
  /** RegularExpression Id. */
  int CURRENT_DATE = 92;
  /** RegularExpression Id. */
  int CURRENTMEASURE = 93;
  /** RegularExpression Id. */
  int CURRENT_TIME = 94;
  /** RegularExpression Id. */
  int CURRENT_TIMESTAMP = 95;
  /** RegularExpression Id. */
  int CURRENTMEMBER = 96;
  /** RegularExpression Id. */
  int kDEFAULT = 97;
  /** RegularExpression Id. */
  int DEFAULTMEMBER = 98;
  /** RegularExpression Id. */
  int DESC = 99;
  /** RegularExpression Id. */
  int DESCENDANTS = 100;
  /** RegularExpression Id. */
  int DETAIL = 101;
  /** RegularExpression Id. */
  int DISTINCT = 102;
  /** RegularExpression Id. */
  int ELSE = 103;
  /** RegularExpression Id. */
  int EMPTY = 104;
  /** RegularExpression Id. */
  int EMPTYSET = 105;
  /** RegularExpression Id. */
  int END = 106;
  /** RegularExpression Id. */
  int ENDS = 107;
  /** RegularExpression Id. */
  int ESCAPE = 108;
  /** RegularExpression Id. */
  int EXCEPT = 109;
  /** RegularExpression Id. */
  int EXP = 110;
  /** RegularExpression Id. */
  int EXTRACT = 111;
  /** RegularExpression Id. */
  int FILTER = 112;
  /** RegularExpression Id. */
  int FIRST = 113;
  /** RegularExpression Id. */
  int FIRSTCHILD = 114;
  /** RegularExpression Id. */
  int FIRSTSIBLING = 115;
  /** RegularExpression Id. */
  int FLOOR = 116;
  /** RegularExpression Id. */
  int FOR = 117;
  /** RegularExpression Id. */
  int FORECAST = 118;
  /** RegularExpression Id. */
  int FROM = 119;
  /** RegularExpression Id. */
  int GENERATE = 120;
  /** RegularExpression Id. */
  int HEAD = 121;
  /** RegularExpression Id. */
  int HIERARCHIZE = 122;
  /** RegularExpression Id. */
  int HIERARCHY = 123;
  /** RegularExpression Id. */
  int HISTORY = 124;
  /** RegularExpression Id. */
  int IF = 125;
  /** RegularExpression Id. */
  int IN = 126;
  /** RegularExpression Id. */
  int INTERSECT = 127;
  /** RegularExpression Id. */
  int INTERVAL = 128;
  /** RegularExpression Id. */
  int IS = 129;
  /** RegularExpression Id. */
  int ISEMPTY = 130;
  /** RegularExpression Id. */
  int ITEM = 131;
  /** RegularExpression Id. */
  int LAG = 132;
  /** RegularExpression Id. */
  int LAST = 133;
  /** RegularExpression Id. */
  int LASTCHILD = 134;
  /** RegularExpression Id. */
  int LASTPERIODS = 135;
  /** RegularExpression Id. */
  int LASTSIBLING = 136;
  /** RegularExpression Id. */
  int LEAD = 137;
  /** RegularExpression Id. */
  int LEADING = 138;
  /** RegularExpression Id. */
  int LEVEL = 139;
  /** RegularExpression Id. */
  int LEVELS = 140;
  /** RegularExpression Id. */
  int LIKE = 141;
  /** RegularExpression Id. */
  int LINKMEMBER = 142;
  /** RegularExpression Id. */
  int LN = 143;
  /** RegularExpression Id. */
  int LOG10 = 144;
  /** RegularExpression Id. */
  int LOCALTIME = 145;
  /** RegularExpression Id. */
  int LOCALTIMESTAMP = 146;
  /** RegularExpression Id. */
  int LOOKUP = 147;
  /** RegularExpression Id. */
  int LOWER = 148;
  /** RegularExpression Id. */
  int LOWERCONFIDENCELIMITS = 149;
  /** RegularExpression Id. */
  int MAXIMUM = 150;
  /** RegularExpression Id. */
  int MEDIAN = 151;
  /** RegularExpression Id. */
  int MEMBER = 152;
  /** RegularExpression Id. */
  int MEMBERS = 153;
  /** RegularExpression Id. */
  int MINIMUM = 154;
  /** RegularExpression Id. */
  int MISSING = 155;
  /** RegularExpression Id. */
  int MOD = 156;
  /** RegularExpression Id. */
  int MOVING_AVERAGE = 157;
  /** RegularExpression Id. */
  int MOVING_TOTAL = 158;
  /** RegularExpression Id. */
  int MTD = 159;
  /** RegularExpression Id. */
  int NESTEDSET = 160;
  /** RegularExpression Id. */
  int NEXTMEMBER = 161;
  /** RegularExpression Id. */
  int NOT = 162;
  /** RegularExpression Id. */
  int NULL = 163;
  /** RegularExpression Id. */
  int NULLIF = 164;
  /** RegularExpression Id. */
  int NULLS = 165;
  /** RegularExpression Id. */
  int OCTET_LENGTH = 166;
  /** RegularExpression Id. */
  int ON = 167;
  /** RegularExpression Id. */
  int OPENINGPERIOD = 168;
  /** RegularExpression Id. */
  int OR = 169;
  /** RegularExpression Id. */
  int ORDER = 170;
  /** RegularExpression Id. */
  int ORDINAL = 171;
  /** RegularExpression Id. */
  int PARALLELPERIOD = 172;
  /** RegularExpression Id. */
  int PARENT = 173;
  /** RegularExpression Id. */
  int PASSING = 174;
  /** RegularExpression Id. */
  int PERCENTAGE = 175;
  /** RegularExpression Id. */
  int PERCENTAGE_0 = 176;
  /** RegularExpression Id. */
  int PERCENTAGE_1 = 177;
  /** RegularExpression Id. */
  int PERCENTAGE_2 = 178;
  /** RegularExpression Id. */
  int PERCENTILE = 179;
  /** RegularExpression Id. */
  int PERIODSTODATE = 180;
  /** RegularExpression Id. */
  int POSITION = 181;
  /** RegularExpression Id. */
  int INDEX = 182;
  /** RegularExpression Id. */
  int POWER = 183;
  /** RegularExpression Id. */
  int PREFILTER = 184;
  /** RegularExpression Id. */
  int PREVMEMBER = 185;
  /** RegularExpression Id. */
  int QTD = 186;
  /** RegularExpression Id. */
  int QUARTILE = 187;
  /** RegularExpression Id. */
  int QUANTILE = 188;
  /** RegularExpression Id. */
  int RANK = 189;
  /** RegularExpression Id. */
  int REPORT = 190;
  /** RegularExpression Id. */
  int REVERSE = 191;
  /** RegularExpression Id. */
  int ROLEVALUE = 192;
  /** RegularExpression Id. */
  int ROOTMEMBER = 193;
  /** RegularExpression Id. */
  int ROOTMEMBERS = 194;
  /** RegularExpression Id. */
  int ROWS = 195;
  /** RegularExpression Id. */
  int RUNNING_AVERAGE = 196;
  /** RegularExpression Id. */
  int RUNNING_COUNT = 197;
  /** RegularExpression Id. */
  int RUNNING_DIFFERENCE = 198;
  /** RegularExpression Id. */
  int RUNNING_MAX = 199;
  /** RegularExpression Id. */
  int RUNNING_MIN = 200;
  /** RegularExpression Id. */
  int RUNNING_TOTAL = 201;
  /** RegularExpression Id. */
  int SELF = 202;
  /** RegularExpression Id. */
  int SET = 203;
  /** RegularExpression Id. */
  int SIBLINGS = 204;
  /** RegularExpression Id. */
  int SIN = 205;
  /** RegularExpression Id. */
  int SINHYP = 206;
  /** RegularExpression Id. */
  int SQRT = 207;
  /** RegularExpression Id. */
  int STARTS = 208;
  /** RegularExpression Id. */
  int STDDEV = 209;
  /** RegularExpression Id. */
  int STDDEVPOP = 210;
  /** RegularExpression Id. */
  int SUBSET = 211;
  /** RegularExpression Id. */
  int SUBSTRING = 212;
  /** RegularExpression Id. */
  int TAIL = 213;
  /** RegularExpression Id. */
  int TAN = 214;
  /** RegularExpression Id. */
  int TANHYP = 215;
  /** RegularExpression Id. */
  int TERTILE = 216;
  /** RegularExpression Id. */
  int THEN = 217;
  /** RegularExpression Id. */
  int TIMEZONE_HOUR = 218;
  /** RegularExpression Id. */
  int TIMEZONE_MINUTE = 219;
  /** RegularExpression Id. */
  int TO = 220;
  /** RegularExpression Id. */
  int TOPCOUNT = 221;
  /** RegularExpression Id. */
  int TOPPERCENT = 222;
  /** RegularExpression Id. */
  int TOPSUM = 223;
  /** RegularExpression Id. */
  int TOTAL = 224;
  /** RegularExpression Id. */
  int TRAILING = 225;
  /** RegularExpression Id. */
  int TRIM = 226;
  /** RegularExpression Id. */
  int TUPLE = 227;
  /** RegularExpression Id. */
  int TYPE = 228;
  /** RegularExpression Id. */
  int UNION = 229;
  /** RegularExpression Id. */
  int UNIQUE = 230;
  /** RegularExpression Id. */
  int UPPER = 231;
  /** RegularExpression Id. */
  int UPPERCONFIDENCELIMITS = 232;
  /** RegularExpression Id. */
  int VALUE = 233;
  /** RegularExpression Id. */
  int VALUEPROPERTY = 234;
  /** RegularExpression Id. */
  int VARIANCE = 235;
  /** RegularExpression Id. */
  int VARIANCEPOP = 236;
  /** RegularExpression Id. */
  int WHEN = 237;
  /** RegularExpression Id. */
  int WITH = 238;
  /** RegularExpression Id. */
  int WITHIN = 239;
  /** RegularExpression Id. */
  int WTD = 240;
  /** RegularExpression Id. */
  int XMLQUERY = 241;
  /** RegularExpression Id. */
  int XMLEXISTS = 242;
  /** RegularExpression Id. */
  int YTD = 243;
  /** RegularExpression Id. */
  int BIT = 244;
  /** RegularExpression Id. */
  int BIGINT = 245;
  /** RegularExpression Id. */
  int CHAR = 246;
  /** RegularExpression Id. */
  int CHARACTER = 247;
  /** RegularExpression Id. */
  int DATE = 248;
  /** RegularExpression Id. */
  int DAY = 249;
  /** RegularExpression Id. */
  int DEC = 250;
  /** RegularExpression Id. */
  int DECIMAL = 251;
  /** RegularExpression Id. */
  int DOUBLE = 252;
  /** RegularExpression Id. */
  int FLOAT = 253;
  /** RegularExpression Id. */
  int HOUR = 254;
  /** RegularExpression Id. */
  int INT = 255;
  /** RegularExpression Id. */
  int INTEGER = 256;
  /** RegularExpression Id. */
  int MINUTE = 257;
  /** RegularExpression Id. */
  int MONTH = 258;
  /** RegularExpression Id. */
  int NATIONAL = 259;
  /** RegularExpression Id. */
  int NCHAR = 260;
  /** RegularExpression Id. */
  int NUMERIC = 261;
  /** RegularExpression Id. */
  int NVARCHAR = 262;
  /** RegularExpression Id. */
  int PRECISION = 263;
  /** RegularExpression Id. */
  int REAL = 264;
  /** RegularExpression Id. */
  int SECOND = 265;
  /** RegularExpression Id. */
  int SMALLINT = 266;
  /** RegularExpression Id. */
  int TIME = 267;
  /** RegularExpression Id. */
  int TIMESTAMP = 268;
  /** RegularExpression Id. */
  int VARCHAR = 269;
  /** RegularExpression Id. */
  int VARYING = 270;
  /** RegularExpression Id. */
  int YEAR = 271;
  /** RegularExpression Id. */
  int ZONE = 272;
  /** RegularExpression Id. */
  int SINGLE_QUOTED_STRING = 273;
  /** RegularExpression Id. */
  int DOUBLE_QUOTED_STRING = 274;
  /** RegularExpression Id. */
  int INTEGER_LITERAL = 275;
  /** RegularExpression Id. */
  int EXPONENT = 276;
  /** RegularExpression Id. */
  int DATE_LITERAL = 277;
  /** RegularExpression Id. */
  int TIME_LITERAL = 278;
  /** RegularExpression Id. */
  int TIMETZ_LITERAL = 279;
  /** RegularExpression Id. */
  int TIMESTAMP_LITERAL = 280;
  /** RegularExpression Id. */
  int TIMESTAMPTZ_LITERAL = 281;
  /** RegularExpression Id. */
  int TIMEZONE = 282;
  /** RegularExpression Id. */
  int INTERVAL_LITERAL = 283;
  /** RegularExpression Id. */
  int YEAR_MONTH_INTERVAL_PREFIX = 284;
  /** RegularExpression Id. */
  int DAY_TIME_INTERVAL_PREFIX = 285;
  /** RegularExpression Id. */
  int DAY_TIME_INTERVAL = 286;
  /** RegularExpression Id. */
  int TIME_INTERVAL_PREFIX = 287;
  /** RegularExpression Id. */
  int PROMPT_STRING = 288;
  /** RegularExpression Id. */
  int IN_RANGE = 289;
  /** RegularExpression Id. */
  int IN_RANGE_TRUNCATED = 290;
  /** RegularExpression Id. */
  int NAME_PART = 291;
  /** RegularExpression Id. */
  int NAME = 292;
  /** RegularExpression Id. */
  int QUALIFIED_NAME = 293;
  /** RegularExpression Id. */
  int LBRACE = 294;
  /** RegularExpression Id. */
  int RBRACE = 295;
  /** RegularExpression Id. */
  int COMMA = 296;
  /** RegularExpression Id. */
  int FLOAT_LITERAL = 297;
  /** RegularExpression Id. */
  int PASS_THROUGH_STRING = 298;
  /** RegularExpression Id. */
  int COMMA_1 = 299;
  /** RegularExpression Id. */
  int FLOAT_LITERAL_1 = 300;
  /** RegularExpression Id. */
  int COMMA_2 = 301;
  /** RegularExpression Id. */
  int FLOAT_LITERAL_2 = 302;
  /** RegularExpression Id. */
  int IN_RANGE_LBRACE = 303;
  /** RegularExpression Id. */
  int IN_RANGE_RBRACE = 304;
  /** RegularExpression Id. */
  int DOT = 305;

  /** Lexical state. */
  int IN_RANGE_DIALECT_2 = 0;
  /** Lexical state. */
  int IN_RANGE_DIALECT_1 = 1;
  /** Lexical state. */
  int IN_RANGE_DEFAULT = 2;
  /** Lexical state. */
  int DIALECT_2 = 3;
  /** Lexical state. */
  int DIALECT_1 = 4;
  /** Lexical state. */
  int DEFAULT = 5;

  /** Literal token values. */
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
    "\"_ADD_DAYS\"",
    "\"_ADDMEMBERTOSET\"",
    "\"_ADD_MONTHS\"",
    "\"_ADD_YEARS\"",
    "\"_AGE\"",
    "\"_DAY_OF_WEEK\"",
    "\"_DAY_OF_YEAR\"",
    "\"_DAYS_BETWEEN\"",
    "\"_DAYS_TO_END_OF_MONTH\"",
    "\"_FIRST_OF_MONTH\"",
    "\"_FIRSTFROMSET\"",
    "\"_FORMAT\"",
    "\"_LAST_OF_MONTH\"",
    "\"_MAKE_TIMESTAMP\"",
    "\"_MONTHS_BETWEEN\"",
    "\"_REMAINDERSET\"",
    "\"_ROUND\"",
    "\"ROUND\"",
    "\"_WEEK_OF_YEAR\"",
    "\"_YEARS_BETWEEN\"",
    "\"_YMDINT_BETWEEN\"",
    "\"ABS\"",
    "\"AFTER\"",
    "\"AGGREGATE\"",
    "\"ANCESTOR\"",
    "\"ANCESTORS\"",
    "\"AND\"",
    "\"ALL\"",
    "\"ANY\"",
    "\"ARCTAN\"",
    "\"ARCCOS\"",
    "\"ARCSIN\"",
    "\"AS\"",
    "\"ASC\"",
    "\"ASCII\"",
    "\"AT\"",
    "\"AUTO\"",
    "\"AVERAGE\"",
    "\"BASC\"",
    "\"BDESC\"",
    "\"BEFORE\"",
    "\"BEFOREWITHMEMBER\"",
    "\"BETWEEN\"",
    "\"BOTH\"",
    "\"BOTTOMCOUNT\"",
    "\"BOTTOMPERCENT\"",
    "\"BOTTOMSUM\"",
    "\"CAPTION\"",
    "\"CASE\"",
    "\"CAST\"",
    "\"CEIL\"",
    "\"CEILING\"",
    "\"CHAR_LENGTH\"",
    "\"CHARACTER_LENGTH\"",
    "\"CHILDREN\"",
    "\"CLOSINGPERIOD\"",
    "\"COALESCE\"",
    "\"COMPLETETUPLE\"",
    "\"CONTAINS\"",
    "\"COS\"",
    "\"COSHYP\"",
    "\"COUNT\"",
    "\"COUNTALL\"",
    "\"COUSIN\"",
    "\"CURRENT_DATE\"",
    "\"CURRENTMEASURE\"",
    "\"CURRENT_TIME\"",
    "\"CURRENT_TIMESTAMP\"",
    "\"CURRENTMEMBER\"",
    "\"DEFAULT\"",
    "\"DEFAULTMEMBER\"",
    "\"DESC\"",
    "\"DESCENDANTS\"",
    "\"DETAIL\"",
    "\"DISTINCT\"",
    "\"ELSE\"",
    "\"EMPTY\"",
    "\"EMPTYSET\"",
    "\"END\"",
    "\"ENDS\"",
    "\"ESCAPE\"",
    "\"EXCEPT\"",
    "\"EXP\"",
    "\"EXTRACT\"",
    "\"FILTER\"",
    "\"FIRST\"",
    "\"FIRSTCHILD\"",
    "\"FIRSTSIBLING\"",
    "\"FLOOR\"",
    "\"FOR\"",
    "\"FORECAST\"",
    "\"FROM\"",
    "\"GENERATE\"",
    "\"HEAD\"",
    "\"HIERARCHIZE\"",
    "\"HIERARCHY\"",
    "\"HISTORY\"",
    "\"IF\"",
    "\"IN\"",
    "\"INTERSECT\"",
    "\"INTERVAL\"",
    "\"IS\"",
    "\"ISEMPTY\"",
    "\"ITEM\"",
    "\"LAG\"",
    "\"LAST\"",
    "\"LASTCHILD\"",
    "\"LASTPERIODS\"",
    "\"LASTSIBLING\"",
    "\"LEAD\"",
    "\"LEADING\"",
    "\"LEVEL\"",
    "\"LEVELS\"",
    "\"LIKE\"",
    "\"LINKMEMBER\"",
    "\"LN\"",
    "\"LOG10\"",
    "\"LOCALTIME\"",
    "\"LOCALTIMESTAMP\"",
    "\"LOOKUP\"",
    "\"LOWER\"",
    "\"LOWERCONFIDENCELIMITS\"",
    "\"MAXIMUM\"",
    "\"MEDIAN\"",
    "\"MEMBER\"",
    "\"MEMBERS\"",
    "\"MINIMUM\"",
    "\"MISSING\"",
    "\"MOD\"",
    "\"MOVING-AVERAGE\"",
    "\"MOVING-TOTAL\"",
    "\"MTD\"",
    "\"NESTEDSET\"",
    "\"NEXTMEMBER\"",
    "\"NOT\"",
    "\"NULL\"",
    "\"NULLIF\"",
    "\"NULLS\"",
    "\"OCTET_LENGTH\"",
    "\"ON\"",
    "\"OPENINGPERIOD\"",
    "\"OR\"",
    "\"ORDER\"",
    "\"ORDINAL\"",
    "\"PARALLELPERIOD\"",
    "\"PARENT\"",
    "\"PASSING\"",
    "\"PERCENTAGE\"",
    "\"PERCENTAGE_0\"",
    "\"PERCENTAGE_1\"",
    "\"PERCENTAGE_2\"",
    "\"PERCENTILE\"",
    "\"PERIODSTODATE\"",
    "\"POSITION\"",
    "\"INDEX\"",
    "\"POWER\"",
    "\"PREFILTER\"",
    "\"PREVMEMBER\"",
    "\"QTD\"",
    "\"QUARTILE\"",
    "\"QUANTILE\"",
    "\"RANK\"",
    "\"REPORT\"",
    "\"REVERSE\"",
    "\"ROLEVALUE\"",
    "\"ROOTMEMBER\"",
    "\"ROOTMEMBERS\"",
    "\"ROWS\"",
    "\"RUNNING-AVERAGE\"",
    "\"RUNNING-COUNT\"",
    "\"RUNNING-DIFFERENCE\"",
    "\"RUNNING-MAXIMUM\"",
    "\"RUNNING-MINIMUM\"",
    "\"RUNNING-TOTAL\"",
    "\"SELF\"",
    "\"SET\"",
    "\"SIBLINGS\"",
    "\"SIN\"",
    "\"SINHYP\"",
    "\"SQRT\"",
    "\"STARTS\"",
    "\"STANDARD-DEVIATION\"",
    "\"STANDARD-DEVIATION-POP\"",
    "\"SUBSET\"",
    "\"SUBSTRING\"",
    "\"TAIL\"",
    "\"TAN\"",
    "\"TANHYP\"",
    "\"TERTILE\"",
    "\"THEN\"",
    "\"TIMEZONE_HOUR\"",
    "\"TIMEZONE_MINUTE\"",
    "\"TO\"",
    "\"TOPCOUNT\"",
    "\"TOPPERCENT\"",
    "\"TOPSUM\"",
    "\"TOTAL\"",
    "\"TRAILING\"",
    "\"TRIM\"",
    "\"TUPLE\"",
    "\"TYPE\"",
    "\"UNION\"",
    "\"UNIQUE\"",
    "\"UPPER\"",
    "\"UPPERCONFIDENCELIMITS\"",
    "\"VALUE\"",
    "\"VALUEPROPERTY\"",
    "\"VARIANCE\"",
    "\"VARIANCE-POP\"",
    "\"WHEN\"",
    "\"WITH\"",
    "\"WITHIN\"",
    "\"WTD\"",
    "\"XMLQUERY\"",
    "\"XMLEXISTS\"",
    "\"YTD\"",
    "\"BIT\"",
    "\"BIGINT\"",
    "\"CHAR\"",
    "\"CHARACTER\"",
    "\"DATE\"",
    "\"DAY\"",
    "\"DEC\"",
    "\"DECIMAL\"",
    "\"DOUBLE\"",
    "\"FLOAT\"",
    "\"HOUR\"",
    "\"INT\"",
    "\"INTEGER\"",
    "\"MINUTE\"",
    "\"MONTH\"",
    "\"NATIONAL\"",
    "\"NCHAR\"",
    "\"NUMERIC\"",
    "\"NVARCHAR\"",
    "\"PRECISION\"",
    "\"REAL\"",
    "\"SECOND\"",
    "\"SMALLINT\"",
    "\"TIME\"",
    "\"TIMESTAMP\"",
    "\"VARCHAR\"",
    "\"VARYING\"",
    "\"YEAR\"",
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
    "<PROMPT_STRING>",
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
    "\";\"",
    "<FLOAT_LITERAL_1>",
    "\";\"",
    "<FLOAT_LITERAL_2>",
    "\"{\"",
    "\"}\"",
    "\".\"",
  };

}
