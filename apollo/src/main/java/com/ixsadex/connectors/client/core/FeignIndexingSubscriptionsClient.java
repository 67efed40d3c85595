/*
 * Turns the Feign driver's raw HTTP responses into typed indexing-subscription results. Each JSON
 * body is read with the shared Jackson mapper and the two types the constructor resolves once.
 * Every call opens its Response in try-with-resources, so the body stream is closed after reading.
 * It checks the status, then either deserializes the body or throws a RuntimeException carrying
 * the response reason; I/O failures while reading are wrapped the same way. Both create variants
 * build the subscription model and share one private path that differs only in which driver
 * endpoint receives it.
 */
package com.ixsadex.connectors.client.core;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.connectors.client.IndexingSubscriptionsClient;
import com.ixsadex.connectors.client.feign.FeignIndexingSubscriptionsClientDriver;
import com.ixsadex.connectors.models.IndexingSubscription;

import feign.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FeignIndexingSubscriptionsClient implements IndexingSubscriptionsClient {
    private final FeignIndexingSubscriptionsClientDriver delegate;
    private final ObjectMapper objectMapper;
    private final CollectionType listType;
    private final JavaType subscriptionType;

    @Autowired
    public FeignIndexingSubscriptionsClient(final FeignIndexingSubscriptionsClientDriver delegate, final ObjectMapper objectMapper) {
        this.delegate = delegate;
        this.objectMapper = objectMapper;
        // Resolved once here so each read reuses these Jackson types instead of rebuilding them on
        // every call.
        subscriptionType = objectMapper.getTypeFactory().constructType(IndexingSubscription.class);
        listType = objectMapper.getTypeFactory().constructCollectionType(ArrayList.class, IndexingSubscription.class);
    }

    @Override
    public List<IndexingSubscription> getAll() {
        try (final Response response = delegate.listSubscriptions()) {
            // Any status outside 200–299 is a failure; a 404 or 500 throws here with the server's
            // reason text in the message.
            if (response.status() < 200 || response.status() >= 300) {
                throw new RuntimeException("Error while requesting subscription list: " + response.reason());
            }
            return objectMapper.readValue(response.body().asInputStream(), listType);
        } catch (final IOException e) {
            throw new RuntimeException("Error while requesting subscription list", e);
        }
    }

    @Override
    public Optional<IndexingSubscription> get(final String id) {
        try (final Response response = delegate.getSubscription(id)) {
            // The 404 check comes before the general range test, so a missing subscription yields
            // an empty Optional rather than an exception.
            if (response.status() == 404) {
                return Optional.empty();
            } else if (response.status() < 200 || response.status() >= 300) {
                throw new RuntimeException("Error while requesting subscription: " + response.reason());
            } else {
                return Optional.of(
                        objectMapper.readValue(response.body().asInputStream(), subscriptionType)
                );
            }
        } catch (final IOException e) {
            throw new RuntimeException("Error while requesting subscription list", e);
        }
    }

    @Override
    public IndexingSubscription create(final String indexPipelineId, final String topicNamespace, final String topicName, final int numThreads, final int maxRetries) {
        return create(indexPipelineId, topicNamespace, topicName, numThreads, maxRetries, delegate::createSubscription);
    }

    @Override
    public IndexingSubscription createWithAppContext(final String appContext, final String indexPipelineId, final String topicNamespace, final String topicName, final int numThreads, final int maxRetries) {
        // The lambda captures appContext so the shared create path can stay a plain Function from
        // subscription to Response.
        return create(indexPipelineId, topicNamespace, topicName, numThreads, maxRetries, sub -> delegate.createSubscriptionWithAppContext(sub, appContext));
    }

    private IndexingSubscription create(final String indexPipelineId, final String topicNamespace, final String topicName, final int numThreads, final int maxRetries, final Function<IndexingSubscription, Response> handler) {
        final IndexingSubscription subscription = new IndexingSubscription(indexPipelineId, topicNamespace, topicName, numThreads, maxRetries);
        try (final Response response = handler.apply(subscription)) {
            // Only 200 and 201 are accepted; any other status, including other 2xx codes, throws.
            if (response.status() == 201 || response.status() == 200) {
                return objectMapper.readValue(response.body().asInputStream(), subscriptionType);
            } else {
                throw new RuntimeException("Error while creating subscription: " + response.reason());
            }
        } catch (final IOException e) {
            throw new RuntimeException("Error while requesting subscription list", e);
        }
    }

    @Override
    public void delete(final String indexPipelineId, final String topicNamespace, final String topicName) {
        // The topic is addressed as "namespace/name", so namespace "ns" and name "t1" become the
        // single list entry "ns/t1". The pipeline id goes through FusionResource, and its simple
        // name is what the driver receives.
        delegate.deleteSubscription(FusionResource.indexPipeline(indexPipelineId).getSimpleName(), Collections.singletonList(topicNamespace + "/" + topicName));
    }

    @Override
    public IndexingSubscription update(final String indexPipelineId, final String topicNamespace, final String topicName, final int numThreads, final int numRetries) {
        final IndexingSubscription subscription = new IndexingSubscription(indexPipelineId, topicNamespace, topicName, numThreads, numRetries);
        // The path id comes from the subscription built just above, so it follows from the same
        // pipeline and topic values that are sent in the body.
        try (final Response response = delegate.updateSubscription(subscription.getId(), subscription)) {
            // Same acceptance rule as create: only 200 or 201 deserializes the returned
            // subscription.
            if (response.status() == 200 || response.status() == 201) {
                return objectMapper.readValue(response.body().asInputStream(), subscriptionType);
            } else {
                throw new RuntimeException("Error while updating subscription: " + response.reason());
            }
        } catch (final IOException e) {
            throw new RuntimeException("Error while deserializing response", e);
        }
    }
}
