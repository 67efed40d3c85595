<#-- The project's statement productions. -->

<DEFAULT, DQID, BTID, BQID, BQHID> TOKEN :
{
    < QUOTE_: "QUOTE" >
|   < RESOURCE_: "RESOURCE" >
|   < TOKEN_: "TOKEN" >
}

JoinType LeftSemiJoin() :
{
}
{
    <LEFT> <SEMI> <JOIN> { return JoinType.LEFT_SEMI_JOIN; }
}

JoinType LeftAntiJoin() :
{
}
{
    <LEFT> <ANTI> <JOIN> { return JoinType.LEFT_ANTI_JOIN; }
}

/** "value AT TIME ZONE zone", an operand of the expression before it. */
void AtTimeZone(List<Object> list, ExprContext exprContext, Span s) :
{
}
{
    <AT> <TIME> <ZONE> {
        checkNonQueryExpression(exprContext);
        list.add(new SqlParserUtil.ToTreeListItem(TalrotixSqlOperatorTable.AT_TIME_ZONE, getPos()));
    }
    AddExpression2b(list, ExprContext.ACCEPT_SUB_QUERY)
}

/** ASOF(left, right, lower tolerance, upper tolerance [, MIN | MAX]), the condition of an as-of join. */
SqlNode AsofCall() :
{
    final Span s;
    final List<SqlNode> args = new ArrayList<SqlNode>();
    SqlNode e;
}
{
    <ASOF> { s = span(); } <LPAREN>
    e = Expression(ExprContext.ACCEPT_SUB_QUERY) { args.add(e); }
    <COMMA> e = Expression(ExprContext.ACCEPT_SUB_QUERY) { args.add(e); }
    <COMMA> e = Expression(ExprContext.ACCEPT_SUB_QUERY) { args.add(e); }
    <COMMA> e = Expression(ExprContext.ACCEPT_SUB_QUERY) { args.add(e); }
    [
        <COMMA>
        (
            <MIN> { args.add(SqlLiteral.createSymbol(PlannerUtils.AsOfMode.MIN, getPos())); }
        |   <MAX> { args.add(SqlLiteral.createSymbol(PlannerUtils.AsOfMode.MAX, getPos())); }
        )
    ]
    <RPAREN> { return TalrotixSqlOperatorTable.ASOF.createCall(s.end(this), args); }
}

/** A graph MATCH on the table reference before it, the graph:
 * "g MATCH (a:Person)-[e:KNOWS]->(b)", "<-[e]-" for an incoming and "-[e]-" for either edge;
 * "g MATCH (a:Person)" matches single vertices. */
SqlNode GraphMatch(SqlNode graph) :
{
    final Span s;
    final List<SqlNode> path = new ArrayList<SqlNode>();
    SqlMatchEdge.EdgeDirection direction;
    SqlIdentifier alias;
    SqlNodeList labels;
    Span e;
}
{
    <MATCH> { s = span(); }
    MatchVertex(path)
    (
        { alias = null; e = Span.of(getPos()); }
        (
            <MINUS> <LBRACKET> [ alias = SimpleIdentifier() ] labels = MatchLabels() <RBRACKET>
            (
                <LAMBDA> { direction = SqlMatchEdge.EdgeDirection.OUT; }
            |   <MINUS> { direction = SqlMatchEdge.EdgeDirection.BOTH; }
            )
        |
            <LT> <MINUS> <LBRACKET> [ alias = SimpleIdentifier() ] labels = MatchLabels() <RBRACKET>
            <MINUS> { direction = SqlMatchEdge.EdgeDirection.IN; }
        )
        { path.add(new SqlMatchEdge(e.end(this), alias, labels, direction)); }
        MatchVertex(path)
    )*
    {
        final SqlParserPos pos = s.end(this);
        return new SqlMatchPattern(pos, graph, new SqlNodeList(path, pos));
    }
}

/** A vertex of a graph MATCH path: "(alias:Label|Label)", alias and labels optional. */
void MatchVertex(List<SqlNode> path) :
{
    final Span s;
    SqlIdentifier alias = null;
    final SqlNodeList labels;
}
{
    <LPAREN> { s = span(); } [ alias = SimpleIdentifier() ] labels = MatchLabels() <RPAREN> {
        path.add(SqlMatchPattern.VERTEX.createCall(s.end(this), alias, labels));
    }
}

/** The labels of a vertex or edge: ":A|B", or none. */
SqlNodeList MatchLabels() :
{
    final List<SqlNode> list = new ArrayList<SqlNode>();
    SqlIdentifier label;
}
{
    [
        <COLON> label = SimpleIdentifier() { list.add(label); }
        ( <VERTICAL_BAR> label = SimpleIdentifier() { list.add(label); } )*
    ]
    { return new SqlNodeList(list, getPos()); }
}

/** Parses the project's binary operators: "<->", "<#>", "<=>", "&&" and ">>". */
void TalrotixBinaryOperator(List<Object> list, ExprContext exprContext, Span s) :
{
    final SqlOperator op;
}
{
    (
        <GEOM_DISTANCE> { op = TalrotixSqlOperatorTable.DISTANCE_OP; }
    |   <DOT_PROD> { op = TalrotixSqlOperatorTable.DOT_PROD_OP; }
    |   <COSINE_DISTANCE> { op = TalrotixSqlOperatorTable.COSINE_DISTANCE_OP; }
    |   <DOUBLE_AMPERSAND> { op = TalrotixSqlOperatorTable.GEOM_OVERLAPS; }
    |   <BITWISE_RIGHT_SHIFT> { op = TalrotixSqlOperatorTable.BITWISE_RIGHT_SHIFT; }
    )
    {
        checkNonQueryExpression(exprContext);
        list.add(new SqlParserUtil.ToTreeListItem(op, getPos()));
    }
    AddExpression2b(list, ExprContext.ACCEPT_SUB_QUERY)
}

/** Parses the PostgreSQL cast "expr :: type". */
void InfixCast(List<Object> list, ExprContext exprContext, Span s) :
{
    final SqlDataTypeSpec dt;
}
{
    <INFIX_CAST> {
        checkNonQueryExpression(exprContext);
    }
    dt = DataType() {
        list.add(
            new SqlParserUtil.ToTreeListItem(SqlLibraryOperators.INFIX_CAST,
                s.pos()));
        list.add(dt);
    }
}

/** UNNEST or CARDINALITY, reserved words, as a function name that may be qualified (FunctionName and NamedRoutineCall try
 * it first): "UNNEST(nums)" and "pg_catalog.unnest(tags)" in a select list, "TABLE(unnest(nums))" in FROM,
 * "pg_catalog.cardinality(tags)". */
SqlIdentifier ReservedWordFunctionName() :
{
    final List<String> names = new ArrayList<String>();
    final List<SqlParserPos> positions = new ArrayList<SqlParserPos>();
}
{
    [ AddIdentifierSegment(names, positions) <DOT> ]
    ( <UNNEST> | <CARDINALITY> ) {
        names.add(unquotedIdentifier());
        positions.add(getPos());
        return new SqlIdentifier(names, null, SqlParserPos.sum(positions), positions);
    }
}

/** Parses the bitwise NOT "~ expr". */
SqlNode BitwiseNot() :
{
    final Span s;
    final SqlNode e;
}
{
    <TILDE> { s = span(); }
    e = Expression3(ExprContext.ACCEPT_SUB_QUERY) {
        return TalrotixSqlOperatorTable.BITWISE_NOT.createCall(s.end(e), e);
    }
}

/** INPUT_TABLE(query | table), a table operand of a table function, as CURSOR(query); and
 * INPUT_TABLES(operand, ...), several such operands in one. */
SqlNode InputTable() :
{
    final Span s;
    SqlNode e;
    final List<SqlNode> list = new ArrayList<SqlNode>();
}
{
    <INPUT_TABLE> { s = span(); } <LPAREN>
    (
        LOOKAHEAD(CompoundIdentifier() <RPAREN>) e = CompoundIdentifier() {
            e = new SqlSelect(e.getParserPosition(), null,
                SqlNodeList.of(SqlIdentifier.star(e.getParserPosition())), e,
                null, null, null, null, null, null, null, null);
        }
    |   e = OrderedQueryOrExpr(ExprContext.ACCEPT_QUERY)
    )
    <RPAREN> { return SqlStdOperatorTable.CURSOR.createCall(s.end(this), e); }
|
    <INPUT_TABLES> { s = span(); } <LPAREN>
    [
        e = Expression(ExprContext.ACCEPT_CURSOR) { list.add(e); }
        ( <COMMA> e = Expression(ExprContext.ACCEPT_CURSOR) { list.add(e); } )*
    ]
    <RPAREN> { return TalrotixSqlOperatorTable.INPUT_TABLES.createCall(s.end(this), list); }
}

/* ------------------------------------------------------------------------
 * Shared clauses
 * ------------------------------------------------------------------------ */

/** The words of an option name up to "=", joined by "_" in lower case
 * ("CHUNK SIZE" gives "chunk_size"); a quoted string gives its value. */
JAVACODE
String OptionKey() {
    Token t = getToken(1);
    if (t.kind == QUOTED_STRING) {
        getNextToken();
        return SqlParserUtil.parseString(t.image);
    }
    final StringBuilder b = new StringBuilder();
    while (t.kind != EOF && t.image.matches("[A-Za-z_][A-Za-z0-9_$]*")) {
        getNextToken();
        if (b.length() > 0) {
            b.append('_');
        }
        b.append(t.image.toLowerCase(Locale.ROOT));
        t = getToken(1);
    }
    if (b.length() == 0) {
        throw generateParseException();
    }
    return b.toString();
}

/** An option value: a literal or a (compound) name. */
SqlNode OptionValue() :
{
    final SqlNode e;
}
{
    (
        e = Literal()
    |
        e = CompoundIdentifier()
    )
    { return e; }
}

/** Parses "(key = value, ...)" into a flat key, value, key, value list. */
SqlNodeList OptionList() :
{
    final List<SqlNode> list = new ArrayList<SqlNode>();
    final Span s;
}
{
    <LPAREN> { s = span(); }
    OptionPair(list) ( <COMMA> OptionPair(list) )*
    <RPAREN>
    { return new SqlNodeList(list, s.end(this)); }
}

void OptionPair(List<SqlNode> list) :
{
    final String key;
    final SqlNode value;
}
{
    key = OptionKey() { list.add(new SqlIdentifier(key, getPos())); }
    <EQ> value = OptionValue() { list.add(value); }
}

/** The text of an option node: a literal's value, otherwise its SQL. */
JAVACODE
String NodeText(SqlNode node) {
    return node instanceof SqlLiteral ? ((SqlLiteral) node).toValue() : node.toString();
}

/** A flat option list as a mutable map with lower-case keys. */
JAVACODE
Map<String, String> OptionMap(SqlNodeList list) {
    final Map<String, String> map = new LinkedHashMap<String, String>();
    if (list != null) {
        for (int i = 0; i + 1 < list.size(); i += 2) {
            map.put(NodeText(list.get(i)).toLowerCase(Locale.ROOT), NodeText(list.get(i + 1)));
        }
    }
    return map;
}

SqlNodeList WithOptionsOpt() :
{
    SqlNodeList list = null;
}
{
    [ LOOKAHEAD(2) <WITH> <OPTIONS> list = OptionList() ]
    { return list; }
}

/** USING TABLE PROPERTIES (...) as a map; empty when absent. */
Map<String, String> TablePropertiesOpt() :
{
    SqlNodeList list = null;
}
{
    [ <USING> <TABLE> <PROPERTIES> list = OptionList() ]
    { return OptionMap(list); }
}

boolean IfNotExistsOpt() :
{
}
{
    LOOKAHEAD(3) <IF> <NOT> <EXISTS> { return true; }
|
    { return false; }
}

boolean IfExistsOpt() :
{
}
{
    LOOKAHEAD(2) <IF> <EXISTS> { return true; }
|
    { return false; }
}

String StringValue() :
{
    final SqlNode e;
}
{
    e = StringLiteral() { return SqlLiteral.unchain(e).getValueAs(String.class); }
}

List<String> StringValueList() :
{
    final List<String> list = new ArrayList<String>();
    String v;
}
{
    v = StringValue() { list.add(v); }
    ( LOOKAHEAD(2) <COMMA> v = StringValue() { list.add(v); } )*
    { return list; }
}

List<SqlNode> IdentifierList() :
{
    final List<SqlNode> list = new ArrayList<SqlNode>();
    SqlIdentifier id;
}
{
    id = CompoundIdentifier() { list.add(id); }
    ( <COMMA> id = CompoundIdentifier() { list.add(id); } )*
    { return list; }
}

/** A comma list of expressions in parentheses. */
SqlNodeList ParenthesizedExpressionList() :
{
    final List<SqlNode> list = new ArrayList<SqlNode>();
    final Span s;
}
{
    <LPAREN> { s = span(); } AddExpressions(list, ExprContext.ACCEPT_SUB_QUERY) <RPAREN>
    { return new SqlNodeList(list, s.end(this)); }
}

/** A number of seconds, minutes, hours or days, in seconds. */
long DurationSeconds() :
{
    final SqlLiteral n;
    long unit;
}
{
    n = UnsignedNumericLiteral()
    (
        ( <SECOND> | <SECONDS> ) { unit = 1; }
    |   ( <MINUTE> | <MINUTES> ) { unit = 60; }
    |   ( <HOUR> | <HOURS> ) { unit = 3600; }
    |   ( <DAY> | <DAYS> ) { unit = 86400; }
    )
    { return n.getValueAs(BigDecimal.class).multiply(BigDecimal.valueOf(unit)).longValue(); }
}

/** EVERY n unit [STARTING AT 'ts'] [STOP AFTER (n unit | 'ts')], into a periodic RefreshOptions. */
void Schedule(RefreshOptions r) :
{
}
{
    <EVERY> r.durationSeconds = DurationSeconds() { r.refresh_duration = true; }
    [ <STARTING> <AT> r.timestampLiteral = StringLiteral() ]
    [
        <STOP> <AFTER>
        ( r.expSeconds = DurationSeconds() | r.expTimestampLiteral = StringLiteral() )
    ]
}

/** REFRESH (OFF | ON CHANGE | ON QUERY | EVERY ...). */
RefreshOptions RefreshClause() :
{
    final RefreshOptions r = new RefreshOptions();
}
{
    ( <REFRESH> | <UPDATE> )
    (
        <OFF>
    |   <ON> ( <CHANGE> { r.refresh_change = true; } | <QUERY> { r.refresh_query = true; } )
    |   Schedule(r)
    )
    { return r; }
}

/** PARTITION BY type (keys) [partitions] [AUTOMATIC]; see SqlPartitionInfo.unparse. */
SqlPartitionInfo PartitionClause() :
{
    final SqlPartitionInfo.PartitionType type;
    final SqlNodeList keys;
    final List<SqlRangePartitionItem> ranges = new ArrayList<SqlRangePartitionItem>();
    final List<SqlListPartitionItem> lists = new ArrayList<SqlListPartitionItem>();
    SqlNodeList start = null;
    SqlNodeList interval = null;
    SqlNode count = null;
    SqlNode percentFull = null;
    boolean automatic = false;
}
{
    <PARTITION> <BY>
    (
        <RANGE> { type = SqlPartitionInfo.PartitionType.RANGE; }
    |   <INTERVAL> { type = SqlPartitionInfo.PartitionType.INTERVAL; }
    |   <HASH> { type = SqlPartitionInfo.PartitionType.HASH; }
    |   <LIST> { type = SqlPartitionInfo.PartitionType.LIST; }
    |   <SERIES> { type = SqlPartitionInfo.PartitionType.SERIES; }
    )
    keys = ParenthesizedExpressionList()
    [
        <PARTITIONS>
        (
            count = UnsignedNumericLiteral()
        |   <STARTING> start = ParenthesizedExpressionList()
            <INTERVAL> interval = ParenthesizedExpressionList()
        |   <LPAREN> PartitionItem(keys, ranges, lists)
            ( <COMMA> PartitionItem(keys, ranges, lists) )* <RPAREN>
        )
    ]
    [ <PERCENT_FULL> percentFull = UnsignedNumericLiteral() ]
    [ <AUTOMATIC> { automatic = true; } ]
    {
        return new SqlPartitionInfo(type, keys, ranges, start, interval, lists, count,
            percentFull, automatic);
    }
}

/** name MIN (...) MAX (...) of a range partition, or name VALUES (...) of a list partition. */
void PartitionItem(SqlNodeList keys, List<SqlRangePartitionItem> ranges,
    List<SqlListPartitionItem> lists) :
{
    final SqlIdentifier name;
    final SqlNodeList min;
    final SqlNodeList max;
    final List<SqlNodeList> values = new ArrayList<SqlNodeList>();
    SqlNodeList tuple;
}
{
    name = SimpleIdentifier()
    (
        <VALUES>
        (
            LOOKAHEAD(2)
            <LPAREN> tuple = ParenthesizedExpressionList() { values.add(tuple); }
            ( <COMMA> tuple = ParenthesizedExpressionList() { values.add(tuple); } )*
            <RPAREN>
        |   tuple = ParenthesizedExpressionList() { values.add(tuple); }
        )
        { lists.add(new SqlListPartitionItem(name, values, keys.size() > 1)); }
    |
        <MIN> min = ParenthesizedExpressionList()
        <MAX> max = ParenthesizedExpressionList()
        { ranges.add(new SqlRangePartitionItem(name, min, max)); }
    )
}

/** TIER STRATEGY ( ( strategy, ... ), ... ); see SqlTieredStrategy.toString. */
List<List<SqlTieredStrategy>> TierStrategyClause() :
{
    final List<List<SqlTieredStrategy>> groups = new ArrayList<List<SqlTieredStrategy>>();
}
{
    <TIER> <STRATEGY> <LPAREN>
    TierStrategyGroup(groups) ( <COMMA> TierStrategyGroup(groups) )*
    <RPAREN>
    { return groups; }
}

void TierStrategyGroup(List<List<SqlTieredStrategy>> groups) :
{
    final List<SqlTieredStrategy> group = new ArrayList<SqlTieredStrategy>();
}
{
    <LPAREN> TierStrategy(group) ( <COMMA> TierStrategy(group) )* <RPAREN>
    { groups.add(group); }
}

void TierStrategy(List<SqlTieredStrategy> group) :
{
    List<SqlNode> columns = null;
    final List<Pair> priorities = new ArrayList<Pair>();
    SqlNode tier;
    SqlNode priority;
    SqlNode predicate = null;
}
{
    [
        <COLUMNS> { columns = new ArrayList<SqlNode>(); }
        tier = SimpleIdentifier() { columns.add(tier); }
        ( LOOKAHEAD(2) <COMMA> tier = SimpleIdentifier() { columns.add(tier); } )*
    ]
    <LPAREN>
    tier = SimpleIdentifier() { priority = null; }
    [ priority = UnsignedNumericLiteral() ] { priorities.add(Pair.of(tier, priority)); }
    (
        <COMMA> tier = SimpleIdentifier() { priority = null; }
        [ priority = UnsignedNumericLiteral() ] { priorities.add(Pair.of(tier, priority)); }
    )*
    <RPAREN>
    [ <WHERE> predicate = Expression(ExprContext.ACCEPT_SUB_QUERY) ]
    { group.add(new SqlTieredStrategy(columns, priorities, predicate)); }
}

/** [CHUNK SKIP | GEOSPATIAL | CAGRA | HNSW | TEXT] INDEX (columns) [WITH OPTIONS (...)]. */
SqlIndex IndexClause() :
{
    final Span s;
    String type = "";
    final SqlNodeList columns;
    final SqlNodeList opts;
}
{
    { s = span(); }
    [ type = IndexType() ]
    <INDEX> columns = ParenthesizedSimpleIdentifierList()
    opts = WithOptionsOpt()
    { return SqlIndex.Index(s.end(this), columns, type, OptionMap(opts)); }
}

String IndexType() :
{
}
{
    <CHUNK> <SKIP_> { return "chunk_skip"; }
|   <GEOSPATIAL> { return "geospatial"; }
|   <CAGRA> { return "cagra"; }
|   <HNSW> { return "hnsw"; }
|   <TEXT> { return "text"; }
}

/* ------------------------------------------------------------------------
 * Columns and constraints
 * ------------------------------------------------------------------------ */

/** A type name as written in DDL, upper case (TIMESTAMP WITH LOCAL TIME ZONE gives
 * TIMESTAMP_WITH_LOCAL_TIME_ZONE). */
String DdlTypeName() :
{
    final SqlIdentifier id;
    String name;
}
{
    (
        id = SimpleIdentifier() { name = id.getSimple().toUpperCase(Locale.ROOT); }
    |
        (
            <INTEGER> | <INT> | <BIGINT> | <SMALLINT> | <TINYINT> | <BOOLEAN> | <REAL>
        |   <FLOAT> | <DOUBLE> | <DECIMAL> | <DEC> | <NUMERIC> | <CHAR> | <CHARACTER>
        |   <VARCHAR> | <DATE> | <BINARY> | <VARBINARY> | <DATETIME> | <UUID>
        )
        { name = token.image.toUpperCase(Locale.ROOT); }
        [ <PRECISION> ]
    |
        ( <TIME> | <TIMESTAMP> ) { name = token.image.toUpperCase(Locale.ROOT); }
        [ <WITH> <LOCAL> <TIME> <ZONE> { name += "_WITH_LOCAL_TIME_ZONE"; } ]
    )
    { return name; }
}

/** A length or precision, or a column property such as dict or shard_key. */
void ColumnAttribute(List<SqlNode> attributes) :
{
    final SqlLiteral n;
    final SqlIdentifier id;
}
{
    n = UnsignedNumericLiteral() {
        attributes.add(new SqlColumnAttributeNode(getPos(), n.intValue(true)));
    }
|
    id = SimpleIdentifier() {
        attributes.add(
            new SqlColumnAttributeNode(getPos(), id.getSimple().toLowerCase(Locale.ROOT)));
    }
}

/** A column definition: name type[(lengths and properties)] [ARRAY | [n]...] and constraints. */
SqlColumnDefNode ColumnDefinition() :
{
    final SqlIdentifier name;
    final Span s;
    final String type;
    final List<SqlNode> attributes = new ArrayList<SqlNode>();
    final List<Integer> dims = new ArrayList<Integer>();
    final List<Integer> lengths = new ArrayList<Integer>();
    boolean isArray = false;
    boolean notNull = false;
    boolean key = false;
    int dim;
    SqlNode defaultValue = null;
    SqlNode comment = null;
    SqlLiteral n;
    SqlKeyConstraint fk = null;
    SqlNodeList refColumns;
    SqlIdentifier refTable;
    SqlIdentifier alias;
}
{
    name = SimpleIdentifier() { s = span(); }
    type = DdlTypeName()
    [ <LPAREN> ColumnAttribute(attributes) ( <COMMA> ColumnAttribute(attributes) )* <RPAREN> ]
    [
        <ARRAY> { isArray = true; }
    |
        (
            <LBRACKET> { isArray = true; dim = -1; }
            [ n = UnsignedNumericLiteral() { dim = n.intValue(true); } ]
            <RBRACKET> { dims.add(dim); }
        )+
    ]
    (
        <NOT> <NULL> { notNull = true; }
    |   <NULL>
    |   <PRIMARY> <KEY> { key = true; attributes.add(new SqlColumnAttributeNode(getPos(), "primary_key")); }
    |   <SOFT> <PRIMARY> <KEY> {
            key = true;
            attributes.add(new SqlColumnAttributeNode(getPos(), "soft_primary_key"));
        }
    |   <SHARD> <KEY> { attributes.add(new SqlColumnAttributeNode(getPos(), "shard_key")); }
    |   <DEFAULT_> defaultValue = Expression(ExprContext.ACCEPT_SUB_QUERY)
    |   <COMMENT> comment = StringLiteral()
    |   <REFERENCES> refTable = CompoundIdentifier()
        refColumns = ParenthesizedSimpleIdentifierList() { alias = null; }
        [ <AS> alias = SimpleIdentifier() ]
        {
            fk = SqlKeyConstraint.foreign_key(s.end(this),
                new SqlNodeList(ImmutableList.of(name), name.getParserPosition()), refTable,
                refColumns, alias);
        }
    )*
    {
        boolean nullable = false;
        for (SqlNode a : attributes) {
            if ("nullable".equals(((SqlColumnAttributeNode) a).AttributeString)) {
                nullable = true;
            }
        }
        // SQL columns are nullable unless NOT NULL or a primary key says otherwise.
        if (!nullable && !notNull && !key) {
            attributes.add(new SqlColumnAttributeNode(s.pos(), "nullable"));
        }
        for (SqlNode a : attributes) {
            if (((SqlColumnAttributeNode) a).AttributeString == null) {
                lengths.add(((SqlColumnAttributeNode) a).Length);
            }
        }
        final SqlDataTypeNode dataType = new SqlDataTypeNode(s.pos(), new SqlIdentifier(type, s.pos()),
            isArray, dims, lengths.size() > 0 ? lengths.get(0) : null,
            lengths.size() > 1 ? lengths.get(1) : null, defaultValue,
            new SqlNodeList(attributes, s.pos()), comment);
        final SqlColumnDefNode column = new SqlColumnDefNode(s.end(this), name, dataType);
        column.setForeignKeyConstraint(fk);
        return column;
    }
}

/** PRIMARY KEY, SOFT PRIMARY KEY, SHARD KEY or FOREIGN KEY ... REFERENCES ... */
SqlKeyConstraint TableConstraint() :
{
    final Span s;
    final SqlNodeList columns;
    final SqlIdentifier refTable;
    final SqlNodeList refColumns;
    SqlIdentifier alias = null;
}
{
    { s = span(); }
    (
        <PRIMARY> <KEY> columns = ParenthesizedSimpleIdentifierList() {
            return SqlKeyConstraint.primary(s.end(this), columns, false);
        }
    |   <SOFT> <PRIMARY> <KEY> columns = ParenthesizedSimpleIdentifierList() {
            return SqlKeyConstraint.primary(s.end(this), columns, true);
        }
    |   <SHARD> <KEY> columns = ParenthesizedSimpleIdentifierList() {
            return SqlKeyConstraint.shard_key(s.end(this), columns);
        }
    |   <FOREIGN> <KEY> columns = ParenthesizedSimpleIdentifierList()
        <REFERENCES> refTable = CompoundIdentifier()
        refColumns = ParenthesizedSimpleIdentifierList()
        [ <AS> alias = SimpleIdentifier() ]
        {
            return SqlKeyConstraint.foreign_key(s.end(this), columns, refTable, refColumns, alias);
        }
    )
}

void TableElement(List<SqlNode> columns, List<SqlNode> constraints) :
{
    SqlNode e;
}
{
    (
        LOOKAHEAD(2) e = TableConstraint() { constraints.add(e); }
    |   e = ColumnDefinition() { columns.add(e); }
    )
}

/* ------------------------------------------------------------------------
 * CREATE
 * ------------------------------------------------------------------------ */

/** CREATE [OR REPLACE] ...: every CREATE statement of the project. */
SqlNode TalrotixCreate() :
{
    final Span s;
    boolean replace = false;
    final boolean[] tableOptions = new boolean[5];
    final SqlNode create;
}
{
    <CREATE> { s = span(); }
    [ <OR> <REPLACE> { replace = true; } ]
    (
        LOOKAHEAD(3) create = CreateDataSource(s, replace)
    |   LOOKAHEAD(2) create = CreateCatalog(s, replace)
    |
        (
            <REPLICATED> { tableOptions[0] = true; }
        |   <TEMP> { tableOptions[1] = true; }
        |   <VRAM> { tableOptions[2] = true; }
        )*
        (
            LOOKAHEAD(2) create = CreateTable(s, replace, tableOptions)
        |   create = CreateView(s, replace, tableOptions)
        )
    |   create = CreateSchema(s, replace)
    |   create = CreateProcedure(s, replace)
    |   create = CreateOrAlterUser(s, false)
    |   create = CreateOrAlterRole(s, false)
    |   create = CreateOrAlterResourceGroup(s, false)
    |   create = CreateCredential(s, replace)
    |   create = CreateContainerRegistry(s, replace)
    |   create = CreateDirectory(s, replace)
    |   create = CreateDatabase(s, replace)
    |   create = CreateFunction(s, replace)
    |   create = CreateGraph(s, replace)
    |   create = CreateContext(s, replace)
    |   create = CreateStream(s, replace)
    |   create = CreateBackup(s, replace)
    )
    { return create; }
}

/** [LOGICAL | MATERIALIZED] [EXTERNAL] TABLE [IF NOT EXISTS] name ... */
SqlNode CreateTable(Span s, boolean replace, boolean[] tableOptions) :
{
    final boolean ifNotExists;
    final SqlIdentifier name;
    SqlIdentifier like = null;
    final List<SqlNode> columns = new ArrayList<SqlNode>();
    final List<SqlNode> constraints = new ArrayList<SqlNode>();
    final List<SqlNode> indexes = new ArrayList<SqlNode>();
    List<String> paths = new ArrayList<String>();
    SqlNodeList externalOptions = null;
    Map<String, String> properties;
    List<List<SqlTieredStrategy>> tiers = null;
    SqlPartitionInfo partition = null;
    SqlNode query = null;
    SqlNode e;
    final Map<String, String> external = new LinkedHashMap<String, String>();
    String format;
    String value;
}
{
    [
        <LOGICAL> <EXTERNAL> { tableOptions[4] = true; }
    |   <MATERIALIZED> <EXTERNAL> { tableOptions[3] = true; tableOptions[4] = true; }
    |   <EXTERNAL> { tableOptions[3] = true; tableOptions[4] = true; }
    ]
    <TABLE> ifNotExists = IfNotExistsOpt()
    name = CompoundIdentifier()
    [
        <LPAREN> TableElement(columns, constraints)
        ( <COMMA> TableElement(columns, constraints) )* <RPAREN>
    ]
    [
        <AS> query = OrderedQueryOrExpr(ExprContext.ACCEPT_QUERY)
    |   <LIKE> like = CompoundIdentifier()
    |   <FILE> <PATHS> paths = StringValueList()
        [ <FORMAT> format = FileFormat() { external.put("file_type", format); } ]
    |   <REMOTE> <QUERY> value = StringValue() { external.put("remote_query", value); }
    |   <CATALOG> <PATH> value = StringValue() { external.put("datalake_path", value); }
    ]
    externalOptions = WithOptionsOpt()
    [ partition = PartitionClause() ]
    [ tiers = TierStrategyClause() ]
    ( e = IndexClause() { indexes.add(e); } )*
    properties = TablePropertiesOpt()
    {
        external.putAll(OptionMap(externalOptions));
        return new SqlCreateTable(s.end(this), name, like, ifNotExists, replace, tableOptions,
            new SqlNodeList(columns, s.pos()), new SqlNodeList(constraints, s.pos()), paths,
            properties, external, tiers, partition, new SqlNodeList(indexes, s.pos()), query);
    }
}

/** A file format such as CSV, PARQUET or DELIMITED TEXT, lower case and joined by "_". */
String FileFormat() :
{
    final SqlIdentifier id;
}
{
    LOOKAHEAD(2) <DELIMITED> <TEXT> { return "delimited_text"; }
|   id = SimpleIdentifier() { return id.getSimple().toLowerCase(Locale.ROOT); }
}

/** [LOGICAL | MATERIALIZED] VIEW [IF NOT EXISTS] name [REFRESH ...] AS query ... */
SqlNode CreateView(Span s, boolean replace, boolean[] tableOptions) :
{
    final boolean ifNotExists;
    final SqlIdentifier name;
    RefreshOptions refresh = null;
    final SqlNode query;
    SqlPartitionInfo partition = null;
    List<List<SqlTieredStrategy>> tiers = null;
    final Map<String, String> properties;
    final SqlNodeList opts;
}
{
    [ <LOGICAL> | <MATERIALIZED> { tableOptions[3] = true; } ]
    <VIEW> ifNotExists = IfNotExistsOpt()
    name = CompoundIdentifier()
    [ refresh = RefreshClause() ]
    <AS> query = OrderedQueryOrExpr(ExprContext.ACCEPT_QUERY)
    [ partition = PartitionClause() ]
    [ tiers = TierStrategyClause() ]
    properties = TablePropertiesOpt()
    opts = WithOptionsOpt()
    {
        return new SqlCreateView(s.end(this), replace, tableOptions, ifNotExists, name, query,
            refresh, tiers, properties, OptionMap(opts), partition);
    }
}

SqlNode CreateSchema(Span s, boolean replace) :
{
    final boolean ifNotExists;
    final SqlIdentifier name;
}
{
    <SCHEMA> ifNotExists = IfNotExistsOpt() name = CompoundIdentifier()
    { return new SqlCreateSchema(s.end(this), name, ifNotExists); }
}

/* ------------------------------------------------------------------------
 * DROP
 * ------------------------------------------------------------------------ */

boolean CascadeOpt() :
{
}
{
    <CASCADE> { return true; }
|   <RESTRICT> { return false; }
|   { return false; }
}

/** DATA SOURCE or DATASOURCE gives false, DATA SINK or DATASINK true. */
boolean DataSourceOrSink() :
{
}
{
    <DATA> ( <SOURCE> { return false; } | <SINK> { return true; } )
|   <DATASOURCE> { return false; }
|   <DATASINK> { return true; }
}

/** A name, or "*" for all. */
SqlIdentifier NameOrStar() :
{
    final SqlIdentifier id;
}
{
    <STAR> { return SqlIdentifier.star(getPos()); }
|   id = CompoundIdentifier() { return id; }
}

/** DROP statements whose nodes are SqlDrop (see dropStatementParserMethods). */
SqlDrop SqlDropTalrotix(Span s, boolean replace) :
{
    final boolean ifExists;
    final boolean cascade;
    final List<SqlNode> names;
    final SqlIdentifier name;
    SqlIdentifier other = null;
    boolean materialized = false;
    final SqlNodeList opts;
    final object_info_kind kind;
}
{
    <TABLE> ifExists = IfExistsOpt() names = IdentifierList() cascade = CascadeOpt() {
        return new SqlDropTable(s.end(this), SqlLiteral.createBoolean(ifExists, s.pos()), names,
            cascade);
    }
|   [ <MATERIALIZED> { materialized = true; } | <LOGICAL> ]
    <VIEW> ifExists = IfExistsOpt() names = IdentifierList() cascade = CascadeOpt() {
        return new SqlDropView(s.end(this), materialized, ifExists, names, cascade);
    }
|   <SCHEMA> ifExists = IfExistsOpt() name = CompoundIdentifier() cascade = CascadeOpt() {
        return new SqlDropSchema(s.end(this), name, ifExists, cascade);
    }
|   <PROCEDURE> ifExists = IfExistsOpt() name = CompoundIdentifier() {
        return new SqlDropProcedure(s.end(this), name, SqlLiteral.createBoolean(ifExists, s.pos()));
    }
|   <RESOURCE_> <GROUP> name = CompoundIdentifier() {
        return new SqlDropResourceGroup(s.end(this), name);
    }
|   <ROLE> name = CompoundIdentifier() { return new SqlDropRole(s.end(this), name); }
|   <USER> name = CompoundIdentifier() { return new SqlDropUser(s.end(this), name); }
|   <STATISTICS> <ON> name = CompoundIdentifier() <LPAREN> other = CompoundIdentifier() <RPAREN> {
        return new SqlDropStatistics(s.end(this), name, other);
    }
|   ( <STREAM> | <MONITOR> ) name = CompoundIdentifier() {
        return new SqlDropTableMonitor(s.end(this), name);
    }
|   <BACKUP> name = NameOrStar()
    [ <FROM> ] DataSourceOrSink() other = CompoundIdentifier()
    opts = WithOptionsOpt() {
        return new org.apache.calcite.sql.ddl.drop.SqlDropBackup(s.end(this), name, other, opts);
    }
|   <GRAPH> name = CompoundIdentifier() opts = WithOptionsOpt() {
        return new org.apache.calcite.sql.ddl.drop.SqlDropGraph(s.end(this), name, opts);
    }
|   kind = DropObjectKind() name = CompoundIdentifier() {
        return new SqlDropObject(s.end(this), name, kind);
    }
}

/** The kinds of object that DROP OBJECT removes. */
object_info_kind DropObjectKind() :
{
    final boolean sink;
}
{
    <CONTEXT> { return object_info_kind.context; }
|   <CREDENTIAL> { return object_info_kind.credential; }
|   LOOKAHEAD(2) <FUNCTION> <ENVIRONMENT> { return object_info_kind.function_environment; }
|   <FUNCTION> { return object_info_kind.user_defined_function; }
|   <MODEL> { return object_info_kind.model; }
|   <CONTAINER> <REGISTRY> { return object_info_kind.container_registry; }
|   <CATALOG> { return object_info_kind.catalog; }
|   <DATABASE> { return object_info_kind.database; }
|   <SECRET_KEY> { return object_info_kind.secret_key; }
|   sink = DataSourceOrSink() {
        return sink ? object_info_kind.datasink : object_info_kind.datasource;
    }
}

/** DROP DIRECTORY (one path) and DROP FILES, whose node is not a SqlDrop. */
SqlNode TalrotixDropFiles() :
{
    final Span s;
    final boolean ifExists;
    final boolean directory;
    final List<String> paths;
    final String path;
    final SqlNodeList opts;
}
{
    <DROP> { s = span(); }
    (
        <DIRECTORY> ifExists = IfExistsOpt() path = StringValue()
        { directory = true; paths = ImmutableList.of(path); }
    |   <FILES> ifExists = IfExistsOpt() paths = StringValueList() { directory = false; }
    )
    opts = WithOptionsOpt()
    {
        return new org.apache.calcite.sql.ddl.drop.SqlDropKiFsObjects(s.end(this), ifExists,
            directory, paths, opts);
    }
}

/* ------------------------------------------------------------------------
 * ALTER
 * ------------------------------------------------------------------------ */

/** The column_type and column_properties options of an added or changed column. */
JAVACODE
void ColumnTypeOptions(SqlColumnDefNode column, Map<String, String> opts) {
    final List<List<String>> typeList = new ArrayList<List<String>>();
    PlannerUtils.getTypeDefinition(new SqlNodeList(ImmutableList.of(column), SqlParserPos.ZERO),
        new ArrayList<String>(), new ArrayList<String>(), false,
        new HashMap<String, List<String>>(), new HashMap<String, Object>(),
        new ArrayList<String>(), typeList);
    opts.put("column_type", typeList.get(0).get(1));
    opts.put("column_properties", String.join(",", typeList.get(0).subList(2, typeList.get(0).size())));
}

/** Every ALTER statement of the project. */
SqlNode TalrotixAlter() :
{
    final Span s;
    final SqlNode alter;
}
{
    <ALTER> { s = span(); }
    (
        alter = AlterTable(s)
    |   alter = AlterSchema(s)
    |   alter = AlterSystem(s)
    |   alter = CreateOrAlterUser(s, true)
    |   alter = CreateOrAlterRole(s, true)
    |   alter = CreateOrAlterResourceGroup(s, true)
    |   alter = AlterCredential(s)
    |   alter = AlterDataSource(s)
    |   alter = AlterDirectory(s)
    |   alter = AlterFunctionEnv(s)
    |   alter = AlterModel(s)
    |   alter = AlterGraph(s)
    |   alter = AlterContext(s)
    |   alter = AlterStream(s)
    |   alter = AlterBackup(s)
    |   alter = AlterTier(s)
    |   alter = AlterProcedure(s)
    )
    { return alter; }
}

/** ALTER TABLE, or ALTER [MATERIALIZED] VIEW, name action [, action]... */
SqlNode AlterTable(Span s) :
{
    final SqlIdentifier name;
    final List<AlterTableRequest> requests = new ArrayList<AlterTableRequest>();
    final List<SqlKeyConstraint> fks = new ArrayList<SqlKeyConstraint>();
    final List<List<List<SqlTieredStrategy>>> tiers = new ArrayList<List<List<SqlTieredStrategy>>>();
}
{
    ( <TABLE> | [ <MATERIALIZED> ] <VIEW> )
    name = CompoundIdentifier()
    AlterTableAction(requests, fks, tiers)
    ( <COMMA> AlterTableAction(requests, fks, tiers) )*
    { return new SqlAlterTable(s.end(this), name, requests, fks, tiers); }
}

void AlterTableAction(List<AlterTableRequest> requests, List<SqlKeyConstraint> fks,
    List<List<List<SqlTieredStrategy>>> tiers) :
{
    final Map<String, String> opts = new LinkedHashMap<String, String>();
    String action;
    String value = "";
    SqlIdentifier id;
    SqlIdentifier id2;
    SqlColumnDefNode column;
    SqlKeyConstraint fk = null;
    List<List<SqlTieredStrategy>> ts = null;
    SqlIndex index;
    SqlNode e;
    RefreshOptions r;
}
{
    (
        <RENAME>
        (
            <TO> id = CompoundIdentifier() { action = "rename_table"; value = id.toString(); }
        |   [ <COLUMN> ] id = SimpleIdentifier() <TO> id2 = SimpleIdentifier() {
                action = "change_column";
                value = id.getSimple();
                opts.put("new_column_name", id2.getSimple());
            }
        )
    |   <MOVE> <TO> [ LOOKAHEAD(2) <SCHEMA> ] id = SimpleIdentifier() {
            action = "move_to_schema";
            value = id.getSimple();
        }
    |   LOOKAHEAD(2) <SET> <SCHEMA> id = SimpleIdentifier() {
            action = "move_to_schema";
            value = id.getSimple();
        }
    |   <ADD>
        (
            LOOKAHEAD(3) index = IndexClause() {
                action = "create_index";
                value = String.join(",", PlannerUtils.getStringList(index.getOperandList()));
                opts.putAll(index.getOptions());
                if (!index.getIndexType().isEmpty()) {
                    opts.put("index_type", index.getIndexType());
                }
            }
        |   LOOKAHEAD(2) fk = TableConstraint() {
                action = "create_foreign_key";
                value = fk.toString();
            }
        |   [ <COLUMN> ] column = ColumnDefinition() {
                action = "add_column";
                value = column.columnDef.getColumnDefName();
                ColumnTypeOptions(column, opts);
            }
        )
    |   <DROP>
        (
            LOOKAHEAD(3) index = IndexClause() {
                action = "delete_index";
                value = String.join(",", PlannerUtils.getStringList(index.getOperandList()));
                if (!index.getIndexType().isEmpty()) {
                    opts.put("index_type", index.getIndexType());
                }
            }
        |   LOOKAHEAD(2) fk = TableConstraint() {
                action = "delete_foreign_key";
                value = fk.toString();
            }
        |   <FOREIGN> <KEY> id = SimpleIdentifier() {
                action = "delete_foreign_key";
                value = id.getSimple();
            }
        |   [ <COLUMN> ] id = SimpleIdentifier() { action = "delete_column"; value = id.getSimple(); }
        )
    |   ( <ALTER> | <MODIFY> ) [ <COLUMN> ]
        (
            LOOKAHEAD(2) id = SimpleIdentifier() { action = "change_column"; value = id.getSimple(); }
            (
                LOOKAHEAD(2) <SET> <NOT> <NULL> { opts.put("_nullable_change", "set_not_null"); }
            |   <DROP> <NOT> <NULL> { opts.put("_nullable_change", "drop_not_null"); }
            |   <SET> <COMPRESSION> [ <EQ> ] e = OptionValue() {
                    action = "set_column_compression";
                    opts.put("compression_codec", NodeText(e));
                }
            )
        |   column = ColumnDefinition() {
                action = "change_column";
                value = column.columnDef.getColumnDefName();
                ColumnTypeOptions(column, opts);
            }
        )
    |   <SET>
        (
            <TTL> [ <EQ> ] e = NumericLiteral() { action = "ttl"; value = NodeText(e); }
        |   ts = TierStrategyClause() { action = "set_strategy_definition"; }
        |   r = RefreshClause() { action = "set_refresh_options"; opts.putAll(r.getOptions(true)); }
        |   <ACCESS> <MODE> [ <EQ> ] e = OptionValue() {
                action = "set_global_access_mode";
                value = NodeText(e).toLowerCase(Locale.ROOT);
            }
        |   <PROTECTED> [ <EQ> ] e = OptionValue() {
                action = "protected";
                value = NodeText(e).toLowerCase(Locale.ROOT);
            }
        |   <WAL> e = OptionList() { action = "alter_wal"; opts.putAll(OptionMap((SqlNodeList) e)); }
        )
    |   (
            <PAUSE> { action = "pause_datasource_subscription"; }
        |   <RESUME> { action = "resume_datasource_subscription"; }
        |   <CANCEL> { action = "cancel_datasource_subscription"; }
        )
        <SUBSCRIPTION> id = CompoundIdentifier() { value = id.toString(); }
    )
    {
        requests.add(new AlterTableRequest("", action, value, opts));
        fks.add(fk);
        tiers.add(ts);
    }
}

/** ALTER SCHEMA name RENAME TO new_name. */
SqlNode AlterSchema(Span s) :
{
    final SqlIdentifier name;
    final SqlIdentifier newName;
}
{
    <SCHEMA> name = CompoundIdentifier() <RENAME> <TO> newName = CompoundIdentifier()
    { return new SqlAlterSchema(s.end(this), "rename_schema", name, newName); }
}

/** ALTER SYSTEM|SESSION SET PROPERTIES (...), or SET [SQL | CORE] logger = level, ...; other
 * SET and RESET forms stay Calcite's SqlSetOption. */
SqlNode AlterSystem(Span s) :
{
    final String scope;
    final Map<SqlIdentifier, SqlNode> keyValues = new LinkedHashMap<SqlIdentifier, SqlNode>();
    final Map<String, String> sysProps = new LinkedHashMap<String, String>();
    SqlAlterSetOptions.Component component = SqlAlterSetOptions.Component.CORE;
    SqlNodeList ranks = new SqlNodeList(SqlParserPos.ZERO);
    SqlNodeList list;
    final SqlNodeList opts;
    final SqlNode option;
}
{
    scope = Scope()
    (
        LOOKAHEAD(3) <SET> <PROPERTIES> list = OptionList() {
            for (int i = 0; i + 1 < list.size(); i += 2) {
                keyValues.put((SqlIdentifier) list.get(i), list.get(i + 1));
            }
            sysProps.putAll(OptionMap(list));
        }
    |
        LOOKAHEAD(<SET> [ <SQL> | <CORE> ] CompoundIdentifier() <EQ> SimpleIdentifier())
        <SET>
        (
            <SQL> { component = SqlAlterSetOptions.Component.SQL; } LoggerLevel(keyValues)
        |   LOOKAHEAD(<CORE> SimpleIdentifier()) <CORE> LoggerLevel(keyValues)
        |   LoggerLevel(keyValues)
        )
        ( <COMMA> LoggerLevel(keyValues) )*
        [ <FOR> <RANK> ranks = ParenthesizedExpressionList() ]
    |
        option = SqlSetOption(s, scope) { return option; }
    )
    opts = WithOptionsOpt()
    {
        return new SqlAlterSetOptions(s.end(this), scope, keyValues, sysProps, component, ranks,
            opts);
    }
}

void LoggerLevel(Map<SqlIdentifier, SqlNode> keyValues) :
{
    final SqlIdentifier logger;
    final SqlIdentifier level;
}
{
    logger = CompoundIdentifier() <EQ> level = SimpleIdentifier()
    { keyValues.put(logger, level); }
}

/* ------------------------------------------------------------------------
 * SHOW and DESCRIBE
 * ------------------------------------------------------------------------ */

SqlNode TalrotixShow() :
{
    final Span s;
    final boolean describe;
    final SqlNode show;
}
{
    ( <SHOW> { describe = false; } | <DESCRIBE> { describe = true; } ) { s = span(); }
    show = ShowObject(s, describe)
    { return show; }
}

SqlNode ShowObject(Span s, boolean describe) :
{
    SqlIdentifier name = null;
    SqlNodeList opts = null;
    List<SqlNode> names = null;
    List<String> paths = new ArrayList<String>();
    String path;
    final boolean sink;
    boolean verbose = false;
    String runId = "";
    boolean table = false;
    boolean view = false;
    boolean schema = false;
    SqlShowRemoteObjects.ObjectKind remoteKind;
}
{
    LOOKAHEAD(2)
    (
        <DATABASES> { remoteKind = SqlShowRemoteObjects.ObjectKind.DATABASES; }
    |   <SCHEMAS> { remoteKind = SqlShowRemoteObjects.ObjectKind.SCHEMAS; }
    |   <TABLES> { remoteKind = SqlShowRemoteObjects.ObjectKind.TABLES; }
    )
    [ <IN> name = CompoundIdentifier() ]
    { return new SqlShowRemoteObjects(s.end(this), remoteKind, name); }
|
    LOOKAHEAD(2) <FUNCTION> <STATUS> [ <VERBOSE> { verbose = true; } ] [ <FOR> runId = StringValue() ]
    { return new SqlShowProcStatus(s.end(this), runId, verbose); }
|
    LOOKAHEAD(3)
    [ <CREATE> ]
    (
        <TABLE> { table = true; }
    |   [ <MATERIALIZED> | <LOGICAL> ] <VIEW> { view = true; }
    |   <SCHEMA> { schema = true; }
    )
    name = NameOrStar() opts = WithOptionsOpt()
    { return new SqlShowTable(s.end(this), name, table, view, schema, describe, opts); }
|
    LOOKAHEAD(3) [ <CREATE> ] <PROCEDURE> name = NameOrStar()
    { return new SqlShowProcedure(s.end(this), name); }
|
    LOOKAHEAD(2) <RESOURCE_> <GROUP> ( <ALL> | name = CompoundIdentifier() ) opts = WithOptionsOpt()
    { return new SqlShowResourceGroup(s.end(this), name, opts, describe); }
|
    LOOKAHEAD(2) <SECURITY> [ <FOR> names = IdentifierList() ]
    {
        return new SqlShowSecurity(s.end(this),
            names == null ? SqlIdentifier.star(s.pos()) : (SqlIdentifier) names.get(0), names);
    }
|
    LOOKAHEAD(2) <CREDENTIAL> name = NameOrStar()
    { return new SqlShowCredential(s.end(this), name, describe); }
|
    LOOKAHEAD(2) sink = DataSourceOrSink() name = NameOrStar()
    { return new SqlShowExternalDataSource(s.end(this), name, describe, sink); }
|
    LOOKAHEAD(2) <CONTAINER> <REGISTRY> name = NameOrStar()
    { return new SqlShowContainerRegistry(s.end(this), name, describe); }
|
    LOOKAHEAD(2) <BACKUP> name = NameOrStar() { SqlIdentifier source; }
    DataSourceOrSink() source = CompoundIdentifier() opts = WithOptionsOpt()
    { return new SqlShowBackup(s.end(this), name, source, describe, OptionMap(opts)); }
|
    LOOKAHEAD(2) <FUNCTION> <ENVIRONMENT> name = NameOrStar() opts = WithOptionsOpt()
    { return new SqlShowFunctionEnv(s.end(this), name, describe, OptionMap(opts)); }
|
    LOOKAHEAD(2) <FUNCTION> name = NameOrStar()
    { return new SqlShowFunction(s.end(this), name, describe); }
|
    LOOKAHEAD(2) <SYSTEM> <PROPERTIES> opts = WithOptionsOpt()
    { return new SqlShowSystemProperties(s.end(this), opts); }
|
    LOOKAHEAD(2) <WAL> <FOR>
    (
        <STAR> { names = null; }
    |   names = IdentifierList()
    )
    opts = WithOptionsOpt()
    {
        final List<SqlIdentifier> tables =
            names == null ? new ArrayList<SqlIdentifier>() : toIdentifiers(names);
        try {
            return new SqlShowWal(s.end(this), tables, names == null, describe, opts);
        } catch (org.apache.calcite.parser.ParseException ex) {
            throw SqlUtil.newContextException(s.pos(),
                org.apache.calcite.util.Static.RESOURCE.validatorUnknownFunction(ex.getMessage()));
        }
    }
|
    LOOKAHEAD(2) <FILE> ( <CACHES> | <CACHE> name = NameOrStar() )
    { return new SqlShowFileCache(s.end(this), name, describe); }
|
    LOOKAHEAD(2) <MODEL> name = NameOrStar()
    { return new SqlShowModel(s.end(this), name, describe); }
|
    LOOKAHEAD(2) <CONTEXT> name = NameOrStar()
    { return new SqlShowObject(s.end(this), name, object_info_kind.context, describe); }
|
    LOOKAHEAD(2) <GRAPH> name = NameOrStar() opts = WithOptionsOpt()
    { return new SqlShowGraph(s.end(this), name, describe, opts); }
|
    LOOKAHEAD(2) ( <MONITOR> | <STREAM> ) name = NameOrStar()
    { return new SqlShowTableMonitor(s.end(this), name, describe); }
|
    LOOKAHEAD(2) <DIRECTORIES> [ path = StringValue() { paths.add(path); } ] opts = WithOptionsOpt()
    { return new SqlShowKiFs(s.end(this), true, paths, OptionMap(opts)); }
|
    LOOKAHEAD(2) <FILES> paths = StringValueList() opts = WithOptionsOpt()
    { return new SqlShowKiFs(s.end(this), false, paths, OptionMap(opts)); }
|
    name = NameOrStar() opts = WithOptionsOpt()
    { return new SqlShowTable(s.end(this), name, false, false, false, describe, opts); }
}

/* ------------------------------------------------------------------------
 * Other table statements
 * ------------------------------------------------------------------------ */

/** TRUNCATE [TABLE] name [, name]... */
SqlNode TalrotixTruncate() :
{
    final Span s;
    final List<SqlNode> names;
}
{
    <TRUNCATE> { s = span(); } [ <TABLE> ] names = IdentifierList()
    { return new SqlTruncateTable(s.end(this), names); }
}

/** INSERT or UPSERT, with PostgreSQL's ON CONFLICT [(columns)] DO NOTHING | DO UPDATE SET ... */
SqlNode TalrotixInsert() :
{
    final SqlNode insert;
    final Span s;
    SqlNodeList conflict = null;
    boolean doNothing = false;
    final SqlNodeList columns = new SqlNodeList(SqlParserPos.ZERO);
    final SqlNodeList exprs = new SqlNodeList(SqlParserPos.ZERO);
    SqlNode where = null;
    SqlIdentifier id;
    SqlNode e;
}
{
    insert = SqlInsert()
    [
        <ON> { s = span(); } <CONFLICT>
        [ conflict = ParenthesizedSimpleIdentifierList() ]
        <DO>
        (
            <NOTHING> { doNothing = true; }
        |
            <UPDATE> <SET>
            id = CompoundIdentifier() <EQ> e = Expression(ExprContext.ACCEPT_SUB_QUERY) {
                columns.add(id);
                exprs.add(e);
            }
            (
                <COMMA> id = CompoundIdentifier() <EQ> e = Expression(ExprContext.ACCEPT_SUB_QUERY) {
                    columns.add(id);
                    exprs.add(e);
                }
            )*
            [ <WHERE> where = Expression(ExprContext.ACCEPT_SUB_QUERY) ]
        )
        {
            return new SqlPgInsert(s.end(this), (SqlInsert) insert, conflict, doNothing, columns,
                exprs, where);
        }
    ]
    { return insert; }
}

/** UPDATE t SET ... FROM from_clause [WHERE ...]; without FROM, Calcite's UPDATE. */
SqlNode TalrotixUpdate() :
{
    final Span s;
    final SqlNode node;
    final SqlNode from;
    SqlNode where = null;
}
{
    { s = span(); } node = SqlUpdate()
    [
        <FROM> from = FromClause() [ where = Where() ] {
            final SqlUpdate u = (SqlUpdate) node;
            return new org.apache.calcite.sql.SqlTalrotixUpdate(s.end(this), u.getTargetTable(),
                u.getTargetColumnList(), u.getSourceExpressionList(), where, null, u.getAlias(), from);
        }
    ]
    { return node; }
}

/** DELETE FROM t FROM from_clause [WHERE ...]; without the second FROM, Calcite's DELETE. */
SqlNode TalrotixDelete() :
{
    final Span s;
    final SqlNode node;
    final SqlNode from;
    SqlNode where = null;
}
{
    { s = span(); } node = SqlDelete()
    [
        <FROM> from = FromClause() [ where = Where() ] {
            final SqlDelete d = (SqlDelete) node;
            return new org.apache.calcite.sql.SqlTalrotixDelete(s.end(this), d.getTargetTable(), where, null,
                d.getAlias(), from);
        }
    ]
    { return node; }
}

/** PREPARE name AS statement. */
SqlNode TalrotixPrepare() :
{
    final Span s;
    final SqlIdentifier name;
    final SqlNode stmt;
}
{
    <PREPARE> { s = span(); } name = SimpleIdentifier() <AS> stmt = SqlStmt()
    { return new SqlPrepareStmt(s.end(this), name, stmt); }
}

/* ------------------------------------------------------------------------
 * Procedures and procedural statements
 * ------------------------------------------------------------------------ */

/** PROCEDURE name [(parameters)] [LANGUAGE lang] body [EXECUTE EVERY ...] [WITH OPTIONS (...)] */
SqlNode CreateProcedure(Span s, boolean replace) :
{
    final SqlIdentifier name;
    final List<SqlNode> params = new ArrayList<SqlNode>();
    String language = "SQL";
    final SqlNodeList body;
    final RefreshOptions schedule = new RefreshOptions();
    final SqlNodeList opts;
}
{
    <PROCEDURE> name = CompoundIdentifier()
    [
        <LPAREN>
        [ ProcedureParameter(params) ( <COMMA> ProcedureParameter(params) )* ]
        <RPAREN>
    ]
    [ <LANGUAGE> language = LanguageName() ]
    body = ProcedureBody()
    [ <EXECUTE> Schedule(schedule) ]
    opts = WithOptionsOpt()
    {
        return new SqlCreateProcedure(s.end(this), name, replace, body, schedule.durationSeconds,
            schedule.timestampLiteral, schedule.expSeconds, schedule.expTimestampLiteral,
            OptionMap(opts), params, language);
    }
}

String LanguageName() :
{
    final SqlIdentifier id;
}
{
    <SQL> { return "SQL"; }
|   id = SimpleIdentifier() { return id.getSimple().toUpperCase(Locale.ROOT); }
}

/** [IN | OUT | INOUT] name type [DEFAULT expr | := expr] */
void ProcedureParameter(List<SqlNode> params) :
{
    SqlDeclareVariable.ParamMode mode = SqlDeclareVariable.ParamMode.IN;
    final SqlIdentifier name;
    final Span s;
    final SqlDataTypeSpec type;
    SqlNode defaultValue = null;
}
{
    [
        <IN> { mode = SqlDeclareVariable.ParamMode.IN; }
    |   <OUT> { mode = SqlDeclareVariable.ParamMode.OUT; }
    |   <INOUT> { mode = SqlDeclareVariable.ParamMode.INOUT; }
    ]
    name = SimpleIdentifier() { s = span(); }
    type = DataType()
    [ defaultValue = VariableDefault() ]
    { params.add(new SqlDeclareVariable(s.end(this), name, type, defaultValue, mode)); }
}

SqlNode VariableDefault() :
{
    final SqlNode e;
}
{
    ( <DEFAULT_> | <COLON> <EQ> | <EQ> ) e = Expression(ExprContext.ACCEPT_SUB_QUERY)
    { return e; }
}

/** name type [NOT NULL] [DEFAULT | := | =] expr] */
void VariableDeclaration(List<SqlNode> declarations) :
{
    final SqlIdentifier name;
    final Span s;
    final SqlDataTypeSpec type;
    SqlNode defaultValue = null;
}
{
    name = SimpleIdentifier() { s = span(); }
    type = DataType()
    [ <NOT> <NULL> ]
    [ defaultValue = VariableDefault() ]
    { declarations.add(new SqlDeclareVariable(s.end(this), name, type, defaultValue)); }
}

/** [DECLARE declarations] BEGIN statements [EXCEPTION handlers] END, as the statement list of a
 * procedure: the statements themselves, or one block when there are declarations or handlers. */
SqlNodeList ProcedureBody() :
{
    final Span s;
    final SqlNode block;
}
{
    { s = span(); }
    block = ProceduralBlock()
    {
        final SqlProceduralBlock b = (SqlProceduralBlock) block;
        if (b.getDeclarations().isEmpty() && b.getExceptionHandlers().isEmpty()) {
            return new SqlNodeList(b.getStatements(), s.end(this));
        }
        return new SqlNodeList(ImmutableList.of(block), s.end(this));
    }
}

SqlNode ProceduralBlock() :
{
    final Span s;
    final List<SqlNode> declarations = new ArrayList<SqlNode>();
    final List<SqlNode> statements;
    final List<SqlNode> handlers = new ArrayList<SqlNode>();
}
{
    { s = span(); }
    [
        <DECLARE>
        ( VariableDeclaration(declarations) <SEMICOLON> )+
    ]
    <BEGIN>
    statements = ProceduralStatementList()
    [
        <EXCEPTION>
        ( ExceptionHandler(handlers) )+
    ]
    <END>
    { return new SqlProceduralBlock(s.end(this), declarations, statements, handlers); }
}

/** WHEN condition [OR condition]... THEN statements */
void ExceptionHandler(List<SqlNode> handlers) :
{
    final Span s;
    final List<String> conditions = new ArrayList<String>();
    SqlIdentifier id;
    final List<SqlNode> body;
}
{
    <WHEN> { s = span(); }
    id = SimpleIdentifier() { conditions.add(id.getSimple().toUpperCase(Locale.ROOT)); }
    ( <OR> id = SimpleIdentifier() { conditions.add(id.getSimple().toUpperCase(Locale.ROOT)); } )*
    <THEN> body = ProceduralStatementList()
    { handlers.add(new SqlExceptionHandler(s.end(this), conditions, body)); }
}

/** Statements separated by semicolons, up to END, ELSE, ELSIF, EXCEPTION or WHEN. */
List<SqlNode> ProceduralStatementList() :
{
    final List<SqlNode> list = new ArrayList<SqlNode>();
}
{
    [ LOOKAHEAD({ startsProceduralStatement() }) AddProceduralStatement(list) ]
    (
        <SEMICOLON>
        [ LOOKAHEAD({ startsProceduralStatement() }) AddProceduralStatement(list) ]
    )*
    { return list; }
}

/** Whether the next token can start a statement of a statement list. */
JAVACODE
boolean startsProceduralStatement() {
    final int kind = getToken(1).kind;
    return kind != END && kind != ELSE && kind != ELSIF && kind != ELSEIF
        && kind != EXCEPTION && kind != WHEN && kind != EOF && kind != SEMICOLON;
}

void AddProceduralStatement(List<SqlNode> list) :
{
    final SqlNode stmt;
}
{
    stmt = ProceduralStatement() { list.add(stmt); }
}

/** A statement of a procedure body: a procedural statement or any SQL statement. */
SqlNode ProceduralStatement() :
{
    final SqlNode stmt;
}
{
    (
        // The procedural keywords are non-reserved; here they start procedural statements.
        LOOKAHEAD(1) stmt = IfStatement()
    |   LOOKAHEAD(1) stmt = LoopStatement()
    |   LOOKAHEAD(1) stmt = WhileStatement()
    |   stmt = ForStatement()
    |   LOOKAHEAD(1) stmt = ExitStatement()
    |   LOOKAHEAD(1) stmt = RaiseStatement()
    |   stmt = GetDiagnostics()
    |   LOOKAHEAD(3) stmt = TalrotixCursor()
    |   LOOKAHEAD(1) stmt = ProceduralBlock()
    |   LOOKAHEAD({ getToken(1).kind == EXECUTE && getToken(2).kind != PROCEDURE
            && getToken(2).kind != FUNCTION && getToken(2).kind != ENDPOINT })
        stmt = DynamicExecute()
    |   LOOKAHEAD([ <LET> ] SimpleIdentifier() ( <COLON> <EQ> | <EQ> ))
        stmt = VariableAssignment()
    |   stmt = SqlStmt()
    )
    { return stmt; }
}

/** IF condition THEN statements [ELSIF condition THEN statements]... [ELSE statements] END IF */
SqlNode IfStatement() :
{
    final Span s;
    final SqlNode condition;
    final List<SqlNode> thenBlock;
    final List<SqlNode> elsifConditions = new ArrayList<SqlNode>();
    final List<List<SqlNode>> elsifBlocks = new ArrayList<List<SqlNode>>();
    List<SqlNode> elseBlock = null;
    SqlNode e;
    List<SqlNode> block;
}
{
    <IF> { s = span(); } condition = Expression(ExprContext.ACCEPT_SUB_QUERY)
    <THEN> thenBlock = ProceduralStatementList()
    (
        ( <ELSIF> | <ELSEIF> ) e = Expression(ExprContext.ACCEPT_SUB_QUERY)
        <THEN> block = ProceduralStatementList() {
            elsifConditions.add(e);
            elsifBlocks.add(block);
        }
    )*
    [ <ELSE> elseBlock = ProceduralStatementList() ]
    <END> <IF>
    {
        final boolean exists = condition.getKind() == SqlKind.EXISTS;
        return new SqlIfStatement(s.end(this), exists,
            exists ? ((SqlCall) condition).operand(0) : null, condition, thenBlock,
            elsifConditions, elsifBlocks, elseBlock);
    }
}

/** LOOP statements END LOOP, a loop until EXIT. */
SqlNode LoopStatement() :
{
    final Span s;
    final List<SqlNode> body;
}
{
    <LOOP> { s = span(); } body = ProceduralStatementList() <END> <LOOP>
    { return new SqlWhileStatement(s.end(this), SqlLiteral.createBoolean(true, s.pos()), body); }
}

/** WHILE condition LOOP statements END LOOP, or WHILE condition DO statements END WHILE */
SqlNode WhileStatement() :
{
    final Span s;
    final SqlNode condition;
    final List<SqlNode> body;
}
{
    <WHILE> { s = span(); } condition = Expression(ExprContext.ACCEPT_SUB_QUERY)
    (
        <LOOP> body = ProceduralStatementList() <END> <LOOP>
    |   <DO> body = ProceduralStatementList() <END> <WHILE>
    )
    { return new SqlWhileStatement(s.end(this), condition, body); }
}

/** FOR i IN [REVERSE] a .. b LOOP ... END LOOP, or FOR v [, v]... IN query LOOP ... END LOOP */
SqlNode ForStatement() :
{
    final Span s;
    final List<SqlIdentifier> variables = new ArrayList<SqlIdentifier>();
    SqlIdentifier id;
    boolean reverse = false;
    SqlNode start = null;
    SqlNode end = null;
    SqlNode query = null;
    final List<SqlNode> body;
}
{
    <FOR> { s = span(); }
    id = SimpleIdentifier() { variables.add(id); }
    ( <COMMA> id = SimpleIdentifier() { variables.add(id); } )*
    <IN>
    (
        LOOKAHEAD({ getToken(1).kind == IDENTIFIER
            && getToken(1).image.equalsIgnoreCase("REVERSE") })
        <IDENTIFIER> { reverse = true; }
        start = Expression(ExprContext.ACCEPT_NON_QUERY) <DOUBLE_PERIOD>
        end = Expression(ExprContext.ACCEPT_NON_QUERY)
    |
        LOOKAHEAD(Expression(ExprContext.ACCEPT_NON_QUERY) <DOUBLE_PERIOD>)
        start = Expression(ExprContext.ACCEPT_NON_QUERY) <DOUBLE_PERIOD>
        end = Expression(ExprContext.ACCEPT_NON_QUERY)
    |
        query = OrderedQueryOrExpr(ExprContext.ACCEPT_QUERY)
    )
    <LOOP> body = ProceduralStatementList() <END> <LOOP>
    {
        if (query != null) {
            return new SqlForQueryStatement(s.end(this), variables, query, body);
        }
        return new SqlForStatement(s.end(this), variables.get(0), start, end, reverse, body);
    }
}

/** EXIT [WHEN condition]: a WHILE node without a body. */
SqlNode ExitStatement() :
{
    final Span s;
    SqlNode condition = null;
}
{
    <EXIT> { s = span(); }
    [ LOOKAHEAD(1) <WHEN> condition = Expression(ExprContext.ACCEPT_SUB_QUERY) ]
    {
        return new SqlWhileStatement(s.end(this),
            condition != null ? condition : SqlLiteral.createBoolean(true, s.pos()), null);
    }
}

/** RAISE re-raises; RAISE EXCEPTION message; RAISE condition [USING MESSAGE = message]. */
SqlNode RaiseStatement() :
{
    final Span s;
    SqlNode message = null;
    String condition = null;
    boolean reRaise = true;
    SqlIdentifier id;
}
{
    <RAISE> { s = span(); }
    [
        LOOKAHEAD(1)
        (
        LOOKAHEAD(1) <EXCEPTION> message = Expression(ExprContext.ACCEPT_SUB_QUERY) { reRaise = false; }
    |
        id = SimpleIdentifier() {
            reRaise = false;
            condition = id.getSimple().toUpperCase(Locale.ROOT);
        }
        [
            <USING> id = SimpleIdentifier() {
                if (!id.getSimple().equalsIgnoreCase("MESSAGE")) {
                    throw SqlUtil.newContextException(id.getParserPosition(),
                        RESOURCE.unknownIdentifier(id.getSimple()));
                }
            }
            <EQ> message = Expression(ExprContext.ACCEPT_SUB_QUERY)
        ]
        )
    ]
    { return new SqlRaiseStatement(s.end(this), message, condition, reRaise); }
}

/** GET DIAGNOSTICS variable = item */
SqlNode GetDiagnostics() :
{
    final Span s;
    final SqlIdentifier variable;
    final SqlIdentifier item;
}
{
    <GET> { s = span(); } <DIAGNOSTICS> variable = SimpleIdentifier() <EQ> item = SimpleIdentifier()
    {
        return new SqlGetDiagnostics(s.end(this), variable,
            item.getSimple().toUpperCase(Locale.ROOT));
    }
}

/** EXECUTE [IMMEDIATE] expression [INTO variables] [USING expressions] */
SqlNode DynamicExecute() :
{
    final Span s;
    final SqlNode e;
    final List<SqlIdentifier> into = new ArrayList<SqlIdentifier>();
    final List<SqlNode> using = new ArrayList<SqlNode>();
    SqlIdentifier id;
}
{
    <EXECUTE> { s = span(); } [ LOOKAHEAD(1) <IMMEDIATE> ]
    e = Expression(ExprContext.ACCEPT_SUB_QUERY)
    [
        <INTO> id = SimpleIdentifier() { into.add(id); }
        ( <COMMA> id = SimpleIdentifier() { into.add(id); } )*
    ]
    [
        <USING> AddExpressions(using, ExprContext.ACCEPT_SUB_QUERY)
    ]
    { return new SqlDynamicExecute(s.end(this), e, into, using); }
}

/** [LET] variable := expression */
SqlNode VariableAssignment() :
{
    final Span s;
    final SqlIdentifier variable;
    final SqlNode e;
}
{
    { s = span(); }
    [ LOOKAHEAD(2) <LET> ] variable = SimpleIdentifier() ( <COLON> <EQ> | <EQ> )
    e = Expression(ExprContext.ACCEPT_SUB_QUERY)
    { return new SqlVariableAssignment(s.end(this), variable, e); }
}

/** DO [LANGUAGE lang] block: an anonymous procedural block. */
SqlNode TalrotixDo() :
{
    final Span s;
    String language = null;
    final SqlNodeList body;
}
{
    <DO> { s = span(); }
    [ <LANGUAGE> language = LanguageName() ]
    body = ProcedureBody()
    { return new SqlAnonymousBlock(s.end(this), body, language); }
}

/** EXECUTE PROCEDURE or CALL name [(arguments)] [WITH OPTIONS (...)] */
SqlNode ExecuteProcedure(Span s) :
{
    final SqlIdentifier name;
    final List<SqlNode> args = new ArrayList<SqlNode>();
    final SqlNodeList opts;
}
{
    name = CompoundIdentifier()
    [
        <LPAREN>
        [ AddExpressions(args, ExprContext.ACCEPT_SUB_QUERY) ]
        <RPAREN>
    ]
    opts = WithOptionsOpt()
    {
        return new SqlExecuteProcedure(s.end(this), name, new SqlNodeList(args, s.pos()),
            opts != null ? opts : SqlNodeList.EMPTY);
    }
}

/** CALL procedure(arguments). */
SqlNode TalrotixCall() :
{
    final Span s;
    final SqlNode call;
}
{
    <CALL> { s = span(); } call = ExecuteProcedure(s) { return call; }
}

/** EXECUTE PROCEDURE, EXECUTE FUNCTION and EXECUTE ENDPOINT. */
SqlNode TalrotixExecute() :
{
    final Span s;
    final SqlNode node;
    final SqlNode call;
    final SqlNode name;
    final SqlNode json;
}
{
    <EXECUTE> { s = span(); }
    (
        <PROCEDURE> node = ExecuteProcedure(s) { return node; }
    |   <FUNCTION> call = NamedRoutineCall(SqlFunctionCategory.USER_DEFINED_TABLE_FUNCTION,
            ExprContext.ACCEPT_CURSOR)
        {
            return new SqlExecuteFunction(s.end(this),
                ((SqlFunction) ((SqlCall) call).getOperator()).getSqlIdentifier(),
                SqlStdOperatorTable.COLLECTION_TABLE.createCall(s.end(this), call));
        }
    |   <ENDPOINT> <QUOTED_STRING> {
            // One string only: StringLiteral() would join the JSON string that follows to the name.
            name = SqlLiteral.createCharString(SqlParserUtil.parseString(token.image), getPos());
        }
        [ <JSON> ] json = StringLiteral()
        { return new SqlExecuteEndpoint(s.end(this), name, json); }
    )
}

/* ------------------------------------------------------------------------
 * Cursors
 * ------------------------------------------------------------------------ */

/** DECLARE name CURSOR FOR query, OPEN name FOR query, FETCH ... and CLOSE name | ALL. */
SqlNode TalrotixCursor() :
{
    final Span s;
    final SqlIdentifier name;
    SqlNode query = null;
    String type = null;
    SqlLiteral count = null;
    final List<SqlIdentifier> into = new ArrayList<SqlIdentifier>();
    SqlIdentifier id;
}
{
    <DECLARE> { s = span(); } name = SimpleIdentifier() <CURSOR> <FOR>
    query = OrderedQueryOrExpr(ExprContext.ACCEPT_QUERY)
    {
        return new SqlDeclareCursor(s.end(this), "declare", name, query,
            new HashMap<String, String>());
    }
|
    <OPEN> { s = span(); } name = SimpleIdentifier()
    <FOR> query = OrderedQueryOrExpr(ExprContext.ACCEPT_QUERY)
    {
        return new SqlDeclareCursor(s.end(this), "open", name, query,
            new HashMap<String, String>());
    }
|
    <FETCH> { s = span(); }
    [
        LOOKAHEAD(1)
        (
        ( <NEXT> | <PRIOR> | <FIRST> | <LAST> ) { type = token.image.toUpperCase(Locale.ROOT); }
    |   ( <ABSOLUTE> | <RELATIVE> ) { type = token.image.toUpperCase(Locale.ROOT); }
        count = NumericLiteral()
    |   ( <FORWARD> | <BACKWARD> ) { type = token.image.toUpperCase(Locale.ROOT); }
        [
            count = UnsignedNumericLiteral()
        |   <ALL> { count = SqlLiteral.createCharString("ALL", getPos()); }
        ]
    |   count = UnsignedNumericLiteral()
    |   <ALL> { count = SqlLiteral.createCharString("ALL", getPos()); }
        )
    ]
    [ <FROM> | <IN> ]
    name = SimpleIdentifier()
    [
        <INTO> id = SimpleIdentifier() { into.add(id); }
        ( <COMMA> id = SimpleIdentifier() { into.add(id); } )*
    ]
    { return new SqlFetchCursor(s.end(this), name, count, type, into); }
|
    <CLOSE> { s = span(); }
    (
        <ALL> { name = SqlIdentifier.star(getPos()); }
    |   name = SimpleIdentifier()
    )
    { return new SqlCloseCursor(s.end(this), name); }
}

/* ------------------------------------------------------------------------
 * Users, roles, grants and resource groups
 * ------------------------------------------------------------------------ */

/** USER name [user clauses]; the clauses of CREATE and ALTER USER. */
SqlNode CreateOrAlterUser(Span s, boolean isAlter) :
{
    final SqlIdentifier name;
    SqlNode password = null;
    SqlIdentifier group = null;
    SqlIdentifier schema = null;
    Boolean activated = null;
    SqlNode e;
    SqlNodeList opts;
}
{
    <USER> name = CompoundIdentifier()
    (
        LOOKAHEAD(2)
        (
        <SET>
    |   <COMMA>
    |   [ <WITH> ] <PASSWORD> [ <EQ> ] password = StringLiteral()
    |   <IDENTIFIED> <BY> password = StringLiteral()
    |   <RESOURCE_> <GROUP> [ <EQ> ] group = ResourceGroupName()
    |   <DEFAULT_> <SCHEMA> [ <EQ> ] schema = CompoundIdentifier()
    |   <ACTIVATED> [ <EQ> ] e = OptionValue() {
            activated = Boolean.valueOf(NodeText(e).equalsIgnoreCase("true"));
        }
        )
    )*
    opts = WithOptionsOpt()
    {
        return new SqlCreateOrAlterUser(s.end(this), name, password, group, schema, activated,
            isAlter, OptionMap(opts));
    }
}

/** A resource group's name; DEFAULT gives the empty name. */
SqlIdentifier ResourceGroupName() :
{
    final SqlIdentifier group;
}
{
    <DEFAULT_> { return new SqlIdentifier("", getPos()); }
|   group = CompoundIdentifier() { return group; }
}

/** ROLE name [[SET] RESOURCE GROUP group] */
SqlNode CreateOrAlterRole(Span s, boolean isAlter) :
{
    final SqlIdentifier name;
    SqlIdentifier group = null;
}
{
    <ROLE> name = CompoundIdentifier()
    [
        [ <SET> ] <RESOURCE_> <GROUP> [ <EQ> ] group = ResourceGroupName()
    ]
    { return new SqlCreateOrAlterRole(s.end(this), name, group, isAlter); }
}

/** RESOURCE GROUP name [TIER tier (attributes)]... [RANK FIRST | LAST | BEFORE g | AFTER g]
 * [WITH OPTIONS (...)] */
SqlNode CreateOrAlterResourceGroup(Span s, boolean isAlter) :
{
    final SqlIdentifier name;
    final Map<SqlIdentifier, Map<SqlIdentifier, SqlNode>> tiers =
        new LinkedHashMap<SqlIdentifier, Map<SqlIdentifier, SqlNode>>();
    PlannerUtils.RankType_et rank = PlannerUtils.RankType_et.NONE;
    SqlIdentifier adjoining = null;
    SqlIdentifier tier;
    SqlNodeList list;
    final SqlNodeList opts;
}
{
    <RESOURCE_> <GROUP> name = CompoundIdentifier()
    (
        <TIER> tier = SimpleIdentifier() list = OptionList() {
            final Map<SqlIdentifier, SqlNode> attributes = new LinkedHashMap<SqlIdentifier, SqlNode>();
            for (int i = 0; i + 1 < list.size(); i += 2) {
                attributes.put((SqlIdentifier) list.get(i), list.get(i + 1));
            }
            tiers.put(tier, attributes);
        }
    )*
    [
        <RANK>
        (
            <FIRST> { rank = PlannerUtils.RankType_et.FIRST; }
        |   <LAST> { rank = PlannerUtils.RankType_et.LAST; }
        |   <BEFORE> { rank = PlannerUtils.RankType_et.BEFORE; } adjoining = CompoundIdentifier()
        |   <AFTER> { rank = PlannerUtils.RankType_et.AFTER; } adjoining = CompoundIdentifier()
        )
    ]
    opts = WithOptionsOpt()
    {
        return new SqlCreateOrAlterResourceGroup(s.end(this), isAlter, name, rank, adjoining, tiers,
            OptionMap(opts));
    }
}

/** A privilege: SELECT, INSERT, ALL [PRIVILEGES], READ, ... in lower case. */
String Privilege() :
{
    final SqlIdentifier id;
}
{
    (
        <SELECT> | <INSERT> | <UPDATE> | <DELETE> | <CREATE> | <EXECUTE> | <CONNECT> | <ALTER>
    |   <DROP>
    )
    { return token.image.toLowerCase(Locale.ROOT); }
|   <ALL> [ <PRIVILEGES> ] { return "all"; }
|   id = SimpleIdentifier() { return id.getSimple().toLowerCase(Locale.ROOT); }
}

/** The object type of GRANT, REVOKE and CHECK PERMISSION. */
String GrantObjectType() :
{
}
{
    <TABLE> { return "table"; }
|   <SCHEMA> { return "schema"; }
|   <PROCEDURE> { return "sql_proc"; }
|   <FUNCTION> { return "udf"; }
|   <CREDENTIAL> { return "credential"; }
|   <DIRECTORY> { return "directory"; }
|   <GRAPH> { return "graph"; }
|   <CONTEXT> { return "context"; }
|   <CATALOG> { return "catalog"; }
|   LOOKAHEAD(2) <DATA> <SOURCE> { return "datasource"; }
|   <DATA> <SINK> { return "datasink"; }
}

/** (column | * | HASH(column) | MASK(...) | OBFUSCATE(column), ...): the columns of a GRANT. */
SqlNodeList GrantColumns() :
{
    final List<SqlNode> list = new ArrayList<SqlNode>();
    final Span s;
}
{
    <LPAREN> { s = span(); } GrantColumn(list) ( <COMMA> GrantColumn(list) )* <RPAREN>
    { return new SqlNodeList(list, s.end(this)); }
}

void GrantColumn(List<SqlNode> list) :
{
    final SqlNode e;
}
{
    LOOKAHEAD(1) <STAR> { list.add(SqlIdentifier.star(getPos())); }
|   e = Expression(ExprContext.ACCEPT_SUB_QUERY) { list.add(e); }
}

/** GRANT | REVOKE privilege ON [type] object [(columns)] TO | FROM principal [WHERE condition]
 * [WITH GRANT OPTION], SYSTEM privilege TO | FROM principal, or role TO | FROM principal. */
SqlNode TalrotixGrant() :
{
    final Span s;
    final boolean revoke;
    String permission = "";
    SqlIdentifier role = null;
    SqlIdentifier object = null;
    final SqlIdentifier principal;
    SqlNode condition = null;
    SqlNodeList columns = null;
    String type = "table";
    boolean grantOption = false;
    SqlIdentifier id;
}
{
    ( <GRANT> { revoke = false; } | <REVOKE> { revoke = true; } ) { s = span(); }
    (
        LOOKAHEAD(Privilege() <ON>)
        permission = Privilege() <ON>
        [ LOOKAHEAD(2) type = GrantObjectType() ]
        object = NameOrStar()
        [ columns = GrantColumns() ]
    |
        <SYSTEM> id = SimpleIdentifier() {
            type = "system";
            permission = "system_" + id.getSimple().toLowerCase(Locale.ROOT);
        }
    |
        role = CompoundIdentifier() { type = "role"; }
    )
    ( <TO> | <FROM> ) principal = CompoundIdentifier()
    [ <WHERE> condition = Expression(ExprContext.ACCEPT_SUB_QUERY) ]
    [ <WITH> <GRANT> <OPTION> { grantOption = true; } ]
    {
        return new SqlGrantOrRevoke(s.end(this), revoke, permission, role, object, principal,
            condition, columns, type, grantOption);
    }
}

/** CHECK PERMISSION, CHECK ROLE and CHECK TABLES. */
SqlNode TalrotixCheck() :
{
    final Span s;
    final boolean ifExists;
    String permission = "";
    String type = "table";
    SqlIdentifier object;
    SqlIdentifier principal = null;
    final List<SqlNode> names;
    final SqlNodeList opts;
}
{
    <CHECK> { s = span(); }
    (
        <PERMISSION> ifExists = IfExistsOpt()
        permission = Privilege() <ON> [ LOOKAHEAD(2) type = GrantObjectType() ]
        object = NameOrStar()
        [ <FOR> principal = CompoundIdentifier() ]
        {
            return new SqlCheckPermission(s.end(this), principal, object.toString(), type,
                permission, ifExists);
        }
    |
        <ROLE> ifExists = IfExistsOpt() object = CompoundIdentifier()
        [ <FOR> principal = CompoundIdentifier() ]
        {
            return new SqlCheckPermission(s.end(this), principal, object.toString(), "role", "",
                ifExists);
        }
    |
        ( <TABLE> | <TABLES> ) names = IdentifierList() opts = WithOptionsOpt()
        { return new SqlCheckTable(s.end(this), toIdentifiers(names), opts); }
    )
}

JAVACODE
List<SqlIdentifier> toIdentifiers(List<SqlNode> nodes) {
    final List<SqlIdentifier> list = new ArrayList<SqlIdentifier>();
    for (SqlNode n : nodes) {
        list.add((SqlIdentifier) n);
    }
    return list;
}

/* ------------------------------------------------------------------------
 * Credentials, data sources and sinks, catalogs, registries, directories
 * ------------------------------------------------------------------------ */

/** CREDENTIAL name TYPE [=] 'type' [IDENTITY [=] 'identity'] [SECRET [=] 'secret']
 * [WITH OPTIONS (...)] */
SqlNode CreateCredential(Span s, boolean replace) :
{
    final SqlIdentifier name;
    String type = null;
    String identity = null;
    String secret = null;
    final SqlNodeList opts;
}
{
    <CREDENTIAL> name = CompoundIdentifier()
    (
        <TYPE> [ <EQ> ] type = StringValue()
    |   <IDENTITY> [ <EQ> ] identity = StringValue()
    |   <SECRET> [ <EQ> ] secret = StringValue()
    |   <COMMA>
    )*
    opts = WithOptionsOpt()
    {
        return new SqlCreateCredential(s.end(this), replace, name, type, identity, secret,
            OptionMap(opts));
    }
}

/** key = value [, key = value]... without parentheses, as a map. */
Map<String, String> SetPairs() :
{
    final List<SqlNode> list = new ArrayList<SqlNode>();
}
{
    OptionPair(list) ( <COMMA> OptionPair(list) )*
    { return OptionMap(new SqlNodeList(list, SqlParserPos.ZERO)); }
}

/** [EXTERNAL] DATA SOURCE | DATA SINK name LOCATION = 'l' [USER = 'u'] [PASSWORD = 'p']
 * [WITH OPTIONS (...)] */
SqlNode CreateDataSource(Span s, boolean replace) :
{
    final boolean sink;
    final SqlIdentifier name;
    SqlNode location = null;
    SqlNode user = null;
    SqlNode password = null;
    final SqlNodeList opts;
}
{
    [ <EXTERNAL> ] sink = DataSourceOrSink() name = CompoundIdentifier()
    (
        <LOCATION> [ <EQ> ] location = StringLiteral()
    |   <USER> [ <EQ> ] user = StringLiteral()
    |   <PASSWORD> [ <EQ> ] password = StringLiteral()
    |   <COMMA>
    )*
    opts = WithOptionsOpt()
    {
        return new SqlCreateExternalDataSource(s.end(this), replace, sink, name, user, password,
            location, OptionMap(opts));
    }
}

/** [EXTERNAL] CATALOG name [LOCATION = 'l'] [TYPE = 't'] [TABLE FORMAT = 'f']
 * [CREDENTIAL = c] [DATA SOURCE = d] [WITH OPTIONS (...)] */
SqlNode CreateCatalog(Span s, boolean replace) :
{
    final SqlIdentifier name;
    SqlNode location = null;
    SqlNode type = null;
    SqlNode format = null;
    SqlIdentifier credential = null;
    SqlIdentifier source = null;
    final SqlNodeList opts;
}
{
    [ <EXTERNAL> ] <CATALOG> name = CompoundIdentifier()
    (
        <LOCATION> [ <EQ> ] location = StringLiteral()
    |   <TYPE> [ <EQ> ] type = StringLiteral()
    |   <TABLE> <FORMAT> [ <EQ> ] format = StringLiteral()
    |   <CREDENTIAL> [ <EQ> ] credential = CompoundIdentifier()
    |   DataSourceOrSink() [ <EQ> ] source = CompoundIdentifier()
    |   <COMMA>
    )*
    opts = WithOptionsOpt()
    {
        return new SqlCreateCatalog(s.end(this), replace, name, location, type, format, credential,
            source, OptionMap(opts));
    }
}

/** CONTAINER REGISTRY name URI [=] 'uri' [,] CREDENTIAL [=] credential */
SqlNode CreateContainerRegistry(Span s, boolean replace) :
{
    final SqlIdentifier name;
    final SqlNode uri;
    final SqlIdentifier credential;
}
{
    <CONTAINER> <REGISTRY> name = CompoundIdentifier()
    <URI> [ <EQ> ] uri = StringLiteral() [ <COMMA> ]
    <CREDENTIAL> [ <EQ> ] credential = CompoundIdentifier()
    { return new SqlCreateContainerRegistry(s.end(this), name, uri, credential, replace); }
}

/** DIRECTORY 'name' [WITH OPTIONS (...)] */
SqlNode CreateDirectory(Span s, boolean replace) :
{
    final SqlNode name;
    final SqlNodeList opts;
}
{
    <DIRECTORY> name = StringLiteral() opts = WithOptionsOpt()
    { return new SqlCreateDirectory(s.end(this), name, OptionMap(opts)); }
}

SqlNode CreateDatabase(Span s, boolean replace) :
{
    final SqlIdentifier name;
}
{
    <DATABASE> name = CompoundIdentifier()
    { return new SqlCreateDatabase(s.end(this), name); }
}

/** REMOTE CATALOG [FOR] DATA SOURCE name [WITH OPTIONS (...)] */
SqlNode TalrotixRemoteCatalog() :
{
    final Span s;
    final SqlIdentifier name;
    final SqlNodeList opts;
}
{
    <REMOTE> { s = span(); } <CATALOG> [ <FOR> ] [ LOOKAHEAD(2) DataSourceOrSink() ]
    name = CompoundIdentifier()
    opts = WithOptionsOpt()
    { return new SqlRemoteCatalog(s.end(this), name, OptionMap(opts)); }
}

/* ------------------------------------------------------------------------
 * Functions, environments and models
 * ------------------------------------------------------------------------ */

/** FUNCTION name [RETURNS TABLE (columns)] [MODE 'm'] [RUN_COMMAND 'c'] [RUN_COMMAND_ARGS 'a', ...]
 * [FILE PATHS 'f', ...] [WITH OPTIONS (...)], or FUNCTION ENVIRONMENT name */
SqlNode CreateFunction(Span s, boolean replace) :
{
    final SqlIdentifier name;
    SqlNode mode = null;
    SqlNode command = null;
    final List<SqlNode> args = new ArrayList<SqlNode>();
    final List<SqlNode> columns = new ArrayList<SqlNode>();
    List<String> files = new ArrayList<String>();
    final SqlNodeList opts;
    SqlNode e;
}
{
    <FUNCTION>
    (
        LOOKAHEAD(3) <ENVIRONMENT> name = CompoundIdentifier()
        { return new SqlCreateFunctionEnv(s.end(this), name, replace); }
    |
        name = CompoundIdentifier()
        (
            <RETURNS> <TABLE> <LPAREN> e = ColumnDefinition() { columns.add(e); }
            ( <COMMA> e = ColumnDefinition() { columns.add(e); } )* <RPAREN>
        |   <MODE> [ <EQ> ] mode = StringLiteral()
        |   <RUN_COMMAND> [ <EQ> ] command = StringLiteral()
        |   <RUN_COMMAND_ARGS> [ <EQ> ] e = StringLiteral() { args.add(e); }
            ( LOOKAHEAD(2) <COMMA> e = StringLiteral() { args.add(e); } )*
        |   <FILE> <PATHS> files = StringValueList()
        |   <COMMA>
        )*
        opts = WithOptionsOpt()
        {
            return new SqlCreateFunction(s.end(this), replace, name, mode, command,
                new SqlNodeList(args, s.pos()), new SqlNodeList(columns, s.pos()), files, opts);
        }
    )
}

/** ALTER FUNCTION ENVIRONMENT name INSTALL | UNINSTALL PACKAGE | REQUIREMENTS 'packages'
 * [WITH OPTIONS (...)] */
SqlNode AlterFunctionEnv(Span s) :
{
    final SqlIdentifier name;
    String action;
    final SqlNode packages;
    final SqlNodeList opts;
}
{
    <FUNCTION> <ENVIRONMENT> name = CompoundIdentifier()
    ( <INSTALL> { action = "install"; } | <UNINSTALL> { action = "uninstall"; } )
    (
        <PACKAGE> { action += "_package"; }
    |   <REQUIREMENTS> { action += "_requirements"; }
    )
    packages = StringLiteral()
    opts = WithOptionsOpt()
    { return new SqlAlterFunctionEnv(s.end(this), name, action, packages, opts); }
}

/** IMPORT [OR REPLACE] MODEL name REGISTRY [=] registry CONTAINER [=] 'image'
 * [RUN_FUNCTION [=] 'function'] [WITH OPTIONS (...)] */
SqlNode TalrotixImport() :
{
    final Span s;
    boolean replace = false;
    final SqlIdentifier name;
    SqlIdentifier registry = null;
    SqlNode container = null;
    SqlNode function = null;
    final SqlNodeList opts;
}
{
    <IMPORT> { s = span(); } [ <OR> <REPLACE> { replace = true; } ]
    <MODEL> name = CompoundIdentifier()
    (
        <REGISTRY> [ <EQ> ] registry = CompoundIdentifier()
    |   <CONTAINER> [ <EQ> ] container = StringLiteral()
    |   <RUN_FUNCTION> [ <EQ> ] function = StringLiteral()
    |   <COMMA>
    )*
    opts = WithOptionsOpt()
    {
        return new SqlImportModel(s.end(this), replace, name, registry, container, function,
            opts);
    }
}

/** ALTER MODEL name SET key = value [, ...] [WITH OPTIONS (...)] */
SqlNode AlterModel(Span s) :
{
    final SqlIdentifier name;
    final Map<String, String> actions;
    final SqlNodeList opts;
}
{
    <MODEL> name = CompoundIdentifier() <SET> actions = SetPairs() opts = WithOptionsOpt()
    { return new SqlAlterModel(s.end(this), name, actions, OptionMap(opts)); }
}

/** EVALUATE MODEL name SRC_TABLE [=] t DEST_TABLE [=] t [REPLICAS [=] n]
 * [DEPLOYMENT MODE [=] 'mode'] */
SqlNode TalrotixEvaluate() :
{
    final Span s;
    final SqlIdentifier name;
    SqlIdentifier source = null;
    SqlIdentifier destination = null;
    Integer replicas = null;
    String mode = null;
    SqlLiteral n;
}
{
    <EVALUATE> { s = span(); } <MODEL> name = CompoundIdentifier()
    (
        <SRC_TABLE> [ <EQ> ] source = CompoundIdentifier()
    |   <DEST_TABLE> [ <EQ> ] destination = CompoundIdentifier()
    |   <REPLICAS> [ <EQ> ] n = UnsignedNumericLiteral() { replicas = n.intValue(true); }
    |   <DEPLOYMENT> <MODE> [ <EQ> ] mode = StringValue()
    |   <COMMA>
    )*
    { return new SqlEvaluateModel(s.end(this), name, source, destination, replicas, mode); }
}

/** GENERATE SQL 'question' [TABLES (t, ...)] [RULES ('rule', ...)] [WITH OPTIONS (...)] */
SqlNode TalrotixGenerate() :
{
    final Span s;
    final SqlNode question;
    List<SqlNode> tables = new ArrayList<SqlNode>();
    List<String> rules = new ArrayList<String>();
    final SqlNodeList opts;
}
{
    <GENERATE> { s = span(); } <SQL> question = StringLiteral()
    [ <TABLES> <LPAREN> tables = IdentifierList() <RPAREN> ]
    [ <RULES> <LPAREN> rules = StringValueList() <RPAREN> ]
    opts = WithOptionsOpt()
    {
        return new SqlGenerateSql(s.end(this), SqlLiteral.unchain(question),
            toIdentifiers(tables), rules, OptionMap(opts));
    }
}

/* ------------------------------------------------------------------------
 * Graphs
 * ------------------------------------------------------------------------ */

/** The graph table function call (CREATE_GRAPH or MODIFY_GRAPH) with GRAPH => 'name' last,
 * in the SqlExecuteFunction carrier that the graph statements run. */
JAVACODE
SqlNode GraphFunction(String function, SqlIdentifier graph, List<SqlNode> args, SqlParserPos pos) {
    final List<SqlNode> operands = new ArrayList<SqlNode>(args);
    operands.add(
        SqlStdOperatorTable.ARGUMENT_ASSIGNMENT.createCall(pos,
            SqlLiteral.createCharString(String.join(".", graph.names), pos),
            new SqlIdentifier("GRAPH", pos)));
    final SqlCall call =
        new SqlUnresolvedFunction(new SqlIdentifier(function, pos), null, null, null, null,
            SqlFunctionCategory.USER_DEFINED_TABLE_FUNCTION)
            .createCall(null, pos, operands.toArray(new SqlNode[0]));
    return new SqlExecuteFunction(pos, null, SqlStdOperatorTable.COLLECTION_TABLE.createCall(pos, call));
}

/** The (named) arguments of a graph statement: (EDGES => ..., NODES => ..., OPTIONS => ...). */
List<SqlNode> GraphArguments() :
{
    final List<SqlNode> args = new ArrayList<SqlNode>();
}
{
    <LPAREN>
    [
        AddArg0(args, ExprContext.ACCEPT_CURSOR)
        ( <COMMA> AddArg(args, ExprContext.ACCEPT_CURSOR) )*
    ]
    <RPAREN>
    { return args; }
}

/** [DIRECTED | UNDIRECTED] GRAPH name (arguments), or [DIRECTED] PROPERTY GRAPH name
 * VERTEX TABLES (...) [EDGE TABLES (...)] [WITH OPTIONS (...)] */
SqlNode CreateGraph(Span s, boolean replace) :
{
    boolean directed = false;
    final SqlIdentifier name;
    final List<SqlNode> args;
    final List<SqlCreatePropertyGraph.VertexSpec> vertices =
        new ArrayList<SqlCreatePropertyGraph.VertexSpec>();
    final List<SqlCreatePropertyGraph.EdgeSpec> edges =
        new ArrayList<SqlCreatePropertyGraph.EdgeSpec>();
    final SqlNodeList opts;
}
{
    [ <DIRECTED> { directed = true; } | <UNDIRECTED> ]
    (
        <PROPERTY> <GRAPH> name = CompoundIdentifier()
        <VERTEX> <TABLES> <LPAREN> VertexTable(vertices) ( <COMMA> VertexTable(vertices) )* <RPAREN>
        [ <EDGE> <TABLES> <LPAREN> EdgeTable(edges) ( <COMMA> EdgeTable(edges) )* <RPAREN> ]
        opts = WithOptionsOpt()
        {
            return new SqlCreatePropertyGraph(s.end(this), replace, directed, name, vertices,
                edges, OptionMap(opts));
        }
    |
        <GRAPH> name = CompoundIdentifier() args = GraphArguments()
        {
            return new SqlCreateGraph(s.end(this), replace, directed,
                GraphFunction("CREATE_GRAPH", name, args, s.end(this)));
        }
    )
}

/** ALTER GRAPH name (arguments): a MODIFY_GRAPH call. */
SqlNode AlterGraph(Span s) :
{
    final SqlIdentifier name;
    final List<SqlNode> args;
}
{
    <GRAPH> name = CompoundIdentifier() args = GraphArguments()
    { return new SqlAlterGraph(s.end(this), GraphFunction("MODIFY_GRAPH", name, args, s.end(this))); }
}

/** table [AS alias] [KEY (column)] [LABEL label] [properties] */
void VertexTable(List<SqlCreatePropertyGraph.VertexSpec> vertices) :
{
    final SqlCreatePropertyGraph.VertexSpec v = new SqlCreatePropertyGraph.VertexSpec();
    SqlIdentifier id;
    SqlNodeList columns;
    String label;
}
{
    id = CompoundIdentifier() { v.table = id; }
    [ <AS> id = SimpleIdentifier() { v.alias = id.getSimple(); } ]
    [ <KEY> columns = ParenthesizedSimpleIdentifierList() {
        v.keyCols = SqlCreatePropertyGraph.singleKey(columns, "vertex KEY");
    } ]
    [ <LABEL> label = LabelName() { v.label = label; } ]
    [ PropertiesClause(v.propsModeHolder(), v.propColsHolder()) ]
    { vertices.add(v); }
}

/** table [AS alias] [KEY (column)] SOURCE [KEY] (column) REFERENCES vertex
 * DESTINATION [KEY] (column) REFERENCES vertex [LABEL label] [properties] */
void EdgeTable(List<SqlCreatePropertyGraph.EdgeSpec> edges) :
{
    final SqlCreatePropertyGraph.EdgeSpec e = new SqlCreatePropertyGraph.EdgeSpec();
    SqlIdentifier id;
    SqlNodeList columns;
    String label;
}
{
    id = CompoundIdentifier() { e.table = id; }
    [ <AS> id = SimpleIdentifier() { e.alias = id.getSimple(); } ]
    [ <KEY> columns = ParenthesizedSimpleIdentifierList() {
        e.keyCols = SqlCreatePropertyGraph.singleKey(columns, "edge KEY");
    } ]
    <SOURCE> [ <KEY> ] columns = ParenthesizedSimpleIdentifierList() {
        e.srcCols = SqlCreatePropertyGraph.singleKey(columns, "edge SOURCE KEY");
    }
    <REFERENCES> id = SimpleIdentifier() { e.srcRef = id.getSimple(); }
    <DESTINATION> [ <KEY> ] columns = ParenthesizedSimpleIdentifierList() {
        e.dstCols = SqlCreatePropertyGraph.singleKey(columns, "edge DESTINATION KEY");
    }
    <REFERENCES> id = SimpleIdentifier() { e.dstRef = id.getSimple(); }
    [ <LABEL> label = LabelName() { e.label = label; } ]
    [ PropertiesClause(e.propsModeHolder(), e.propColsHolder()) ]
    { edges.add(e); }
}

String LabelName() :
{
    final SqlIdentifier id;
    final String label;
}
{
    label = StringValue() { return label; }
|   id = SimpleIdentifier() { return id.getSimple(); }
}

/** PROPERTIES (columns) | PROPERTIES ALL COLUMNS | PROPERTY (column [AS name], ...) |
 * NO PROPERTIES */
void PropertiesClause(SqlCreatePropertyGraph.PropsModeHolder mode, List<String[]> columns) :
{
    SqlIdentifier id;
}
{
    <NO> <PROPERTIES> { mode.set(SqlCreatePropertyGraph.PropsMode.NONE); }
|
    <PROPERTIES>
    (
        <ALL> <COLUMNS> { mode.set(SqlCreatePropertyGraph.PropsMode.ALL_COLUMNS); }
    |   <LPAREN> id = SimpleIdentifier() { columns.add(new String[] {id.getSimple(), null}); }
        ( <COMMA> id = SimpleIdentifier() { columns.add(new String[] {id.getSimple(), null}); } )*
        <RPAREN> { mode.set(SqlCreatePropertyGraph.PropsMode.LIST); }
    )
|
    <PROPERTY> <LPAREN> PropertyColumn(columns) ( <COMMA> PropertyColumn(columns) )* <RPAREN>
    { mode.set(SqlCreatePropertyGraph.PropsMode.LIST); }
}

void PropertyColumn(List<String[]> columns) :
{
    final SqlIdentifier column;
    SqlIdentifier alias = null;
}
{
    column = SimpleIdentifier() [ <AS> alias = SimpleIdentifier() ]
    { columns.add(new String[] {column.getSimple(), alias == null ? null : alias.getSimple()}); }
}

/* ------------------------------------------------------------------------
 * Contexts
 * ------------------------------------------------------------------------ */

/** name = 'value' pairs in parentheses, names kept as written. */
SqlNodeList NamePairs() :
{
    final List<SqlNode> list = new ArrayList<SqlNode>();
    final Span s;
}
{
    <LPAREN> { s = span(); } NamePair(list) ( <COMMA> NamePair(list) )* <RPAREN>
    { return new SqlNodeList(list, s.end(this)); }
}

void NamePair(List<SqlNode> list) :
{
    final SqlNode name;
    final SqlNode value;
}
{
    ( name = StringLiteral() | name = CompoundIdentifier() ) <EQ> value = OptionValue()
    { list.add(name); list.add(value); }
}

/** (TABLE = t, COMMENT = '...', RULES = ('...', ...), COMMENTS = (column = '...', ...),
 * SAMPLES = ('question' = 'query', ...), OPTIONS = (...)): one entry of a context. */
SqlContextEntry ContextEntry() :
{
    final Map<String, Object> items = new HashMap<String, Object>();
}
{
    <LPAREN> ContextItem(items) ( <COMMA> ContextItem(items) )* <RPAREN>
    {
        final SqlIdentifier table = (SqlIdentifier) items.get("table");
        return new SqlContextEntry(
            table != null ? table : SqlIdentifier.star(SqlParserPos.ZERO),
            table != null ? "table" : "",
            items.containsKey("comment") ? (String) items.get("comment") : "",
            items.containsKey("rules") ? (List<String>) items.get("rules") : new ArrayList<String>(),
            (SqlNodeList) items.get("comments"), (SqlNodeList) items.get("samples"),
            (SqlNodeList) items.get("options"));
    }
}

void ContextItem(Map<String, Object> items) :
{
    final Object value;
}
{
    (
        <TABLE> <EQ> value = CompoundIdentifier() { items.put("table", value); }
    |   <COMMENT> <EQ> value = StringValue() { items.put("comment", value); }
    |   <RULES> <EQ> <LPAREN> value = StringValueList() <RPAREN> { items.put("rules", value); }
    |   <COMMENTS> <EQ> value = NamePairs() { items.put("comments", value); }
    |   <SAMPLES> <EQ> value = NamePairs() { items.put("samples", value); }
    |   <OPTIONS> <EQ> value = OptionList() { items.put("options", value); }
    )
}

/** CONTEXT name entry [, entry]... [WITH OPTIONS (...)] */
SqlNode CreateContext(Span s, boolean replace) :
{
    final SqlIdentifier name;
    final LinkedHashMap<SqlIdentifier, SqlContextEntry> entries =
        new LinkedHashMap<SqlIdentifier, SqlContextEntry>();
    SqlContextEntry entry;
    final SqlNodeList opts;
}
{
    <CONTEXT> name = CompoundIdentifier()
    entry = ContextEntry() { entries.put(entry.getObjectName(), entry); }
    ( LOOKAHEAD(2) <COMMA> entry = ContextEntry() { entries.put(entry.getObjectName(), entry); } )*
    opts = WithOptionsOpt()
    {
        final Map<String, String> map = OptionMap(opts);
        if (replace) {
            map.put("recreate", "true");
        }
        return new SqlCreateContext(s.end(this), name, entries, map);
    }
}

/** ALTER CONTEXT name ADD | DROP | ALTER entry [, ...] */
SqlNode AlterContext(Span s) :
{
    final SqlIdentifier name;
    final List<alter_context_info> alterations = new ArrayList<alter_context_info>();
}
{
    <CONTEXT> name = CompoundIdentifier()
    ContextAlteration(alterations) ( <COMMA> ContextAlteration(alterations) )*
    { return new SqlAlterContext(s.end(this), name, alterations); }
}

void ContextAlteration(List<alter_context_info> alterations) :
{
    final String action;
    final SqlContextEntry entry;
}
{
    ( <ADD> | <DROP> | <ALTER> ) { action = token.image.toLowerCase(Locale.ROOT); }
    entry = ContextEntry()
    { alterations.add(new alter_context_info(action, entry.getObjectContextInfo())); }
}

/* ------------------------------------------------------------------------
 * Monitors (streams)
 * ------------------------------------------------------------------------ */

/** STREAM | MONITOR name ON [TABLE] t | ON (query) [REFRESH ...] [WHERE condition]
 * [WITH OPTIONS (...)] */
SqlNode CreateStream(Span s, boolean replace) :
{
    final SqlIdentifier name;
    SqlIdentifier table = null;
    SqlNode query = null;
    RefreshOptions refresh = null;
    SqlNode condition = null;
    final SqlNodeList opts;
}
{
    ( <STREAM> | <MONITOR> ) name = CompoundIdentifier() <ON>
    (
        <LPAREN> query = OrderedQueryOrExpr(ExprContext.ACCEPT_QUERY) <RPAREN>
    |   [ <TABLE> ] table = CompoundIdentifier()
    )
    [ refresh = RefreshClause() ]
    [ <WHERE> condition = Expression(ExprContext.ACCEPT_SUB_QUERY) ]
    opts = WithOptionsOpt()
    {
        return new SqlCreateTableMonitor(s.end(this), name, table, query, replace, refresh,
            condition, opts);
    }
}

/** ALTER STREAM | MONITOR name SET key = value [, ...] [WITH OPTIONS (...)] */
SqlNode AlterStream(Span s) :
{
    final SqlIdentifier name;
    final Map<String, String> updates;
    final SqlNodeList opts;
}
{
    ( <STREAM> | <MONITOR> ) name = CompoundIdentifier() <SET> updates = SetPairs()
    opts = WithOptionsOpt()
    { return new SqlAlterTableMonitor(s.end(this), name, updates, OptionMap(opts)); }
}

/* ------------------------------------------------------------------------
 * Backups
 * ------------------------------------------------------------------------ */

/** The kind of a named object, as backups and COMMENT ON name it. */
object_info_kind ObjectKind() :
{
}
{
    <TABLE> { return object_info_kind.table; }
|   <SCHEMA> { return object_info_kind.schema; }
|   <MATERIALIZED> <VIEW> { return object_info_kind.materialized_view; }
|   <VIEW> { return object_info_kind.logical_view; }
|   <PROCEDURE> { return object_info_kind.stored_procedure; }
|   <COLUMN> { return object_info_kind.column; }
|   <GRAPH> { return object_info_kind.graph; }
|   <ROLE> { return object_info_kind.role; }
|   <USER> { return object_info_kind.user; }
|   <RESOURCE_> <GROUP> { return object_info_kind.resource_group; }
|   <MONITOR> { return object_info_kind.monitor; }
|   LOOKAHEAD(2) <DATA> <SOURCE> { return object_info_kind.datasource; }
|   <DATA> <SINK> { return object_info_kind.datasink; }
|   LOOKAHEAD(2) <FUNCTION> <ENVIRONMENT> { return object_info_kind.function_environment; }
|   <FUNCTION> { return object_info_kind.user_defined_function; }
|   <CREDENTIAL> { return object_info_kind.credential; }
|   <CONTEXT> { return object_info_kind.context; }
|   <MODEL> { return object_info_kind.model; }
|   <CATALOG> { return object_info_kind.catalog; }
|   <DIRECTORY> { return object_info_kind.directory; }
}

/** OBJECTS (kind name, ...) */
Map<object_info_kind, List<SqlIdentifier>> BackupObjects() :
{
    final Map<object_info_kind, List<SqlIdentifier>> objects =
        new LinkedHashMap<object_info_kind, List<SqlIdentifier>>();
}
{
    <OBJECTS> <LPAREN> BackupObject(objects) ( <COMMA> BackupObject(objects) )* <RPAREN>
    { return objects; }
}

void BackupObject(Map<object_info_kind, List<SqlIdentifier>> objects) :
{
    final object_info_kind kind;
    final SqlIdentifier name;
}
{
    kind = ObjectKind() name = NameOrStar()
    {
        if (!objects.containsKey(kind)) {
            objects.put(kind, new ArrayList<SqlIdentifier>());
        }
        objects.get(kind).add(name);
    }
}

/** BACKUP name TYPE [=] 'type' OBJECTS (...) [TO] DATA SINK sink [WITH OPTIONS (...)] */
SqlNode CreateBackup(Span s, boolean replace) :
{
    final SqlIdentifier name;
    final SqlNode type;
    final Map<object_info_kind, List<SqlIdentifier>> objects;
    final SqlIdentifier sink;
    final SqlNodeList opts;
}
{
    <BACKUP> name = SimpleIdentifier()
    <TYPE> [ <EQ> ] type = StringLiteral()
    objects = BackupObjects()
    [ <TO> ] DataSourceOrSink() sink = CompoundIdentifier()
    opts = WithOptionsOpt()
    {
        return new SqlCreateBackup(s.end(this), name, SqlLiteral.unchain(type), objects, sink, opts,
            replace);
    }
}

/** ALTER BACKUP name [TO] DATA SINK sink SET action = value [WITH OPTIONS (...)] */
SqlNode AlterBackup(Span s) :
{
    final SqlIdentifier name;
    final SqlIdentifier sink;
    final Map<String, String> actions;
    final SqlNodeList opts;
}
{
    <BACKUP> name = SimpleIdentifier()
    [ <TO> | <FROM> ] DataSourceOrSink() sink = CompoundIdentifier()
    <SET> actions = SetPairs()
    opts = WithOptionsOpt()
    { return new SqlAlterBackup(s.end(this), name, sink, actions, opts); }
}

/** RESTORE BACKUP name [OBJECTS (...)] [FROM] DATA SOURCE source [WITH OPTIONS (...)] */
SqlNode TalrotixRestore() :
{
    final Span s;
    final SqlIdentifier name;
    Map<object_info_kind, List<SqlIdentifier>> objects =
        new LinkedHashMap<object_info_kind, List<SqlIdentifier>>();
    final SqlIdentifier source;
    final SqlNodeList opts;
}
{
    <RESTORE> { s = span(); } <BACKUP> name = SimpleIdentifier()
    [ objects = BackupObjects() ]
    [ <FROM> ] DataSourceOrSink() source = CompoundIdentifier()
    opts = WithOptionsOpt()
    { return new SqlRestoreBackup(s.end(this), name, objects, source, opts); }
}

/** VERIFY BACKUP name [FROM] DATA SOURCE source [WITH OPTIONS (...)], VERIFY DATABASE
 * [WITH OPTIONS (...)] */
SqlNode TalrotixVerify() :
{
    final Span s;
    final SqlIdentifier name;
    final SqlIdentifier source;
    final SqlNodeList opts;
}
{
    <VERIFY> { s = span(); }
    (
        <BACKUP> name = SimpleIdentifier() [ <FROM> ] DataSourceOrSink()
        source = CompoundIdentifier() opts = WithOptionsOpt()
        { return new SqlVerifyBackup(s.end(this), name, source, OptionMap(opts)); }
    |
        <DATABASE> opts = WithOptionsOpt()
        { return new SqlVerifyDatabase(s.end(this), OptionMap(opts)); }
    )
}

/* ------------------------------------------------------------------------
 * Data movement
 * ------------------------------------------------------------------------ */

/** COPY | LOAD DATA INTO [TABLE] t | INTO DASHBOARD name FROM FILE PATHS 'p', ... [FORMAT f]
 * [WITH OPTIONS (...)] [USING TABLE PROPERTIES (...)] */
SqlNode TalrotixCopy() :
{
    final Span s;
    boolean dashboard = false;
    final SqlIdentifier table;
    final List<String> paths;
    String format = null;
    final SqlNodeList opts;
    final Map<String, String> properties;
}
{
    ( <COPY> | <LOAD> ) { s = span(); } <DATA> <INTO>
    ( <DASHBOARD> { dashboard = true; } | [ <TABLE> ] )
    table = CompoundIdentifier()
    <FROM> <FILE> <PATHS> paths = StringValueList()
    [ <FORMAT> format = FileFormat() ]
    opts = WithOptionsOpt()
    properties = TablePropertiesOpt()
    {
        final Map<String, String> copyOptions = OptionMap(opts);
        if (format != null) {
            copyOptions.put("file_type", format);
        }
        return new SqlCopyData(s.end(this), table, paths, copyOptions, properties, dashboard);
    }
}

/** EXPORT TABLE t | QUERY (query) | QUERY METRICS [WHERE condition]
 * [INTO FILE PATHS 'p', ... | INTO REMOTE QUERY 'sql'] [FORMAT f] [WITH OPTIONS (...)] */
SqlNode TalrotixExport() :
{
    final Span s;
    boolean metrics = false;
    SqlIdentifier table = null;
    SqlNode query = null;
    SqlNode remote = null;
    SqlNode condition = null;
    List<String> paths = new ArrayList<String>();
    String format = null;
    final SqlNodeList opts;
}
{
    <EXPORT> { s = span(); }
    (
        <TABLE> table = CompoundIdentifier()
    |   LOOKAHEAD(2) <QUERY> <METRICS> { metrics = true; }
        [ <WHERE> condition = Expression(ExprContext.ACCEPT_SUB_QUERY) ]
    |   <QUERY> <LPAREN> query = OrderedQueryOrExpr(ExprContext.ACCEPT_QUERY) <RPAREN>
    )
    [ <INTO> ( <FILE> <PATHS> paths = StringValueList() | <REMOTE> <QUERY> remote = StringLiteral() ) ]
    [ <FORMAT> format = FileFormat() ]
    opts = WithOptionsOpt()
    {
        final Map<String, String> copyOptions = OptionMap(opts);
        if (format != null) {
            copyOptions.put("file_type", format);
        }
        return new SqlExportData(s.end(this), metrics, table, query,
            remote == null ? null : SqlLiteral.unchain(remote), condition, paths, copyOptions);
    }
}

/** UPLOAD [FILE | FILES] 'file', ... FROM URL 'url', ... */
SqlNode TalrotixUpload() :
{
    final Span s;
    final List<String> files;
    final List<String> urls;
}
{
    <UPLOAD> { s = span(); } [ <FILE> | <FILES> ] files = StringValueList()
    <FROM> <URL> urls = StringValueList()
    { return new SqlUpload(s.end(this), files, urls); }
}

/* ------------------------------------------------------------------------
 * Other statements
 * ------------------------------------------------------------------------ */

/** COMMENT ON kind name IS 'comment' */
SqlNode TalrotixComment() :
{
    final Span s;
    final object_info_kind kind;
    final SqlIdentifier name;
    final SqlNode comment;
}
{
    <COMMENT> { s = span(); } <ON> kind = ObjectKind() name = CompoundIdentifier()
    <IS> comment = StringLiteral()
    { return new SqlComment(s.end(this), name, kind, comment); }
}

/** REPAIR TABLE[S] t, ... [WITH OPTIONS (...)] */
SqlNode TalrotixRepair() :
{
    final Span s;
    final List<SqlNode> names;
    final SqlNodeList opts;
}
{
    <REPAIR> { s = span(); } ( <TABLE> | <TABLES> ) names = IdentifierList()
    opts = WithOptionsOpt()
    { return new SqlRepairTable(s.end(this), toIdentifiers(names), opts); }
}

/** COLLECT STATISTICS ON t (column) */
SqlNode TalrotixCollect() :
{
    final Span s;
    final SqlIdentifier table;
    final SqlIdentifier column;
}
{
    <COLLECT> { s = span(); } <STATISTICS> <ON> table = CompoundIdentifier()
    <LPAREN> column = CompoundIdentifier() <RPAREN>
    { return new SqlCollectStatistics(s.end(this), table, column); }
}

/** CLEAR FILE CACHE name */
SqlNode TalrotixClear() :
{
    final Span s;
    final SqlIdentifier name;
}
{
    <CLEAR> { s = span(); } <FILE> <CACHE> name = CompoundIdentifier()
    { return new SqlClearFileCache(s.end(this), name); }
}

/** REFRESH [MATERIALIZED VIEW | [LOGICAL | MATERIALIZED] EXTERNAL TABLE | TABLE] name | *
 * [WITH OPTIONS (...)] */
SqlNode TalrotixRefresh() :
{
    final Span s;
    final SqlIdentifier name;
    final SqlNodeList opts;
}
{
    <REFRESH> { s = span(); }
    [
        LOOKAHEAD(2)
        (
        <MATERIALIZED> ( <VIEW> | <EXTERNAL> <TABLE> )
    |   <LOGICAL> <EXTERNAL> <TABLE>
    |   <EXTERNAL> <TABLE>
    |   <TABLE>
    |   <VIEW>
        )
    ]
    name = NameOrStar() opts = WithOptionsOpt()
    { return new SqlRefresh(s.end(this), name, opts); }
}

/** ALTER TIER name WITH OPTIONS (...) */
SqlNode AlterTier(Span s) :
{
    final SqlIdentifier name;
    final SqlNodeList opts;
}
{
    <TIER> name = CompoundIdentifier() opts = WithOptionsOpt()
    { return new SqlAlterTier(s.end(this), name, opts); }
}

/** ALTER PROCEDURE name EXECUTE AS user | EXECUTE EVERY ... */
SqlNode AlterProcedure(Span s) :
{
    final SqlIdentifier name;
    SqlIdentifier user = null;
    final RefreshOptions schedule = new RefreshOptions();
}
{
    <PROCEDURE> name = CompoundIdentifier() [ <SET> ] <EXECUTE>
    (
        <AS> user = CompoundIdentifier()
    |   Schedule(schedule)
    )
    {
        return new SqlAlterProcedure(s.end(this), name, user, schedule.durationSeconds,
            schedule.timestampLiteral, schedule.expSeconds, schedule.expTimestampLiteral);
    }
}

/** ALTER CREDENTIAL name SET key = value, ... [WITH OPTIONS (...)] */
SqlNode AlterCredential(Span s) :
{
    final SqlIdentifier name;
    final Map<String, String> properties;
    final SqlNodeList opts;
}
{
    <CREDENTIAL> name = CompoundIdentifier() <SET> properties = SetPairs() opts = WithOptionsOpt()
    {
        return new org.apache.calcite.sql.ddl.alter.SqlAlterCredential(s.end(this), name,
            properties, OptionMap(opts));
    }
}

/** ALTER DATA SOURCE | DATA SINK name SET key = value, ... */
SqlNode AlterDataSource(Span s) :
{
    final boolean sink;
    final SqlIdentifier name;
    final Map<String, String> properties;
}
{
    sink = DataSourceOrSink() name = CompoundIdentifier() <SET> properties = SetPairs()
    { return new SqlAlterExternalDataSource(s.end(this), name, properties, sink); }
}

/** ALTER DIRECTORY 'name' SET key = value, ... */
SqlNode AlterDirectory(Span s) :
{
    final SqlNode name;
    final Map<String, String> updates;
}
{
    <DIRECTORY> name = StringLiteral() <SET> updates = SetPairs()
    { return new org.apache.calcite.sql.ddl.alter.SqlAlterDirectory(s.end(this), name, updates); }
}
