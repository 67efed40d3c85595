/*
 * Carries one autocomplete request: a prefix plus an optional type filter, user filters, app id,
 * limits, grouping and two flags. Because the constructor is package-private, callers fill a
 * Builder and call build with the prefix. The constructor turns each nullable argument into an
 * Optional and copies the user filters into an immutable map. It falls back to
 * AuthorizationContext.DEFAULT when no auth context is set.
 */
package com.ixsadex.apollo.common.autocomplete;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.ixsadex.apollo.security.AuthorizationContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * An Autocomplete Query
 */
public class AutocompleteQuery {
    private final String prefix;
    private final Optional<String> typeFilter;
    private final Map<String, List<String>> userFilters;
    private final AuthorizationContext authContext;
    private final Optional<String> appId;
    private final Optional<Integer> limit;
    private final Optional<Integer> groupLimit;
    private final Optional<String> groupBy;
    private final boolean includeContext;
    private final boolean bypassCache;

    /**
     * Package-private, so outside this package instances come only from Builder.build.
     */
    AutocompleteQuery(String prefix,
                      @Nullable String typeFilter,
                      Map<String, List<String>> userFilters,
                      AuthorizationContext authContext,
                      String appId,
                      @Nullable Integer limit,
                      @Nullable Integer groupLimit,
                      @Nullable String groupBy,
                      boolean includeContext,
                      boolean bypassCache) {
        this.prefix = prefix;
        this.typeFilter = Optional.ofNullable(typeFilter);
        // ImmutableMap.copyOf copies the entries only, so the value lists are the same ArrayList
        // objects the builder filled. Adding filters to the builder after build therefore also
        // changes this query's lists. A null key, possible through addUserFilter(null, ...), makes
        // copyOf throw NullPointerException.
        this.userFilters = ImmutableMap.copyOf(userFilters);
        // Substituting DEFAULT keeps getAuthContext non-null, so readers need no null check.
        if (authContext == null) {
            this.authContext = AuthorizationContext.DEFAULT;
        } else {
            this.authContext = authContext;
        }
        this.appId = Optional.ofNullable(appId);
        // The builder's Integer fields start null, so limit and groupLimit stay empty unless their
        // setters ran.
        this.limit = Optional.ofNullable(limit);
        this.groupLimit = Optional.ofNullable(groupLimit);
        this.groupBy = Optional.ofNullable(groupBy);
        this.includeContext = includeContext;
        this.bypassCache = bypassCache;
    }

    public String getPrefix() {
        return prefix;
    }

    public Optional<String> getTypeFilter() {
        return typeFilter;
    }

    public Map<String, List<String>> getUserFilters() {
        return userFilters;
    }

    public AuthorizationContext getAuthContext() {
        return authContext;
    }

    public Optional<String> getAppId() {
        return appId;
    }

    public Optional<Integer> getLimit() {
        return limit;
    }

    public Optional<Integer> getGroupLimit() {
        return groupLimit;
    }

    public Optional<String> getGroupBy() {
        return groupBy;
    }

    public boolean isIncludeContext() {
        return includeContext;
    }

    public boolean isBypassCache() {
        return bypassCache;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String typeFilter;
        private Map<String, List<String>> userFilters;
        private AuthorizationContext authContext;
        private String appId;
        private Integer limit;
        private Integer groupLimit;
        private String groupBy;
        private boolean includeContext = false;
        private boolean bypassCache = false;

        public Builder() {
            this.userFilters = new HashMap<>();
        }

        public Builder setTypeFilter(String typeFilter) {
            this.typeFilter = typeFilter;
            return this;
        }

        public Builder addUserFilter(String key, String value) {
            // Values accumulate per key in insertion order, and duplicates are kept. For example,
            // addUserFilter("type","a") then addUserFilter("type","b") yields {type=[a, b]}.
            List<String> values = this.userFilters.computeIfAbsent(key, newKey -> new ArrayList<>());
            values.add(value);
            return this;
        }

        public Builder setAuthContext(AuthorizationContext authContext) {
            this.authContext = authContext;
            return this;
        }

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        /**
         * Takes a primitive int that is boxed into the nullable field, so a limit that was set is
         * never null; zero and negative values are stored as given.
         */
        public Builder setLimit(int limit) {
            this.limit = limit;
            return this;
        }

        public Builder setGroupLimit(int groupLimit) {
            this.groupLimit = groupLimit;
            return this;
        }

        public Builder setGroupBy(String groupBy) {
            this.groupBy = groupBy;
            return this;
        }

        public Builder withIncludeContext(boolean includeContext) {
            this.includeContext = includeContext;
            return this;
        }

        public Builder withBypassCache(boolean bypassCache) {
            this.bypassCache = bypassCache;
            return this;
        }

        public AutocompleteQuery build(String prefix) {
            // Only a null prefix is rejected: an empty prefix passes, and every other field may be
            // left unset.
            Preconditions.checkNotNull(prefix, "AutocompleteQuery prefix must not be null");
            return new AutocompleteQuery(prefix, typeFilter, userFilters, authContext, appId, limit, groupLimit, groupBy, includeContext, bypassCache);
        }
    }

    @Override
    public String toString() {
        // Empty Optionals print as "null", and the auth context is left out of the text.
        return "AutocompleteQuery{" +
                "prefix='" + prefix + '\'' +
                ", typeFilter=" + typeFilter.orElse("null") +
                ", userFilters=" + userFilters +
                ", appId=" + appId.orElse("null") +
                ", limit=" + limit.orElse(null) +
                ", groupLimit=" + groupLimit.orElse(null) +
                ", groupBy=" + groupBy.orElse(null) +
                ", includeContext=" + includeContext +
                ", bypassCache=" + bypassCache +
                '}';
    }
}
