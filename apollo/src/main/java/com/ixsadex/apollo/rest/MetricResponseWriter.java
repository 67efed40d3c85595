/*
 * Writes a MetricResponse as JSON using an ObjectMapper configured with a MetricsModule for the
 * response's rate unit, duration unit and sample flag. Mappers are cached per module in a static
 * Guava LoadingCache shared by all instances, so requests with the same settings reuse one mapper.
 * Either the whole metric registry or the metrics list is serialized, optionally pretty printed.
 */
package com.ixsadex.apollo.rest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.ixsadex.apollo.common.jackson.MetricsModule;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.models.MetricResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

@Provider
@Produces(MediaType.APPLICATION_JSON)
public class MetricResponseWriter implements MessageBodyWriter<MetricResponse> {

  /**
   * Keyed by MetricsModule and capped at 100 mappers, beyond which Guava evicts entries by size. A
   * miss builds a fresh mapper through the loader below.
   */
  protected final static LoadingCache<MetricsModule,ObjectMapper> objectMappers =
      CacheBuilder.newBuilder().initialCapacity(1).maximumSize(100).build(new CacheLoader<MetricsModule, ObjectMapper>() {
        @Override
        public ObjectMapper load(MetricsModule metricsModule) throws Exception {
          // Each cached mapper starts from the shared factory configuration and adds only its own
          // metrics module.
          ObjectMapper om = ObjectMapperFactory.create();
          om.registerModule(metricsModule);
          return om;
        }
      });

  @Override
  public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    return MetricResponse.class.isAssignableFrom(type);
  }

  @Override
  public long getSize(MetricResponse metricResponse, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    // Returning -1 tells JAX-RS the length is unknown, so no Content-Length is computed in
    // advance.
    return -1;
  }

  @Override
  public void writeTo(MetricResponse metricResponse, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException, WebApplicationException {
    // turn off response caching for metrics
    httpHeaders.add(HttpHeaders.CACHE_CONTROL, "must-revalidate");
    // Adding three separate Cache-Control values stops clients and proxies from storing or reusing
    // metric snapshots.
    httpHeaders.add(HttpHeaders.CACHE_CONTROL, "no-cache");
    httpHeaders.add(HttpHeaders.CACHE_CONTROL, "no-store");

    // A new module is built for every request and used as the cache key. A lookup finds an earlier
    // mapper only if MetricsModule's equals and hashCode treat equal settings as equal.
    ObjectMapper mapper = getObjectMapper(new MetricsModule(metricResponse.getRateUnit(),
        metricResponse.getDurationUnit(),
        metricResponse.isShowSamples()));

    ObjectWriter writer = getWriter(mapper,metricResponse.isPretty());

    // When a registry is present it takes precedence, and the metrics list is ignored.
    if (metricResponse.getMetricRegistry() != null) {
      writer.writeValue(entityStream, metricResponse.getMetricRegistry());
    } else {
      writer.writeValue(entityStream, metricResponse.getMetricsList());
    }
  }

  private ObjectMapper getObjectMapper(MetricsModule metricsModule) {
    // getUnchecked rethrows any failure from the loader as an unchecked exception.
    return objectMappers.getUnchecked(metricsModule);
  }

  private ObjectWriter getWriter(ObjectMapper om, boolean prettyPrint) {
    if (prettyPrint) {
      return om.writerWithDefaultPrettyPrinter();
    } else {
      return om.writer();
    }
  }
}
