/*
 * Models scheduled tasks as a Jackson-polymorphic hierarchy in which the "type" property picks the
 * subclass: "rest-call" gives a service call and "log-cleanup" gives log cleanup. Each subclass
 * reads its own fields through its annotated constructor. Any JSON property without a matching
 * field goes into a shared map through the any-setter and is written back out through the
 * any-getter, so unknown keys survive a read followed by a write.
 */
package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.ixsadex.apollo.common.objects.PossiblyHiddenEntity;

import java.util.HashMap;
import java.util.Map;

/**
 * A task that the job scheduler runs; the "type" property says what it does.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
    // Each name here is taken from the subclass's TYPE constant. A new subclass needs both an
    // entry here and a TYPE name before Jackson can choose it from the type property.
    @JsonSubTypes.Type(value = Task.ServiceCallTask.class, name = Task.ServiceCallTask.TYPE),
    @JsonSubTypes.Type(value = Task.SystemLogsCleanupTask.class, name = Task.SystemLogsCleanupTask.TYPE)
})
public abstract class Task implements PossiblyHiddenEntity {

  private final String id;
  // Mutable and returned directly by getAdditionalProperties, so callers such as the entity
  // interface's addUpdateInfo write into it in place.
  private final Map<String, Object> additionalProperties = new HashMap<>();

  protected Task(String id) {
    this.id = id;
  }

  @Override
  @JsonProperty("id")
  public String getId() {
    return id;
  }

  @Override
  @JsonAnyGetter
  public Map<String, Object> getAdditionalProperties() {
    return additionalProperties;
  }

  @JsonAnySetter
  public void setAdditionalProperty(String key, Object value) {
    additionalProperties.put(key, value);
  }

  /** Makes a call (e.g. a Solr request) */
  public static class ServiceCallTask extends Task {
    public static final String TYPE = "rest-call";

    private final ConfigCallParams callParams;

    @JsonCreator
    public ServiceCallTask(@JsonProperty("id") String id, @JsonProperty("callParams") ConfigCallParams callParams) {
      super(id);
      this.callParams = callParams;
    }

    @JsonProperty("callParams")
    public ConfigCallParams getCallParams() {
      return callParams;
    }
  }

  /** Deletes system log entries older than the retention period from the logs collection */
  public static class SystemLogsCleanupTask extends Task {
    public static final String TYPE = "log-cleanup";

    private final String collectionId;
    /**
     * Primitive, so under Jackson's default settings a missing retentionDays reads as 0 instead of
     * null.
     */
    private final int retentionDays;

    @JsonCreator
    public SystemLogsCleanupTask(@JsonProperty("id") String id,
                                 @JsonProperty("collectionId") String collectionId,
                                 @JsonProperty("retentionDays") int retentionDays) {
      super(id);
      this.collectionId = collectionId;
      this.retentionDays = retentionDays;
    }

    @JsonProperty("collectionId")
    public String getCollectionId() {
      return collectionId;
    }

    @JsonProperty("retentionDays")
    public int getRetentionDays() {
      return retentionDays;
    }
  }
}
