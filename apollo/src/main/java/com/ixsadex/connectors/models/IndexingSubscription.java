/*
 * Describes a subscription that ties an indexing resource to a message topic, with a listener
 * thread count, a retry limit, a starting position and a subscription type. Jackson builds it
 * through the annotated constructor and writes it through the getters, including an "id" derived
 * by SubscriptionUtils from the resource and topic on every call. The convenience constructors
 * derive the resource name from an index pipeline id and default to the latest position and the
 * key_shared type. Equality and hashing ignore the context properties and the initial position.
 */
package com.ixsadex.connectors.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.names.FusionResourceType;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("WeakerAccess")
public class IndexingSubscription {

    private static final long serialVersionUID = -5062185773527220788L;
    public static final String ID_FIELD = "id";
    public static final String RESOURCE_FIELD = "resource";
    public static final String TOPIC_FIELD = "topic";
    public static final String NUMBER_OF_LISTENER_THREADS_FIELD = "numberOfListenerThreads";
    public static final String MAX_RETRIES_FIELD = "maxRetries";
    public static final String CONTEXT_PROPERTIES_FIELD = "contextProperties";
    public static final String INITIAL_POSITION = "initialPosition";
    public static final String INITIAL_POSITION_LATEST = "latest";
    public static final String TYPE = "type";
    public static final String TYPE_KEY_SHARED = "key_shared";

    private final Map<String, Serializable> contextProperties;
    private final String resource;
    private final String topic;
    private final int numberOfListenerThreads;
    private final int maxRetries;
    private final String initialPosition;
    private final String type;

    @JsonCreator
    public IndexingSubscription(@JsonProperty(RESOURCE_FIELD) final String resource,
                                @JsonProperty(TOPIC_FIELD) final String topic,
                                @JsonProperty(NUMBER_OF_LISTENER_THREADS_FIELD) final int numberOfListenerThreads,
                                @JsonProperty(MAX_RETRIES_FIELD) final int maxRetries,
                                @JsonProperty(CONTEXT_PROPERTIES_FIELD) final Map<String, Serializable> contextProperties,
                                @JsonProperty(INITIAL_POSITION) final String initialPosition,
                                @JsonProperty(TYPE) final String type) {
        this.resource = resource;
        this.topic = topic;
        this.numberOfListenerThreads = numberOfListenerThreads;
        this.maxRetries = maxRetries;
        this.contextProperties = contextProperties;
        this.initialPosition = initialPosition;
        this.type = type;
    }

    public IndexingSubscription(final String indexPipelineId,
                                final String pulsarNamespace,
                                final String pulsarTopic,
                                final int numberOfListenerThreads,
                                final int maxRetries) {
        // The topic is the namespace and topic joined by a slash, so "tenant/ns" and "t" give
        // "tenant/ns/t".
        this(
                FusionResource.indexPipeline(indexPipelineId).getSimpleName(),
                pulsarNamespace + "/" + pulsarTopic,
                numberOfListenerThreads,
                maxRetries,
                Collections.emptyMap(),
                INITIAL_POSITION_LATEST,
                TYPE_KEY_SHARED
        );
    }

    public IndexingSubscription(final String indexPipelineId,
                                final String pulsarNamespace,
                                final String pulsarTopic) {
        // Defaults to one listener thread and one retry.
        this(indexPipelineId, pulsarNamespace, pulsarTopic, 1, 1);
    }

    /**
     * The id is recomputed on each call, so a blank topic throws IllegalArgumentException here,
     * including during serialization.
     */
    @JsonProperty(ID_FIELD)
    public String getId() {
        return SubscriptionUtils.generateId(this);
    }

    @JsonProperty(RESOURCE_FIELD)
    public String getResource() {
        return resource;
    }

    @JsonProperty(TOPIC_FIELD)
    public String getTopic() {
        return topic;
    }

    @JsonProperty(NUMBER_OF_LISTENER_THREADS_FIELD)
    public int getNumberOfListenerThreads() {
        return numberOfListenerThreads;
    }

    @JsonProperty(MAX_RETRIES_FIELD)
    public int getMaxRetries() {
        return maxRetries;
    }

    @JsonProperty(CONTEXT_PROPERTIES_FIELD)
    public Map<String, Serializable> getContextProperties() {
        return contextProperties;
    }

    @JsonProperty(INITIAL_POSITION)
    public String getInitialPosition() {
        return initialPosition;
    }

    @JsonProperty(TYPE)
    public String getType() {
        return type;
    }

    /**
     * The resource string is parsed on each call, so it must be in the format that
     * FusionResource.fromString accepts.
     */
    @JsonIgnore
    public String getResourceId(){
        return FusionResource.fromString(resource).getId();
    }

    @JsonIgnore
    public FusionResourceType getResourceType(){
        return FusionResource.fromString(resource).getType();
    }

    /**
     * Two subscriptions that differ only in context properties or initial position are equal and
     * hash the same.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        IndexingSubscription that = (IndexingSubscription) o;
        return numberOfListenerThreads == that.numberOfListenerThreads &&
                maxRetries == that.maxRetries &&
                Objects.equals(resource, that.resource) &&
                Objects.equals(topic, that.topic) &&
                Objects.equals(type, that.type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(resource, topic, numberOfListenerThreads, maxRetries, type);
    }

    public static class SubscriptionUtils {

        private SubscriptionUtils() { }

        public static final String DELIMITER = "--";

        /**
         * This overload joins the index-pipeline type name and the three parts with "--". Unlike
         * the other overload, it does not reshape the topic or truncate the result.
         */
        public static String generateId(String pipelineId, String topic, String datasourceId) {
            return FusionResourceType.INDEX_PIPELINE.getName() + DELIMITER + pipelineId + DELIMITER + topic + DELIMITER + datasourceId;
        }

        public static String generateId(final IndexingSubscription subscription) {
            String topic = subscription.getTopic();
            if (StringUtils.isBlank(topic)) {
                throw new IllegalArgumentException("Subscription topic cannot be blank.");
            }
            if (StringUtils.contains(topic, "://")) {
                topic = StringUtils.substringAfter(topic, "://");
                if (StringUtils.contains(topic, "/")) {
                    topic = StringUtils.substringAfter(topic, "/");
                }
            }
            // The remaining slashes become the delimiter, so "ns/t" becomes "ns--t".
            topic = String.join(DELIMITER, topic.split("/"));
            String subscriptionId = subscription.getResourceType().getName() + DELIMITER + subscription.getResourceId() + DELIMITER + topic;
            // Ids are capped at 128 characters, so two ids that differ only past that point come
            // out identical.
            if (subscriptionId.length() > 128) {
                subscriptionId = subscriptionId.substring(0, 128);
            }
            return subscriptionId;
        }

    }

    /**
     * Unlike equals, this includes every field, including the context properties and the initial
     * position.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("IndexingSubscription{");
        sb.append("contextProperties=").append(contextProperties);
        sb.append(", resource='").append(resource).append('\'');
        sb.append(", topic='").append(topic).append('\'');
        sb.append(", numberOfListenerThreads=").append(numberOfListenerThreads);
        sb.append(", maxRetries=").append(maxRetries);
        sb.append(", initialPosition='").append(initialPosition).append('\'');
        sb.append(", type='").append(type).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
