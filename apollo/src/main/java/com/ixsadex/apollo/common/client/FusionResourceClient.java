/*
 * Wraps FusionClient calls against one fixed resource class. get turns a failed call into
 * Optional.empty when the subclass's mustSkip accepts the RESTError, and otherwise rethrows it.
 * getUnchecked rethrows the cause of any failure, and run raises a RESTError for a failed
 * response.
 */
package com.ixsadex.apollo.common.client;

import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.FusionTarget;
import com.ixsadex.apollo.client.response.FusionResponse;
import com.ixsadex.apollo.client.response.FusionValueResponse;
import com.ixsadex.apollo.common.error.RESTError;

import java.util.Optional;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstraction of hiding error and reducing exceptions to a standard return.
 *
 */
public abstract class FusionResourceClient<T> {

  private static final Logger logger = LoggerFactory.getLogger(FusionResourceClient.class);

  private final FusionClient fusionClient;
  private final Class<T> clientResource;

  /**
   * The no-parameter overloads pass this one shared map for every instance, so it has to stay
   * empty.
   */
  private static final MultivaluedMap<String, String> EMPTY_PARAMETERS = new MultivaluedHashMap<>();

  public FusionResourceClient(FusionClient fusionClient, Class<T> clientResource) {
    this.fusionClient = fusionClient;
    this.clientResource = clientResource;
  }

  /**
   * Decides for each RESTError caught in get whether to log it and return empty instead of
   * propagating it.
   */
  public abstract boolean mustSkip(RESTError error);

  public <R> Optional<R> get(FusionTarget.RequestCallable<T, R> clientCall) throws RESTError {
    return this.get(EMPTY_PARAMETERS, clientCall);
  }

  public <R> Optional<R> get(MultivaluedMap<String, String> queryParams, FusionTarget.RequestCallable<T, R> clientCall) throws RESTError {
    try {
      FusionValueResponse<R> resp = fusionClient
          .target(clientResource)
          .queryParams(queryParams)
          .get(clientCall);

      // A RESTError raised here or by the call chain above is caught below and sent through
      // mustSkip.
      R response = resp.orThrow();

      // Optional.of throws NullPointerException on null, so a null result is never returned as an
      // empty Optional.
      return Optional.of(response);

    } catch (RESTError error) {
      if (mustSkip(error)) {
        if (logger.isDebugEnabled()) {
          logger.debug("Error when performing request", error);
        }
        return Optional.empty();
      } else {
        throw error;
      }
    }
  }

  @SuppressWarnings("unchecked")
  public <R, X extends Throwable> R getUnchecked(FusionTarget.CheckedCallable<T, R, X> clientCall) throws X {
    return this.getUnchecked(EMPTY_PARAMETERS, clientCall);
  }

  @SuppressWarnings("unchecked")
  public <R, X extends Throwable> R getUnchecked(MultivaluedMap<String, String> queryParams, FusionTarget.CheckedCallable<T, R, X> clientCall) throws X {
    try {
      FusionValueResponse<R> resp = fusionClient
          .target(clientResource)
          .queryParams(queryParams)
          .getUnchecked(clientCall);

      R response = resp.orThrow();

      return response;
    } catch (Throwable t) {
      if (t.getCause() == null) {
        throw (X) t;
      } else {
        throw (X) t.getCause();
      }
    }
  }

  public void run(MultivaluedMap<String, String> queryParams, FusionTarget.RequestRunnable<T> clientCall) throws RESTError {
    FusionResponse resp = fusionClient
        .target(clientResource)
        .queryParams(queryParams)
        .run(clientCall);

    // Unlike get, run never consults mustSkip, so skippable errors reach the caller too.
    resp.throwIfFailed();
  }

}
