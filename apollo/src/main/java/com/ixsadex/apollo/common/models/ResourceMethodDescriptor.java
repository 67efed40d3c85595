/*
 * Holds one REST method's description as immutable public fields, which Jackson fills from JSON
 * with the keys uri, name, verb, pathParams, queryParams and hasEntity through the annotated
 * constructor. Both the outer type and the nested parameter type define value equality. Two
 * descriptors read from the same JSON therefore compare equal and hash alike, and the list
 * comparison relies on each parameter's own equals, taken in order.
 */
package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

/**
 * Describes one method of a REST resource: its URI template, Java name, HTTP verb, path and query
 * parameters and whether it takes an entity.
 */
public class ResourceMethodDescriptor {

  public final String uri;
  public final String name;
  public final String verb;
  /**
   * Kept in the order given, and equality compares the list element by element, so the same path
   * parameters in a different order make a different descriptor.
   */
  public final List<ParamNameAndClass> pathParams;
  public final List<ParamNameAndClass> queryParams;
  /**
   * Boxed, so it stays null when the JSON leaves out hasEntity, and equals treats null as
   * different from false.
   */
  public final Boolean hasEntity;

  @JsonCreator
  public ResourceMethodDescriptor(@JsonProperty("uri") String uri,
                                  @JsonProperty("name") String name,
                                  @JsonProperty("verb") String verb,
                                  @JsonProperty("pathParams") List<ParamNameAndClass> pathParams,
                                  @JsonProperty("queryParams") List<ParamNameAndClass> queryParams,
                                  @JsonProperty("hasEntity") Boolean hasEntity) {
    this.uri = uri;
    this.name = name;
    this.verb = verb;
    this.pathParams = pathParams;
    this.queryParams = queryParams;
    this.hasEntity = hasEntity;
  }

  /** A parameter's name and the simple name of its Java type */
  public static class ParamNameAndClass {
    public final String name;
    public final String className;

    @JsonCreator
    public ParamNameAndClass(@JsonProperty("name") String name, @JsonProperty("className") String className) {
      this.name = name;
      this.className = className;
    }

    @Override
    public boolean equals(Object o) {
      // Both fields are compared null-safely, so two parameters that both lack a class name are
      // equal.
      return o instanceof ParamNameAndClass && Objects.equals(name, ((ParamNameAndClass) o).name)
          && Objects.equals(className, ((ParamNameAndClass) o).className);
    }

    @Override
    public int hashCode() {
      return Objects.hash(name, className);
    }

    @Override
    public String toString() {
      // For example, name "id" with class "String" prints as id:String.
      return name + ":" + className;
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof ResourceMethodDescriptor)) return false;
    ResourceMethodDescriptor that = (ResourceMethodDescriptor) o;
    // Every field takes part, so descriptors that differ only in their query parameters are not
    // equal.
    return Objects.equals(uri, that.uri) && Objects.equals(name, that.name) && Objects.equals(verb, that.verb)
        && Objects.equals(pathParams, that.pathParams) && Objects.equals(queryParams, that.queryParams)
        && Objects.equals(hasEntity, that.hasEntity);
  }

  @Override
  public int hashCode() {
    return Objects.hash(uri, name, verb, pathParams, queryParams, hasEntity);
  }

  @Override
  public String toString() {
    // Prints only the verb, uri and name, e.g. GET /items/{id} (getItem), and leaves out the
    // parameters.
    return verb + " " + uri + " (" + name + ")";
  }
}
