/*
 * Turns calls on a JAX-RS annotated interface, made through a dynamic proxy, into HTTP requests
 * sent with a JAX-RS Client. invoke reads the method and parameter annotations to collect path,
 * query and header values and a body. It builds the URI from the supplied service URL plus the
 * interface and method @Path templates, and checks authorization. It then adds authorization,
 * token and trace headers and sends the request through getResponseWithRetry. Afterwards the
 * status goes to statusCodeConsumer, the shared headersOut map is cleared and refilled with the
 * response headers, and getDeserializedEntity turns the body into the return value or throws a
 * RESTError.
 */
package com.ixsadex.apollo.client;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.reflect.TypeToken;
import com.ixsadex.apollo.common.blobs.BlobFilterParams;
import com.ixsadex.apollo.common.blobs.BlobHeaders;
import com.ixsadex.apollo.common.blobs.BlobMetadata;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.rest.ObjectTypesWithIds;
import com.ixsadex.apollo.rest.RequestParams;
import com.ixsadex.apollo.rest.StatusHelper;
import com.ixsadex.apollo.rest.providers.ObjectTypesWithIdsProvider;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.security.AuthorizationContextThreadLocal;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.HttpMethod;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.FailsafeException;
import net.jodah.failsafe.RetryPolicy;
import net.jodah.failsafe.SyncFailsafe;

import org.apache.commons.io.IOUtils;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.client.RequestEntityProcessing;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

@NotThreadSafe
public class ClientResourceProxy implements InvocationHandler {
  private static final Logger LOG = LoggerFactory.getLogger(ClientResourceProxy.class);

  private final Client client;
  /**
   * Headers copied into every outgoing request, except the names listed in HEADERS_TO_NOT_COPY.
   */
  private final MultivaluedMap<String, String> headersIn;
  /**
   * Caller-owned map that is cleared and refilled after every call, so it only ever holds the
   * headers of the most recent response.
   */
  private final MultivaluedMap<String, String> headersOut;
  /**
   * Base query parameters merged into every request; a null map given to the constructor becomes
   * an empty one.
   */
  private final MultivaluedMap<String, String> queryParams;
  /**
   * Receives the HTTP status of every response, including error statuses, before the body is read.
   */
  private final Consumer<Integer> statusCodeConsumer;
  /**
   * get() is called on every invoke, so a supplier that returns a new URL redirects all later
   * calls.
   */
  private final Supplier<URL> serviceUrlSupplier;
  private final AuthorizationContext authorizationContext;


  /**
   * Stored upper-cased because copyIncomingHeaders upper-cases each incoming name before the
   * lookup, which makes the exclusion case-insensitive.
   */
  private static final List<String> HEADERS_TO_NOT_COPY = Arrays.asList(
      "Transfer-Encoding".toUpperCase(),
      "Accept-Encoding".toUpperCase()
  );

  /**
   * Threshold of 65536 bytes: InputStream bodies at least this long are sent with chunked transfer
   * encoding.
   */
  public static final int CHUNK_BIGGER_THAN = 64 * 1024;

  /**
   * One retry means a retryable request runs at most twice.
   */
  public static final int DEFAULT_MAX_RETRIES = 1;
  public static final int DEFAULT_BACKOFF_DELAY_MS = 1000; //1 second
  public static final int DEFAULT_BACKOFF_MAX_DELAY_MS = 5 * 1000; //5 second

  /**
   * Retries only on the listed I/O and processing exceptions; HTTP error statuses are normal
   * responses here and are never retried.
   */
  private RetryPolicy failsafeRetryPolicy =
      new RetryPolicy()
          .retryOn(IOException.class, SocketException.class, ProcessingException.class)
          .withBackoff(DEFAULT_BACKOFF_DELAY_MS, DEFAULT_BACKOFF_MAX_DELAY_MS, TimeUnit.MILLISECONDS)
          .withJitter(0.25)
          .withMaxRetries(DEFAULT_MAX_RETRIES);

  /**
   * Stores the given collaborators; only queryParams and authorizationContext get defaults for
   * null.
   */
  ClientResourceProxy(
      Client client,
      MultivaluedMap<String, String> headersIn,
      MultivaluedMap<String, String> headersOut,
      MultivaluedMap<String, String> queryParams,
      Supplier<URL> serviceUrlSupplier,
      Consumer<Integer> statusCodeConsumer,
      @Nullable AuthorizationContext authorizationContext) {

    this.client = client;
    this.headersIn = headersIn;
    this.headersOut = headersOut;
    this.queryParams = (queryParams == null) ? new MultivaluedHashMap<String, String>() : queryParams;
    this.serviceUrlSupplier = serviceUrlSupplier;
    this.statusCodeConsumer = statusCodeConsumer;
    this.authorizationContext = (authorizationContext == null) ? AuthorizationContext.DEFAULT : authorizationContext;

  }

  /**
   * Builds and sends one HTTP request per proxy call and returns the deserialized body, or the raw
   * Response when the method declares Response.
   */
  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

    // The proxy's first interface is taken as the resource interface; its @Path, @Produces and
    // @Consumes supply class-level values.
    Class<?> proxyIfc = proxy.getClass().getInterfaces()[0];

    // Get the generic type to deserialize the response as
    Type actualMethodReturnType = getActualReturnType(method, proxyIfc);

    // @HttpMethod normally sits on annotation types such as @GET, so the loop checks each method
    // annotation's type; @GET yields "GET". If none matches, httpMethod stays null.
    String httpMethod = getHttpMethodName(method);
    if ( httpMethod == null ) {
      for (Annotation ann : method.getAnnotations()) {
        httpMethod = getHttpMethodName(ann.annotationType());
        if (httpMethod != null) {
          break;
        }
      }
    }

    MultivaluedMap<String,String> headers = new MultivaluedHashMap<>();
    // Incoming headers go in first so that header parameters and authorization headers added later
    // are applied on top of them.
    copyIncomingHeaders(headers);


    // Insertion order follows parameter order, which also fixes the order of the arguments passed
    // to isAuthorized below.
    Map<String, Object> pathParams = new LinkedHashMap<>();
    MultivaluedMap<String,String> queryParams = new MultivaluedHashMap<>();
    queryParams.putAll(this.queryParams);

    AuthorizationContext localAuthContext = null;
    Annotation[][] paramAnns = method.getParameterAnnotations();
    Object foundEntity = null;
    Type entityType = null;
    String contentTypeAsParam = null;
    // Header names are compared case-insensitively, so an incoming "accept" header also counts.
    boolean acceptHeaderWasSet = headers.keySet().stream().anyMatch(key -> key.equalsIgnoreCase(HttpHeaders.ACCEPT));
    for (int i = 0; i < paramAnns.length; i++) {
      Map<Class, Annotation> anns = new HashMap<>();
      for (Annotation ann : paramAnns[i]) {
        // Get only strictly jax-rs annotations from the parameters - avoid
        // others that might introduce additional behavior such as from Swagger
        if (ann.annotationType().getCanonicalName().startsWith("javax.ws.rs")) {
          anns.put(ann.annotationType(), ann);
        }
      }
      // args is only indexed inside the loop, so methods without parameters never touch it.
      Object value = args[i];
      // A parameter with no JAX-RS annotation is the request body; if several exist, the last one
      // wins.
      if (anns.isEmpty()) {
        entityType = method.getGenericParameterTypes()[i];
        foundEntity = value;
      } else {
        //default value?
        Annotation defaultAnn;
        // The @DefaultValue string replaces only a null argument and is used unconverted.
        if (value == null && (defaultAnn = anns.get(DefaultValue.class)) != null)
          value = ((DefaultValue)defaultAnn).value();

        // Null arguments without a default are omitted entirely rather than sent as empty values.
        if (value != null) {
          Annotation paramAnn;
          if ((paramAnn = anns.get(PathParam.class)) != null) {
            pathParams.put(((PathParam)paramAnn).value(), value);
          }
          else if ((paramAnn = anns.get(QueryParam.class)) != null) {
            // Collections expand into repeated keys, so ids=[1,2] becomes ids=1&ids=2.
            if ( value instanceof Collection ) {
              for (Object item : (Collection) value ) {
                queryParams.add(((QueryParam) paramAnn).value(), item.toString());
              }
            } else {
              queryParams.add(((QueryParam) paramAnn).value(), value.toString());
            }
          }
          else if ((paramAnn = anns.get(HeaderParam.class)) != null) {
            // An empty list adds no header at all; other lists add one value per element,
            // converted with String.valueOf.
            if ( value != null && !(value instanceof List && ((List)value).isEmpty()) ) {
              if (value instanceof List) {
                headers.addAll(((HeaderParam) paramAnn).value(), (List<String>) ((List) value).stream().map(i1 -> String.valueOf(i1)).collect(Collectors.toList()));
              } else {
                headers.add(((HeaderParam) paramAnn).value(), value.toString());
              }
              if ( ((HeaderParam) paramAnn).value().equalsIgnoreCase(HttpHeaders.ACCEPT) ) {
                acceptHeaderWasSet = true;
              }
            }

            // Remembered so that this explicit Content-Type overrides the @Consumes type when the
            // body is built.
            if ( ((HeaderParam) paramAnn).value().equalsIgnoreCase(HttpHeaders.CONTENT_TYPE) ) {
              contentTypeAsParam = value.toString();
            }

          } else if (anns.containsKey(Context.class)) {
            if (value.getClass().equals(RequestParams.class)) {
              queryParams.putAll((RequestParams)value);
            }
            else if (value instanceof UriInfo) {
              queryParams.putAll(((UriInfo)value).getQueryParameters());
            } else if (value instanceof HttpHeaders) { // No idea how to copy this into a request. Instead, we will try to collect the actual headers
              HttpHeaders inBoundHeaders = (HttpHeaders)value;
              // putAll replaces the value lists of names already present, so these headers
              // override the ones copied from headersIn.
              headers.putAll(inBoundHeaders.getRequestHeaders());
            } else if (value.getClass().equals(BlobMetadata.class)) {
              ((BlobMetadata)value).forEach((mKey, mValue) -> headers.putSingle(BlobHeaders.addPrefix(mKey), mValue));
            } else if (value.getClass().equals(BlobFilterParams.class)) {
              ((BlobFilterParams)value).forEach(queryParams::putSingle);
            } else if (value.getClass().equals(AuthorizationContext.class)) {
              // A per-call context that overrides the constructor's context for this request only.
              localAuthContext = (AuthorizationContext) value;
            } else if (value.getClass().equals(ObjectTypesWithIds.class)) {
              queryParams.putAll(ObjectTypesWithIdsProvider.convertToQueryParams((ObjectTypesWithIds)value));
            }else {
              LOG.debug("Ignoring unknown @Context param: " + value.getClass());
            }
          }
        }
      }
    }


    // toURI throws URISyntaxException if the supplied URL is not a valid URI.
    String uri = serviceUrlSupplier.get().toURI().toString();

    UriBuilder builder = UriBuilder.fromUri(uri);
    // UriBuilder.path(Class) requires the interface to carry @Path and throws
    // IllegalArgumentException otherwise.
    builder.path(proxyIfc);

    // Don't add the method-level path if not annotated
    Path methodPath = method.getAnnotation(Path.class);
    if ( methodPath != null ) {
      // path(Method) has the same @Path requirement, which is why it only runs when the method is
      // annotated.
      builder.path(method);
    }
    // For GenericProxyResource, slashes in path parameter values are left unencoded and act as
    // path separators; other interfaces encode them as %2F. A template value missing from
    // pathParams makes buildFromMap throw.
    if ( proxyIfc.equals(GenericProxyResource.class) ) {
      uri = builder.buildFromMap(pathParams, false).toString();
    }else {
      uri = builder.buildFromMap(pathParams).toString();
    }

    LOG.debug("Final URI for resource proxy request: {}", uri);

    // Fall back to default context
    if ( localAuthContext == null ) {
      localAuthContext = authorizationContext;
    }

    // Ensure we are authorized against the specified object
    Object[] pathArgs = pathParams.values().toArray(new Object[0]);
    // The check runs before any network call, so a denied request never reaches the server.
    if (!localAuthContext.isAuthorized(proxyIfc, method.getName(), pathArgs)) {
      throw new RESTError(Response.Status.UNAUTHORIZED, Errors.General, "You are not authorized to perform this request: " + httpMethod + " " + uri);
    }

    // Add the authorization headers to the request
    headers.putAll(localAuthContext.toStringHeaders());

    // Look for new tokens stored in the token context and assign to outgoing headers if needed
    AuthorizationContext tokenContext = AuthorizationContextThreadLocal.getOrDefault();
    // Newly issued tokens from the thread-local context replace any incoming values under these
    // fixed header names.
    if (tokenContext.hasNewToken()) {
      headers.putSingle("fusion-core-call", tokenContext.getNewToken());
      if (tokenContext.getNewToken2() != null ) {
        headers.putSingle("fusion-core-call-2", tokenContext.getNewToken2());
      }
    }

    // Trace identifiers from the logging MDC are forwarded as B3 headers, each only when present.
    String requestId = MDC.get("traceId");
    String spanId = MDC.get("spanId");
    String parentSpanId = MDC.get("parentSpanId");

    if (requestId != null) {
      headers.putSingle("X-B3-TraceId", requestId);
    }

    if (spanId != null) {
      headers.putSingle("X-B3-SpanId", spanId);
    }

    if(parentSpanId != null) {
      headers.putSingle("X-B3-ParentSpanId", parentSpanId);
    }

    // Annoyingly, we appear to need to build our own query params dealy here
    uri = addQueryParams(queryParams, uri);
    // Query parameters are appended by hand through addQueryParams rather than through the
    // WebTarget.
    LOG.debug("Final URI with query params for resource proxy request: {}", uri);

    // Do the actual request here
    WebTarget target = client.target(uri);
    Invocation.Builder requestBuilder = target.request();
    // Each value is added separately, so a multi-valued header is sent as repeated header lines.
    for (String name : headers.keySet()) {
      for (Object value : headers.get(name)) {
        LOG.debug("++++> Req: " + name + ": " + value);
        requestBuilder = requestBuilder.header(name, value);
      }
    }

    // When no Accept header was given, every type from the method's @Produces is used, or else the
    // interface's @Produces.
    if ( !acceptHeaderWasSet ) {
      // Set the Accept header on the request if the resource itself is annotated as producing something
      // If it wasn't explicitly set using an @HeaderParam...

      Produces produces = method.getAnnotation(Produces.class);
      if ( produces == null ) {
        produces = proxyIfc.getAnnotation(Produces.class);
      }
      if ( produces != null && produces.value().length > 0 ) {
        requestBuilder = requestBuilder.accept(produces.value());
      }
    }

    Optional<Entity> entity;
    // A null body argument sends no entity at all.
    if ( foundEntity != null ) {
      // There was some content entity provided to the call

      Consumes consumes = method.getAnnotation(Consumes.class);
      if ( consumes == null ) {
        consumes = proxyIfc.getAnnotation(Consumes.class);
      }

      // Precedence is Content-Type header parameter, then the first @Consumes value, then any
      // Content-Type already in the header map. For example,
      // @Consumes({"application/json","text/plain"}) gives application/json.
      String contentType = null;
      if ( consumes != null && consumes.value().length > 0 ) {
        contentType = consumes.value()[0];
      }

      // If an explicity Content-Type header param was provided, try using that
      if ( contentTypeAsParam != null ) {
        contentType = contentTypeAsParam;
      }

      // Try to find Content-Type header if not yet found
      if ( contentType == null ) {
        for (String name : headers.keySet()) {
          if (name.equalsIgnoreCase(HttpHeaders.CONTENT_TYPE)) {
            contentType = headers.getFirst(name);
            break;
          }
        }
      }

      // Unsure how to determine what this might be otherwise
      if ( contentType == null ) {
        // Fails before sending, since the client cannot choose a message body writer without a
        // media type.
        throw new IllegalStateException("Could not determine content type of entity, cannot construct request");
      }

      // GenericEntity keeps type arguments such as List<Foo>, so the writer can serialize by
      // element type instead of a raw List.
      if ( entityType instanceof ParameterizedType ) {
        // Some generic type like List<SomeClass>
        entity = Optional.of(Entity.entity(new GenericEntity(foundEntity, entityType), contentType));
      }else {
        // Simple Object type
        entity = Optional.of(Entity.entity(foundEntity, contentType));
      }
    } else {
      entity = Optional.absent();
    }

    GenericType responseGenericType = new GenericType(actualMethodReturnType);


    if ( entity.isPresent() ) {
      LOG.debug("++++> Entity: variant=" + entity.get().getVariant() + ", annotations=" + entity.get().getAnnotations());
    }

    // If the entity is an InputStream, look if it needs to be sent as chunked encoding
    if (entity.isPresent() && entity.get().getEntity() instanceof InputStream) {
      InputStream stream = (InputStream) entity.get().getEntity();
      InputStream bufferedStream;
      // reset() below needs mark support, so streams lacking it are wrapped in a
      // BufferedInputStream.
      if (stream.markSupported()) {
        bufferedStream = stream;
      } else {
        bufferedStream = new BufferedInputStream(stream);
      }
      // The mark limit equals the skip length, so reset stays valid after reading the full 64 KiB.
      bufferedStream.mark(CHUNK_BIGGER_THAN);

      long skipped = IOUtils.skip(bufferedStream, CHUNK_BIGGER_THAN);
      // A 100 KB stream skips all 65536 bytes and is chunked, with Content-Length removed (a null
      // value removes the header). A 10 KB stream skips only 10240 bytes and is sent normally.
      if (skipped == CHUNK_BIGGER_THAN) {
        //Stream is at least CHUNK_BIGGER_THAN bytes long
        requestBuilder = requestBuilder
          .property(ClientProperties.REQUEST_ENTITY_PROCESSING,
              RequestEntityProcessing.CHUNKED);
        requestBuilder = requestBuilder.header("Content-Length", null);
      }
      // Rewinds so the whole stream is sent, including the bytes just skipped.
      bufferedStream.reset();
      // The entity is rebuilt around the possibly wrapped stream, keeping only its media type.
      entity = Optional.of(Entity.entity(bufferedStream, entity.get().getMediaType()));
    }

    Response resp = getResponseWithRetry(httpMethod, requestBuilder, entity);

    LOG.debug("<++++ Rsp: Headers: " + resp.getHeaders());
    // Reported before deserialization, so the consumer sees the status even when
    // getDeserializedEntity throws.
    this.statusCodeConsumer.accept(resp.getStatus());
    headersOut.clear();
    headersOut.putAll(resp.getStringHeaders());
    Object resultingEntity = getDeserializedEntity(responseGenericType, resp);

    // Since we bypass custom jax-rs return mapping handlers, more complicated return types still need to be picked up and
    // mapped to the correct type.
    if ((resultingEntity instanceof RESTError) || !(responseGenericType.getRawType().equals(Response.class))) {
      return resultingEntity;
    } else {
      return resp;
    }

  }

  /**
   * Names are upper-cased before the lookup, so "transfer-encoding" is skipped just like
   * "Transfer-Encoding".
   */
  private void copyIncomingHeaders(MultivaluedMap<String, String> headers) {
    for(Map.Entry<String, List<String>> e : this.headersIn.entrySet()) {
      if(!HEADERS_TO_NOT_COPY.contains(e.getKey().toUpperCase())) {
        headers.put(e.getKey(), e.getValue());
      }
    }
  }

  /**
   * Customizes failsafe policy with standard logging for requests.
   */
  protected SyncFailsafe<?> configure(SyncFailsafe<?> failsafe) {
    // Logs every failed attempt, the point at which retries run out, and each retry with the
    // upcoming attempt number: a first failure logs attempt 1, then "attempt #2".
    return failsafe.onFailedAttempt((result, failure, context) -> {
      LOG.info("Failed attempt number " + context.getExecutions(), failure);
    })
        .onRetriesExceeded((throwable) -> {
          LOG.info("Exceeded max retry number " + DEFAULT_MAX_RETRIES + " after failure", throwable);
        })
        .onRetry((result, failure, context) -> {
          LOG.info("Retrying after failure " + failure.getMessage() + ", attempt #" + (context.getExecutions() + 1));
        });
  }


  /**
   * POST, PATCH and InputStream bodies are sent exactly once, because a stream cannot be replayed;
   * other verbs go through the retry policy, reusing the same request builder.
   */
  @VisibleForTesting
  Response getResponseWithRetry(String httpMethod, Invocation.Builder requestBuilder, Optional<Entity> entity) {
    Response resp;
    // Do not retry POST/PATCH operations and operations that have InputStreams as entities as we cannot replicate them
    if (("POST".equalsIgnoreCase(httpMethod)) ||
        ("PATCH".equalsIgnoreCase(httpMethod)) ||
        (entity.isPresent() && (entity.get().getEntity() instanceof InputStream))) {
      resp = getResponse(httpMethod, requestBuilder, entity);
    } else {
      try {
        resp = configure(
            Failsafe.with(failsafeRetryPolicy))
            .get((ctx) -> {
              try {
                LOG.debug("FusionTarget attempt #" + ctx.getExecutions());
                return getResponse(httpMethod, requestBuilder, entity);
              } catch (Throwable attemptFailure) {
                LOG.debug("Encountered exception on attempt #" + ctx.getExecutions(), attemptFailure);
                throw attemptFailure;
              }
            });
      } catch (FailsafeException e) {
        // Failsafe wraps the final failure; it is unwrapped so callers see the original exception
        // type.
        Throwable cause = e.getCause();
        Throwables.propagate(cause);
        // Never reached, because Throwables.propagate always throws.
        throw new IllegalStateException("Should not get here");
      }
    }

    return resp;
  }

  @VisibleForTesting
  protected Response getResponse(String httpMethod, Invocation.Builder requestBuilder, Optional<Entity> entity) {
    final Response resp;
    if (entity.isPresent()) {
      resp = requestBuilder.method(httpMethod, entity.get());
    } else {
      resp = requestBuilder.method(httpMethod);
    }
    return resp;
  }

  /**
   * Keys and values are form-encoded as UTF-8 and joined in map order, so {q:["a b"],
   * id:["1","2"]} appends "?q=a+b&id=1&id=2". An empty map leaves the URI unchanged.
   */
  public static String addQueryParams(MultivaluedMap<String, String> queryParams, String uri) throws UnsupportedEncodingException {
    StringBuilder queryString = new StringBuilder();

    for (Map.Entry<String, List<String>> param : queryParams.entrySet()) {
      for (String value : param.getValue()) {
        if (queryString.length() > 0) {
          queryString.append("&");
        }
        queryString.append(URLEncoder.encode(param.getKey(), "UTF-8"))
            .append("=")
            .append(URLEncoder.encode(value, "UTF-8"));
      }
    }

    if (queryString.length() > 0) {
      uri += "?" + queryString.toString();
    }
    return uri;
  }

  /**
   * Returns the body as the requested type, returns the open Response itself for Response types,
   * returns null for empty successful replies, and throws RESTError for error statuses.
   */
  public static Object getDeserializedEntity(GenericType responseGenericType, Response resp) throws RESTError, IOException {
    try {
      int statusCode = resp.getStatus();
      Response.StatusType status = StatusHelper.fromStatusCode(statusCode);
      Response.Status.Family family = StatusHelper.getFamily(statusCode);

      // No entity or a 204 status leads to the null or error branch below, without reading
      // anything.
      if (resp.hasEntity() && status != Response.Status.NO_CONTENT) {

        // IMPORTANT: If the result is streaming directly from the response object, it's absolutely imperative there
        // is no buffering or any code that might trigger buffering. Otherwise, it's possible to trigger buffering
        // where an entire response is loaded into memory for a huge data set.

        if (!responseGenericType.getRawType().equals(Response.class)) {
          // Buffering reads the body into memory so it stays readable after the close in the
          // finally block.
          resp.bufferEntity();
        }
        if (family.equals(Response.Status.Family.SUCCESSFUL)) {

          if (responseGenericType.getRawType().equals(Response.class)) {
            return resp;
          } else {
            return resp.readEntity(responseGenericType);
          }

        } else {

          // Buffered so the body can be read twice: first as RESTError, then as a String if that
          // fails.
          if (responseGenericType.getRawType().equals(Response.class)) {
            // If this is an error result, buffer it for logging purposes later
            resp.bufferEntity();
          }

          try {
            RESTError error = resp.readEntity(RESTError.class);
            // Thrown inside the try so the RESTError catch below rethrows it unchanged instead of
            // letting the generic catch wrap it.
            throw error;
          } catch (RESTError error) {
            throw error;
          } catch (Exception e) {
            String responseAsString = resp.readEntity(String.class);
            // The raw body text is kept in the message to show what could not be parsed.
            throw new RESTError(status, Errors.JsonMapping, "Could not deserialize error entity into RESTError: " + responseAsString, e);
          }

        }
      } else {
        if (!status.getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
          // A non-success status without a body still becomes an error instead of a null result.
          throw new RESTError(status, Errors.Unknown, "Got a non-successful status code, but no error: " + resp.toString());
        }
        return null;
      }
    } finally {
      // Response return types are left open so the caller can stream the body, and closing them
      // becomes the caller's job.
      if (!responseGenericType.getRawType().equals(Response.class)) {
        resp.close();
      }
    }
  }

  private static String getHttpMethodName(AnnotatedElement element) {
    HttpMethod annotation = element.getAnnotation(HttpMethod.class);
    return annotation == null ? null : annotation.value();
  }


  public Supplier<URL> getServiceUrlSupplier() {
    return serviceUrlSupplier;
  }

  /**
   * Yields the service URL of proxies backed by this handler and "(unknown)" for any other object;
   * supplier failures are rethrown unchecked.
   */
  public static String getUrlFromProxyInstance(Object service) {
    if ( Proxy.isProxyClass(service.getClass()) ) {
      InvocationHandler invocationHandler = Proxy.getInvocationHandler(service);
      if (invocationHandler instanceof ClientResourceProxy) {
        try {
          return ((ClientResourceProxy) invocationHandler).getServiceUrlSupplier().get().toString();
        } catch (Exception e) {
          throw Throwables.propagate(e);
        }
      }
    }
    return "(unknown)";
  }

  /**
   * Resolves the return type against the proxy interface, so with FooRepo extends Repo<Foo> a
   * method declared as T get() resolves to Foo.
   */
  public static Type getActualReturnType(final Method method, final Class<?> clazz) {
    Type actualMethodReturnType;
    if (method.getGenericReturnType() == void.class) {
      actualMethodReturnType = void.class;
    } else {
      Type resolvedType = TypeToken.of(clazz).resolveType(method.getGenericReturnType()).getType();
      Preconditions.checkNotNull(resolvedType, "Should not get a null type here");
      actualMethodReturnType = resolvedType;
    }
    return actualMethodReturnType;
  }
}
