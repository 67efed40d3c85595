package com.ixsadex.apollo.common;

import java.util.Map;

/**
 * An object that keeps the properties it has no fields for.
 */
public interface WithAdditionalProperties {

  Map<String, Object> getAdditionalProperties();
}
