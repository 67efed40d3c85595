package com.ixsadex.apollo.orchestrator.listeners;

import com.ixsadex.apollo.orchestrator.constraints.Constraint;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.ws.rs.core.MultivaluedMap;

public class EventListenerHelper {

  /**
   * Utility method to convert query parameters from an event into QueryParams.
   * @param queryParams the query parameters in the event
   * @param keyFilter selects the parameter keys to copy
   * @return List of QueryParam objects containing the converted set of parameters
   */
  public static List<Constraint.QueryParam> copyEventParamsToQueryParams(MultivaluedMap<String, String> queryParams,
                                                                         Predicate<String> keyFilter) {
    return queryParams.keySet().stream().filter(keyFilter)
        .flatMap(key -> queryParams.get(key).stream().map(value -> new Constraint.QueryParam(key, value)))
        .collect(Collectors.toList());
  }
}
