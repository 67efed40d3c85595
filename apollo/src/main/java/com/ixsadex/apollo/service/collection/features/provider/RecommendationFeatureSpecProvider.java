/*
 * Registers a default "recommendations" feature with `FeatureStore` whenever this singleton is
 * constructed. The feature carries preset option values and a POST callback. Any exception from
 * the store escapes the constructor and fails the injection of this class.
 */
package com.ixsadex.apollo.service.collection.features.provider;

import com.ixsadex.apollo.common.models.CallMethod;
import com.ixsadex.apollo.common.models.CallParams;
import com.ixsadex.apollo.common.models.FeatureSpec;
import com.ixsadex.apollo.component.FeatureStore;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoBindSingleton
public class RecommendationFeatureSpecProvider {
    private static final Logger LOG = LoggerFactory.getLogger(RecommendationFeatureSpecProvider.class);

    public static final String NAME = "recommendations";
        @Inject
    public RecommendationFeatureSpecProvider(final FeatureStore store) throws Exception {
        // callback = {"uri":"extservice://job-rest-server/recommend/_changed", method:"POST"}
        final CallParams callback = new CallParams();
        callback.uri="extservice://job-rest-server/recommend/_changed";
        callback.method = CallMethod.POST;

        // Five boolean flags plus an `idField` name; `itemsForQuery` is the only flag set to
        // false.
        Map<String, Object> defaults = new HashMap<>();
        defaults.put("itemsForItem", true);
        defaults.put("itemsForUser", true);
        defaults.put("queriesForQuery", true);
        defaults.put("content", true);
        defaults.put("itemsForQuery", false);
        defaults.put("idField", "id");

        final FeatureSpec spec = new FeatureSpec(NAME,  defaults);
        // The callback is assigned after construction because the two-argument constructor takes
        // only the name and the defaults.
        spec.callback = callback;

        LOG.info("Registering feature: {}", spec);

        store.putDefaultFeature(spec);
    }
}
