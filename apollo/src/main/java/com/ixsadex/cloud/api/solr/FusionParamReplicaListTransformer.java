package com.ixsadex.cloud.api.solr;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.solr.client.solrj.routing.ReplicaListTransformer;
import org.apache.solr.common.cloud.Replica;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link ReplicaListTransformer} implementation that filters replicas by hostname
 * based on a provided "lw.nodeFilter" request parameter.
 *
 * <ul>
 *   <li>The "host:" parameter matches servers whose core url or name contains the specified value.</li>
 *   <li>The shuffle and node scoring implementations will be applied after those, which allows for random shuffling of replicas matching the criteria</li>
 * </ul>
 *
 */
public class FusionParamReplicaListTransformer implements ReplicaListTransformer {

  private static final Logger log = LoggerFactory.getLogger(FusionParamReplicaListTransformer.class);

  private final String[] nodeFilter;
  private final ReplicaListTransformer downstreamTransformer;

  public FusionParamReplicaListTransformer(String[] nodeFilter, ReplicaListTransformer downstreamTransformer) {
    this.nodeFilter = nodeFilter;
    this.downstreamTransformer = downstreamTransformer;
  }

  @Override
  public void transform(List<?> choices) {
    int size = choices.size();

    Optional<String> solrHost = searchForFilterParam(nodeFilter, "host:");

    if(size > 1 && solrHost.isPresent()) {
      Predicate<Object> hostMatcher = serverHostPredicate(solrHost.get());
      if(choices.stream().anyMatch(hostMatcher)) {
        choices.removeIf(hostMatcher.negate());
      } else {
        log.info("No servers matching the name {} found, skipping host filter", solrHost.get());
      }
    }

    if(searchForFilterParam(nodeFilter, "coll:").isPresent()) {
      log.debug("Collection filtering in '{}' is deprecated. Collection node filtering is now always applied.", "lw.nodeFilter");
    }

    downstreamTransformer.transform(choices);
  }

  private Predicate<Object> serverHostPredicate(String solrHost) {
    final List<String> hosts = Arrays.stream(solrHost.split(",")).map(String::trim).filter(StringUtils::isNotEmpty)
        .map(String::toLowerCase).collect(Collectors.toList());

    return server -> {
      String coreUrl;
      String name;
      if (server instanceof Replica) {
        coreUrl = ((Replica)server).getCoreUrl().toLowerCase();
        name = ((Replica)server).getName();
      } else {
        coreUrl = ((String)server).toLowerCase();
        name = null;
      }

      return hosts.stream().anyMatch((h) -> {
        // FIXME there is a potential false positive with this comparison when localhost-1 exists as a server
        // and the host filter specifies localhost
        boolean match = coreUrl.contains(h) || h.contains(coreUrl) || name != null && (name.contains(h) || h.contains(name));

        log.trace("Value '{}' {} to '{}'", h, match ? "matches":"doesn't match", server);

        return match;
      });
    };
  }

  private Optional<String> searchForFilterParam(String[] filter, String param){
    return Arrays.stream(filter)
        .filter(s -> s.startsWith(param))
        .findFirst()
        .map(s -> s.substring(param.length()));
  }
}
