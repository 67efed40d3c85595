/*
 * Collects query parameters for one client-resource interface. Each get, getUnchecked or run call
 * creates a fresh resource proxy, runs the caller's lambda on it, and wraps the value or the
 * failure in a response with a status. On success the status comes from the proxy's status
 * consumer; on failure it comes from the error. get and run both go through getUnchecked.
 */
package com.ixsadex.apollo.client;

import com.ixsadex.apollo.client.response.FusionResponse;
import com.ixsadex.apollo.client.response.FusionValueResponse;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;

import java.util.concurrent.atomic.AtomicInteger;

import javax.ws.rs.client.Client;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

/**
 * A request to one client resource: query parameters are added, then the resource is called and the answer or the
 * error is returned as a {@link FusionResponse} rather than thrown.
 */
public class FusionTarget<T> {

  public interface RequestCallable<T, R> {
    R call(T resource) throws RESTError;
  }

  public interface RequestRunnable<T> {
    void run(T resource) throws RESTError;
  }

  public interface CheckedCallable<T, R, X extends Throwable> {
    R call(T resource) throws X;
  }

  private final ResourceFactory resourceFactory;
  private final Client client;
  private final Class<T> clientResource;
  /**
   * The same map is handed to every resource this target creates, so parameters added after one
   * request also apply to later ones.
   */
  private final MultivaluedMap<String, String> queryParams = new MultivaluedHashMap<>();

  public FusionTarget(ResourceFactory resourceFactory, Client client, Class<T> clientResource) {
    this.resourceFactory = resourceFactory;
    this.client = client;
    this.clientResource = clientResource;
  }

  public FusionTarget<T> queryParam(String name, Object value) {
    // The value is stringified, so a null value becomes the string "null".
    queryParams.add(name, String.valueOf(value));
    return this;
  }

  public FusionTarget<T> queryParams(MultivaluedMap<String, String> params) {
    // addAll appends, so a name already present keeps its earlier values too.
    params.forEach(queryParams::addAll);
    return this;
  }

  public <R> FusionValueResponse<R> get(RequestCallable<T, R> call) {
    return getUnchecked(call::call);
  }

  /**
   * A failure's error is a {@link RESTError}; any other exception the call throws is its cause.
   */
  public <R, X extends Throwable> FusionValueResponse<R> getUnchecked(CheckedCallable<T, R, X> call) {
    // Starts at 200, so a call that never reports a status counts as OK; the proxy's consumer
    // overwrites it with each answer's code.
    AtomicInteger statusCode = new AtomicInteger(Response.Status.OK.getStatusCode());
    T resource = resourceFactory.newResource(clientResource, client, new MultivaluedHashMap<>(), new MultivaluedHashMap<>(),
        queryParams, statusCode::set, null);
    try {
      R value = call.call(resource);
      // Response.Status.fromStatusCode returns null for a code that has no Status constant.
      return new FusionValueResponse<>(Response.Status.fromStatusCode(statusCode.get()), value, null);
    } catch (Throwable t) {
      // A RESTError is kept as it is, ServiceNotAvailableException becomes 503, and any other
      // Throwable, including Errors, becomes 500 with itself as the cause.
      RESTError error = t instanceof RESTError ? (RESTError) t : new RESTError(t instanceof ClientResourceFactory.ServiceNotAvailableException
          ? Response.Status.SERVICE_UNAVAILABLE : Response.Status.INTERNAL_SERVER_ERROR, Errors.General, t);
      return new FusionValueResponse<>(Response.Status.fromStatusCode(error.getHttpStatus()), null, error);
    }
  }

  public FusionResponse run(RequestRunnable<T> call) {
    // The lambda returns null, so the response carries no value.
    return get(resource -> {
      call.run(resource);
      return null;
    });
  }
}
