package com.ixsadex.cloud.api.solr;

import org.apache.solr.client.solrj.routing.ReplicaListTransformer;
import org.apache.solr.client.solrj.routing.RequestReplicaListTransformerGenerator;
import org.apache.solr.common.cloud.NodesSysPropsCacher;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.params.SolrParams;

/**
 * {@link RequestReplicaListTransformerGenerator} which allows to turn on a custom {@link ReplicaListTransformer}
 * objects based on request {@link SolrParams}.
 */
public class FusionReplicaListTransformerGenerator extends RequestReplicaListTransformerGenerator {
  @Override
  public ReplicaListTransformer getReplicaListTransformer(final SolrParams requestParams,
                                                          final String defaultShardPreferences,
                                                          final String nodeName, final String localHostAddress,
                                                          final NodesSysPropsCacher sysPropsCacher) {
    return getInstance(requestParams, super.getReplicaListTransformer(requestParams, defaultShardPreferences, nodeName, localHostAddress, sysPropsCacher));
  }

  private ReplicaListTransformer getInstance(SolrParams requestParams, ReplicaListTransformer replicaListTransformer) {
    final String[] nodeFilter = requestParams.getParams("lw.nodeFilter");

    if (nodeFilter != null && nodeFilter.length > 0) {
      if (requestParams instanceof ModifiableSolrParams) {
        ModifiableSolrParams msp = (ModifiableSolrParams) requestParams;
        // Attempt to remove the lw.nodeFilter param so that it doesn't get sent to Solr. It's really not a big deal if this fails.
        msp.remove("lw.nodeFilter");
      }
      return new FusionParamReplicaListTransformer(nodeFilter, replicaListTransformer);
    }
    return replicaListTransformer;
  }
}
