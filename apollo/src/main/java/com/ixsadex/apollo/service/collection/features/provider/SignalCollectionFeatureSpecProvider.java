/*
 * Registers a default "signals" feature with a POST callback in `FeatureStore` when constructed.
 * Any exception from the store propagates and fails injection.
 */
package com.ixsadex.apollo.service.collection.features.provider;

import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.CallMethod;
import com.ixsadex.apollo.common.models.CallParams;
import com.ixsadex.apollo.common.models.FeatureSpec;
import com.ixsadex.apollo.component.FeatureStore;
import com.netflix.governator.annotations.AutoBindSingleton;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoBindSingleton
@Singleton
public class SignalCollectionFeatureSpecProvider {
    private static final Logger LOG = LoggerFactory.getLogger(SignalCollectionFeatureSpecProvider.class);

    @Inject
    public SignalCollectionFeatureSpecProvider(final FeatureStore store) throws Exception {
        final CallParams callback = new CallParams();
        callback.uri="extservice://job-rest-server/signals/_changed";
        callback.method = CallMethod.POST;

        // The name is a literal here rather than a public `NAME` constant as in the other
        // providers, so code elsewhere cannot refer to it by constant.
        final FeatureSpec spec = new FeatureSpec("signals");
        spec.callback = callback;

        LOG.info("Registering feature: {}", spec);

        store.putDefaultFeature(spec);
    }

}
