/*
 * Reads the Solr cluster state by fetching the clusterstate.json node through Solr's ZooKeeper
 * admin endpoint. It tries the older path first and switches to the newer admin path when that
 * answers with a redirect or 404. The reply is JSON whose znode.data field is itself a JSON
 * string, so it is parsed twice: once into ZkApiResponse/ZkNode, then into a map from collection
 * name to CollectionInfo. CollectionInfo, ShardInfo and ReplicaInfo follow the collection → shard
 * → replica nesting and skip unknown JSON properties.
 */
package com.ixsadex.apollo.solr.client;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.client.Client;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.tuple.Pair;
import org.glassfish.jersey.client.ClientProperties;

public class ZookeeperAPI extends BaseSolrAPI {
  /**
   * Tried first; newUrl is used only when this path redirects or is not found.
   */
  private final static String oldUrl = "/zookeeper";
  private final static String newUrl = "/admin/zookeeper";
  ZookeeperAPI(Client client, MetricRegistry metricRegistry, String baseUri) {
    super(client, metricRegistry, baseUri);
  }

  ZookeeperAPI(Client client, MetricRegistry metricRegistry, SolrLoadBalancer loadBalancer) {
    super(client, metricRegistry, loadBalancer);
  }

  /**
   * The returned collections map is never null: missing or empty node data gives an empty map.
   * live_nodes is never assigned here, so it stays null.
   */
  public ClusterState getClusterState() throws SolrAPIException, IOException {
    MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
    params.add("path", "/clusterstate.json");
    // The same params are sent to both endpoints, so the fallback asks for the same node.
    params.add("detail", Boolean.TRUE.toString());

    // The Jersey property turns off redirect following for this call, so a 3xx status reaches the
    // check below instead of being chased by the client.
    Pair<Response, URI> responseAndUri = doRequestOnly(oldUrl, "GET", params, null, null, null, null, false, Collections.singletonMap(ClientProperties.FOLLOW_REDIRECTS, Boolean.FALSE));
    Response response = responseAndUri.getLeft();
    URI resourceUri = responseAndUri.getRight();
    Response.StatusType statusType = response.getStatusInfo();
    // Cases: 200 counts a success and keeps this response, 500 goes to processError, and 301 or
    // 404 repeats the request on newUrl.
    if (!statusType.getFamily().equals(Response.Status.Family.REDIRECTION) &&
      statusType.getStatusCode() != Response.Status.NOT_FOUND.getStatusCode()) {
      if (statusType.getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
        CALL_OUTCOME_TOTAL.labels(resourceUri.getHost(), Integer.toString(resourceUri.getPort()), "get", "none").inc();
      } else {
        processError(resourceUri, "get", response);
      }
    } else {
      // This retry uses doRequest with its default client properties rather than the
      // redirect-disabling map.
      response = doRequest(newUrl, "GET", params, null, null);
    }
    String respString = getResponseEntityAsString(response);

    ObjectMapper mapper = new ObjectMapper();
    // Jackson returns null for a literal JSON null body, which the null checks below allow for.
    ZkApiResponse resp = mapper.readValue(respString, ZkApiResponse.class);

    ClusterState res = new ClusterState();
    if (resp != null && resp.znode != null && resp.znode.data != null) {
      String clusterStateString = resp.znode.data;
      if (clusterStateString != null) {
        // The anonymous TypeReference keeps the generic Map type, so values bind as CollectionInfo
        // rather than plain maps.
        res.collections = mapper.readValue(clusterStateString, new TypeReference<Map<String, CollectionInfo>>() { });
      }
    }
    if (res.collections == null) {
      // This empty map is immutable, so callers must not add to it.
      res.collections = Collections.emptyMap();
    }
    return res;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  private static class ZkApiResponse {
    public ZkNode znode;

    @Override
    public String toString() {
      return "ZkApiResponse [znode=" + znode + "]";
    }
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  private static class ZkNode {
    public String data;
    @Override
    public String toString() {
      return "ZkNode [data=" + data + "]";
    }

  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class ClusterState {
    public Map<String, CollectionInfo> collections;
    public List<String> live_nodes;

    @Override
    public String toString() {
      return "ClusterState [collections=" + collections + "]" +
        " [live_nodes=" + live_nodes + "]";
    }

  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class CollectionInfo {
    /**
     * Primitive ints read as 0 when the key is absent from the JSON.
     */
    public int maxShardsPerNode;
    public int replicationFactor;
    public String configName;
    public Map<String, ShardInfo> shards;
    public String policy;

    @JsonIgnore
    public List<String> assignedNodes() {
      List<String> nodes = new LinkedList<>();
      if (shards != null) {
        for (ShardInfo shard : shards.values()) {
          if (shard.replicas != null) {
            for (ReplicaInfo replica : shard.replicas.values()) {
              if (replica.baseUrl != null) {
                nodes.add(replica.baseUrl);
              }
            }
          }
        }
      }
      return nodes.stream().distinct().collect(Collectors.toList());
    }

    @Override
    public String toString() {
      return "CollectionInfo [maxShardsPerNode=" + maxShardsPerNode +
        ", replicationFactor=" + replicationFactor +
        ", configName=" + configName +
        ", policy=" + policy +
        ", shards=" + shards +
        "]";
    }

  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Router {
    public String name;

    @Override
    public String toString() {
      return "Router [name=" + name + "]";
    }

  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class ShardInfo {
    public String range;
    public String state;
    public Map<String, ReplicaInfo> replicas;

    @Override
    public String toString() {
      return "ShardInfo [range=" + range +
        ", state=" + state +
        ", replicas=" + replicas +
        "]";
    }
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class ReplicaInfo {
    public String state;
    /**
     * Maps the snake_case JSON keys to these camelCase fields.
     */
    @JsonProperty("base_url")
    public String baseUrl;
    public String core;
    @JsonProperty("node_name")
    public String nodeName;
    /**
     * Boxed, so a replica without a leader key stays null instead of reading as false.
     */
    public Boolean leader;

    @Override
    public String toString() {
      return "ReplicaInfo [state=" + state +
        ", baseUrl=" + baseUrl +
        ", core=" + core +
        ", nodeName=" + nodeName +
        ", leader=" + leader +
        "]";
    }

  }
}
