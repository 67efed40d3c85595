/*
 * Gives each token named here an int kind, and pairs that kind with a printable image in
 * tokenImage at the same index, so tokenImage[SELECT] (index 542) holds the word SELECT wrapped in
 * double quotes. Kinds run without gaps from EOF at 0 through INFIX_CAST at 1065, then skip
 * numbers whose images exist in the array but have no named constant, and end at BEL, 1089. Seven
 * lexical-state numbers, 0 to 6, follow the kinds; they reuse the same small integers as EOF
 * through COSINE_DISTANCE but form a separate numbering, so a state must never be compared with a
 * token kind. Constants and images are matched only by position, so any kind added, removed or
 * renumbered must move its image to the same index, or every later kind prints under a neighbour's
 * name. The interface declares no methods; a class implements it to use the names unqualified.
 */
package org.apache.calcite.parser;

/** Token literal values and constants. */
public interface TalrotixParserImplConstants {

  /** End of File. */
  int EOF = 0;
  /**
   * Interface fields are implicitly public, static and final, so every kind here is a compile-time
   * constant that can serve as a switch case label. Kind 1 is the first real token; 0 belongs to
   * EOF, so a kind of 0 signals end of input rather than a tilde, and tokenImage[0] is the bare
   * marker <EOF> rather than a quoted spelling.
   */
  int TILDE = 1;
  /**
   * The image is the lone exclamation mark; the two-character exclamation-equals has its own kind,
   * NE2 at 1049, so a test for NEGATE does not also catch an inequality written that way.
   */
  int NEGATE = 2;
  int AMPERSAND = 3;
  /**
   * The doubled ampersand is kind 4, separate from the single AMPERSAND at 3, so code that accepts
   * either must test both numbers; the keyword AND at 23 is a third, unrelated kind.
   */
  int DOUBLE_AMPERSAND = 4;
  /**
   * The image is less-than, hyphen, greater-than. It and the next two operators (DOT_PROD with a
   * hash between angle brackets, COSINE_DISTANCE with an equals sign between them) all begin with
   * the same character as LT at 1043, and the cosine image also begins like LE at 1046, so these
   * three differ from the comparison tokens only from the second character on.
   */
  int GEOM_DISTANCE = 5;
  int DOT_PROD = 6;
  int COSINE_DISTANCE = 7;
  /**
   * The image is two greater-than signs. The matching left shift, LEFTSHIFT, sits far away at
   * 1063, so the two shift operators cannot be picked out by one numeric range; GT at 1042 and GE
   * at 1047 are further separate kinds.
   */
  int BITWISE_RIGHT_SHIFT = 8;
  /**
   * The image is the quoted letter A. Four more constants follow the same one-letter pattern, C at
   * 58, G at 247, K at 310 and M at 337, each with its own quoted letter as image.
   */
  int A = 9;
  int ABS = 10;
  int ABSENT = 11;
  int ABSOLUTE = 12;
  int ACTION = 13;
  int ADA = 14;
  int ADD = 15;
  int ADMIN = 16;
  int AFTER = 17;
  int ALL = 18;
  int ALLOCATE = 19;
  int ALLOW = 20;
  int ALTER = 21;
  int ALWAYS = 22;
  int AND = 23;
  int ANY = 24;
  int APPLY = 25;
  int ARE = 26;
  int ARRAY = 27;
  int ARRAY_AGG = 28;
  int ARRAY_CONCAT_AGG = 29;
  int ARRAY_MAX_CARDINALITY = 30;
  int AS = 31;
  int ASOF = 32;
  int ASC = 33;
  int ASENSITIVE = 34;
  int ASSERTION = 35;
  int ASSIGNMENT = 36;
  int ASYMMETRIC = 37;
  int AT = 38;
  int ATOMIC = 39;
  int ATTRIBUTE = 40;
  /**
   * The keyword spelled BETWEEN is kind 49; BETWEEN_FUNC at 764 is a different keyword whose image
   * keeps the underscore and suffix, so the two never share a number and a check for one does not
   * match the other.
   */
  int ATTRIBUTES = 41;
  int AUTHORIZATION = 42;
  int AVG = 43;
  int BEFORE = 44;
  int BEGIN = 45;
  int BEGIN_FRAME = 46;
  int BEGIN_PARTITION = 47;
  int BERNOULLI = 48;
  int BETWEEN = 49;
  int BIGINT = 50;
  int BINARY = 51;
  int BIT = 52;
  int BLOB = 53;
  int BOOLEAN = 54;
  int BOTH = 55;
  int BREADTH = 56;
  /**
   * Four cast-related kinds have unrelated numbers: this one, SAFE_CAST at 522, TRY_CAST at 686
   * and the double-colon operator INFIX_CAST at 1065. Code treating them together has to list each
   * one, since no contiguous range covers them.
   */
  int BY = 57;
  int C = 58;
  int CALL = 59;
  int CALLED = 60;
  int CARDINALITY = 61;
  int CASCADE = 62;
  int CASCADED = 63;
  int CASE = 64;
  int CAST = 65;
  int CATALOG = 66;
  int CATALOG_NAME = 67;
  int CEIL = 68;
  int CEILING = 69;
  int CENTURY = 70;
  int CHAIN = 71;
  int CHAR = 72;
  int CHAR_LENGTH = 73;
  int CHARACTER = 74;
  int CHARACTER_LENGTH = 75;
  int CHARACTER_SET_CATALOG = 76;
  int CHARACTER_SET_NAME = 77;
  int CHARACTER_SET_SCHEMA = 78;
  int CHARACTERISTICS = 79;
  int CHARACTERS = 80;
  int CHECK = 81;
  int CLASSIFIER = 82;
  int CLASS_ORIGIN = 83;
  int CLOB = 84;
  int CLOSE = 85;
  int COALESCE = 86;
  int COBOL = 87;
  int COLLATE = 88;
  int COLLATION = 89;
  int COLLATION_CATALOG = 90;
  int COLLATION_NAME = 91;
  int COLLATION_SCHEMA = 92;
  int COLLECT = 93;
  int COLUMN = 94;
  int COLUMN_NAME = 95;
  int COMMAND_FUNCTION = 96;
  int COMMAND_FUNCTION_CODE = 97;
  int COMMIT = 98;
  int COMMITTED = 99;
  int CONDITION = 100;
  int CONDITIONAL = 101;
  int CONDITION_NUMBER = 102;
  int CONNECT = 103;
  int CONNECTION = 104;
  int CONNECTION_NAME = 105;
  int CONSTRAINT = 106;
  int CONSTRAINT_CATALOG = 107;
  int CONSTRAINT_NAME = 108;
  int CONSTRAINT_SCHEMA = 109;
  int CONSTRAINTS = 110;
  int CONSTRUCTOR = 111;
  int CONTAINS = 112;
  int CONTAINS_SUBSTR = 113;
  int CONTINUE = 114;
  int CONTINUOUS = 115;
  int CONVERT = 116;
  int CORR = 117;
  int CORRESPONDING = 118;
  int COUNT = 119;
  int COVAR_POP = 120;
  int COVAR_SAMP = 121;
  int CREATE = 122;
  int CREDENTIAL = 123;
  int CROSS = 124;
  int CUBE = 125;
  int CUME_DIST = 126;
  int CURRENT = 127;
  int CURRENT_CATALOG = 128;
  int CURRENT_DATE = 129;
  int CURRENT_DEFAULT_TRANSFORM_GROUP = 130;
  int CURRENT_PATH = 131;
  int CURRENT_ROLE = 132;
  int CURRENT_ROW = 133;
  int CURRENT_SCHEMA = 134;
  int CURRENT_TIME = 135;
  int CURRENT_TIMESTAMP = 136;
  int CURRENT_TRANSFORM_GROUP_FOR_TYPE = 137;
  /**
   * Several date and time keywords come in spellings with and without an underscore, each a
   * distinct kind: DATE_DIFF here and DATEDIFF at 796, DATE_PART at 147 and DATEPART at 798,
   * TIME_PART at 984 and TIMEPART at 986. A test against one spelling never matches its twin.
   */
  int CURRENT_USER = 138;
  int CURSOR = 139;
  /**
   * DATE_TRUNC, TIME_TRUNC at 655 and TIMESTAMP_TRUNC at 660 each have a longer twin ending in
   * TRUNCATE, at 797, 985 and 987, with its own kind; for example tokenImage[148] is DATE_TRUNC in
   * quotes while tokenImage[797] is DATE_TRUNCATE in quotes. DATETIME_TRUNC at 153 has no such
   * twin here.
   */
  int CURSOR_NAME = 140;
  int CYCLE = 141;
  int DASHBOARD = 142;
  int DATA = 143;
  int DATABASE = 144;
  int DATE = 145;
  int DATE_DIFF = 146;
  int DATE_PART = 147;
  int DATE_TRUNC = 148;
  int DATETIME = 149;
  int DATETIME_DIFF = 150;
  int DATETIME_INTERVAL_CODE = 151;
  int DATETIME_INTERVAL_PRECISION = 152;
  int DATETIME_TRUNC = 153;
  int DAY = 154;
  /**
   * The image is the keyword DEFAULT with no underscore. The Java name carries a trailing
   * underscore because this interface also declares the lexical state DEFAULT = 0, and Java allows
   * only one field of a given name in a type. Code looking for this keyword must use DEFAULT_,
   * since DEFAULT yields 0, the same value as EOF.
   */
  int DAYOFWEEK = 155;
  int DAYOFYEAR = 156;
  int DAYS = 157;
  int DEALLOCATE = 158;
  int DEC = 159;
  int DECADE = 160;
  int DECIMAL = 161;
  int DECLARE = 162;
  int DEFAULT_ = 163;
  int DEFAULTS = 164;
  int DEFERRABLE = 165;
  int DEFERRED = 166;
  int DEFINE = 167;
  int DEFINED = 168;
  int DEFINER = 169;
  int DEGREE = 170;
  int DELETE = 171;
  int DENSE_RANK = 172;
  int DEPLOYMENT = 173;
  int DEPTH = 174;
  int DEREF = 175;
  int DERIVED = 176;
  int DESC = 177;
  int DESCRIBE = 178;
  int DESCRIPTION = 179;
  int DESCRIPTOR = 180;
  /**
   * The image is the word DOT, not a period. The name DOT is taken by the period punctuation at
   * 1039, so tokenImage[DOT_FORMAT] is the quoted word while tokenImage[DOT] is a quoted full
   * stop; the constant name alone does not reveal this keyword's spelling.
   */
  int DEST_TABLE = 181;
  int DETERMINISTIC = 182;
  int DIAGNOSTICS = 183;
  int DISALLOW = 184;
  int DISCONNECT = 185;
  int DISPATCH = 186;
  int DISTINCT = 187;
  int DOMAIN = 188;
  int DOT_FORMAT = 189;
  int DOUBLE = 190;
  int DOW = 191;
  int DOY = 192;
  int DROP = 193;
  int DYNAMIC = 194;
  int DYNAMIC_FUNCTION = 195;
  /**
   * The image spells the keyword with a hyphen, END-EXEC, while the constant uses an underscore
   * because a hyphen cannot appear in a Java identifier; matching by spelling must go through
   * tokenImage.
   */
  int DYNAMIC_FUNCTION_CODE = 196;
  int EACH = 197;
  int ELEMENT = 198;
  int ELSE = 199;
  int EMAIL = 200;
  int EMPTY = 201;
  int ENCODING = 202;
  int END = 203;
  int END_EXEC = 204;
  int END_FRAME = 205;
  int END_PARTITION = 206;
  int EPOCH = 207;
  int EQUALS = 208;
  int ERROR = 209;
  int ESCAPE = 210;
  int EVALUATE = 211;
  int EVERY = 212;
  int EXCEPT = 213;
  int EXCEPTION = 214;
  int EXCLUDE = 215;
  int EXCLUDING = 216;
  int EXEC = 217;
  int EXECUTE = 218;
  int EXISTS = 219;
  int EXP = 220;
  int EXPLAIN = 221;
  int EXTEND = 222;
  int EXTERNAL = 223;
  int EXTRACT = 224;
  int FALSE = 225;
  int FETCH = 226;
  int FILTER = 227;
  int FINAL = 228;
  int FIRST = 229;
  int FIRST_VALUE = 230;
  int FLOAT = 231;
  int FLOOR = 232;
  int FOLLOWING = 233;
  int FOR = 234;
  int FORMAT = 235;
  int FOREIGN = 236;
  int FORTRAN = 237;
  int FOUND = 238;
  int FRAC_SECOND = 239;
  int FRAME_ROW = 240;
  int FREE = 241;
  int FRIDAY = 242;
  int FROM = 243;
  int FULL = 244;
  int FUNCTION = 245;
  int FUSION = 246;
  int G = 247;
  int GENERAL = 248;
  int GENERATED = 249;
  int GEOMETRY = 250;
  int GET = 251;
  int GLOBAL = 252;
  int GO = 253;
  int GOTO = 254;
  int GRANT = 255;
  int GRANTED = 256;
  int GROUP = 257;
  int GROUP_CONCAT = 258;
  int GROUPING = 259;
  int GROUPS = 260;
  int HAVING = 261;
  int HIERARCHY = 262;
  int HOLD = 263;
  int HOP = 264;
  int HOUR = 265;
  int HOURS = 266;
  int IDENTITY = 267;
  int IGNORE = 268;
  int ILIKE = 269;
  int IMMEDIATE = 270;
  int IMMEDIATELY = 271;
  int IMPLEMENTATION = 272;
  int IMPORT = 273;
  int IN = 274;
  int INCLUDE = 275;
  int INCLUDING = 276;
  int INCREMENT = 277;
  int INDICATOR = 278;
  int INITIAL = 279;
  /**
   * INT, INTEGER at 289 and the sized forms INT2, INT4, INT8 and INT16 at 846 to 849 are six
   * separate kinds, and BIGINT at 50, SMALLINT at 560 and TINYINT at 663 are further ones, so
   * integer type names cannot be recognised by a single kind or a single range.
   */
  int INITIALLY = 280;
  int INNER = 281;
  int INOUT = 282;
  int INPUT = 283;
  int INSENSITIVE = 284;
  int INSERT = 285;
  int INSTANCE = 286;
  int INSTANTIABLE = 287;
  int INT = 288;
  int INTEGER = 289;
  int INTERSECT = 290;
  int INTERSECTION = 291;
  int INTERVAL = 292;
  /**
   * JSON here and JSONB at 856 are distinct kinds. The JSON_ keywords 302 to 309 form one
   * contiguous run, but JSON_TRACE_EVENT at 855 and UNNEST_JSON_ARRAY and UNNEST_JSON_OBJECT at
   * 997 and 998 lie outside it.
   */
  int INTO = 293;
  int INVOKER = 294;
  int IS = 295;
  int ISODOW = 296;
  int ISOYEAR = 297;
  int ISOLATION = 298;
  int JAVA = 299;
  int JOIN = 300;
  int JSON = 301;
  int JSON_ARRAY = 302;
  int JSON_ARRAYAGG = 303;
  int JSON_EXISTS = 304;
  int JSON_OBJECT = 305;
  int JSON_OBJECTAGG = 306;
  int JSON_QUERY = 307;
  int JSON_SCOPE = 308;
  int JSON_VALUE = 309;
  int K = 310;
  int KEY = 311;
  int KEYS = 312;
  int KEY_MEMBER = 313;
  int KEY_TYPE = 314;
  int LABEL = 315;
  int LAG = 316;
  int LANGUAGE = 317;
  int LARGE = 318;
  int LAST = 319;
  /**
   * LIKE, LIKE_REGEX at 329, ILIKE at 269 and RLIKE at 508 are four unrelated numbers, so code
   * handling them as one family must test each.
   */
  int LAST_VALUE = 320;
  int LATERAL = 321;
  int LEAD = 322;
  int LEADING = 323;
  int LEFT = 324;
  int LENGTH = 325;
  int LEVEL = 326;
  int LIBRARY = 327;
  int LIKE = 328;
  int LIKE_REGEX = 329;
  int LIMIT = 330;
  int LN = 331;
  int LOCAL = 332;
  int LOCALTIME = 333;
  int LOCALTIMESTAMP = 334;
  int LOCATOR = 335;
  int LOWER = 336;
  int M = 337;
  int MAP = 338;
  int MATCH = 339;
  int MATCHED = 340;
  int MATCHES = 341;
  int MATCH_CONDITION = 342;
  int MATCH_NUMBER = 343;
  int MATCH_RECOGNIZE = 344;
  int MAX = 345;
  int MAXVALUE = 346;
  int MEASURE = 347;
  int MEASURES = 348;
  int MEMBER = 349;
  int MERGE = 350;
  int MESSAGE_LENGTH = 351;
  int MESSAGE_OCTET_LENGTH = 352;
  int MESSAGE_TEXT = 353;
  int METHOD = 354;
  int MICROSECOND = 355;
  int MILLISECOND = 356;
  int MILLENNIUM = 357;
  int MIN = 358;
  int MINUTE = 359;
  int MINUTES = 360;
  /**
   * The image is MORE with no underscore; only the Java name has the trailing underscore. The same
   * holds for QUOTE_ at 468, RESOURCE_ at 494, SKIP_ at 559 and TOKEN_ at 665, so matching a
   * keyword by its spelling must compare against tokenImage, not against the constant name.
   */
  int MINVALUE = 361;
  int MOD = 362;
  int MODEL = 363;
  int MODIFIES = 364;
  int MODULE = 365;
  int MONDAY = 366;
  int MONTH = 367;
  int MONTHS = 368;
  int MORE_ = 369;
  int MULTISET = 370;
  int MUMPS = 371;
  int NAME = 372;
  int NAMES = 373;
  int NANOSECOND = 374;
  int NATIONAL = 375;
  int NATURAL = 376;
  int NCHAR = 377;
  int NCLOB = 378;
  int NESTING = 379;
  int NEW = 380;
  int NEXT = 381;
  int NO = 382;
  int NONE = 383;
  int NORMALIZE = 384;
  int NORMALIZED = 385;
  int NOT = 386;
  int NTH_VALUE = 387;
  int NTILE = 388;
  int NULL = 389;
  int NULLABLE = 390;
  int NULLIF = 391;
  int NULLS = 392;
  int NUMBER = 393;
  int NUMERIC = 394;
  int OBJECT = 395;
  int OCCURRENCES_REGEX = 396;
  int OCTET_LENGTH = 397;
  int OCTETS = 398;
  int OF = 399;
  int OFFSET = 400;
  int OLD = 401;
  int OMIT = 402;
  int ON = 403;
  int ONE = 404;
  int ONLY = 405;
  int OPEN = 406;
  int OPERATOR = 407;
  int OPTION = 408;
  int OPTIONS = 409;
  int OR = 410;
  int ORDER = 411;
  int ORDERING = 412;
  int ORDINAL = 413;
  int ORDINALITY = 414;
  int OTHERS = 415;
  int OUT = 416;
  int OUTER = 417;
  int OUTPUT = 418;
  int OVER = 419;
  int OVERLAPS = 420;
  int OVERLAY = 421;
  int OVERRIDING = 422;
  int PAD = 423;
  int PARAMETER = 424;
  int PARAMETER_MODE = 425;
  int PARAMETER_NAME = 426;
  int PARAMETER_ORDINAL_POSITION = 427;
  int PARAMETER_SPECIFIC_CATALOG = 428;
  int PARAMETER_SPECIFIC_NAME = 429;
  int PARAMETER_SPECIFIC_SCHEMA = 430;
  int PARTIAL = 431;
  /**
   * This kind is the keyword PERCENT; the percent sign is PERCENT_REMAINDER at 1055. PERCENT_RANK
   * at 443 and PERCENT_FULL at 901 are whole-word keywords with their own kinds, so none of the
   * four shares a number.
   */
  int PARTITION = 432;
  int PASCAL = 433;
  int PASSING = 434;
  int PASSTHROUGH = 435;
  int PAST = 436;
  int PATH = 437;
  int PATTERN = 438;
  int PER = 439;
  int PERCENT = 440;
  int PERCENTILE_CONT = 441;
  int PERCENTILE_DISC = 442;
  int PERCENT_RANK = 443;
  int PERIOD = 444;
  int PERMUTE = 445;
  int PIVOT = 446;
  int PLACING = 447;
  int PLAN = 448;
  int PLI = 449;
  int PORTION = 450;
  int POSITION = 451;
  int POSITION_REGEX = 452;
  int POWER = 453;
  int PRECEDES = 454;
  int PRECEDING = 455;
  int PRECISION = 456;
  int PREPARE = 457;
  int PRESERVE = 458;
  int PREV = 459;
  /**
   * The keyword QUOTE, whereas the constant QUOTE at 1059 is the apostrophe punctuation. Mixing
   * the two names swaps a word token for a symbol token: tokenImage[468] is the quoted word and
   * tokenImage[1059] is the escaped apostrophe.
   */
  int PRIMARY = 460;
  int PRIOR = 461;
  int PRIVILEGES = 462;
  int PROCEDURE = 463;
  int PUBLIC = 464;
  int QUALIFY = 465;
  int QUARTER = 466;
  int QUARTERS = 467;
  int QUOTE_ = 468;
  int RANGE = 469;
  int RANK = 470;
  int READ = 471;
  int READS = 472;
  int REAL = 473;
  int RECURSIVE = 474;
  int REF = 475;
  int REFERENCES = 476;
  int REFERENCING = 477;
  int REGISTRY = 478;
  int REGR_AVGX = 479;
  int REGR_AVGY = 480;
  int REGR_COUNT = 481;
  int REGR_INTERCEPT = 482;
  int REGR_R2 = 483;
  int REGR_SLOPE = 484;
  int REGR_SXX = 485;
  int REGR_SXY = 486;
  int REGR_SYY = 487;
  int RELATIVE = 488;
  int RELEASE = 489;
  int REPEATABLE = 490;
  int REPLACE = 491;
  int REPLICAS = 492;
  int RESET = 493;
  int RESOURCE_ = 494;
  int RESPECT = 495;
  int RESTART = 496;
  int RESTRICT = 497;
  int RESULT = 498;
  int RETURN = 499;
  int RETURNED_CARDINALITY = 500;
  int RETURNED_LENGTH = 501;
  int RETURNED_OCTET_LENGTH = 502;
  int RETURNED_SQLSTATE = 503;
  int RETURNING = 504;
  int RETURNS = 505;
  int REVOKE = 506;
  int RIGHT = 507;
  int RLIKE = 508;
  int ROLE = 509;
  int ROLLBACK = 510;
  int ROLLUP = 511;
  int ROUTINE = 512;
  int ROUTINE_CATALOG = 513;
  int ROUTINE_NAME = 514;
  int ROUTINE_SCHEMA = 515;
  int ROW = 516;
  int ROW_COUNT = 517;
  int ROW_NUMBER = 518;
  int ROWS = 519;
  int RUN_FUNCTION = 520;
  int RUNNING = 521;
  int SAFE_CAST = 522;
  int SAFE_OFFSET = 523;
  int SAFE_ORDINAL = 524;
  int SATURDAY = 525;
  int SAVEPOINT = 526;
  int SCALAR = 527;
  int SCALE = 528;
  int SCHEMA = 529;
  int SCHEMA_NAME = 530;
  int SCOPE = 531;
  int SCOPE_CATALOGS = 532;
  int SCOPE_NAME = 533;
  int SCOPE_SCHEMA = 534;
  int SCROLL = 535;
  int SEARCH = 536;
  int SECOND = 537;
  int SECONDS = 538;
  int SECTION = 539;
  int SECURITY = 540;
  int SEEK = 541;
  int SELECT = 542;
  int SELF = 543;
  int SENSITIVE = 544;
  int SEPARATOR = 545;
  /**
   * The image is the word MINUS, while the constant MINUS at 1051 is the hyphen-minus sign. So
   * tokenImage[SET_MINUS] is the quoted word MINUS and tokenImage[MINUS] is a quoted hyphen; a
   * check for the word must use 554, not the constant named MINUS.
   */
  int SEQUENCE = 546;
  int SERIALIZABLE = 547;
  int SERVER = 548;
  int SERVER_NAME = 549;
  int SESSION = 550;
  int SESSION_USER = 551;
  int SET = 552;
  int SETS = 553;
  int SET_MINUS = 554;
  int SHOW = 555;
  int SIMILAR = 556;
  int SIMPLE = 557;
  int SIZE = 558;
  int SKIP_ = 559;
  int SMALLINT = 560;
  int SOME = 561;
  int SOURCE = 562;
  /**
   * The SQL_-prefixed type words run contiguously from 571 to 620, but a second group with the
   * same prefix, SQL_DATETIME through SQL_TYPE_TIMESTAMP, sits at 950 to 959, so a range test over
   * 571 to 620 misses those ten. SQLID at 960 has no underscore and belongs to neither group.
   */
  int SPACE = 563;
  int SPECIFIC = 564;
  int SPECIFIC_NAME = 565;
  int SPECIFICTYPE = 566;
  int SQL = 567;
  int SQLEXCEPTION = 568;
  int SQLSTATE = 569;
  int SQLWARNING = 570;
  int SQL_BIGINT = 571;
  int SQL_BINARY = 572;
  int SQL_BIT = 573;
  int SQL_BLOB = 574;
  int SQL_BOOLEAN = 575;
  int SQL_CHAR = 576;
  int SQL_CLOB = 577;
  int SQL_DATE = 578;
  int SQL_DECIMAL = 579;
  int SQL_DOUBLE = 580;
  int SQL_FLOAT = 581;
  int SQL_INTEGER = 582;
  int SQL_INTERVAL_DAY = 583;
  int SQL_INTERVAL_DAY_TO_HOUR = 584;
  int SQL_INTERVAL_DAY_TO_MINUTE = 585;
  int SQL_INTERVAL_DAY_TO_SECOND = 586;
  int SQL_INTERVAL_HOUR = 587;
  int SQL_INTERVAL_HOUR_TO_MINUTE = 588;
  int SQL_INTERVAL_HOUR_TO_SECOND = 589;
  int SQL_INTERVAL_MINUTE = 590;
  int SQL_INTERVAL_MINUTE_TO_SECOND = 591;
  int SQL_INTERVAL_MONTH = 592;
  int SQL_INTERVAL_SECOND = 593;
  int SQL_INTERVAL_YEAR = 594;
  int SQL_INTERVAL_YEAR_TO_MONTH = 595;
  int SQL_LONGVARBINARY = 596;
  int SQL_LONGVARCHAR = 597;
  int SQL_LONGVARNCHAR = 598;
  int SQL_NCHAR = 599;
  /**
   * The eleven SQL_TSI_ kinds run contiguously from 608 to 618. They are separate from the plain
   * unit keywords such as DAY at 154 and HOUR at 265, from the plural forms DAYS at 157 and HOURS
   * at 266, and from the SQL_INTERVAL_ kinds at 583 to 595.
   */
  int SQL_NCLOB = 600;
  int SQL_NUMERIC = 601;
  int SQL_NVARCHAR = 602;
  int SQL_REAL = 603;
  int SQL_SMALLINT = 604;
  int SQL_TIME = 605;
  int SQL_TIMESTAMP = 606;
  int SQL_TINYINT = 607;
  int SQL_TSI_DAY = 608;
  int SQL_TSI_FRAC_SECOND = 609;
  int SQL_TSI_HOUR = 610;
  int SQL_TSI_MICROSECOND = 611;
  int SQL_TSI_MILLISECOND = 612;
  int SQL_TSI_MINUTE = 613;
  int SQL_TSI_MONTH = 614;
  int SQL_TSI_QUARTER = 615;
  int SQL_TSI_SECOND = 616;
  int SQL_TSI_WEEK = 617;
  int SQL_TSI_YEAR = 618;
  int SQL_VARBINARY = 619;
  int SQL_VARCHAR = 620;
  int SQRT = 621;
  int SRC_TABLE = 622;
  int START = 623;
  int STATE = 624;
  int STATEMENT = 625;
  int STATIC = 626;
  int STDDEV_POP = 627;
  int STDDEV_SAMP = 628;
  int STREAM = 629;
  int STRING_AGG = 630;
  int STRUCTURE = 631;
  int STYLE = 632;
  int SUBCLASS_ORIGIN = 633;
  int SUBMULTISET = 634;
  int SUBSET = 635;
  int SUBSTITUTE = 636;
  int SUBSTRING = 637;
  int SUBSTRING_REGEX = 638;
  int SUCCEEDS = 639;
  int SUM = 640;
  int SUNDAY = 641;
  int SYMMETRIC = 642;
  int SYSTEM = 643;
  int SYSTEM_TIME = 644;
  int SYSTEM_USER = 645;
  int TABLE = 646;
  int TABLE_NAME = 647;
  int TABLESAMPLE = 648;
  int TEMPORARY = 649;
  int THEN = 650;
  int THURSDAY = 651;
  int TIES = 652;
  int TIME = 653;
  int TIME_DIFF = 654;
  int TIME_TRUNC = 655;
  int TIMESTAMP = 656;
  int TIMESTAMPADD = 657;
  int TIMESTAMPDIFF = 658;
  int TIMESTAMP_DIFF = 659;
  int TIMESTAMP_TRUNC = 660;
  int TIMEZONE_HOUR = 661;
  int TIMEZONE_MINUTE = 662;
  int TINYINT = 663;
  int TO = 664;
  int TOKEN_ = 665;
  int TOP_LEVEL_COUNT = 666;
  int TRAILING = 667;
  int TRANSACTION = 668;
  int TRANSACTIONS_ACTIVE = 669;
  int TRANSACTIONS_COMMITTED = 670;
  int TRANSACTIONS_ROLLED_BACK = 671;
  int TRANSFORM = 672;
  int TRANSFORMS = 673;
  int TRANSLATE = 674;
  int TRANSLATE_REGEX = 675;
  int TRANSLATION = 676;
  int TREAT = 677;
  int TRIGGER = 678;
  int TRIGGER_CATALOG = 679;
  int TRIGGER_NAME = 680;
  int TRIGGER_SCHEMA = 681;
  int TRIM = 682;
  int TRIM_ARRAY = 683;
  int TRUE = 684;
  int TRUNCATE = 685;
  int TRY_CAST = 686;
  int TUESDAY = 687;
  int TUMBLE = 688;
  int TYPE = 689;
  int UESCAPE = 690;
  int UNBOUNDED = 691;
  int UNCOMMITTED = 692;
  int UNCONDITIONAL = 693;
  int UNDER = 694;
  int UNION = 695;
  int UNIQUE = 696;
  int UNKNOWN = 697;
  int UNPIVOT = 698;
  int UNNAMED = 699;
  int UNNEST = 700;
  int UNSIGNED = 701;
  int UPDATE = 702;
  int UPPER = 703;
  int UPSERT = 704;
  /**
   * UTF8, UTF16 and UTF32 are keyword kinds 713 to 715 with quoted images; they are unrelated to
   * CHARSETNAME at 1024, whose image is a pattern name in angle brackets.
   */
  int URI = 705;
  int USAGE = 706;
  int USER = 707;
  int USER_DEFINED_TYPE_CATALOG = 708;
  int USER_DEFINED_TYPE_CODE = 709;
  int USER_DEFINED_TYPE_NAME = 710;
  int USER_DEFINED_TYPE_SCHEMA = 711;
  int USING = 712;
  int UTF8 = 713;
  int UTF16 = 714;
  int UTF32 = 715;
  int UUID = 716;
  int VALUE = 717;
  int VALUES = 718;
  int VALUE_OF = 719;
  int VAR_POP = 720;
  int VAR_SAMP = 721;
  int VARBINARY = 722;
  int VARCHAR = 723;
  int VARIANT = 724;
  int VARYING = 725;
  int VECTOR = 726;
  int VERSION = 727;
  int VERSIONING = 728;
  int VIEW = 729;
  int WEDNESDAY = 730;
  int WEEK = 731;
  int WEEKS = 732;
  int WHEN = 733;
  int WHENEVER = 734;
  int WHERE = 735;
  int WIDTH_BUCKET = 736;
  int WINDOW = 737;
  int WITH = 738;
  /**
   * ZONE closes the first keyword run. The next kind, ACCOUNT at 748, starts over near the
   * beginning of the alphabet, so names are not sorted across kinds 9 to 1011, and a binary search
   * by name over these constants or over tokenImage would return wrong answers.
   */
  int WITHIN = 739;
  int WITHOUT = 740;
  int WORK = 741;
  int WRAPPER = 742;
  /**
   * Even within the second run the order is not strictly alphabetical: AZURE at 751 comes before
   * ABORT at 752, so a kind's position says nothing reliable about its spelling's order.
   */
  int WRITE = 743;
  int XML = 744;
  int YEAR = 745;
  int YEARS = 746;
  int ZONE = 747;
  int ACCOUNT = 748;
  int ACCURACY = 749;
  int ACTIVATED = 750;
  int AZURE = 751;
  int ABORT = 752;
  int ACCESS = 753;
  int ALERT = 754;
  int ANALYZE = 755;
  /**
   * Unlike DOT_FORMAT, this constant's suffix is part of the keyword itself: the image is
   * BETWEEN_FUNC with its underscore, so a suffix on a constant name does not by itself mean the
   * spelling differs from the name.
   */
  int ANTI = 756;
  int ARCHIVE = 757;
  int AUTOMATIC = 758;
  int AVRO = 759;
  int BACKUP = 760;
  int BACKWARD = 761;
  int BAD = 762;
  int BATCH = 763;
  int BETWEEN_FUNC = 764;
  int BOOL = 765;
  int BUCKET = 766;
  int BYTE = 767;
  /**
   * The keyword COMMENT is a word token, unrelated to the comment kinds HINT_BEG at 1071,
   * COMMENT_END at 1072 and SINGLE_LINE_COMMENT, FORMAL_COMMENT and MULTI_LINE_COMMENT at 1075 to
   * 1077; COMMENTS at 777 is a further separate keyword.
   */
  int BYTEA = 768;
  int BYTES = 769;
  int CANCEL = 770;
  int CAGRA = 771;
  int CHANGE = 772;
  int CHUNK = 773;
  int COLLECTION = 774;
  int COLUMNS = 775;
  int COMMENT = 776;
  int COMMENTS = 777;
  int COMPONENT = 778;
  int COMPRESS = 779;
  int COMPRESSION = 780;
  /**
   * CREDENTIALS and CREDENTIAL at 123 are separate kinds; the same split applies to COLUMN at 94
   * and COLUMNS at 775, TABLE at 646 and TABLES at 976, SCHEMA at 529 and SCHEMAS at 932, FUNCTION
   * at 245 and FUNCTIONS at 821, and STREAM at 629 and STREAMS at 966, so code accepting either
   * form must test both numbers.
   */
  int CONCURRENTLY = 781;
  int CONFIGURATION = 782;
  int CONFLICT = 783;
  int CONTAINER = 784;
  int CONTEXT = 785;
  int CONTEXTS = 786;
  int COPY = 787;
  int CORE = 788;
  int CREDENTIALS = 789;
  int CSV = 790;
  int DATASINK = 791;
  int DATASINKS = 792;
  int DATASOURCE = 793;
  int DATASOURCES = 794;
  int DATEADD = 795;
  int DATEDIFF = 796;
  int DATE_TRUNCATE = 797;
  int DATEPART = 798;
  int DEFAULTVALUE = 799;
  int DELEGATION = 800;
  int DELIMITER = 801;
  int DELIMITED = 802;
  int DIR = 803;
  int DIRECTED = 804;
  int DIRECTORY = 805;
  /**
   * EXIST here and EXISTS at 219 differ by one letter and are separate kinds with unrelated
   * numbers.
   */
  int DIRECTORIES = 806;
  int DISTRIBUTED = 807;
  int DO = 808;
  int DOWNLOAD = 809;
  int DRY = 810;
  int EDGES = 811;
  int ENDPOINT = 812;
  int ENVIRONMENT = 813;
  int EXIST = 814;
  int EXPORT = 815;
  int FILE = 816;
  int FILES = 817;
  int FIELDS = 818;
  int FORWARD = 819;
  int FORMATS = 820;
  int FUNCTIONS = 821;
  int GDB = 822;
  int GENERATE = 823;
  int GEOSPATIAL = 824;
  int GEODATABASE = 825;
  int GRAPH = 826;
  int GRAPH_TABLE = 827;
  int GRAPHS = 828;
  int GZIP = 829;
  int HAS = 830;
  int HASH = 831;
  int HEAD = 832;
  int HEADER = 833;
  int HDFS = 834;
  int HISTORY = 835;
  int HNSW = 836;
  int IDENTIFIED = 837;
  int ID = 838;
  int IF = 839;
  int IGNORED = 840;
  int INCLUDES = 841;
  int INDEX = 842;
  int INFERENCE = 843;
  int INGESTION = 844;
  int INSTALL = 845;
  int INT2 = 846;
  int INT4 = 847;
  int INT8 = 848;
  int INT16 = 849;
  int INPUT_TABLE = 850;
  int INPUT_TABLES = 851;
  int INPUT_TABLES_SET = 852;
  int IPV4 = 853;
  int JAR = 854;
  int JSON_TRACE_EVENT = 855;
  int JSONB = 856;
  int KAFKA_GROUP_ID = 857;
  int KEYTAB = 858;
  int KERBEROS = 859;
  int KV_PAIRS = 860;
  int LET = 861;
  int LIST = 862;
  int LOAD = 863;
  int LOADING = 864;
  int LOCATION = 865;
  int LOGICAL = 866;
  int LOGLEVEL = 867;
  int LOW = 868;
  int LONG = 869;
  int LZ4 = 870;
  int LZ4HC = 871;
  int LZF = 872;
  int LZO = 873;
  int LIMITS = 874;
  int MAPPED = 875;
  /**
   * NEW_UUID is one keyword kind, not a pairing of NEW at 380 and UUID at 716; its image keeps the
   * underscore.
   */
  int MATERIALIZED = 876;
  int MEMORY = 877;
  int METRICS = 878;
  int MODE = 879;
  int MODIFY = 880;
  int MONITOR = 881;
  int MONITORS = 882;
  int MOVE = 883;
  int NEW_UUID = 884;
  int NODES = 885;
  int NOTHING = 886;
  int NOW = 887;
  int OAUTH = 888;
  int OFF = 889;
  int OBJECTS = 890;
  int OID = 891;
  int PACKAGE = 892;
  int PARQUET = 893;
  int PARAMS = 894;
  int PARTITIONS = 895;
  int PATHS = 896;
  int PASSWORD = 897;
  int PAUSE = 898;
  int PERMISSION = 899;
  int PERMISSIVE = 900;
  int PERCENT_FULL = 901;
  int PHYSICAL = 902;
  int PROMPT = 903;
  int POLICY = 904;
  int POLL_INTERVAL = 905;
  int PROCEDURES = 906;
  int PROPERTY = 907;
  int PROPERTIES = 908;
  int PROTECTED = 909;
  int PURGE = 910;
  int PYTHON = 911;
  int QUERY = 912;
  int RECORD = 913;
  int REFRESH = 914;
  int REMOTE = 915;
  int REMOVE = 916;
  int RENAME = 917;
  int REPAIR = 918;
  int REPLICATED = 919;
  int REQUIREMENTS = 920;
  int RESTORE = 921;
  int RESTRICTIONS = 922;
  int RESUME = 923;
  int REVERT = 924;
  int RUN = 925;
  int RUN_COMMAND = 926;
  int RUN_COMMAND_ARGS = 927;
  int RULES = 928;
  int S3 = 929;
  int SAMPLES = 930;
  int SAS = 931;
  int SCHEMAS = 932;
  int SECRET = 933;
  int SECRET_KEY = 934;
  int SEMI = 935;
  int SEND = 936;
  int SERIES = 937;
  int SINK = 938;
  int SINKS = 939;
  int SHAPE = 940;
  int SHAPEFILE = 941;
  int SHARED = 942;
  int SHARD = 943;
  int SHARD_KEY = 944;
  int SNAPPY = 945;
  int SOFT = 946;
  int SOURCES = 947;
  int SPEED = 948;
  int SUBSCRIBE = 949;
  int SQL_DATETIME = 950;
  int SQL_INT = 951;
  int SQL_LONG = 952;
  int SQL_STRING = 953;
  int SQL_UNSIGNED_BIGINT = 954;
  int SQL_UNSIGNED_LONG = 955;
  int SQL_TEXT = 956;
  int SQL_TYPE_DATE = 957;
  int SQL_TYPE_TIME = 958;
  int SQL_TYPE_TIMESTAMP = 959;
  int SQLID = 960;
  int ST_TRACKDURATION = 961;
  int STARTING = 962;
  int STATISTICS = 963;
  int STATUS = 964;
  int STRATEGY = 965;
  int STREAMS = 966;
  int STRING = 967;
  int STOP = 968;
  int STORAGE = 969;
  int STORED = 970;
  int STORE_POINTS_AS_XY = 971;
  int STORE_POINTS_AS_XYZ = 972;
  int ST_GEOMETRY = 973;
  int SUBSCRIPTION = 974;
  int SUBSTR = 975;
  int TABLES = 976;
  int TASKS = 977;
  int TEMP = 978;
  int TENANT = 979;
  int TERMINATED = 980;
  int TEXT = 981;
  int TIMEOUT = 982;
  int TIER = 983;
  int TIME_PART = 984;
  int TIME_TRUNCATE = 985;
  int TIMEPART = 986;
  int TIMESTAMP_TRUNCATE = 987;
  int TOKENS = 988;
  int TOP = 989;
  int TTL = 990;
  int TYPE_DATE = 991;
  int TYPE_TIME = 992;
  int TYPE_TIMESTAMP = 993;
  int ULONG = 994;
  int UNDIRECTED = 995;
  int UNINSTALL = 996;
  int UNNEST_JSON_ARRAY = 997;
  int UNNEST_JSON_OBJECT = 998;
  int UPLOAD = 999;
  int URL = 1000;
  int USE = 1001;
  int VERBOSE = 1002;
  /**
   * ZLIB is the last keyword kind. From 1012 on, many images are no longer quoted spellings but
   * pattern names in angle brackets, so the literal text of those tokens cannot be read back from
   * tokenImage.
   */
  int VERIFY = 1003;
  /**
   * For a kind like this one, tokenImage holds the name in angle brackets: tokenImage[1012] is
   * <UNSIGNED_INTEGER_LITERAL>, not the digits of any particular literal, so every token of this
   * kind maps to that one image whatever number it spelled.
   */
  int VALIDATE = 1004;
  /**
   * The three numeric literal kinds, 1012 to 1014, are distinct numbers, so code accepting any
   * numeric literal must test all three.
   */
  int VRAM = 1005;
  int WAL = 1006;
  /**
   * Distinct from HOOK at 1044, whose image is the question mark itself; a test for one does not
   * match the other.
   */
  int WAIT = 1007;
  /**
   * EXPONENT and HEXDIGIT take kind numbers and image slots like any other entry. Removing either
   * constant without its image would leave every later name pointing one slot off, for example
   * WHITESPACE would still be 1018 while tokenImage[1018] had become another pattern.
   */
  int WEIGHTS = 1008;
  int WKT = 1009;
  /**
   * Besides this pattern kind, tokenImage carries images for a space, tab, newline, carriage
   * return and form feed at 1066 to 1070, which have no named constants; a kind in that range can
   * be printed through tokenImage but not named in code.
   */
  int YIELD = 1010;
  int ZLIB = 1011;
  /**
   * String literal kinds are spread over 1019 to 1023 and 1025 to 1026, with CHARSETNAME at 1024
   * in between, so a single range test over the string kinds would also take in CHARSETNAME.
   */
  int UNSIGNED_INTEGER_LITERAL = 1012;
  int APPROX_NUMERIC_LITERAL = 1013;
  int DECIMAL_NUMERIC_LITERAL = 1014;
  int INDEXED_DYNAMIC_PARAM = 1015;
  int EXPONENT = 1016;
  int HEXDIGIT = 1017;
  int WHITESPACE = 1018;
  int BINARY_STRING_LITERAL = 1019;
  /**
   * From here to INFIX_CAST most images are the quoted punctuation itself, for example
   * tokenImage[1028] is an opening parenthesis in quotes; the four LBRACE_ forms at 1030 to 1033
   * are the exception, shown as pattern names in angle brackets.
   */
  int QUOTED_STRING = 1020;
  int PREFIXED_STRING_LITERAL = 1021;
  int UNICODE_STRING_LITERAL = 1022;
  int C_STYLE_ESCAPED_STRING_LITERAL = 1023;
  int CHARSETNAME = 1024;
  int BIG_QUERY_DOUBLE_QUOTED_STRING = 1025;
  /**
   * The bare opening brace is kind 1034, separate from the LBRACE_D, LBRACE_T, LBRACE_TS and
   * LBRACE_FN kinds just before it; only one closing-brace kind, RBRACE, is declared.
   */
  int BIG_QUERY_QUOTED_STRING = 1026;
  int UNICODE_QUOTED_ESCAPE_CHAR = 1027;
  int LPAREN = 1028;
  int RPAREN = 1029;
  int LBRACE_D = 1030;
  /**
   * The single period. DOUBLE_PERIOD at 1058 is two periods as one kind with its own number, and
   * the word DOT is DOT_FORMAT at 189.
   */
  int LBRACE_T = 1031;
  int LBRACE_TS = 1032;
  /**
   * The equals sign alone; the keyword EQUALS at 208 and the arrow NAMED_ARGUMENT_ASSIGNMENT at
   * 1057 are different kinds, as are LE, GE and NE2, whose images contain an equals sign.
   */
  int LBRACE_FN = 1033;
  int LBRACE = 1034;
  int RBRACE = 1035;
  int LBRACKET = 1036;
  /**
   * A single colon. The double colon has its own kind, INFIX_CAST at 1065, whose image is the two
   * characters together.
   */
  int RBRACKET = 1037;
  int SEMICOLON = 1038;
  int DOT = 1039;
  /**
   * Inequality has two kinds, NE for less-than followed by greater-than and NE2 at 1049 for
   * exclamation-equals, so code treating both as not-equal must test both numbers; NE2 is also
   * unrelated to NEGATE at 2.
   */
  int COMMA = 1040;
  int EQ = 1041;
  int GT = 1042;
  /**
   * The hyphen-minus sign. LAMBDA at 1052 and GEOM_DISTANCE at 5 both contain a hyphen in their
   * images but are separate kinds.
   */
  int LT = 1043;
  int HOOK = 1044;
  /**
   * The asterisk alone. HINT_BEG at 1071 and COMMENT_END at 1072 also contain an asterisk in their
   * images but are separate kinds with their own numbers.
   */
  int COLON = 1045;
  int LE = 1046;
  int GE = 1047;
  /**
   * Two vertical bars form kind 1056, while one vertical bar is VERTICAL_BAR at 1061; the two
   * kinds are not adjacent, so neither can be derived from the other by adding or subtracting one.
   */
  int NE = 1048;
  int NE2 = 1049;
  int PLUS = 1050;
  /**
   * The image string is written with a backslash before the apostrophe, so printing
   * tokenImage[QUOTE] shows the backslash too; it is display text, not the raw character.
   * DOUBLE_QUOTE at 1060 is written the same way.
   */
  int MINUS = 1051;
  int LAMBDA = 1052;
  int STAR = 1053;
  int SLASH = 1054;
  int PERCENT_REMAINDER = 1055;
  int CONCAT = 1056;
  /**
   * The last kind of the unbroken run starting at 0. The five numbers after it, 1066 to 1070, have
   * images but no constant, so HINT_BEG jumps to 1071; a new constant in that gap would have to
   * take one of exactly those numbers to stay aligned with tokenImage.
   */
  int NAMED_ARGUMENT_ASSIGNMENT = 1057;
  int DOUBLE_PERIOD = 1058;
  int QUOTE = 1059;
  int DOUBLE_QUOTE = 1060;
  int VERTICAL_BAR = 1061;
  int CARET = 1062;
  /**
   * Its image is slash, asterisk, plus. The plain slash-asterisk opener has an image at 1074 but
   * no named constant, and 1073 carries only the generic text reading token of kind 1073, so
   * neither can be referred to by name here.
   */
  int LEFTSHIFT = 1063;
  int DOLLAR = 1064;
  int INFIX_CAST = 1065;
  int HINT_BEG = 1071;
  /**
   * The three comment kinds 1075 to 1077 are contiguous; 1078 after them again has only a generic
   * placeholder image, which is why BRACKET_QUOTED_IDENTIFIER starts at 1079.
   */
  int COMMENT_END = 1072;
  int SINGLE_LINE_COMMENT = 1075;
  int FORMAL_COMMENT = 1076;
  int MULTI_LINE_COMMENT = 1077;
  /**
   * Kinds 1079 to 1086 all have pattern images in angle brackets and each is its own number;
   * IDENTIFIER at 1084 is one of them, so testing only that kind leaves the other seven out.
   */
  int BRACKET_QUOTED_IDENTIFIER = 1079;
  int QUOTED_IDENTIFIER = 1080;
  int BACK_QUOTED_IDENTIFIER = 1081;
  int BIG_QUERY_BACK_QUOTED_IDENTIFIER = 1082;
  int HYPHENATED_IDENTIFIER = 1083;
  int IDENTIFIER = 1084;
  int COLLATION_ID = 1085;
  int UNICODE_QUOTED_IDENTIFIER = 1086;
  int LETTER = 1087;
  int DIGIT = 1088;
  /**
   * BEL, 1089, is the highest kind and its image is the last entry, so tokenImage holds 1090
   * entries; any kind from 0 to 1089 indexes within bounds, while a larger or negative kind throws
   * ArrayIndexOutOfBoundsException.
   */
  int BEL = 1089;

  /** Lexical state. */
  int DEFAULT = 0;
  /** Lexical state. */
  int DQID = 1;
  /** Lexical state. */
  int BTID = 2;
  /** Lexical state. */
  int BQID = 3;
  /** Lexical state. */
  int BQHID = 4;
  /** Lexical state. */
  int IN_FORMAL_COMMENT = 5;
  /** Lexical state. */
  int IN_MULTI_LINE_COMMENT = 6;

  /** Token literal values. */
  String[] tokenImage = {
      "<EOF>",
      "\"~\"",
      "\"!\"",
      "\"&\"",
      "\"&&\"",
      "\"<->\"",
      "\"<#>\"",
      "\"<=>\"",
      "\">>\"",
      "\"A\"",
      "\"ABS\"",
      "\"ABSENT\"",
      "\"ABSOLUTE\"",
      "\"ACTION\"",
      "\"ADA\"",
      "\"ADD\"",
      "\"ADMIN\"",
      "\"AFTER\"",
      "\"ALL\"",
      "\"ALLOCATE\"",
      "\"ALLOW\"",
      "\"ALTER\"",
      "\"ALWAYS\"",
      "\"AND\"",
      "\"ANY\"",
      "\"APPLY\"",
      "\"ARE\"",
      "\"ARRAY\"",
      "\"ARRAY_AGG\"",
      "\"ARRAY_CONCAT_AGG\"",
      "\"ARRAY_MAX_CARDINALITY\"",
      "\"AS\"",
      "\"ASOF\"",
      "\"ASC\"",
      "\"ASENSITIVE\"",
      "\"ASSERTION\"",
      "\"ASSIGNMENT\"",
      "\"ASYMMETRIC\"",
      "\"AT\"",
      "\"ATOMIC\"",
      "\"ATTRIBUTE\"",
      "\"ATTRIBUTES\"",
      "\"AUTHORIZATION\"",
      "\"AVG\"",
      "\"BEFORE\"",
      "\"BEGIN\"",
      "\"BEGIN_FRAME\"",
      "\"BEGIN_PARTITION\"",
      "\"BERNOULLI\"",
      "\"BETWEEN\"",
      "\"BIGINT\"",
      "\"BINARY\"",
      "\"BIT\"",
      "\"BLOB\"",
      "\"BOOLEAN\"",
      "\"BOTH\"",
      "\"BREADTH\"",
      "\"BY\"",
      "\"C\"",
      "\"CALL\"",
      "\"CALLED\"",
      "\"CARDINALITY\"",
      "\"CASCADE\"",
      "\"CASCADED\"",
      "\"CASE\"",
      "\"CAST\"",
      "\"CATALOG\"",
      "\"CATALOG_NAME\"",
      "\"CEIL\"",
      "\"CEILING\"",
      "\"CENTURY\"",
      "\"CHAIN\"",
      "\"CHAR\"",
      "\"CHAR_LENGTH\"",
      "\"CHARACTER\"",
      "\"CHARACTER_LENGTH\"",
      "\"CHARACTER_SET_CATALOG\"",
      "\"CHARACTER_SET_NAME\"",
      "\"CHARACTER_SET_SCHEMA\"",
      "\"CHARACTERISTICS\"",
      "\"CHARACTERS\"",
      "\"CHECK\"",
      "\"CLASSIFIER\"",
      "\"CLASS_ORIGIN\"",
      "\"CLOB\"",
      "\"CLOSE\"",
      "\"COALESCE\"",
      "\"COBOL\"",
      "\"COLLATE\"",
      "\"COLLATION\"",
      "\"COLLATION_CATALOG\"",
      "\"COLLATION_NAME\"",
      "\"COLLATION_SCHEMA\"",
      "\"COLLECT\"",
      "\"COLUMN\"",
      "\"COLUMN_NAME\"",
      "\"COMMAND_FUNCTION\"",
      "\"COMMAND_FUNCTION_CODE\"",
      "\"COMMIT\"",
      "\"COMMITTED\"",
      "\"CONDITION\"",
      "\"CONDITIONAL\"",
      "\"CONDITION_NUMBER\"",
      "\"CONNECT\"",
      "\"CONNECTION\"",
      "\"CONNECTION_NAME\"",
      "\"CONSTRAINT\"",
      "\"CONSTRAINT_CATALOG\"",
      "\"CONSTRAINT_NAME\"",
      "\"CONSTRAINT_SCHEMA\"",
      "\"CONSTRAINTS\"",
      "\"CONSTRUCTOR\"",
      "\"CONTAINS\"",
      "\"CONTAINS_SUBSTR\"",
      "\"CONTINUE\"",
      "\"CONTINUOUS\"",
      "\"CONVERT\"",
      "\"CORR\"",
      "\"CORRESPONDING\"",
      "\"COUNT\"",
      "\"COVAR_POP\"",
      "\"COVAR_SAMP\"",
      "\"CREATE\"",
      "\"CREDENTIAL\"",
      "\"CROSS\"",
      "\"CUBE\"",
      "\"CUME_DIST\"",
      "\"CURRENT\"",
      "\"CURRENT_CATALOG\"",
      "\"CURRENT_DATE\"",
      "\"CURRENT_DEFAULT_TRANSFORM_GROUP\"",
      "\"CURRENT_PATH\"",
      "\"CURRENT_ROLE\"",
      "\"CURRENT_ROW\"",
      "\"CURRENT_SCHEMA\"",
      "\"CURRENT_TIME\"",
      "\"CURRENT_TIMESTAMP\"",
      "\"CURRENT_TRANSFORM_GROUP_FOR_TYPE\"",
      "\"CURRENT_USER\"",
      "\"CURSOR\"",
      "\"CURSOR_NAME\"",
      "\"CYCLE\"",
      "\"DASHBOARD\"",
      "\"DATA\"",
      "\"DATABASE\"",
      "\"DATE\"",
      "\"DATE_DIFF\"",
      "\"DATE_PART\"",
      "\"DATE_TRUNC\"",
      "\"DATETIME\"",
      "\"DATETIME_DIFF\"",
      "\"DATETIME_INTERVAL_CODE\"",
      "\"DATETIME_INTERVAL_PRECISION\"",
      "\"DATETIME_TRUNC\"",
      "\"DAY\"",
      "\"DAYOFWEEK\"",
      "\"DAYOFYEAR\"",
      "\"DAYS\"",
      "\"DEALLOCATE\"",
      "\"DEC\"",
      "\"DECADE\"",
      "\"DECIMAL\"",
      "\"DECLARE\"",
      "\"DEFAULT\"",
      "\"DEFAULTS\"",
      "\"DEFERRABLE\"",
      "\"DEFERRED\"",
      "\"DEFINE\"",
      "\"DEFINED\"",
      "\"DEFINER\"",
      "\"DEGREE\"",
      "\"DELETE\"",
      "\"DENSE_RANK\"",
      "\"DEPLOYMENT\"",
      "\"DEPTH\"",
      "\"DEREF\"",
      "\"DERIVED\"",
      "\"DESC\"",
      "\"DESCRIBE\"",
      "\"DESCRIPTION\"",
      "\"DESCRIPTOR\"",
      "\"DEST_TABLE\"",
      "\"DETERMINISTIC\"",
      "\"DIAGNOSTICS\"",
      "\"DISALLOW\"",
      "\"DISCONNECT\"",
      "\"DISPATCH\"",
      "\"DISTINCT\"",
      "\"DOMAIN\"",
      "\"DOT\"",
      "\"DOUBLE\"",
      "\"DOW\"",
      "\"DOY\"",
      "\"DROP\"",
      "\"DYNAMIC\"",
      "\"DYNAMIC_FUNCTION\"",
      "\"DYNAMIC_FUNCTION_CODE\"",
      "\"EACH\"",
      "\"ELEMENT\"",
      "\"ELSE\"",
      "\"EMAIL\"",
      "\"EMPTY\"",
      "\"ENCODING\"",
      "\"END\"",
      "\"END-EXEC\"",
      "\"END_FRAME\"",
      "\"END_PARTITION\"",
      "\"EPOCH\"",
      "\"EQUALS\"",
      "\"ERROR\"",
      "\"ESCAPE\"",
      "\"EVALUATE\"",
      "\"EVERY\"",
      "\"EXCEPT\"",
      "\"EXCEPTION\"",
      "\"EXCLUDE\"",
      "\"EXCLUDING\"",
      "\"EXEC\"",
      "\"EXECUTE\"",
      "\"EXISTS\"",
      "\"EXP\"",
      "\"EXPLAIN\"",
      "\"EXTEND\"",
      "\"EXTERNAL\"",
      "\"EXTRACT\"",
      "\"FALSE\"",
      "\"FETCH\"",
      "\"FILTER\"",
      "\"FINAL\"",
      "\"FIRST\"",
      "\"FIRST_VALUE\"",
      "\"FLOAT\"",
      "\"FLOOR\"",
      "\"FOLLOWING\"",
      "\"FOR\"",
      "\"FORMAT\"",
      "\"FOREIGN\"",
      "\"FORTRAN\"",
      "\"FOUND\"",
      "\"FRAC_SECOND\"",
      "\"FRAME_ROW\"",
      "\"FREE\"",
      "\"FRIDAY\"",
      "\"FROM\"",
      "\"FULL\"",
      "\"FUNCTION\"",
      "\"FUSION\"",
      "\"G\"",
      "\"GENERAL\"",
      "\"GENERATED\"",
      "\"GEOMETRY\"",
      "\"GET\"",
      "\"GLOBAL\"",
      "\"GO\"",
      "\"GOTO\"",
      "\"GRANT\"",
      "\"GRANTED\"",
      "\"GROUP\"",
      "\"GROUP_CONCAT\"",
      "\"GROUPING\"",
      "\"GROUPS\"",
      "\"HAVING\"",
      "\"HIERARCHY\"",
      "\"HOLD\"",
      "\"HOP\"",
      "\"HOUR\"",
      "\"HOURS\"",
      "\"IDENTITY\"",
      "\"IGNORE\"",
      "\"ILIKE\"",
      "\"IMMEDIATE\"",
      "\"IMMEDIATELY\"",
      "\"IMPLEMENTATION\"",
      "\"IMPORT\"",
      "\"IN\"",
      "\"INCLUDE\"",
      "\"INCLUDING\"",
      "\"INCREMENT\"",
      "\"INDICATOR\"",
      "\"INITIAL\"",
      "\"INITIALLY\"",
      "\"INNER\"",
      "\"INOUT\"",
      "\"INPUT\"",
      "\"INSENSITIVE\"",
      "\"INSERT\"",
      "\"INSTANCE\"",
      "\"INSTANTIABLE\"",
      "\"INT\"",
      "\"INTEGER\"",
      "\"INTERSECT\"",
      "\"INTERSECTION\"",
      "\"INTERVAL\"",
      "\"INTO\"",
      "\"INVOKER\"",
      "\"IS\"",
      "\"ISODOW\"",
      "\"ISOYEAR\"",
      "\"ISOLATION\"",
      "\"JAVA\"",
      "\"JOIN\"",
      "\"JSON\"",
      "\"JSON_ARRAY\"",
      "\"JSON_ARRAYAGG\"",
      "\"JSON_EXISTS\"",
      "\"JSON_OBJECT\"",
      "\"JSON_OBJECTAGG\"",
      "\"JSON_QUERY\"",
      "\"JSON_SCOPE\"",
      "\"JSON_VALUE\"",
      "\"K\"",
      "\"KEY\"",
      "\"KEYS\"",
      "\"KEY_MEMBER\"",
      "\"KEY_TYPE\"",
      "\"LABEL\"",
      "\"LAG\"",
      "\"LANGUAGE\"",
      "\"LARGE\"",
      "\"LAST\"",
      "\"LAST_VALUE\"",
      "\"LATERAL\"",
      "\"LEAD\"",
      "\"LEADING\"",
      "\"LEFT\"",
      "\"LENGTH\"",
      "\"LEVEL\"",
      "\"LIBRARY\"",
      "\"LIKE\"",
      "\"LIKE_REGEX\"",
      "\"LIMIT\"",
      "\"LN\"",
      "\"LOCAL\"",
      "\"LOCALTIME\"",
      "\"LOCALTIMESTAMP\"",
      "\"LOCATOR\"",
      "\"LOWER\"",
      "\"M\"",
      "\"MAP\"",
      "\"MATCH\"",
      "\"MATCHED\"",
      "\"MATCHES\"",
      "\"MATCH_CONDITION\"",
      "\"MATCH_NUMBER\"",
      "\"MATCH_RECOGNIZE\"",
      "\"MAX\"",
      "\"MAXVALUE\"",
      "\"MEASURE\"",
      "\"MEASURES\"",
      "\"MEMBER\"",
      "\"MERGE\"",
      "\"MESSAGE_LENGTH\"",
      "\"MESSAGE_OCTET_LENGTH\"",
      "\"MESSAGE_TEXT\"",
      "\"METHOD\"",
      "\"MICROSECOND\"",
      "\"MILLISECOND\"",
      "\"MILLENNIUM\"",
      "\"MIN\"",
      "\"MINUTE\"",
      "\"MINUTES\"",
      "\"MINVALUE\"",
      "\"MOD\"",
      "\"MODEL\"",
      "\"MODIFIES\"",
      "\"MODULE\"",
      "\"MONDAY\"",
      "\"MONTH\"",
      "\"MONTHS\"",
      "\"MORE\"",
      "\"MULTISET\"",
      "\"MUMPS\"",
      "\"NAME\"",
      "\"NAMES\"",
      "\"NANOSECOND\"",
      "\"NATIONAL\"",
      "\"NATURAL\"",
      "\"NCHAR\"",
      "\"NCLOB\"",
      "\"NESTING\"",
      "\"NEW\"",
      "\"NEXT\"",
      "\"NO\"",
      "\"NONE\"",
      "\"NORMALIZE\"",
      "\"NORMALIZED\"",
      "\"NOT\"",
      "\"NTH_VALUE\"",
      "\"NTILE\"",
      "\"NULL\"",
      "\"NULLABLE\"",
      "\"NULLIF\"",
      "\"NULLS\"",
      "\"NUMBER\"",
      "\"NUMERIC\"",
      "\"OBJECT\"",
      "\"OCCURRENCES_REGEX\"",
      "\"OCTET_LENGTH\"",
      "\"OCTETS\"",
      "\"OF\"",
      "\"OFFSET\"",
      "\"OLD\"",
      "\"OMIT\"",
      "\"ON\"",
      "\"ONE\"",
      "\"ONLY\"",
      "\"OPEN\"",
      "\"OPERATOR\"",
      "\"OPTION\"",
      "\"OPTIONS\"",
      "\"OR\"",
      "\"ORDER\"",
      "\"ORDERING\"",
      "\"ORDINAL\"",
      "\"ORDINALITY\"",
      "\"OTHERS\"",
      "\"OUT\"",
      "\"OUTER\"",
      "\"OUTPUT\"",
      "\"OVER\"",
      "\"OVERLAPS\"",
      "\"OVERLAY\"",
      "\"OVERRIDING\"",
      "\"PAD\"",
      "\"PARAMETER\"",
      "\"PARAMETER_MODE\"",
      "\"PARAMETER_NAME\"",
      "\"PARAMETER_ORDINAL_POSITION\"",
      "\"PARAMETER_SPECIFIC_CATALOG\"",
      "\"PARAMETER_SPECIFIC_NAME\"",
      "\"PARAMETER_SPECIFIC_SCHEMA\"",
      "\"PARTIAL\"",
      "\"PARTITION\"",
      "\"PASCAL\"",
      "\"PASSING\"",
      "\"PASSTHROUGH\"",
      "\"PAST\"",
      "\"PATH\"",
      "\"PATTERN\"",
      "\"PER\"",
      "\"PERCENT\"",
      "\"PERCENTILE_CONT\"",
      "\"PERCENTILE_DISC\"",
      "\"PERCENT_RANK\"",
      "\"PERIOD\"",
      "\"PERMUTE\"",
      "\"PIVOT\"",
      "\"PLACING\"",
      "\"PLAN\"",
      "\"PLI\"",
      "\"PORTION\"",
      "\"POSITION\"",
      "\"POSITION_REGEX\"",
      "\"POWER\"",
      "\"PRECEDES\"",
      "\"PRECEDING\"",
      "\"PRECISION\"",
      "\"PREPARE\"",
      "\"PRESERVE\"",
      "\"PREV\"",
      "\"PRIMARY\"",
      "\"PRIOR\"",
      "\"PRIVILEGES\"",
      "\"PROCEDURE\"",
      "\"PUBLIC\"",
      "\"QUALIFY\"",
      "\"QUARTER\"",
      "\"QUARTERS\"",
      "\"QUOTE\"",
      "\"RANGE\"",
      "\"RANK\"",
      "\"READ\"",
      "\"READS\"",
      "\"REAL\"",
      "\"RECURSIVE\"",
      "\"REF\"",
      "\"REFERENCES\"",
      "\"REFERENCING\"",
      "\"REGISTRY\"",
      "\"REGR_AVGX\"",
      "\"REGR_AVGY\"",
      "\"REGR_COUNT\"",
      "\"REGR_INTERCEPT\"",
      "\"REGR_R2\"",
      "\"REGR_SLOPE\"",
      "\"REGR_SXX\"",
      "\"REGR_SXY\"",
      "\"REGR_SYY\"",
      "\"RELATIVE\"",
      "\"RELEASE\"",
      "\"REPEATABLE\"",
      "\"REPLACE\"",
      "\"REPLICAS\"",
      "\"RESET\"",
      "\"RESOURCE\"",
      "\"RESPECT\"",
      "\"RESTART\"",
      "\"RESTRICT\"",
      "\"RESULT\"",
      "\"RETURN\"",
      "\"RETURNED_CARDINALITY\"",
      "\"RETURNED_LENGTH\"",
      "\"RETURNED_OCTET_LENGTH\"",
      "\"RETURNED_SQLSTATE\"",
      "\"RETURNING\"",
      "\"RETURNS\"",
      "\"REVOKE\"",
      "\"RIGHT\"",
      "\"RLIKE\"",
      "\"ROLE\"",
      "\"ROLLBACK\"",
      "\"ROLLUP\"",
      "\"ROUTINE\"",
      "\"ROUTINE_CATALOG\"",
      "\"ROUTINE_NAME\"",
      "\"ROUTINE_SCHEMA\"",
      "\"ROW\"",
      "\"ROW_COUNT\"",
      "\"ROW_NUMBER\"",
      "\"ROWS\"",
      "\"RUN_FUNCTION\"",
      "\"RUNNING\"",
      "\"SAFE_CAST\"",
      "\"SAFE_OFFSET\"",
      "\"SAFE_ORDINAL\"",
      "\"SATURDAY\"",
      "\"SAVEPOINT\"",
      "\"SCALAR\"",
      "\"SCALE\"",
      "\"SCHEMA\"",
      "\"SCHEMA_NAME\"",
      "\"SCOPE\"",
      "\"SCOPE_CATALOGS\"",
      "\"SCOPE_NAME\"",
      "\"SCOPE_SCHEMA\"",
      "\"SCROLL\"",
      "\"SEARCH\"",
      "\"SECOND\"",
      "\"SECONDS\"",
      "\"SECTION\"",
      "\"SECURITY\"",
      "\"SEEK\"",
      "\"SELECT\"",
      "\"SELF\"",
      "\"SENSITIVE\"",
      "\"SEPARATOR\"",
      "\"SEQUENCE\"",
      "\"SERIALIZABLE\"",
      "\"SERVER\"",
      "\"SERVER_NAME\"",
      "\"SESSION\"",
      "\"SESSION_USER\"",
      "\"SET\"",
      "\"SETS\"",
      "\"MINUS\"",
      "\"SHOW\"",
      "\"SIMILAR\"",
      "\"SIMPLE\"",
      "\"SIZE\"",
      "\"SKIP\"",
      "\"SMALLINT\"",
      "\"SOME\"",
      "\"SOURCE\"",
      "\"SPACE\"",
      "\"SPECIFIC\"",
      "\"SPECIFIC_NAME\"",
      "\"SPECIFICTYPE\"",
      "\"SQL\"",
      "\"SQLEXCEPTION\"",
      "\"SQLSTATE\"",
      "\"SQLWARNING\"",
      "\"SQL_BIGINT\"",
      "\"SQL_BINARY\"",
      "\"SQL_BIT\"",
      "\"SQL_BLOB\"",
      "\"SQL_BOOLEAN\"",
      "\"SQL_CHAR\"",
      "\"SQL_CLOB\"",
      "\"SQL_DATE\"",
      "\"SQL_DECIMAL\"",
      "\"SQL_DOUBLE\"",
      "\"SQL_FLOAT\"",
      "\"SQL_INTEGER\"",
      "\"SQL_INTERVAL_DAY\"",
      "\"SQL_INTERVAL_DAY_TO_HOUR\"",
      "\"SQL_INTERVAL_DAY_TO_MINUTE\"",
      "\"SQL_INTERVAL_DAY_TO_SECOND\"",
      "\"SQL_INTERVAL_HOUR\"",
      "\"SQL_INTERVAL_HOUR_TO_MINUTE\"",
      "\"SQL_INTERVAL_HOUR_TO_SECOND\"",
      "\"SQL_INTERVAL_MINUTE\"",
      "\"SQL_INTERVAL_MINUTE_TO_SECOND\"",
      "\"SQL_INTERVAL_MONTH\"",
      "\"SQL_INTERVAL_SECOND\"",
      "\"SQL_INTERVAL_YEAR\"",
      "\"SQL_INTERVAL_YEAR_TO_MONTH\"",
      "\"SQL_LONGVARBINARY\"",
      "\"SQL_LONGVARCHAR\"",
      "\"SQL_LONGVARNCHAR\"",
      "\"SQL_NCHAR\"",
      "\"SQL_NCLOB\"",
      "\"SQL_NUMERIC\"",
      "\"SQL_NVARCHAR\"",
      "\"SQL_REAL\"",
      "\"SQL_SMALLINT\"",
      "\"SQL_TIME\"",
      "\"SQL_TIMESTAMP\"",
      "\"SQL_TINYINT\"",
      "\"SQL_TSI_DAY\"",
      "\"SQL_TSI_FRAC_SECOND\"",
      "\"SQL_TSI_HOUR\"",
      "\"SQL_TSI_MICROSECOND\"",
      "\"SQL_TSI_MILLISECOND\"",
      "\"SQL_TSI_MINUTE\"",
      "\"SQL_TSI_MONTH\"",
      "\"SQL_TSI_QUARTER\"",
      "\"SQL_TSI_SECOND\"",
      "\"SQL_TSI_WEEK\"",
      "\"SQL_TSI_YEAR\"",
      "\"SQL_VARBINARY\"",
      "\"SQL_VARCHAR\"",
      "\"SQRT\"",
      "\"SRC_TABLE\"",
      "\"START\"",
      "\"STATE\"",
      "\"STATEMENT\"",
      "\"STATIC\"",
      "\"STDDEV_POP\"",
      "\"STDDEV_SAMP\"",
      "\"STREAM\"",
      "\"STRING_AGG\"",
      "\"STRUCTURE\"",
      "\"STYLE\"",
      "\"SUBCLASS_ORIGIN\"",
      "\"SUBMULTISET\"",
      "\"SUBSET\"",
      "\"SUBSTITUTE\"",
      "\"SUBSTRING\"",
      "\"SUBSTRING_REGEX\"",
      "\"SUCCEEDS\"",
      "\"SUM\"",
      "\"SUNDAY\"",
      "\"SYMMETRIC\"",
      "\"SYSTEM\"",
      "\"SYSTEM_TIME\"",
      "\"SYSTEM_USER\"",
      "\"TABLE\"",
      "\"TABLE_NAME\"",
      "\"TABLESAMPLE\"",
      "\"TEMPORARY\"",
      "\"THEN\"",
      "\"THURSDAY\"",
      "\"TIES\"",
      "\"TIME\"",
      "\"TIME_DIFF\"",
      "\"TIME_TRUNC\"",
      "\"TIMESTAMP\"",
      "\"TIMESTAMPADD\"",
      "\"TIMESTAMPDIFF\"",
      "\"TIMESTAMP_DIFF\"",
      "\"TIMESTAMP_TRUNC\"",
      "\"TIMEZONE_HOUR\"",
      "\"TIMEZONE_MINUTE\"",
      "\"TINYINT\"",
      "\"TO\"",
      "\"TOKEN\"",
      "\"TOP_LEVEL_COUNT\"",
      "\"TRAILING\"",
      "\"TRANSACTION\"",
      "\"TRANSACTIONS_ACTIVE\"",
      "\"TRANSACTIONS_COMMITTED\"",
      "\"TRANSACTIONS_ROLLED_BACK\"",
      "\"TRANSFORM\"",
      "\"TRANSFORMS\"",
      "\"TRANSLATE\"",
      "\"TRANSLATE_REGEX\"",
      "\"TRANSLATION\"",
      "\"TREAT\"",
      "\"TRIGGER\"",
      "\"TRIGGER_CATALOG\"",
      "\"TRIGGER_NAME\"",
      "\"TRIGGER_SCHEMA\"",
      "\"TRIM\"",
      "\"TRIM_ARRAY\"",
      "\"TRUE\"",
      "\"TRUNCATE\"",
      "\"TRY_CAST\"",
      "\"TUESDAY\"",
      "\"TUMBLE\"",
      "\"TYPE\"",
      "\"UESCAPE\"",
      "\"UNBOUNDED\"",
      "\"UNCOMMITTED\"",
      "\"UNCONDITIONAL\"",
      "\"UNDER\"",
      "\"UNION\"",
      "\"UNIQUE\"",
      "\"UNKNOWN\"",
      "\"UNPIVOT\"",
      "\"UNNAMED\"",
      "\"UNNEST\"",
      "\"UNSIGNED\"",
      "\"UPDATE\"",
      "\"UPPER\"",
      "\"UPSERT\"",
      "\"URI\"",
      "\"USAGE\"",
      "\"USER\"",
      "\"USER_DEFINED_TYPE_CATALOG\"",
      "\"USER_DEFINED_TYPE_CODE\"",
      "\"USER_DEFINED_TYPE_NAME\"",
      "\"USER_DEFINED_TYPE_SCHEMA\"",
      "\"USING\"",
      "\"UTF8\"",
      "\"UTF16\"",
      "\"UTF32\"",
      "\"UUID\"",
      "\"VALUE\"",
      "\"VALUES\"",
      "\"VALUE_OF\"",
      "\"VAR_POP\"",
      "\"VAR_SAMP\"",
      "\"VARBINARY\"",
      "\"VARCHAR\"",
      "\"VARIANT\"",
      "\"VARYING\"",
      "\"VECTOR\"",
      "\"VERSION\"",
      "\"VERSIONING\"",
      "\"VIEW\"",
      "\"WEDNESDAY\"",
      "\"WEEK\"",
      "\"WEEKS\"",
      "\"WHEN\"",
      "\"WHENEVER\"",
      "\"WHERE\"",
      "\"WIDTH_BUCKET\"",
      "\"WINDOW\"",
      "\"WITH\"",
      "\"WITHIN\"",
      "\"WITHOUT\"",
      "\"WORK\"",
      "\"WRAPPER\"",
      "\"WRITE\"",
      "\"XML\"",
      "\"YEAR\"",
      "\"YEARS\"",
      "\"ZONE\"",
      "\"ACCOUNT\"",
      "\"ACCURACY\"",
      "\"ACTIVATED\"",
      "\"AZURE\"",
      "\"ABORT\"",
      "\"ACCESS\"",
      "\"ALERT\"",
      "\"ANALYZE\"",
      "\"ANTI\"",
      "\"ARCHIVE\"",
      "\"AUTOMATIC\"",
      "\"AVRO\"",
      "\"BACKUP\"",
      "\"BACKWARD\"",
      "\"BAD\"",
      "\"BATCH\"",
      "\"BETWEEN_FUNC\"",
      "\"BOOL\"",
      "\"BUCKET\"",
      "\"BYTE\"",
      "\"BYTEA\"",
      "\"BYTES\"",
      "\"CANCEL\"",
      "\"CAGRA\"",
      "\"CHANGE\"",
      "\"CHUNK\"",
      "\"COLLECTION\"",
      "\"COLUMNS\"",
      "\"COMMENT\"",
      "\"COMMENTS\"",
      "\"COMPONENT\"",
      "\"COMPRESS\"",
      "\"COMPRESSION\"",
      "\"CONCURRENTLY\"",
      "\"CONFIGURATION\"",
      "\"CONFLICT\"",
      "\"CONTAINER\"",
      "\"CONTEXT\"",
      "\"CONTEXTS\"",
      "\"COPY\"",
      "\"CORE\"",
      "\"CREDENTIALS\"",
      "\"CSV\"",
      "\"DATASINK\"",
      "\"DATASINKS\"",
      "\"DATASOURCE\"",
      "\"DATASOURCES\"",
      "\"DATEADD\"",
      "\"DATEDIFF\"",
      "\"DATE_TRUNCATE\"",
      "\"DATEPART\"",
      "\"DEFAULTVALUE\"",
      "\"DELEGATION\"",
      "\"DELIMITER\"",
      "\"DELIMITED\"",
      "\"DIR\"",
      "\"DIRECTED\"",
      "\"DIRECTORY\"",
      "\"DIRECTORIES\"",
      "\"DISTRIBUTED\"",
      "\"DO\"",
      "\"DOWNLOAD\"",
      "\"DRY\"",
      "\"EDGES\"",
      "\"ENDPOINT\"",
      "\"ENVIRONMENT\"",
      "\"EXIST\"",
      "\"EXPORT\"",
      "\"FILE\"",
      "\"FILES\"",
      "\"FIELDS\"",
      "\"FORWARD\"",
      "\"FORMATS\"",
      "\"FUNCTIONS\"",
      "\"GDB\"",
      "\"GENERATE\"",
      "\"GEOSPATIAL\"",
      "\"GEODATABASE\"",
      "\"GRAPH\"",
      "\"GRAPH_TABLE\"",
      "\"GRAPHS\"",
      "\"GZIP\"",
      "\"HAS\"",
      "\"HASH\"",
      "\"HEAD\"",
      "\"HEADER\"",
      "\"HDFS\"",
      "\"HISTORY\"",
      "\"HNSW\"",
      "\"IDENTIFIED\"",
      "\"ID\"",
      "\"IF\"",
      "\"IGNORED\"",
      "\"INCLUDES\"",
      "\"INDEX\"",
      "\"INFERENCE\"",
      "\"INGESTION\"",
      "\"INSTALL\"",
      "\"INT2\"",
      "\"INT4\"",
      "\"INT8\"",
      "\"INT16\"",
      "\"INPUT_TABLE\"",
      "\"INPUT_TABLES\"",
      "\"INPUT_TABLES_SET\"",
      "\"IPV4\"",
      "\"JAR\"",
      "\"JSON_TRACE_EVENT\"",
      "\"JSONB\"",
      "\"KAFKA_GROUP_ID\"",
      "\"KEYTAB\"",
      "\"KERBEROS\"",
      "\"KV_PAIRS\"",
      "\"LET\"",
      "\"LIST\"",
      "\"LOAD\"",
      "\"LOADING\"",
      "\"LOCATION\"",
      "\"LOGICAL\"",
      "\"LOGLEVEL\"",
      "\"LOW\"",
      "\"LONG\"",
      "\"LZ4\"",
      "\"LZ4HC\"",
      "\"LZF\"",
      "\"LZO\"",
      "\"LIMITS\"",
      "\"MAPPED\"",
      "\"MATERIALIZED\"",
      "\"MEMORY\"",
      "\"METRICS\"",
      "\"MODE\"",
      "\"MODIFY\"",
      "\"MONITOR\"",
      "\"MONITORS\"",
      "\"MOVE\"",
      "\"NEW_UUID\"",
      "\"NODES\"",
      "\"NOTHING\"",
      "\"NOW\"",
      "\"OAUTH\"",
      "\"OFF\"",
      "\"OBJECTS\"",
      "\"OID\"",
      "\"PACKAGE\"",
      "\"PARQUET\"",
      "\"PARAMS\"",
      "\"PARTITIONS\"",
      "\"PATHS\"",
      "\"PASSWORD\"",
      "\"PAUSE\"",
      "\"PERMISSION\"",
      "\"PERMISSIVE\"",
      "\"PERCENT_FULL\"",
      "\"PHYSICAL\"",
      "\"PROMPT\"",
      "\"POLICY\"",
      "\"POLL_INTERVAL\"",
      "\"PROCEDURES\"",
      "\"PROPERTY\"",
      "\"PROPERTIES\"",
      "\"PROTECTED\"",
      "\"PURGE\"",
      "\"PYTHON\"",
      "\"QUERY\"",
      "\"RECORD\"",
      "\"REFRESH\"",
      "\"REMOTE\"",
      "\"REMOVE\"",
      "\"RENAME\"",
      "\"REPAIR\"",
      "\"REPLICATED\"",
      "\"REQUIREMENTS\"",
      "\"RESTORE\"",
      "\"RESTRICTIONS\"",
      "\"RESUME\"",
      "\"REVERT\"",
      "\"RUN\"",
      "\"RUN_COMMAND\"",
      "\"RUN_COMMAND_ARGS\"",
      "\"RULES\"",
      "\"S3\"",
      "\"SAMPLES\"",
      "\"SAS\"",
      "\"SCHEMAS\"",
      "\"SECRET\"",
      "\"SECRET_KEY\"",
      "\"SEMI\"",
      "\"SEND\"",
      "\"SERIES\"",
      "\"SINK\"",
      "\"SINKS\"",
      "\"SHAPE\"",
      "\"SHAPEFILE\"",
      "\"SHARED\"",
      "\"SHARD\"",
      "\"SHARD_KEY\"",
      "\"SNAPPY\"",
      "\"SOFT\"",
      "\"SOURCES\"",
      "\"SPEED\"",
      "\"SUBSCRIBE\"",
      "\"SQL_DATETIME\"",
      "\"SQL_INT\"",
      "\"SQL_LONG\"",
      "\"SQL_STRING\"",
      "\"SQL_UNSIGNED_BIGINT\"",
      "\"SQL_UNSIGNED_LONG\"",
      "\"SQL_TEXT\"",
      "\"SQL_TYPE_DATE\"",
      "\"SQL_TYPE_TIME\"",
      "\"SQL_TYPE_TIMESTAMP\"",
      "\"SQLID\"",
      "\"ST_TRACKDURATION\"",
      "\"STARTING\"",
      "\"STATISTICS\"",
      "\"STATUS\"",
      "\"STRATEGY\"",
      "\"STREAMS\"",
      "\"STRING\"",
      "\"STOP\"",
      "\"STORAGE\"",
      "\"STORED\"",
      "\"STORE_POINTS_AS_XY\"",
      "\"STORE_POINTS_AS_XYZ\"",
      "\"ST_GEOMETRY\"",
      "\"SUBSCRIPTION\"",
      "\"SUBSTR\"",
      "\"TABLES\"",
      "\"TASKS\"",
      "\"TEMP\"",
      "\"TENANT\"",
      "\"TERMINATED\"",
      "\"TEXT\"",
      "\"TIMEOUT\"",
      "\"TIER\"",
      "\"TIME_PART\"",
      "\"TIME_TRUNCATE\"",
      "\"TIMEPART\"",
      "\"TIMESTAMP_TRUNCATE\"",
      "\"TOKENS\"",
      "\"TOP\"",
      "\"TTL\"",
      "\"TYPE_DATE\"",
      "\"TYPE_TIME\"",
      "\"TYPE_TIMESTAMP\"",
      "\"ULONG\"",
      "\"UNDIRECTED\"",
      "\"UNINSTALL\"",
      "\"UNNEST_JSON_ARRAY\"",
      "\"UNNEST_JSON_OBJECT\"",
      "\"UPLOAD\"",
      "\"URL\"",
      "\"USE\"",
      "\"VERBOSE\"",
      "\"VERIFY\"",
      "\"VALIDATE\"",
      "\"VRAM\"",
      "\"WAL\"",
      "\"WAIT\"",
      "\"WEIGHTS\"",
      "\"WKT\"",
      "\"YIELD\"",
      "\"ZLIB\"",
      "<UNSIGNED_INTEGER_LITERAL>",
      "<APPROX_NUMERIC_LITERAL>",
      "<DECIMAL_NUMERIC_LITERAL>",
      "<INDEXED_DYNAMIC_PARAM>",
      "<EXPONENT>",
      "<HEXDIGIT>",
      "<WHITESPACE>",
      "<BINARY_STRING_LITERAL>",
      "<QUOTED_STRING>",
      "<PREFIXED_STRING_LITERAL>",
      "<UNICODE_STRING_LITERAL>",
      "<C_STYLE_ESCAPED_STRING_LITERAL>",
      "<CHARSETNAME>",
      "<BIG_QUERY_DOUBLE_QUOTED_STRING>",
      "<BIG_QUERY_QUOTED_STRING>",
      "<UNICODE_QUOTED_ESCAPE_CHAR>",
      "\"(\"",
      "\")\"",
      "<LBRACE_D>",
      "<LBRACE_T>",
      "<LBRACE_TS>",
      "<LBRACE_FN>",
      "\"{\"",
      "\"}\"",
      "\"[\"",
      "\"]\"",
      "\";\"",
      "\".\"",
      "\",\"",
      "\"=\"",
      "\">\"",
      "\"<\"",
      "\"?\"",
      "\":\"",
      "\"<=\"",
      "\">=\"",
      "\"<>\"",
      "\"!=\"",
      "\"+\"",
      "\"-\"",
      "\"->\"",
      "\"*\"",
      "\"/\"",
      "\"%\"",
      "\"||\"",
      "\"=>\"",
      "\"..\"",
      "\"\\'\"",
      "\"\\\"\"",
      "\"|\"",
      "\"^\"",
      "\"<<\"",
      "\"$\"",
      "\"::\"",
      "\" \"",
      "\"\\t\"",
      "\"\\n\"",
      "\"\\r\"",
      "\"\\f\"",
      "\"/*+\"",
      "\"*/\"",
      "<token of kind 1073>",
      "\"/*\"",
      "<SINGLE_LINE_COMMENT>",
      "<FORMAL_COMMENT>",
      "<MULTI_LINE_COMMENT>",
      "<token of kind 1078>",
      "<BRACKET_QUOTED_IDENTIFIER>",
      "<QUOTED_IDENTIFIER>",
      "<BACK_QUOTED_IDENTIFIER>",
      "<BIG_QUERY_BACK_QUOTED_IDENTIFIER>",
      "<HYPHENATED_IDENTIFIER>",
      "<IDENTIFIER>",
      "<COLLATION_ID>",
      "<UNICODE_QUOTED_IDENTIFIER>",
      "<LETTER>",
      "<DIGIT>",
      "<BEL>",
  };

}
