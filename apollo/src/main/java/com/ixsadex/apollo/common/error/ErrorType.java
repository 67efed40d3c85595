package com.ixsadex.apollo.common.error;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A kind of error, identified by "COMPONENT-code". Each component registers its types once, as
 * constants of its *Errors class.
 */
public final class ErrorType {

  private static final Map<String, ErrorType> REGISTRY = new ConcurrentHashMap<>();

  public final String id;
  public final String message;

  private ErrorType(String id, String message) {
    this.id = id;
    this.message = message;
  }

  public static ErrorType register(String component, int code, String message) {
    ErrorType type = new ErrorType(component + "-" + code, message);
    if (REGISTRY.putIfAbsent(type.id, type) != null) {
      throw new IllegalStateException("Error code " + type.id + " is already registered");
    }
    return type;
  }

  /** The registered type with this id, or an unregistered one (e.g. read from a remote error). */
  public static ErrorType forId(String id, String message) {
    ErrorType type = REGISTRY.get(id);
    return type != null ? type : new ErrorType(id, message);
  }

  public String getId() {
    return id;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ErrorType && Objects.equals(id, ((ErrorType) o).id);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(id);
  }

  @Override
  public String toString() {
    return id + " (" + message + ")";
  }
}
