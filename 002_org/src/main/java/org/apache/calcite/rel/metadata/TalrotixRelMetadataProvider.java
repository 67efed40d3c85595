package org.apache.calcite.rel.metadata;

import com.google.common.collect.ImmutableList;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.rules.TalrotixRelDistributionContext;
import org.apache.calcite.util.TalrotixMethod;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * TalrotixRelMetadataProvider defines a set of Talrotix-specific metadata providers.
 */
public class TalrotixRelMetadataProvider {

    /**
     * Providers are consulted in list order, so the Talrotix handlers come before the default
     * provider, which supplies all other metadata.
     */
    public static final RelMetadataProvider INSTANCE =
      ChainedRelMetadataProvider.of(
              ImmutableList.of(
                      TalrotixRelMdDistinctRowCount.SOURCE,
                      TalrotixRelMdNullFunctions.SOURCE,
                      TalrotixRelMdDistributionContext.SOURCE,
                      DefaultRelMetadataProvider.INSTANCE));

    /**
     * Metadata about how the rows of a relational expression are distributed.
     */
    public interface DistributionContext extends Metadata {
        /**
         * Ties the interface, its handler and the DISTRIBUTION_CONTEXT method. The handler methods
         * must take the RelNode, the query and the flag in that order.
         */
        MetadataDef<DistributionContext> DEF = MetadataDef.of(
                DistributionContext.class, DistributionContext.Handler.class,
                TalrotixMethod.DISTRIBUTION_CONTEXT.method());

        /**
         * Null when no handler gives an answer.
         */
        @Nullable TalrotixRelDistributionContext getDistributionContext(boolean skipNullGenerating);

        /** Handler API. */
        @FunctionalInterface
        interface Handler extends MetadataHandler<DistributionContext> {
            @Nullable TalrotixRelDistributionContext getDistributionContext(
                    RelNode r, RelMetadataQuery mq, boolean skipNullGenerating);

            @Override
            default MetadataDef<DistributionContext> getDef() {
                return DistributionContext.DEF;
            }
        }
    }

    /**
     * Metadata about whether a relational expression uses null-handling
     * expressions such as NVL.
     */
    public interface NullExpressions extends Metadata {
        MetadataDef<NullExpressions> DEF = MetadataDef.of(
                NullExpressions.class, NullExpressions.Handler.class,
                TalrotixMethod.NULL_EXPRESSIONS.method());

        /**
         * Null when no handler gives an answer.
         */
        @Nullable Boolean hasNullExprs();

        /** Handler API. */
        @FunctionalInterface
        interface Handler extends MetadataHandler<NullExpressions> {
            @Nullable Boolean hasNullExprs(RelNode r, RelMetadataQuery mq);

            @Override
            default MetadataDef<NullExpressions> getDef() {
                return NullExpressions.DEF;
            }
        }
    }
}
