/*
 * Rewrites a matched ST_TRACK_DWITHIN table-function scan into an inner join between two per-id
 * aggregates, one over the track table and one over the search table. Each table is grouped by its
 * id column. With a spatial distance, the points of each id are aggregated into a GEOMETRY
 * linestring. With a temporal distance, the earliest and latest timestamps are aggregated. The
 * join condition is ST_DWITHIN, or ST_INTERSECTS against a buffered search line, combined with a
 * negated "too far apart in time" test. The static helpers parse the distance strings into the
 * numbers these predicates use, and the result keeps only the two ids.
 */
package org.apache.calcite.rel.rules;

import com.google.common.collect.ImmutableList;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.calcite.avatica.util.TimeUnit;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelRule;
import org.apache.calcite.rel.RelCollations;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.AggregateCall;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.core.TableFunctionScan;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlAggFunction;
import org.apache.calcite.sql.SqlIntervalQualifier;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.fun.TalrotixSqlOperatorTable;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.sql.type.SqlTypeUtil;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.tools.RelBuilderFactory;
import org.apache.calcite.util.Pair;
import org.immutables.value.Value;

/**
 * Planner rule to transform talrotix's TABLE_FUNCTION call ST_TRACK_DWITHIN into an inner join
 * of the aggregated tracks of two tables. The SEARCH_XY_DISTANCE and SEARCH_TIME_DISTANCE
 * arguments are evaluated as spatial and temporal constraints respectively.
 */
@Value.Enclosing
public class TalrotixTrackDWithinRule
        extends RelRule<TalrotixTrackDWithinRule.Config>
        implements SubstitutionRule
{

    /**
     * Meter conversion factors applied by getSpacialDistance for the units mi, km and f; a bare
     * number or the unit m keeps factor 1.
     */
    static final Double FACTOR_FOOT_TO_METER = 0.3048;
    static final Double FACTOR_KM_TO_METER = 1000.0;
    static final Double FACTOR_MILE_TO_METER = 1609.344;

    /**
     * Each factor builds on the previous one, e.g. FACTOR_H_TO_MILLIS = 60 * 60 * 1000 =
     * 3,600,000, and the month factor uses 30.4375 days, which is 365.25 / 12.
     */
    static final Double FACTOR_MS_TO_MILLIS = 1.0;
    static final Double FACTOR_S_TO_MILLIS = 1000.0;
    static final Double FACTOR_M_TO_MILLIS = 60.0 * FACTOR_S_TO_MILLIS;
    static final Double FACTOR_H_TO_MILLIS = 60.0 * FACTOR_M_TO_MILLIS;
    static final Double FACTOR_D_TO_MILLIS = 24.0 * FACTOR_H_TO_MILLIS;
    static final Double FACTOR_W_TO_MILLIS = 7.0 * FACTOR_D_TO_MILLIS;
    static final Double FACTOR_MONTH_TO_MILLIS = 30.4375 * FACTOR_D_TO_MILLIS;

    /**
     * Field name given to the linestring aggregate on both sides of the join.
     */
    static final String ORDERED_LINESTRING = "ORDERED_LINESTRING";

    /**
     * The whole input must match: an optional integer part, an optional dot, digits, then an
     * optional lowercase unit, e.g. "30mi" gives group 1 "30" and group 2 "mi"; "10 km" or "10KM"
     * does not match.
     */
    static Pattern distance_regex_p = Pattern.compile("([0-9]*\\.?[0-9]+)(mi|m|km|f)?");
    /**
     * Both groups are optional, so a string such as "s" matches with an empty number, and
     * Integer.parseInt then throws NumberFormatException; fractions like "1.5h" do not match.
     */
    static Pattern time_unit_regex_p = Pattern.compile("([0-9]*)(ms|s|months|month|h|d|w|m|y)?");

    /**
     * Values of operand 14, compared case-insensitively; any other value is handled as dwithin.
     */
    static final String MODE_DWITHIN = "dwithin";
    static final String MODE_BUFFER_INTERSECTS = "buffer_intersects";

    //~ Constructors -----------------------------------------------------------

    /** Creates an TalrotixTrackDWithinRule. */
    protected TalrotixTrackDWithinRule(Config config)
    {
        super(config);
    }

    /** @deprecated Use {@link Config#DEFAULT} instead. */
    @Deprecated
    public TalrotixTrackDWithinRule(RelBuilderFactory relBuilderFactory)
    {
        // Wraps the given factory into a copy of DEFAULT.
        this(Config.DEFAULT.withRelBuilderFactory(relBuilderFactory)
                .as(Config.class));
    }

    /** Parses the value of SEARCH_TIME_DISTANCE parameter to temporal distance value and time unit
     *  Accepted units are ms|s|months|month|h|d|w|m|y.  */
    public static Pair<Integer, TimeUnit> getTemporalDistanceWithUnit(String inputVal)
    {
        // The MIN_VALUE start is never returned, because a non-matching input throws; a missing
        // unit leaves SECOND, so "10" yields (10, SECOND).
        Integer temporal_distance = Integer.MIN_VALUE;
        TimeUnit time_unit = TimeUnit.SECOND;
        Matcher match = time_unit_regex_p.matcher(inputVal);
        // matches() checks the whole string, so surrounding spaces or unknown units fall through
        // to the AssertionError.
        if (match.matches()) {
            // Only digits are captured, so the value cannot be negative; a number beyond int range
            // such as "3000000000" throws NumberFormatException.
            temporal_distance = Integer.parseInt(match.group(1));
            String unit = match.group(2);
            if (unit != null) {
                if (unit.equalsIgnoreCase("ms")) {
                    time_unit = TimeUnit.MILLISECOND;
                }
                else if (unit.equalsIgnoreCase("s")) {
                    time_unit = TimeUnit.SECOND;
                }
                else if (unit.equalsIgnoreCase("m")) {
                    // Here "m" is minutes, unlike the distance parser where "m" is meters; months
                    // are spelled "month" or "months".
                    time_unit = TimeUnit.MINUTE;
                }
                else if (unit.equalsIgnoreCase("h")) {
                    time_unit = TimeUnit.HOUR;
                }
                else if (unit.equalsIgnoreCase("d")) {
                    time_unit = TimeUnit.DAY;
                }
                else if (unit.equalsIgnoreCase("w")) {
                    time_unit = TimeUnit.WEEK;
                }
                else if (unit.equalsIgnoreCase("months") || unit.equalsIgnoreCase("month")) {
                    time_unit = TimeUnit.MONTH;
                }
                else if (unit.equalsIgnoreCase("y")) {
                    time_unit = TimeUnit.YEAR;
                }
            }
            // e.g. "90ms" gives (90, MILLISECOND) and "2w" gives (2, WEEK).
            return new Pair<Integer, TimeUnit>(temporal_distance, time_unit);
        }
        else {
            // An AssertionError is not a checked exception, so it propagates out of onMatch and
            // aborts the rule.
            throw new AssertionError("Unsupported value specified for SEARCH_TIME_DISTANCE:" + inputVal);
        }
    }

    /** Parses the value of SEARCH_XY_DISTANCE parameter to spatial distance value.
     *  For solution 0 the value is taken as a plain number; otherwise it is converted to meters,
     *  accepted units are mi|m|km|f, e.g. SEARCH_XY_DISTANCE = '30mi'.
     * */
    public static Double getSpacialDistance(String inputVal, int solution)
    {
        // Only a placeholder: case 0 always assigns, and the default branch either assigns or
        // throws.
        Double spatial_distance = Double.MIN_VALUE;
        // Only solution 0 takes the raw number; 1 and every other value fall through to unit
        // parsing and conversion to meters.
        switch (solution) {
            case 0:
                // parseDouble accepts forms the regex would reject, such as "-5" or "1e3", and
                // throws NumberFormatException on "10km".
                spatial_distance = Double.parseDouble(inputVal);
                break;
            case 1:
            default:
                // Without a unit the value is treated as meters, factor 1.
                String distance_unit = "m";
                Double multiply_factor = 1.0;
                Matcher match = distance_regex_p.matcher(inputVal);
                if (match.matches()) {
                    spatial_distance = Double.parseDouble(match.group(1));
                    String unit = match.group(2);
                    if (unit != null) {
                        distance_unit = unit;
                    }
                    if (distance_unit.equalsIgnoreCase("mi")) {
                        multiply_factor = FACTOR_MILE_TO_METER;
                    }
                    else if (distance_unit.equalsIgnoreCase("km")) {
                        multiply_factor = FACTOR_KM_TO_METER;
                    }
                    else if (distance_unit.equalsIgnoreCase("f")) {
                        multiply_factor = FACTOR_FOOT_TO_METER;
                    }
                    // e.g. "30mi" gives 30 * 1609.344 = 48280.32, "2.5km" gives 2500.0 and "10f"
                    // gives 3.048.
                    spatial_distance *= multiply_factor;
                }
                else {
                    throw new AssertionError("Unsupported value specified for SEARCH_XY_DISTANCE:" + inputVal);
                }
        }
        return spatial_distance;
    }
    
    /** Builds the criterion:
     *  LEFT_BOUND - RIGHT_BOUND > TEMPORAL_DISTANCE, i.e. the two bounds are further apart
     *  than TEMPORAL_DISTANCE in its time unit */
    RexNode buildTemporalOverlapCheck(
        RelOptRuleCall call, 
        RexNode left_bound, 
        RexNode right_bound, 
        Pair<Integer, TimeUnit> t_distance_val)
    {
        final RelBuilder builder = call.builder();
        final RexBuilder rx = builder.getRexBuilder();
        
        // The cast result is later rescaled as e * m_factor / d_factor; both factors stay 1 for
        // every unit except MILLISECOND.
        TimeUnit unit = t_distance_val.getValue();
        BigDecimal m_factor = BigDecimal.ONE;
        BigDecimal d_factor = BigDecimal.ONE;
        
        // Millisecond distances use a SECOND interval whose value is scaled to milliseconds
        if (unit == TimeUnit.MILLISECOND) {
            // convert to SECONDS
            m_factor = BigDecimal.valueOf(1000);
            // The seconds count is multiplied by 1000 and divided by MILLISECOND's multiplier from
            // TimeUnit, so it is compared against a millisecond distance.
            d_factor = unit.multiplier;
            unit = TimeUnit.SECOND;
        }        
        
        // The qualifier has only a start unit, e.g. HOUR gives INTERVAL HOUR; its nullability
        // follows the left bound.
        final SqlIntervalQualifier qualifier =
                                new SqlIntervalQualifier(unit, null, SqlParserPos.ZERO); 
        final RelDataType interval_type =
                builder.getTypeFactory().createTypeWithNullability(
                        builder.getTypeFactory().createSqlIntervalType(qualifier),
                        left_bound.getType().isNullable());
        
        // Construct expression left_bound - right_bound
        final RexCall time_delta =
                (RexCall) rx.makeCall(
                        interval_type,
                        SqlStdOperatorTable.MINUS_DATE,
                        ImmutableList.of(
                                left_bound, right_bound));
        
        // Cast the result of (left_bound - right_bound) to INTEGER
        final RelDataType result_type =
                builder.getTypeFactory().createTypeWithNullability(
                        builder.getTypeFactory().createSqlType(SqlTypeName.INTEGER),
                        SqlTypeUtil.containsNullable(time_delta.getType()));
        // Casting the interval to INTEGER gives a count in the qualifier's unit, which is compared
        // with the integer distance.
        RexNode e = rx.makeCast(result_type, time_delta);
        
        // The comparison is strict, so a gap exactly equal to the distance still counts as close;
        // e.g. with "2h", left 12:00 and right 09:00 give 3 > 2, so the test is true.
        return rx.makeCall(
                SqlStdOperatorTable.GREATER_THAN,
                rx.multiplyDivide(e, m_factor, d_factor),
                builder.literal(t_distance_val.getKey()));
    }
    

    //~ Methods ----------------------------------------------------------------

    @Override public void onMatch(RelOptRuleCall call)
    {
        final RelBuilder builder = call.builder();
        final RexBuilder rx = builder.getRexBuilder();

        // Create a Geometry data type
        final RelDataType type_geometry =
                builder.getTypeFactory().createSqlType(SqlTypeName.GEOMETRY);

        // ST_TRACK_DWITHIN table function operands by position:
        // 0: track table,
        // 1-4: track id, x, y and time columns,
        // 5: search table,
        // 6-9: search id, x, y and time columns,
        // 10: spatial distance (SEARCH_XY_DISTANCE),
        // 11: temporal distance (SEARCH_TIME_DISTANCE),
        // 12: solution,
        // 14: distance mode, 'dwithin' or 'buffer_intersects'

        // Extract the operands from ST_TRACK_DWITHIN call node
        final TableFunctionScan table_function = call.rel(0);
        // Operand layout: 0 is the track table, 1-4 are the track id, x, y and time columns, 5 is
        // the search table, 6-9 are the search columns, 10 and 11 are the spatial and temporal
        // distances, 12 is the solution and 14 is the mode.
        final RexCall node = (RexCall) table_function.getCall();
        final List<RexNode> operands = node.getOperands();
        final List<RelNode> input_tables = table_function.getInputs();

        // Obtain input tables from operands from ST_TRACK_DWITHIN
        int track_table_index =
                ((RexCall) operands.get(0)).getOperands().get(0).hashCode();
        // The hashCode of the first inner operand of each table wrapper is used as that table's
        // position in the scan's inputs.
        int search_table_index =
                ((RexCall) operands.get(5)).getOperands().get(0).hashCode();
        // List.get throws IndexOutOfBoundsException if the derived position is outside the inputs.
        final RelNode track_table = input_tables.get(
                track_table_index);
        final RelNode search_table = input_tables.get(
                search_table_index);

        // Extract the operands from TABLE functions
        int column_id_index = TalrotixTableFunctionParamUtils.getColumnIndex(node, 1, track_table, 0);
        int column_x_index = TalrotixTableFunctionParamUtils.getColumnIndex(node, 2, track_table, 1);
        int column_y_index = TalrotixTableFunctionParamUtils.getColumnIndex(node, 3, track_table, 2);
        int column_ts_index = TalrotixTableFunctionParamUtils.getColumnIndex(node, 4, track_table, 3);

        int search_column_id_index = TalrotixTableFunctionParamUtils.getColumnIndex(node, 6, search_table, 0);
        int search_column_x_index = TalrotixTableFunctionParamUtils.getColumnIndex(node, 7, search_table, 1);
        int search_column_y_index = TalrotixTableFunctionParamUtils.getColumnIndex(node, 8, search_table, 2);
        int search_column_ts_index = TalrotixTableFunctionParamUtils.getColumnIndex(node, 9, search_table, 3);
        
        // Operand 10 may be a string or a number; a number is turned into text, e.g. 500 becomes
        // "500.0", which both solution modes then read as 500 (meters when a unit conversion
        // applies).
        String spatial_distance = TalrotixTableFunctionParamUtils.getStringParam(node, 10, null); // SPATIAL DISTANCE STRING '10km'
        if (spatial_distance == null) {
            Double distance = TalrotixTableFunctionParamUtils.getDoubleParam(node, 10, null);
            if (distance != null) 
                spatial_distance = distance.toString();
        }
        
        // When operand 11 is numeric, it is truncated to an int without a unit, e.g. 10.7 becomes
        // "10" and later means 10 seconds.
        String temporal_distance = TalrotixTableFunctionParamUtils.getStringParam(node, 11, null);  // TEMPORAL DISTANCE STRING '1m', TIME UNIT IS OPTIONAL
        
        if (temporal_distance == null) {
            Double distance = TalrotixTableFunctionParamUtils.getDoubleParam(node, 11, null);  // TEMPORAL DISTANCE INTEGER 10
            if (distance != null) 
                temporal_distance = Integer.valueOf(distance.intValue()).toString();
        }
        
        
        // A missing mode defaults to dwithin.
        String mode = TalrotixTableFunctionParamUtils.getStringParam(node, 14, null); // MODE 'dwithin' == WITHIN or 'buffer_intersects' == INTERSECTS
        if (mode == null)
            mode = MODE_DWITHIN;

        // Order of adding matters: the linestring aggregate goes first, then MIN and MAX, and the
        // field positions used after the aggregation rely on it.
        List<AggregateCall> trackAggregateCallList = new ArrayList<>();
        List<AggregateCall> searchAggregateCallList = new ArrayList<>();
        RexNode spatial_on_clause = null;
        RexNode temporal_on_clause = null;  
        
        // Operand 12 defaults to 0.0 and is truncated to an int; it selects the parsing in
        // getSpacialDistance and is passed to ST_BUFFER and ST_DWITHIN.
        int solution = TalrotixTableFunctionParamUtils.getDoubleParam(node, 12, 0.0).intValue();  // solution passed on to the spatial functions
                
        // Building spatial clause, i.e. DWITHIN or INTERSECTS predicates
        Double s_distance_val = null;              // spatial distance (null when not set)
  
        if (spatial_distance != null) {
        
            // Parsing happens before anything is pushed on the builder, so a bad distance string
            // fails without partial builder state.
            s_distance_val = getSpacialDistance(spatial_distance, solution);
      
            // prepare relational algebra to create linestrings for both tables
            final List<List<Integer>> argList = new ArrayList();
            // Each list holds x, y and time column positions in its own table; index 0 is for the
            // track table and index 1 for the search table.
            argList.add(ImmutableList.of(column_x_index, column_y_index, column_ts_index));
            argList.add(ImmutableList.of(search_column_x_index, search_column_y_index, search_column_ts_index));
          
            final List<AggregateCall> agregateCallList = new ArrayList();        
        
            for (int i = 0; i < argList.size(); i ++) {
                // Not distinct and not approximate, with no filter (-1) and empty collation; the
                // result is typed GEOMETRY.
                AggregateCall  aggr_linestrings =
                    AggregateCall.create(TalrotixSqlOperatorTable.ST_LINESTRINGFROMORDEREDPOINTS, false,
                            false, false, argList.get(i), -1, 
                            RelCollations.EMPTY, type_geometry, ORDERED_LINESTRING);
                agregateCallList.add(aggr_linestrings);
            }
            // Only one call goes to each side: index 0 to the track aggregate and index 1 to the
            // search aggregate.
            trackAggregateCallList.add(agregateCallList.get(0));
            searchAggregateCallList.add(agregateCallList.get(1));
        }
        
        
        if (temporal_distance != null) {
            // prepare relational algebra to aggregate min(ts) and max(ts) values for both tracks
            final List<Integer> aggr_fields =
                    ImmutableList.of(column_ts_index, 
                                     search_column_ts_index);

            // Each MIN/MAX call takes its column's own type, so the start and end times keep the
            // timestamp type of their source column.
            final List<RelDataType> aggr_col_types =
                    ImmutableList.of(track_table.getRowType().getFieldList().get(column_ts_index).getType(), 
                                     search_table.getRowType().getFieldList().get(search_column_ts_index).getType());

                                     
            final List<SqlAggFunction> aggrFunctions =
                    ImmutableList.of(SqlStdOperatorTable.MIN, 
                                       SqlStdOperatorTable.MAX);
        
            final List<String> aggr_column_names =
                    ImmutableList.of("STARTTIME", "ENDTIME");
        
            final List<AggregateCall> agregateCallList = new ArrayList();
        
            // Produces four calls in order: MIN and MAX of the track time, then MIN and MAX of the
            // search time, named STARTTIME and ENDTIME.
            for (int i = 0; i < aggr_fields.size(); i ++) {
                for (int j = 0; j < aggrFunctions.size(); j++) {
                    final List<Integer> aggArgList =
                        ImmutableList.of(aggr_fields.get(i));
                    AggregateCall aggrCall =
                        AggregateCall.create(aggrFunctions.get(j), false,
                                false, false, aggArgList, -1, RelCollations.EMPTY, 
                                aggr_col_types.get(i), aggr_column_names.get(j));
                     agregateCallList.add(aggrCall);
                }
            }
        
            // Calls 0 and 1 go to the track side and calls 2 and 3 to the search side.
            trackAggregateCallList.add(agregateCallList.get(0));
            trackAggregateCallList.add(agregateCallList.get(1));
            searchAggregateCallList.add(agregateCallList.get(2));
            searchAggregateCallList.add(agregateCallList.get(3));
        }
        
        // Checked after both branches, so the error is raised only when neither distance was
        // given.
        if (spatial_distance == null && temporal_distance == null)
           throw new AssertionError("Either temporal or spatial distance parameter must be specified");
        
        // push and aggregate track table
        builder.push(track_table);
        builder.aggregate(builder.groupKey(
                new int[]{column_id_index}), trackAggregateCallList);

        // push and aggregate search table
        builder.push(search_table);
        builder.aggregate(builder.groupKey(
                new int[]{search_column_id_index}), searchAggregateCallList);

        // Make the search geometry buffered in cases when MODE=>BUFFER_INTERSECTS parameters is specified
        if (spatial_distance != null && mode.equalsIgnoreCase(MODE_BUFFER_INTERSECTS)) {
            // The buffer operator is looked up by name from the registered operators.
            final SqlOperator st_buffer_op = TalrotixSqlOperatorTable.getRegisteredOperator("st_buffer");

            List<RexNode> searchProjects = new ArrayList<>();
            List<String> searchProjectNames = new ArrayList<>();

            // The loop runs once and copies field 0, the id, with its current name.
            for (int i = 0; i < 1; i++) {   // project ID column
                searchProjects.add(builder.field(i));
                searchProjectNames.add(
                        builder.peek().getRowType().getFieldList().get(i).getName());
            }

            // Field 1 is the linestring, because the spatial aggregate is always added before the
            // time aggregates.
            final RexNode search_linestring_col = builder.field(1);

            // ST_BUFFER receives the linestring, the parsed distance, an empty string literal and
            // the solution.
            searchProjects.add(
                    rx.makeCall(st_buffer_op, search_linestring_col, builder.literal(s_distance_val), builder.literal(""), builder.literal(solution)));
            searchProjectNames.add("BUFFERED_ORDERED_LINESTRING");

            // The time fields are carried over at positions 2 and 3, so the offsets used for the
            // temporal test stay the same as without this projection.
            if (temporal_distance != null) {
                // add time_min and time_max to the project
                searchProjects.add(builder.field(2));
                searchProjectNames.add(
                        builder.peek().getRowType().getFieldList().get(2).getName());
                searchProjects.add(builder.field(3));
                searchProjectNames.add(
                        builder.peek().getRowType().getFieldList().get(3).getName());            
            }

            // Replaces only the search aggregate on top of the stack; the track aggregate below is
            // unchanged.
            builder.project(searchProjects, searchProjectNames);
        }

        // Position of the start time field in the aggregated rows
        int ts_start_field_id = 1;

        // make DWITHIN or INTERSECTS clause and add it to the on clause collection
        if (spatial_distance != null) {
            // field(2, 0, 1) refers to field 1 of input 0 (the track aggregate) in the two-input
            // frame the join is about to consume.
            RexNode track_linestring_col = builder.field(2, 0, 1);

            if (mode.equalsIgnoreCase(MODE_BUFFER_INTERSECTS)) {
                // Position 1 of the search side now holds the buffered linestring from the
                // projection above.
                RexNode search_buffered_linestring_col = builder.field(2, 1, 1);
                SqlOperator st_intersects_op = TalrotixSqlOperatorTable.getRegisteredOperator("st_intersects");
                spatial_on_clause = rx.makeCall(st_intersects_op, track_linestring_col, search_buffered_linestring_col);
            } else {
                RexNode search_linestring_col = builder.field(2, 1, 1);
                SqlOperator st_dwithin_op = TalrotixSqlOperatorTable.getRegisteredOperator("st_dwithin");
                // ST_DWITHIN receives both linestrings, the parsed distance as a literal and the
                // solution.
                spatial_on_clause = rx.makeCall(st_dwithin_op, track_linestring_col, search_linestring_col, builder.literal(s_distance_val), builder.literal(solution));
            }

            // e.g. with both distances set, a row is (id, ORDERED_LINESTRING, STARTTIME, ENDTIME),
            // so the times sit at 2 and 3 instead of 1 and 2.
            ts_start_field_id ++;  // this makes that t_starttime in temporal test below will be shifted accordingly
        }

        // Makes that the time ranges of both tracks overlap within TIME_DISTANCE, i.e.
        // NOT(T_START - S_END > TEMPORAL_DISTANCE OR S_START - T_END > TEMPORAL_DISTANCE)
        if (temporal_distance != null) {
            // The same offsets apply to both inputs, because both aggregates were built with the
            // same list layout.
            RexNode t_starttime = builder.field(2, 0, ts_start_field_id);
            //   TID, STARTTIME, ENDTIME
            RexNode t_endtime = builder.field(2, 0, ts_start_field_id + 1);

            RexNode s_starttime = builder.field(2, 1, ts_start_field_id);
            //   TID, STARTTIME, ENDTIME
            RexNode s_endtime = builder.field(2, 1, ts_start_field_id + 1);
        
            // The temporal string is parsed only now, after the spatial predicate has been built.
            Pair<Integer, TimeUnit> t_distance_val = 
              getTemporalDistanceWithUnit(temporal_distance);
        
            // The left check is true when the track starts more than the distance after the search
            // ends; the right check is the mirror case.
            RexNode left_no_overlap = buildTemporalOverlapCheck(call, t_starttime, s_endtime, t_distance_val);  
            RexNode right_no_overlap = buildTemporalOverlapCheck(call, s_starttime, t_endtime, t_distance_val);  
            
            final RexCall tracks_outside =
                (RexCall) rx.makeCall(
                    SqlStdOperatorTable.OR,
                    left_no_overlap,
                    right_no_overlap);

            // e.g. with "1h", a track from 10:00 to 11:00 and a search from 13:00 to 14:00 give
            // s_start - t_end = 2 > 1, so the OR is true, NOT makes it false and the pair is
            // dropped.
            temporal_on_clause =  rx.makeCall(SqlStdOperatorTable.NOT, tracks_outside);
        }
        
        // Make join expressions and push them onto of two aggregates 
        RexNode t_id = builder.field(2, 0, 0);
        // References made with field(2, ...) keep their meaning over the joined row, whose fields
        // are the track fields followed by the search fields; the id is field 0 on both sides.
        RexNode s_id = builder.field(2, 1, 0);
        
        // At least one clause is set, because the check above throws when both distances are
        // missing.
        RexCall on_clause = null;
        
        if (spatial_on_clause != null && temporal_on_clause != null)
            on_clause = (RexCall) rx.makeCall(SqlStdOperatorTable.AND, spatial_on_clause, temporal_on_clause);
        else if (spatial_on_clause != null)
            on_clause = (RexCall) spatial_on_clause;
        else
            on_clause = (RexCall) temporal_on_clause;
        
        // The join pops both aggregates and pushes the joined relation.
        builder.join(JoinRelType.INNER,
                on_clause);

        //   TID, TID
        builder.projectNamed(ImmutableList.of(t_id, s_id), null, true);

        // Registers the projected join as equivalent to the matched table-function scan.
        call.transformTo(builder.build());
    }

    /**
     * A scan with no call yields an empty name and therefore does not match; the name comparison
     * ignores case.
     */
    public static boolean isTrackDWithinFunction(TableFunctionScan tf)
    {
        RexCall rexCall = (RexCall) tf.getCall();
        final String operator_name =
                rexCall == null ? "" : rexCall.getOperator().getName();
        return (operator_name.equalsIgnoreCase("ST_TRACK_DWITHIN"));
    }

    //~ Inner Interfaces -------------------------------------------------------

    /** Rule configuration. */
    @Value.Immutable
    public interface Config extends RelRule.Config
    {
        /**
         * The rule fires on any TableFunctionScan accepted by isTrackDWithinFunction, whatever its
         * inputs.
         */
        Config DEFAULT = ImmutableTalrotixTrackDWithinRule.Config.of()
                .withOperandSupplier(b0 -> b0.operand(TableFunctionScan.class)
                        .predicate(TalrotixTrackDWithinRule::isTrackDWithinFunction).anyInputs()).as(Config.class);

        /**
         * Builds the rule from this configuration.
         */
        @Override default TalrotixTrackDWithinRule toRule()
        {
            return new TalrotixTrackDWithinRule(this);
        }
    }
}
