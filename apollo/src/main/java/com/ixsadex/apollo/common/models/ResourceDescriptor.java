/*
 * Immutable description of a resource with value equality over all four fields, so descriptors
 * read from separate JSON documents compare equal when name, URI, base API URI and method list
 * match. The methods comparison is list equality, which checks elements in order with their own
 * equals. If the methods list changes after a descriptor is placed in a hash set or used as a map
 * key, its hash changes too.
 */
package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

/**
 * Describes a REST resource registered in service discovery: its name, URI, the base URI of the API
 * it belongs to and its methods.
 */
public class ResourceDescriptor {

  public final String name;
  public final String uri;
  public final String baseApiUri;
  public final List<ResourceMethodDescriptor> methods;

  @JsonCreator
  public ResourceDescriptor(@JsonProperty("name") String name,
                            @JsonProperty("uri") String uri,
                            @JsonProperty("baseApiUri") String baseApiUri,
                            @JsonProperty("methods") List<ResourceMethodDescriptor> methods) {
    this.name = name;
    this.uri = uri;
    this.baseApiUri = baseApiUri;
    this.methods = methods;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof ResourceDescriptor)) return false;
    ResourceDescriptor that = (ResourceDescriptor) o;
    // Objects.equals counts two null fields as equal, so two descriptors that both lack a methods
    // list can still be equal.
    return Objects.equals(name, that.name) && Objects.equals(uri, that.uri)
        && Objects.equals(baseApiUri, that.baseApiUri) && Objects.equals(methods, that.methods);
  }

  @Override
  public int hashCode() {
    // Hashes the same four fields that equals compares, so equal descriptors have equal hashes.
    return Objects.hash(name, uri, baseApiUri, methods);
  }

  @Override
  public String toString() {
    return "ResourceDescriptor{name='" + name + "', uri='" + uri + "', baseApiUri='" + baseApiUri + "', methods=" + methods + '}';
  }
}
