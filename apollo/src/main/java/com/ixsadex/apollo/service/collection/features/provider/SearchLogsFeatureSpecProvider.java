package com.ixsadex.apollo.service.collection.features.provider;

import com.ixsadex.apollo.common.models.CallMethod;
import com.ixsadex.apollo.common.models.CallParams;
import com.ixsadex.apollo.common.models.FeatureSpec;
import com.ixsadex.apollo.component.FeatureStore;
import com.netflix.governator.annotations.AutoBindSingleton;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoBindSingleton
public class SearchLogsFeatureSpecProvider {
    private static final Logger LOG = LoggerFactory.getLogger(SearchLogsFeatureSpecProvider.class);

    public static final String NAME = "searchLogs";
        @Inject
    public SearchLogsFeatureSpecProvider(final FeatureStore store) throws Exception {
        final CallParams callback = new CallParams();
        callback.uri="service://searchLogs/_changed";
        callback.method = CallMethod.POST;

        // The one-argument constructor is used, so this feature gets no default values, unlike the
        // recommendations provider.
        final FeatureSpec spec = new FeatureSpec(NAME);
        spec.callback = callback;

        LOG.info("Registering feature: {}", spec);

        store.putDefaultFeature(spec);
    }
}
