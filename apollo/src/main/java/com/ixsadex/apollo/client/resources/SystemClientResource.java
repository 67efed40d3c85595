/*
 * Declares the HTTP contract for the system service, which covers diagnostics: a thread dump, a
 * buffer flush, a garbage-collection trigger, log injection, metric queries, liveness pings for
 * the service and for ZooKeeper, and URN resolution. The service name and the path both come from
 * the NAME constant, so the two annotations stay in step. The nested ThreadDump class is the
 * payload type for the thread endpoint and wraps the ThreadInfo array it is given.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.MetricResponse;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.lang.management.ThreadInfo;
import java.util.Collection;
import java.util.Map;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Both annotations read the constants declared below. Because those are compile-time constants,
 * they may appear inside annotations, and renaming NAME moves the path with it.
 */
@ServiceName(SystemClientResource.NAME)
@Path(SystemClientResource.PATH)
public interface SystemClientResource extends AbstractClientResource {
  /* Constants */
  String NAME = "system";
  String PATH = '/' + NAME;

  /* Access to internal system details */
  @GET
  @Path("threads")
  @Produces({MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN})
  @ApiOperation("Show all active system threads")
  ThreadDump threadDump();

  @PUT
  @Path("buffers")
  @ApiOperation("Flush the currently-active buffers")
  void flushBuffers();

  @POST
  @Path("gc")
  @ApiOperation("Run JVM garbage collection")
  void gc();

  /**
   * hidden = true keeps this operation out of the generated API documentation. A missing logLevel
   * becomes "INFO", while a missing message stays null.
   */
  @PUT
  @Path("log")
  @ApiOperation(value = "For internal use only", hidden = true)
  void log(@ApiParam("The log level: DEBUG, WARN, INFO, or ERROR") @QueryParam("logLevel") @DefaultValue("INFO") String level,
           @ApiParam("An arbitrary message to be logged in Fusion") @QueryParam("message") String message) throws RESTError;

  /* Access to system metrics */
  @GET
  @Path("metricNames")
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(value = "Show available metric names", notes = "For use with the 'metric' endpoint")
  Map<String, Collection<String>> getMetricNames(@ApiParam("A regular expression to find all configuration items that contain matching strings") @QueryParam("pattern") String pattern,
                                                 @ApiParam("Match all configuration items that start with the specified string") @QueryParam("prefix") String prefix);

  /**
   * The metric name comes from the path segment, and the Boolean flags are null rather than false
   * when omitted.
   */
  @GET
  @Path("metric/{name}")
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation("Show data about a specific metric")
  MetricResponse getSingleMetric(@ApiParam("The name of the metric to display") @PathParam("name") String name,
                                 @ApiParam("True to format the data for easier reading") @QueryParam("pretty") Boolean pretty,
                                 @ApiParam("The time unit ('seconds', 'minutes', and so on) to display rates") @QueryParam("rateUnit") String rateUnit,
                                 @ApiParam("The time unit ('seconds', 'minutes', and so on) to display durations") @QueryParam("durationUnit") String durationUnit,
                                 @ApiParam("True to display the data values used in calculations") @QueryParam("showSamples") Boolean showSamples);

  /**
   * pattern and prefix narrow the result the same way they do for getMetricNames; the other
   * parameters match getSingleMetric.
   */
  @GET
  @Path("metrics")
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation("Show data about all system metrics")
  MetricResponse getMetrics(@ApiParam("True to format the data for easier reading") @QueryParam("pretty") Boolean pretty,
                            @ApiParam("The time unit ('seconds', 'minutes', and so on) to display rates") @QueryParam("rateUnit") String rateUnit,
                            @ApiParam("The time unit ('seconds', 'minutes', and so on) to display durations") @QueryParam("durationUnit") String durationUnit,
                            @ApiParam("True to display the data values used in calculations") @QueryParam("showSamples") Boolean showSamples,
                            @ApiParam("A regular expression to find all configuration items that contain matching strings") @QueryParam("pattern") String pattern,
                            @ApiParam("Match all configuration items that start with the specified string") @QueryParam("prefix") String prefix);

  @GET
  @Path("ping")
  @Produces({MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN})
  @ApiOperation(value = "Query the system to see whether it is up", notes = "If the system is up, it returns 'pong'")
  String ping();

  /**
   * timeout is a primitive int with a default of 30, so an absent parameter gives 30 seconds
   * rather than null.
   */
  @GET
  @Path("ping/zk")
  @Produces({MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN})
  @ApiOperation(value = "Query ZooKeeper to see whether it is up", notes = "If ZooKeeper is up, it returns 'pong'")
  String pingZK(@QueryParam("timeout") @ApiParam("A timeout value, in seconds") @DefaultValue("30") int timeout)
      throws RESTError;

  /**
   * The result is a raw Response, so the implementation chooses the status, headers and body.
   */
  @GET
  @Path("resolve")
  @ApiOperation("Resolve a Uniform Resource Name (URN)")
  Response resolveUrn(@ApiParam("The URN to resolve") @QueryParam("urn") String urn) throws RESTError;

  /**
   * The constructor stores the array it receives, and getThreads returns that same field, so the
   * caller and the dump share one array.
   */
  class ThreadDump {
    final ThreadInfo[] threads;

    public ThreadDump(final ThreadInfo[] threads) {
      this.threads = threads;
    }

    public ThreadInfo[] getThreads() {
      return threads;
    }
  }
}
