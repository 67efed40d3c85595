package com.ixsadex.apollo.security;

import java.util.Optional;

/**
 * Holds the authorization context of the request the current thread works for
 */
public class AuthorizationContextThreadLocal {
    private static final ThreadLocal<AuthorizationContext> CONTEXT = new ThreadLocal<>();

    public static Optional<AuthorizationContext> get() {
        return Optional.ofNullable(CONTEXT.get());
    }

    public static AuthorizationContext getOrDefault() {
        return get().orElse(AuthorizationContext.DEFAULT);
    }

    /**
     * Binds the context to the current thread; null clears it
     */
    public static void set(AuthorizationContext context) {
        if (context == null) {
            CONTEXT.remove();
        } else {
            CONTEXT.set(context);
        }
    }
}
