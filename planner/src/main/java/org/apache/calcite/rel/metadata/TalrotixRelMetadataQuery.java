/*
 * Metadata query that adds three Talrotix lookups to the core Calcite query: null expressions,
 * distribution context and base-column domain NDV. Instances come only from create, which first
 * installs a Janino-compiled provider in the thread-local THREAD_PROVIDERS before constructing, so
 * handlers made in the constructor resolve against it. Each lookup retries in a loop: when the
 * current handler has no entry for a rel class it throws NoHandler, the handler is regenerated for
 * that class, and the call repeats.
 */
package org.apache.calcite.rel.metadata;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.rules.TalrotixRelDistributionContext;

public class TalrotixRelMetadataQuery extends RelMetadataQuery {
    private TalrotixRelMetadataProvider.NullExpressions.Handler nullExpressionshandler;
	private TalrotixRelMetadataProvider.DistributionContext.Handler distributionContextHandler;
	private TalrotixRelMetadataProvider.BaseColumnDomainNdv.Handler baseColumnDomainNdvHandler;

	public static TalrotixRelMetadataQuery create() {
		return create(TalrotixRelMetadataProvider.INSTANCE);
	}

	public static TalrotixRelMetadataQuery create(RelMetadataProvider metadataProvider) {
		THREAD_PROVIDERS.set(JaninoRelMetadataProvider.of(metadataProvider));
		return new TalrotixRelMetadataQuery();
	}

  	private TalrotixRelMetadataQuery() {
 		nullExpressionshandler = initialHandler(TalrotixRelMetadataProvider.NullExpressions.Handler.class);
		distributionContextHandler = initialHandler(TalrotixRelMetadataProvider.DistributionContext.Handler.class);
		baseColumnDomainNdvHandler = initialHandler(TalrotixRelMetadataProvider.BaseColumnDomainNdv.Handler.class);
	}

	public boolean hasNullExprs(RelNode rel)  {
		while (true) {
		  try {
			// A null answer from the handler counts as false.
			return Boolean.TRUE.equals(nullExpressionshandler.hasNullExprs(rel, this));
		  } catch (JaninoRelMetadataProvider.NoHandler e) {
			// revise rebuilds the handler to cover e.relClass using the DEF definition, and the
			// loop then retries the same call.
			nullExpressionshandler = revise(e.relClass, TalrotixRelMetadataProvider.NullExpressions.DEF);
		  }
		}
	  }

	public TalrotixRelDistributionContext getDistributionContext(RelNode rel, boolean skipNullGenerating)  {
		while (true) {
		  try {
			return distributionContextHandler.getDistributionContext(rel, this, skipNullGenerating);
		  } catch (JaninoRelMetadataProvider.NoHandler e) {
			distributionContextHandler = revise(e.relClass, TalrotixRelMetadataProvider.DistributionContext.DEF);
		  }
		}
	}

	public Double getBaseColumnDomainNdv(RelNode rel, int column)  {
		while (true) {
		  try {
			return baseColumnDomainNdvHandler.getBaseColumnDomainNdv(rel, this, column);
		  } catch (JaninoRelMetadataProvider.NoHandler e) {
			baseColumnDomainNdvHandler = revise(e.relClass, TalrotixRelMetadataProvider.BaseColumnDomainNdv.DEF);
		  }
		}
	}
}
