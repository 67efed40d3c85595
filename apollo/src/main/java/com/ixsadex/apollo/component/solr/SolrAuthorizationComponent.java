package com.ixsadex.apollo.component.solr;

import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.resources.SolrAdminProxyResource;
import com.ixsadex.apollo.resources.SolrProxyResource;
import com.ixsadex.apollo.security.AccessDeniedException;
import com.ixsadex.apollo.security.AuthorizationContext;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.apache.solr.common.util.StrUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class SolrAuthorizationComponent {
  private static Logger LOG = LoggerFactory.getLogger(SolrAuthorizationComponent.class);

  public static final String COLLECTIONS_PARAM = "collection";
  public static final String SHARDS_PARAM = "shards";

  private final CollectionComponent collectionComponent;

  @Inject
  public SolrAuthorizationComponent(CollectionComponent collectionComponent) {
    this.collectionComponent = collectionComponent;
  }

  public List<String> checkSolrCollectionAndShardsParams(String searchClusterId, String collectionParam, String shardsParam, AuthorizationContext authorizationContext) throws Exception {

    List<String> fusionCollectionIds = new ArrayList<>();

    if (collectionParam != null) {
      List<String> collectionList = splitParamValue(collectionParam);
      if (!collectionList.isEmpty()) {
        // check if any of the collections are against a Fusion collection
        for (String solrCollection : collectionList) {
          // step 0: look-up the solr collection name to see if it's actually mapped to a Fusion collection
          boolean isGranted = false;
          for (Collection collection : collectionComponent.listCollections()) {
            if (solrCollection.equals(collection.solrParams.name) && searchClusterId.equals(collection.searchClusterId)) {
              fusionCollectionIds.add(collection.id);
              // check if user is authorized for Fusion collection id
              if (authorizationContext.isAuthorized(SolrProxyResource.class, "proxyRequestToSolr", collection.id, "/")) {
                isGranted = true;
              }
              break;
            }
          }

          // if not granted permission via mapped fusion collection, try against the raw solr collection ...
          if (!isGranted && !authorizationContext.isAuthorized(SolrAdminProxyResource.class, "proxyGetRequestToSolr", searchClusterId, "/" + solrCollection + "/")) {
            throw new AccessDeniedException("Access to Solr collection '" + solrCollection + "' is not authorized");
          }
        }
      }
    } // end if there was a solr collection param

    if (shardsParam != null) {
      // when using shards param, you must be able to query the entire search cluster
      List<String> shardList = splitParamValue(shardsParam);
      if (!shardList.isEmpty() && !authorizationContext.isAuthorized(SolrAdminProxyResource.class, "proxyGetRequestToSolr", searchClusterId, "/")) {
        throw new AccessDeniedException("Access to querying shards '" + shardsParam + "' is not authorized");
      }
    }

    return fusionCollectionIds;
  }

  public static List<String> splitParamValue(String value) {
    return StrUtils.splitSmart(value, ",", true);
  }
}
