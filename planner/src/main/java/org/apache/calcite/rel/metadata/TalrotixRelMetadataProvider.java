package org.apache.calcite.rel.metadata;

import com.google.common.collect.ImmutableList;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.rules.TalrotixRelDistributionContext;
import org.apache.calcite.util.TalrotixMethod;
import org.checkerframework.checker.nullness.qual.Nullable;

public class TalrotixRelMetadataProvider {

	/**
	 * Providers are consulted in list order, so these Talrotix handlers take precedence over
	 * Calcite's defaults for the same metadata.
	 */
	public static final RelMetadataProvider INSTANCE = ChainedRelMetadataProvider.of(
			ImmutableList.of(
					TalrotixRelMdDistinctRowCount.SOURCE,
					TalrotixRelMdSelectivity.SOURCE,
					TalrotixRelMdNullFunctions.SOURCE,
					TalrotixRelMdDistributionContext.SOURCE,
					TalrotixRelMdBaseColumnDomainNdv.SOURCE,
					DefaultRelMetadataProvider.INSTANCE
					));
	
	/** Metadata about whether a RelNode has any null expression. */
	public interface NullExpressions extends Metadata {
	  /**
	   * The handler method is bound through TalrotixMethod, so it has to stay in step with the
	   * signature of hasNullExprs.
	   */
	  MetadataDef<NullExpressions> DEF = MetadataDef.of(NullExpressions.class,
	      NullExpressions.Handler.class, TalrotixMethod.NULL_EXPRESSIONS.method());

	  /** Returns whether the rel has any null expression. */
	  @Nullable Boolean hasNullExprs();
	  
	  /** Handler API. */
	  @FunctionalInterface
	  interface Handler extends MetadataHandler<NullExpressions> {
		  @Nullable Boolean hasNullExprs(RelNode r, RelMetadataQuery mq);
		  
		@Override default MetadataDef<NullExpressions> getDef() {
			return DEF;
		}
	  }
	}
	
	/**
	 * Metadata giving the number of distinct values in the domain of the base table column that
	 * a column of a node comes from.
	 */
	public interface BaseColumnDomainNdv extends Metadata {
		MetadataDef<BaseColumnDomainNdv> DEF = MetadataDef.of(BaseColumnDomainNdv.class, Handler.class,
				TalrotixMethod.BASE_COLUMN_DOMAIN_NDV.method());

		/**
		 * @param column Column of the node
		 * @return NDV of the base column it comes from, or null if unknown
		 */
		@Nullable Double getBaseColumnDomainNdv(int column);

		/** Handler API. */
		@FunctionalInterface
		interface Handler extends MetadataHandler<BaseColumnDomainNdv> {
			@Nullable Double getBaseColumnDomainNdv(RelNode r, RelMetadataQuery mq, int column);

			@Override
			default MetadataDef<BaseColumnDomainNdv> getDef() {
				return DEF;
			}
		}
	}

	/**
	 * Metadata giving a node's TalrotixRelDistributionContext. isTop tells the handler whether the
	 * node is the root of the tree.
	 */
	public interface DistributionContext extends Metadata {
		MetadataDef<DistributionContext> DEF = MetadataDef.of(DistributionContext.class, Handler.class,
				TalrotixMethod.DISTRIBUTION_CONTEXT.method());

		/**
		 * @param isTop If current node is top in RelNode tree.
		 * @return Current DistributionContext of RelNode
		 */
		@Nullable TalrotixRelDistributionContext getDistributionContext(boolean isTop);

		/**
		 * Handler API.
		 */
		@FunctionalInterface
		interface Handler extends MetadataHandler<DistributionContext> {
			@Nullable TalrotixRelDistributionContext getDistributionContext(RelNode r, RelMetadataQuery mq, boolean isTop);

			@Override
			default MetadataDef<DistributionContext> getDef() {
				return DEF;
			}
		}
	}
}
