/*
 * Converts Calcite relational nodes into endpoint operators and prepares the data that goes with
 * them. It builds a set-operation operator (union, intersect, except) by converting each input
 * through visitChild, merging a foldable child projection into the set operation where it can. It
 * also rewrites a Project or Calc over a VALUES list that carries KI_DEFAULT markers into a plain
 * Values with NULLs in those columns. It then turns Values tuples into GenericRecords shaped to a
 * target table type, narrowing the schema when columns are defaulted or kept as strings. Converted
 * operators are shared through relList, in emission order, and equivMap, keyed by node identity,
 * so a node reached twice yields one operator.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.midadex.GenericRecord;
import com.midadex.Type;
import com.talrotix.planner.PlannerSettings;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Calc;
import org.apache.calcite.rel.core.Intersect;
import org.apache.calcite.rel.core.Minus;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.Union;
import org.apache.calcite.rel.core.Values;
import org.apache.calcite.rel.logical.LogicalValues;
import org.apache.calcite.rel.physical.TalrotixPIntersect;
import org.apache.calcite.rel.physical.TalrotixPMinus;
import org.apache.calcite.rel.physical.TalrotixPUnion;
import org.apache.calcite.rel.rules.TalrotixRelDistributionContext;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexDigestIncludeType;
import org.apache.calcite.rex.RexFieldAccess;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexLocalRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexProgram;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.fun.TalrotixSqlOperatorTable;
import org.apache.calcite.sql.type.SqlTypeFamily;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.util.ReflectiveVisitor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reflective visitor whose state (the operator list, the node-to-operator map and the multi-table
 * counter) is shared by every conversion made through one instance.
 */
public class RelToEndpointConverter implements ReflectiveVisitor {
    private static final Logger log = LogManager.getLogger(RelToEndpointConverter.class.getName());

    /**
     * Operators in the order they were produced; a set operator is appended only after all its
     * inputs have been visited and appended.
     */
    private final List<EndpointOperator> relList;
    /**
     * Keyed by object identity rather than equals, so only the very same RelNode instance reuses
     * an already built operator.
     */
    private final IdentityHashMap<RelNode, EndpointOperator> equivMap;

    private final PlannerSettings plannerSettings;
    /**
     * Raised when buildSetOperatorEndpoints starts and lowered after the new SetOp is registered,
     * so it is above zero while the set operation's children are being converted.
     */
    private int multiTableOpCounter = 0; // Incremented while building multi-table operations


    /**
     * Visits every input of the set node in order, records one source table name and one
     * projection list per input, picks the mode and options from kind and the node's flags, then
     * builds, registers and caches one SetOp.
     */
    private EndpointOperator buildSetOperatorEndpoints(RelNode setNode, SqlKind kind)
    {
      ArrayList<String> tableNames = new ArrayList<String>();
      List<List<String>> projectionsList = new ArrayList<List<String>>();
      List<EndpointOperator> inputOperatorList = new ArrayList<EndpointOperator>();
      multiTableOpCounter++;
      boolean isParameterized = false;

      log.debug("Building set operator endpoint");

      // A node converted earlier returns its cached operator and is re-added to relList only if it
      // is not already there, so the list never holds it twice.
      if( equivMap.get(setNode) != null ) {
        EndpointOperator eop = equivMap.get(setNode);
        if( !relList.contains(eop) )
        {
          relList.add(eop);
        }
        return eop;
      }

      // Children are converted before the SetOp exists, so their operators reach relList first and
      // the SetOp always follows its inputs.
      for (int i=0;i<setNode.getInputs().size();++i)
      {
        EndpointOperator childOp = visitChild(i, setNode.getInputs().get(i), setNode);
        log.trace("set operator child:" + i + " node: " + childOp.toString());

        // This flag is set before the folding test below, so it still applies when the projection
        // is not folded.
        if (childOp instanceof CreateProjectionOp && ((CreateProjectionOp)childOp).projectionReferencesBM25Global()) {
            // A projection referencing a bm25 global table is flagged for explicit materialization
            ((CreateProjectionOp)childOp).setForceMaterialization(true);
        }

      	String tableName;
      	List<String> currentProjectList;
      	/*
      	 * Check whether the input is a foldable, unfiltered CreateProjectionOp with an
      	 * input of its own, so that its projection can be merged into the set operator
      	 */

        if (childOp instanceof CreateProjectionOp &&
                ((CreateProjectionOp)childOp).canBeFolded(false) &&
                childOp.getInput() != null &&
                !((CreateProjectionOp)childOp).hasFilter())
        {
          //Input side merge of two projections. We need to use the input table name
          //and expression list from the child node, and use the child's input as the operator input
          CreateProjectionOp createProjChild = (CreateProjectionOp)childOp;
          // Folding skips the child projection: for child P over input T, the set operation reads
          // T's output table using P's expression list and depends on T instead of P.
          tableName = createProjChild.getInput().getOutputTableName();
          currentProjectList = createProjChild.getExprList();
          // The grandchild, not the child projection, becomes the dependency in the folded case.
          inputOperatorList.add(childOp.getInput());
          // Only a folded child sets this; a later folded child overwrites it and non-folded
          // children leave it as it was.
          isParameterized = createProjChild.isParametrized();
        }
        else //Regular case: InputSide projection is not possible between the parent set operator and the child
        {
          //Input side projection is not possible. Keep the current child's output table name and expression list
          tableName = childOp.getOutputTableName();
          // A ScanOp is not listed as an input operator, yet its output table name is still
          // recorded below.
          if (!(childOp instanceof ScanOp))
            inputOperatorList.add(childOp);
          // Use the child's own column names
          currentProjectList = getColumnNames(setNode.getInputs().get(i).getRowType().getFieldList());
        }

        // tableNames and projectionsList grow together, so index k of each always describes input
        // k.
        tableNames.add(tableName);
        projectionsList.add(currentProjectList);
      }

      // We ask the SetOp for the field list and turn it into a vector of
      // strings, containing the column names.
      List<String> finalProjectionList = getColumnNames(setNode.getRowType().getFieldList());

      // Options are filled per kind; a kind other than UNION, INTERSECT or EXCEPT leaves the map
      // without a mode.
      Map<String, String> optionsMap = new HashMap<String, String>();

      // Union sets mode to union_all or union; intersect and except likewise append _all when the
      // node's all flag is set.
      if (kind.equals(SqlKind.UNION)) {
        if( ((Union)setNode).all ) {
          optionsMap.put("mode", "union_all");
          // Virtual union is requested only when enabled in the planner settings, the node lacks
          // the ki_hint_no_virtual_union hint (case-insensitive) and at least one input table is
          // not SYSTEM.ITER; two SYSTEM.ITER inputs therefore get no virtual_union.
          if( plannerSettings.isVirtualUnionEnabled()
            && !((Union) setNode).getHints().stream().anyMatch(h -> h.hintName.equalsIgnoreCase("ki_hint_no_virtual_union"))
            && !tableNames.stream().allMatch(name -> name.equals("SYSTEM.ITER")) )
          {
            optionsMap.put("virtual_union", "true");
          }
        } else {
          optionsMap.put("mode", "union");
        }

        // partial_distinct depends only on the physical union's flag, so it can accompany either
        // union or union_all.
        if ((setNode instanceof TalrotixPUnion) && ((TalrotixPUnion)setNode).partialDistinct)
          optionsMap.put("partial_distinct", "true");

      } else if (kind.equals(SqlKind.INTERSECT)) {
        // The casts are sound because kind INTERSECT or EXCEPT is expected to come with an
        // Intersect or Minus node.
        if( ((Intersect)setNode).all )
          optionsMap.put("mode", "intersect_all");
        else
          optionsMap.put("mode", "intersect");
      } else if (kind.equals(SqlKind.EXCEPT)) {
        if( ((Minus)setNode).all )
          optionsMap.put("mode", "except_all");
        else
          optionsMap.put("mode", "except");
      }

      // Stays null for any set node that is not one of the three physical set-operator classes.
      TalrotixRelDistributionContext distContext = null;

      if( setNode instanceof TalrotixPUnion )
        distContext = ((TalrotixPUnion)setNode).relDistCtxt;
      else if( setNode instanceof TalrotixPIntersect )
        distContext = ((TalrotixPIntersect)setNode).relDistCtxt;
      else if( setNode instanceof TalrotixPMinus )
        distContext = ((TalrotixPMinus)setNode).relDistCtxt;

      // The result table id is generated with the SetOp_ prefix; the original set node is passed
      // along with the collected lists.
      SetOp setOp = new SetOp( getOperatorId(),
                               inputOperatorList,
                               getResultTableId("SetOp_"),
                               tableNames,
                               projectionsList,
                               finalProjectionList,
                               optionsMap,
                               isParameterized,
                               distContext,
                               setNode ) ;

      // Registering in both structures makes a later visit of the same node take the cache branch
      // at the top.
      relList.add(setOp);
      equivMap.put(setNode, setOp);
      // Lowered only on this path; the cache-hit return above leaves the counter as it is.
      multiTableOpCounter--;

      return setOp;
    }

    /**
     * Attempts to parse a string value into an epoch time in milliseconds.
     * Supports parsing as:
     * - Timestamp literal, otherwise
     * - Date literal, otherwise
     * - Time literal
     *
     * @return The epoch time in milliseconds, or null if the string could not be parsed
     */
    private Long stringToEpochMillis(RexBuilder rexBuilder, String str) {

        // Formats are tried in a fixed order, timestamp then date then time, and the first one
        // that parses wins.
        RelDataTypeFactory tf = rexBuilder.getTypeFactory();

        // Attempt to parse a timestamp
        try {
            // Any exception or assertion error from parsing counts as failure and moves on to the
            // next format.
            RelDataType type = tf.createSqlType(SqlTypeName.TIMESTAMP);
            RexLiteral lit = RexLiteral.fromJdbcString(type, SqlTypeName.TIMESTAMP, str);
            return lit.getValueAs(Long.class);
        } catch (Exception | AssertionError ex) {
        }

        // Attempt to parse a date
        try {
            // Converts days since epoch to millis
            RelDataType type = tf.createSqlType(SqlTypeName.DATE);
            RexLiteral lit = RexLiteral.fromJdbcString(type, SqlTypeName.DATE, str);
            int daysSinceEpoch = lit.getValueAs(Integer.class);
            // The long constant makes the product long: 20000 days gives 1,728,000,000,000 ms,
            // which would overflow an int.
            return daysSinceEpoch * 86400000L;
        } catch (Exception | AssertionError ex) {
        }

        // Attempt to parse a time
        try {
            // Value is milliseconds of the day
            RelDataType type = tf.createSqlType(SqlTypeName.TIME);
            RexLiteral lit = RexLiteral.fromJdbcString(type, SqlTypeName.TIME, str);
            int millisOfDay = lit.getValueAs(Integer.class);
            // A time gives milliseconds since midnight, with no date part, so 01:00:00 gives
            // 3600000.
            return (long)millisOfDay;
        } catch (Exception | AssertionError ex) {
        }

        // Reached only when all three parses failed.
        return null;
    }

    /**
     * Result of detecting and stripping the KI_DEFAULT marker from an INSERT input.
     * values is the original Values or a synthetic Values built from a Project or
     * Calc over a Values, whose DEFAULT markers have been replaced with typed NULL
     * literals. defaultMarkerCols is the set of column positions (0-based) that were
     * marked DEFAULT.
     */
    private static final class UnwrappedInsert {
      /**
       * Either the caller's own Values or the synthetic one built with NULLs at the default
       * positions.
       */
      final Values values;
      /**
       * Empty for a plain VALUES input; otherwise holds every projection position that was a
       * default marker.
       */
      final Set<Integer> defaultMarkerCols;
      UnwrappedInsert(Values values, Set<Integer> defaultMarkerCols) {
        this.values = values;
        this.defaultMarkerCols = defaultMarkerCols;
      }
    }

    /** Strips wrapping CASTs so a CAST(DEFAULT AS T) marker is detected too. */
    private static RexNode stripCasts(RexNode n) {
      // Loops so nested casts are removed too, e.g. CAST(CAST(x AS A) AS B) gives x.
      while (n instanceof RexCall && n.isA(SqlKind.CAST)) {
        n = ((RexCall)n).getOperands().get(0);
      }
      return n;
    }

    /** True if the (possibly cast-wrapped) expression is the KI_DEFAULT marker. */
    private static boolean isDefaultMarker(RexNode n) {
      n = stripCasts(n);
      // The operator is compared by reference against the single KI_DEFAULT instance.
      return n instanceof RexCall
          && ((RexCall)n).getOperator() == TalrotixSqlOperatorTable.KI_DEFAULT;
    }

    /**
     * A non-empty Values input is returned as is, with no DEFAULT columns.
     * If the input is a Project (or unfiltered Calc) over a non-empty Values and
     * carries one or more KI_DEFAULT markers, returns an equivalent Values with each
     * marker replaced by a typed NULL literal (so the generic conversion path can
     * process it), along with the set of column positions that were DEFAULT.
     * Returns null otherwise.
     */
    private UnwrappedInsert tryUnwrapInsertInput(RelNode input) {
      // Case 1: the input is a Values directly (VALUES (...)).
      if (input instanceof Values) {
        // An empty VALUES list gives null, the same as an unsupported input.
        Values values = (Values) input;
        if (values.getTuples().size() > 0) {
          return new UnwrappedInsert(values, Collections.emptySet());
        }
        return null;
      }
      // Case 2: a Project (or Calc) over a Values (SELECT ... FROM VALUES).
      List<RexNode> projItems;
      RelNode below;
      RelDataType projRowType;
      // Both branches set the same three variables: the projection items, the node below and the
      // output row type.
      if (input instanceof Project) {
        Project proj = (Project) input;
        projItems = new ArrayList<>(proj.getProjects());
        below = proj.getInput();
        projRowType = proj.getRowType();
      } else if (input instanceof Calc) {
        // Inline the Calc's projections, expanding its local references.
        Calc calc = (Calc) input;
        RexProgram prog = calc.getProgram();
        // A Calc with a condition could drop rows, so rewriting it as plain VALUES would change
        // the result.
        if (prog.getCondition() != null) {
          return null; // don't fold a filtered Calc
        }
        projItems = new ArrayList<>();
        for (RexLocalRef ref : prog.getProjectList()) {
          // Expanding local refs turns each output into a full expression over the Calc's input,
          // comparable to a Project item.
          projItems.add(prog.expandLocalRef(ref));
        }
        below = calc.getInput();
        projRowType = calc.getRowType();
      } else {
        return null;
      }
      // Only one level of Project or Calc directly above a non-empty Values is handled.
      if (!(below instanceof Values)) {
        return null;
      }
      Values valuesIn = (Values) below;
      if (valuesIn.getTuples().isEmpty()) {
        return null;
      }
      // colCount is the projection's width, which can differ from the width of the Values rows.
      int colCount = projItems.size();
      // Identify the DEFAULT columns and check that every (non-default) item in the
      // projection is a simple input/field reference or literal the generic Values path
      // can already handle. If anything else is present, leave the node untouched.
      boolean[] isDefault = new boolean[colCount];
      boolean anyDefault = false;
      for (int c = 0; c < colCount; c++) {
        if (isDefaultMarker(projItems.get(c))) {
          isDefault[c] = true;
          anyDefault = true;
          continue;
        }
        RexNode e = stripCasts(projItems.get(c));
        // Any computed expression, such as a function call, aborts the rewrite, because it would
        // have to be evaluated to become a literal.
        if (!(e instanceof RexLiteral) && !(e instanceof RexInputRef)
            && !(e instanceof RexFieldAccess)) {
          return null;
        }
      }
      // Without a marker the rewrite would change nothing, so null sends the caller down its usual
      // path.
      if (!anyDefault) {
        return null;
      }
      RexBuilder rexBuilder = input.getCluster().getRexBuilder();
      List<RelDataTypeField> projFields = projRowType.getFieldList();
      // Rebuild each VALUES row against the projection so DEFAULT columns become typed
      // NULL literals and column references become the source row's literals.
      List<ImmutableList<RexLiteral>> newTuples = new ArrayList<>();
      // Each source row yields one new row of exactly colCount literals.
      for (List<RexLiteral> srcRow : valuesIn.getTuples()) {
        List<RexLiteral> newRow = new ArrayList<>();
        for (int c = 0; c < colCount; c++) {
          if (isDefault[c]) {
            // The NULL takes the projection column's type, so the synthetic row still matches
            // projRowType.
            newRow.add(rexBuilder.makeNullLiteral(projFields.get(c).getType()));
          } else {
            RexNode e = stripCasts(projItems.get(c));
            // Resolve a reference to the leaf VALUES row: a RexInputRef indexes by
            // ordinal, a field access is resolved to its field's ordinal.
            int srcIdx = -1;
            if (e instanceof RexInputRef) {
              srcIdx = ((RexInputRef) e).getIndex();
            } else if (e instanceof RexFieldAccess) {
              // A field access is resolved by the accessed field's index alone.
              srcIdx = ((RexFieldAccess) e).getField().getIndex();
            }
            if (srcIdx >= 0) {
              // For projection [$1, DEFAULT, 'x'] over row (10, 20), the new row is (20, NULL,
              // 'x').
              newRow.add(srcRow.get(srcIdx));
            } else {
              // Reached only for a literal, since the check above allowed nothing else; casts
              // around it were already stripped.
              newRow.add((RexLiteral) e);
            }
          }
        }
        newTuples.add(ImmutableList.copyOf(newRow));
      }
      // The synthetic node uses the projection's row type, so column names and types match the
      // rewritten input.
      Values synthetic = LogicalValues.create(input.getCluster(), projRowType,
          ImmutableList.copyOf(newTuples));
      Set<Integer> defaultCols = new HashSet<>();
      for (int c = 0; c < colCount; c++) {
        if (isDefault[c]) defaultCols.add(c);
      }
      return new UnwrappedInsert(synthetic, defaultCols);
    }

    /**
     * Builds one GenericRecord of tgtType per tuple, converting each field by source family and
     * target Java type; when columns are defaulted or kept as strings it then rebuilds the records
     * under a narrowed type and records that schema in options.
     */
    private ArrayList<Object> getInsertData(Values node, Type tgtType,
                                            RelDataType tgtRowType,
                                            Map<String, String> options,
                                            Set<Integer> defaultMarkerCols) {
        ArrayList<Object> data = new ArrayList<Object>();
        List<RelDataTypeField> fieldList = node.getRowType().getFieldList();
        // Kept outside the loops so their last values stay in scope across the whole conversion.
        SqlTypeName sourceSqlType = SqlTypeName.ANY, tgtSqlType = SqlTypeName.ANY;
        // Timestamp columns where some value parsed neither as a number nor as a date or time;
        // these change to string type in the narrowed schema.
        Set<Integer> stringTimestampCols = new HashSet<Integer>(); // columns kept as strings because not parseable as epoch millis
        // Declared outside the try so the catch can name the field that was being converted.
        int i = 0;
        try {
          for (int j=0; j < node.getTuples().size(); j++) {
            GenericRecord insertRecord = new GenericRecord(tgtType);
            for (i = 0; i < fieldList.size(); i++) {
              // Branches are tested in order and the first match wins, so a CHARACTER value for a
              // Long column never reaches the generic NUMERIC branch.
              SqlTypeFamily srcTypeFamily = node.getTuples().get(j).get(i).getTypeName().getFamily();
              sourceSqlType = node.getTuples().get(j).get(i).getTypeName();
              Class<?> tgtJavatype = tgtType.getColumn(i).getType();
              RelDataTypeField fieldType = fieldList.get(i);
              tgtSqlType = fieldType.getType().getSqlTypeName();
              // Applies when a Long column receives a character literal.
              if( tgtJavatype == Long.class && srcTypeFamily == SqlTypeFamily.CHARACTER )
              {
                // The incoming CHAR value is converted to a Long when it parses as a number;
                // otherwise, for timestamp columns, it is parsed as a date/time string.
                String insertValue = node.getTuples().get(j).get(i).getValueAs(String.class);
                boolean tryStringAsDatTime = false;
                try
                {
                  // Parsed through BigDecimal, so "42.7" is stored as 42 and "1e3" as 1000.
                  insertRecord.put(i, new BigDecimal( insertValue ).longValue() );
                }
                catch (Exception ex)
                {
                  // If this is a datetime field, we want to try to parse the string
                  if (tgtType.getColumn(i).getProperties().contains("timestamp"))
                    tryStringAsDatTime = true;
                }

                if (tryStringAsDatTime)
                {
                  // Try to parse the string as timestamp / date / time and insert epoch value
                  RexBuilder rexBuilder = node.getCluster().getRexBuilder();
                  // '2020-01-02 00:00:00' parses as a timestamp; '2020-01-02' fails that and
                  // parses as a date.
                  Long epochMillis = stringToEpochMillis(rexBuilder, insertValue);
                  if (epochMillis != null) {
                      // Successfully parsed the value
                      insertRecord.put(i, epochMillis);
                  } else {
                      // Couldn't parse as timestamp, date, or time; fall back to keep string value
                      insertRecord.put(i, insertValue);
                      // The column is remembered so its type is changed to string after all rows
                      // are built.
                      stringTimestampCols.add(i);
                  }
                }
              }
              else if( tgtJavatype == Float.class && srcTypeFamily == SqlTypeFamily.CHARACTER )
              {
                // A non-numeric string throws here and is reported by the outer catch as invalid
                // data.
                insertRecord.put(i, Float.parseFloat( node.getTuples().get(j).get(i).getValueAs(String.class) ) );
              }
              else if( ((srcTypeFamily == SqlTypeFamily.NUMERIC) || (srcTypeFamily == SqlTypeFamily.DATE) ||
                       (srcTypeFamily == SqlTypeFamily.TIME) || (srcTypeFamily == SqlTypeFamily.TIMESTAMP))
                       && tgtJavatype == String.class && !node.getTuples().get(j).get(i).isNull())
              {
                // The type-free digest gives the literal's textual form, used when the target
                // column holds strings.
                String insertValue = node.getTuples().get(j).get(i).computeDigest(RexDigestIncludeType.NO_TYPE);
                insertRecord.put(i, insertValue);
              }
              else if( tgtJavatype == ByteBuffer.class && !node.getTuples().get(j).get(i).isNull() )
              {
                // Stays -1 unless one of the column's properties names a vector dimension.
                int nDims = -1;
                Type.Column tgtColumn = tgtType.getColumn(i);
                //Determine the vector dimensions from the target column's properties,
                //if it is a vector column
                for( String prop: tgtColumn.getProperties() ) {
                    // The first property that yields a dimension is used; the rest are not
                    // examined.
                    nDims = EndpointOpUtil.getVectorTypeDimensions(prop);
                    if( nDims != -1 )
                      break;
                }

                byte[] temp;

                // A DECIMAL gives its unscaled value as big-endian two's complement bytes: 2.56
                // has unscaled 256, giving bytes {1, 0}.
                if( node.getTuples().get(j).get(i).getTypeName() == SqlTypeName.DECIMAL ) {
                  //DECIMAL literal: use the bytes of its unscaled value
                  BigDecimal value = node.getTuples().get(j).get(i).getValueAs(BigDecimal.class);
                  BigInteger bigInteger = value.unscaledValue();
                  temp = bigInteger.toByteArray();
                }
                else if( nDims != -1 && node.getTuples().get(j).get(i).getTypeName() == SqlTypeName.CHAR )
                {
                  //Vector given as a JSON float array: store as little-endian floats
                  String value = node.getTuples().get(j).get(i).getValueAs(String.class);
                  float[] fArray;
                  try {
                    // The string must be a JSON array of numbers such as "[1.0, 2.5]".
                    fArray = new ObjectMapper().readValue(value, float[].class);
                  } catch( Exception ex ) {
                    throw new RuntimeException( "Unable to read vector data for column:" + tgtColumn.getName() );
                  }
                  // The array length must equal the column's declared dimension exactly.
                  if( fArray.length != nDims )
                    throw new RuntimeException( "Unmatched vector dimensions: " + nDims + " for column:" + tgtColumn.getName() );

                  // Four bytes per float: a two-element vector takes 8 bytes, written
                  // little-endian.
                  temp = new byte[4 * fArray.length];
                  ByteBuffer.wrap(temp).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().put(fArray);
                }
                else {
                  // Other literals, such as binary ones, are stored as their raw bytes.
                  temp = node.getTuples().get(j).get(i).getValueAs(byte[].class);
                }
                insertRecord.put(i, ByteBuffer.wrap(temp));
              }
              else if( srcTypeFamily == SqlTypeFamily.NUMERIC && fieldType.getType().getFamily() == SqlTypeFamily.NUMERIC && !node.getTuples().get(j).get(i).isNull() )
              {
                // Convert the numeric value to the exact Java type of the target column

                Comparable value = node.getTuples().get(j).get(i).getValue();
                Object newValue = null;
                Class<?> clazz = tgtType.getColumn(i).getType();
                // A value whose class already matches the column type is stored as is.
                if( clazz == value.getClass() )
                {
                    newValue = value;
                }
                else
                {
                    // Going through the value's string keeps the digits exact before narrowing.
                    BigDecimal val = new BigDecimal(value.toString());
                    // The exact variants throw on a fraction or out-of-range value, e.g. 3.5 into
                    // Integer, and the outer catch reports it.
                    if (clazz == Long.class) newValue = clazz.cast( val.longValueExact() );
                    if (clazz == Integer.class) newValue = clazz.cast( val.intValueExact() );
                    if (clazz == Short.class) newValue = clazz.cast( val.shortValueExact() );
                    if (clazz == Byte.class) newValue = clazz.cast( val.byteValueExact() );
                    // Floating targets round instead of throwing.
                    if (clazz == Double.class) newValue = clazz.cast( val.doubleValue() );
                    if (clazz == Float.class) newValue = clazz.cast( val.floatValue() );
                }
                insertRecord.put(i, newValue);
              }
              else if (sourceSqlType == SqlTypeName.CHAR && tgtSqlType == SqlTypeName.INTEGER && !node.getTuples().get(j).get(i).isNull())
              {
                String value = node.getTuples().get(j).get(i).getValueAs(String.class);
                // A non-integer string throws NumberFormatException, reported by the outer catch.
                Integer newValue = Integer.parseInt(value);
                insertRecord.put(i, newValue);
              }
              else if (node.getTuples().get(j).get(i).getTypeName() == SqlTypeName.BOOLEAN) {
                // Booleans are stored as the integers 1 and 0.
                insertRecord.put(i, (node.getTuples().get(j).get(i).isAlwaysTrue() ? 1 : 0));
              }
              else
                insertRecord.put(i, node.getTuples().get(j).get(i).getValueAs(tgtType.getColumn(i).getType()));
            }

            // The record is added only after every field converted, so a failure keeps any partial
            // record out of data.
            data.add(insertRecord);
          }
        }
        catch( Exception ex )
        {
          // Every failure inside the loops ends here, reported by the name of field i.
          throw new RuntimeException("Invalid data value supplied for " + fieldList.get(i).getName() );
        }

            // If any fields were marked DEFAULT, remove the field for those
            // columns, adjust the base schema accordingly so the back end can
            // provide the default values; For the case of string values not parsed as date/time,
            // the field type also must be changed to string.

            // Detect whether we have default or string/timestamp issue
            if (options != null && !data.isEmpty() && (!defaultMarkerCols.isEmpty() || !stringTimestampCols.isEmpty()))
            {
			    // Filter the table's columns to just those used
			    int colCount = tgtType.getColumnCount();
			    // keep is indexed by the target type's columns, which the loops above assumed line
			    // up with the Values fields one to one.
			    boolean[] keep = new boolean[colCount];
			    Arrays.fill(keep, true);

			    // Defaulted columns are dropped from the schema so the back end can supply their
			    // defaults.
			    for (int col : defaultMarkerCols)
			    {
				    keep[col] = false;
			    }

			    // Make sure string-fallback timestamp columns are marked as type string so
			    // that matches the schema
			    List<Type.Column> partialColumns = new ArrayList<>();
			    // Kept columns are copied in their original order, so the narrowed type preserves
			    // relative column order.
			    for (int col = 0; col < colCount; col++)
			    {
				    if (keep[col]) {
                        Type.Column tcol = tgtType.getColumn(col);
				        if (stringTimestampCols.contains(col)) {
                            // Change to String class, keeping only the nullable property
                            List<String> props = new ArrayList<>();
                            // Only nullability carries over; any other property, timestamp
                            // included, is dropped for the string column.
                            if (tcol.isNullable()) {
                                props.add("nullable");
                            }
                            // The column keeps its name but becomes a String column.
                            partialColumns.add(new Type.Column(tcol.getName(), String.class, props));
                        } else {
                        	// Other kept columns keep their type and properties unchanged.
                        	partialColumns.add(new Type.Column(tcol.getName(), tcol.getType(), tcol.getProperties()));
                        }
                    }
			    }

			    // Create new table schema containing just the necessary columns
			    Type partialType = new Type(partialColumns);

			    // Create new records matching the new schema
			    ArrayList<Object> newData = new ArrayList<Object>();
			    // Every record is rebuilt, including rows whose value in a string-fallback column
			    // did parse to epoch millis.
			    for (Object row : data)
			    {
				    GenericRecord oldRec = (GenericRecord)row;
				    GenericRecord newRec = new GenericRecord(partialType);
				    int newIdx = 0;
				    for (int col = 0; col < colCount; col++)
				    {
				    	if (keep[col]) {
				    		// Values are read by the original column index.
				    		Object value = oldRec.get(col);

				    		// A parsed epoch value in a string-fallback column becomes its decimal
				    		// text, so every value in that column is a string.
				    		if (stringTimestampCols.contains(col) && value != null) {
				    		    // Convert to string at proper index
							    value = value.toString();
                            }
                            // newIdx packs the kept columns: with four columns and column 1
                            // defaulted, old 0, 2, 3 go to new 0, 1, 2.
                            newRec.put(newIdx++, value);
                        }
				    }
				    newData.add(newRec);
			    }
			    // The narrowed records replace the originals.
			    data = newData;

			    // Add the request_schema_str option
			    options.put("request_schema_str", partialType.getBaseDefinition());
		    }

        // When narrowing happened, the caller's options map now also holds request_schema_str.
        return data;
    }

   //This function recurses over the input operators to check whether the source of the given
   //input operator includes the target table name. Returns false if the target table is read
   //through operators that do not materialize it
   boolean isTargetTableMaterialized(EndpointOperator input, String targetTableName) {
     // Collects the operators to examine: a join's inputs, or the given operator alone.
     List<EndpointOperator> inputs = new ArrayList<EndpointOperator>();

     // A missing input counts as not materialized.
     if(input == null)
       return false;

     if(input instanceof JoinOp) {
       inputs.addAll(((JoinOp)input).getInputs());
       // A join with no input operators that lists the target table reads it directly.
       if(inputs.isEmpty() && ((JoinOp)input).tableNames.contains(targetTableName))
         return false;
     }
     else {
       inputs.add(input);
     }

     for(EndpointOperator currentOp : inputs) {
       // A nested join that names the target fails at once; otherwise its own inputs are checked
       // recursively.
       if (currentOp instanceof JoinOp) {
         if (((JoinOp)currentOp).tableNames.contains(targetTableName))
           return false;
         if (!isTargetTableMaterialized(currentOp, targetTableName))
           return false;
       } else if (currentOp instanceof CreateProjectionOp) {
         // A materialized projection ends the search on its branch; one that is not is checked for
         // reading the target, then followed to its input.
         if (!currentOp.isMaterialized()) {
           if (((CreateProjectionOp)currentOp).getInputTableName().equals(targetTableName))
             return false;
           if (!isTargetTableMaterialized(currentOp.getInput(),targetTableName))
             return false;
         }
       }
     }

     // Reached only when no branch reads the target through an unmaterialized operator.
     return true;
   }

}
