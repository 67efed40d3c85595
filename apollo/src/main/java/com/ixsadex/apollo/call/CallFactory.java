/*
 * Sends call parameters to a CallBuilder chosen by the URI scheme. The constructor indexes every
 * injected builder under each scheme it reports. A later builder with the same scheme replaces an
 * earlier one, and registerCallBuilder can also replace one. buildCall checks the params, parses
 * the URI, finds the builder and returns the call it builds.
 */
package com.ixsadex.apollo.call;

import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.CallParams;
import com.ixsadex.cloud.api.call.Call;
import com.ixsadex.cloud.api.call.CallBuilder;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoBindSingleton
@Singleton
public class CallFactory {
    private final static Logger LOG = LoggerFactory.getLogger(CallFactory.class);

    /**
     * Keys are the exact scheme strings, so lookup is case-sensitive: "HTTP" does not match a
     * builder registered as "http".
     */
    Map<String, CallBuilder> builderMap = new HashMap<>();

    @Inject
    public CallFactory(Set<CallBuilder> builders){
        for (CallBuilder builder : builders){
            for (String scheme : builder.getSchemes()){
                builderMap.put(scheme, builder);
                LOG.info("Adding CallBuilder for scheme '{}'", scheme);
            }
        }
        LOG.info("Initialized {}", this);
    }

    public void registerCallBuilder(String scheme, CallBuilder builder){
        builderMap.put(scheme, builder);
    }

    public Call buildCall(CallParams callParams) throws Exception {
        if (callParams == null){
            throw new Exception("Call params is null - unable to build a call.");
        } else if (callParams.uri == null){
            throw new Exception("Call params URI is null - unable to determine the call type, callParams=" +
                                        callParams.toString());
        }
        URI u = new URI(callParams.uri);
        CallBuilder builder = builderMap.get(u.getScheme());
        if (builder == null) {
            throw new Exception("Call scheme " + u.getScheme() + " for uri " + callParams.uri + " not supported.");
        }
        return builder.build(callParams);
    }

    @Override
    public String toString() {
        return "CallFactory{" +
                "builders: " + builderMap +
                '}';
    }
}
