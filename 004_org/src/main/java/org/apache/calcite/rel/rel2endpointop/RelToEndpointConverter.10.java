/*
 * Builds endpoint operators from Calcite relational nodes and appends them to an ordered operator
 * list. That list and an identity map from nodes to operators are shared by every helper. A single
 * counter supplies both increasing operator ids and the numbers in temporary table names. The
 * helpers cover several jobs: no-op mutations over empty input, type and table creation, column
 * index-to-name maps, and inputs for scalar subqueries, which are planned recursively. After a
 * plan is built, a consumer graph over the finished list decides where each temporary table can be
 * cleared. Separate helpers render multi-join filters into join strings and map Calcite join types
 * to SQL join types.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.google.common.collect.ImmutableList;
import com.midadex.Type;
import com.midadex.protocol.base_table_info;
import com.midadex.protocol.object_info_kind;
import com.talrotix.planner.TalrotixPlannerContext;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.PlannerSettings;
import com.talrotix.planner.PlannerUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.core.TableModify;
import org.apache.calcite.rel.rules.TalrotixMultiJoin;
import org.apache.calcite.rel.rules.LoptMultiJoin;
import org.apache.calcite.rel.rules.MultiJoin;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexProgram;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.rex.RexVisitorImpl;
import org.apache.calcite.sql.JoinType;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.ReflectiveVisitor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RelToEndpointConverter implements ReflectiveVisitor {
  /* log4j instance for RelToEndpointConverter */
  private static final Logger log = LogManager.getLogger(RelToEndpointConverter.class.getName());

  /**
   * Operators in creation order. Several helpers treat the last element as the most recently built
   * operator, so appends must happen in dependency order.
   */
  private final List<EndpointOperator> relList;

  /**
   * Keyed by identity, so two structurally equal nodes still map to separate operators.
   * removeLastRel deletes from the values view, not by key.
   */
  private final IdentityHashMap<RelNode, EndpointOperator> equivMap;

  private final PlannerSettings plannerSettings;
  /**
   * Parallel to the operator list passed to addClearTableRequests: entry i holds the table names
   * to clear once operator i has run.
   */
  private final List<List<String>> clearTableList = new ArrayList<>();
  private final RexToStringConverter rexToStringConverter;
  private final TalrotixSchema rootSchema;
  /**
   * Incremented by getOperatorId and only read by getResultTableId, so a table name carries the id
   * of the operator allocated just before it.
   */
  private Integer counter = 0;
  /**
   * True while a scalar subquery is being planned. It is saved and restored around each nested
   * plan, so nesting unwinds correctly.
   */
  private boolean processingSSQ;

  /**
   * Converts TableModify over an empty Values subtree to an endpoint operator
   * that needs no inputs. Emits a no-op for the requested mutation:
   * {@code expression="1=0"} for INSERT, a 1=0 filter for UPDATE, and a
   * 1=0 filter for DELETE.
   *
   * Returns null for any other operation.
   */
  private EndpointOperator visitTableModifyEmptyInput(TableModify modify) {
    // The same qualified name is used as both source and target table of the no-op append below.
    String tableName = EndpointOpUtil.getQualifiedName(modify.getTable().getQualifiedName(), rootSchema);
    EndpointOperator result;

    log.trace("TableModify over empty Values — emitting no-op {} on {}.",
        modify.getOperation(), tableName);

    // Only the three mutation kinds are mapped. Anything else returns null without adding an
    // operator to relList.
    switch (modify.getOperation()) {
      case INSERT: {
        Map<String, String> options = new HashMap<>();
        options.put("expression", "1=0");

        // Use table's column names for the identity field mapping
        Map<String, String> fieldMap = new HashMap<>();
        // Identity mapping over every column of the target row type, so the append reads and
        // writes the same column names.
        for (RelDataTypeField field : modify.getTable().getRowType().getFieldList()) {
          fieldMap.put(field.getName(), field.getName());
        }

        // No parent operator and an empty input list, since the Values subtree produces no rows to
        // feed in.
        AppendRecordsOp appendOp = new AppendRecordsOp(
            getOperatorId(),
            null,
            new ArrayList<>(),
            tableName,
            tableName,
            fieldMap,
            options,
            false
        );
        relList.add(appendOp);
        result = appendOp;
        break;
      }
      case UPDATE: {
        List<String> filterList = new ArrayList<>();
        filterList.add("1=0");

        Map<String, String> options = new HashMap<>();
        options.put("use_expressions_in_new_values_maps", "true");

        Map<String, String> expressionsMap = new HashMap<>();
        // Each updated column is assigned its own value through expressions. Together with the 1=0
        // filter, no row is matched or changed.
        for (String col : modify.getUpdateColumnList()) {
          expressionsMap.put(col, col);
        }

        // Register the target table as a query object for the update
        EndpointOpUtil.addQueryObject(rootSchema.getQueryPlanner().getQueryObjects(), tableName,
            new base_table_info(
                object_info_kind.table,
                tableName,
                ImmutableList.of(PlannerUtils.TABLE_UPDATE)
            ));

        UpdateRecordsOp updateOp = new UpdateRecordsOp(
            getOperatorId(),
            null,
            null,
            tableName,
            filterList,
            options,
            expressionsMap,
            false
        );
        relList.add(updateOp);
        result = updateOp;
        break;
      }
      case DELETE: {
        List<String> filterList = new ArrayList<>();
        filterList.add("1=0");

        // DELETE needs no extra options; the 1=0 filter alone makes it match nothing.
        DeleteRecordsOp deleteOp = new DeleteRecordsOp(
            getOperatorId(),
            null,
            null,
            tableName,
            filterList,
            new HashMap<>(),
            false
        );
        relList.add(deleteOp);
        result = deleteOp;
        break;
      }
      default:
        // Other operations are not handled here
        return null;
    }

    return result;
  }

  /**
   * For example, with prefix "Table_", counter 7, temp schema "tmp" and comparable explain off,
   * this yields "tmp.Table_7_" followed by a UUID with underscores. With comparable explain on,
   * the suffix is omitted so explain output stays stable between runs. The temp schema name must
   * be non-null because isEmpty is called on it.
   */
  private String getResultTableId(String prefix) {
    String tableName = prefix + counter;
    String tempSchemaName = plannerSettings.getTempSchemaName();
    if (!plannerSettings.isComparableExplain()) {
      tableName += "_" + UUID.randomUUID().toString().replace("-", "_");
    }
    if (!tempSchemaName.isEmpty()) {
      tableName = tempSchemaName + "." + tableName;
    }

    return tableName;
  }

  /**
   * Pre-increment, so the first id handed out is 1 and ids never repeat within one converter.
   */
  private Integer getOperatorId() {
    return ++counter;
  }

  /**
   * Derives a Type from the fields, copies each column's properties, emits a CreateTypeOp fed by
   * x, then a CreateTableOp fed by that type op. Both are appended in that order. Because the id
   * is taken before the name is built, the table op with id 5 gets a name starting "Table_5".
   */
  private CreateTableOp createTable(List<RelDataTypeField> fieldsList, Map<String, String> optionsMap, EndpointOperator x) {

    Type finalType = EndpointOpUtil.getType(plannerSettings, null, fieldsList, false, null);

    Map<String, List<String>> properties = new HashMap<>();
    for (Type.Column column : finalType.getColumns()) {
      properties.put(column.getName(), column.getProperties());
    }

    EndpointOperator typeOp = new CreateTypeOp(getOperatorId(), x,
        EndpointOpUtil.getTypeSchema(finalType), properties, null);
    relList.add(typeOp);

    CreateTableOp tableOp = new CreateTableOp(getOperatorId(), typeOp, getResultTableId("Table_"), "", optionsMap, false);
    relList.add(tableOp);

    return tableOp;
  }

  /**
   * Maps output positions to prefixed column names, with '$' replaced by '_'. New entries continue
   * after old_fieldMap's size, so the old map is expected to use keys 0..n-1. Example: old {0:a,
   * 1:b}, field "x$0", prefix "T." gives {0:a, 1:b, 2:T.x_0}. Insertion order is kept.
   */
  private HashMap<Integer, String> getFieldMap(List<RelDataTypeField> fieldList, String prefix, Map<Integer, String> old_fieldMap) {

    int i=0;
    LinkedHashMap<Integer, String> fieldMap = new LinkedHashMap<>();

    if (old_fieldMap != null && old_fieldMap.size() > 0) {
      fieldMap.putAll(old_fieldMap);
      i = fieldMap.size();
    }

    for (RelDataTypeField field : fieldList) {
      fieldMap.put(i++, prefix + field.getName().replace("$", "_"));
    }

    log.debug(" getFieldMap :" + fieldMap );
    return fieldMap;
  }

  /**
   * Same numbering rule as getFieldMap, but names are used verbatim with no '$' replacement.
   */
  private HashMap<Integer, String> getStringFieldMap(List<String> fieldList, String prefix, Map<Integer, String> old_fieldMap) {

    int i=0;
    LinkedHashMap<Integer, String> fieldMap = new LinkedHashMap<>();

    if (old_fieldMap != null && old_fieldMap.size() > 0) {
      fieldMap.putAll(old_fieldMap);
      i = fieldMap.size();
    }

    for (String field : fieldList) {
      fieldMap.put(i++, prefix + field);
    }

    log.debug(" getFieldMap :" + fieldMap );
    return fieldMap;
  }


  /**
   * Collects the KI_SSQ_VAR calls in expr, plans each referenced subquery recursively, and returns
   * each plan's final fetch operator. Each returned operator is configured to save its single
   * value under the subquery's tag. Returns an empty list when expr has no such call.
   */
  private List<EndpointOperator> getInputsList(RexNode expr, RexProgram program,
                                               Map<Integer, String> fieldMap, RelOptPlanner planner) {
    TalrotixPlannerContext plannerContext = (TalrotixPlannerContext) planner.getContext();
    final Map<String, RelNode> ssqMap = plannerContext.getSsqMap();

    List<RexCall> ssqFunctions = new ArrayList<>();
    expr.accept (new RexVisitorImpl<Void>(true) {
      @Override
      public Void visitCall(RexCall call) {
        // Returning null here stops the visitor from descending into this call's operands, so
        // nested calls inside a matched call are not collected.
        if (call.getOperator().getName().equals("KI_SSQ_VAR")) {
          ssqFunctions.add(call);
          return null;
        }

        return super.visitCall(call);
      }
    });

    List<EndpointOperator> inputOperators = new ArrayList<>();
    boolean isCTAS = plannerSettings.isCTAS();
    // The CTAS flag is forced off while the subquery plans are built, so getPlan sees false. It is
    // restored after the loop.
    plannerSettings.setCTAS(false);
    for (RexCall ssqFunction : ssqFunctions) {
      // The first operand is rendered to text and single quotes are stripped, so a literal
      // rendered as 'ssq1' becomes the key ssq1 for ssqMap.
      String ssqVar = rexToStringConverter.convertExprToStr(program, ssqFunction.getOperands().get(0), fieldMap).replaceAll("'", "");
      boolean oldProcessingSSQ = processingSSQ;
      processingSSQ = true;
      // This local list shadows the field and holds only the subquery's plan as returned by
      // getPlan.
      List<EndpointOperator> relList = getPlan(ssqMap.get(ssqVar));
      processingSSQ = oldProcessingSSQ;
      // The subquery plan must end in a GetRecordsByColumnOp. Any other final operator throws
      // ClassCastException, and an empty plan throws an index error.
      GetRecordsByColumnOp finalOp = (GetRecordsByColumnOp) relList.get(relList.size()-1);
      finalOp.setEncoding("binary");
      Map<String, String> options = new HashMap<>();
      options.put("save_ssq_by_tag", ssqVar);
      options.put("single_value", "true");
      // The operator's existing options are copied in after the new ones, so an existing
      // save_ssq_by_tag or single_value key overrides the values set here.
      options.putAll(finalOp.getOperatorOptions());
      finalOp.setOperatorOptions(options);
      inputOperators.add(finalOp);
    }

    plannerSettings.setCTAS(isCTAS);
    return inputOperators;
  }

  /**
   * Concatenates the subquery inputs of each expression, preserving expression order.
   */
  private List<EndpointOperator> getInputsList(List<RexNode> exprList, RexProgram program,
                                               Map<Integer, String> fieldMap, RelOptPlanner planner) {
    List<EndpointOperator> inputOperators = new ArrayList<>();
    for (RexNode expr : exprList) {
      inputOperators.addAll(getInputsList(expr, program, fieldMap, planner));
    }
    return inputOperators;
  }

  /**
   * Removes the operator only if it is the last one appended. The values-view removal drops a
   * single map entry whose value is that operator.
   */
  private void removeLastRel(EndpointOperator projectionOp) {
    if (relList.size() > 0) {
      EndpointOperator finalOperator = relList.get(relList.size()-1);
      if (finalOperator == projectionOp) {
        relList.remove(relList.size()-1);
        equivMap.values().remove(finalOperator);
      }
    }
  }

  /**
   * Applies to only five operator kinds. Each option is added only when its setting departs from
   * the enabled state, and addOptions is skipped when none apply.
   */
  private void addExplainOptions(List<EndpointOperator> operatorList) {
    for (EndpointOperator parentOperator : operatorList) {
      if (! (parentOperator instanceof AggregateOp ||
          parentOperator instanceof GetRecordsByColumnOp ||
          parentOperator instanceof CreateProjectionOp ||
          parentOperator instanceof JoinOp ||
          parentOperator instanceof AppendRecordsOp)) {
        continue;
      }

      Map options = new HashMap<>();
      if (!plannerSettings.isChunkSkipping()) {
        options.put("chunk_skipping", "false");
      }
      if (plannerSettings.isNoJoinCount()) {
        options.put("no_count", "true");
      }
      if (!plannerSettings.isShadowCubeEnabled()) {
        options.put("use_shadow_cube", "false");
      }

      if (!options.isEmpty()) {
        parentOperator.addOptions(options);
      }
    }

  }

  /**
   * Builds reverse edges (child to the parents that read it) and each operator's list position.
   * Parents are recorded in list order. A RepeatUnionOp counts only its first input as a child,
   * while subquery inputs count for every operator. A child listed twice by one parent gets that
   * parent twice.
   */
  private void getConsumerMap(List<EndpointOperator> operatorList,
                              LinkedHashMap<EndpointOperator, List<EndpointOperator>> consumerMap,
                              HashMap<EndpointOperator, Integer> indexMap) {
    int i = 0;

    if (consumerMap == null || indexMap == null) {
      throw new RuntimeException("Unexpected planner error");
    }

    for (EndpointOperator parentOperator : operatorList) {
      List<EndpointOperator> childList = new ArrayList<>();

      if (parentOperator instanceof RepeatUnionOp) {
        if (((RepeatUnionOp) parentOperator).getInputs() != null &&
            !((RepeatUnionOp) parentOperator).getInputs().isEmpty()) {
          childList.add(((RepeatUnionOp) parentOperator).getInputs().get(0));
        }
      } else {
        if (parentOperator.getInputs() != null) {
          childList.addAll(parentOperator.getInputs());
        }
      }
      if (parentOperator.getSsqInputs() != null && !parentOperator.getSsqInputs().isEmpty()) {
        childList.addAll(parentOperator.getSsqInputs());
      }
      if (childList != null) {
        for (EndpointOperator childOperator : childList) {
          if (consumerMap.get(childOperator) != null) {
            consumerMap.get(childOperator).add(parentOperator);
          }
          else {
            List<EndpointOperator> parentList = new ArrayList<>();
            parentList.add(parentOperator);
            consumerMap.put(childOperator, parentList);
          }
        }
      }
      indexMap.put(parentOperator, i++);
    }
  }

  /**
   * Schedules clear requests for temporary outputs. Last uses are computed from the root backwards
   * and memoized in lastUseMap. clearTableList is then reset to one empty list per operator. The
   * parameter e is not read.
   */
  private void addClearTableRequests (List<EndpointOperator> operatorList, RelNode e) {
    LinkedHashMap<EndpointOperator, List<EndpointOperator>> consumerMap = new LinkedHashMap<>();
    HashMap<EndpointOperator, Integer> indexMap = new HashMap<>();
    getConsumerMap(operatorList, consumerMap, indexMap);

    LinkedHashMap<EndpointOperator, EndpointOperator> lastUseMap = new LinkedHashMap<>();
    int rootIndex = operatorList.size() - 1;
    for (int j = rootIndex; j >= 0; j--) {
      // Already resolved operators are skipped. getLastUse reads lastUseMap but does not store its
      // recursive results, so only this loop fills it.
      if (lastUseMap.get(operatorList.get(j)) == null) {
        EndpointOperator lastUse = getLastUse(operatorList.get(j), operatorList.get(rootIndex),
            consumerMap, lastUseMap);
        lastUseMap.put(operatorList.get(j), lastUse);
      }
    }

    int i = 0;
    clearTableList.clear();
    for (i = 0; i < operatorList.size(); i++) {
      List<String> newList = new ArrayList<>();
      clearTableList.add(newList);
    }

    // Operators with no consumers, such as the root, get a null last use and are never scheduled
    // for clearing.
    if (!plannerSettings.isKeepTempTables()) {
      for (EndpointOperator operator : operatorList) {
        if (! (operator instanceof CreateProjectionOp ||
            operator instanceof JoinOp ||
            operator instanceof SetOp ||
            operator instanceof AggregateOp ||
            operator instanceof KMeansOp ||
            operator instanceof FilterByStringOp ||
            operator instanceof EvaluateModelOp ||
            operator instanceof FilterOp ||
            operator instanceof ExecuteProcOp ||
            operator instanceof SolveGraphOp ||
            operator instanceof QueryGraphOp ||
            operator instanceof MatchGraphOp ||
            operator instanceof CreateGraphOp ||
            operator instanceof AlterGraphOp ||
            operator instanceof InsertRecordsFromFilesOrQueryOp ||
            operator instanceof InsertRecordsRandomOp ||
            operator instanceof VisualizeIsochroneOp ||
            operator instanceof PopulateMDTablesOp ||
            operator instanceof CreateDeltaTableOp ||
            operator instanceof RepeatUnionOp ||
            (operator instanceof CreateTableOp && ((CreateTableOp)operator).isResultTable()) ||
            (operator instanceof InsertRecordsOp &&
                ((InsertRecordsOp)operator).getOutputTableName().startsWith("sys_sql_temp"))) ) {
          continue;
        }

        if (lastUseMap.get(operator) != null) {
          // Inserted at the front of the list, so producers later in operatorList come first.
          // Example: producers at positions 1 and 3, both last used at 5, give entry 5 = [name3,
          // name1].
          clearTableList.get(indexMap.get(lastUseMap.get(operator))).add(0, operator.getOutputTableName());
        }
      }
    }
  }

  /**
   * Finds the operator after which this operator's output is no longer needed. A sole consumer
   * that is materialized or fetches records ends the search. Otherwise each consumer is followed
   * upward, and a consumer with no consumers of its own is itself the last use. One distinct
   * result is returned as is. Several distinct results collapse to the root, and none yields null.
   */
  private EndpointOperator getLastUse(EndpointOperator operator, EndpointOperator rootOperator,
                                      LinkedHashMap<EndpointOperator, List<EndpointOperator>> consumerMap,
                                      LinkedHashMap<EndpointOperator, EndpointOperator> lastUseMap) {
    if (lastUseMap.get(operator) != null) {
      return lastUseMap.get(operator);
    }

    List<EndpointOperator> lastUseList = new ArrayList<>();
    if (consumerMap.get(operator) != null) {
      List<EndpointOperator> parents = consumerMap.get(operator);
      for (EndpointOperator parentOperator : parents) {
        // If there is only one parent and it is materialized (or fetches records) then use that parent here; dont recurse further
        if (!(parentOperator.isMaterialized() || parentOperator instanceof GetRecordsByColumnOp) || parents.size() != 1) {
          EndpointOperator lastUse = getLastUse(parentOperator, rootOperator, consumerMap, lastUseMap);
          if (lastUse != null) {
            lastUseList.add(lastUse);
          }
          else {
            lastUseList.add(parentOperator);
          }
        }
        else {
          lastUseList.add(parentOperator);
        }
      }
    }

    // Different paths can meet at the same operator, so duplicates are removed before counting the
    // distinct last uses.
    lastUseList = lastUseList.stream().distinct().collect(Collectors.toList());

    if (lastUseList.isEmpty()) {
      return null;
    }

    if (lastUseList.size() > 1) {
      return rootOperator;
    }

    return lastUseList.get(0);
  }

  /**
   * Groups join filters by the set of factors their first conjunct references. Two-factor groups
   * become entries such as "inner join t0, t1  on <condition>", and factors whose side can produce
   * nulls are recorded in nullGeneratingIndices. All other groups are ANDed onto the most recent
   * entry.
   */
  private List<String> buildtMultiJoinFilterList(RelNode joinNode, ArrayList<String> tableAliases,
                                                 HashMap<Integer, String> fieldMap, List<Integer> nullGeneratingIndices) {
    String joinFilterString = "";
    List<String> filterList = new ArrayList<>();

    // groups the join filters by the set of factors they reference
    LinkedHashMap<ImmutableBitSet, List<RexNode>> expressionMap = new LinkedHashMap<>();

    log.trace("Join node is a multijoin instance ");
    TalrotixMultiJoin k_mJoin = (TalrotixMultiJoin) joinNode;

    // Builds LoptMultiJoin from TalrotixMultiJoin.

    MultiJoin mJoin = new MultiJoin(k_mJoin.getCluster(), k_mJoin.getInputs(), k_mJoin.getJoinFilter(), k_mJoin.getRowType(),
        k_mJoin.isFullOuterJoin(), k_mJoin.getOuterJoinConditions(),
        k_mJoin.getJoinTypes(), k_mJoin.getProjFields(), k_mJoin.joinFieldRefCountsMap, k_mJoin.getPostJoinFilter());

    // LoptMultiJoin supplies the factor analysis used below to find which inputs each filter
    // references.
    LoptMultiJoin optMJoin = new LoptMultiJoin(mJoin);

    List<RexNode> allJoinFilters = new ArrayList<>( optMJoin.getJoinFilters());
    // Outer join conditions may contain null slots for inputs without one; only non-null
    // conditions are grouped.
    List<RexNode> outerJoinFilters = mJoin.getOuterJoinConditions();
    for ( RexNode outerJoinFilter : outerJoinFilters) {
      if (outerJoinFilter != null) {
        allJoinFilters.add( outerJoinFilter );
      }
    }

    for (RexNode joinFilter : allJoinFilters) {
      // Filters with no conjuncts fall into the empty-set group, which is handled as a zero-factor
      // case.
      ImmutableBitSet factorRefs = ImmutableBitSet.of();
      List<RexNode> sampleFilter = (List<RexNode>) RelOptUtil.conjunctions(joinFilter);
      if (sampleFilter.size() > 0) {
        factorRefs = optMJoin.getFactorsRefByJoinFilter(sampleFilter.get(0));
      }

      if (expressionMap.containsKey(factorRefs)) {
        expressionMap.get(factorRefs).add(joinFilter);
      } else {
        List l = new ArrayList<>();
        l.add(joinFilter);
        expressionMap.put(factorRefs, l);
      }
    }
    RexBuilder rexBuilder  = joinNode.getCluster().getRexBuilder();
    for (Map.Entry<ImmutableBitSet, List<RexNode>> entry : expressionMap.entrySet()) {

      // asList yields ascending indices, so l_table is always the lower-numbered factor.
      List<Integer> inputList = entry.getKey().asList();
      RexNode joinFilter = RexUtil.composeConjunction(rexBuilder, entry.getValue(), false);

      // process join filters for 2 inputs into the filter string using the right join type
      if (inputList.size() == 2) {
        int l_table = inputList.get(0);
        int r_table = inputList.get(1);
        JoinRelType left_jType = mJoin.getJoinTypes().get(l_table);
        JoinRelType right_JType = mJoin.getJoinTypes().get(r_table);

        // The full-outer check comes first and marks both factors as null-generating, regardless
        // of their individual join types.
        if (mJoin.isFullOuterJoin()) {
          joinFilterString = "full_outer join ";
          nullGeneratingIndices.add(l_table);
          nullGeneratingIndices.add(r_table);
        } else if (left_jType == JoinRelType.INNER && right_JType == JoinRelType.INNER ) {
          joinFilterString = "inner join ";

        } else if (right_JType == JoinRelType.LEFT) {
          joinFilterString = "left join ";
          nullGeneratingIndices.add( r_table );

        } else if (left_jType == JoinRelType.RIGHT) {
          joinFilterString = "right join ";
          nullGeneratingIndices.add( l_table );

        } else if (right_JType == JoinRelType.SEMI) {
          joinFilterString = "semi join ";
          nullGeneratingIndices.add( r_table );
        } else if (right_JType == JoinRelType.ANTI) {
          joinFilterString = "anti join ";
          nullGeneratingIndices.add( r_table );
        } else {
          joinFilterString = "inner join ";
        }

        joinFilterString +=  tableAliases.get(l_table) + ", " +
            tableAliases.get(r_table) + "  on ";
        // process join filters for same inputs into filter string
      } else if (inputList.size() == 1) {
        joinFilterString = rexToStringConverter.convertConditionToJsonString(joinFilter, fieldMap);
        if (filterList.isEmpty()) {
          filterList.add(joinFilterString);
        } else {
          String newFilter = filterList.get(filterList.size() - 1) + " and " + joinFilterString;
          filterList.set(filterList.size() - 1, newFilter);
        }
        continue;
      } else {
        // Groups with zero or three or more factors: constant conditions render as 1=1 or 1=0, and
        // empty renderings are dropped rather than appended.
        if (joinFilter.isAlwaysTrue()) {
          joinFilterString = "1=1";
        } else if (joinFilter.isAlwaysFalse()) {
          joinFilterString = "1=0";
        } else {
          joinFilterString = rexToStringConverter.convertConditionToJsonString(joinFilter, fieldMap);
        }
        if (!joinFilterString.isEmpty()) {
          if (filterList.isEmpty()) {
            filterList.add(joinFilterString);
          } else {
            String newFilter = filterList.get(filterList.size() - 1) + " and " + joinFilterString;
            filterList.set(filterList.size() - 1, newFilter);
          }
        }
        continue;
      }
      joinFilterString += rexToStringConverter.convertConditionToJsonString(joinFilter, fieldMap);

      filterList.add(joinFilterString);

    }

    return filterList;

  }



  /**
   * Semi and anti joins map to their left variants. Any other join type raises an AssertionError
   * naming the unmapped value.
   */
  private JoinType joinType(JoinRelType joinType) {

    switch (joinType) {
      case LEFT:
        return JoinType.LEFT;

      case RIGHT:
        return JoinType.RIGHT;

      case INNER:
        return JoinType.INNER;

      case FULL:
        return JoinType.FULL;

      case SEMI:
        return JoinType.LEFT_SEMI_JOIN;

      case ANTI:
        return JoinType.LEFT_ANTI_JOIN;

      default:
        throw new AssertionError(joinType);
    }
  }
}

// End RelToEndpointConverter.java
