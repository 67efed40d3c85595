package org.apache.calcite.parser;

/** Token Manager Constants. */
public interface TalrotixParserImplConstants {

  /** End of File. */
  int EOF = 0;
  /** RegularExpression Id. */
  int TILDE = 1;
  /** RegularExpression Id. */
  int NEGATE = 2;
  /** RegularExpression Id. */
  int AMPERSAND = 3;
  /** RegularExpression Id. */
  int DOUBLE_AMPERSAND = 4;
  /** RegularExpression Id. */
  int GEOM_DISTANCE = 5;
  /** RegularExpression Id. */
  int DOT_PROD = 6;
  /** RegularExpression Id. */
  int COSINE_DISTANCE = 7;
  /** RegularExpression Id. */
  int BITWISE_RIGHT_SHIFT = 8;
  /** RegularExpression Id. */
  int A = 9;
  /** RegularExpression Id. */
  int ABS = 10;
  /** RegularExpression Id. */
  int ABSENT = 11;
  /** RegularExpression Id. */
  int ABSOLUTE = 12;
  /** RegularExpression Id. */
  int ACTION = 13;
  /** RegularExpression Id. */
  int ADA = 14;
  /** RegularExpression Id. */
  int ADD = 15;
  /** RegularExpression Id. */
  int ADMIN = 16;
  /** RegularExpression Id. */
  int AFTER = 17;
  /** RegularExpression Id. */
  int ALL = 18;
  /** RegularExpression Id. */
  int ALLOCATE = 19;
  /** RegularExpression Id. */
  int ALLOW = 20;
  /** RegularExpression Id. */
  int ALTER = 21;
  /** RegularExpression Id. */
  int ALWAYS = 22;
  /** RegularExpression Id. */
  int AND = 23;
  /** RegularExpression Id. */
  int ANY = 24;
  /** RegularExpression Id. */
  int APPLY = 25;
  /** RegularExpression Id. */
  int ARE = 26;
  /** RegularExpression Id. */
  int ARRAY = 27;
  /** RegularExpression Id. */
  int ARRAY_AGG = 28;
  /** RegularExpression Id. */
  int ARRAY_CONCAT_AGG = 29;
  /** RegularExpression Id. */
  int ARRAY_MAX_CARDINALITY = 30;
  /** RegularExpression Id. */
  int AS = 31;
  /** RegularExpression Id. */
  int ASOF = 32;
  /** RegularExpression Id. */
  int ASC = 33;
  /** RegularExpression Id. */
  int ASENSITIVE = 34;
  /** RegularExpression Id. */
  int ASSERTION = 35;
  /** RegularExpression Id. */
  int ASSIGNMENT = 36;
  /** RegularExpression Id. */
  int ASYMMETRIC = 37;
  /** RegularExpression Id. */
  int AT = 38;
  /** RegularExpression Id. */
  int ATOMIC = 39;
  /** RegularExpression Id. */
  int ATTRIBUTE = 40;
  /** RegularExpression Id. */
  int ATTRIBUTES = 41;
  /** RegularExpression Id. */
  int AUTHORIZATION = 42;
  /** RegularExpression Id. */
  int AVG = 43;
  /** RegularExpression Id. */
  int BEFORE = 44;
  /** RegularExpression Id. */
  int BEGIN = 45;
  /** RegularExpression Id. */
  int BEGIN_FRAME = 46;
  /** RegularExpression Id. */
  int BEGIN_PARTITION = 47;
  /** RegularExpression Id. */
  int BERNOULLI = 48;
  /** RegularExpression Id. */
  int BETWEEN = 49;
  /** RegularExpression Id. */
  int BIGINT = 50;
  /** RegularExpression Id. */
  int BINARY = 51;
  /** RegularExpression Id. */
  int BIT = 52;
  /** RegularExpression Id. */
  int BLOB = 53;
  /** RegularExpression Id. */
  int BOOLEAN = 54;
  /** RegularExpression Id. */
  int BOTH = 55;
  /** RegularExpression Id. */
  int BREADTH = 56;
  /** RegularExpression Id. */
  int BY = 57;
  /** RegularExpression Id. */
  int C = 58;
  /** RegularExpression Id. */
  int CALL = 59;
  /** RegularExpression Id. */
  int CALLED = 60;
  /** RegularExpression Id. */
  int CARDINALITY = 61;
  /** RegularExpression Id. */
  int CASCADE = 62;
  /** RegularExpression Id. */
  int CASCADED = 63;
  /** RegularExpression Id. */
  int CASE = 64;
  /** RegularExpression Id. */
  int CAST = 65;
  /** RegularExpression Id. */
  int CATALOG = 66;
  /** RegularExpression Id. */
  int CATALOG_NAME = 67;
  /** RegularExpression Id. */
  int CEIL = 68;
  /** RegularExpression Id. */
  int CEILING = 69;
  /** RegularExpression Id. */
  int CENTURY = 70;
  /** RegularExpression Id. */
  int CHAIN = 71;
  /** RegularExpression Id. */
  int CHAR = 72;
  /** RegularExpression Id. */
  int CHAR_LENGTH = 73;
  /** RegularExpression Id. */
  int CHARACTER = 74;
  /** RegularExpression Id. */
  int CHARACTER_LENGTH = 75;
  /** RegularExpression Id. */
  int CHARACTER_SET_CATALOG = 76;
  /** RegularExpression Id. */
  int CHARACTER_SET_NAME = 77;
  /** RegularExpression Id. */
  int CHARACTER_SET_SCHEMA = 78;
  /** RegularExpression Id. */
  int CHARACTERISTICS = 79;
  /** RegularExpression Id. */
  int CHARACTERS = 80;
  /** RegularExpression Id. */
  int CHECK = 81;
  /** RegularExpression Id. */
  int CLASSIFIER = 82;
  /** RegularExpression Id. */
  int CLASS_ORIGIN = 83;
  /** RegularExpression Id. */
  int CLOB = 84;
  /** RegularExpression Id. */
  int CLOSE = 85;
  /** RegularExpression Id. */
  int COALESCE = 86;
  /** RegularExpression Id. */
  int COBOL = 87;
  /** RegularExpression Id. */
  int COLLATE = 88;
  /** RegularExpression Id. */
  int COLLATION = 89;
  /** RegularExpression Id. */
  int COLLATION_CATALOG = 90;
  /** RegularExpression Id. */
  int COLLATION_NAME = 91;
  /** RegularExpression Id. */
  int COLLATION_SCHEMA = 92;
  /** RegularExpression Id. */
  int COLLECT = 93;
  /** RegularExpression Id. */
  int COLUMN = 94;
  /** RegularExpression Id. */
  int COLUMN_NAME = 95;
  /** RegularExpression Id. */
  int COMMAND_FUNCTION = 96;
  /** RegularExpression Id. */
  int COMMAND_FUNCTION_CODE = 97;
  /** RegularExpression Id. */
  int COMMIT = 98;
  /** RegularExpression Id. */
  int COMMITTED = 99;
  /** RegularExpression Id. */
  int CONDITION = 100;
  /** RegularExpression Id. */
  int CONDITIONAL = 101;
  /** RegularExpression Id. */
  int CONDITION_NUMBER = 102;
  /** RegularExpression Id. */
  int CONNECT = 103;
  /** RegularExpression Id. */
  int CONNECTION = 104;
  /** RegularExpression Id. */
  int CONNECTION_NAME = 105;
  /** RegularExpression Id. */
  int CONSTRAINT = 106;
  /** RegularExpression Id. */
  int CONSTRAINT_CATALOG = 107;
  /** RegularExpression Id. */
  int CONSTRAINT_NAME = 108;
  /** RegularExpression Id. */
  int CONSTRAINT_SCHEMA = 109;
  /** RegularExpression Id. */
  int CONSTRAINTS = 110;
  /** RegularExpression Id. */
  int CONSTRUCTOR = 111;
  /** RegularExpression Id. */
  int CONTAINS = 112;
  /** RegularExpression Id. */
  int CONTAINS_SUBSTR = 113;
  /** RegularExpression Id. */
  int CONTINUE = 114;
  /** RegularExpression Id. */
  int CONTINUOUS = 115;
  /** RegularExpression Id. */
  int CONVERT = 116;
  /** RegularExpression Id. */
  int CORR = 117;
  /** RegularExpression Id. */
  int CORRESPONDING = 118;
  /** RegularExpression Id. */
  int COUNT = 119;
  /** RegularExpression Id. */
  int COVAR_POP = 120;
  /** RegularExpression Id. */
  int COVAR_SAMP = 121;
  /** RegularExpression Id. */
  int CREATE = 122;
  /** RegularExpression Id. */
  int CREDENTIAL = 123;
  /** RegularExpression Id. */
  int CROSS = 124;
  /** RegularExpression Id. */
  int CUBE = 125;
  /** RegularExpression Id. */
  int CUME_DIST = 126;
  /** RegularExpression Id. */
  int CURRENT = 127;
  /** RegularExpression Id. */
  int CURRENT_CATALOG = 128;
  /** RegularExpression Id. */
  int CURRENT_DATE = 129;
  /** RegularExpression Id. */
  int CURRENT_DEFAULT_TRANSFORM_GROUP = 130;
  /** RegularExpression Id. */
  int CURRENT_PATH = 131;
  /** RegularExpression Id. */
  int CURRENT_ROLE = 132;
  /** RegularExpression Id. */
  int CURRENT_ROW = 133;
  /** RegularExpression Id. */
  int CURRENT_SCHEMA = 134;
  /** RegularExpression Id. */
  int CURRENT_TIME = 135;
  /** RegularExpression Id. */
  int CURRENT_TIMESTAMP = 136;
  /** RegularExpression Id. */
  int CURRENT_TRANSFORM_GROUP_FOR_TYPE = 137;
  /** RegularExpression Id. */
  int CURRENT_USER = 138;
  /** RegularExpression Id. */
  int CURSOR = 139;
  /** RegularExpression Id. */
  int CURSOR_NAME = 140;
  /** RegularExpression Id. */
  int CYCLE = 141;
  /** RegularExpression Id. */
  int DASHBOARD = 142;
  /** RegularExpression Id. */
  int DATA = 143;
  /** RegularExpression Id. */
  int DATABASE = 144;
  /** RegularExpression Id. */
  int DATE = 145;
  /** RegularExpression Id. */
  int DATE_DIFF = 146;
  /** RegularExpression Id. */
  int DATE_PART = 147;
  /** RegularExpression Id. */
  int DATE_TRUNC = 148;
  /** RegularExpression Id. */
  int DATETIME = 149;
  /** RegularExpression Id. */
  int DATETIME_DIFF = 150;
  /** RegularExpression Id. */
  int DATETIME_INTERVAL_CODE = 151;
  /** RegularExpression Id. */
  int DATETIME_INTERVAL_PRECISION = 152;
  /** RegularExpression Id. */
  int DATETIME_TRUNC = 153;
  /** RegularExpression Id. */
  int DAY = 154;
  /** RegularExpression Id. */
  int DAYOFWEEK = 155;
  /** RegularExpression Id. */
  int DAYOFYEAR = 156;
  /** RegularExpression Id. */
  int DAYS = 157;
  /** RegularExpression Id. */
  int DEALLOCATE = 158;
  /** RegularExpression Id. */
  int DEC = 159;
  /** RegularExpression Id. */
  int DECADE = 160;
  /** RegularExpression Id. */
  int DECIMAL = 161;
  /** RegularExpression Id. */
  int DECLARE = 162;
  /** RegularExpression Id. */
  int DEFAULT_ = 163;
  /** RegularExpression Id. */
  int DEFAULTS = 164;
  /** RegularExpression Id. */
  int DEFERRABLE = 165;
  /** RegularExpression Id. */
  int DEFERRED = 166;
  /** RegularExpression Id. */
  int DEFINE = 167;
  /** RegularExpression Id. */
  int DEFINED = 168;
  /** RegularExpression Id. */
  int DEFINER = 169;
  /** RegularExpression Id. */
  int DEGREE = 170;
  /** RegularExpression Id. */
  int DELETE = 171;
  /** RegularExpression Id. */
  int DENSE_RANK = 172;
  /** RegularExpression Id. */
  int DEPLOYMENT = 173;
  /** RegularExpression Id. */
  int DEPTH = 174;
  /** RegularExpression Id. */
  int DEREF = 175;
  /** RegularExpression Id. */
  int DERIVED = 176;
  /** RegularExpression Id. */
  int DESC = 177;
  /** RegularExpression Id. */
  int DESCRIBE = 178;
  /** RegularExpression Id. */
  int DESCRIPTION = 179;
  /** RegularExpression Id. */
  int DESCRIPTOR = 180;
  /** RegularExpression Id. */
  int DEST_TABLE = 181;
  /** RegularExpression Id. */
  int DETERMINISTIC = 182;
  /** RegularExpression Id. */
  int DIAGNOSTICS = 183;
  /** RegularExpression Id. */
  int DISALLOW = 184;
  /** RegularExpression Id. */
  int DISCONNECT = 185;
  /** RegularExpression Id. */
  int DISPATCH = 186;
  /** RegularExpression Id. */
  int DISTINCT = 187;
  /** RegularExpression Id. */
  int DOMAIN = 188;
  /** RegularExpression Id. */
  int DOT_FORMAT = 189;
  /** RegularExpression Id. */
  int DOUBLE = 190;
  /** RegularExpression Id. */
  int DOW = 191;
  /** RegularExpression Id. */
  int DOY = 192;
  /** RegularExpression Id. */
  int DROP = 193;
  /** RegularExpression Id. */
  int DYNAMIC = 194;
  /** RegularExpression Id. */
  int DYNAMIC_FUNCTION = 195;
  /** RegularExpression Id. */
  int DYNAMIC_FUNCTION_CODE = 196;
  /** RegularExpression Id. */
  int EACH = 197;
  /** RegularExpression Id. */
  int ELEMENT = 198;
  /** RegularExpression Id. */
  int ELSE = 199;
  /** RegularExpression Id. */
  int EMAIL = 200;
  /** RegularExpression Id. */
  int EMPTY = 201;
  /** RegularExpression Id. */
  int ENCODING = 202;
  /** RegularExpression Id. */
  int END = 203;
  /** RegularExpression Id. */
  int END_EXEC = 204;
  /** RegularExpression Id. */
  int END_FRAME = 205;
  /** RegularExpression Id. */
  int END_PARTITION = 206;
  /** RegularExpression Id. */
  int EPOCH = 207;
  /** RegularExpression Id. */
  int EQUALS = 208;
  /** RegularExpression Id. */
  int ERROR = 209;
  /** RegularExpression Id. */
  int ESCAPE = 210;
  /** RegularExpression Id. */
  int EVALUATE = 211;
  /** RegularExpression Id. */
  int EVERY = 212;
  /** RegularExpression Id. */
  int EXCEPT = 213;
  /** RegularExpression Id. */
  int EXCEPTION = 214;
  /** RegularExpression Id. */
  int EXCLUDE = 215;
  /** RegularExpression Id. */
  int EXCLUDING = 216;
  /** RegularExpression Id. */
  int EXEC = 217;
  /** RegularExpression Id. */
  int EXECUTE = 218;
  /** RegularExpression Id. */
  int EXISTS = 219;
  /** RegularExpression Id. */
  int EXP = 220;
  /** RegularExpression Id. */
  int EXPLAIN = 221;
  /** RegularExpression Id. */
  int EXTEND = 222;
  /** RegularExpression Id. */
  int EXTERNAL = 223;
  /** RegularExpression Id. */
  int EXTRACT = 224;
  /** RegularExpression Id. */
  int FALSE = 225;
  /** RegularExpression Id. */
  int FETCH = 226;
  /** RegularExpression Id. */
  int FILTER = 227;
  /** RegularExpression Id. */
  int FINAL = 228;
  /** RegularExpression Id. */
  int FIRST = 229;
  /** RegularExpression Id. */
  int FIRST_VALUE = 230;
  /** RegularExpression Id. */
  int FLOAT = 231;
  /** RegularExpression Id. */
  int FLOOR = 232;
  /** RegularExpression Id. */
  int FOLLOWING = 233;
  /** RegularExpression Id. */
  int FOR = 234;
  /** RegularExpression Id. */
  int FORMAT = 235;
  /** RegularExpression Id. */
  int FOREIGN = 236;
  /** RegularExpression Id. */
  int FORTRAN = 237;
  /** RegularExpression Id. */
  int FOUND = 238;
  /** RegularExpression Id. */
  int FRAC_SECOND = 239;
  /** RegularExpression Id. */
  int FRAME_ROW = 240;
  /** RegularExpression Id. */
  int FREE = 241;
  /** RegularExpression Id. */
  int FRIDAY = 242;
  /** RegularExpression Id. */
  int FROM = 243;
  /** RegularExpression Id. */
  int FULL = 244;
  /** RegularExpression Id. */
  int FUNCTION = 245;
  /** RegularExpression Id. */
  int FUSION = 246;
  /** RegularExpression Id. */
  int G = 247;
  /** RegularExpression Id. */
  int GENERAL = 248;
  /** RegularExpression Id. */
  int GENERATED = 249;
  /** RegularExpression Id. */
  int GEOMETRY = 250;
  /** RegularExpression Id. */
  int GET = 251;
  /** RegularExpression Id. */
  int GLOBAL = 252;
  /** RegularExpression Id. */
  int GO = 253;
  /** RegularExpression Id. */
  int GOTO = 254;
  /** RegularExpression Id. */
  int GRANT = 255;
  /** RegularExpression Id. */
  int GRANTED = 256;
  /** RegularExpression Id. */
  int GROUP = 257;
  /** RegularExpression Id. */
  int GROUP_CONCAT = 258;
  /** RegularExpression Id. */
  int GROUPING = 259;
  /** RegularExpression Id. */
  int GROUPS = 260;
  /** RegularExpression Id. */
  int HAVING = 261;
  /** RegularExpression Id. */
  int HIERARCHY = 262;
  /** RegularExpression Id. */
  int HOLD = 263;
  /** RegularExpression Id. */
  int HOP = 264;
  /** RegularExpression Id. */
  int HOUR = 265;
  /** RegularExpression Id. */
  int HOURS = 266;
  /** RegularExpression Id. */
  int IDENTITY = 267;
  /** RegularExpression Id. */
  int IGNORE = 268;
  /** RegularExpression Id. */
  int ILIKE = 269;
  /** RegularExpression Id. */
  int IMMEDIATE = 270;
  /** RegularExpression Id. */
  int IMMEDIATELY = 271;
  /** RegularExpression Id. */
  int IMPLEMENTATION = 272;
  /** RegularExpression Id. */
  int IMPORT = 273;
  /** RegularExpression Id. */
  int IN = 274;
  /** RegularExpression Id. */
  int INCLUDE = 275;
  /** RegularExpression Id. */
  int INCLUDING = 276;
  /** RegularExpression Id. */
  int INCREMENT = 277;
  /** RegularExpression Id. */
  int INDICATOR = 278;
  /** RegularExpression Id. */
  int INITIAL = 279;
  /** RegularExpression Id. */
  int INITIALLY = 280;
  /** RegularExpression Id. */
  int INNER = 281;
  /** RegularExpression Id. */
  int INOUT = 282;
  /** RegularExpression Id. */
  int INPUT = 283;
  /** RegularExpression Id. */
  int INSENSITIVE = 284;
  /** RegularExpression Id. */
  int INSERT = 285;
  /** RegularExpression Id. */
  int INSTANCE = 286;
  /** RegularExpression Id. */
  int INSTANTIABLE = 287;
  /** RegularExpression Id. */
  int INT = 288;
  /** RegularExpression Id. */
  int INTEGER = 289;
  /** RegularExpression Id. */
  int INTERSECT = 290;
  /** RegularExpression Id. */
  int INTERSECTION = 291;
  /** RegularExpression Id. */
  int INTERVAL = 292;
  /** RegularExpression Id. */
  int INTO = 293;
  /** RegularExpression Id. */
  int INVOKER = 294;
  /** RegularExpression Id. */
  int IS = 295;
  /** RegularExpression Id. */
  int ISODOW = 296;
  /** RegularExpression Id. */
  int ISOYEAR = 297;
  /** RegularExpression Id. */
  int ISOLATION = 298;
  /** RegularExpression Id. */
  int JAVA = 299;
  /** RegularExpression Id. */
  int JOIN = 300;
  /** RegularExpression Id. */
  int JSON = 301;
  /** RegularExpression Id. */
  int JSON_ARRAY = 302;
  /** RegularExpression Id. */
  int JSON_ARRAYAGG = 303;
  /** RegularExpression Id. */
  int JSON_EXISTS = 304;
  /** RegularExpression Id. */
  int JSON_OBJECT = 305;
  /** RegularExpression Id. */
  int JSON_OBJECTAGG = 306;
  /** RegularExpression Id. */
  int JSON_QUERY = 307;
  /** RegularExpression Id. */
  int JSON_SCOPE = 308;
  /** RegularExpression Id. */
  int JSON_VALUE = 309;
  /** RegularExpression Id. */
  int K = 310;
  /** RegularExpression Id. */
  int KEY = 311;
  /** RegularExpression Id. */
  int KEYS = 312;
  /** RegularExpression Id. */
  int KEY_MEMBER = 313;
  /** RegularExpression Id. */
  int KEY_TYPE = 314;
  /** RegularExpression Id. */
  int LABEL = 315;
  /** RegularExpression Id. */
  int LAG = 316;
  /** RegularExpression Id. */
  int LANGUAGE = 317;
  /** RegularExpression Id. */
  int LARGE = 318;
  /** RegularExpression Id. */
  int LAST = 319;
  /** RegularExpression Id. */
  int LAST_VALUE = 320;
  /** RegularExpression Id. */
  int LATERAL = 321;
  /** RegularExpression Id. */
  int LEAD = 322;
  /** RegularExpression Id. */
  int LEADING = 323;
  /** RegularExpression Id. */
  int LEFT = 324;
  /** RegularExpression Id. */
  int LENGTH = 325;
  /** RegularExpression Id. */
  int LEVEL = 326;
  /** RegularExpression Id. */
  int LIBRARY = 327;
  /** RegularExpression Id. */
  int LIKE = 328;
  /** RegularExpression Id. */
  int LIKE_REGEX = 329;
  /** RegularExpression Id. */
  int LIMIT = 330;
  /** RegularExpression Id. */
  int LN = 331;
  /** RegularExpression Id. */
  int LOCAL = 332;
  /** RegularExpression Id. */
  int LOCALTIME = 333;
  /** RegularExpression Id. */
  int LOCALTIMESTAMP = 334;
  /** RegularExpression Id. */
  int LOCATOR = 335;
  /** RegularExpression Id. */
  int LOWER = 336;
  /** RegularExpression Id. */
  int M = 337;
  /** RegularExpression Id. */
  int MAP = 338;
  /** RegularExpression Id. */
  int MATCH = 339;
  /** RegularExpression Id. */
  int MATCHED = 340;
  /** RegularExpression Id. */
  int MATCHES = 341;
  /** RegularExpression Id. */
  int MATCH_CONDITION = 342;
  /** RegularExpression Id. */
  int MATCH_NUMBER = 343;
  /** RegularExpression Id. */
  int MATCH_RECOGNIZE = 344;
  /** RegularExpression Id. */
  int MAX = 345;
  /** RegularExpression Id. */
  int MAXVALUE = 346;
  /** RegularExpression Id. */
  int MEASURE = 347;
  /** RegularExpression Id. */
  int MEASURES = 348;
  /** RegularExpression Id. */
  int MEMBER = 349;
  /** RegularExpression Id. */
  int MERGE = 350;
  /** RegularExpression Id. */
  int MESSAGE_LENGTH = 351;
  /** RegularExpression Id. */
  int MESSAGE_OCTET_LENGTH = 352;
  /** RegularExpression Id. */
  int MESSAGE_TEXT = 353;
  /** RegularExpression Id. */
  int METHOD = 354;
  /** RegularExpression Id. */
  int MICROSECOND = 355;
  /** RegularExpression Id. */
  int MILLISECOND = 356;
  /** RegularExpression Id. */
  int MILLENNIUM = 357;
  /** RegularExpression Id. */
  int MIN = 358;
  /** RegularExpression Id. */
  int MINUTE = 359;
  /** RegularExpression Id. */
  int MINUTES = 360;
  /** RegularExpression Id. */
  int MINVALUE = 361;
  /** RegularExpression Id. */
  int MOD = 362;
  /** RegularExpression Id. */
  int MODEL = 363;
  /** RegularExpression Id. */
  int MODIFIES = 364;
  /** RegularExpression Id. */
  int MODULE = 365;
  /** RegularExpression Id. */
  int MONDAY = 366;
  /** RegularExpression Id. */
  int MONTH = 367;
  /** RegularExpression Id. */
  int MONTHS = 368;
  /** RegularExpression Id. */
  int MORE_ = 369;
  /** RegularExpression Id. */
  int MULTISET = 370;
  /** RegularExpression Id. */
  int MUMPS = 371;
  /** RegularExpression Id. */
  int NAME = 372;
  /** RegularExpression Id. */
  int NAMES = 373;
  /** RegularExpression Id. */
  int NANOSECOND = 374;
  /** RegularExpression Id. */
  int NATIONAL = 375;
  /** RegularExpression Id. */
  int NATURAL = 376;
  /** RegularExpression Id. */
  int NCHAR = 377;
  /** RegularExpression Id. */
  int NCLOB = 378;
  /** RegularExpression Id. */
  int NESTING = 379;
  /** RegularExpression Id. */
  int NEW = 380;
  /** RegularExpression Id. */
  int NEXT = 381;
  /** RegularExpression Id. */
  int NO = 382;
  /** RegularExpression Id. */
  int NONE = 383;
  /** RegularExpression Id. */
  int NORMALIZE = 384;
  /** RegularExpression Id. */
  int NORMALIZED = 385;
  /** RegularExpression Id. */
  int NOT = 386;
  /** RegularExpression Id. */
  int NTH_VALUE = 387;
  /** RegularExpression Id. */
  int NTILE = 388;
  /** RegularExpression Id. */
  int NULL = 389;
  /** RegularExpression Id. */
  int NULLABLE = 390;
  /** RegularExpression Id. */
  int NULLIF = 391;
  /** RegularExpression Id. */
  int NULLS = 392;
  /** RegularExpression Id. */
  int NUMBER = 393;
  /** RegularExpression Id. */
  int NUMERIC = 394;
  /** RegularExpression Id. */
  int OBJECT = 395;
  /** RegularExpression Id. */
  int OCCURRENCES_REGEX = 396;
  /** RegularExpression Id. */
  int OCTET_LENGTH = 397;
  /** RegularExpression Id. */
  int OCTETS = 398;
  /** RegularExpression Id. */
  int OF = 399;
  /** RegularExpression Id. */
  int OFFSET = 400;
  /** RegularExpression Id. */
  int OLD = 401;
  /** RegularExpression Id. */
  int OMIT = 402;
  /** RegularExpression Id. */
  int ON = 403;
  /** RegularExpression Id. */
  int ONE = 404;
  /** RegularExpression Id. */
  int ONLY = 405;
  /** RegularExpression Id. */
  int OPEN = 406;
  /** RegularExpression Id. */
  int OPERATOR = 407;
  /** RegularExpression Id. */
  int OPTION = 408;
  /** RegularExpression Id. */
  int OPTIONS = 409;
  /** RegularExpression Id. */
  int OR = 410;
  /** RegularExpression Id. */
  int ORDER = 411;
  /** RegularExpression Id. */
  int ORDERING = 412;
  /** RegularExpression Id. */
  int ORDINAL = 413;
  /** RegularExpression Id. */
  int ORDINALITY = 414;
  /** RegularExpression Id. */
  int OTHERS = 415;
  /** RegularExpression Id. */
  int OUT = 416;
  /** RegularExpression Id. */
  int OUTER = 417;
  /** RegularExpression Id. */
  int OUTPUT = 418;
  /** RegularExpression Id. */
  int OVER = 419;
  /** RegularExpression Id. */
  int OVERLAPS = 420;
  /** RegularExpression Id. */
  int OVERLAY = 421;
  /** RegularExpression Id. */
  int OVERRIDING = 422;
  /** RegularExpression Id. */
  int PAD = 423;
  /** RegularExpression Id. */
  int PARAMETER = 424;
  /** RegularExpression Id. */
  int PARAMETER_MODE = 425;
  /** RegularExpression Id. */
  int PARAMETER_NAME = 426;
  /** RegularExpression Id. */
  int PARAMETER_ORDINAL_POSITION = 427;
  /** RegularExpression Id. */
  int PARAMETER_SPECIFIC_CATALOG = 428;
  /** RegularExpression Id. */
  int PARAMETER_SPECIFIC_NAME = 429;
  /** RegularExpression Id. */
  int PARAMETER_SPECIFIC_SCHEMA = 430;
  /** RegularExpression Id. */
  int PARTIAL = 431;
  /** RegularExpression Id. */
  int PARTITION = 432;
  /** RegularExpression Id. */
  int PASCAL = 433;
  /** RegularExpression Id. */
  int PASSING = 434;
  /** RegularExpression Id. */
  int PASSTHROUGH = 435;
  /** RegularExpression Id. */
  int PAST = 436;
  /** RegularExpression Id. */
  int PATH = 437;
  /** RegularExpression Id. */
  int PATTERN = 438;
  /** RegularExpression Id. */
  int PER = 439;
  /** RegularExpression Id. */
  int PERCENT = 440;
  /** RegularExpression Id. */
  int PERCENTILE_CONT = 441;
  /** RegularExpression Id. */
  int PERCENTILE_DISC = 442;
  /** RegularExpression Id. */
  int PERCENT_RANK = 443;
  /** RegularExpression Id. */
  int PERIOD = 444;
  /** RegularExpression Id. */
  int PERMUTE = 445;
  /** RegularExpression Id. */
  int PIVOT = 446;
  /** RegularExpression Id. */
  int PLACING = 447;
  /** RegularExpression Id. */
  int PLAN = 448;
  /** RegularExpression Id. */
  int PLI = 449;
  /** RegularExpression Id. */
  int PORTION = 450;
  /** RegularExpression Id. */
  int POSITION = 451;
  /** RegularExpression Id. */
  int POSITION_REGEX = 452;
  /** RegularExpression Id. */
  int POWER = 453;
  /** RegularExpression Id. */
  int PRECEDES = 454;
  /** RegularExpression Id. */
  int PRECEDING = 455;
  /** RegularExpression Id. */
  int PRECISION = 456;
  /** RegularExpression Id. */
  int PREPARE = 457;
  /** RegularExpression Id. */
  int PRESERVE = 458;
  /** RegularExpression Id. */
  int PREV = 459;
  /** RegularExpression Id. */
  int PRIMARY = 460;
  /** RegularExpression Id. */
  int PRIOR = 461;
  /** RegularExpression Id. */
  int PRIVILEGES = 462;
  /** RegularExpression Id. */
  int PROCEDURE = 463;
  /** RegularExpression Id. */
  int PUBLIC = 464;
  /** RegularExpression Id. */
  int QUALIFY = 465;
  /** RegularExpression Id. */
  int QUARTER = 466;
  /** RegularExpression Id. */
  int QUARTERS = 467;
  /** RegularExpression Id. */
  int QUOTE_ = 468;
  /** RegularExpression Id. */
  int RANGE = 469;
  /** RegularExpression Id. */
  int RANK = 470;
  /** RegularExpression Id. */
  int READ = 471;
  /** RegularExpression Id. */
  int READS = 472;
  /** RegularExpression Id. */
  int REAL = 473;
  /** RegularExpression Id. */
  int RECURSIVE = 474;
  /** RegularExpression Id. */
  int REF = 475;
  /** RegularExpression Id. */
  int REFERENCES = 476;
  /** RegularExpression Id. */
  int REFERENCING = 477;
  /** RegularExpression Id. */
  int REGISTRY = 478;
  /** RegularExpression Id. */
  int REGR_AVGX = 479;
  /** RegularExpression Id. */
  int REGR_AVGY = 480;
  /** RegularExpression Id. */
  int REGR_COUNT = 481;
  /** RegularExpression Id. */
  int REGR_INTERCEPT = 482;
  /** RegularExpression Id. */
  int REGR_R2 = 483;
  /** RegularExpression Id. */
  int REGR_SLOPE = 484;
  /** RegularExpression Id. */
  int REGR_SXX = 485;
  /** RegularExpression Id. */
  int REGR_SXY = 486;
  /** RegularExpression Id. */
  int REGR_SYY = 487;
  /** RegularExpression Id. */
  int RELATIVE = 488;
  /** RegularExpression Id. */
  int RELEASE = 489;
  /** RegularExpression Id. */
  int REPEATABLE = 490;
  /** RegularExpression Id. */
  int REPLACE = 491;
  /** RegularExpression Id. */
  int REPLICAS = 492;
  /** RegularExpression Id. */
  int RESET = 493;
  /** RegularExpression Id. */
  int RESOURCE_ = 494;
  /** RegularExpression Id. */
  int RESPECT = 495;
  /** RegularExpression Id. */
  int RESTART = 496;
  /** RegularExpression Id. */
  int RESTRICT = 497;
  /** RegularExpression Id. */
  int RESULT = 498;
  /** RegularExpression Id. */
  int RETURN = 499;
  /** RegularExpression Id. */
  int RETURNED_CARDINALITY = 500;
  /** RegularExpression Id. */
  int RETURNED_LENGTH = 501;
  /** RegularExpression Id. */
  int RETURNED_OCTET_LENGTH = 502;
  /** RegularExpression Id. */
  int RETURNED_SQLSTATE = 503;
  /** RegularExpression Id. */
  int RETURNING = 504;
  /** RegularExpression Id. */
  int RETURNS = 505;
  /** RegularExpression Id. */
  int REVOKE = 506;
  /** RegularExpression Id. */
  int RIGHT = 507;
  /** RegularExpression Id. */
  int RLIKE = 508;
  /** RegularExpression Id. */
  int ROLE = 509;
  /** RegularExpression Id. */
  int ROLLBACK = 510;
  /** RegularExpression Id. */
  int ROLLUP = 511;
  /** RegularExpression Id. */
  int ROUTINE = 512;
  /** RegularExpression Id. */
  int ROUTINE_CATALOG = 513;
  /** RegularExpression Id. */
  int ROUTINE_NAME = 514;
  /** RegularExpression Id. */
  int ROUTINE_SCHEMA = 515;
  /** RegularExpression Id. */
  int ROW = 516;
  /** RegularExpression Id. */
  int ROW_COUNT = 517;
  /** RegularExpression Id. */
  int ROW_NUMBER = 518;
  /** RegularExpression Id. */
  int ROWS = 519;
  /** RegularExpression Id. */
  int RUN_FUNCTION = 520;
  /** RegularExpression Id. */
  int RUNNING = 521;
  /** RegularExpression Id. */
  int SAFE_CAST = 522;
  /** RegularExpression Id. */
  int SAFE_OFFSET = 523;
  /** RegularExpression Id. */
  int SAFE_ORDINAL = 524;
  /** RegularExpression Id. */
  int SATURDAY = 525;
  /** RegularExpression Id. */
  int SAVEPOINT = 526;
  /** RegularExpression Id. */
  int SCALAR = 527;
  /** RegularExpression Id. */
  int SCALE = 528;
  /** RegularExpression Id. */
  int SCHEMA = 529;
  /** RegularExpression Id. */
  int SCHEMA_NAME = 530;
  /** RegularExpression Id. */
  int SCOPE = 531;
  /** RegularExpression Id. */
  int SCOPE_CATALOGS = 532;
  /** RegularExpression Id. */
  int SCOPE_NAME = 533;
  /** RegularExpression Id. */
  int SCOPE_SCHEMA = 534;
  /** RegularExpression Id. */
  int SCROLL = 535;
  /** RegularExpression Id. */
  int SEARCH = 536;
  /** RegularExpression Id. */
  int SECOND = 537;
  /** RegularExpression Id. */
  int SECONDS = 538;
  /** RegularExpression Id. */
  int SECTION = 539;
  /** RegularExpression Id. */
  int SECURITY = 540;
  /** RegularExpression Id. */
  int SEEK = 541;
  /** RegularExpression Id. */
  int SELECT = 542;
  /** RegularExpression Id. */
  int SELF = 543;
  /** RegularExpression Id. */
  int SENSITIVE = 544;
  /** RegularExpression Id. */
  int SEPARATOR = 545;
  /** RegularExpression Id. */
  int SEQUENCE = 546;
  /** RegularExpression Id. */
  int SERIALIZABLE = 547;
  /** RegularExpression Id. */
  int SERVER = 548;
  /** RegularExpression Id. */
  int SERVER_NAME = 549;
  /** RegularExpression Id. */
  int SESSION = 550;
  /** RegularExpression Id. */
  int SESSION_USER = 551;
  /** RegularExpression Id. */
  int SET = 552;
  /** RegularExpression Id. */
  int SETS = 553;
  /** RegularExpression Id. */
  int SET_MINUS = 554;
  /** RegularExpression Id. */
  int SHOW = 555;
  /** RegularExpression Id. */
  int SIMILAR = 556;
  /** RegularExpression Id. */
  int SIMPLE = 557;
  /** RegularExpression Id. */
  int SIZE = 558;
  /** RegularExpression Id. */
  int SKIP_ = 559;
  /** RegularExpression Id. */
  int SMALLINT = 560;
  /** RegularExpression Id. */
  int SOME = 561;
  /** RegularExpression Id. */
  int SOURCE = 562;
  /** RegularExpression Id. */
  int SPACE = 563;
  /** RegularExpression Id. */
  int SPECIFIC = 564;
  /** RegularExpression Id. */
  int SPECIFIC_NAME = 565;
  /** RegularExpression Id. */
  int SPECIFICTYPE = 566;
  /** RegularExpression Id. */
  int SQL = 567;
  /** RegularExpression Id. */
  int SQLEXCEPTION = 568;
  /** RegularExpression Id. */
  int SQLSTATE = 569;
  /** RegularExpression Id. */
  int SQLWARNING = 570;
  /** RegularExpression Id. */
  int SQL_BIGINT = 571;
  /** RegularExpression Id. */
  int SQL_BINARY = 572;
  /** RegularExpression Id. */
  int SQL_BIT = 573;
  /** RegularExpression Id. */
  int SQL_BLOB = 574;
  /** RegularExpression Id. */
  int SQL_BOOLEAN = 575;
  /** RegularExpression Id. */
  int SQL_CHAR = 576;
  /** RegularExpression Id. */
  int SQL_CLOB = 577;
  /** RegularExpression Id. */
  int SQL_DATE = 578;
  /** RegularExpression Id. */
  int SQL_DECIMAL = 579;
  /** RegularExpression Id. */
  int SQL_DOUBLE = 580;
  /** RegularExpression Id. */
  int SQL_FLOAT = 581;
  /** RegularExpression Id. */
  int SQL_INTEGER = 582;
  /** RegularExpression Id. */
  int SQL_INTERVAL_DAY = 583;
  /** RegularExpression Id. */
  int SQL_INTERVAL_DAY_TO_HOUR = 584;
  /** RegularExpression Id. */
  int SQL_INTERVAL_DAY_TO_MINUTE = 585;
  /** RegularExpression Id. */
  int SQL_INTERVAL_DAY_TO_SECOND = 586;
  /** RegularExpression Id. */
  int SQL_INTERVAL_HOUR = 587;
  /** RegularExpression Id. */
  int SQL_INTERVAL_HOUR_TO_MINUTE = 588;
  /** RegularExpression Id. */
  int SQL_INTERVAL_HOUR_TO_SECOND = 589;
  /** RegularExpression Id. */
  int SQL_INTERVAL_MINUTE = 590;
  /** RegularExpression Id. */
  int SQL_INTERVAL_MINUTE_TO_SECOND = 591;
  /** RegularExpression Id. */
  int SQL_INTERVAL_MONTH = 592;
  /** RegularExpression Id. */
  int SQL_INTERVAL_SECOND = 593;
  /** RegularExpression Id. */
  int SQL_INTERVAL_YEAR = 594;
  /** RegularExpression Id. */
  int SQL_INTERVAL_YEAR_TO_MONTH = 595;
  /** RegularExpression Id. */
  int SQL_LONGVARBINARY = 596;
  /** RegularExpression Id. */
  int SQL_LONGVARCHAR = 597;
  /** RegularExpression Id. */
  int SQL_LONGVARNCHAR = 598;
  /** RegularExpression Id. */
  int SQL_NCHAR = 599;
  /** RegularExpression Id. */
  int SQL_NCLOB = 600;
  /** RegularExpression Id. */
  int SQL_NUMERIC = 601;
  /** RegularExpression Id. */
  int SQL_NVARCHAR = 602;
  /** RegularExpression Id. */
  int SQL_REAL = 603;
  /** RegularExpression Id. */
  int SQL_SMALLINT = 604;
  /** RegularExpression Id. */
  int SQL_TIME = 605;
  /** RegularExpression Id. */
  int SQL_TIMESTAMP = 606;
  /** RegularExpression Id. */
  int SQL_TINYINT = 607;
  /** RegularExpression Id. */
  int SQL_TSI_DAY = 608;
  /** RegularExpression Id. */
  int SQL_TSI_FRAC_SECOND = 609;
  /** RegularExpression Id. */
  int SQL_TSI_HOUR = 610;
  /** RegularExpression Id. */
  int SQL_TSI_MICROSECOND = 611;
  /** RegularExpression Id. */
  int SQL_TSI_MILLISECOND = 612;
  /** RegularExpression Id. */
  int SQL_TSI_MINUTE = 613;
  /** RegularExpression Id. */
  int SQL_TSI_MONTH = 614;
  /** RegularExpression Id. */
  int SQL_TSI_QUARTER = 615;
  /** RegularExpression Id. */
  int SQL_TSI_SECOND = 616;
  /** RegularExpression Id. */
  int SQL_TSI_WEEK = 617;
  /** RegularExpression Id. */
  int SQL_TSI_YEAR = 618;
  /** RegularExpression Id. */
  int SQL_VARBINARY = 619;
  /** RegularExpression Id. */
  int SQL_VARCHAR = 620;
  /** RegularExpression Id. */
  int SQRT = 621;
  /** RegularExpression Id. */
  int SRC_TABLE = 622;
  /** RegularExpression Id. */
  int START = 623;
  /** RegularExpression Id. */
  int STATE = 624;
  /** RegularExpression Id. */
  int STATEMENT = 625;
  /** RegularExpression Id. */
  int STATIC = 626;
  /** RegularExpression Id. */
  int STDDEV_POP = 627;
  /** RegularExpression Id. */
  int STDDEV_SAMP = 628;
  /** RegularExpression Id. */
  int STREAM = 629;
  /** RegularExpression Id. */
  int STRING_AGG = 630;
  /** RegularExpression Id. */
  int STRUCTURE = 631;
  /** RegularExpression Id. */
  int STYLE = 632;
  /** RegularExpression Id. */
  int SUBCLASS_ORIGIN = 633;
  /** RegularExpression Id. */
  int SUBMULTISET = 634;
  /** RegularExpression Id. */
  int SUBSET = 635;
  /** RegularExpression Id. */
  int SUBSTITUTE = 636;
  /** RegularExpression Id. */
  int SUBSTRING = 637;
  /** RegularExpression Id. */
  int SUBSTRING_REGEX = 638;
  /** RegularExpression Id. */
  int SUCCEEDS = 639;
  /** RegularExpression Id. */
  int SUM = 640;
  /** RegularExpression Id. */
  int SUNDAY = 641;
  /** RegularExpression Id. */
  int SYMMETRIC = 642;
  /** RegularExpression Id. */
  int SYSTEM = 643;
  /** RegularExpression Id. */
  int SYSTEM_TIME = 644;
  /** RegularExpression Id. */
  int SYSTEM_USER = 645;
  /** RegularExpression Id. */
  int TABLE = 646;
  /** RegularExpression Id. */
  int TABLE_NAME = 647;
  /** RegularExpression Id. */
  int TABLESAMPLE = 648;
  /** RegularExpression Id. */
  int TEMPORARY = 649;
  /** RegularExpression Id. */
  int THEN = 650;
  /** RegularExpression Id. */
  int THURSDAY = 651;
  /** RegularExpression Id. */
  int TIES = 652;
  /** RegularExpression Id. */
  int TIME = 653;
  /** RegularExpression Id. */
  int TIME_DIFF = 654;
  /** RegularExpression Id. */
  int TIME_TRUNC = 655;
  /** RegularExpression Id. */
  int TIMESTAMP = 656;
  /** RegularExpression Id. */
  int TIMESTAMPADD = 657;
  /** RegularExpression Id. */
  int TIMESTAMPDIFF = 658;
  /** RegularExpression Id. */
  int TIMESTAMP_DIFF = 659;
  /** RegularExpression Id. */
  int TIMESTAMP_TRUNC = 660;
  /** RegularExpression Id. */
  int TIMEZONE_HOUR = 661;
  /** RegularExpression Id. */
  int TIMEZONE_MINUTE = 662;
  /** RegularExpression Id. */
  int TINYINT = 663;
  /** RegularExpression Id. */
  int TO = 664;
  /** RegularExpression Id. */
  int TOKEN_ = 665;
  /** RegularExpression Id. */
  int TOP_LEVEL_COUNT = 666;
  /** RegularExpression Id. */
  int TRAILING = 667;
  /** RegularExpression Id. */
  int TRANSACTION = 668;
  /** RegularExpression Id. */
  int TRANSACTIONS_ACTIVE = 669;
  /** RegularExpression Id. */
  int TRANSACTIONS_COMMITTED = 670;
  /** RegularExpression Id. */
  int TRANSACTIONS_ROLLED_BACK = 671;
  /** RegularExpression Id. */
  int TRANSFORM = 672;
  /** RegularExpression Id. */
  int TRANSFORMS = 673;
  /** RegularExpression Id. */
  int TRANSLATE = 674;
  /** RegularExpression Id. */
  int TRANSLATE_REGEX = 675;
  /** RegularExpression Id. */
  int TRANSLATION = 676;
  /** RegularExpression Id. */
  int TREAT = 677;
  /** RegularExpression Id. */
  int TRIGGER = 678;
  /** RegularExpression Id. */
  int TRIGGER_CATALOG = 679;
  /** RegularExpression Id. */
  int TRIGGER_NAME = 680;
  /** RegularExpression Id. */
  int TRIGGER_SCHEMA = 681;
  /** RegularExpression Id. */
  int TRIM = 682;
  /** RegularExpression Id. */
  int TRIM_ARRAY = 683;
  /** RegularExpression Id. */
  int TRUE = 684;
  /** RegularExpression Id. */
  int TRUNCATE = 685;
  /** RegularExpression Id. */
  int TRY_CAST = 686;
  /** RegularExpression Id. */
  int TUESDAY = 687;
  /** RegularExpression Id. */
  int TUMBLE = 688;
  /** RegularExpression Id. */
  int TYPE = 689;
  /** RegularExpression Id. */
  int UESCAPE = 690;
  /** RegularExpression Id. */
  int UNBOUNDED = 691;
  /** RegularExpression Id. */
  int UNCOMMITTED = 692;
  /** RegularExpression Id. */
  int UNCONDITIONAL = 693;
  /** RegularExpression Id. */
  int UNDER = 694;
  /** RegularExpression Id. */
  int UNION = 695;
  /** RegularExpression Id. */
  int UNIQUE = 696;
  /** RegularExpression Id. */
  int UNKNOWN = 697;
  /** RegularExpression Id. */
  int UNPIVOT = 698;
  /** RegularExpression Id. */
  int UNNAMED = 699;
  /** RegularExpression Id. */
  int UNNEST = 700;
  /** RegularExpression Id. */
  int UNSIGNED = 701;
  /** RegularExpression Id. */
  int UPDATE = 702;
  /** RegularExpression Id. */
  int UPPER = 703;
  /** RegularExpression Id. */
  int UPSERT = 704;
  /** RegularExpression Id. */
  int URI = 705;
  /** RegularExpression Id. */
  int USAGE = 706;
  /** RegularExpression Id. */
  int USER = 707;
  /** RegularExpression Id. */
  int USER_DEFINED_TYPE_CATALOG = 708;
  /** RegularExpression Id. */
  int USER_DEFINED_TYPE_CODE = 709;
  /** RegularExpression Id. */
  int USER_DEFINED_TYPE_NAME = 710;
  /** RegularExpression Id. */
  int USER_DEFINED_TYPE_SCHEMA = 711;
  /** RegularExpression Id. */
  int USING = 712;
  /** RegularExpression Id. */
  int UTF8 = 713;
  /** RegularExpression Id. */
  int UTF16 = 714;
  /** RegularExpression Id. */
  int UTF32 = 715;
  /** RegularExpression Id. */
  int UUID = 716;
  /** RegularExpression Id. */
  int VALUE = 717;
  /** RegularExpression Id. */
  int VALUES = 718;
  /** RegularExpression Id. */
  int VALUE_OF = 719;
  /** RegularExpression Id. */
  int VAR_POP = 720;
  /** RegularExpression Id. */
  int VAR_SAMP = 721;
  /** RegularExpression Id. */
  int VARBINARY = 722;
  /** RegularExpression Id. */
  int VARCHAR = 723;
  /** RegularExpression Id. */
  int VARIANT = 724;
  /** RegularExpression Id. */
  int VARYING = 725;
  /** RegularExpression Id. */
  int VECTOR = 726;
  /** RegularExpression Id. */
  int VERSION = 727;
  /** RegularExpression Id. */
  int VERSIONING = 728;
  /** RegularExpression Id. */
  int VIEW = 729;
  /** RegularExpression Id. */
  int WEDNESDAY = 730;
  /** RegularExpression Id. */
  int WEEK = 731;
  /** RegularExpression Id. */
  int WEEKS = 732;
  /** RegularExpression Id. */
  int WHEN = 733;
  /** RegularExpression Id. */
  int WHENEVER = 734;
  /** RegularExpression Id. */
  int WHERE = 735;
  /** RegularExpression Id. */
  int WIDTH_BUCKET = 736;
  /** RegularExpression Id. */
  int WINDOW = 737;
  /** RegularExpression Id. */
  int WITH = 738;
  /** RegularExpression Id. */
  int WITHIN = 739;
  /** RegularExpression Id. */
  int WITHOUT = 740;
  /** RegularExpression Id. */
  int WORK = 741;
  /** RegularExpression Id. */
  int WRAPPER = 742;
  /** RegularExpression Id. */
  int WRITE = 743;
  /** RegularExpression Id. */
  int XML = 744;
  /** RegularExpression Id. */
  int YEAR = 745;
  /** RegularExpression Id. */
  int YEARS = 746;
  /** RegularExpression Id. */
  int ZONE = 747;
  /** RegularExpression Id. */
  int ACCOUNT = 748;
  /** RegularExpression Id. */
  int ACCURACY = 749;
  /** RegularExpression Id. */
  int ACTIVATED = 750;
  /** RegularExpression Id. */
  int AZURE = 751;
  /** RegularExpression Id. */
  int ABORT = 752;
  /** RegularExpression Id. */
  int ACCESS = 753;
  /** RegularExpression Id. */
  int ALERT = 754;
  /** RegularExpression Id. */
  int ANALYZE = 755;
  /** RegularExpression Id. */
  int ANTI = 756;
  /** RegularExpression Id. */
  int ARCHIVE = 757;
  /** RegularExpression Id. */
  int AUTOMATIC = 758;
  /** RegularExpression Id. */
  int AVRO = 759;
  /** RegularExpression Id. */
  int BACKUP = 760;
  /** RegularExpression Id. */
  int BACKWARD = 761;
  /** RegularExpression Id. */
  int BAD = 762;
  /** RegularExpression Id. */
  int BATCH = 763;
  /** RegularExpression Id. */
  int BETWEEN_FUNC = 764;
  /** RegularExpression Id. */
  int BOOL = 765;
  /** RegularExpression Id. */
  int BUCKET = 766;
  /** RegularExpression Id. */
  int BYTE = 767;
  /** RegularExpression Id. */
  int BYTEA = 768;
  /** RegularExpression Id. */
  int BYTES = 769;
  /** RegularExpression Id. */
  int CANCEL = 770;
  /** RegularExpression Id. */
  int CAGRA = 771;
  /** RegularExpression Id. */
  int CHANGE = 772;
  /** RegularExpression Id. */
  int CHUNK = 773;
  /** RegularExpression Id. */
  int COLLECTION = 774;
  /** RegularExpression Id. */
  int COLUMNS = 775;
  /** RegularExpression Id. */
  int COMMENT = 776;
  /** RegularExpression Id. */
  int COMMENTS = 777;
  /** RegularExpression Id. */
  int COMPONENT = 778;
  /** RegularExpression Id. */
  int COMPRESS = 779;
  /** RegularExpression Id. */
  int COMPRESSION = 780;
  /** RegularExpression Id. */
  int CONCURRENTLY = 781;
  /** RegularExpression Id. */
  int CONFIGURATION = 782;
  /** RegularExpression Id. */
  int CONFLICT = 783;
  /** RegularExpression Id. */
  int CONTAINER = 784;
  /** RegularExpression Id. */
  int CONTEXT = 785;
  /** RegularExpression Id. */
  int CONTEXTS = 786;
  /** RegularExpression Id. */
  int COPY = 787;
  /** RegularExpression Id. */
  int CORE = 788;
  /** RegularExpression Id. */
  int CREDENTIALS = 789;
  /** RegularExpression Id. */
  int CSV = 790;
  /** RegularExpression Id. */
  int DATASINK = 791;
  /** RegularExpression Id. */
  int DATASINKS = 792;
  /** RegularExpression Id. */
  int DATASOURCE = 793;
  /** RegularExpression Id. */
  int DATASOURCES = 794;
  /** RegularExpression Id. */
  int DATEADD = 795;
  /** RegularExpression Id. */
  int DATEDIFF = 796;
  /** RegularExpression Id. */
  int DATE_TRUNCATE = 797;
  /** RegularExpression Id. */
  int DATEPART = 798;
  /** RegularExpression Id. */
  int DEFAULTVALUE = 799;
  /** RegularExpression Id. */
  int DELEGATION = 800;
  /** RegularExpression Id. */
  int DELIMITER = 801;
  /** RegularExpression Id. */
  int DELIMITED = 802;
  /** RegularExpression Id. */
  int DIR = 803;
  /** RegularExpression Id. */
  int DIRECTED = 804;
  /** RegularExpression Id. */
  int DIRECTORY = 805;
  /** RegularExpression Id. */
  int DIRECTORIES = 806;
  /** RegularExpression Id. */
  int DISTRIBUTED = 807;
  /** RegularExpression Id. */
  int DO = 808;
  /** RegularExpression Id. */
  int DOWNLOAD = 809;
  /** RegularExpression Id. */
  int DRY = 810;
  /** RegularExpression Id. */
  int EDGES = 811;
  /** RegularExpression Id. */
  int ELSIF = 812;
  /** RegularExpression Id. */
  int ELSEIF = 813;
  /** RegularExpression Id. */
  int ENDPOINT = 814;
  /** RegularExpression Id. */
  int EXIT = 815;
  /** RegularExpression Id. */
  int ENVIRONMENT = 816;
  /** RegularExpression Id. */
  int EXIST = 817;
  /** RegularExpression Id. */
  int EXPORT = 818;
  /** RegularExpression Id. */
  int FILE = 819;
  /** RegularExpression Id. */
  int FILES = 820;
  /** RegularExpression Id. */
  int FIELDS = 821;
  /** RegularExpression Id. */
  int FORWARD = 822;
  /** RegularExpression Id. */
  int FORMATS = 823;
  /** RegularExpression Id. */
  int FUNCTIONS = 824;
  /** RegularExpression Id. */
  int GDB = 825;
  /** RegularExpression Id. */
  int GENERATE = 826;
  /** RegularExpression Id. */
  int GEOSPATIAL = 827;
  /** RegularExpression Id. */
  int GEODATABASE = 828;
  /** RegularExpression Id. */
  int GRAPH = 829;
  /** RegularExpression Id. */
  int GRAPH_TABLE = 830;
  /** RegularExpression Id. */
  int GRAPHS = 831;
  /** RegularExpression Id. */
  int GZIP = 832;
  /** RegularExpression Id. */
  int HAS = 833;
  /** RegularExpression Id. */
  int HASH = 834;
  /** RegularExpression Id. */
  int HEAD = 835;
  /** RegularExpression Id. */
  int HEADER = 836;
  /** RegularExpression Id. */
  int HDFS = 837;
  /** RegularExpression Id. */
  int HISTORY = 838;
  /** RegularExpression Id. */
  int HNSW = 839;
  /** RegularExpression Id. */
  int IDENTIFIED = 840;
  /** RegularExpression Id. */
  int ID = 841;
  /** RegularExpression Id. */
  int IF = 842;
  /** RegularExpression Id. */
  int IGNORED = 843;
  /** RegularExpression Id. */
  int INCLUDES = 844;
  /** RegularExpression Id. */
  int INDEX = 845;
  /** RegularExpression Id. */
  int INFERENCE = 846;
  /** RegularExpression Id. */
  int INGESTION = 847;
  /** RegularExpression Id. */
  int INSTALL = 848;
  /** RegularExpression Id. */
  int INT2 = 849;
  /** RegularExpression Id. */
  int INT4 = 850;
  /** RegularExpression Id. */
  int INT8 = 851;
  /** RegularExpression Id. */
  int INT16 = 852;
  /** RegularExpression Id. */
  int INPUT_TABLE = 853;
  /** RegularExpression Id. */
  int INPUT_TABLES = 854;
  /** RegularExpression Id. */
  int INPUT_TABLES_SET = 855;
  /** RegularExpression Id. */
  int IPV4 = 856;
  /** RegularExpression Id. */
  int JAR = 857;
  /** RegularExpression Id. */
  int JSON_TRACE_EVENT = 858;
  /** RegularExpression Id. */
  int JSONB = 859;
  /** RegularExpression Id. */
  int KAFKA_GROUP_ID = 860;
  /** RegularExpression Id. */
  int KEYTAB = 861;
  /** RegularExpression Id. */
  int KERBEROS = 862;
  /** RegularExpression Id. */
  int KV_PAIRS = 863;
  /** RegularExpression Id. */
  int LET = 864;
  /** RegularExpression Id. */
  int LIST = 865;
  /** RegularExpression Id. */
  int LOAD = 866;
  /** RegularExpression Id. */
  int LOADING = 867;
  /** RegularExpression Id. */
  int LOCATION = 868;
  /** RegularExpression Id. */
  int LOGICAL = 869;
  /** RegularExpression Id. */
  int LOOP = 870;
  /** RegularExpression Id. */
  int LOGLEVEL = 871;
  /** RegularExpression Id. */
  int LOW = 872;
  /** RegularExpression Id. */
  int LONG = 873;
  /** RegularExpression Id. */
  int LZ4 = 874;
  /** RegularExpression Id. */
  int LZ4HC = 875;
  /** RegularExpression Id. */
  int LZF = 876;
  /** RegularExpression Id. */
  int LZO = 877;
  /** RegularExpression Id. */
  int LIMITS = 878;
  /** RegularExpression Id. */
  int MAPPED = 879;
  /** RegularExpression Id. */
  int MATERIALIZED = 880;
  /** RegularExpression Id. */
  int MEMORY = 881;
  /** RegularExpression Id. */
  int METRICS = 882;
  /** RegularExpression Id. */
  int MODE = 883;
  /** RegularExpression Id. */
  int MODIFY = 884;
  /** RegularExpression Id. */
  int MONITOR = 885;
  /** RegularExpression Id. */
  int MONITORS = 886;
  /** RegularExpression Id. */
  int MOVE = 887;
  /** RegularExpression Id. */
  int NEW_UUID = 888;
  /** RegularExpression Id. */
  int NODES = 889;
  /** RegularExpression Id. */
  int NOTHING = 890;
  /** RegularExpression Id. */
  int NOW = 891;
  /** RegularExpression Id. */
  int OAUTH = 892;
  /** RegularExpression Id. */
  int OFF = 893;
  /** RegularExpression Id. */
  int OBJECTS = 894;
  /** RegularExpression Id. */
  int OID = 895;
  /** RegularExpression Id. */
  int PACKAGE = 896;
  /** RegularExpression Id. */
  int PARQUET = 897;
  /** RegularExpression Id. */
  int PARAMS = 898;
  /** RegularExpression Id. */
  int PARTITIONS = 899;
  /** RegularExpression Id. */
  int PATHS = 900;
  /** RegularExpression Id. */
  int PASSWORD = 901;
  /** RegularExpression Id. */
  int PAUSE = 902;
  /** RegularExpression Id. */
  int PERMISSION = 903;
  /** RegularExpression Id. */
  int PERMISSIVE = 904;
  /** RegularExpression Id. */
  int PERCENT_FULL = 905;
  /** RegularExpression Id. */
  int PHYSICAL = 906;
  /** RegularExpression Id. */
  int PROMPT = 907;
  /** RegularExpression Id. */
  int PLPGSQL = 908;
  /** RegularExpression Id. */
  int POLICY = 909;
  /** RegularExpression Id. */
  int POLL_INTERVAL = 910;
  /** RegularExpression Id. */
  int PROCEDURES = 911;
  /** RegularExpression Id. */
  int PROPERTY = 912;
  /** RegularExpression Id. */
  int PROPERTIES = 913;
  /** RegularExpression Id. */
  int PROTECTED = 914;
  /** RegularExpression Id. */
  int PURGE = 915;
  /** RegularExpression Id. */
  int PYTHON = 916;
  /** RegularExpression Id. */
  int QUERY = 917;
  /** RegularExpression Id. */
  int RAISE = 918;
  /** RegularExpression Id. */
  int RECORD = 919;
  /** RegularExpression Id. */
  int REFRESH = 920;
  /** RegularExpression Id. */
  int REMOTE = 921;
  /** RegularExpression Id. */
  int REMOVE = 922;
  /** RegularExpression Id. */
  int RENAME = 923;
  /** RegularExpression Id. */
  int REPAIR = 924;
  /** RegularExpression Id. */
  int REPLICATED = 925;
  /** RegularExpression Id. */
  int REQUIREMENTS = 926;
  /** RegularExpression Id. */
  int RESTORE = 927;
  /** RegularExpression Id. */
  int RESTRICTIONS = 928;
  /** RegularExpression Id. */
  int RESUME = 929;
  /** RegularExpression Id. */
  int REVERT = 930;
  /** RegularExpression Id. */
  int RUN = 931;
  /** RegularExpression Id. */
  int RUN_COMMAND = 932;
  /** RegularExpression Id. */
  int RUN_COMMAND_ARGS = 933;
  /** RegularExpression Id. */
  int RULES = 934;
  /** RegularExpression Id. */
  int S3 = 935;
  /** RegularExpression Id. */
  int SAMPLES = 936;
  /** RegularExpression Id. */
  int SAS = 937;
  /** RegularExpression Id. */
  int SCHEMAS = 938;
  /** RegularExpression Id. */
  int SECRET = 939;
  /** RegularExpression Id. */
  int SECRET_KEY = 940;
  /** RegularExpression Id. */
  int SEMI = 941;
  /** RegularExpression Id. */
  int SEND = 942;
  /** RegularExpression Id. */
  int SERIES = 943;
  /** RegularExpression Id. */
  int SINK = 944;
  /** RegularExpression Id. */
  int SINKS = 945;
  /** RegularExpression Id. */
  int SHAPE = 946;
  /** RegularExpression Id. */
  int SHAPEFILE = 947;
  /** RegularExpression Id. */
  int SHARED = 948;
  /** RegularExpression Id. */
  int SHARD = 949;
  /** RegularExpression Id. */
  int SHARD_KEY = 950;
  /** RegularExpression Id. */
  int SNAPPY = 951;
  /** RegularExpression Id. */
  int SOFT = 952;
  /** RegularExpression Id. */
  int SOURCES = 953;
  /** RegularExpression Id. */
  int SPEED = 954;
  /** RegularExpression Id. */
  int SUBSCRIBE = 955;
  /** RegularExpression Id. */
  int SQL_DATETIME = 956;
  /** RegularExpression Id. */
  int SQL_INT = 957;
  /** RegularExpression Id. */
  int SQL_LONG = 958;
  /** RegularExpression Id. */
  int SQL_STRING = 959;
  /** RegularExpression Id. */
  int SQL_UNSIGNED_BIGINT = 960;
  /** RegularExpression Id. */
  int SQL_UNSIGNED_LONG = 961;
  /** RegularExpression Id. */
  int SQL_TEXT = 962;
  /** RegularExpression Id. */
  int SQL_TYPE_DATE = 963;
  /** RegularExpression Id. */
  int SQL_TYPE_TIME = 964;
  /** RegularExpression Id. */
  int SQL_TYPE_TIMESTAMP = 965;
  /** RegularExpression Id. */
  int SQLID = 966;
  /** RegularExpression Id. */
  int ST_TRACKDURATION = 967;
  /** RegularExpression Id. */
  int STARTING = 968;
  /** RegularExpression Id. */
  int STATISTICS = 969;
  /** RegularExpression Id. */
  int STATUS = 970;
  /** RegularExpression Id. */
  int STRATEGY = 971;
  /** RegularExpression Id. */
  int STREAMS = 972;
  /** RegularExpression Id. */
  int STRING = 973;
  /** RegularExpression Id. */
  int STOP = 974;
  /** RegularExpression Id. */
  int STORAGE = 975;
  /** RegularExpression Id. */
  int STORED = 976;
  /** RegularExpression Id. */
  int STORE_POINTS_AS_XY = 977;
  /** RegularExpression Id. */
  int STORE_POINTS_AS_XYZ = 978;
  /** RegularExpression Id. */
  int ST_GEOMETRY = 979;
  /** RegularExpression Id. */
  int SUBSCRIPTION = 980;
  /** RegularExpression Id. */
  int SUBSTR = 981;
  /** RegularExpression Id. */
  int TABLES = 982;
  /** RegularExpression Id. */
  int TASKS = 983;
  /** RegularExpression Id. */
  int TEMP = 984;
  /** RegularExpression Id. */
  int TENANT = 985;
  /** RegularExpression Id. */
  int TERMINATED = 986;
  /** RegularExpression Id. */
  int TEXT = 987;
  /** RegularExpression Id. */
  int TIMEOUT = 988;
  /** RegularExpression Id. */
  int TIER = 989;
  /** RegularExpression Id. */
  int TIME_PART = 990;
  /** RegularExpression Id. */
  int TIME_TRUNCATE = 991;
  /** RegularExpression Id. */
  int TIMEPART = 992;
  /** RegularExpression Id. */
  int TIMESTAMP_TRUNCATE = 993;
  /** RegularExpression Id. */
  int TOKENS = 994;
  /** RegularExpression Id. */
  int TOP = 995;
  /** RegularExpression Id. */
  int TTL = 996;
  /** RegularExpression Id. */
  int TYPE_DATE = 997;
  /** RegularExpression Id. */
  int TYPE_TIME = 998;
  /** RegularExpression Id. */
  int TYPE_TIMESTAMP = 999;
  /** RegularExpression Id. */
  int ULONG = 1000;
  /** RegularExpression Id. */
  int UNDIRECTED = 1001;
  /** RegularExpression Id. */
  int UNINSTALL = 1002;
  /** RegularExpression Id. */
  int UNNEST_JSON_ARRAY = 1003;
  /** RegularExpression Id. */
  int UNNEST_JSON_OBJECT = 1004;
  /** RegularExpression Id. */
  int UPLOAD = 1005;
  /** RegularExpression Id. */
  int URL = 1006;
  /** RegularExpression Id. */
  int USE = 1007;
  /** RegularExpression Id. */
  int VERBOSE = 1008;
  /** RegularExpression Id. */
  int VERIFY = 1009;
  /** RegularExpression Id. */
  int VALIDATE = 1010;
  /** RegularExpression Id. */
  int VRAM = 1011;
  /** RegularExpression Id. */
  int WAL = 1012;
  /** RegularExpression Id. */
  int WAIT = 1013;
  /** RegularExpression Id. */
  int WHILE = 1014;
  /** RegularExpression Id. */
  int WEIGHTS = 1015;
  /** RegularExpression Id. */
  int WKT = 1016;
  /** RegularExpression Id. */
  int YIELD = 1017;
  /** RegularExpression Id. */
  int ZLIB = 1018;
  /** RegularExpression Id. */
  int UNSIGNED_INTEGER_LITERAL = 1019;
  /** RegularExpression Id. */
  int APPROX_NUMERIC_LITERAL = 1020;
  /** RegularExpression Id. */
  int DECIMAL_NUMERIC_LITERAL = 1021;
  /** RegularExpression Id. */
  int INDEXED_DYNAMIC_PARAM = 1022;
  /** RegularExpression Id. */
  int EXPONENT = 1023;
  /** RegularExpression Id. */
  int HEXDIGIT = 1024;
  /** RegularExpression Id. */
  int WHITESPACE = 1025;
  /** RegularExpression Id. */
  int BINARY_STRING_LITERAL = 1026;
  /** RegularExpression Id. */
  int QUOTED_STRING = 1027;
  /** RegularExpression Id. */
  int PREFIXED_STRING_LITERAL = 1028;
  /** RegularExpression Id. */
  int UNICODE_STRING_LITERAL = 1029;
  /** RegularExpression Id. */
  int C_STYLE_ESCAPED_STRING_LITERAL = 1030;
  /** RegularExpression Id. */
  int CHARSETNAME = 1031;
  /** RegularExpression Id. */
  int BIG_QUERY_DOUBLE_QUOTED_STRING = 1032;
  /** RegularExpression Id. */
  int BIG_QUERY_QUOTED_STRING = 1033;
  /** RegularExpression Id. */
  int UNICODE_QUOTED_ESCAPE_CHAR = 1034;
  /** RegularExpression Id. */
  int LPAREN = 1035;
  /** RegularExpression Id. */
  int RPAREN = 1036;
  /** RegularExpression Id. */
  int LBRACE_D = 1037;
  /** RegularExpression Id. */
  int LBRACE_T = 1038;
  /** RegularExpression Id. */
  int LBRACE_TS = 1039;
  /** RegularExpression Id. */
  int LBRACE_FN = 1040;
  /** RegularExpression Id. */
  int LBRACE = 1041;
  /** RegularExpression Id. */
  int RBRACE = 1042;
  /** RegularExpression Id. */
  int LBRACKET = 1043;
  /** RegularExpression Id. */
  int RBRACKET = 1044;
  /** RegularExpression Id. */
  int SEMICOLON = 1045;
  /** RegularExpression Id. */
  int DOT = 1046;
  /** RegularExpression Id. */
  int COMMA = 1047;
  /** RegularExpression Id. */
  int EQ = 1048;
  /** RegularExpression Id. */
  int GT = 1049;
  /** RegularExpression Id. */
  int LT = 1050;
  /** RegularExpression Id. */
  int HOOK = 1051;
  /** RegularExpression Id. */
  int COLON = 1052;
  /** RegularExpression Id. */
  int LE = 1053;
  /** RegularExpression Id. */
  int GE = 1054;
  /** RegularExpression Id. */
  int NE = 1055;
  /** RegularExpression Id. */
  int NE2 = 1056;
  /** RegularExpression Id. */
  int PLUS = 1057;
  /** RegularExpression Id. */
  int MINUS = 1058;
  /** RegularExpression Id. */
  int LAMBDA = 1059;
  /** RegularExpression Id. */
  int STAR = 1060;
  /** RegularExpression Id. */
  int SLASH = 1061;
  /** RegularExpression Id. */
  int PERCENT_REMAINDER = 1062;
  /** RegularExpression Id. */
  int CONCAT = 1063;
  /** RegularExpression Id. */
  int NAMED_ARGUMENT_ASSIGNMENT = 1064;
  /** RegularExpression Id. */
  int DOUBLE_PERIOD = 1065;
  /** RegularExpression Id. */
  int QUOTE = 1066;
  /** RegularExpression Id. */
  int DOUBLE_QUOTE = 1067;
  /** RegularExpression Id. */
  int VERTICAL_BAR = 1068;
  /** RegularExpression Id. */
  int CARET = 1069;
  /** RegularExpression Id. */
  int LEFTSHIFT = 1070;
  /** RegularExpression Id. */
  int DOLLAR = 1071;
  /** RegularExpression Id. */
  int INFIX_CAST = 1072;
  /** RegularExpression Id. */
  int HINT_BEG = 1078;
  /** RegularExpression Id. */
  int COMMENT_END = 1079;
  /** RegularExpression Id. */
  int SINGLE_LINE_COMMENT = 1082;
  /** RegularExpression Id. */
  int FORMAL_COMMENT = 1083;
  /** RegularExpression Id. */
  int MULTI_LINE_COMMENT = 1084;
  /** RegularExpression Id. */
  int BRACKET_QUOTED_IDENTIFIER = 1086;
  /** RegularExpression Id. */
  int QUOTED_IDENTIFIER = 1087;
  /** RegularExpression Id. */
  int BACK_QUOTED_IDENTIFIER = 1088;
  /** RegularExpression Id. */
  int BIG_QUERY_BACK_QUOTED_IDENTIFIER = 1089;
  /** RegularExpression Id. */
  int HYPHENATED_IDENTIFIER = 1090;
  /** RegularExpression Id. */
  int IDENTIFIER = 1091;
  /** RegularExpression Id. */
  int COLLATION_ID = 1092;
  /** RegularExpression Id. */
  int UNICODE_QUOTED_IDENTIFIER = 1093;
  /** RegularExpression Id. */
  int LETTER = 1094;
  /** RegularExpression Id. */
  int DIGIT = 1095;
  /** RegularExpression Id. */
  int BEL = 1096;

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

  /** Literal token values. */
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
    "\"ELSIF\"",
    "\"ELSEIF\"",
    "\"ENDPOINT\"",
    "\"EXIT\"",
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
    "\"LOOP\"",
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
    "\"PLPGSQL\"",
    "\"POLICY\"",
    "\"POLL_INTERVAL\"",
    "\"PROCEDURES\"",
    "\"PROPERTY\"",
    "\"PROPERTIES\"",
    "\"PROTECTED\"",
    "\"PURGE\"",
    "\"PYTHON\"",
    "\"QUERY\"",
    "\"RAISE\"",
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
    "\"WHILE\"",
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
    "<token of kind 1080>",
    "\"/*\"",
    "<SINGLE_LINE_COMMENT>",
    "<FORMAL_COMMENT>",
    "<MULTI_LINE_COMMENT>",
    "<token of kind 1085>",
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
