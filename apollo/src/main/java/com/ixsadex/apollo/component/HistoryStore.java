/*
 * Defines storage for history events at two levels: per service, and per item within a service.
 * Subclasses provide all recording, querying, listing and clearing. The only concrete method
 * forwards the no-argument service listing to the time-range variant with a null range.
 */
package com.ixsadex.apollo.component;

import com.ixsadex.apollo.common.models.History;
import com.ixsadex.apollo.common.models.HistoryEvent;

import java.io.IOException;
import java.util.List;

public abstract class HistoryStore {

  /**
   * Part of the contract for subclasses that buffer writes.
   */
  public abstract void flushBuffers();

  public abstract void addServiceHistory(String service, HistoryEvent historyEvent) throws IOException;

  /**
   * Unlike the overload below, this form does not take the commit flag, so its commit behaviour is
   * up to each subclass.
   */
  public abstract void addItemHistory(String service, String itemId,
                                      HistoryEvent historyEvent) throws IOException;

  public abstract void addItemHistory(String service, String itemId,
                                      HistoryEvent historyEvent,
                                      Boolean commit) throws IOException ;

  /**
   * The timeRange string and limit are passed through as given; their format and what a limit
   * means are defined by the subclass.
   */
  public abstract History getServiceHistory(String service,
                                                   String timeRange,
                                                   int limit) throws IOException;

  public abstract History getItemHistory(String service,
                                                String itemId,
                                                String timeRange,
                                                int limit) throws IOException;

  /**
   * Passes null as the time range; how null is treated is up to the subclass implementation.
   */
  public List<String> listAllServices() throws IOException {
    return listAllServices(null);
  }

  public abstract List<String> listAllServices(String timeRange) throws IOException;

  public abstract List<String> listAllItems(String service) throws IOException;

  public abstract List<String> listAllItems(String service, String timeRange) throws IOException;

  public abstract void clearServiceHistory(String service) throws IOException;

  /**
   * Affects service-level history; item history has its own clear methods.
   */
  public abstract void clearAllServiceHistory() throws IOException;

  public abstract void clearItemHistory(String service, String itemId) throws IOException;

  public abstract void clearAllItemHistory(String service) throws IOException;

}
