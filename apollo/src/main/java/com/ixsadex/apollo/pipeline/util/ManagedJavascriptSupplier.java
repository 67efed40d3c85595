package com.ixsadex.apollo.pipeline.util;

public interface ManagedJavascriptSupplier {

  /**
   *
   * @param resourceID The reference to the resource
   * @param resourceType The type of the resource
   * @return The string value of resource
   */
  public String getJavascript(String resourceID, String resourceType);
}
