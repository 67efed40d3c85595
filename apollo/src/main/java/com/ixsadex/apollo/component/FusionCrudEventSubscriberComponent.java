/*
 * Subscribes to Fusion CRUD events over Pulsar once startup reports ready and hands each one to
 * the processing component. The number of consumers comes from configuration, falling back to
 * five. Consumers share one Shared subscription, so each message goes to only one of them. Events
 * whose origin is "admin" are skipped. The context of every other event is flattened into
 * single-valued parameters.
 */
package com.ixsadex.apollo.component;

import com.ixsadex.apollo.common.models.FusionCrudEvent;
import com.ixsadex.apollo.common.models.external.ExternalIntegrationComponent;
import com.ixsadex.apollo.message.FusionCrudEventSubscriber;
import com.ixsadex.apollo.startup.WhenReady;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.lang.invoke.MethodHandles;
import java.util.Map;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.stream.IntStream;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.pulsar.client.api.PulsarClientException;
import org.apache.pulsar.client.api.SubscriptionType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@AutoBindSingleton
public class FusionCrudEventSubscriberComponent {

    private static final Logger log = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Every consumer and instance using this name joins one Shared subscription, which splits
     * messages among them instead of duplicating them.
     */
    public static final String SUBSCRIPTION_NAME = "fusion-crud-events-admin-consumer";
    public static final int DEFAULT_CONSUMERS_NUM = 5;

    private static final String CONFIG_SUBSET = "com.ixsadex.apollo.eventsubscriber";
    private static final String CONSUMERS_NUM = "consumers.num";

    /**
     * Assigned in init, so it stays null until the ready callback has run.
     */
    private FusionCrudEventSubscriber subscriber;
    private final FusionCrudEventProcessingComponent fusionCrudEventProcessingComponent;
    private final ConfigurationComponent conf;

    @Inject
    public FusionCrudEventSubscriberComponent(FusionCrudEventProcessingComponent fusionCrudEventProcessingComponent,
                                              ConfigurationComponent configurationComponent) {
        this.fusionCrudEventProcessingComponent = fusionCrudEventProcessingComponent;
        this.conf = configurationComponent;
    }

    /**
     * Consumers are created here, after readiness, rather than in the constructor, because the
     * subscriber instance comes from the integration component passed in.
     */
    @WhenReady
    public void init(ExternalIntegrationComponent integrationComponent) {
        subscriber = integrationComponent.getComponentInstance(FusionCrudEventSubscriber.class);

        // Reads the consumers.num key inside the com.ixsadex.apollo.eventsubscriber subset, with
        // "5" as the fallback string.
        String consumersNumString = ConfigurationComponent.getPropertyFromConfigurations(CONSUMERS_NUM, String.valueOf(DEFAULT_CONSUMERS_NUM),
                conf.getConfiguration().subset(CONFIG_SUBSET));
        int consumersNum;
        try {
            // A value that is not an integer, such as "five", falls back to 5. A value of 0 or
            // below passes, and IntStream.range then creates no consumers.
            consumersNum = Integer.valueOf(consumersNumString);
        } catch (Exception ex) {
            consumersNum = DEFAULT_CONSUMERS_NUM;
            log.warn("Can't convert \"" + CONFIG_SUBSET + "." + CONSUMERS_NUM + "\" value " + consumersNumString +
                    " to int, will use default " + consumersNum, ex);
        }

        IntStream.range(0, consumersNum).forEach(createConsumer());
    }

    /**
     * Each consumer is subscribed on its own, so one failed subscription is logged and the
     * remaining ones are still attempted.
     */
    private IntConsumer createConsumer() {
        return i -> {
            try {
                subscriber.consumer(SUBSCRIPTION_NAME, SubscriptionType.Shared, this::processEvent);
            } catch (PulsarClientException e) {
                log.error("Error subscribing to Fusion CRUD events.", e);
            }
        };
    }

    private void processEvent(FusionCrudEvent event) {
        log.info("Received crud event from pulsar {}", event);
        // Events originating from "admin" are dropped here and never reach the processing
        // component.
        if (!event.getOrigin().equals("admin")) {
            fusionCrudEventProcessingComponent.processEvent(event, getParameters);
        }
    }

    /**
     * Each context entry becomes a single-valued parameter, so {ignoreLinks=true} becomes
     * ignoreLinks=[true].
     */
    private Function<Map<String, String>, MultivaluedMap<String, String>> getParameters = context -> {
        MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
        for(String key: context.keySet()) {
            params.putSingle(key, context.get(key));
        }
        return params;
    };
}
