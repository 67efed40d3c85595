package org.apache.calcite.rel.rules;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelShuttleImpl;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.logical.LogicalFilter;
import org.apache.calcite.rel.logical.LogicalJoin;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexShuttle;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.util.ImmutableBitSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Re-orders an N-input inner-join chain sitting under a filter so that each
 * newly-added input is, where possible, connected by a predicate to the
 * inputs that came before it.
 *
 * <p>Algorithm: flatten the filter and join conditions into conjuncts, push
 * single-input conjuncts down onto their input, use two-input conjuncts as
 * join-graph edges, and rebuild a left-deep chain in a greedy connected
 * order. Conjuncts spanning more than two inputs (or none) become a
 * residual filter on top. When the order changes, a projection restores
 * the original field order and names.
 */
public final class TalrotixJoinGraphNormalizer {

   private static final Logger log =
         LoggerFactory.getLogger( TalrotixJoinGraphNormalizer.class );

   private TalrotixJoinGraphNormalizer() {
   }

   /** Walks the tree once (post-order), restructuring inner-join chains
    *  found directly below filters. */
   public static RelNode normalize( RelNode rel, RelBuilder relBuilder ) {
      Visitor v = new Visitor( rel.getCluster().getRexBuilder(), relBuilder );
      return rel.accept( v );
   }


   private static final class Visitor extends RelShuttleImpl {
      private final RexBuilder  rexBuilder;
      private final RelBuilder  relBuilder;

      Visitor( RexBuilder rexBuilder, RelBuilder relBuilder ) {
         this.rexBuilder  = rexBuilder;
         this.relBuilder  = relBuilder;
      }

      @Override public RelNode visit( LogicalFilter filter ) {
         // Recurse first so nested filter-then-join chains are normalized
         // bottom-up before we look at this filter.
         RelNode newInput = filter.getInput().accept( this );
         // Only a join directly below the filter is restructured. Any other input is kept, with
         // the filter copied onto the already-visited input.
         if( !( newInput instanceof LogicalJoin ) ) {
            return  filter.copy( filter.getTraitSet(),
                                 Collections.singletonList( newInput ) );
         }
         LogicalJoin topJoin = (LogicalJoin) newInput;

         // Flatten a single-shot all-inner-join chain. Bail if any join is
         // not INNER (semi/anti/outer change the row-set semantics).
         List< RelNode > chainInputs = new ArrayList<>();
         List< RexNode > chainConditions = new ArrayList<>();
         if( !collectChain( topJoin, chainInputs, chainConditions ) ) {
            return  filter.copy( filter.getTraitSet(),
                                 Collections.singletonList( newInput ) );
         }
         return  restructure( filter, chainInputs, chainConditions );
      }

      /** Walks down the left spine of {@code join} collecting inputs and
       *  conditions. Returns false if any of the join nodes encountered is
       *  not {@link JoinRelType#INNER} (semi/anti/outer would change the
       *  semantics under reorder). */
      private static boolean collectChain( LogicalJoin join,
                                           List< RelNode > inputs,
                                           List< RexNode > conditions ) {
         // A non-INNER join anywhere on the left spine stops the whole restructure. The chain is
         // then returned unchanged under the filter.
         if( join.getJoinType() != JoinRelType.INNER ) {
            return  false;
         }
         RelNode left = join.getLeft();
         if( left instanceof LogicalJoin ) {
            LogicalJoin leftJoin = (LogicalJoin) left;
            if( leftJoin.getJoinType() != JoinRelType.INNER ) {
               return  false;
            }
            if( !collectChain( leftJoin, inputs, conditions ) ) {
               return  false;
            }
         }
         else {
            inputs.add( left );
         }
         // The right side is treated as a single input, even if it is a join.
         inputs.add( join.getRight() );
         // Conditions are collected bottom-up, and each one's field indices already match the
         // flattened layout. A lower join's row is a prefix of the top join's row, so offsets
         // computed from chainInputs fit every condition in the chain.
         conditions.add( join.getCondition() );
         return  true;
      }

      private static boolean hasCrossProduct( List< RexNode > conditions ) {
         for( RexNode c : conditions ) {
            if( c.isAlwaysTrue() ) {
               return  true;
            }
         }
         return  false;
      }

      /** Builds a fresh left-deep chain in the order chosen by {@link
       *  #orderInputs}, with single-input conjuncts pushed onto the leaves,
       *  residual conjuncts filtered on top, and a projection restoring the
       *  original output field order when the order changed. */
      private RelNode restructure( LogicalFilter filter,
                                   List< RelNode > chainInputs,
                                   List< RexNode > chainConditions ) {

         int n = chainInputs.size();
         // Per-input start offset in the concatenated row. For example, field counts 3, 2 and 4
         // give inputStart {0, 3, 5}, totalFields 9 and fieldToInput {0,0,0,1,1,2,2,2,2}.
         int[] inputStart = new int[ n ];
         int totalFields = 0;
         for( int i = 0; i < n; i++ ) {
            inputStart[i] = totalFields;
            totalFields += chainInputs.get(i).getRowType().getFieldCount();
         }
         int[] fieldToInput = new int[ totalFields ];
         for( int i = 0; i < n; i++ ) {
            int end = ( i + 1 < n ) ? inputStart[i+1] : totalFields;
            for( int f = inputStart[i]; f < end; f++ ) {
               fieldToInput[ f ] = i;
            }
         }

         // Gather conjuncts from the filter and from every join condition
         // that is not trivially true.
         List< RexNode > allConjuncts = new ArrayList<>(
               RelOptUtil.conjunctions( filter.getCondition() ) );
         for( RexNode cond : chainConditions ) {
            if( !cond.isAlwaysTrue() ) {
               allConjuncts.addAll( RelOptUtil.conjunctions( cond ) );
            }
         }

         // Bucket conjuncts: single-input → push below the per-input scan;
         // exactly two-input → candidate join-edge predicate; ≥3-input →
         // remember as residual filter on top of the new chain.
         List< List< RexNode > > perInputFilters = new ArrayList<>( n );
         for( int i = 0; i < n; i++ ) {
            perInputFilters.add( new ArrayList<>() );
         }
         Map< Long, List< RexNode > > joinPredicates = new HashMap<>();
         List< RexNode > residualConjuncts = new ArrayList<>();

         for( RexNode c : allConjuncts ) {
            ImmutableBitSet refs = RelOptUtil.InputFinder.bits( c );
            Set< Integer > refInputs = new TreeSet<>();
            for( int b : refs ) {
               refInputs.add( fieldToInput[ b ] );
            }
            // A conjunct that references no field cannot be pushed to any input, so it stays in
            // the top-level filter.
            if( refInputs.isEmpty() ) {
               // constant predicate — defer to top-level filter
               residualConjuncts.add( c );
               continue;
            }
            if( refInputs.size() == 1 ) {
               perInputFilters.get( refInputs.iterator().next() ).add( c );
               continue;
            }
            if( refInputs.size() == 2 ) {
               // TreeSet iteration is ascending, so arr[0] < arr[1]. This matches the min/max key
               // order used when the chain is rebuilt.
               int[] arr = refInputs.stream().mapToInt( Integer::intValue ).toArray();
               long key = pairKey( arr[0], arr[1] );
               joinPredicates.computeIfAbsent( key, k -> new ArrayList<>() ).add( c );
               continue;
            }
            residualConjuncts.add( c );
         }

         // This must run before the join graph is built, because it may add, replace or remove
         // entries in joinPredicates.
         boolean ecCanonicalized = canonicalizeEquivalenceClasses(
               joinPredicates, fieldToInput, totalFields, inputStart, chainInputs );

         Map< Integer, Set< Integer > > joinGraph = new HashMap<>();
         for( int i = 0; i < n; i++ ) {
            joinGraph.put( i, new HashSet<>() );
         }
         for( long key : joinPredicates.keySet() ) {
            // This decodes a pairKey: the high half holds the smaller input index, the low half
            // the larger.
            int a = (int)( key >>> 32 );
            int b = (int)( key & 0xFFFFFFFFL );
            joinGraph.get( a ).add( b );
            joinGraph.get( b ).add( a );
         }

         List< Integer > newOrder = orderInputs( n, joinGraph );

         // Field-ref remap: original field index -> index in the new chain's
         // concatenated output schema.
         int[] newInputStart = new int[ n ];
         int t = 0;
         for( int k = 0; k < n; k++ ) {
            int oldIdx = newOrder.get( k );
            newInputStart[ k ] = t;
            t += chainInputs.get( oldIdx ).getRowType().getFieldCount();
         }
         // This maps an original global field index to its position in the reordered chain. For
         // example, with counts 3, 2, 4 and newOrder [0,2,1], newInputStart is {0,3,7}. Old fields
         // 3–4 then map to 7–8, and old fields 5–8 map to 3–6.
         int[] fieldRemap = new int[ totalFields ];
         for( int k = 0; k < n; k++ ) {
            int oldIdx = newOrder.get( k );
            int oldStart = inputStart[ oldIdx ];
            int newStart = newInputStart[ k ];
            int fc = chainInputs.get( oldIdx ).getRowType().getFieldCount();
            for( int f = 0; f < fc; f++ ) {
               fieldRemap[ oldStart + f ] = newStart + f;
            }
         }
         // Rewrites field refs into the new chain's row layout.
         final int[] remap = fieldRemap;
         final RexShuttle remapShuttle = new RexShuttle() {
            @Override public RexNode visitInputRef( RexInputRef ref ) {
               return  new RexInputRef( remap[ ref.getIndex() ], ref.getType() );
            }
         };

         // Build leaf inputs (each with its single-input pushdown applied,
         // and field refs rebased to the leaf's local index space).
         RelNode[] leafInputs = new RelNode[ n ];
         for( int oldIdx = 0; oldIdx < n; oldIdx++ ) {
            RelNode leaf = chainInputs.get( oldIdx );
            List< RexNode > filters = perInputFilters.get( oldIdx );
            if( !filters.isEmpty() ) {
               // This rebases global indices to the leaf's own row. For example, field 5 of an
               // input starting at 5 becomes $0.
               int shift = - inputStart[ oldIdx ];
               RexShuttle leafShuttle = new RexShuttle() {
                  @Override public RexNode visitInputRef( RexInputRef ref ) {
                     return  new RexInputRef( ref.getIndex() + shift,
                                              ref.getType() );
                  }
               };
               List< RexNode > shifted = new ArrayList<>( filters.size() );
               for( RexNode f : filters ) {
                  shifted.add( f.accept( leafShuttle ) );
               }
               leaf = relBuilder.push( leaf ).filter( shifted ).build();
            }
            leafInputs[ oldIdx ] = leaf;
         }

         Set< Integer > inScope = new HashSet<>();
         Set< Long > usedPredKeys = new HashSet<>();
         // Each added input is joined on every not-yet-used predicate linking
         // it to an input already in scope; no such predicate means TRUE.
         RelNode result = leafInputs[ newOrder.get( 0 ) ];
         inScope.add( newOrder.get( 0 ) );
         for( int k = 1; k < n; k++ ) {
            int oldIdx = newOrder.get( k );
            List< RexNode > joinConds = new ArrayList<>();
            for( int j : inScope ) {
               long key = pairKey( Math.min( oldIdx, j ), Math.max( oldIdx, j ) );
               List< RexNode > preds = joinPredicates.get( key );
               // Set.add returns false for a key that was already taken, so each pair's predicates
               // are attached at most once. Every input is eventually added, so every pair in
               // joinPredicates gets used when the later of its two inputs joins. The set's size
               // is what the log reports.
               if( preds != null && usedPredKeys.add( key ) ) {
                  joinConds.addAll( preds );
               }
            }
            List< RexNode > remappedConds = new ArrayList<>( joinConds.size() );
            for( RexNode c : joinConds ) {
               remappedConds.add( c.accept( remapShuttle ) );
            }
            // With no connecting predicate the input joins on TRUE, which is a cross product. This
            // happens when orderInputs had to fall back to a disconnected input.
            RexNode joinCond = remappedConds.isEmpty()
                  ? rexBuilder.makeLiteral( true )
                  : RexUtil.composeConjunction( rexBuilder, remappedConds, false );
            result = relBuilder.push( result )
                               .push( leafInputs[ oldIdx ] )
                               .join( JoinRelType.INNER, joinCond )
                               .build();
            inScope.add( oldIdx );
         }

         if( !residualConjuncts.isEmpty() ) {
            List< RexNode > remappedResidual = new ArrayList<>(
                  residualConjuncts.size() );
            for( RexNode c : residualConjuncts ) {
               remappedResidual.add( c.accept( remapShuttle ) );
            }
            // Residual conjuncts are applied above the whole chain, in the new layout, and before
            // the restoring projection.
            result = relBuilder.push( result ).filter( remappedResidual ).build();
         }

         // Project back to the original output schema (field order and names)
         // so anything wrapping this filter — aggregate, project, sort, etc. —
         // sees the same shape.
         boolean needsReprojection = false;
         for( int i = 0; i < n; i++ ) {
            // The join output follows newOrder, so the original layout holds only when the order
            // is the identity.
            if( newOrder.get(i) != i ) { needsReprojection = true; break; }
         }
         if( needsReprojection ) {
            List< RexNode > projExprs = new ArrayList<>( totalFields );
            List< String > projNames = filter.getRowType().getFieldList()
                  .stream().map( f -> f.getName() ).collect( Collectors.toList() );
            // Each original field position is filled from its remapped position. The names come
            // from the filter's row type, which equals the original top join's row.
            for( int oldField = 0; oldField < totalFields; oldField++ ) {
               int newField = fieldRemap[ oldField ];
               projExprs.add( rexBuilder.makeInputRef(
                     result.getRowType().getFieldList().get( newField ).getType(),
                     newField ) );
            }
            result = relBuilder.push( result ).project( projExprs, projNames ).build();
         }

         if( log.isInfoEnabled() ) {
            log.info( "[JOIN-GRAPH-NORM] restructured {}-input chain; "
                    + "newOrder={}, usedJoinPairs={}, residualConjuncts={}, "
                    + "ecCanonicalized={}",
                    n, newOrder, usedPredKeys.size(), residualConjuncts.size(),
                    ecCanonicalized );
         }
         return  result;
      }

      /** Groups field-level equalities ({@code $x = $y} conjuncts) into
       *  equivalence classes and, for each class spanning at least two
       *  inputs, replaces its equalities with one equality per anchor input
       *  pair, using the smallest field of each input as representative.
       *
       *  <p>An anchor pair is an input pair whose both inputs belong to the
       *  class and which carries at least one conjunct that is not an
       *  equality of this class. The rewrite is applied only when the anchor
       *  pairs connect all of the class's inputs and the resulting field
       *  pairs differ from the current ones. Returns true if
       *  {@code joinPredicates} was mutated.
       */
      private boolean canonicalizeEquivalenceClasses(
            Map< Long, List< RexNode > > joinPredicates,
            int[] fieldToInput,
            int totalFields,
            int[] inputStart,
            List< RelNode > chainInputs ) {

         // === field-level union-find ===
         // Index = field offset in the original chain's concatenated row.
         // uf[i] == i for root nodes; otherwise parent pointer (with path
         // compression in {@link #ufFind}).
         int[] uf = new int[ totalFields ];
         for( int i = 0; i < totalFields; i++ ) {
            uf[ i ] = i;
         }
         // Remember the field pair of every equi-conjunct.
         Map< RexNode, int[] > equiFields = new IdentityHashMap<>();
         for( List< RexNode > conjs : joinPredicates.values() ) {
            for( RexNode c : conjs ) {
               int[] fp = extractEquiFields( c );
               if( fp != null ) {
                  ufUnion( uf, fp[ 0 ], fp[ 1 ] );
                  equiFields.put( c, fp );
               }
            }
         }

         // Per-class input -> representative field (the smallest field index
         // of that input within the class).
         Map< Integer, Map< Integer, Integer > > ecByRoot = new LinkedHashMap<>();
         BitSet ecMemberFields = new BitSet( totalFields );
         // Classes that hold more than one field of some input.
         Set< Integer > multiFieldRoots = new HashSet<>();
         for( int[] fp : equiFields.values() ) {
            ecMemberFields.set( fp[ 0 ] );
            ecMemberFields.set( fp[ 1 ] );
         }
         // BitSet iteration is ascending, so the first field seen for an input is already its
         // smallest.
         for( int f = ecMemberFields.nextSetBit( 0 ); f >= 0;
              f = ecMemberFields.nextSetBit( f + 1 ) ) {
            int root = ufFind( uf, f );
            Map< Integer, Integer > inputToRep = ecByRoot.computeIfAbsent(
                  root, k -> new LinkedHashMap<>() );
            Integer existing = inputToRep.get( fieldToInput[ f ] );
            if( existing != null ) {
               multiFieldRoots.add( root );
            }
            if( existing == null || f < existing ) {
               inputToRep.put( fieldToInput[ f ], f );
            }
         }

         RelOptCluster cluster = chainInputs.get( 0 ).getCluster();
         RexBuilder rb = cluster.getRexBuilder();
         boolean changed = false;

         for( Map.Entry< Integer, Map< Integer, Integer > > ecEntry
               : ecByRoot.entrySet() ) {
            int ecRoot = ecEntry.getKey();
            Map< Integer, Integer > inputToRep = ecEntry.getValue();
            // A class confined to one input has no join edge to canonicalize.
            if( inputToRep.size() < 2 ) {
               continue;
            }
            // A class holding more than one field of some input keeps its equalities, since the
            // canonical edges link only one representative field per input.
            if( multiFieldRoots.contains( ecRoot ) ) {
               continue;
            }
            // Anchor pairs: keys whose inputs both belong to this EC and
            // which carry a conjunct that is not an equality of this EC.
            Set< Long > anchorPairs = new HashSet<>();
            for( Map.Entry< Long, List< RexNode > > jpe
                  : joinPredicates.entrySet() ) {
               long key = jpe.getKey();
               int a = (int)( key >>> 32 );
               int b = (int)( key & 0xFFFFFFFFL );
               if( !inputToRep.containsKey( a ) || !inputToRep.containsKey( b ) ) {
                  continue;
               }
               for( RexNode c : jpe.getValue() ) {
                  int[] fp = equiFields.get( c );
                  // A conjunct that is not an equi-conjunct makes its pair an anchor, since that
                  // pair keeps a reason to be joined after the class's equalities are stripped.
                  if( fp == null ) {
                     anchorPairs.add( key );
                     break;
                  }
                  // Checking fp[0] alone is enough, because ufUnion already placed both fields of
                  // an equi-conjunct in the same class.
                  if( ufFind( uf, fp[ 0 ] ) != ecRoot ) {
                     anchorPairs.add( key );
                     break;
                  }
               }
            }
            if( anchorPairs.isEmpty() ) {
               continue;
            }
            // BFS reachability via anchor edges (input-level).
            Set< Integer > reachable = new HashSet<>();
            // Any member input works as the seed. The search only needs to know whether the anchor
            // edges reach every input of the class.
            int seed = inputToRep.keySet().iterator().next();
            reachable.add( seed );
            ArrayDeque< Integer > queue = new ArrayDeque<>();
            queue.add( seed );
            while( !queue.isEmpty() ) {
               int cur = queue.poll();
               for( long key : anchorPairs ) {
                  int a = (int)( key >>> 32 );
                  int b = (int)( key & 0xFFFFFFFFL );
                  int next = -1;
                  if( a == cur && !reachable.contains( b ) ) {
                     next = b;
                  } else if( b == cur && !reachable.contains( a ) ) {
                     next = a;
                  }
                  if( next >= 0 ) {
                     reachable.add( next );
                     queue.add( next );
                  }
               }
            }
            // If the anchor edges do not connect every input of the class, it is left untouched.
            // Replacing its equalities with anchor-only ones would otherwise lose a link between
            // some of its inputs.
            if( !reachable.containsAll( inputToRep.keySet() ) ) {
               continue;
            }
            // Skip the rewrite when the field pairs it would produce equal
            // the field pairs this EC already has.
            Set< Long > proposedFieldPairs = new HashSet<>();
            for( long anchorKey : anchorPairs ) {
               int fieldA = inputToRep.get( (int)( anchorKey >>> 32 ) );
               int fieldB = inputToRep.get( (int)( anchorKey & 0xFFFFFFFFL ) );
               proposedFieldPairs.add( pairKey(
                     Math.min( fieldA, fieldB ),
                     Math.max( fieldA, fieldB ) ) );
            }
            Set< Long > currentFieldPairs = new HashSet<>();
            for( List< RexNode > conjs : joinPredicates.values() ) {
               for( RexNode c : conjs ) {
                  int[] fp = equiFields.get( c );
                  if( fp != null && ufFind( uf, fp[ 0 ] ) == ecRoot ) {
                     currentFieldPairs.add( pairKey(
                           Math.min( fp[ 0 ], fp[ 1 ] ),
                           Math.max( fp[ 0 ], fp[ 1 ] ) ) );
                  }
               }
            }
            // The pairs are compared as sets of pairKey(minField, maxField). For example, if the
            // class already holds only $1 = $4 and the only anchor maps to fields 1 and 4, nothing
            // changes and the method does not report a mutation.
            if( proposedFieldPairs.equals( currentFieldPairs ) ) {
               continue; // already canonical-equivalent
            }
            changed = true;
            // Strip all EC equi-conjuncts from joinPredicates; preserve
            // any other conjuncts.
            for( List< RexNode > conjs : joinPredicates.values() ) {
               conjs.removeIf( c -> {
                  int[] fp = equiFields.get( c );
                  return fp != null && ufFind( uf, fp[ 0 ] ) == ecRoot;
               } );
            }
            // Insert canon edges: one per anchor pair, using the
            // smallest-index field representatives in each input.
            for( long anchorKey : anchorPairs ) {
               int a = (int)( anchorKey >>> 32 );
               int b = (int)( anchorKey & 0xFFFFFFFFL );
               int fieldA = inputToRep.get( a );
               int fieldB = inputToRep.get( b );
               RelNode inputA = chainInputs.get( a );
               RelNode inputB = chainInputs.get( b );
               // The local index is only used to look up the field type. The new reference keeps
               // the global index because joinPredicates stay in the original layout until
               // remapShuttle runs.
               int localA = fieldA - inputStart[ a ];
               int localB = fieldB - inputStart[ b ];
               RelDataType typeA = inputA.getRowType().getFieldList()
                     .get( localA ).getType();
               RelDataType typeB = inputB.getRowType().getFieldList()
                     .get( localB ).getType();
               RexNode refA = rb.makeInputRef( typeA, fieldA );
               RexNode refB = rb.makeInputRef( typeB, fieldB );
               RexNode newConj;
               // The lower field index always goes first, so the generated equality has a
               // deterministic operand order.
               if( fieldA < fieldB ) {
                  newConj = rb.makeCall( SqlStdOperatorTable.EQUALS, refA, refB );
               } else {
                  newConj = rb.makeCall( SqlStdOperatorTable.EQUALS, refB, refA );
               }
               joinPredicates.computeIfAbsent( anchorKey,
                     k -> new ArrayList<>() ).add( newConj );
            }
         }
         // Drop keys whose predicate lists became empty.
         joinPredicates.entrySet().removeIf( e -> e.getValue().isEmpty() );
         return  changed;
      }

      /** Returns {@code {fieldA, fieldB}} if {@code c} is an EQUALS conjunct
       *  whose two operands are bare {@link RexInputRef}s; otherwise null. */
      private static int[] extractEquiFields( RexNode c ) {
         if( c.getKind() != SqlKind.EQUALS ) {
            return  null;
         }
         RexCall call = (RexCall) c;
         if( call.getOperands().size() != 2 ) {
            return  null;
         }
         RexNode op0 = call.getOperands().get( 0 );
         RexNode op1 = call.getOperands().get( 1 );
         if( op0 instanceof RexInputRef && op1 instanceof RexInputRef ) {
            return  new int[] { ( (RexInputRef) op0 ).getIndex(),
                                ( (RexInputRef) op1 ).getIndex() };
         }
         return  null;
      }

      /** Union-find {@code find} with path compression. */
      private static int ufFind( int[] uf, int x ) {
         while( uf[ x ] != x ) {
            // Each step points x at its grandparent, which halves the path as it walks.
            uf[ x ] = uf[ uf[ x ] ];
            x = uf[ x ];
         }
         return  x;
      }

      /** Union-find {@code union} — rooted at the smaller index. */
      private static void ufUnion( int[] uf, int a, int b ) {
         int ra = ufFind( uf, a );
         int rb = ufFind( uf, b );
         if( ra != rb ) {
            if( ra < rb ) {
               // The smaller root always wins, so each class root is its smallest field index, and
               // a class's root stays fixed once found.
               uf[ rb ] = ra;
            } else {
               uf[ ra ] = rb;
            }
         }
      }

      private static long pairKey( int a, int b ) {
         // The first index goes in the high 32 bits and the second in the low 32 bits. Callers
         // pass the smaller index first, so (a,b) and (b,a) share one key. For example, pairKey(1,
         // 3) = 4294967299.
         return  ( (long) a << 32 ) | ( b & 0xFFFFFFFFL );
      }

      /** Greedy connectivity-friendly ordering. Starts from input 0; at
       *  each step picks the lowest-indexed neighbor of the current
       *  scope-set, falling back to the lowest-indexed remaining input when
       *  no neighbor is available. */
      private static List< Integer > orderInputs( int n,
                                                  Map< Integer, Set< Integer > > joinGraph ) {
         // Input 0 always comes first. Each step takes the lowest-indexed unvisited input adjacent
         // to any input already ordered. For example, edges 0–2 and 2–1 give [0, 2, 1]. joinGraph
         // must hold an entry for every index from 0 to n-1.
         List< Integer > order  = new ArrayList<>( n );
         boolean[]       visited = new boolean[ n ];
         order.add( 0 );
         visited[ 0 ] = true;
         while( order.size() < n ) {
            int next = -1;
            for( int cand = 0; cand < n; cand++ ) {
               if( visited[ cand ] ) {
                  continue;
               }
               for( int scope : order ) {
                  if( joinGraph.get( scope ).contains( cand ) ) {
                     next = cand;
                     break;
                  }
               }
               if( next != -1 ) {
                  break;
               }
            }
            // No unvisited input touches the ordered set, so the lowest-indexed remaining one is
            // taken and later joined on TRUE.
            if( next == -1 ) {
               for( int i = 0; i < n; i++ ) {
                  if( !visited[ i ] ) {
                     next = i;
                     break;
                  }
               }
            }
            order.add( next );
            visited[ next ] = true;
         }
         return  order;
      }
   }
}
