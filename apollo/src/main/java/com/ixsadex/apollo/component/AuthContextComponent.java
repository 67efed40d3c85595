/*
 * Keeps one AuthContext per search cluster id in an in-memory Guava cache, building it on first
 * lookup and reusing it afterwards. registerClient attaches the cached context's auth feature to a
 * JAX-RS client, and the invalidate methods drop entries so the next lookup builds a new context.
 */
package com.ixsadex.apollo.component;

import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.auth.AuthContext;
import com.ixsadex.apollo.common.models.SearchCluster;

import java.util.concurrent.ExecutionException;

import javax.ws.rs.client.Client;

/**
 * Component to cache AuthContexts so new authentication tokens, etc., are not requested for every request.
 *
 */
@Singleton
public class AuthContextComponent {
    
    /**
     * No size or expiry limit is set, so entries stay until invalidated.
     */
    private final Cache<String, AuthContext> authContextCache = CacheBuilder.newBuilder().build();
    
    @SuppressWarnings("ConstantConditions")
    public AuthContext getAuthContext(SearchCluster searchCluster) {
        try {
            // The loader runs only when the id is absent, and concurrent callers for the same id
            // wait on a single load.
            return authContextCache.get(searchCluster.getId(), () -> AuthContext.createAuthContext(searchCluster));
        } catch (ExecutionException e) {
            // Checked loader failures arrive wrapped in ExecutionException; the cause is unwrapped
            // and rethrown unchecked.
            throw Throwables.propagate(e.getCause());
        }
    }
    
    public void registerClient(SearchCluster searchCluster, Client client) {
        client.register(getAuthContext(searchCluster).getAuthFeature());
    }
    
    public void invalidateAll() {
        authContextCache.invalidateAll();
    }
    
    /**
     * The key is a search cluster id, the same key getAuthContext caches under.
     */
    public void invalidate(String key) {
        authContextCache.invalidate(key);
    }
}
