package com.talrotix.planner;

import com.google.common.collect.ImmutableList;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptSchema;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.plan.hep.HepMatchOrder;
import org.apache.calcite.plan.hep.HepProgramBuilder;
import org.apache.calcite.plan.hep.HepRelVertex;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.logical.LogicalTableScan;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.rules.CoreRules;
import org.apache.calcite.rel.rules.HyperGraph;
import org.apache.calcite.rel.rules.JoinToTalrotixMultiJoinRule;
import org.apache.calcite.rel.rules.TalrotixMaterializeRemoteQueryVisitor;
import org.apache.calcite.rel.rules.TalrotixPostTrimmer;
import org.apache.calcite.rel.rules.TalrotixRules;
import org.apache.calcite.rel.rules.TalrotixStarSemiJoinReductionRule;
import org.apache.calcite.rel.rules.TalrotixTransitiveJoinPredicates;
import org.apache.calcite.rel.rules.OrListRewriteRule;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexOver;
import org.apache.calcite.rex.RexShuttle;
import org.apache.calcite.runtime.CalciteException;
import org.apache.calcite.sql.SqlExplainLevel;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.JsonBuilder;
import org.apache.calcite.util.Static;
import org.apache.logging.log4j.Logger;

public class QueryRewriteUtils
{
	private static boolean containsOver(
			RelNode rel )
	{
		// Inputs inside a Hep program are HepRelVertex wrappers with no expressions of their own,
		// so the wrapped node has to be examined to find an OVER.
		if( rel instanceof HepRelVertex )
			return containsOver( ((HepRelVertex)rel).getCurrentRel() );

		// The shuttle only sees this node's own expressions and cannot assign a local, so a
		// one-element array carries the result out; the inputs are walked below.
		boolean[] found = new boolean[] { false };
		rel.accept( new RexShuttle()
		{
			@Override
			public RexNode visitOver(
					RexOver over )
			{
				found[0] = true;
				return over;
			}
		} );
		if( found[0] )
			return true;

		for( RelNode input : rel.getInputs() )
		{
			if( containsOver( input ) )
				return true;
		}
		return false;
	}

	private static boolean containsHyperGraph(
			RelNode rel )
	{
		if( rel instanceof HyperGraph )
			return true;
		for( RelNode child : rel.getInputs() )
		{
			if( containsHyperGraph( child ) )
				return true;
		}
		return false;
	}

	/**
	 * Returns {@code true} if any two-way Join in the tree is a real cross-product —
	 * i.e. the condition is null/TRUE, OR it doesn't reference both sides of the Join.
	 *
	 * This does NOT flag theta joins like {@code a.x > b.y} — those reference both
	 * inputs of a normal 2-input Join and are legitimate non-equi joins.
	 */
	private static boolean containsCrossProductJoin(
			RelNode rel )
	{
		if( rel instanceof Join )
		{
			Join j = (Join)rel;
			RexNode cond = j.getCondition();
			if( cond == null || cond.isAlwaysTrue() )
				return true;
			// A "real" (non-cross) join references at least one field from the left
			// side and at least one field from the right side. Fields with index <
			// leftFieldCount are in the left input.
			int leftFieldCount = j.getLeft().getRowType().getFieldCount();
			// Example: with a 3-field left input, refs {0, 4} touch both sides and count as a real
			// join, while refs {0, 2} from a.x = a.z touch only the left and count as a cross
			// product.
			ImmutableBitSet refs = RelOptUtil.InputFinder.bits( cond );
			boolean refsLeft = false;
			boolean refsRight = false;
			for( int ref : refs )
			{
				if( ref < leftFieldCount )
					refsLeft = true;
				else
					refsRight = true;
				if( refsLeft && refsRight )
					break;
			}
			// A condition that references no fields at all, such as a constant that is not
			// literally TRUE, leaves both flags false and is also treated as a cross product.
			if( !refsLeft || !refsRight )
				return true;
		}
		for( RelNode child : rel.getInputs() )
		{
			if( containsCrossProductJoin( child ) )
				return true;
		}
		return false;
	}

	public static RelNode
	optimizeJoins(
			Logger               log,
			RelNode              rel,
			PlannerSettings      plannerSettings,
			TalrotixSchema       rootSchema )
	{
        if (plannerSettings.isCostOptEnabled()) {

            HepProgramBuilder joinOrder = new HepProgramBuilder();
            boolean impliedAdded = false;
			//  this boolean controls whether to use DPhyp or the traditional  join reorder rules.
            boolean useDphyp = plannerSettings.isUseDphypJoinOrder();

            if ( useDphyp )
            {
                // SEMI_JOIN + ANTI_JOIN detection before DPhyp.
                HepProgramBuilder semiPre = new HepProgramBuilder();
                if ( plannerSettings.allowSemiJoins() )
                    semiPre.addSubprogram(subprogram(HepMatchOrder.BOTTOM_UP, TalrotixRuleSets.SEMI_JOIN_RULES));
                if ( plannerSettings.allowAntiJoins() )
                    semiPre.addSubprogram(subprogram(HepMatchOrder.BOTTOM_UP, TalrotixRuleSets.ANTI_JOIN_RULES));

                rel = executePlan(semiPre, rel, null);
                logDebugRel(log, "After SEMI/ANTI detection (pre-DPhyp): ", rel);
                tracePhase( log, "04_after_semi_anti_pre_dphyp", rel, plannerSettings );

                if ( plannerSettings.allowSemiJoins() )
                {
                    HepProgramBuilder semiTrans = new HepProgramBuilder();
                    semiTrans.addSubprogram(subprogram(HepMatchOrder.TOP_DOWN, TalrotixRuleSets.SEMI_JOIN_PROJECT_TRANSPOSE_RULES));
                    rel = executePlan(semiTrans, rel, null);
                    tracePhase( log, "04b_after_semi_transpose_pre_dphyp", rel, plannerSettings );
                }

                if ( plannerSettings.isTransitiveJoinPredicates() )
                {
                    rel = TalrotixTransitiveJoinPredicates.addImpliedEqualities( rel );
                    impliedAdded = true;
                    tracePhase( log, "04c_after_transitive_join_predicates", rel, plannerSettings );
                }

                // Phase 1: collect the joins into HyperGraphs via JOIN_TO_HYPER_GRAPH_RULES.
                //
                // Keep a pointer to the pre-DPhyp tree so we can roll back if DPhyp fails.
                RelNode preDphypRel = rel;
                HepProgramBuilder phase1 = new HepProgramBuilder();
                phase1.addSubprogram(subprogram(HepMatchOrder.BOTTOM_UP, TalrotixRuleSets.JOIN_TO_HYPER_GRAPH_RULES));
                rel = executePlan(phase1, rel, null);
                tracePhase( log, "05_after_dphyp_phase1_to_hypergraph", rel, plannerSettings );

                // Phase 2: convert each HyperGraph into a binary join tree via DPhyp,
                // then merge the resulting projects.
                HepProgramBuilder phase2 = new HepProgramBuilder();
                phase2.addSubprogram(subprogram(HepMatchOrder.TOP_DOWN, TalrotixRuleSets.HYPER_GRAPH_OPTIMIZE_RULES));
                phase2.addSubprogram(subprogram(HepMatchOrder.TOP_DOWN, CoreRules.PROJECT_MERGE));
                rel = executePlan(phase2, rel, null);

                logDebugRel(log, "After DPhyp Join Reorder: ", rel);
                tracePhase( log, "06_after_dphyp_join_reorder", rel, plannerSettings );

                // Roll back to the pre-DPhyp tree and use the Lopt join reorder instead when
                // a HyperGraph is left unconverted, or when the DPhyp output has a
                // cross-product Join (condition references fields from only one input).
                if ( containsHyperGraph(rel) )
                {
                    log.warn( "DPhyp aborted (bloat limit exceeded). Falling back to Lopt join reorder." );
                    rel = preDphypRel;
                    useDphyp = false;
                }
                else if ( containsCrossProductJoin(rel) )
                {
                    log.warn( "DPhyp produced a cross-product join (disconnected join graph). "
                            + "Falling back to Lopt join reorder." );
                    rel = preDphypRel;
                    useDphyp = false;
                }
            }

             if ( !useDphyp )
             {

                 // This is reached when DPhyp is off and also after a rollback; impliedAdded is
                 // true in the second case whenever transitive predicates were already applied
                 // before DPhyp.
                 if (plannerSettings.isTransitiveJoinPredicates() && !impliedAdded) {


                     rel = TalrotixTransitiveJoinPredicates.addImpliedEqualities(rel);
                     impliedAdded = true;
                     tracePhase( log, "06b_after_transitive_join_predicates", rel, plannerSettings );

                 }

                 joinOrder.addSubprogram(subprogram(HepMatchOrder.BOTTOM_UP,
                         plannerSettings.isUseCascadesDistribution()
                                 ? TalrotixRuleSets.JOIN_TO_MULTI_JOIN_RULES_CASCADES
                                 : TalrotixRuleSets.JOIN_TO_MULTI_JOIN_RULES));

                 // Star semi-join reduction is added only when semi-joins are also allowed, and it
                 // runs after the multi-join collection and before the multi-join optimization.
                 if ( plannerSettings.isUseStarSemiJoinReduction() && plannerSettings.allowSemiJoins() )
                 {
                     joinOrder.addSubprogram(subprogram(HepMatchOrder.BOTTOM_UP, TalrotixStarSemiJoinReductionRule.INSTANCE));
                 }

                 joinOrder.addSubprogram(subprogram(HepMatchOrder.BOTTOM_UP, TalrotixRuleSets.MULTI_JOIN_OPTIMIZE_RULES));
                 joinOrder.addSubprogram(subprogram(HepMatchOrder.TOP_DOWN, CoreRules.PROJECT_MERGE));

                 rel = executePlan(joinOrder, rel, null);
                 tracePhase( log, "07_after_lopt_join_order", rel, plannerSettings );
             }

                // The implied equalities are only needed for join reordering; remove the
                // redundant ones once join order is done.
                // Gated on impliedAdded so this is a no-op when none were added.
                if ( impliedAdded )
                {
                    rel = TalrotixTransitiveJoinPredicates.removeRedundantEqualities( rel );
                    tracePhase( log, "07b_after_redundant_equalities_removed", rel, plannerSettings );
                }
        }

            // The cost-optimization block has closed, so everything from here on runs whether or
            // not cost optimization is enabled.
            logDebugRel(log, "After JoinOrder Optimization Rules: ", rel);
            tracePhase( log, "08_after_pipeline_A_join_order", rel, plannerSettings );

            // ---- OR-join to UNION expansion ----
            // Runs after join order is established.
            if ( plannerSettings.isUseJoinOrToUnion() )
            {
                HepProgramBuilder joinOrToUnion = new HepProgramBuilder();
                // When anti-joins aren't allowed, use the inner-join-only rule set.
                joinOrToUnion.addSubprogram(subprogram(HepMatchOrder.BOTTOM_UP,
                        plannerSettings.allowAntiJoins()
                                ? TalrotixRuleSets.JOIN_OR_TO_UNION_RULES
                                : TalrotixRuleSets.JOIN_OR_TO_UNION_INNER_RULES));
                // Push the predicates into the joins and merge the leftover projects.
                joinOrToUnion.addSubprogram(subprogram(HepMatchOrder.TOP_DOWN,
                        TalrotixRules.FILTER_INTO_JOIN,
                        TalrotixRules.JOIN_CONDITION_PUSH,
                        CoreRules.PROJECT_MERGE));

                rel = executePlan(joinOrToUnion, rel, null);
                logDebugRel(log, "After OR-join to UNION expansion: ", rel);
                tracePhase( log, "08a_after_join_or_to_union", rel, plannerSettings );
            }

            // ---- Runtime filter injection ----
            // Skipped for CMAS.
            TalrotixPlannerContext rfContext =
                    (TalrotixPlannerContext) rel.getCluster().getPlanner().getContext();
            if ( plannerSettings.isRuntimeFilters() && !plannerSettings.isCMAS() && rfContext.isRuntimeFilterInjectionEnabled() )
            {
                RelNode injected = RuntimeFilterInjector.inject(rel, plannerSettings, rfContext);
                // Reference comparison: inject hands back the same instance when it adds nothing,
                // and in that case the pushdown and cleanup passes are skipped.
                if ( injected != rel )
                {
                    // Push the injected filters down together with the standard
                    // predicate pushdown rules.
                    HepProgramBuilder rfPushdown = new HepProgramBuilder();
                    List<RelOptRule> rfRules = new ArrayList<>();
                    rfRules.add(RuntimeFilterInjector.JOIN_TRANSPOSE);
                    rfRules.add(RuntimeFilterInjector.SOURCE_TRANSPOSE);
                    rfRules.addAll(TalrotixRuleSets.PREDICATE_PUSHDOWN_RULES);
                    rfPushdown.addSubprogram(subprogram(HepMatchOrder.TOP_DOWN, rfRules));
                    rel = executePlan( rfPushdown, injected, null );

                    // Cleanup runs after pushdown, so it sees the filters in their final
                    // positions.
                    rel = RuntimeFilterInjector.cleanup( rel, rfContext );

                    logDebugRel( log, "After runtime filter injection: ", rel );
                    tracePhase( log, "08b_after_runtime_filters", rel, plannerSettings );
                }
            }

            // Metadata diagnostic dump.
            if ( plannerSettings.isDiagnoseMetadata() )
            {
                // Throwable is caught so that a failing diagnostic dump only logs a warning and
                // never aborts planning.
                try
                {
                    RelMetadataQuery diagMq = rel.getCluster().getMetadataQuery();
                    MetadataDumper.dumpUniqueness(rel, diagMq, log);
                }
                catch( Throwable t )
                {
                    log.warn( "MetadataDumper failed: {}", t.getMessage(), t );
                }
            }

            // ---- SemiJoin/AntiJoin and materialization rules ----
            HepProgramBuilder semiMat = new HepProgramBuilder();
            // The semi/anti rules run again here after join ordering, whether or not they already
            // ran before DPhyp.
            if ( plannerSettings.allowSemiJoins() )
                semiMat.addSubprogram(subprogram(HepMatchOrder.BOTTOM_UP, TalrotixRuleSets.SEMI_JOIN_RULES));
            if ( plannerSettings.allowAntiJoins() )
                semiMat.addSubprogram(subprogram(HepMatchOrder.BOTTOM_UP, TalrotixRuleSets.ANTI_JOIN_RULES));

            logDebugRel(log, "After SemiJoin/AntiJoin Optimization Rules: ", rel);

            semiMat.addSubprogram(subprogram(HepMatchOrder.TOP_DOWN, TalrotixRuleSets.MATERIALIZATION_RULES));
            rel = executePlan(semiMat, rel, null);

            // Materialize remote queries; runs after the materialization rules.
            RelOptCluster cluster = rel.getCluster();


            rel = TalrotixMaterializeRemoteQueryVisitor.transform( rel, cluster, rootSchema );

            logDebugRel( log, "After Materialization Optimization Rules: ", rel );

            tracePhase( log, "09_after_materialization", rel, plannerSettings );

            // Window -> GroupBy join rewrite, only when the plan contains an OVER.
            if ( plannerSettings.isWindowToGroupByJoin() && containsOver( rel ) )

            {
                HepProgramBuilder windowRewrite = new HepProgramBuilder();
                windowRewrite.addSubprogram(subprogram(HepMatchOrder.BOTTOM_UP, TalrotixRuleSets.WINDOW_TO_GROUPBY_JOIN_RULES));
                // Push the filters into the new joins and merge the leftover projects.
                windowRewrite.addSubprogram(subprogram(HepMatchOrder.TOP_DOWN, TalrotixRules.FILTER_INTO_JOIN,
                                                       TalrotixRules.JOIN_CONDITION_PUSH, CoreRules.PROJECT_MERGE));
                rel = executePlan(windowRewrite, rel, null);
                logDebugRel(log, "After Window->GroupBy rewrite: ", rel);
                tracePhase( log, "09b_after_window_to_groupby_join", rel, plannerSettings );
            }



            logDebugRel(log, "Before distributed joins: ", rel);

            tracePhase( log, "10a_after_calcite_to_talrotix", rel, plannerSettings );

            // Cascades path, with fallback to the legacy path when Cascades cannot plan
            // this statement: on CannotPlanException, and on AssertionErrors about a node
            // belonging to a different planner or not implementing the required interface.
            // Other AssertionErrors are rethrown.
            boolean cascadesDistribution =
                    plannerSettings.isUseCascadesDistribution()
                            && plannerSettings.isDistributedOpsEnabled();
            if ( cascadesDistribution )
            {
                try
                {
                    rel = runCascadesDistribution( rel );
                }
                catch( RelOptPlanner.CannotPlanException e )
                {
                    log.warn( "Cascades distribution cannot plan this statement; using legacy path: {}",
                             e.getMessage() );
                    rel = runLegacyConventionConversion( rel, plannerSettings );
                }
                catch( AssertionError e )
                {
                    // A null message or any other assertion text is rethrown; only these two
                    // planner mismatches switch to the legacy path.
                    if( e.getMessage() == null
                            || (!e.getMessage().contains( "belongs to a different planner" )
                                && !e.getMessage().contains( "does not implement the required interface" )) )
                        throw e;
                    log.warn( "Cascades distribution cannot plan this statement; using legacy path: {}",
                             e.getMessage() );
                    rel = runLegacyConventionConversion( rel, plannerSettings );
                }
            }
            else
            {
                rel = runLegacyConventionConversion( rel, plannerSettings );
            }

            logDebugRel(log, "After distributed joins: ", rel);
            tracePhase( log, "11_after_distributed_joins", rel, plannerSettings );

            // Post-conversion field trim of exchange and aggregate projections,
            // each gated by its own setting.
            EnumSet<TalrotixPostTrimmer.Feature> postTrimFeatures =
                EnumSet.noneOf( TalrotixPostTrimmer.Feature.class );
            // Exchange projections are trimmed only when distributed ops are enabled as well,
            // while the aggregate trim depends on its own setting alone.
            if ( plannerSettings.isExchangeFieldTrimEnabled()
                    && plannerSettings.isDistributedOpsEnabled() )
                postTrimFeatures.add( TalrotixPostTrimmer.Feature.EXCHANGE_PROJECTS );
            if ( plannerSettings.isGroupByColumnPruningAllowed() )
                postTrimFeatures.add( TalrotixPostTrimmer.Feature.AGGREGATE_PROJECTS );
            // When neither feature is enabled the trimmer is not invoked and no trace phase is
            // written.
            if ( !postTrimFeatures.isEmpty() )
            {
                rel = TalrotixPostTrimmer.trim( rel, postTrimFeatures );
                tracePhase( log, "11b_after_post_trim", rel, plannerSettings );
            }

            HepProgramBuilder orMultiJoin = new HepProgramBuilder();
            // Both OR-list rewrites are added as plain rule instances ahead of the multi-join
            // subprogram, so they run before joins are merged.
            orMultiJoin.addRuleInstance(new OrListRewriteRule.FilterCondition(2));
            orMultiJoin.addRuleInstance(new OrListRewriteRule.JoinCondition(2));

            // With forced binary joins the joins stay two-way and only the OR-list rewrites are
            // applied.
            if ( !plannerSettings.isForceBinaryJoins() )
            {
                orMultiJoin.addSubprogram(subprogram(HepMatchOrder.BOTTOM_UP, JoinToTalrotixMultiJoinRule.Config.DEFAULT.toRule()));
            }

            rel = executePlan(orMultiJoin, rel, null);
            return rel;
        }

    public static void logDebugRel(
            Logger log,
            String prefix,
            RelNode rel )
    {
        // The guard keeps the plan from being rendered when debug is off; splitting it into a JSON
        // array of lines keeps each plan in a single log entry.
        if(log.isDebugEnabled())
        {
            log.debug("{}{}", prefix, new JsonBuilder().toJsonString(Arrays.asList(RelOptUtil.toString(rel).split("\n"))));
        }
    }

    /**
     * Plan-trace harness. When plan tracing is enabled, appends the full plan tree
     * (with all attributes) for the given phase to the trace file.
     *
     * <p>The trace file path is taken from {@link PlannerSettings#getTracePlanFile()};
     * if none is set, a name with a timestamp and a random suffix is generated and
     * stored in the settings. Append-mode; phases interleave chronologically.
     */
    public static void tracePhase(
            Logger           log,
            String           phaseName,
            RelNode          rel,
            PlannerSettings  plannerSettings )
    {
        // Null settings or tracing turned off make this a no-op, so callers can call it
        // unconditionally.
        if ( plannerSettings == null || !plannerSettings.isTracePlan() )
            return;

        String filePath = plannerSettings.getTracePlanFile();
        if ( filePath == null )
        {
            String stamp = new SimpleDateFormat( "yyyyMMdd_HHmmss" ).format( new Date() );
            // The first 8 characters of a random UUID are hex digits, which keeps two traces
            // started in the same second from sharing a file.
            String suffix = UUID.randomUUID().toString().substring(0, 8);
            filePath = "/opt/midadex/sql/logs/trace_plan_" + stamp + "_" + suffix + ".log";
            // The generated path is saved back into the settings, so later phases append to the
            // same file instead of each creating a new one.
            plannerSettings.setTracePlanFile( filePath );
            log.warn( "[TRACE-PHASE] writing plan trace to {}", filePath );
        }

        try (PrintWriter pw = new PrintWriter( new FileWriter( filePath, true ) ))
        {
            pw.println( "===== PHASE: " + phaseName + " =====" );
            if ( rel == null )
            {
                pw.println( "(rel is null)" );
            }
            else
            {
                pw.println( traceString( rel ) );
            }
            pw.println();
        }
        catch ( IOException e )
        {
            log.warn( "[TRACE-PHASE] failed to write trace file {}: {}",
                     filePath, e.getMessage() );
        }
    }

    private static String traceString( RelNode rel )
    {
        try
        {
            // ALL_ATTRIBUTES pulls in metadata estimates, which may throw, so the catch falls back
            // to the plain rendering without them.
            return RelOptUtil.toString( rel, SqlExplainLevel.ALL_ATTRIBUTES );
        }
        catch ( Throwable t )
        {
            return "(estimates unavailable: " + t + ")\n" + RelOptUtil.toString( rel );
        }
        finally
        {
            // Invalidate the metadata query after every trace so the trace leaves
            // no cached metadata behind.
            rel.getCluster().invalidateMetadataQuery();
        }
    }

    public static RelNode
    rewriteUnnest(
            RelBuilder              relBuilder,
            RelNode                 source,
            List<RexNode>           exprs,
            List<String>            fieldNames,
            boolean                 isJoin,
            boolean                 isJsonObject,
            boolean                 withOrdinality )
    {
        List<String> names = ImmutableList.of( "SYSTEM", "ITER" );
        RelOptSchema relOptSchema = ((TalrotixPlannerContext)source.getCluster().getPlanner().getContext()).getRelOptSchema();

        RelOptTable relOptTable = relOptSchema.getTableForMember( names );
        // The SYSTEM.ITER table must be resolvable through the planner's schema; otherwise a
        // table-not-found CalciteException is thrown.
        if ( relOptTable == null )
            throw (CalciteException) Static.RESOURCE.tableNotFound( String.join( ".", names ) ).ex();

        RelNode iterScan = LogicalTableScan.create( source.getCluster(),
                                                    relOptTable,
                                                    ImmutableList.of() );

        // The join places the source fields first, so the ITER table's first field lands at this
        // index; with a 3-field source the ITER column is field 3.
        int iterIndex = source.getRowType().getFieldCount();

        // calculate rewrites for unnest calls
        List<RexNode> modifiedExprs = new ArrayList<>();
        List<RexNode> filterExprs = new ArrayList<>();
        getUnnestRewrites( relBuilder,
                           iterIndex,
                           isJsonObject,
                           withOrdinality,
                           exprs,
                           modifiedExprs,
                           filterExprs );

        // Cross join the source with the ITER table
        Join join = (Join)relBuilder.push( source )
                                    .push( iterScan )
                                    .join( JoinRelType.INNER,
                                           relBuilder.literal( true ) )
                                    .build();


        List<RexNode> requiredNodes = new ArrayList<>();
        // With isJoin the output begins with every source column at its original position,
        // followed by the unnest results; without it only the unnest results remain.
        if ( isJoin )
        {
            // Keep all the source columns
            for ( int i = 0; i < source.getRowType().getFieldNames().size(); ++i )
            {
                RexNode inputRef = relBuilder.getRexBuilder()
                                             .makeInputRef( join, i );
                requiredNodes.add( inputRef );
            }
        }

        // Wrap the join in a filter and project:
        // FILTER: unnest condition
        // PROJECT: unnest results
        requiredNodes.addAll( modifiedExprs );
        RelNode modifiedTree;

        if ( fieldNames == null
             || fieldNames.isEmpty() ) // Default names
        {
            // Only the first filter expression is applied, and an empty filter list makes get(0)
            // throw IndexOutOfBoundsException.
            modifiedTree = relBuilder.push( join )
                                     .filter( filterExprs.get( 0 ) )
                                     .project( requiredNodes )
                                     .build();
        }
        else // User-defined names
        {
            // The user-supplied names line up with requiredNodes, which include the kept source
            // columns when isJoin is set.
            modifiedTree = relBuilder.push( join )
                                     .filter( filterExprs.get( 0 ) )
                                     .project( requiredNodes,
                                               fieldNames )
                                     .build();
        }

        return modifiedTree;
    }
}
