package com.norbevia.xqe.ast.sql.parser;

/**
 * Token literal values and constants.
 */
public interface SQLParserConstants {

  /** End of File. */
  int EOF = 0;
  /** RegularExpression Id. */
  int HINT_START = 5;
  /** RegularExpression Id. */
  int HINT_END = 6;
  /** RegularExpression Id. */
  int SINGLE_LINE_COMMENT = 7;
  /** RegularExpression Id. */
  int BRACKETED_COMMENT = 8;
  /** RegularExpression Id. */
  int BRACKETED_COMMENT2 = 9;
  /** RegularExpression Id. */
  int LETTER = 10;
  /** RegularExpression Id. */
  int DIGIT = 11;
  /** RegularExpression Id. */
  int WHITESPACES = 12;
  /** RegularExpression Id. */
  int LBRACE = 13;
  /** RegularExpression Id. */
  int RBRACE = 14;
  /** RegularExpression Id. */
  int LBRACKET = 15;
  /** RegularExpression Id. */
  int RBRACKET = 16;
  /** RegularExpression Id. */
  int EQL = 17;
  /** RegularExpression Id. */
  int DOUBLE_QUOTE = 18;
  /** RegularExpression Id. */
  int PERCENT = 19;
  /** RegularExpression Id. */
  int AMPERSAND = 20;
  /** RegularExpression Id. */
  int DOLLAR_SIGN = 21;
  /** RegularExpression Id. */
  int QUOTE = 22;
  /** RegularExpression Id. */
  int LPAREN = 23;
  /** RegularExpression Id. */
  int RPAREN = 24;
  /** RegularExpression Id. */
  int LBRACKET_TRIGRAPH = 25;
  /** RegularExpression Id. */
  int RBRACKET_TRIGRAPH = 26;
  /** RegularExpression Id. */
  int ASTERISK = 27;
  /** RegularExpression Id. */
  int PLUS = 28;
  /** RegularExpression Id. */
  int COMMA = 29;
  /** RegularExpression Id. */
  int MINUS = 30;
  /** RegularExpression Id. */
  int DOT = 31;
  /** RegularExpression Id. */
  int DIVIDE = 32;
  /** RegularExpression Id. */
  int COLON = 33;
  /** RegularExpression Id. */
  int SEMICOLON = 34;
  /** RegularExpression Id. */
  int LES = 35;
  /** RegularExpression Id. */
  int LEQ = 36;
  /** RegularExpression Id. */
  int NEQ = 37;
  /** RegularExpression Id. */
  int GRT = 38;
  /** RegularExpression Id. */
  int GEQ = 39;
  /** RegularExpression Id. */
  int QUESTION_MARK = 40;
  /** RegularExpression Id. */
  int UNDERSCORE = 41;
  /** RegularExpression Id. */
  int CONCATENATE = 42;
  /** RegularExpression Id. */
  int ELLIPSIS = 43;
  /** RegularExpression Id. */
  int _ADD_FRACTIONAL_SECONDS = 44;
  /** RegularExpression Id. */
  int _ADD_SECONDS = 45;
  /** RegularExpression Id. */
  int _ADD_MINUTES = 46;
  /** RegularExpression Id. */
  int _ADD_HOURS = 47;
  /** RegularExpression Id. */
  int _ADD_DAYS = 48;
  /** RegularExpression Id. */
  int _ADD_WEEKS = 49;
  /** RegularExpression Id. */
  int _ADD_MONTHS = 50;
  /** RegularExpression Id. */
  int _ADD_QUARTERS = 51;
  /** RegularExpression Id. */
  int _ADD_YEARS = 52;
  /** RegularExpression Id. */
  int _AGE = 53;
  /** RegularExpression Id. */
  int _FRACTIONAL_SECONDS_BETWEEN = 54;
  /** RegularExpression Id. */
  int _SECONDS_BETWEEN = 55;
  /** RegularExpression Id. */
  int _MINUTES_BETWEEN = 56;
  /** RegularExpression Id. */
  int _HOURS_BETWEEN = 57;
  /** RegularExpression Id. */
  int _DAYS_BETWEEN = 58;
  /** RegularExpression Id. */
  int _WEEKS_BETWEEN = 59;
  /** RegularExpression Id. */
  int _MONTHS_BETWEEN = 60;
  /** RegularExpression Id. */
  int _QUARTERS_BETWEEN = 61;
  /** RegularExpression Id. */
  int _YEARS_BETWEEN = 62;
  /** RegularExpression Id. */
  int _CURSOR = 63;
  /** RegularExpression Id. */
  int _DAY_OF_WEEK = 64;
  /** RegularExpression Id. */
  int _DAY_OF_YEAR = 65;
  /** RegularExpression Id. */
  int _DAYS_TO_END_OF_MONTH = 66;
  /** RegularExpression Id. */
  int _FIRST_OF_MONTH = 67;
  /** RegularExpression Id. */
  int _LAST_OF_MONTH = 68;
  /** RegularExpression Id. */
  int _MAKE_TIMESTAMP = 69;
  /** RegularExpression Id. */
  int _WEEK_OF_YEAR = 70;
  /** RegularExpression Id. */
  int _YMDINT_BETWEEN = 71;
  /** RegularExpression Id. */
  int ABSOLUTE = 72;
  /** RegularExpression Id. */
  int ABS = 73;
  /** RegularExpression Id. */
  int ABSENT = 74;
  /** RegularExpression Id. */
  int ACTION = 75;
  /** RegularExpression Id. */
  int AFTER = 76;
  /** RegularExpression Id. */
  int AGGREGATE = 77;
  /** RegularExpression Id. */
  int ALL = 78;
  /** RegularExpression Id. */
  int ALTER = 79;
  /** RegularExpression Id. */
  int AND = 80;
  /** RegularExpression Id. */
  int ANY = 81;
  /** RegularExpression Id. */
  int ANYTYPE = 82;
  /** RegularExpression Id. */
  int ARE = 83;
  /** RegularExpression Id. */
  int ARRAY = 84;
  /** RegularExpression Id. */
  int ARRAY_AGG = 85;
  /** RegularExpression Id. */
  int ASYMMETRIC = 86;
  /** RegularExpression Id. */
  int ACOS = 87;
  /** RegularExpression Id. */
  int ASIN = 88;
  /** RegularExpression Id. */
  int ATAN = 89;
  /** RegularExpression Id. */
  int AS = 90;
  /** RegularExpression Id. */
  int ASC = 91;
  /** RegularExpression Id. */
  int ASCII = 92;
  /** RegularExpression Id. */
  int AT = 93;
  /** RegularExpression Id. */
  int AVG = 94;
  /** RegularExpression Id. */
  int APPROX_COUNT_DISTINCT = 95;
  /** RegularExpression Id. */
  int BEGIN = 96;
  /** RegularExpression Id. */
  int BERNOULLI = 97;
  /** RegularExpression Id. */
  int BETWEEN = 98;
  /** RegularExpression Id. */
  int BIGINT = 99;
  /** RegularExpression Id. */
  int BINARY = 100;
  /** RegularExpression Id. */
  int BIT = 101;
  /** RegularExpression Id. */
  int BIT_LENGTH = 102;
  /** RegularExpression Id. */
  int BLOB = 103;
  /** RegularExpression Id. */
  int BOOLEAN = 104;
  /** RegularExpression Id. */
  int BOTH = 105;
  /** RegularExpression Id. */
  int BY = 106;
  /** RegularExpression Id. */
  int CALL = 107;
  /** RegularExpression Id. */
  int CALLED = 108;
  /** RegularExpression Id. */
  int CARDINALITY = 109;
  /** RegularExpression Id. */
  int CASCADE = 110;
  /** RegularExpression Id. */
  int CASE = 111;
  /** RegularExpression Id. */
  int CAST = 112;
  /** RegularExpression Id. */
  int CEIL = 113;
  /** RegularExpression Id. */
  int CEILING = 114;
  /** RegularExpression Id. */
  int CHAR = 115;
  /** RegularExpression Id. */
  int CHARACTER = 116;
  /** RegularExpression Id. */
  int CHAR_LENGTH = 117;
  /** RegularExpression Id. */
  int CHARACTER_LENGTH = 118;
  /** RegularExpression Id. */
  int CHECK = 119;
  /** RegularExpression Id. */
  int CLOB = 120;
  /** RegularExpression Id. */
  int CLOSE = 121;
  /** RegularExpression Id. */
  int COALESCE = 122;
  /** RegularExpression Id. */
  int COLLATE = 123;
  /** RegularExpression Id. */
  int COLLATION = 124;
  /** RegularExpression Id. */
  int COLLECT = 125;
  /** RegularExpression Id. */
  int COLUMNS = 126;
  /** RegularExpression Id. */
  int CONTENT = 127;
  /** RegularExpression Id. */
  int CONTAINS = 128;
  /** RegularExpression Id. */
  int CORR = 129;
  /** RegularExpression Id. */
  int COS = 130;
  /** RegularExpression Id. */
  int COSH = 131;
  /** RegularExpression Id. */
  int COUNT = 132;
  /** RegularExpression Id. */
  int COVAR_POP = 133;
  /** RegularExpression Id. */
  int COVAR_SAMP = 134;
  /** RegularExpression Id. */
  int CREATE = 135;
  /** RegularExpression Id. */
  int CROSS = 136;
  /** RegularExpression Id. */
  int CUBE = 137;
  /** RegularExpression Id. */
  int CUME_DIST = 138;
  /** RegularExpression Id. */
  int CURRENT = 139;
  /** RegularExpression Id. */
  int CURRENT_CATALOG = 140;
  /** RegularExpression Id. */
  int CURRENT_DATE = 141;
  /** RegularExpression Id. */
  int CURRENT_PATH = 142;
  /** RegularExpression Id. */
  int CURRENT_ROLE = 143;
  /** RegularExpression Id. */
  int CURRENT_SCHEMA = 144;
  /** RegularExpression Id. */
  int CURRENT_TIME = 145;
  /** RegularExpression Id. */
  int CURRENT_TIMESTAMP = 146;
  /** RegularExpression Id. */
  int CURRENT_USER = 147;
  /** RegularExpression Id. */
  int CURSOR = 148;
  /** RegularExpression Id. */
  int DATALINK = 149;
  /** RegularExpression Id. */
  int DATA = 150;
  /** RegularExpression Id. */
  int DATASET = 151;
  /** RegularExpression Id. */
  int DATE = 152;
  /** RegularExpression Id. */
  int DAY = 153;
  /** RegularExpression Id. */
  int DAYS = 154;
  /** RegularExpression Id. */
  int DEC = 155;
  /** RegularExpression Id. */
  int DECIMAL = 156;
  /** RegularExpression Id. */
  int DECLARE = 157;
  /** RegularExpression Id. */
  int DEFAULTK = 158;
  /** RegularExpression Id. */
  int DELETE = 159;
  /** RegularExpression Id. */
  int DENSE_RANK = 160;
  /** RegularExpression Id. */
  int DESC = 161;
  /** RegularExpression Id. */
  int DETERMINISTIC = 162;
  /** RegularExpression Id. */
  int DIFFERENCE = 163;
  /** RegularExpression Id. */
  int DISTINCT = 164;
  /** RegularExpression Id. */
  int DOCUMENT = 165;
  /** RegularExpression Id. */
  int DOUBLE = 166;
  /** RegularExpression Id. */
  int DROP = 167;
  /** RegularExpression Id. */
  int DYNAMIC = 168;
  /** RegularExpression Id. */
  int ELSE = 169;
  /** RegularExpression Id. */
  int EMPTY = 170;
  /** RegularExpression Id. */
  int END = 171;
  /** RegularExpression Id. */
  int EPOCH = 172;
  /** RegularExpression Id. */
  int EQUALS = 173;
  /** RegularExpression Id. */
  int ERROR = 174;
  /** RegularExpression Id. */
  int ESCAPE = 175;
  /** RegularExpression Id. */
  int EVERY = 176;
  /** RegularExpression Id. */
  int EXCEPT = 177;
  /** RegularExpression Id. */
  int EXCLUDING = 178;
  /** RegularExpression Id. */
  int EXP = 179;
  /** RegularExpression Id. */
  int EXISTS = 180;
  /** RegularExpression Id. */
  int EXTERNAL = 181;
  /** RegularExpression Id. */
  int EXTRACT = 182;
  /** RegularExpression Id. */
  int FALSE = 183;
  /** RegularExpression Id. */
  int FETCH = 184;
  /** RegularExpression Id. */
  int FILTER = 185;
  /** RegularExpression Id. */
  int FIRST = 186;
  /** RegularExpression Id. */
  int FLAG = 187;
  /** RegularExpression Id. */
  int FLOAT = 188;
  /** RegularExpression Id. */
  int FLOOR = 189;
  /** RegularExpression Id. */
  int FOLLOWING = 190;
  /** RegularExpression Id. */
  int FOR = 191;
  /** RegularExpression Id. */
  int FORMAT = 192;
  /** RegularExpression Id. */
  int FOREIGN = 193;
  /** RegularExpression Id. */
  int FROM = 194;
  /** RegularExpression Id. */
  int FULL = 195;
  /** RegularExpression Id. */
  int FUNCTION = 196;
  /** RegularExpression Id. */
  int GENERAL = 197;
  /** RegularExpression Id. */
  int GLOBAL = 198;
  /** RegularExpression Id. */
  int GROUP = 199;
  /** RegularExpression Id. */
  int GROUPING = 200;
  /** RegularExpression Id. */
  int HAVING = 201;
  /** RegularExpression Id. */
  int HASH = 202;
  /** RegularExpression Id. */
  int HOUR = 203;
  /** RegularExpression Id. */
  int IGNORE = 204;
  /** RegularExpression Id. */
  int IMMEDIATELY = 205;
  /** RegularExpression Id. */
  int IN = 206;
  /** RegularExpression Id. */
  int INCLUDING = 207;
  /** RegularExpression Id. */
  int INDEX = 208;
  /** RegularExpression Id. */
  int INNER = 209;
  /** RegularExpression Id. */
  int INPUT = 210;
  /** RegularExpression Id. */
  int INSERT = 211;
  /** RegularExpression Id. */
  int INSTALL = 212;
  /** RegularExpression Id. */
  int INT = 213;
  /** RegularExpression Id. */
  int INTEGER = 214;
  /** RegularExpression Id. */
  int INTERSECT = 215;
  /** RegularExpression Id. */
  int INTERVAL = 216;
  /** RegularExpression Id. */
  int INTO = 217;
  /** RegularExpression Id. */
  int INOUT = 218;
  /** RegularExpression Id. */
  int IS = 219;
  /** RegularExpression Id. */
  int JAVA = 220;
  /** RegularExpression Id. */
  int JAVA_OBJECT = 221;
  /** RegularExpression Id. */
  int JOIN = 222;
  /** RegularExpression Id. */
  int JSON = 223;
  /** RegularExpression Id. */
  int JSON_ARRAY = 224;
  /** RegularExpression Id. */
  int JSON_ARRAYAGG = 225;
  /** RegularExpression Id. */
  int JSON_DOCUMENT = 226;
  /** RegularExpression Id. */
  int JSON_EXISTS = 227;
  /** RegularExpression Id. */
  int JSON_OBJECT = 228;
  /** RegularExpression Id. */
  int JSON_OBJECTAGG = 229;
  /** RegularExpression Id. */
  int JSON_QUERY = 230;
  /** RegularExpression Id. */
  int JSON_TABLE = 231;
  /** RegularExpression Id. */
  int JSON_VALUE = 232;
  /** RegularExpression Id. */
  int KEY = 233;
  /** RegularExpression Id. */
  int LAG = 234;
  /** RegularExpression Id. */
  int LANGUAGE = 235;
  /** RegularExpression Id. */
  int LAST = 236;
  /** RegularExpression Id. */
  int LASTDAY = 237;
  /** RegularExpression Id. */
  int LATERAL = 238;
  /** RegularExpression Id. */
  int LEAD = 239;
  /** RegularExpression Id. */
  int LEADING = 240;
  /** RegularExpression Id. */
  int LEFT = 241;
  /** RegularExpression Id. */
  int LIKE = 242;
  /** RegularExpression Id. */
  int LIKE_REGEX = 243;
  /** RegularExpression Id. */
  int LIMIT = 244;
  /** RegularExpression Id. */
  int LN = 245;
  /** RegularExpression Id. */
  int LOCAL = 246;
  /** RegularExpression Id. */
  int LOCALTIME = 247;
  /** RegularExpression Id. */
  int LOCALTIMESTAMP = 248;
  /** RegularExpression Id. */
  int LOCATION = 249;
  /** RegularExpression Id. */
  int LOCATOR = 250;
  /** RegularExpression Id. */
  int LOG10 = 251;
  /** RegularExpression Id. */
  int LONG = 252;
  /** RegularExpression Id. */
  int LOOP = 253;
  /** RegularExpression Id. */
  int LOWER = 254;
  /** RegularExpression Id. */
  int MAP = 255;
  /** RegularExpression Id. */
  int MAX = 256;
  /** RegularExpression Id. */
  int MEDIAN = 257;
  /** RegularExpression Id. */
  int MERGE = 258;
  /** RegularExpression Id. */
  int METADATA = 259;
  /** RegularExpression Id. */
  int MIN = 260;
  /** RegularExpression Id. */
  int MINUTE = 261;
  /** RegularExpression Id. */
  int MOD = 262;
  /** RegularExpression Id. */
  int MODIFIES = 263;
  /** RegularExpression Id. */
  int MONTH = 264;
  /** RegularExpression Id. */
  int MULTISET = 265;
  /** RegularExpression Id. */
  int NAME = 266;
  /** RegularExpression Id. */
  int NAMES = 267;
  /** RegularExpression Id. */
  int NATIONAL = 268;
  /** RegularExpression Id. */
  int NATURAL = 269;
  /** RegularExpression Id. */
  int NCHAR = 270;
  /** RegularExpression Id. */
  int NESTED = 271;
  /** RegularExpression Id. */
  int NEXT = 272;
  /** RegularExpression Id. */
  int NFC = 273;
  /** RegularExpression Id. */
  int NFD = 274;
  /** RegularExpression Id. */
  int NFKC = 275;
  /** RegularExpression Id. */
  int NFKD = 276;
  /** RegularExpression Id. */
  int NIL = 277;
  /** RegularExpression Id. */
  int NO = 278;
  /** RegularExpression Id. */
  int NORMALIZE = 279;
  /** RegularExpression Id. */
  int NOT = 280;
  /** RegularExpression Id. */
  int NTH_VALUE = 281;
  /** RegularExpression Id. */
  int NULL = 282;
  /** RegularExpression Id. */
  int NULLS = 283;
  /** RegularExpression Id. */
  int NULLIF = 284;
  /** RegularExpression Id. */
  int NUMBER = 285;
  /** RegularExpression Id. */
  int NUMERIC = 286;
  /** RegularExpression Id. */
  int NVARCHAR = 287;
  /** RegularExpression Id. */
  int OCCURRENCE = 288;
  /** RegularExpression Id. */
  int OCCURRENCES_REGEX = 289;
  /** RegularExpression Id. */
  int OCTET_LENGTH = 290;
  /** RegularExpression Id. */
  int OF = 291;
  /** RegularExpression Id. */
  int ON = 292;
  /** RegularExpression Id. */
  int ONLY = 293;
  /** RegularExpression Id. */
  int OPEN = 294;
  /** RegularExpression Id. */
  int OPTION = 295;
  /** RegularExpression Id. */
  int OR = 296;
  /** RegularExpression Id. */
  int ORDER = 297;
  /** RegularExpression Id. */
  int ORDINAL = 298;
  /** RegularExpression Id. */
  int ORDINALITY = 299;
  /** RegularExpression Id. */
  int OUT = 300;
  /** RegularExpression Id. */
  int OUTER = 301;
  /** RegularExpression Id. */
  int OVER = 302;
  /** RegularExpression Id. */
  int OVERLAPS = 303;
  /** RegularExpression Id. */
  int PARAMETER = 304;
  /** RegularExpression Id. */
  int PARQUET = 305;
  /** RegularExpression Id. */
  int PARTITION = 306;
  /** RegularExpression Id. */
  int PASSING = 307;
  /** RegularExpression Id. */
  int PATH = 308;
  /** RegularExpression Id. */
  int PERCENT_RANK = 309;
  /** RegularExpression Id. */
  int PERCENTILE_CONT = 310;
  /** RegularExpression Id. */
  int PERCENTILE_DISC = 311;
  /** RegularExpression Id. */
  int PERIOD = 312;
  /** RegularExpression Id. */
  int POSITION = 313;
  /** RegularExpression Id. */
  int POSITION_REGEX = 314;
  /** RegularExpression Id. */
  int POWER = 315;
  /** RegularExpression Id. */
  int PRECEDES = 316;
  /** RegularExpression Id. */
  int PRECEDING = 317;
  /** RegularExpression Id. */
  int PRECISION = 318;
  /** RegularExpression Id. */
  int PREFILTER = 319;
  /** RegularExpression Id. */
  int PRESERVE = 320;
  /** RegularExpression Id. */
  int PRIMARY = 321;
  /** RegularExpression Id. */
  int PROCEDURE = 322;
  /** RegularExpression Id. */
  int PUBLIC = 323;
  /** RegularExpression Id. */
  int RANDOM = 324;
  /** RegularExpression Id. */
  int RANGE = 325;
  /** RegularExpression Id. */
  int RANK = 326;
  /** RegularExpression Id. */
  int RAVG = 327;
  /** RegularExpression Id. */
  int RCOUNT = 328;
  /** RegularExpression Id. */
  int RDIFF = 329;
  /** RegularExpression Id. */
  int READS = 330;
  /** RegularExpression Id. */
  int REAL = 331;
  /** RegularExpression Id. */
  int REPEATABLE = 332;
  /** RegularExpression Id. */
  int RECURSIVE = 333;
  /** RegularExpression Id. */
  int REGR_AVGX = 334;
  /** RegularExpression Id. */
  int REGR_AVGY = 335;
  /** RegularExpression Id. */
  int REGR_COUNT = 336;
  /** RegularExpression Id. */
  int REGR_INTERCEPT = 337;
  /** RegularExpression Id. */
  int REGR_R2 = 338;
  /** RegularExpression Id. */
  int REGR_SLOPE = 339;
  /** RegularExpression Id. */
  int REGR_SXX = 340;
  /** RegularExpression Id. */
  int REGR_SYY = 341;
  /** RegularExpression Id. */
  int REGR_SXY = 342;
  /** RegularExpression Id. */
  int REFERENCES = 343;
  /** RegularExpression Id. */
  int RESULT = 344;
  /** RegularExpression Id. */
  int RETURNING = 345;
  /** RegularExpression Id. */
  int REMOVE = 346;
  /** RegularExpression Id. */
  int RESPECT = 347;
  /** RegularExpression Id. */
  int RESTRICT = 348;
  /** RegularExpression Id. */
  int RETURN = 349;
  /** RegularExpression Id. */
  int RETURNS = 350;
  /** RegularExpression Id. */
  int REVERSE = 351;
  /** RegularExpression Id. */
  int RIGHT = 352;
  /** RegularExpression Id. */
  int RMAX = 353;
  /** RegularExpression Id. */
  int RMIN = 354;
  /** RegularExpression Id. */
  int ROLLUP = 355;
  /** RegularExpression Id. */
  int ROW = 356;
  /** RegularExpression Id. */
  int ROWS = 357;
  /** RegularExpression Id. */
  int ROW_NUMBER = 358;
  /** RegularExpression Id. */
  int RSUM = 359;
  /** RegularExpression Id. */
  int SCROLL = 360;
  /** RegularExpression Id. */
  int SECOND = 361;
  /** RegularExpression Id. */
  int SELECT = 362;
  /** RegularExpression Id. */
  int SEQUENCE = 363;
  /** RegularExpression Id. */
  int SESSION_USER = 364;
  /** RegularExpression Id. */
  int SET = 365;
  /** RegularExpression Id. */
  int SETS = 366;
  /** RegularExpression Id. */
  int SIGN = 367;
  /** RegularExpression Id. */
  int SIMILAR = 368;
  /** RegularExpression Id. */
  int SIN = 369;
  /** RegularExpression Id. */
  int SINH = 370;
  /** RegularExpression Id. */
  int SIZE = 371;
  /** RegularExpression Id. */
  int SMALLINT = 372;
  /** RegularExpression Id. */
  int SOME = 373;
  /** RegularExpression Id. */
  int SQL = 374;
  /** RegularExpression Id. */
  int SQRT = 375;
  /** RegularExpression Id. */
  int START = 376;
  /** RegularExpression Id. */
  int STDDEV = 377;
  /** RegularExpression Id. */
  int STDDEV_POP = 378;
  /** RegularExpression Id. */
  int STDDEV_SAMP = 379;
  /** RegularExpression Id. */
  int STITCH = 380;
  /** RegularExpression Id. */
  int STORED = 381;
  /** RegularExpression Id. */
  int STRING = 382;
  /** RegularExpression Id. */
  int STRIP = 383;
  /** RegularExpression Id. */
  int STRUCT = 384;
  /** RegularExpression Id. */
  int STYLE = 385;
  /** RegularExpression Id. */
  int SUBSTRING = 386;
  /** RegularExpression Id. */
  int SUBSTRINGR = 387;
  /** RegularExpression Id. */
  int SUBSTRING_REGEX = 388;
  /** RegularExpression Id. */
  int SUCCEEDS = 389;
  /** RegularExpression Id. */
  int SUM = 390;
  /** RegularExpression Id. */
  int SYMMETRIC = 391;
  /** RegularExpression Id. */
  int SYNTAX = 392;
  /** RegularExpression Id. */
  int SYSTEM = 393;
  /** RegularExpression Id. */
  int SYSTEM_TIME = 394;
  /** RegularExpression Id. */
  int SYSTEM_USER = 395;
  /** RegularExpression Id. */
  int TABLE = 396;
  /** RegularExpression Id. */
  int TABLESAMPLE = 397;
  /** RegularExpression Id. */
  int TAN = 398;
  /** RegularExpression Id. */
  int TANH = 399;
  /** RegularExpression Id. */
  int TEMPORARY = 400;
  /** RegularExpression Id. */
  int THEN = 401;
  /** RegularExpression Id. */
  int TIME = 402;
  /** RegularExpression Id. */
  int TIMESTAMP = 403;
  /** RegularExpression Id. */
  int TIMEZONE_HOUR = 404;
  /** RegularExpression Id. */
  int TIMEZONE_MINUTE = 405;
  /** RegularExpression Id. */
  int TINYINT = 406;
  /** RegularExpression Id. */
  int TIP = 407;
  /** RegularExpression Id. */
  int TO = 408;
  /** RegularExpression Id. */
  int TOP = 409;
  /** RegularExpression Id. */
  int TO_JSON = 410;
  /** RegularExpression Id. */
  int TRAILING = 411;
  /** RegularExpression Id. */
  int TRANSLATE = 412;
  /** RegularExpression Id. */
  int TRIM = 413;
  /** RegularExpression Id. */
  int TRIM_ARRAY = 414;
  /** RegularExpression Id. */
  int TRUE = 415;
  /** RegularExpression Id. */
  int UNBOUNDED = 416;
  /** RegularExpression Id. */
  int UNION = 417;
  /** RegularExpression Id. */
  int UNIQUE = 418;
  /** RegularExpression Id. */
  int UNKNOWN = 419;
  /** RegularExpression Id. */
  int UNNEST = 420;
  /** RegularExpression Id. */
  int UPDATE = 421;
  /** RegularExpression Id. */
  int UPPER = 422;
  /** RegularExpression Id. */
  int USER = 423;
  /** RegularExpression Id. */
  int USING = 424;
  /** RegularExpression Id. */
  int VALUE = 425;
  /** RegularExpression Id. */
  int VALUES = 426;
  /** RegularExpression Id. */
  int VARBINARY = 427;
  /** RegularExpression Id. */
  int VARCHAR = 428;
  /** RegularExpression Id. */
  int VARYING = 429;
  /** RegularExpression Id. */
  int VAR_POP = 430;
  /** RegularExpression Id. */
  int VAR_SAMP = 431;
  /** RegularExpression Id. */
  int VIEW = 432;
  /** RegularExpression Id. */
  int XAVG = 433;
  /** RegularExpression Id. */
  int XCOUNT = 434;
  /** RegularExpression Id. */
  int XFIRST = 435;
  /** RegularExpression Id. */
  int XLAST = 436;
  /** RegularExpression Id. */
  int XMAX = 437;
  /** RegularExpression Id. */
  int XMIN = 438;
  /** RegularExpression Id. */
  int XMOVINGAVG = 439;
  /** RegularExpression Id. */
  int XMOVINGSUM = 440;
  /** RegularExpression Id. */
  int XPERC = 441;
  /** RegularExpression Id. */
  int XRANK = 442;
  /** RegularExpression Id. */
  int XRATIO = 443;
  /** RegularExpression Id. */
  int XSTDDEV = 444;
  /** RegularExpression Id. */
  int XSTDDEV_POP = 445;
  /** RegularExpression Id. */
  int XSUM = 446;
  /** RegularExpression Id. */
  int XTERTILE = 447;
  /** RegularExpression Id. */
  int XNTILE = 448;
  /** RegularExpression Id. */
  int XVARIANCE = 449;
  /** RegularExpression Id. */
  int VARIANCE = 450;
  /** RegularExpression Id. */
  int XVARIANCE_POP = 451;
  /** RegularExpression Id. */
  int WHEN = 452;
  /** RegularExpression Id. */
  int WHERE = 453;
  /** RegularExpression Id. */
  int WHITESPACE = 454;
  /** RegularExpression Id. */
  int WIDTH_BUCKET = 455;
  /** RegularExpression Id. */
  int WINDOW = 456;
  /** RegularExpression Id. */
  int WITH = 457;
  /** RegularExpression Id. */
  int WITHIN = 458;
  /** RegularExpression Id. */
  int YEAR = 459;
  /** RegularExpression Id. */
  int XML = 460;
  /** RegularExpression Id. */
  int ZONE = 461;
  /** RegularExpression Id. */
  int FIRST_VALUE = 462;
  /** RegularExpression Id. */
  int LAST_VALUE = 463;
  /** RegularExpression Id. */
  int NTILE = 464;
  /** RegularExpression Id. */
  int RATIO_TO_REPORT = 465;
  /** RegularExpression Id. */
  int ROUND = 466;
  /** RegularExpression Id. */
  int _ROUND = 467;
  /** RegularExpression Id. */
  int TERTILE = 468;
  /** RegularExpression Id. */
  int TBI = 469;
  /** RegularExpression Id. */
  int XMLAGG = 470;
  /** RegularExpression Id. */
  int XMLATTRIBUTES = 471;
  /** RegularExpression Id. */
  int XMLCOMMENT = 472;
  /** RegularExpression Id. */
  int XMLCAST = 473;
  /** RegularExpression Id. */
  int XMLCONCAT = 474;
  /** RegularExpression Id. */
  int XMLDECLARATION = 475;
  /** RegularExpression Id. */
  int XMLDOCUMENT = 476;
  /** RegularExpression Id. */
  int XMLELEMENT = 477;
  /** RegularExpression Id. */
  int XMLEXISTS = 478;
  /** RegularExpression Id. */
  int XMLFOREST = 479;
  /** RegularExpression Id. */
  int XMLPARSE = 480;
  /** RegularExpression Id. */
  int XMLPI = 481;
  /** RegularExpression Id. */
  int XMLNAMESPACES = 482;
  /** RegularExpression Id. */
  int XMLQUERY = 483;
  /** RegularExpression Id. */
  int XMLSERIALIZE = 484;
  /** RegularExpression Id. */
  int XMLTABLE = 485;
  /** RegularExpression Id. */
  int XMLTEXT = 486;
  /** RegularExpression Id. */
  int XMLTRANSFORM = 487;
  /** RegularExpression Id. */
  int XMLVALIDATE = 488;
  /** RegularExpression Id. */
  int SQLACTIONS = 489;
  /** RegularExpression Id. */
  int DQUOTE = 490;
  /** RegularExpression Id. */
  int PATH_QUALIFIED_IDENTIFIER = 491;
  /** RegularExpression Id. */
  int QUALIFIED_NATIVE_SQL_STMT = 492;
  /** RegularExpression Id. */
  int QUALIFIED_PASS_THROUGH_SQL_STMT = 493;
  /** RegularExpression Id. */
  int QUALIFIED_SPARQL_STMT = 494;
  /** RegularExpression Id. */
  int PATH_IDENTIFIER = 495;
  /** RegularExpression Id. */
  int IDENTIFIER = 496;
  /** RegularExpression Id. */
  int REGULAR_IDENTIFIER = 497;
  /** RegularExpression Id. */
  int DELIMITED_IDENTIFIER = 498;
  /** RegularExpression Id. */
  int V5_IDENTIFIER = 499;
  /** RegularExpression Id. */
  int INTEGER_LITERAL = 500;
  /** RegularExpression Id. */
  int FIXED_POINT_LITERAL = 501;
  /** RegularExpression Id. */
  int FLOAT_LITERAL = 502;
  /** RegularExpression Id. */
  int EXPONENT = 503;
  /** RegularExpression Id. */
  int STRING_LITERAL = 504;
  /** RegularExpression Id. */
  int NSTRING_LITERAL = 505;
  /** RegularExpression Id. */
  int BINARY_LITERAL = 506;
  /** RegularExpression Id. */
  int HEXIT = 507;
  /** RegularExpression Id. */
  int NATIVE_SQL_STMT = 508;
  /** RegularExpression Id. */
  int PASS_THROUGH_SQL_STMT = 509;
  /** RegularExpression Id. */
  int SPARQL_STMT = 510;
  /** RegularExpression Id. */
  int DATE_LITERAL = 511;
  /** RegularExpression Id. */
  int TIME_LITERAL = 512;
  /** RegularExpression Id. */
  int TIMETZ_LITERAL = 513;
  /** RegularExpression Id. */
  int TIMESTAMP_LITERAL = 514;
  /** RegularExpression Id. */
  int TIMESTAMPTZ_LITERAL = 515;
  /** RegularExpression Id. */
  int TIMESTAMP_VALUE = 516;
  /** RegularExpression Id. */
  int DATE_VALUE = 517;
  /** RegularExpression Id. */
  int TIME_VALUE = 518;
  /** RegularExpression Id. */
  int TIMEZONE = 519;
  /** RegularExpression Id. */
  int INTERVAL_LITERAL_PREFIX = 520;
  /** RegularExpression Id. */
  int YEAR_MONTH_LITERAL = 521;
  /** RegularExpression Id. */
  int DAY_TIME_LITERAL = 522;
  /** RegularExpression Id. */
  int TIME_INTERVAL = 523;

  /** Lexical state. */
  int IN_SQLACTIONS = 0;
  /** Lexical state. */
  int DEFAULT = 1;

  /** Literal token values. */
  String[] tokenImage = {
    "<EOF>",
    "\" \"",
    "\"\\t\"",
    "\"\\n\"",
    "\"\\r\"",
    "\"/*+\"",
    "\"+*/\"",
    "<SINGLE_LINE_COMMENT>",
    "<BRACKETED_COMMENT>",
    "<BRACKETED_COMMENT2>",
    "<LETTER>",
    "<DIGIT>",
    "<WHITESPACES>",
    "\"{\"",
    "\"}\"",
    "\"[\"",
    "\"]\"",
    "\"=\"",
    "\"\\\"\"",
    "\"%\"",
    "\"&\"",
    "\"$\"",
    "\"\\'\"",
    "\"(\"",
    "\")\"",
    "\"??(\"",
    "\"??)\"",
    "\"*\"",
    "\"+\"",
    "\",\"",
    "\"-\"",
    "\".\"",
    "\"/\"",
    "\":\"",
    "\";\"",
    "\"<\"",
    "\"<=\"",
    "<NEQ>",
    "\">\"",
    "\">=\"",
    "\"?\"",
    "\"_\"",
    "\"||\"",
    "\"...\"",
    "\"_add_fractional_seconds\"",
    "\"_add_seconds\"",
    "\"_add_minutes\"",
    "\"_add_hours\"",
    "\"_add_days\"",
    "\"_add_weeks\"",
    "\"_add_months\"",
    "\"_add_quarters\"",
    "\"_add_years\"",
    "\"_age\"",
    "\"_fractional_seconds_between\"",
    "\"_seconds_between\"",
    "\"_minutes_between\"",
    "\"_hours_between\"",
    "\"_days_between\"",
    "\"_weeks_between\"",
    "\"_months_between\"",
    "\"_quarters_between\"",
    "\"_years_between\"",
    "\"_cursor\"",
    "\"_day_of_week\"",
    "\"_day_of_year\"",
    "\"_days_to_end_of_month\"",
    "\"_first_of_month\"",
    "\"_last_of_month\"",
    "\"_make_timestamp\"",
    "\"_week_of_year\"",
    "\"_ymdint_between\"",
    "\"absolute\"",
    "\"abs\"",
    "\"absent\"",
    "\"action\"",
    "\"after\"",
    "\"aggregate\"",
    "\"all\"",
    "\"alter\"",
    "\"and\"",
    "\"any\"",
    "\"anytype\"",
    "\"are\"",
    "\"array\"",
    "\"array_agg\"",
    "\"asymmetric\"",
    "\"acos\"",
    "\"asin\"",
    "\"atan\"",
    "\"as\"",
    "\"asc\"",
    "\"ascii\"",
    "\"at\"",
    "\"avg\"",
    "\"approx_count_distinct\"",
    "\"begin\"",
    "\"bernoulli\"",
    "\"between\"",
    "\"bigint\"",
    "\"binary\"",
    "\"bit\"",
    "\"bit_length\"",
    "\"blob\"",
    "\"boolean\"",
    "\"both\"",
    "\"by\"",
    "\"call\"",
    "\"called\"",
    "\"cardinality\"",
    "\"cascade\"",
    "\"case\"",
    "\"cast\"",
    "\"ceil\"",
    "\"ceiling\"",
    "\"char\"",
    "\"character\"",
    "\"char_length\"",
    "\"character_length\"",
    "\"check\"",
    "\"clob\"",
    "\"close\"",
    "\"coalesce\"",
    "\"collate\"",
    "\"collation\"",
    "\"collect\"",
    "\"columns\"",
    "\"content\"",
    "\"contains\"",
    "\"corr\"",
    "\"cos\"",
    "\"cosh\"",
    "\"count\"",
    "\"covar_pop\"",
    "\"covar_samp\"",
    "\"create\"",
    "\"cross\"",
    "\"cube\"",
    "\"cume_dist\"",
    "\"current\"",
    "\"current_catalog\"",
    "\"current_date\"",
    "\"current_path\"",
    "\"current_role\"",
    "\"current_schema\"",
    "\"current_time\"",
    "\"current_timestamp\"",
    "\"current_user\"",
    "\"cursor\"",
    "\"datalink\"",
    "\"data\"",
    "\"_dataset\"",
    "\"date\"",
    "\"day\"",
    "\"days\"",
    "\"dec\"",
    "\"decimal\"",
    "\"declare\"",
    "\"default\"",
    "\"delete\"",
    "\"dense_rank\"",
    "\"desc\"",
    "\"deterministic\"",
    "\"difference\"",
    "\"distinct\"",
    "\"document\"",
    "\"double\"",
    "\"drop\"",
    "\"dynamic\"",
    "\"else\"",
    "\"empty\"",
    "\"end\"",
    "\"epoch\"",
    "\"equals\"",
    "\"error\"",
    "\"escape\"",
    "\"every\"",
    "\"except\"",
    "\"excluding\"",
    "\"exp\"",
    "\"exists\"",
    "\"external\"",
    "\"extract\"",
    "\"false\"",
    "\"fetch\"",
    "\"filter\"",
    "\"first\"",
    "\"flag\"",
    "\"float\"",
    "\"floor\"",
    "\"following\"",
    "\"for\"",
    "\"format\"",
    "\"foreign\"",
    "\"from\"",
    "\"full\"",
    "\"function\"",
    "\"general\"",
    "\"global\"",
    "\"group\"",
    "\"grouping\"",
    "\"having\"",
    "\"hash\"",
    "\"hour\"",
    "\"ignore\"",
    "\"immediately\"",
    "\"in\"",
    "\"including\"",
    "\"index\"",
    "\"inner\"",
    "\"input\"",
    "\"insert\"",
    "\"install\"",
    "\"int\"",
    "\"integer\"",
    "\"intersect\"",
    "\"interval\"",
    "\"into\"",
    "\"inout\"",
    "\"is\"",
    "\"java\"",
    "\"java_object\"",
    "\"join\"",
    "\"json\"",
    "\"json_array\"",
    "\"json_arrayagg\"",
    "\"json_doc\"",
    "\"json_exists\"",
    "\"json_object\"",
    "\"json_objectagg\"",
    "\"json_query\"",
    "\"json_table\"",
    "\"json_value\"",
    "\"key\"",
    "\"lag\"",
    "\"language\"",
    "\"last\"",
    "\"lastday\"",
    "\"lateral\"",
    "\"lead\"",
    "\"leading\"",
    "\"left\"",
    "\"like\"",
    "\"like_regex\"",
    "\"limit\"",
    "\"ln\"",
    "\"local\"",
    "\"localtime\"",
    "\"localtimestamp\"",
    "\"location\"",
    "\"locator\"",
    "\"log10\"",
    "\"long\"",
    "\"loop\"",
    "\"lower\"",
    "\"map\"",
    "\"max\"",
    "\"median\"",
    "\"merge\"",
    "\"metadata\"",
    "\"min\"",
    "\"minute\"",
    "\"mod\"",
    "\"modifies\"",
    "\"month\"",
    "\"multiset\"",
    "\"name\"",
    "\"names\"",
    "\"national\"",
    "\"natural\"",
    "\"nchar\"",
    "\"nested\"",
    "\"next\"",
    "\"nfc\"",
    "\"nfd\"",
    "\"nfkc\"",
    "\"nfkd\"",
    "\"nil\"",
    "\"no\"",
    "\"normalize\"",
    "\"not\"",
    "\"nth_value\"",
    "\"null\"",
    "\"nulls\"",
    "\"nullif\"",
    "\"number\"",
    "\"numeric\"",
    "\"nvarchar\"",
    "\"occurrence\"",
    "\"occurrences_regex\"",
    "\"octet_length\"",
    "\"of\"",
    "\"on\"",
    "\"only\"",
    "\"open\"",
    "\"option\"",
    "\"or\"",
    "\"order\"",
    "\"ordinal\"",
    "\"ordinality\"",
    "\"out\"",
    "\"outer\"",
    "\"over\"",
    "\"overlaps\"",
    "\"parameter\"",
    "\"parquet\"",
    "\"partition\"",
    "\"passing\"",
    "\"path\"",
    "\"percent_rank\"",
    "\"percentile_cont\"",
    "\"percentile_disc\"",
    "\"period\"",
    "\"position\"",
    "\"position_regex\"",
    "\"power\"",
    "\"precedes\"",
    "\"preceding\"",
    "\"precision\"",
    "\"prefilter\"",
    "\"preserve\"",
    "\"primary\"",
    "\"procedure\"",
    "\"public\"",
    "\"random\"",
    "\"range\"",
    "\"rank\"",
    "\"ravg\"",
    "\"rcount\"",
    "\"rdiff\"",
    "\"reads\"",
    "\"real\"",
    "\"repeatable\"",
    "\"recursive\"",
    "\"regr_avgx\"",
    "\"regr_avgy\"",
    "\"regr_count\"",
    "\"regr_intercept\"",
    "\"regr_r2\"",
    "\"regr_slope\"",
    "\"regr_sxx\"",
    "\"regr_syy\"",
    "\"regr_sxy\"",
    "\"references\"",
    "\"result\"",
    "\"returning\"",
    "\"remove\"",
    "\"respect\"",
    "\"restrict\"",
    "\"return\"",
    "\"returns\"",
    "\"reverse\"",
    "\"right\"",
    "\"rmax\"",
    "\"rmin\"",
    "\"rollup\"",
    "\"row\"",
    "\"rows\"",
    "\"row_number\"",
    "\"rsum\"",
    "\"scroll\"",
    "\"second\"",
    "\"select\"",
    "\"sequence\"",
    "\"session_user\"",
    "\"set\"",
    "\"sets\"",
    "\"sign\"",
    "\"similar\"",
    "\"sin\"",
    "\"sinh\"",
    "\"size\"",
    "\"smallint\"",
    "\"some\"",
    "\"sql\"",
    "\"sqrt\"",
    "\"start\"",
    "\"stddev\"",
    "\"stddev_pop\"",
    "\"stddev_samp\"",
    "\"stitch\"",
    "\"stored\"",
    "\"string\"",
    "\"strip\"",
    "\"struct\"",
    "\"style\"",
    "\"substring\"",
    "\"substringr\"",
    "\"substring_regex\"",
    "\"succeeds\"",
    "\"sum\"",
    "\"symmetric\"",
    "\"syntax\"",
    "\"system\"",
    "\"system_time\"",
    "\"system_user\"",
    "\"table\"",
    "\"tablesample\"",
    "\"tan\"",
    "\"tanh\"",
    "\"temporary\"",
    "\"then\"",
    "\"time\"",
    "\"timestamp\"",
    "\"timezone_hour\"",
    "\"timezone_minute\"",
    "\"tinyint\"",
    "\"tip\"",
    "\"to\"",
    "\"top\"",
    "\"to_json\"",
    "\"trailing\"",
    "\"translate\"",
    "\"trim\"",
    "\"trim_array\"",
    "\"true\"",
    "\"unbounded\"",
    "\"union\"",
    "\"unique\"",
    "\"unknown\"",
    "\"unnest\"",
    "\"update\"",
    "\"upper\"",
    "\"user\"",
    "\"using\"",
    "\"value\"",
    "\"values\"",
    "\"varbinary\"",
    "\"varchar\"",
    "\"varying\"",
    "\"var_pop\"",
    "\"var_samp\"",
    "\"view\"",
    "\"xavg\"",
    "\"xcount\"",
    "\"xfirst\"",
    "\"xlast\"",
    "\"xmax\"",
    "\"xmin\"",
    "\"xmovingavg\"",
    "\"xmovingsum\"",
    "\"xperc\"",
    "\"xrank\"",
    "\"xratio\"",
    "\"xstddev\"",
    "\"xstddev_pop\"",
    "\"xsum\"",
    "\"xtertile\"",
    "\"xntile\"",
    "\"xvariance\"",
    "\"variance\"",
    "\"xvariance_pop\"",
    "\"when\"",
    "\"where\"",
    "\"whitespace\"",
    "\"width_bucket\"",
    "\"window\"",
    "\"with\"",
    "\"within\"",
    "\"year\"",
    "\"xml\"",
    "\"zone\"",
    "\"first_value\"",
    "\"last_value\"",
    "\"ntile\"",
    "\"ratio_to_report\"",
    "\"round\"",
    "\"_ROUND\"",
    "\"tertile\"",
    "\"!!\"",
    "\"xmlagg\"",
    "\"xmlattributes\"",
    "\"xmlcomment\"",
    "\"xmlcast\"",
    "\"xmlconcat\"",
    "\"xmldeclaration\"",
    "\"xmldocument\"",
    "\"xmlelement\"",
    "\"xmlexists\"",
    "\"xmlforest\"",
    "\"xmlparse\"",
    "\"xmlpi\"",
    "\"xmlnamespaces\"",
    "\"xmlquery\"",
    "\"xmlserialize\"",
    "\"xmltable\"",
    "\"xmltext\"",
    "\"xmltransform\"",
    "\"xmlvalidate\"",
    "<SQLACTIONS>",
    "<DQUOTE>",
    "<PATH_QUALIFIED_IDENTIFIER>",
    "<QUALIFIED_NATIVE_SQL_STMT>",
    "<QUALIFIED_PASS_THROUGH_SQL_STMT>",
    "<QUALIFIED_SPARQL_STMT>",
    "<PATH_IDENTIFIER>",
    "<IDENTIFIER>",
    "<REGULAR_IDENTIFIER>",
    "<DELIMITED_IDENTIFIER>",
    "<V5_IDENTIFIER>",
    "<INTEGER_LITERAL>",
    "<FIXED_POINT_LITERAL>",
    "<FLOAT_LITERAL>",
    "<EXPONENT>",
    "<STRING_LITERAL>",
    "<NSTRING_LITERAL>",
    "<BINARY_LITERAL>",
    "<HEXIT>",
    "<NATIVE_SQL_STMT>",
    "<PASS_THROUGH_SQL_STMT>",
    "<SPARQL_STMT>",
    "<DATE_LITERAL>",
    "<TIME_LITERAL>",
    "<TIMETZ_LITERAL>",
    "<TIMESTAMP_LITERAL>",
    "<TIMESTAMPTZ_LITERAL>",
    "<TIMESTAMP_VALUE>",
    "<DATE_VALUE>",
    "<TIME_VALUE>",
    "<TIMEZONE>",
    "<INTERVAL_LITERAL_PREFIX>",
    "<YEAR_MONTH_LITERAL>",
    "<DAY_TIME_LITERAL>",
    "<TIME_INTERVAL>",
  };

}
