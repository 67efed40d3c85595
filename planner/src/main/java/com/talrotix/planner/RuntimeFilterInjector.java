package com.talrotix.planner;

import com.midadex.Type;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.Correlate;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinInfo;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.RelFactories;
import org.apache.calcite.rel.core.Spool;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.core.Union;
import org.apache.calcite.rel.logical.LogicalFilter;
import org.apache.calcite.rel.logical.LogicalRuntimeFilterSource;
import org.apache.calcite.rel.metadata.RelColumnOrigin;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexShuttle;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.rex.RexVisitorImpl;
import org.apache.calcite.sql.SqlFunction;
import org.apache.calcite.sql.SqlFunctionCategory;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.type.OperandTypes;
import org.apache.calcite.sql.type.ReturnTypes;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Runtime join filters.
 *
 * <p>For an inner or semi join, the distinct join keys of a small key source (a filtered scan
 * beneath the build side, or the build side itself) are applied to the probe side as a
 * {@code KI_RUNTIME_FILTER(tag, key)} conjunct. {@link #inject} adds the candidates bottom-up;
 * {@link #cleanup} keeps only those that land directly on a scan and drops the rest.
 */
public final class RuntimeFilterInjector
{

  /** Function carrying a runtime filter: ( tag, probe_key ). */
  public static final String FUNCTION_NAME = "KI_RUNTIME_FILTER";

  /** Default distinct-value limit of a runtime filter. */
  public static final int DEFAULT_MAX_VALUES = 10_000;

  /** Largest distinct-value limit a runtime filter may be widened to. */
  public static final int MAX_MAX_VALUES = 19_999;

  /** Factor by which the configured limit may be widened for a larger key estimate. */
  static final double KEY_ESTIMATE_SLACK = 2.0;

  /** Default minimum row count of the table a runtime filter lands on. */
  public static final double DEFAULT_MIN_PROBE_ROWS = 100_000.0;

  /**
   * Build rows may be at most 10% of the rows of the table the probe key lands on.
   */
  private static final double MAX_BUILD_TO_PROBE_RATIO = 0.1;

  /** Minimum table rows per shipped key. */
  public static final long ROWS_PER_KEY = 4000L;

  /**
   * A key source may hold at most 10% of the rows of the probed table.
   */
  private static final double MAX_DIMENSION_TO_FACT_RATIO = 0.1;

  /**
   * Shipped keys may be at most 30% of the probe key's distinct count.
   */
  private static final double MAX_KEY_FRACTION = 0.3;

  /**
   * Limit of a runtime filter for {@code estimatedKeys} distinct keys against {@code configured}
   * (the configured maximum). Returns the limit to use, or -1 when none can hold the keys.
   */
  static int keyLimit(double estimatedKeys, int configured)
  {
    // Example with a configured limit of 10,000: an estimate of 15,000 widens the limit to
    // min(19,999, 20,000) = 19,999 and fits; 25,000 gets -1. With a configured 5,000, an estimate
    // of 8,000 gets 10,000.
    if (estimatedKeys <= configured)
    {
      return configured;
    }
    // Widen by the slack factor, capped at the largest allowed limit.
    int raised = (int) Math.min(MAX_MAX_VALUES,
                                Math.max(configured, Math.floor(configured * KEY_ESTIMATE_SLACK)));
    return estimatedKeys <= raised ? raised : -1;
  }

  private static final Logger log = LogManager.getLogger( RuntimeFilterInjector.class );


  /**
   * Variadic because a call carries two operands when injected and three after cleanup adds the
   * table rows. The result is a non-null boolean, so it can stand as a plain conjunct.
   */
  public static final SqlFunction KI_RUNTIME_FILTER =
      new SqlFunction(
          FUNCTION_NAME,
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.BOOLEAN_NOT_NULL,
          null,
          OperandTypes.VARIADIC,
          SqlFunctionCategory.SYSTEM );

  private RuntimeFilterInjector()
  {
  }


  /** A runtime filter: the query producing its keys and the tag naming it. */
  public static final class RuntimeFilter
  {
    public final String tag;

    /** The keys-producing query; null when the build side itself supplies the keys. */
    public RelNode producer;

    /** Estimated distinct count of the probed key column; 0 when unknown. */
    public final double probeKeyNdv;

    /**
     * True when the filter is kept only if another, unchained runtime filter reduces the keys
     * beneath its source (see {@link #cleanup}).
     */
    boolean chained;

    /** Distinct-value limit of the filter. */
    public int maxValues;


    RuntimeFilter(
        final String tag,
        final RelNode producer,
        final double probeKeyNdv,
        final int maxValues )
    {
      this.tag       = tag;
      this.producer  = producer;
      this.probeKeyNdv = probeKeyNdv;
      this.maxValues = maxValues;
    }

  }   // end class RuntimeFilter



  public static boolean isRuntimeFilter( final RexNode node )
  {
    // Matched by name rather than operator identity, so any operator named KI_RUNTIME_FILTER
    // counts.
    return node instanceof RexCall
           && ( (RexCall)node ).getOperator().getName().equals( FUNCTION_NAME );
  }


  public static String getTag( final RexCall call )
  {
    // Operand 0 is the string literal built from the tag in visitJoin.
    return ((RexLiteral)call.getOperands().get( 0 )).getValueAs( String.class );
  }


  /** Drops the runtime filter conjuncts from a predicate. */
  public static RexNode withoutRuntimeFilters( final RexNode predicate, final RexBuilder rexBuilder )
  {
    // Returns the same object when there is nothing to drop.
    if ( predicate == null || !containsRuntimeFilter( predicate ) )
    {
      return predicate;
    }

    final List<RexNode> conjuncts = new ArrayList<RexNode>();
    for( final RexNode conjunct : RelOptUtil.conjunctions( predicate ) )
    {
      if ( !isRuntimeFilter( conjunct ) )
      {
        conjuncts.add( conjunct );
      }
    }

    return RexUtil.composeConjunction( rexBuilder, conjuncts );
  }


  public static boolean containsRuntimeFilter( final RelNode rel )
  {
    final boolean[] found = new boolean[] { false };

    new RelShuttleVisitor()
    {
      @Override
      void visitRel( final RelNode node )
      {
        if ( node instanceof Filter
             && containsRuntimeFilter( ((Filter)node).getCondition() ) )
        {
          found[0] = true;
        }
        else if ( node instanceof Join
                  && containsRuntimeFilter( ((Join)node).getCondition() ) )
        {
          found[0] = true;
        }
      }
    }.go( rel );

    return found[0];
  }


  private static boolean containsRuntimeFilter( final RexNode predicate )
  {
    final boolean[] found = new boolean[] { false };

    predicate.accept( new RexVisitorImpl<Void>( true )
    {
      @Override
      public Void visitCall( final RexCall call )
      {
        if ( isRuntimeFilter( call ) )
        {
          found[0] = true;
          return null;
        }
        return super.visitCall( call );
      }
    } );

    return found[0];
  }


  /** Pass 1: adds runtime filter candidates to suitable joins, bottom-up. */
  public static RelNode inject(
      final RelNode rel,
      final PlannerSettings settings,
      final TalrotixPlannerContext context )
  {
    return new Injector( settings, context ).visit( rel );
  }


  /**
   * Pass 2: keeps the runtime filters that sit directly on a scan, drops the others and the
   * sources nothing reads any more.
   */
  public static RelNode cleanup( final RelNode rel, final TalrotixPlannerContext context )
  {
    final Map<String,RuntimeFilter> filters    = context.getRuntimeFilters();
    final boolean addTableRows = !context.getPlannerSettings().isRuntimeFilterForce();

    Set<String> used = new HashSet<String>();
    RelNode result = new Cleaner( filters, used, addTableRows ).visit( rel );
    // Only tags the Cleaner actually kept stay in the map. Tags that were dropped are later
    // removed from strip() and from removeUnusedSources().
    filters.keySet().retainAll( used );

    // Dropping a chained filter may leave others unused; repeat until nothing changes.
    while ( dropUnchained( result, filters ) )
    {
      used = new HashSet<String>();
      result = new Cleaner( filters, used, addTableRows ).visit( result );
      filters.keySet().retainAll( used );
    }

    // Uses the set from the last Cleaner pass, which matches the map as it stands after the loop.
    return removeUnusedSources( result, used );
  }


  /**
   * Drops chained filters whose source input holds no other, unchained runtime filter.
   * Returns whether any filter was dropped.
   */
  private static boolean dropUnchained(
      final RelNode rel,
      final Map<String,RuntimeFilter> filters )
  {
    final boolean[] dropped = new boolean[] { false };

    new RelShuttleVisitor()
    {
      @Override
      void visitRel( final RelNode node )
      {
        if ( !( node instanceof LogicalRuntimeFilterSource ) )
        {
          return;
        }

        final String tag = ((LogicalRuntimeFilterSource)node).tag;
        final RuntimeFilter filter = filters.get( tag );
        // A filter is removed only when it is chained and nothing beneath its source carries a
        // different, known, unchained runtime filter. The walk reads the plan, not the map's
        // iteration, so removing entries here is allowed.
        if ( filter == null || !filter.chained
             || holdsOtherFilter( node.getInput( 0 ), tag, filters ) )
        {
          return;
        }

        log.debug( "Runtime filter {}: dropped, no ordinary runtime filter reduces its keys",
                   tag );
        filters.remove( tag );
        dropped[0] = true;
      }
    }.go( rel );

    return dropped[0];
  }


  private static boolean holdsOtherFilter(
      final RelNode rel,
      final String tag,
      final Map<String,RuntimeFilter> filters )
  {
    final boolean[] found = new boolean[] { false };

    new RelShuttleVisitor()
    {
      @Override
      void visitRel( final RelNode node )
      {
        if ( !( node instanceof Filter ) )
        {
          return;
        }

        for( final RexNode conjunct : RelOptUtil.conjunctions( ( (Filter)node ).getCondition() ) )
        {
          if ( isRuntimeFilter( conjunct ) )
          {
            final String other = getTag( (RexCall)conjunct );
            final RuntimeFilter filter = filters.get( other );
            // Only Filter nodes are searched; runtime filters inside join conditions do not count.
            found[0] |= !other.equals( tag ) && filter != null && !filter.chained;
          }
        }
      }
    }.go( rel );

    return found[0];
  }


  /**
   * Pushes runtime filter conjuncts through an inner or semi join into the side whose column
   * they address, and a copy onto the other side's equi-joined key when the keys are
   * compatible.
   */
  public static final RelOptRule JOIN_TRANSPOSE =
      new RelOptRule(
          RelOptRule.operand(
              Filter.class,
              RelOptRule.operand( Join.class, RelOptRule.any() ) ),
          RelFactories.LOGICAL_BUILDER,
          "RuntimeFilterJoinTransposeRule" )
      {
        @Override
        public void onMatch( final RelOptRuleCall call )
        {
          final Filter filter = call.rel( 0 );
          final Join   join   = call.rel( 1 );

          if ( join.getJoinType() != JoinRelType.INNER
               && join.getJoinType() != JoinRelType.SEMI )
          {
            return;
          }

          if ( !containsRuntimeFilter( filter.getCondition() ) )
          {
            return;
          }

          final RexBuilder  rexBuilder = filter.getCluster().getRexBuilder();
          final RelMetadataQuery mq    = filter.getCluster().getMetadataQuery();
          final RelNode     left       = join.getLeft();
          final RelNode     right      = join.getRight();
          final int         leftCount  = left.getRowType().getFieldCount();
          final JoinInfo    info       = join.analyzeCondition();

          final List<RexNode> kept      = new ArrayList<RexNode>();
          final List<RexNode> leftFilters  = new ArrayList<RexNode>();
          final List<RexNode> rightFilters = new ArrayList<RexNode>();

          for( final RexNode conjunct : RelOptUtil.conjunctions( filter.getCondition() ) )
          {
            // A runtime filter whose key is not a plain column reference cannot be mapped to one
            // side, so it stays above the join.
            if ( !isRuntimeFilter( conjunct )
                 || !( ( (RexCall)conjunct ).getOperands().get( 1 ) instanceof RexInputRef ) )
            {
              kept.add( conjunct );
              continue;
            }

            final RexCall runtimeFilter = (RexCall)conjunct;
            final RexNode tag       = runtimeFilter.getOperands().get( 0 );
            final int     column    = ((RexInputRef)runtimeFilter.getOperands().get( 1 )).getIndex();
            // Runtime filter columns index the join's row type, with the left fields first. A semi
            // join outputs only left fields, so for a semi join the column is always on the left.
            // Its copy reaches the right only through an equi-join key.
            final boolean onLeft    = column < leftCount;
            final int     local     = onLeft ? column : column - leftCount;

            // The filter moves to the side owning its column.
            ( onLeft ? leftFilters : rightFilters )
                .add(
                    rexBuilder.makeCall(
                        KI_RUNTIME_FILTER,
                        tag,
                        rexBuilder.makeInputRef( onLeft ? left : right, local ) ) );

            // When the column is an equi-join key, a copy goes onto its twin on the other side.
            final List<Integer> keys      = onLeft ? info.leftKeys : info.rightKeys;
            final List<Integer> otherKeys = onLeft ? info.rightKeys : info.leftKeys;
            // indexOf finds the first matching key position only. A column joined to several keys
            // gets a single copy.
            final int at = keys.indexOf( local );
            if ( at < 0 )
            {
              continue;
            }

            final RelNode sideRel   = onLeft ? right : left;
            final int     sideKey   = otherKeys.get( at );
            final RelNode wantsRel  = onLeft ? left : right;
            final int     wantsKey  = local;

            if ( !RuntimeFilterInjector.compatibleKeys( mq, wantsRel, wantsKey, sideRel, sideKey ) )
            {
              continue;
            }

            ( onLeft ? rightFilters : leftFilters )
                .add(
                    rexBuilder.makeCall(
                        KI_RUNTIME_FILTER,
                        tag,
                        rexBuilder.makeInputRef( sideRel, sideKey ) ) );
          }

          // With nothing to push, no transformation is registered.
          if ( leftFilters.isEmpty() && rightFilters.isEmpty() )
          {
            return;
          }

          final RelNode newLeft = leftFilters.isEmpty()
                                  ? left
                                  : LogicalFilter.create(
                                        left,
                                        RexUtil.composeConjunction( rexBuilder, leftFilters ) );
          final RelNode newRight = rightFilters.isEmpty()
                                   ? right
                                   : LogicalFilter.create(
                                         right,
                                         RexUtil.composeConjunction( rexBuilder, rightFilters ) );

          // The join condition is reused unchanged, since a Filter keeps its input's row type and
          // the field positions do not move.
          final RelNode newJoin = join.copy(
              join.getTraitSet(),
              join.getCondition(),
              newLeft,
              newRight,
              join.getJoinType(),
              join.isSemiJoinDone() );

          call.transformTo(
              kept.isEmpty()
              ? newJoin
              : LogicalFilter.create(
                    newJoin,
                    RexUtil.composeConjunction( rexBuilder, kept ) ) );
        }
      };


  /**
   * Pushes runtime filter conjuncts below a runtime filter source, except the source's own
   * filter.
   */
  public static final RelOptRule SOURCE_TRANSPOSE =
      new RelOptRule(
          RelOptRule.operand(
              Filter.class,
              RelOptRule.operand( LogicalRuntimeFilterSource.class, RelOptRule.any() ) ),
          RelFactories.LOGICAL_BUILDER,
          "RuntimeFilterSourceTransposeRule" )
      {
        @Override
        public void onMatch( final RelOptRuleCall call )
        {
          final Filter             filter = call.rel( 0 );
          final LogicalRuntimeFilterSource source = call.rel( 1 );

          final List<RexNode> kept     = new ArrayList<RexNode>();
          final List<RexNode> moved    = new ArrayList<RexNode>();

          for( final RexNode conjunct : RelOptUtil.conjunctions( filter.getCondition() ) )
          {
            // The source's own filter stays above, so the rows that produce its keys are not
            // restricted by those same keys.
            final boolean ownKeys = isRuntimeFilter( conjunct )
                                 && getTag( (RexCall)conjunct ).equals( source.tag );

            ( isRuntimeFilter( conjunct ) && !ownKeys ? moved : kept ).add( conjunct );
          }

          if ( moved.isEmpty() )
          {
            return;
          }

          final RexBuilder rexBuilder = filter.getCluster().getRexBuilder();

          final RelNode newInput = LogicalFilter.create(
              source.getInput(),
              RexUtil.composeConjunction( rexBuilder, moved ) );

          // The source is rebuilt with the same tag and key index; the inserted Filter leaves the
          // field positions unchanged.
          final RelNode newSource = LogicalRuntimeFilterSource.create( newInput, source.tag, source.key );

          call.transformTo(
              kept.isEmpty()
              ? newSource
              : LogicalFilter.create(
                    newSource,
                    RexUtil.composeConjunction( rexBuilder, kept ) ) );
        }
      };


  /** Removes the runtime filter sources whose tag no kept filter uses. */
  private static RelNode removeUnusedSources( final RelNode rel, final Set<String> used )
  {
    final List<RelNode> inputs = rel.getInputs();
    final List<RelNode> newInputs = new ArrayList<RelNode>( inputs.size() );
    boolean changed = false;
    for( final RelNode input : inputs )
    {
      final RelNode newInput = removeUnusedSources( input, used );
      newInputs.add( newInput );
      changed |= newInput != input;
    }

    final RelNode current = changed ? rel.copy( rel.getTraitSet(), newInputs ) : rel;

    // A source whose tag no kept filter uses is replaced by its input.
    return ( current instanceof LogicalRuntimeFilterSource
             && !used.contains( ( (LogicalRuntimeFilterSource)current ).tag ) )
           ? current.getInput( 0 )
           : current;
  }


  /** Post-order traversal over a plan tree. */
  private static abstract class RelShuttleVisitor
  {
    abstract void visitRel( RelNode node );


    /**
     * Post-order: inputs are visited before the node, and a node reached along several paths is
     * visited each time.
     */
    void go( final RelNode rel )
    {
      for( final RelNode input : rel.getInputs() )
      {
        go( input );
      }

      visitRel( rel );
    }

  }   // end class RelShuttleVisitor



  /**
   * Largest distinct count of the key seen along its pass-through chain (projections, filters,
   * inner and semi joins). Null when no estimate exists.
   */
  static @Nullable Double keyNdvAtSource( final RelMetadataQuery mq, RelNode rel, int key )
  {
    Double best = mq.getDistinctRowCount( rel, ImmutableBitSet.of( key ), null );

    for ( ;; )
    {
      if ( rel instanceof Project )
      {
        final RexNode expr = ((Project)rel).getProjects().get( key );
        if ( !( expr instanceof RexInputRef ) )
        {
          return best;
        }
        key = ((RexInputRef)expr).getIndex();
        rel = rel.getInput( 0 );
      }
      else if ( rel instanceof Filter )
      {
        rel = rel.getInput( 0 );
      }
      else if ( rel instanceof Join && ( (Join)rel ).getJoinType() == JoinRelType.INNER
                || rel instanceof Join && ( (Join)rel ).getJoinType() == JoinRelType.SEMI )
      {
        // Follow the side carrying the key.
        final Join join       = (Join)rel;
        // For a semi join the output holds only left fields, so the key always follows the left
        // side.
        final int  leftCount  = join.getLeft().getRowType().getFieldCount();
        if ( key < leftCount )
        {
          rel = join.getLeft();
        }
        else
        {
          rel = join.getRight();
          key -= leftCount;
        }
      }
      else
      {
        return best;
      }

      // The largest estimate along the chain is kept, because filters and joins above the source
      // can only shrink the count. The walk stops at the first node that is not a pass-through.
      final Double ndv = mq.getDistinctRowCount( rel, ImmutableBitSet.of( key ), null );
      if ( ndv != null && ( best == null || ndv > best ) )
      {
        best = ndv;
      }
    }
  }


  /** Pass 1: visits the plan bottom-up and adds a runtime filter to suitable joins. */
  private final static class Injector
  {
    private final PlannerSettings settings;

    private final TalrotixPlannerContext context;

    /** Distinct keys of the current candidate's source, as estimated by {@link #pays}. */
    private double estimatedKeys;


    Injector( final PlannerSettings settings, final TalrotixPlannerContext context )
    {
      this.settings = settings;
      this.context  = context;
    }


    /**
     * Inputs are rewritten first, so a join already sees the filters and sources added beneath it.
     * The node is copied only when an input changed.
     */
    RelNode visit( final RelNode rel )
    {
      final List<RelNode> inputs = rel.getInputs();
      final List<RelNode> newInputs = new ArrayList<RelNode>( inputs.size() );
      boolean changed = false;
      for( final RelNode input : inputs )
      {
        final RelNode newInput = visit( input );
        newInputs.add( newInput );
        changed |= newInput != input;
      }

      final RelNode current = changed ? rel.copy( rel.getTraitSet(), newInputs ) : rel;

      return ( current instanceof Join ) ? visitJoin( (Join)current ) : current;
    }


    private RelNode visitJoin( final Join join )
    {
      final JoinRelType joinType = join.getJoinType();
      if ( joinType != JoinRelType.INNER && joinType != JoinRelType.SEMI )
      {
        // Outer and anti joins cannot be pruned without changing results.
        return join;
      }

      final JoinInfo info = join.analyzeCondition();
      if ( info.leftKeys.isEmpty() )
      {
        return join;
      }

      final RelMetadataQuery mq = join.getCluster().getMetadataQuery();
      final Double leftRows  = mq.getRowCount( join.getLeft() );
      final Double rightRows = mq.getRowCount( join.getRight() );
      if ( leftRows == null || rightRows == null )
      {
        return join;
      }

      // The larger input is the probe side.
      final boolean probeIsLeft = leftRows >= rightRows;
      final RelNode probe     = probeIsLeft ? join.getLeft() : join.getRight();
      final RelNode build     = probeIsLeft ? join.getRight() : join.getLeft();
      final double probeRows  = probeIsLeft ? leftRows : rightRows;
      final double buildRows  = probeIsLeft ? rightRows : leftRows;

      // Largest table any probe key can land on.
      double referenceRows = 0;
      for ( final int keyColumn : probeIsLeft ? info.leftKeys : info.rightKeys )
      {
        final int key = keyColumn;
        referenceRows = Math.max( referenceRows, maxLandingRows( probe, key ) );
      }

      // Example with the default limits: a landing table of 1,000,000 rows allows up to 100,000
      // build rows; a landing table below 100,000 rows gets no filter.
      if ( referenceRows < settings.getRuntimeFilterMinProbeRows()
           || buildRows > referenceRows * MAX_BUILD_TO_PROBE_RATIO )
      {
        log.debug(
            "Runtime filter candidate {} = {}: probe rows~{} build rows~{} -> {}",
            describe( mq, probe, ( probeIsLeft ? info.leftKeys.get( 0 ) : info.rightKeys.get( 0 ) ) ),
            describe( mq, build, ( probeIsLeft ? info.rightKeys.get( 0 ) : info.leftKeys.get( 0 ) ) ),
            Math.round( referenceRows ),
            Math.round( buildRows ),
            ( referenceRows < settings.getRuntimeFilterMinProbeRows() )
                ? "probe side too small"
                : "build side too large" );
        return join;
      }

      // The first key pair that yields a filter returns at once, so this pass adds at most one
      // runtime filter per join.
      for( int i = 0; i < info.leftKeys.size(); i++ )
      {
        final int probeKey = probeIsLeft ? info.leftKeys.get( i ) : info.rightKeys.get( i );
        final int buildKey = probeIsLeft ? info.rightKeys.get( i ) : info.leftKeys.get( i );

        final String described = describe( mq, probe, probeKey ) + " = " + describe( mq, build, buildKey );

        if ( !crossesStep( probe, probeKey, joinType, false ) )
        {
          log.debug( "Runtime filter candidate {}: -> same step as the join", described );
          continue;
        }

        // Candidate key sources: filtered scans beneath the build side, keyed on the join key.
        KeySource source = null;

        final double keyReferenceRows = maxLandingRows( probe, probeKey );
        // This starts as the ceiling that the first same-kind candidate must undercut.
        double       sourceRows       = keyReferenceRows * MAX_DIMENSION_TO_FACT_RATIO;

        final List<KeySource> sources = new ArrayList<KeySource>();
        findKeySources( build, buildKey, sources );

        // Never use a producer reading a table comparable in size to the probed one.
        final double factRows = tableRows( mq, probe, probeKey );
        // When the probe column has no known origin table, factRows is 0, and every source with a
        // known table is removed. A source with unknown origins (tableRows 0) is never removed
        // here.
        sources.removeIf( s -> tableRows( mq, s.rel, s.key ) > factRows * MAX_DIMENSION_TO_FACT_RATIO );

        // The build side itself is a last candidate when its cardinality is not guessed.
        final boolean delivered = isFilteredScan( build );
        // A filtered-scan build side was already collected by findKeySources, so it is not added a
        // second time. A build side containing an outer join or a correlate is never used as the
        // source.
        if ( !delivered && !hasGuessedCardinality( build ) )
        {
          sources.add( new KeySource( build, buildKey, true ) );
        }

        for( final KeySource candidate : sources )
        {
          // A filtered scan beats the build side; among equals the fewest rows win.
          final Double rows = mq.getRowCount( candidate.rel );
          // && binds tighter than ||. Any candidate beats nothing, and a filtered scan beats the
          // build side. Within the same kind, fewer rows than the current choice win. A build-side
          // candidate never replaces a filtered scan.
          final boolean better = source == null
                                 || source.buildSide && !candidate.buildSide
                                 || source.buildSide == candidate.buildSide && rows != null && rows < sourceRows;
          if ( rows != null
               && better
               && rows <= keyReferenceRows * MAX_DIMENSION_TO_FACT_RATIO
               && compatibleKeys( mq, probe, probeKey, candidate.rel, candidate.key ) )
          {
            source  = candidate;
            sourceRows  = rows;
          }
        }

        if ( source == null )
        {
          log.debug( "Runtime filter candidate {}: -> no filtered dimension or trusted build side",
                     described );
          continue;
        }

        log.debug(
            "Runtime filter candidate {}: from {}",
            described,
            describe( mq, source.rel, source.key ) );

        // Besides the verdict, pays() stores the source's key estimate in estimatedKeys, which
        // keyLimit() reads further down. It must run before the limit is computed, and nothing may
        // reset estimatedKeys in between.
        final int verdict = pays( mq, probe, probeKey, build, source );
        if ( verdict == REJECTED )
        {
          continue;
        }

        // Chained when pays() only relaxed the verdict, or when the build side or the source
        // exceeds 10% of the probe rows. Example: with 500,000 probe rows, more than 50,000 build
        // rows makes it chained. A build-side source on a probe below the minimum row count is
        // chained too.
        final boolean chained = verdict == PAYS_IF_CHAINED
                                || buildRows > probeRows * MAX_BUILD_TO_PROBE_RATIO
                                || sourceRows > probeRows * MAX_BUILD_TO_PROBE_RATIO
                                || source.buildSide && probeRows < settings.getRuntimeFilterMinProbeRows();

        // Only a filter whose keys come from the build side itself can be chained.
        if ( chained && !source.buildSide )
        {
          log.debug(
              "Runtime filter candidate {}: -> needs chaining, but its keys come from a "
              + "separate producer",
              described );
          continue;
        }

        final String tag = context.getRuntimeFilterVar();

        final RexBuilder rexBuilder  = join.getCluster().getRexBuilder();
        final RexNode    condition   = rexBuilder.makeCall(
            KI_RUNTIME_FILTER,
            rexBuilder.makeLiteral( tag ),
            rexBuilder.makeInputRef( probe, probeKey ) );

        // Wrapping the probe in a Filter keeps its row type, so the join condition's field indexes
        // stay valid.
        final RelNode filteredProbe = LogicalFilter.create( probe, condition );

        RelNode producer = null;
        RelNode newBuild = build;
        if ( source.buildSide )
        {
          // The build side supplies the keys itself.
          newBuild = LogicalRuntimeFilterSource.create( build, tag, buildKey );
        }
        else
        {
          // Distinct non-null keys of the filtered source.
          final RelBuilder relBuilder = RelFactories.LOGICAL_BUILDER.create( join.getCluster(), null );
          // Null keys are filtered out because they never satisfy an equality join; the aggregate
          // makes the keys distinct.
          producer = relBuilder.push( source.rel )
              .filter( relBuilder.isNotNull( relBuilder.field( source.key ) ) )
              .aggregate( relBuilder.groupKey( relBuilder.field( source.key ) ) )
              .build();
        }

        final Double ndv = mq.getDistinctRowCount( probe, ImmutableBitSet.of( probeKey ), null );
        final int configured = settings.getRuntimeFilterMaxValues();
        // When forced, or when keyLimit finds no limit large enough, the configured limit is used.
        // A relaxed build-side source can reach the constructor with too many keys.
        final int bounding   = settings.isRuntimeFilterForce()
                               ? -1
                               : keyLimit( estimatedKeys, configured );
        final RuntimeFilter runtimeFilter
            = new RuntimeFilter( tag, producer, ( ndv == null ) ? 0 : ndv, bounding > 0 ? bounding
                                                                                        : configured );
        runtimeFilter.chained = chained;

        context.getRuntimeFilters().put( tag, runtimeFilter );

        // Returns after the first filter added; the remaining key pairs are not tried.
        return join.copy(
            join.getTraitSet(),
            join.getCondition(),
            probeIsLeft ? filteredProbe : newBuild,
            probeIsLeft ? newBuild : filteredProbe,
            joinType,
            join.isSemiJoinDone() );
      }

      return join;
    }


    private static final int REJECTED       = 0;
    private static final int PAYS          = 1;   // filter pays off by the estimates
    private static final int PAYS_IF_CHAINED = 2;  // build-side keys, kept only for chaining

    /** Decides whether the filter is worth the producer that builds its keys. */
    private int pays(
        final RelMetadataQuery mq,
        final RelNode         probe,
        final int             probeKey,
        final RelNode         build,
        final KeySource       source )
    {
      final Double sourceRows = mq.getRowCount( source.rel );
      final Double sourceNdv  = mq.getDistinctRowCount( source.rel, ImmutableBitSet.of( source.key ), null );

      // A distinct-count estimate can exceed the row count, so the smaller of the two is used.
      // sourceRows is non-null here because a candidate is only selected with a known row count.
      final double keys = ( sourceNdv != null ) ? Math.min( sourceNdv, sourceRows ) : sourceRows;
      estimatedKeys     = keys;

      final Double probeNdv = keyNdvAtSource( mq, probe, probeKey );

      final double  tableRows   = maxLandingRows( probe, probeKey );
      // A separate producer always counts as a filtered scan, so only a plain build side faces the
      // cost check at 896.
      final boolean filteredScan = source.rel != build || isFilteredScan( build );

      final double buildCost = cost( mq, source.rel );
      final double probeCost = cost( mq, probe );

      String rejectedBy = null;
      // The checks run in order, and the first failing one names the rejection.
      if( settings.isRuntimeFilterForce() )
      {
        // Forced: accepted whatever the estimates say.
        rejectedBy = null;
      }
      else if( tableRows < settings.getRuntimeFilterMinProbeRows() )
      {
        rejectedBy = "lands on a small table";
      }
      else if ( RuntimeFilterInjector.keyLimit( keys, settings.getRuntimeFilterMaxValues() ) < 0 )
      {
        rejectedBy = "too many keys";
      }
      else if ( tableRows < RuntimeFilterInjector.ROWS_PER_KEY * keys )
      {
        rejectedBy = "too few rows per key";
      }
      else if ( probeNdv != null && probeNdv > 0 && keys > MAX_KEY_FRACTION * probeNdv )
      {
        rejectedBy = "not selective";
      }
      else if ( !filteredScan && buildCost > probeCost )
      {
        rejectedBy = "producer costlier than probe side";
      }

      // A build-side source rejected by estimate is still kept for chaining when it is cheap
      // relative to the probe side.
      boolean relaxed = false;
      // Only a build-side source is relaxed, and never for a small landing table. Its cumulative
      // cost must stay within 10% of the probe side's.
      if ( rejectedBy != null
           && !"lands on a small table".equals( rejectedBy )
           && source.buildSide )
      {
        if ( buildCost > probeCost * MAX_BUILD_TO_PROBE_RATIO )
        {
          rejectedBy = "producer costlier than its share of the probe side";
        }
        else
        {
          log.debug( "Runtime filter candidate: {} by estimate, kept for chaining", rejectedBy );
          rejectedBy = null;
          relaxed = true;
        }
      }

      log.debug(
        "Runtime filter candidate: keys~{} probe ndv~{} table rows {} build cost {} probe cost {}"
        + " filtered scan {} -> {}",
        Math.round( keys ),
        ( probeNdv == null ) ? null : Math.round( probeNdv ),
        Math.round( tableRows ),
        Math.round( buildCost ),
        Math.round( probeCost ),
        filteredScan,
        ( rejectedBy != null ) ? rejectedBy : ( relaxed ? "use if chained" : "use" ) );

      return ( rejectedBy != null ) ? REJECTED : ( relaxed
                                                     ? PAYS_IF_CHAINED
                                                     : PAYS );
    }


    private static String describe( final RelMetadataQuery mq, final RelNode rel, final int column )
    {
      // Used only for logging: the last part of the table name plus the column name, sorted and
      // joined by "|".
      final Set<RelColumnOrigin> origins = mq.getColumnOrigins( rel, column );
      final Set<String>      names  = new TreeSet<String>();

      if ( origins != null )
      {
        for( final RelColumnOrigin origin : origins )
        {
          if ( !origin.isDerived() )
          {
            final List<String> name = origin.getOriginTable().getQualifiedName();
            names.add( name.get( name.size() - 1 )
                       + "."
                       + origin.getOriginTable()
                           .getRowType()
                           .getFieldList()
                           .get( origin.getOriginColumnOrdinal() )
                           .getName() );
          }
        }
      }

      return names.isEmpty() ? "(derived $" + column + ")" : String.join( "|", names );
    }


    private static boolean isPreservedSide( final Join join, final boolean left )
    {
      // LEFT and ANTI preserve the left side and RIGHT the right; FULL preserves neither here.
      final JoinRelType type = join.getJoinType();
      return left ? ( type == JoinRelType.LEFT || type == JoinRelType.ANTI )
                  : ( type == JoinRelType.RIGHT );
    }


    /**
     * Largest row count of a table the key column can be read from, through projections,
     * filters, spools, unions, single-grouping aggregates and joins; 0 when there is none.
     */
    private static double maxLandingRows( final RelNode rel, final int key )
    {
      if ( rel instanceof TableScan )
      {
        return ( (TableScan)rel ).getTable().getRowCount();
      }

      if ( rel instanceof Union )
      {
        double rows = 0;
        for( final RelNode input : rel.getInputs() )
        {
          rows = Math.max( rows, maxLandingRows( input, key ) );
        }
        return rows;
      }

      if ( rel instanceof Project )
      {
        final RexNode expr = ((Project)rel).getProjects().get( key );
        return ( expr instanceof RexInputRef )
               ? maxLandingRows( rel.getInput( 0 ), ( (RexInputRef)expr ).getIndex() )
               : 0;
      }

      if ( rel instanceof Filter || rel instanceof Spool )
      {
        return maxLandingRows( rel.getInput( 0 ), key );
      }

      if ( rel instanceof Aggregate )
      {
        final Aggregate aggregate = (Aggregate)rel;
        // Only a single grouping set with the key among its group columns can be followed; nth
        // maps the output position to the input column.
        return ( aggregate.getGroupSets().size() == 1 && key < aggregate.getGroupCount() )
               ? maxLandingRows( aggregate.getInput(), aggregate.getGroupSet().nth( key ) )
               : 0;
      }

      if ( rel instanceof Join )
      {
        final Join join = (Join)rel;
        final int  leftCount = join.getLeft().getRowType().getFieldCount();
        final boolean onLeft = key < leftCount;
        final int  local     = onLeft ? key : key - leftCount;

        // The preserved side of an outer or anti join is followed through. A full join or a
        // non-preserved side leads to no landing table and yields 0.
        if ( isPreservedSide( join, onLeft ) )
        {
          return maxLandingRows( onLeft ? join.getLeft() : join.getRight(), local );
        }

        if ( join.getJoinType() == JoinRelType.INNER || join.getJoinType() == JoinRelType.SEMI )
        {
          double rows = maxLandingRows( onLeft ? join.getLeft() : join.getRight(), local );

          // An equi-joined key can also land on the other side's twin key.
          final JoinInfo info       = join.analyzeCondition();
          final List<Integer>  keys      = onLeft ? info.leftKeys : info.rightKeys;
          final List<Integer>  otherKeys = onLeft ? info.rightKeys : info.leftKeys;
          final int            at        = keys.indexOf( local );
          if ( at >= 0 )
          {
            rows = Math.max( rows,
                             maxLandingRows(
                                 onLeft ? join.getRight() : join.getLeft(),
                                 otherKeys.get( at ) ) );
          }

          return rows;
        }
      }

      return 0;
    }


    /** Largest row count of the tables the column originates from; 0 when unknown. */
    private static double tableRows( final RelMetadataQuery mq, final RelNode rel, final int column )
    {
      final Set<RelColumnOrigin> origins = mq.getColumnOrigins( rel, column );
      double rows = 0;
      if ( origins != null )
      {
        for( final RelColumnOrigin origin : origins )
        {
          // Derived origins count here too, unlike in columnSignature.
          rows = Math.max( rows, origin.getOriginTable().getRowCount() );
        }
      }
      return rows;
    }


    /** Cumulative row cost; Double.MAX_VALUE when unmeasurable. */
    private static double cost( final RelMetadataQuery mq, final RelNode rel )
    {
      final RelOptCost cost = mq.getCumulativeCost( rel );
      // An unmeasurable cost counts as the largest possible, so an unmeasurable producer fails the
      // cost comparisons.
      return ( cost == null || cost.isInfinite() ) ? Double.MAX_VALUE : cost.getRows();
    }


    /**
     * True if, on the path from {@code rel} down to the key's scan, a union, an aggregate, a
     * preserved join side or a further join separates the key from the join at hand.
     */
    private static boolean crossesStep(
        final RelNode rel,
        final int key,
        final JoinRelType joinType,
        final boolean crossed )
    {
      if ( rel instanceof TableScan )
      {
        // This returns false when the scan is reached without crossing anything. So a probe side
        // that is only a scan under filters and projections gets no runtime filter at this join.
        return crossed;
      }

      if ( rel instanceof Project )
      {
        final RexNode expr = ((Project)rel).getProjects().get( key );
        return expr instanceof RexInputRef
               && crossesStep(
                      rel.getInput( 0 ),
                      ( (RexInputRef)expr ).getIndex(),
                      joinType,
                      crossed );
      }

      if ( rel instanceof Filter || rel instanceof LogicalRuntimeFilterSource )
      {
        return crossesStep( rel.getInput( 0 ), key, joinType, crossed );
      }

      if ( rel instanceof Union )
      {
        boolean any = false;
        for( final RelNode input : rel.getInputs() )
        {
          // Each union branch is a separate step; a single branch that crosses is enough.
          any |= crossesStep( input, key, joinType, true );
        }
        return any;
      }

      if ( rel instanceof Aggregate )
      {
        final Aggregate aggregate = (Aggregate)rel;
        if ( aggregate.getGroupSets().size() != 1 || key >= aggregate.getGroupCount() )
        {
          return false;
        }
        // Grouping keys count as a separate step; grouping sets, or a key on an aggregate result,
        // yield false.
        return crossesStep( aggregate.getInput(), aggregate.getGroupSet().nth( key ), joinType, true );
      }

      if ( rel instanceof Join )
      {
        final Join join = (Join)rel;
        final int  leftCount = join.getLeft().getRowType().getFieldCount();
        if ( isPreservedSide( join, key < leftCount ) )
        {
          return ( key < leftCount )
                 ? crossesStep( join.getLeft(), key, joinType, true )
                 : crossesStep( join.getRight(), key - leftCount, joinType, true );
        }

        if ( join.getJoinType() != JoinRelType.INNER && join.getJoinType() != JoinRelType.SEMI )
        {
          return false;
        }

        // Inner joins beneath an inner join count as the same step.
        final boolean separate = crossed || joinType != JoinRelType.INNER
                                    || join.getJoinType() != JoinRelType.INNER;

        // A semi join at either level, or a step already crossed above, makes the key a separate
        // step.
        return ( key < leftCount )
               ? crossesStep( join.getLeft(), key, joinType, separate )
               : crossesStep( join.getRight(), key - leftCount, joinType, separate );
      }

      return false;
    }


    /** A source of a join key, and whether it is the join's build side itself. */
    private final static class KeySource
    {
      final RelNode rel;
      final int     key;

      /** True for the join's own build side. */
      final boolean buildSide;


      KeySource( final RelNode rel, final int key )
      {
        this( rel, key, false );
      }


      KeySource( final RelNode rel, final int key, final boolean buildSide )
      {
        this.rel       = rel;
        this.key       = key;
        this.buildSide = buildSide;
      }

    }   // end class KeySource



    /**
     * Collects the filtered scans the key column can be read from, through projections, filters,
     * runtime filter sources and inner or semi joins.
     */
    private static void findKeySources( final RelNode rel, final int key, final List<KeySource> sources )
    {
      // A filtered scan ends the search, so scans beneath it are never collected. An unfiltered
      // scan is not a source.
      if ( isFilteredScan( rel ) )
      {
        sources.add( new KeySource( rel, key ) );
        return;
      }

      if ( rel instanceof Project )
      {
        final RexNode expr = ((Project)rel).getProjects().get( key );
        if ( expr instanceof RexInputRef )
        {
          findKeySources( rel.getInput( 0 ), ( (RexInputRef)expr ).getIndex(), sources );
        }
        return;
      }

      if ( rel instanceof Filter || rel instanceof LogicalRuntimeFilterSource )
      {
        findKeySources( rel.getInput( 0 ), key, sources );
        return;
      }

      if ( rel instanceof Join )
      {
        final Join join = (Join)rel;
        if ( join.getJoinType() != JoinRelType.INNER && join.getJoinType() != JoinRelType.SEMI )
        {
          return;
        }

        final int  leftCount = join.getLeft().getRowType().getFieldCount();
        final JoinInfo info     = join.analyzeCondition();

        final boolean onLeft = key < leftCount;
        final int  local     = onLeft ? key : key - leftCount;

        findKeySources( onLeft ? join.getLeft() : join.getRight(), local, sources );

        // An equi-joined twin key on the other side is a source too.
        final List<Integer> keys      = onLeft ? info.leftKeys : info.rightKeys;
        final List<Integer> otherKeys = onLeft ? info.rightKeys : info.leftKeys;
        final int           at        = keys.indexOf( local );
        if ( at >= 0 )
        {
          // The twin key on the other side of an equality join yields the same values, so its
          // filtered scans qualify as well.
          findKeySources( onLeft ? join.getRight() : join.getLeft(), otherKeys.get( at ), sources );
        }
      }
    }


    /**
     * True if an outer or anti join, or a correlate, lies anywhere beneath {@code rel}, so its
     * row count is only a guess.
     */
    private static boolean hasGuessedCardinality( final RelNode rel )
    {
      if ( rel instanceof Join )
      {
        final JoinRelType type = ( (Join)rel ).getJoinType();
        if ( type != JoinRelType.INNER && type != JoinRelType.SEMI )
        {
          return true;
        }
      }

      if ( rel instanceof Correlate )
      {
        return true;
      }

      for( final RelNode input : rel.getInputs() )
      {
        if ( hasGuessedCardinality( input ) )
        {
          return true;
        }
      }

      return false;
    }


    /** True for a scan under projections and at least one filter other than runtime filters. */
    private static boolean isFilteredScan( final RelNode rel )
    {
      RelNode node = rel;

      while ( node instanceof Project )
      {
        node = node.getInput( 0 );
      }

      boolean filtered = false;

      while ( node instanceof Project || node instanceof Filter )
      {
        if ( node instanceof Filter )
        {
          final RexNode condition = ((Filter)node).getCondition();
          // A Filter counts only if something other than runtime filters remains. An
          // all-runtime-filter condition composes to TRUE.
          filtered = filtered
                     || !RuntimeFilterInjector.withoutRuntimeFilters(
                             condition,
                             node.getCluster().getRexBuilder() ).isAlwaysTrue();
        }

        node = node.getInput( 0 );
      }

      return filtered && node instanceof TableScan;
    }

  }   // end class Injector


  /**
   * Whether two key columns have a supported SQL type and the same signature on their source
   * tables.
   */
  static boolean compatibleKeys(
      final RelMetadataQuery mq,
      final RelNode probe,
      final int probeKey,
      final RelNode build,
      final int buildKey )
  {
    final RelDataType probeType = probe.getRowType().getFieldList().get( probeKey ).getType();
    final RelDataType buildType = build.getRowType().getFieldList().get( buildKey ).getType();

    if ( !supportedType( probeType.getSqlTypeName() )
         || !supportedType( buildType.getSqlTypeName() ) )
    {
      return false;
    }

    final String probeSignature = RuntimeFilterInjector.columnSignature( mq, probe, probeKey );
    final String buildSignature = RuntimeFilterInjector.columnSignature( mq, build, buildKey );
    // Requiring a non-null probe signature keeps two columns that both lack a signature from
    // matching.
    return probeSignature != null
           && probeSignature.equals( buildSignature );
  }


  private static boolean supportedType( final SqlTypeName type )
  {
    switch ( type )
    {
      case TINYINT:
      case SMALLINT:
      case INTEGER:
      case BIGINT:
      case UBIGINT:
      case DECIMAL:
      case DATE:
      case TIME:
      case TIMESTAMP:
      case TIMESTAMP_WITH_LOCAL_TIME_ZONE:
      case CHAR:
      case VARCHAR:
      case UUID:
        return true;

      default:
        return false;
    }
  }


  /**
   * Signature shared by all non-derived origins of the column; null when an origin has none or
   * two origins differ.
   */
  private static String columnSignature( final RelMetadataQuery mq, final RelNode rel, final int column )
  {
    final Set<RelColumnOrigin> origins = mq.getColumnOrigins( rel, column );
    if ( origins == null )
    {
      return null;
    }

    // Derived origins are skipped. A column with only derived origins ends with no signature and
    // cannot carry a filter.
    String signature = null;
    for( final RelColumnOrigin origin : origins )
    {
      if ( origin.isDerived() )
      {
        continue;
      }

      final String originSignature = columnSignature( origin );
      if ( originSignature == null )
      {
        return null;
      }

      if ( signature == null || signature.equals( originSignature ) )
      {
        signature = originSignature;
      }
      else
      {
        return null;
      }
    }

    return signature;
  }


  /**
   * Java type plus the type-affecting properties of a Talrotix table column; null for columns
   * that cannot carry a runtime filter.
   */
  private static String columnSignature( final RelColumnOrigin origin )
  {
    final RelOptTable table = origin.getOriginTable();
    final TalrotixTable talrotixTable = table.unwrap( TalrotixTable.class );

    if ( talrotixTable == null || talrotixTable.getTableType() == null )
    {
      return null;
    }

    final Type type = talrotixTable.getTableType();
    final int       ord  = origin.getOriginColumnOrdinal();
    if ( ord < 0 || ord >= type.getColumnCount() )
    {
      return null;
    }

    final Type.Column               col   = type.getColumn( ord );
    if ( col.getType() == Double.class
         || col.getType() == Float.class
         || col.getType() == ByteBuffer.class
         || col.getType() == Byte.class )
    {
      return null;
    }

    final Set<String> signature = new TreeSet<String>();
    for( final String property : col.getProperties() )
    {
      final String p = property.trim().toLowerCase();

      // Multi-value columns are not supported.
      if ( p.startsWith( "array" ) || p.startsWith( "vector" ) )
      {
        return null;
      }

      // Properties are compared trimmed and in lower case. This check runs before the semantic set
      // is consulted.
      if ( UNSUPPORTED_PROPERTIES.contains( p ) )
      {
        return null;
      }

      if ( SEMANTIC_PROPERTIES.contains( p ) )
      {
        signature.add( p );
        continue;
      }

      // The decimal scale is part of the signature; too wide a precision is unsupported.
      if ( p.startsWith( "decimal" ) )
      {
        // Example: "decimal(10,2)" has precision 10 and scale 2 and adds "decimal:2"; a bare
        // "decimal" counts as precision 18, scale 4.
        final int precision = decimalPrecision( p );
        if ( precision < 0 || precision > MAX_DECIMAL_PRECISION )
        {
          return null;
        }
        signature.add( "decimal:" + decimalScale( p ) );
      }
    }

    // The TreeSet makes the property order irrelevant, and properties in neither set do not affect
    // the signature. Example: a Long column with property "timestamp" gives "Long[timestamp]".
    // Decimals with the same scale but a different precision share a signature.
    return col.getType().getSimpleName() + signature;
  }


  /** Precision of a decimal(p,s) property; 18 for a bare decimal, -1 when unparsable. */
  private static int decimalPrecision( final String property )
  {
    final int open  = property.indexOf( '(' );
    final int comma = property.indexOf( ',' );
    final int close = property.indexOf( ')' );

    if ( open < 0 )
    {
      return 18;
    }

    // The precision ends at the comma when there is one, otherwise at the closing parenthesis or
    // at the end of the string. Example: "decimal(12)" gives 12.
    final int    end = ( comma >= 0 ) ? comma : ( close < 0 ) ? property.length() : close;

    try
    {
      return Integer.parseInt( property.substring( open + 1, end ).trim() );
    }
    catch ( final NumberFormatException ex )
    {
      return -1;
    }
  }


  /**
   * Scale of a decimal(p,s) property; 4 for a bare decimal, 0 without a scale, -1 when
   * unparsable.
   */
  private static int decimalScale( final String property )
  {
    final int open  = property.indexOf( '(' );
    final int comma = property.indexOf( ',' );
    final int close = property.indexOf( ')' );

    if ( open < 0 )
    {
      return 4;
    }

    // Example: "decimal(12)" has no comma, so its scale is 0.
    if ( comma < 0 )
    {
      return 0;
    }

    try
    {
      return Integer.parseInt( property.substring( comma + 1, ( close < 0 ) ? property.length() : close ).trim() );
    }
    catch ( final NumberFormatException ex )
    {
      return -1;
    }
  }


  /**
   * This equals a bare decimal's assumed precision, so a bare decimal passes.
   */
  private static final int MAX_DECIMAL_PRECISION     = 18;
  private static final Set<String> UNSUPPORTED_PROPERTIES = Set.of( "boolean", "wkt", "json" );

  private static final Set<String> SEMANTIC_PROPERTIES = Set.of(
      "ipv4",
      "boolean",
      "timestamp",
      "date",
      "datetime",
      "time",
      "ulong",
      "uuid",
      "wkt",
      "json" );


  /**
   * Pass 2: keeps runtime filters only directly above a scan (through projections), records
   * their tags as used, and removes all others.
   */
  private static final class Cleaner
  {
    private final Map<String,RuntimeFilter> filters;

    private final Set<String> used;

    /** Whether kept filters get the scanned table's row count as an extra operand. */
    private final boolean addTableRows;


    Cleaner(
        final Map<String,RuntimeFilter> filters,
        final Set<String> used,
        final boolean addTableRows )
    {
      this.filters      = filters;
      this.used         = used;
      this.addTableRows = addTableRows;
    }


    RelNode visit( final RelNode rel )
    {
      final List<RelNode> inputs = rel.getInputs();
      final List<RelNode> newInputs = new ArrayList<RelNode>( inputs.size() );
      boolean changed = false;
      for( final RelNode input : inputs )
      {
        final RelNode newInput = visit( input );
        newInputs.add( newInput );
        changed |= newInput != input;
      }

      final RelNode current = changed ? rel.copy( rel.getTraitSet(), newInputs ) : rel;

      if ( current instanceof Filter )
      {
        final Filter filter = (Filter)current;
        if ( !containsRuntimeFilter( filter.getCondition() ) )
        {
          return current;
        }

        // Runtime filters survive only when nothing but projections lies between this filter and a
        // scan. Elsewhere they are stripped.
        final boolean keep = isOnScan( filter.getInput() );
        RexNode condition = strip( filter.getCondition(), keep, filter.getCluster().getRexBuilder() );
        if ( keep && addTableRows && containsRuntimeFilter( condition ) )
        {
          condition = withTableRows( condition, filter.getInput() );
        }

        // strip() returns the same object when it removes nothing, so an identity check detects
        // "no change". withTableRows always builds a new condition.
        if ( condition == filter.getCondition() )
        {
          return current;
        }

        // When every conjunct was a stripped runtime filter, the Filter node is dropped entirely.
        if ( condition.isAlwaysTrue() )
        {
          return filter.getInput();
        }

        return filter.copy( filter.getTraitSet(), filter.getInput(), condition );
      }

      if ( current instanceof Join )
      {
        final Join join = (Join)current;
        if ( !containsRuntimeFilter( join.getCondition() ) )
        {
          return current;
        }

        // Runtime filters are never kept in a join condition.
        final RexNode condition = strip( join.getCondition(), false, join.getCluster().getRexBuilder() );
        return join.copy(
            join.getTraitSet(),
            condition,
            join.getLeft(),
            join.getRight(),
            join.getJoinType(),
            join.isSemiJoinDone() );
      }

      return current;
    }


    /** Appends the scanned table's row count to each two-operand runtime filter call. */
    private static RexNode withTableRows( final RexNode condition, final RelNode input )
    {
      RelNode scan = input;
      while ( scan instanceof Project )
      {
        scan = scan.getInput( 0 );
      }

      // The cast holds because the filter was kept only when isOnScan() found a scan below its
      // projections.
      final long rows = Math.round( ( (TableScan)scan ).getTable().getRowCount() );
      final RexBuilder rexBuilder = input.getCluster().getRexBuilder();

      final List<RexNode> conjuncts = new ArrayList<RexNode>();
      for( RexNode conjunct : RelOptUtil.conjunctions( condition ) )
      {
        // Only two-operand calls get the row count. cleanup() reruns the Cleaner on its own
        // output, and this check stops a second count being appended. Example: (tag, $3) on a
        // 2,000,000-row table becomes (tag, $3, 2000000).
        if ( isRuntimeFilter( conjunct ) && ( (RexCall)conjunct ).getOperands().size() == 2 )
        {
          final List<RexNode> operands = new ArrayList<RexNode>( ( (RexCall)conjunct ).getOperands() );
          operands.add( rexBuilder.makeBigintLiteral( BigDecimal.valueOf( rows ) ) );
          conjunct = rexBuilder.makeCall( KI_RUNTIME_FILTER, operands );
        }
        conjuncts.add( conjunct );
      }

      return RexUtil.composeConjunction( rexBuilder, conjuncts );
    }


    /** True if only projections lie between {@code rel} and a table scan. */
    private static boolean isOnScan( final RelNode rel )
    {
      RelNode node = rel;
      while ( node instanceof Project )
      {
        node = node.getInput( 0 );
      }
      return node instanceof TableScan;
    }


    /**
     * Removes runtime filter conjuncts, except known filters on a column when {@code keep};
     * runtime filters nested in other conjuncts become TRUE. Returns the condition unchanged
     * when nothing was removed.
     */
    private RexNode strip( final RexNode condition, final boolean keep, final RexBuilder rexBuilder )
    {
      final List<RexNode> conjuncts = new ArrayList<RexNode>();
      boolean changed = false;

      for( final RexNode conjunct : RelOptUtil.conjunctions( condition ) )
      {
        if ( isRuntimeFilter( conjunct ) )
        {
          final RexCall call = (RexCall)conjunct;
          final String  tag  = getTag( call );
          // Tags missing from the map, and filters whose key is not a plain column, are dropped.
          // Kept tags are recorded for the source cleanup.
          if ( keep && filters.containsKey( tag ) && call.getOperands().get( 1 ) instanceof RexInputRef )
          {
            used.add( tag );
            conjuncts.add( conjunct );
            continue;
          }

          changed = true;
          continue;
        }

        if ( containsRuntimeFilter( conjunct ) )
        {
          // A runtime filter nested inside another expression becomes TRUE, so that conjunct is
          // never stricter than it was without it.
          conjuncts.add( conjunct.accept( new RexShuttle()
          {
            @Override
            public RexNode visitCall( final RexCall call )
            {
              if ( isRuntimeFilter( call ) )
              {
                return rexBuilder.makeLiteral( true );
              }
              return super.visitCall( call );
            }
          } ) );
          changed = true;
          continue;
        }

        conjuncts.add( conjunct );
      }

      if ( !changed )
      {
        return condition;
      }

      return RexUtil.composeConjunction( rexBuilder, conjuncts );
    }

  }   // end class Cleaner

}     // end class RuntimeFilterInjector
