/*
 * Intercepts calls to service resource methods and, when the method carries @Stateful and its
 * implementation class carries @ServiceName, tries to run the call on a remote service instance
 * before falling back to the local one. invoke checks eligibility with shouldDispatch, builds a
 * StatefulDispatchContext and hands it to the subclass's invokeMaybe; an absent result or any
 * failure that is not a RESTError sends the call to invocation.proceed(). Helpers let subclasses
 * derive a job id from the matching @PathParam argument, look up a client resource whose URI
 * matches a job, and run the reflected call on the dispatch pool under a timer. Outbound lookups
 * carry authorization headers, a fixed set of query parameters and a marker header, and the marker
 * stops an already dispatched call from being dispatched again.
 */
package com.ixsadex.apollo.service.stateful;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.collect.Sets;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.rest.Stateful;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.glassfish.hk2.api.AOPProxyCtl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base interceptor for dispatching service methods remotely; requires that a @Stateful annotation be
 * placed on the service method.
 */
public abstract class AbstractStatefulDispatcher implements MethodInterceptor {

  private static final Logger LOG = LoggerFactory.getLogger(AbstractStatefulDispatcher.class);

  /**
   * Set to "true" on every outbound lookup by addHeaders; shouldDispatch reads it so the receiving
   * side runs the method locally instead of forwarding it again.
   */
  public static final String REMOTE_DISPATCH_HEADER = "fusion-remote-dispatch";
  /**
   * Header names getHeaders skips; the set lookup is case-sensitive, so "host" in lower case is
   * not skipped.
   */
  private static final Set<String> headersToIgnore = Sets.newHashSet("Host", "Expect", "Content-Length",
    "Content-Type", "Accept", "Content-Encoding", "Accept-Encoding", "Transfer-Encoding",
    "User-Agent", "Accept-Charset");
  /**
   * Only these headers, matched ignoring case, are copied by getAuthorizationHeaders onto the
   * remote lookup.
   */
  private static final Set<String> authorizationHeaders = Sets.newHashSet("Authorization", "fusion-core-call");

  /**
   * Query parameters carried from the incoming request to the remote resource lookup; every other
   * parameter is dropped.
   */
  private static final Set<String> queryParamsWhitelist = Sets.newHashSet("relatedObjects", "relatedObjectIds",
    "defaultFeatures", "context", "hidden", "links");

  protected final ClientComponent clientComponent;
  private final Timer remoteDispatchTimer;
  private final HttpServletRequest request;
  private final HttpServletResponse response;
  private final StatefulMessageDispatchPool dispatchPool;

  public AbstractStatefulDispatcher(ClientComponent clientComponent,
                                    MetricRegistry metricRegistry,
                                    StatefulMessageDispatchPool dispatchPool,
                                    HttpServletRequest request,
                                    HttpServletResponse response) {
    this.clientComponent = clientComponent;
    this.request = request;
    this.response = response;
    // Without a registry a standalone Timer is created, so dispatchRemotely can always time calls,
    // but that timer is not registered in any registry.
    if (metricRegistry != null) {
      this.remoteDispatchTimer = metricRegistry.timer(
        MetricRegistry.name(getClass(), "remote.dispatch.timer")
      );
    } else {
      this.remoteDispatchTimer = new Timer();
    }
    this.dispatchPool = dispatchPool;
  }

  /**
   * Sentinel invokeMaybe can return inside the Optional to mean the remote call produced null,
   * because Guava's Optional cannot hold null and absent already means there is no remote result.
   */
  protected static final Object NULL_MARKER = new Object();

  @Override
  public Object invoke(MethodInvocation invocation) throws Throwable {
    if (!shouldDispatch(invocation)) {
      return invocation.proceed();
    }

    StatefulDispatchContext dispatchContext;
    try {
      // A missing @Stateful or @ServiceName makes getDispatchContext throw
      // IllegalArgumentException, which lands here and falls back to the local call.
      dispatchContext = getDispatchContext(invocation);
    } catch (Exception e) {
      LOG.warn("Encountered an error when trying to perform remote dispatch, falling back to local", e);
      return invocation.proceed();
    }

    // try to perform remote dispatch
    Optional<Object> result;
    try {
      result = invokeMaybe(dispatchContext);
    } catch (Exception e) {
      // A RESTError anywhere in the cause chain reaches the caller as is; any other exception is
      // logged and the local method runs instead.
      throwIfRESTError(e);
      LOG.warn("Encountered an error when trying to perform remote dispatch, falling back to local", e);
      return invocation.proceed();
    }

    if (result.isPresent()) {
      Object o = result.get();
      if (o == NULL_MARKER) {
        return null;
      } else {
        return o;
      }
    }

    // if none found
    try {
      // Exceptions from the local call are still rethrown, but a RESTError wrapped inside them is
      // thrown in their place.
      LOG.debug("No result from remote invocation; falling back to local");
      return invocation.proceed();
    } catch (Exception e) {
      LOG.warn("Encountered an error when trying to perform local dispatch", e);
      throwIfRESTError(e);
      throw e;
    }
  }

  /**
   * Walks the cause chain, following an InvocationTargetException's target instead of its cause,
   * and throws the first RESTError found; it returns normally when none exists. Example: an
   * InvocationTargetException whose target is a RuntimeException caused by a RESTError throws that
   * RESTError.
   */
  protected void throwIfRESTError(Throwable e) throws RESTError {
    do {
      if (e instanceof RESTError) {
        throw (RESTError)e;
      } else if (e instanceof InvocationTargetException && ((InvocationTargetException)e).getTargetException() != null) {
        e = ((InvocationTargetException)e).getTargetException();
      } else {
        e = e.getCause();
      }
    } while (e != null);
  }

  private boolean shouldDispatch(MethodInvocation invocation) {
    // The invocation target is cast to HK2's AOPProxyCtl so the annotation is read from the
    // underlying implementation class rather than from the proxy class.
    Class<?> resourceClazz = ((AOPProxyCtl)invocation.getThis()).__getUnderlyingDescriptor().getImplementationClass();
    // if this call was already remote dispatched, just work on the underlying non-stateful resource
    return invocation.getMethod().isAnnotationPresent(Stateful.class)
      && resourceClazz.isAnnotationPresent(ServiceName.class)
      && !"true".equals(request.getHeader(REMOTE_DISPATCH_HEADER));
  }

  /**
   * Repeats the checks of shouldDispatch but throws IllegalArgumentException on failure, which
   * invoke catches to fall back locally.
   */
  protected final StatefulDispatchContext getDispatchContext(MethodInvocation invocation) {
    Class<?> resourceClass = ((AOPProxyCtl)invocation.getThis()).__getUnderlyingDescriptor().getImplementationClass();
    if (invocation.getMethod().isAnnotationPresent(Stateful.class)) {
      Stateful statefulAnnot = invocation.getMethod().getAnnotation(Stateful.class);
      if (resourceClass.isAnnotationPresent(ServiceName.class)) {
        String serviceName = resourceClass.getAnnotation(ServiceName.class).value();
        return new StatefulDispatchContext(invocation, resourceClass, invocation.getMethod(), statefulAnnot, serviceName,
          request, response);
      } else {
        throw new IllegalArgumentException("The stateful dispatcher can only be used with @ServiceName resources");
      }
    } else {
      throw new IllegalArgumentException("The stateful dispatcher can only be used with @Stateful resource methods");
    }
  }

  protected abstract Optional<Object> invokeMaybe(AbstractStatefulDispatcher.StatefulDispatchContext dispatchContext) throws Exception;

  @VisibleForTesting
  protected String getPath(Method method, Stateful stateful) {
    String path;
    if (stateful.param().isEmpty()) {
      if (method.getParameterTypes().length == 1) {
        if (method.getParameterAnnotations()[0].length == 1) {
          Optional<PathParam> p = getPathParam(method.getParameterAnnotations()[0]);
          if (p.isPresent()) {
            path = p.get().value();
          } else {
            path = stateful.param();
          }
        } else {
          path = stateful.param();
        }
      } else {
        path = stateful.param();
      }
    } else {
      path = stateful.param();
    }
    if (path.isEmpty()) {
      throw new IllegalArgumentException("Stateful#param must be a non-empty String");
    }
    return path;
  }

  @VisibleForTesting
  protected Optional<PathParam> getPathParam(Annotation[] annotations) {
    // Returns the first @PathParam among the annotations of one parameter, or absent when there is
    // none.
    for (Annotation a : annotations) {
      if (a instanceof PathParam) {
        return Optional.of((PathParam)a);
      }
    }
    return Optional.absent();
  }

  @VisibleForTesting
  protected static String getJobType(Stateful statefulAnnot, String serviceName) {
    String jobType;
    // An empty Stateful#type falls back to the service name, so type "" on service "jobs" gives
    // "jobs".
    if (statefulAnnot.type().isEmpty()) {
      jobType = serviceName;
    } else {
      jobType = statefulAnnot.type();
    }
    return jobType;
  }

  @VisibleForTesting
  protected String getJobIdFromURL(Method method, MethodInvocation methodInvocation, Stateful statefulAnnot) {
    // redirectAll short-circuits with "_redirect" and needs no path parameter at all.
    if (statefulAnnot.redirectAll()) {
      return "_redirect";
    }

    String path = getPath(method, statefulAnnot);
    Object pathObj = null;
    // Scans every parameter; when several carry a matching @PathParam the last one wins, and a
    // null argument counts as no match and leads to the exception below.
    for (int i = 0; i < method.getParameterAnnotations().length; i++) {
      Annotation[] annotations = method.getParameterAnnotations()[i];
      Optional<PathParam> p = getPathParam(annotations);
      if (p.isPresent() && p.get().value().equals(path)) {
        pathObj = methodInvocation.getArguments()[i];
      }
    }
    if (pathObj != null) {
      return pathObj.toString();
    }
    throw new IllegalArgumentException("Annotated resource method must have path segment matching the Stateful#param");
  }

  protected Optional<Object> getServiceInstanceForJob(Class clz, String jobResourceUri) {
    // The lookup sends only the authorization headers plus the marker header from addHeaders, not
    // the full header set that getHeaders would produce.
    MultivaluedMap<String, String> headersIn = this.addHeaders(getAuthorizationHeaders(request));

    // carry request params over for context
    MultivaluedMap<String, String> queryParams = new MultivaluedHashMap<>();
    for(String s : queryParamsWhitelist) {
      this.copyRequestParameterIfDefined(queryParams, s);
    }

    LOG.debug(">> calling {}, setting headers: {}, query params: {}", jobResourceUri, headersIn, queryParams);
    // Resources are kept only when their built URI spec equals jobResourceUri exactly; the first
    // match is returned and none gives absent.
    List resources = clientComponent.getResourceFactory().newResources(clz, headersIn, new MultivaluedHashMap<>(), queryParams,
      input -> input.buildUriSpec().equals(jobResourceUri));
    if (resources.isEmpty()) {
      return Optional.absent();
    } else {
      return Optional.of(resources.get(0));
    }
  }

  private void copyRequestParameterIfDefined(MultivaluedMap<String, String> addTo, String fieldName) {
    // getParameterValues returns null for a missing parameter, so missing parameters are skipped
    // rather than added with an empty list; a repeated parameter keeps all its values.
    String[] o = request.getParameterValues(fieldName);
    if(o != null) {
      addTo.put(fieldName, Arrays.asList(o));
    }

  }

  protected MultivaluedMap<String, String> getHeaders(HttpServletRequest request) {
    // Copies every value of each header not in headersToIgnore, keeping the request's header name
    // casing.
    MultivaluedMap<String, String> map = new MultivaluedHashMap<>(8);
    Enumeration<String> keyEnum = request.getHeaderNames();

    while(keyEnum.hasMoreElements()) {
      String headerKey = keyEnum.nextElement();
      Enumeration<String> valueEnum = request.getHeaders(headerKey);
      if(!headersToIgnore.contains(headerKey)) {
        while(valueEnum.hasMoreElements()) {
          String headerValue = valueEnum.nextElement();
          // Because the ignore check is case-sensitive and this one is not, this branch is reached
          // for names such as "content-type"; the value is cut before its first semicolon, so
          // "multipart/form-data; boundary=abc" becomes "multipart/form-data".
          if(headerKey.equalsIgnoreCase("Content-Type") && headerValue.contains("boundary")) {
            map.add(headerKey, headerValue.substring(0, headerValue.indexOf(';')));
          } else {
            map.add(headerKey, headerValue);
          }
        }
      }
    }

    return map;
  }

  protected MultivaluedMap<String, String> getAuthorizationHeaders(HttpServletRequest request) {
    MultivaluedMap<String, String> map = new MultivaluedHashMap<>();
    Enumeration<String> keyEnum = request.getHeaderNames();

    while(keyEnum.hasMoreElements()) {
      String headerKey = keyEnum.nextElement();
      // getHeader yields only the first value, so a repeated authorization header is forwarded
      // with a single value.
      String value = request.getHeader(headerKey);
      if (authorizationHeaders.stream().anyMatch(headerKey::equalsIgnoreCase)) {
        map.add(headerKey, value);
      }
    }

    return map;
  }

  protected MultivaluedMap<String, String> addHeaders(MultivaluedMap<String, String> headers) {
    // Adds to the given map in place and returns that same map.
    headers.add(REMOTE_DISPATCH_HEADER, "true");
    return headers;
  }

  protected Future<Object> dispatchRemotely(Method method, Object serviceInstance, Object[] arguments) {
    // The reflective call runs on the pool thread and the timer measures only that call; a failure
    // inside the target method surfaces from Future.get as an ExecutionException wrapping an
    // InvocationTargetException, which throwIfRESTError can unwrap.
    return dispatchPool.submit(() -> {
      try(Timer.Context ignored = remoteDispatchTimer.time()) {
        return method.invoke(serviceInstance, arguments);
      }
    });
  }

  protected Method getMethod(Class<?> resourceInterface, Method method) throws NoSuchMethodException {
    try {
      // Looks up a public method with the same name and parameter types on the client interface,
      // since the local Method object cannot be invoked on a client instance of another type.
      return resourceInterface.getMethod(method.getName(), method.getParameterTypes());
    } catch (NoSuchMethodException e) {
      LOG.error(
        "Error finding method '" + method.getName() +
          "' on class '" + resourceInterface.getCanonicalName() +
          "': " + e.getMessage() +
          ". Perhaps a method was invoked on a service that was not exposed on the client resource interface?");
      throw e;
    }
  }

  protected Class<?> getResourceInterface(Class<?> resourceClass) {
    // Only interfaces declared directly on resourceClass are checked, not those of its
    // superclasses; the first one with @ServiceName is used, otherwise resourceClass itself is
    // returned.
    for (Class<?> iface : resourceClass.getInterfaces()) {
      if (iface.isAnnotationPresent(ServiceName.class)) {
        LOG.debug("Returning " + iface.getSimpleName() + " as the interface for " + resourceClass.getSimpleName());
        return iface;
      }
    }
    LOG.warn("Could not find a service interface for class " + resourceClass.getCanonicalName());
    return resourceClass;
  }

  /**
   * Holds, for one intercepted call, everything a subclass's invokeMaybe needs; getDispatchContext
   * builds a fresh instance for each call and its fields are never reassigned.
   */
  protected static class StatefulDispatchContext {
    private final MethodInvocation methodInvocation;
    private final Class<?> resourceClass;
    private final Method method;
    private final Stateful statefulAnnot;
    private final String serviceName;
    private final HttpServletRequest request;
    private final HttpServletResponse response;

    public StatefulDispatchContext(MethodInvocation methodInvocation,
                                   Class<?> resourceClass,
                                   Method method,
                                   Stateful statefulAnnot,
                                   String serviceName,
                                   HttpServletRequest request,
                                   HttpServletResponse response) {
      this.methodInvocation = methodInvocation;
      this.resourceClass = resourceClass;
      this.method = method;
      this.statefulAnnot = statefulAnnot;
      this.serviceName = serviceName;
      this.request = request;
      this.response = response;
    }

    public MethodInvocation getMethodInvocation() {
      return methodInvocation;
    }

    public Class<?> getResourceClass() {
      return resourceClass;
    }

    public Method getMethod() {
      return method;
    }

    public Stateful getStatefulAnnot() {
      return statefulAnnot;
    }

    public String getServiceName() {
      return serviceName;
    }

    public HttpServletRequest getRequest() {
      return request;
    }

    public HttpServletResponse getResponse() {
      return response;
    }
  }
}
