/*
 * Turns a request under /apps/{appId}/{service} into glob permissions that let an app reach one
 * backend service and the collections that belong to the app. The path is matched against a
 * pattern, and the service segment is mapped to a service name. resolvePermissions then builds a
 * service-level permission and a collection-scoped one from the app's collection ids. Those ids
 * come from a Guava loading cache keyed by app id, which the injected loader fills and invalidate
 * clears on demand.
 */
package com.ixsadex.cloud.security;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.ixsadex.apollo.security.GlobPermission;
import com.ixsadex.apollo.security.HttpAccessRequest;
import com.ixsadex.apollo.security.HttpMethod;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppPermissionsResolver {
    private static final String QUERY_PROFILES = "query-profiles";
    private static Logger logger = LoggerFactory.getLogger(AppPermissionsResolver.class);

    private final LoadingCache<String, Set<String>> appCollectionsCache;
    /**
     * Group 1 is the app id and group 2 the service segment, and each needs at least one
     * character, so a path such as /apps/shop with no service segment does not match.
     */
    private final Pattern requestAppPattern = Pattern.compile("^/apps/([\\w\\d\\-_]+)/([\\w\\d\\-_]+).*");
    /**
     * Allowed service segments and the service name each maps to. Most map to themselves, but
     * index maps to index-profiles, index-profiles to index-profiles-crud, query to query-profiles
     * and custom-rule-types to custom-rule-type-crud.
     */
    private final Map<String, String> pathToServiceNameMap = new HashMap<>();

    public AppPermissionsResolver(CacheLoader<String, Set<String>> appIdToCollectionIdMapper, int refreshTimeInMin) {
        pathToServiceNameMap.put("collections", "collections");
        pathToServiceNameMap.put("parsers", "parsers");
        pathToServiceNameMap.put("index-pipelines", "index-pipelines");
        pathToServiceNameMap.put("query-pipelines", "query-pipelines");
        pathToServiceNameMap.put("connectors", "connectors");
        pathToServiceNameMap.put("groups", "groups");
        pathToServiceNameMap.put("subscriptions", "subscriptions");
        pathToServiceNameMap.put("webapps", "webapps");
        pathToServiceNameMap.put("spark", "spark");
        pathToServiceNameMap.put("tasks", "tasks");
        pathToServiceNameMap.put("jobs", "jobs");
        pathToServiceNameMap.put("index-stages", "index-stages");
        pathToServiceNameMap.put("index-stage-plugins", "index-stage-plugins");
        pathToServiceNameMap.put("query-stages", "query-stages");
        pathToServiceNameMap.put("query-stage-plugins", "query-stage-plugins");
        pathToServiceNameMap.put("index", "index-profiles");
        pathToServiceNameMap.put("index-profiles", "index-profiles-crud");
        pathToServiceNameMap.put("query", QUERY_PROFILES);
        pathToServiceNameMap.put(QUERY_PROFILES, QUERY_PROFILES);
        pathToServiceNameMap.put("experiments", "experiments");
        pathToServiceNameMap.put("recommend", "recommend");
        pathToServiceNameMap.put("signals", "signals");
        pathToServiceNameMap.put("blobs", "blobs");
        pathToServiceNameMap.put("rules", "rules");
        pathToServiceNameMap.put("query-rewrite", "query-rewrite");
        pathToServiceNameMap.put("custom-rule-types", "custom-rule-type-crud");
        pathToServiceNameMap.put("data-models", "data-models");

        // Entries become due for reload through the loader on access once they are older than
        // refreshTimeInMin minutes, and they are dropped 30 minutes after being written; at most
        // 1000 apps are kept.
        this.appCollectionsCache = CacheBuilder.newBuilder()
                .maximumSize(1000)
                .refreshAfterWrite(refreshTimeInMin, TimeUnit.MINUTES)
                .expireAfterWrite(30, TimeUnit.MINUTES)
                .build(appIdToCollectionIdMapper);
    }

    /**
     * Example: /apps/shop/query/select gives app id shop and segment query, which maps to
     * query-profiles and resolves as resolvePermissions("query-profiles", "shop", false). Paths
     * outside /apps yield an empty list rather than an error.
     */
    public List<GlobPermission> resolvePermissionsSetForRequest(HttpAccessRequest accessRequest) {
        Matcher matcher = requestAppPattern.matcher(accessRequest.getPath());
        if (matcher.find()) {
            String requestedAppId = matcher.group(1);
            String service = matcher.group(2);

            logger.trace("Resolving permissions for request {}, to service {} and appId {}", accessRequest.getPath(), service, requestedAppId);
            if (service != null && requestedAppId != null) {
                if (!pathToServiceNameMap.containsKey(service)) {
                    logger.debug("Cannot access '{}' through the /apps endpoint", service);
                    // An unknown segment fails with a 404 ResponseStatusException instead of an
                    // empty list.
                    throw ErrorResponse.notFound("Cannot access '" + service + "' through the /apps endpoint").createException();
                }

                String requestedService = pathToServiceNameMap.get(service);
                logger.trace("Service {} is resolved to path {}", service, requestedService);
                return resolvePermissions(requestedService, requestedAppId, false);
            } else {
                return Collections.emptyList();
            }
        }

        return Collections.emptyList();
    }

    /**
     * When invalidateCache is true, the app's cached collection ids are dropped first, so the
     * following get reloads them through the loader.
     */
    public List<GlobPermission> resolvePermissions(String requestedService, String requestedAppId, boolean invalidateCache) {
        try {
            Set<String> collectionsIds = new HashSet<>();
            if (invalidateCache) {
                logger.debug("Refreshing collection cache of the service {}", requestedAppId);
                invalidate(requestedAppId);
            }

            // An unchecked exception from the loader surfaces as UncheckedExecutionException, and
            // its cause is rethrown below so it reaches the caller as the loader raised it.
            collectionsIds.addAll(appCollectionsCache.get(requestedAppId));

            List<GlobPermission> permissionList = new ArrayList<>();
            if (requestedService.equals("index-pipelines") || requestedService.equals("query-pipelines")) {
                // Pipelines get collection-scoped access below the pipeline path as well as access to the pipelines themselves
                buildCollectionPermission(requestedService, collectionsIds, "/{service}/*/collections/{collection}/**")
                        .ifPresent(permissionList::add);
                buildServicePermission(requestedService, false).ifPresent(permissionList::add);
            } else if (requestedService.equals("recommend")) {
                buildCollectionPermission(requestedService, collectionsIds, "/{service}/{collection}/**")
                        .ifPresent(permissionList::add);
                buildServicePermission(requestedService, false).ifPresent(permissionList::add);
            } else if (requestedService.equals("signals")) {
                buildCollectionPermission(requestedService, collectionsIds, "/{service}/{collection}")
                        .ifPresent(permissionList::add);
                buildServicePermission(requestedService, false).ifPresent(permissionList::add);
            } else {
                buildServicePermission(requestedService, true)
                        .ifPresent(permissionList::add);
                buildCollectionPermission(requestedService, collectionsIds, "/collections/{collection}")
                        .ifPresent(permissionList::add);
            }
            logger.trace("Permission to {}, {} has been resolved to {}", requestedService, requestedAppId, permissionList);
            return permissionList;
        } catch (UncheckedExecutionException e) {
            // rethrow the cause
            throw (RuntimeException) e.getCause();
        } catch (Exception e) {
            // Any other failure, such as a checked loader failure the cache wraps in
            // ExecutionException, is logged and yields an empty list, so the app gets no
            // permissions instead of an error. The stack trace is logged only at debug level.
            if (logger.isDebugEnabled()) {
                logger.debug("Cannot resolve permissions for {} app", requestedAppId, e);
            } else {
                logger.warn("Cannot resolve permissions for {} app because of {}", requestedAppId, e.getMessage());
            }
            return Collections.emptyList();
        }
    }

    /**
     * Returns empty when the app has no collections, so no collection permission is granted.
     * Otherwise the permission allows seven HTTP methods on permissionPath, with one collection
     * param per id, and adds a service param only when the template contains {service}.
     */
    Optional<GlobPermission> buildCollectionPermission(String serviceName, Collection<String> collectionIds, String permissionPath) {
        if (collectionIds.isEmpty())
            return Optional.empty();

        GlobPermission.Builder builder = GlobPermission.newBuilder()
                .addMethod(HttpMethod.GET)
                .addMethod(HttpMethod.PUT)
                .addMethod(HttpMethod.POST)
                .addMethod(HttpMethod.DELETE)
                .addMethod(HttpMethod.HEAD)
                .addMethod(HttpMethod.OPTIONS)
                .addMethod(HttpMethod.PATCH);

        builder.setPath(permissionPath);
        collectionIds.forEach(collectionId -> builder.addParam("collection", collectionId));

        if (permissionPath.contains("{service}")) {
            builder.addParam("service", serviceName);
        }

        return Optional.ofNullable(builder.build());
    }

    Optional<GlobPermission> buildServicePermission(String serviceName, boolean doubleWildcard) {
        GlobPermission.Builder builder = GlobPermission.newBuilder()
                .addMethod(HttpMethod.GET)
                .addMethod(HttpMethod.PUT)
                .addMethod(HttpMethod.POST)
                .addMethod(HttpMethod.DELETE)
                .addMethod(HttpMethod.HEAD)
                .addMethod(HttpMethod.OPTIONS)
                .addMethod(HttpMethod.PATCH);

        if (doubleWildcard) {
            builder.setPath("/{service}/**");
        } else {
            builder.setPath("/{service}/*");
        }
        builder.addParam("service", serviceName);

        return Optional.ofNullable(builder.build());
    }

    /**
     * The next lookup for this app reloads its collection ids from the loader.
     */
    public void invalidate(String appId) {
        appCollectionsCache.invalidate(appId);
    }
}
