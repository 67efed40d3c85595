/*
 * Carries one node's status for JSON exchange: a state, the node name and a list of messages, plus
 * any other JSON properties, which are kept and written back. Jackson builds it through the
 * annotated constructor. Unknown fields reach additionalProperties through the any-setter and come
 * out again through the any-getter, at the top level of the object.
 */
package com.ixsadex.apollo.rest;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * The status of one service instance (node), as reported by its status endpoint
 */
public class ServiceStatus {

  public enum Status {
    /**
     * JSON carries these lowercase constant names as the status values.
     */
    ok, starting, error
  }

  private final Status status;
  private final String node;
  private final List<StatusMessage> messages;
  /**
   * Keeps insertion order, so extra properties are written in the order they were added.
   */
  private final Map<String, Object> additionalProperties = new LinkedHashMap<>();

  @JsonCreator
  public ServiceStatus(@JsonProperty("status") Status status,
                       @JsonProperty("node") String node,
                       @JsonProperty("messages") List<StatusMessage> messages) {
    this.status = status;
    this.node = node;
    // Copied into an ArrayList so addMessage can append even when the given list is fixed-size;
    // null gives an empty list.
    this.messages = messages == null ? new ArrayList<>() : new ArrayList<>(messages);
  }

  @JsonProperty("status")
  public Status getStatus() {
    return status;
  }

  @JsonProperty("node")
  public String getNode() {
    return node;
  }

  @JsonProperty("messages")
  public List<StatusMessage> getMessages() {
    return messages;
  }

  public void addMessage(String message) {
    messages.add(new StatusMessage(message));
  }

  @JsonAnyGetter
  public Map<String, Object> getAdditionalProperties() {
    return additionalProperties;
  }

  @JsonAnySetter
  public void addAdditionalProperty(String name, Object value) {
    additionalProperties.put(name, value);
  }

  @Override
  public String toString() {
    // Leaves out additionalProperties.
    return "ServiceStatus{status=" + status + ", node=" + node + ", messages=" + messages + '}';
  }

  public static class StatusMessage {
    private final String message;

    @JsonCreator
    public StatusMessage(@JsonProperty("message") String message) {
      this.message = message;
    }

    @JsonProperty("message")
    public String getMessage() {
      return message;
    }

    @Override
    public String toString() {
      // Returns only the text, so a message list prints as [first, second].
      return message;
    }
  }

  /**
   * The statuses of the instances of a service; the sets of several instances are combined by adding them up
   */
  public static class ServiceStatusSet extends LinkedHashSet<ServiceStatus> {
  }
}
