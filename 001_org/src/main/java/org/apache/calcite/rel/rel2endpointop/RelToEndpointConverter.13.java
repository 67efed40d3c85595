/*
 * Turns Calcite join nodes, both binary joins and TalrotixMultiJoin, into JoinOp endpoint
 * operators and appends each one to relList in the order it is built. Each input is converted
 * through visitChild. Where the rules allow, a CreateProjectionOp input is folded into the join,
 * so the join reads that projection's input table and gets its expressions and filter. Otherwise
 * the input's own output table is used. Inputs that are null-extended or feed an as-of join are
 * wrapped in projections that are forced to materialize. The finished JoinOp is cached in equivMap
 * by node identity and carries a distribution context taken from the node or derived by
 * explainJoinDistContext.
 */
package org.apache.calcite.rel.rel2endpointop;
import com.talrotix.planner.PlannerSettings;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributions;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Calc;
import org.apache.calcite.rel.core.Exchange;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinInfo;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.logical.TalrotixCalc;
import org.apache.calcite.rel.logical.TalrotixExchange;
import org.apache.calcite.rel.physical.TalrotixEquiJoin;
import org.apache.calcite.rel.physical.TalrotixPredicateJoin;
import org.apache.calcite.rel.physical.PhysicalPlacement;
import org.apache.calcite.rel.physical.ShardingTrait;
import org.apache.calcite.rel.rules.TalrotixJoinUtils;
import org.apache.calcite.rel.rules.TalrotixMultiJoin;
import org.apache.calcite.rel.rules.TalrotixRelDistributionContext;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLocalRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexProgram;
import org.apache.calcite.sql.JoinType;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.util.ReflectiveVisitor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RelToEndpointConverter implements ReflectiveVisitor {
  private static final Logger log =
      LogManager.getLogger(RelToEndpointConverter.class.getName());

  /**
   * Operators in the order they were emitted; helper projections are added before the JoinOp that
   * reads them.
   */
  private final List<EndpointOperator> relList;
  /**
   * Keyed by identity, so two equal but distinct RelNodes get separate operators.
   */
  private final IdentityHashMap<RelNode, EndpointOperator> equivMap;
  private final PlannerSettings plannerSettings;
  private final RexToStringConverter rexToStringConverter;
  private final RelOptCluster relOptCluster;
  private String statementKind = "";
  /**
   * Raised on entry to buildJoinEndpoint and lowered only after a new JoinOp is built; a cache hit
   * returns without lowering it.
   */
  private int multiTableOpCounter = 0;

  /**
   * Builds or reuses the JoinOp for joinNode. Children are converted first, so nested joins are
   * appended to relList before the join that reads them.
   */
  private EndpointOperator buildJoinEndpoint(RelNode joinNode) {
    this.multiTableOpCounter = this.multiTableOpCounter + 1;
    log.debug("building join endpoint: " + joinNode.toString());

    // A cached operator is appended to relList again only if it is not already there, so the list
    // never holds it twice.
    if (equivMap.get(joinNode) != null) {
      EndpointOperator cachedOp = equivMap.get(joinNode);
      if (!(relList.contains(cachedOp))) {
        relList.add(cachedOp);
      }
      return cachedOp;
    }

    String joinFilterString = "";
    ArrayList<String> tableNames = new ArrayList<String>();
    ArrayList<String> tableAliases = new ArrayList<String>();
    HashMap<String, String> optionsMap = new HashMap<String, String>();
    boolean isJoinParametrized = false;
    HashMap<Integer, String> fieldMap = new HashMap<Integer, String>();

    List<String> tablelist = new ArrayList<String>();
    List<String> filterList = new ArrayList<String>();
    ArrayList<EndpointOperator> inputOperatorList = new ArrayList<EndpointOperator>();
    List<EndpointOperator> ssqInputs = new ArrayList<EndpointOperator>();
    List<RelDataType> inputRowTypes = new ArrayList<>();
    boolean hasOuterJoins = false;
    boolean isAsOf = false;

    // Any non-INNER type among a multi-join's members marks the whole join as having outer joins.
    if (joinNode instanceof TalrotixMultiJoin) {
      for (JoinRelType type : ((TalrotixMultiJoin) joinNode).getJoinTypes()) {
        if (type != JoinRelType.INNER) {
          hasOuterJoins = true;
          break;
        }
      }
    } else {
      hasOuterJoins = ((Join) joinNode).getJoinType() != JoinRelType.INNER;
      // The as-of check runs only for binary joins, so isAsOf stays false for a multi-join.
      isAsOf = TalrotixJoinUtils.containsAsOf(((Join) joinNode).getCondition());
    }

    for (int i = 0; i < joinNode.getInputs().size(); i++) {

      String tableName = "";
      // After this step, x may be replaced by a helper projection or by the folded projection's
      // input.
      EndpointOperator x = visitChild(i, joinNode.getInputs().get(i), joinNode);
      inputRowTypes.add(joinNode.getInputs().get(i).getRowType());

      log.trace("Join input: " + x.toString());

      // The aliases are positional (TableAlias_0_, TableAlias_1_, ...). The binary join filter
      // below hard-codes the first two, so this naming must stay in step with it.
      tableAliases.add("TableAlias_" + i + "_");

      // A non-materialized scan feeding an as-of join is replaced by a pass-through projection
      // over the scan's table, forced to materialize. From here on the join reads the projection's
      // table.
      if (x instanceof ScanOp && isAsOf) {
        if (!((ScanOp) x).isMaterialized()) {
          // as-of join: materialize a non-materialized scan input through a projection
          CreateProjectionOp exchangeOperator = new CreateProjectionOp(getOperatorId(), x, null, x.getOutputTableName(),
                  getResultTableId("Project_"), ((ScanOp) x).getInputRowType(), null, null, ((ScanOp) x).getOutputRowType(),
                  null, null, plannerSettings, false, relOptCluster, true, null);
          exchangeOperator.setForceMaterialization(true);
          relList.add(exchangeOperator);
          x = exchangeOperator;
        }
      } else if (x instanceof SetOp && isAsOf) {
        ((SetOp) x).setForceMaterialization(true);
      } else if (x instanceof CreateProjectionOp) {
          CreateProjectionOp createProjectionOp = (CreateProjectionOp) x;
          // Folding needs deterministic expressions and, when any outer join is present, no
          // constants in the projection.
          boolean canBeFolded = createProjectionOp.canBeFolded(false) && createProjectionOp.hasDeterministicExpressions()
                  && (!hasOuterJoins || !createProjectionOp.hasConstants());
          // A projection that carries a filter is folded only when the join-filter merge setting
          // is on.
          if (canBeFolded && !plannerSettings.isJoinFiltersMerge() && createProjectionOp.hasFilter()) {
            canBeFolded = false;
          }
          // For an as-of join, the table the join would read must be materialized. That is the
          // projection's input if folding, or the projection itself if not. Otherwise the
          // projection is forced to materialize and is kept as a separate input.
          if (isAsOf) {
            boolean materializeProject = false;
            if (canBeFolded) {
              EndpointOperator projectInput = createProjectionOp.getInput();
              if (!projectInput.isMaterialized()) {
                materializeProject = true;
              }
            } else if (!createProjectionOp.isMaterialized()) {
              materializeProject = true;
            }
            if (materializeProject) {
              createProjectionOp.setForceMaterialization(true);
              canBeFolded = false;
            }
          }

          if (canBeFolded) {
            tableName = createProjectionOp.getInput().getOutputTableName();
            // Projection columns are numbered from the current fieldMap size. For example, if
            // input 0 contributed 3 fields, input 1's expressions take keys 3, 4, and so on,
            // prefixed with TableAlias_1_.
            HashMap<Integer, String> projectionOpFieldMap = createProjectionOp.getProjectionFieldMap(tableAliases.get(i) + ".", fieldMap.size());
            fieldMap.putAll(projectionOpFieldMap);
            inputOperatorList.add(x.getInput());
            if (!isJoinParametrized) {
              isJoinParametrized = createProjectionOp.isParametrized();
            }
            if (createProjectionOp.getFilter() != null) {
              filterList.add(createProjectionOp.getFilterStr(tableAliases.get(i) + "."));
            }
            x = x.getInput();

            // When the folded node is a Calc over a hash Exchange whose distribution keys differ
            // from getDistributionFileds, the join's shard keys for input i are remapped to those
            // fields.
            if (joinNode.getInputs().get(i) instanceof Calc) {
              TalrotixCalc calcNode = (TalrotixCalc) joinNode.getInputs().get(i);
              if (calcNode.getInput() instanceof Exchange) {
                TalrotixExchange exchangeNode = (TalrotixExchange) calcNode.getInput();
                if (exchangeNode.distribution.getType() == RelDistribution.Type.HASH_DISTRIBUTED &&
                        !exchangeNode.distribution.getKeys().equals(exchangeNode.getDistributionFileds())) {
                  RelDistribution relisofDist = RelDistributions.hash2(exchangeNode.getDistributionFileds());
                  TalrotixJoinUtils.remapAlternateShardKeys(joinNode, i, relisofDist);
                }
              }
            }
            // The join now reads the Calc's input, so the row type recorded for this position
            // becomes that input's row type.
            inputRowTypes.set(i, joinNode.getInputs().get(i).getInput(0).getRowType());
          }
      }
      // An empty tableName means nothing was folded. Fields are mapped from the original input's
      // row type, continuing the numbering from the fieldMap entries already present.
      if (tableName.length() <= 0) {
        tableName = x.getOutputTableName();
        fieldMap.putAll(getFieldMap(joinNode.getInputs().get(i).getRowType().getFieldList(), tableAliases.get(i) + ".", fieldMap));
        inputOperatorList.add(x);
      }
      tableNames.add(tableName);
      tablelist.add(tableName + " AS " + tableAliases.get(i));
    }

    // Positions of inputs whose rows may be null-extended; each of these is materialized below.
    List<Integer> nullGeneratingIndices = new ArrayList<>();

    if (joinNode instanceof TalrotixMultiJoin) {
      log.trace("Join node is a multijoin instance ");
      if (!isJoinParametrized) {
      isJoinParametrized = EndpointOpUtil.containsDynamicParam(((TalrotixMultiJoin) joinNode).getJoinFilters());

      }
      // Subquery operators found in every multi-join filter are collected as extra inputs,
      // resolved against the join's output fields without an alias prefix.
      for (RexNode rexNode : ((TalrotixMultiJoin) joinNode).getJoinFilters()) {
          List<EndpointOperator> ssq_operators = getInputsList(rexNode, null,
                  getFieldMap(joinNode.getRowType().getFieldList(), "", null), joinNode.getCluster().getPlanner());
          if(!ssq_operators.isEmpty()) ssqInputs.addAll(ssq_operators);
      }

    // The filter builder is given the null-generating list, the aliases and fieldMap.
    filterList.addAll(buildtMultiJoinFilterList(joinNode, tableAliases, fieldMap, nullGeneratingIndices));
    } else {
      if (!isJoinParametrized) {
      isJoinParametrized = EndpointOpUtil.containsDynamicParam(((Join) joinNode).getCondition());
      }

      // For a binary join, the subquery inputs come from the join condition alone and replace any
      // earlier value.
      ssqInputs = getInputsList(((Join) joinNode).getCondition(), null,
              getFieldMap(joinNode.getRowType().getFieldList(), "", null), joinNode.getCluster().getPlanner());

      JoinType joinType = joinType(((Join) joinNode).getJoinType());

      // A CROSS JOIN produces no filter string, so filterList later falls back to "1=1".
      if ((((Join) joinNode).getJoinType() == JoinRelType.INNER) && ((Join) joinNode).getCondition().isAlwaysTrue()) {
        joinType = JoinType.COMMA; //If join type is INNER and no join predeicates is a CROSS JOIN.
      } else {
        joinFilterString = rexToStringConverter.convertConditionToJsonString(((Join) joinNode).getCondition(), fieldMap);
      }
      // prefix non-inner join conditions with the join kind
      if (joinType != JoinType.INNER && joinType != JoinType.COMMA) {
        if (joinFilterString != null && joinType != JoinType.COMMA) {
          String joinTypeStr = joinType.toString();
          // Null-extended sides: LEFT, SEMI and ANTI mark input 1, RIGHT marks input 0, and FULL
          // marks both.
          if (joinType == JoinType.FULL) {
             joinTypeStr = "full_outer";
            // Just set both input IDs to be null-extended.
             nullGeneratingIndices.add(0);
             nullGeneratingIndices.add(1);
          } else if (joinType == JoinType.LEFT)  {
            nullGeneratingIndices.add(1);
          } else if (joinType == JoinType.RIGHT) {
            nullGeneratingIndices.add(0);
          } else if (joinType == JoinType.LEFT_SEMI_JOIN) {
            joinTypeStr = "semi";
            nullGeneratingIndices.add(1);
          } else if (joinType == JoinType.LEFT_ANTI_JOIN) {
            joinTypeStr = "anti";
            nullGeneratingIndices.add(1);
          }

          joinFilterString = joinTypeStr + " join TableAlias_0_,TableAlias_1_ on " +
                  joinFilterString;
        }
      }
      if (null != joinFilterString && joinFilterString.length() > 0) {
        filterList.add(joinFilterString);
      }
    }

    // With cascades distribution, every input of an as-of join that is itself a JoinOp is wrapped
    // in a forced-materialized pass-through projection. Its tablelist entry is repointed under the
    // same alias.
    if (plannerSettings.isUseCascadesDistribution() && joinNode instanceof Join
            && TalrotixJoinUtils.containsAsOf(((Join) joinNode).getCondition())) {
      // as-of join: materialize inputs that are themselves joins
      for (int idx = 0; idx < inputOperatorList.size(); idx++) {
        EndpointOperator in = inputOperatorList.get(idx);
        if (in instanceof JoinOp) {
          CreateProjectionOp asofMat = new CreateProjectionOp(getOperatorId(), in, null, in.getOutputTableName(),
                  getResultTableId("Project_"), inputRowTypes.get(idx), null, null, inputRowTypes.get(idx), null,
                  null, plannerSettings, false, relOptCluster, true, null);

          asofMat.setForceMaterialization(true);
          relList.add(asofMat);
          inputOperatorList.set(idx, asofMat);
          tablelist.set(idx, asofMat.getOutputTableName() + " AS " + tableAliases.get(idx));
        }
      }
    }

    // make the null-generating inputs materialized
    for (Integer i : nullGeneratingIndices) {
      // Inputs that are already materialized, or for which removeVirtualUnion returns true, are
      // left as they are. The rest get a pass-through projection whose input and output types are
      // both inputRowTypes.get(i).
      if (!inputOperatorList.get(i).isMaterialized() && !removeVirtualUnion(inputOperatorList.get(i))) {
        EndpointOperator unionInputOperator = inputOperatorList.get(i);

        CreateProjectionOp exchangeOperator = new CreateProjectionOp(getOperatorId(), unionInputOperator, null, unionInputOperator.getOutputTableName(),
                getResultTableId("Project_"), inputRowTypes.get(i), null, null, inputRowTypes.get(i), null, null, plannerSettings,
                false, relOptCluster, true, null);

        exchangeOperator.setForceMaterialization(true);
        relList.add(exchangeOperator);
        inputOperatorList.set(i, exchangeOperator);
        tablelist.set(i, exchangeOperator.getOutputTableName() + " AS " + tableAliases.get(i));
      }
    }
    List<String> projectList = new ArrayList<String>();

    // Output column i is read from fieldMap key i. This depends on the numbering above covering 0
    // to n-1 in input order; a gap would yield "null AS alias".
    int i = 0;
    List<String> aliasList = getColumnNames(joinNode.getRowType().getFieldList());
    for (String alias : aliasList) {
      projectList.add(fieldMap.get(i) + " AS " + alias);
      ++i;
    }

    // An empty filter list becomes the always-true "1=1", for example a cross join with no folded
    // filters.
    if (filterList.size() <= 0) {
      filterList.add("1=1");
    }

    // Join hint options go in first, so the settings-driven keys below overwrite any hint using
    // the same name.
    if (!plannerSettings.getJoinHintOptions().isEmpty()) {
      optionsMap.putAll(plannerSettings.getJoinHintOptions());
    }

    if (!plannerSettings.isChunkSkipping()) {
      optionsMap.put("chunk_skipping", "false");
    }

    if (plannerSettings.isNoJoinCount()) {
      optionsMap.put("no_count", "true");
    }

    if (plannerSettings.getJoinTableChunkSize().length() > 0) {
      optionsMap.put("chunk_size", plannerSettings.getJoinTableChunkSize());
    }

    if (!plannerSettings.isTransitiveSimplificationsEnabled()) {
      optionsMap.put("enable_transitive_simplifications", "false");
    }

    if (plannerSettings.isVirtualChunkingEnabled()) {
      optionsMap.put("enable_virtual_chunking", "true");
    }

    if (plannerSettings.isForceJoinOrder()) {
      optionsMap.put("force_order", "true");
    }

    TalrotixRelDistributionContext distContext = null;

    // The distribution context is read from the physical join node when it has one; for a
    // multi-join it is derived.
    if (joinNode instanceof TalrotixEquiJoin) {
      distContext = ((TalrotixEquiJoin) joinNode).relDistCtxt;
    } else if (joinNode instanceof TalrotixPredicateJoin) {
      distContext = ((TalrotixPredicateJoin) joinNode).relDistCtxt;
    } else if (joinNode instanceof TalrotixMultiJoin) {
      // set derived dirstribution context in KMJ
      distContext = TalrotixJoinUtils.getDerivedDistributionContextType(joinNode, false);
    }

    // Under cascades distribution, a non-null context built from member placements overrides the
    // one chosen above.
    if (plannerSettings.isUseCascadesDistribution()) {
      TalrotixRelDistributionContext synth = explainJoinDistContext(joinNode);
      if (synth != null) {
        distContext = synth;
      }
    }

        JoinOp joinOp = new JoinOp(getOperatorId(), inputOperatorList, ssqInputs, getResultTableId("Join_"), tablelist, projectList,
            filterList, optionsMap, fieldMap, isJoinParametrized, distContext, joinNode);

    relList.add(joinOp);
    // The cache entry is added only after the JoinOp is in relList, so a later cache hit finds it
    // already listed.
    equivMap.put(joinNode, joinOp);
    this.multiTableOpCounter = this.multiTableOpCounter - 1;
    return joinOp;
  }

  /**
   * Builds a hash or replicated distribution context for a join whose output is the plain
   * concatenation of its inputs' fields. It returns null for SEMI or ANTI joins, other node kinds,
   * widths that don't add up, or placements that are wholly unknown.
   */
  private static TalrotixRelDistributionContext explainJoinDistContext(RelNode joinNode) {
    boolean fullOuter = false;
    if (joinNode instanceof Join) {
      Join j = (Join) joinNode;
      if (!j.getJoinType().projectsRight()) return null;
      fullOuter = j.getJoinType() == JoinRelType.FULL;
    } else if (joinNode instanceof TalrotixMultiJoin) {
      fullOuter = ((TalrotixMultiJoin) joinNode).isFullOuterJoin();
    } else {
      return null;
    }
    int total = 0;
    for (RelNode in : joinNode.getInputs()) total += in.getRowType().getFieldCount();
    // Key positions are shifted by each input's starting offset ("widened" indices). This is only
    // valid when the output width equals the sum of the input widths.
    if (total != joinNode.getRowType().getFieldCount()) return null;

    List<RelDistribution> dists = new ArrayList<>();
    // Shared with the recursive walk, which sets index 0 on a BROADCAST placement and index 1 when
    // no placement resolves.
    boolean[] flags = new boolean[] { false, false }; // [sawReplicated, sawUnknown]
    int offset = 0;
    for (RelNode in : joinNode.getInputs()) {
      collectExplainMemberKeys(in, offset, dists, flags);
      offset += in.getRowType().getFieldCount();
    }
    boolean anyReplicated = flags[0];

    // equi-join key pairs, in widened-input indices
    List<int[]> equiPairs = new ArrayList<>();
    if (joinNode instanceof Join) {
      JoinInfo ji = ((Join) joinNode).analyzeCondition();
      int nL = ((Join) joinNode).getLeft().getRowType().getFieldCount();
      // Right keys are shifted by the left width. For example, with a 3-field left input, left $1
      // = right $0 becomes the pair [1, 3].
      for (int i = 0; i < ji.leftKeys.size(); i++)
        equiPairs.add(new int[] { ji.leftKeys.get(i), ji.rightKeys.get(i) + nL });
    } else {
      TalrotixMultiJoin mj = (TalrotixMultiJoin) joinNode;
      List<RexNode> conds = new ArrayList<>();
      if (mj.getJoinFilter() != null) conds.add(mj.getJoinFilter());
      if (mj.getOuterJoinConditions() != null)
        for (RexNode c : mj.getOuterJoinConditions()) if (c != null) conds.add(c);
      // Only conjuncts of the form $a = $b between two plain input refs count. Multi-join refs are
      // already in combined coordinates.
      for (RexNode c : conds)
        for (RexNode conj : RelOptUtil.conjunctions(c))
          if (conj.getKind() == SqlKind.EQUALS
                  && ((RexCall) conj).getOperands().get(0) instanceof RexInputRef
                  && ((RexCall) conj).getOperands().get(1) instanceof RexInputRef)
            equiPairs.add(new int[] {
                    ((RexInputRef) ((RexCall) conj).getOperands().get(0)).getIndex(),
                    ((RexInputRef) ((RexCall) conj).getOperands().get(1)).getIndex() });
    }
    // transitive closure: HASH(a,b) + a=c and b=d -> HASH(c,d)
    for (RelDistribution d : new ArrayList<>(dists)) {
      // Example: HASH(1) with pair [1, 3] maps to HASH(3). It is added only if not already
      // present. The loop walks a copy, so newly added distributions are not mapped again.
      List<Integer> mapped = new ArrayList<>();
      boolean ok = !d.getKeys().isEmpty();
      for (int k : d.getKeys()) {
        int partner = -1;
        for (int[] p : equiPairs) {
          if (p[0] == k) { partner = p[1]; break; }
          if (p[1] == k) { partner = p[0]; break; }
        }
        // Every key needs a partner, or the distribution is skipped. The first pair that mentions
        // a key wins.
        if (partner < 0) { ok = false; break; }
        mapped.add(partner);
      }
      if (ok) {
        RelDistribution pd = RelDistributions.hash2(mapped);
        if (!dists.contains(pd)) dists.add(pd);
      }
    }
    // canonical order: distributions sorted by leading key
    dists.sort(Comparator.comparingInt(d ->
            d.getKeys().isEmpty() ? Integer.MAX_VALUE : d.getKeys().get(0)));

    // Unknown placements with no hash keys and no replicated side give no context.
    if (flags[1] && dists.isEmpty() && !anyReplicated) return null;
    // The result is replicated only when no hash distribution survived and some side was
    // replicated.
    boolean replicated = dists.isEmpty() && anyReplicated;
    // full outer join with one hashed distribution and a replicated side:
    // emit replicated shape
    if (fullOuter && dists.size() == 1 && anyReplicated) {
        replicated = true;
        dists = new ArrayList<>();
    }
    // Marked as derived so it is distinguishable from a context attached to the node.
    TalrotixRelDistributionContext ctx = new TalrotixRelDistributionContext(replicated, false, dists);
    ctx.setDerived(true);
    return ctx;
  }

  /** Walk one join member, recording distributions in widened coordinates. */
  private static void collectExplainMemberKeys(RelNode in, int offset,
          List<RelDistribution> dists, boolean[] flags) {
    // transparent passthrough: Project/Calc preserving expr[k]=$j
    if (in instanceof Project || in instanceof Calc) {
      // A Calc's projections are expanded from local refs, so plain input refs can be recognized
      // the same way as in a Project.
      List<RexNode> exprs;
      RelNode child;
      if (in instanceof Project) {
        exprs = ((Project) in).getProjects();
        child = ((Project) in).getInput();
      } else {
        RexProgram prog = ((Calc) in).getProgram();
        exprs = new ArrayList<>();
        for (RexLocalRef ref : prog.getProjectList())
          exprs.add(prog.expandLocalRef(ref));
        child = ((Calc) in).getInput();
      }
      // Maps each child column to the first output position that passes it through unchanged. For
      // example, projections [$2, $0] give {2→0, 0→1}.
      Map<Integer, Integer> childToOut = new HashMap<>();
      for (int i = 0; i < exprs.size(); i++)
        if (exprs.get(i) instanceof RexInputRef)
          childToOut.putIfAbsent(((RexInputRef) exprs.get(i)).getIndex(), i);
      List<RelDistribution> childDists = new ArrayList<>();
      // The child is walked with offset 0, and the offset is added after remapping. With the map
      // above and offset 3, a child HASH(0) becomes HASH(4).
      collectExplainMemberKeys(child, 0, childDists, flags);
      for (RelDistribution d : childDists) {
        List<Integer> mapped = new ArrayList<>();
        boolean ok = true;
        for (int k : d.getKeys()) {
          Integer o = childToOut.get(k);
          if (o == null) { ok = false; break; }
          mapped.add(o + offset);
        }
        // A distribution whose keys are not all passed through is dropped rather than partly
        // remapped.
        if (ok) dists.add(RelDistributions.hash2(mapped));
      }
      return;
    }
    // nested join member: descend only when the output width equals the
    // summed member widths, keeping the offset math exact
    boolean nestedJoin = (in instanceof Join
            && ((Join) in).getJoinType().projectsRight())
            || in instanceof TalrotixMultiJoin;
    // For example, a nested join whose member widths are 2 and 4 visits the second member at
    // offset + 2.
    if (nestedJoin) {
      int total = 0;
      for (RelNode m : in.getInputs()) total += m.getRowType().getFieldCount();
      if (total == in.getRowType().getFieldCount()) {
        int o = offset;
        for (RelNode m : in.getInputs()) {
          collectExplainMemberKeys(m, o, dists, flags);
          o += m.getRowType().getFieldCount();
        }
        return;
      }
    }
    // A null placement marks unknown, and BROADCAST marks replicated. HASH keys are shifted by
    // offset. Any other placement type records nothing.
    ShardingTrait t = PhysicalPlacement.resolve(in);
    if (t == null) { flags[1] = true; return; }
    if (t.getType() == ShardingTrait.Type.BROADCAST) { flags[0] = true; return; }
    if (t.getType() == ShardingTrait.Type.HASH) {
      List<Integer> shifted = new ArrayList<>();
      for (int k : t.getKeys()) shifted.add(k + offset);
      dists.add(RelDistributions.hash2(shifted));
    }
  }

  private String getStatementKind() {
    return statementKind;
  }



  /**
   * Maps Calcite join kinds to the SQL JoinType used when building the filter string. SEMI and
   * ANTI become their LEFT_ forms. Any other kind raises AssertionError.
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
