/*
 * Exposes operational endpoints under /system: thread dumps, buffer flushing, a forced GC, listing
 * and reading metrics, plain and ZooKeeper pings, health status codes, versions, URN resolution
 * and writing a log line. The metric endpoints narrow the shared MetricRegistry by wrapping it in
 * a filtering view built from RegexMetricFilter and AndFilter. Health answers come from
 * createServiceStatus, which combines GuiceInitStatusHolder, fed by InitializationFailedEvent
 * posts on an event bus, with the DependencyManager's startup check. Configured fields set
 * defaults for metric units and sample display, and request query parameters override them per
 * call.
 */
package com.ixsadex.apollo.resources;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Singleton;
import com.ixsadex.apollo.client.resources.SystemClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.MetricResponse;
import com.ixsadex.apollo.common.util.TimeUnitUtils;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.rest.ServiceStatus;
import com.ixsadex.apollo.rest.Stateful;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.startup.DependencyManager;
import com.ixsadex.apollo.startup.events.InitializationFailedEvent;
import com.netflix.governator.annotations.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.inject.Inject;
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
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/system")
@ServiceName("system")
public class SystemResource extends AbstractResource implements SystemClientResource {
    private static final Logger LOG = LoggerFactory.getLogger(SystemResource.class);

    private final MetricRegistry metricRegistry;
    private final SearchClusterComponent searchClusterComponent;
    private final ServiceInstanceFactory serviceInstanceFactory;
    private final ConfigurationComponent config;
    private final HistoryStore history;
    private final CuratorComponent curatorComponent;
    private final GuiceInitStatusHolder statusHolder;

    /**
     * Default rate unit text, resolved through TimeUnitUtils.getTimeUnit with TimeUnit.SECONDS as
     * its own default whenever a request gives no rateUnit.
     */
    @Configuration(
            value = "metrics.rate-unit",
            documentation = "the {@link TimeUnit} to which rates should be converted"
    )
    String rateUnitString = "seconds";

    @Configuration(
            value = "metrics.duration-unit",
            documentation = "the {@link TimeUnit} to which durations should be converted"
    )
    String durationUnitString = "seconds";

    /**
     * Default for showSamples, used only when the request leaves that parameter out.
     */
    @Configuration(
            "metrics.show-samples"
    )
    boolean showSamples = false;

    /**
     * JVM-wide thread management bean, fetched once per instance and reused by threadDump.
     */
    final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();

    private final DependencyManager dependencyManager;

    @Inject
    public SystemResource(MetricRegistry metricRegistry, SearchClusterComponent searchClusterComponent, DependencyManager dependencyManager,
                          ServiceInstanceFactory serviceInstanceFactory, ConfigurationComponent config, HistoryStore history,
                          CuratorComponent curatorComponent, GuiceInitStatusHolder statusHolder) {

        super(serviceInstanceFactory);
        this.metricRegistry = metricRegistry;

        this.searchClusterComponent = searchClusterComponent;

        this.dependencyManager = dependencyManager;
        this.serviceInstanceFactory = serviceInstanceFactory;
        this.config = config;
        this.history = history;
        this.curatorComponent = curatorComponent;
        this.statusHolder = statusHolder;
    }

    @GET
    @Path("threads")
    @Produces({ MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN })
    @Override
    public ThreadDump threadDump() {
        return new ThreadDump(threadMXBean.dumpAllThreads(true, true));
    }


    @PUT
    @Path("buffers")
    @Stateful(collectAll=true)
    @Override
    public void flushBuffers () {
        //Flush search buffers
        this.searchClusterComponent.flushBuffers();
        //Flush history buffers
        this.history.flushBuffers();
    }

    @POST
    @Path("gc")
    @Override
    public void gc() {
        LOG.info("Running a full GC");
        // System.gc() is only a request, and the JVM may ignore it, for example when explicit GC
        // is disabled.
        System.gc();
    }

    @GET
    @Path("metricNames")
    @Produces(MediaType.APPLICATION_JSON)
    @Override
    public Map<String,Collection<String>> getMetricNames(@QueryParam("pattern") String pattern, @QueryParam("prefix") String prefix) {
        MetricRegistry reg = metricRegistry;
        if (pattern != null && ! pattern.isEmpty())
            reg = filterRegistry(reg, pattern);
        if (prefix != null && ! prefix.isEmpty())
            reg = filterRegistry(reg, Pattern.quote(prefix) + ".*");

        // LinkedHashMap keeps the five categories in a fixed order from gauges to timers in the
        // JSON; each key set comes from a SortedMap, so names within a category are sorted.
        Map<String, Collection<String>> map = new LinkedHashMap<>();
        map.put("gauges",reg.getGauges().keySet());
        map.put("counters",reg.getCounters().keySet());
        map.put("histograms",reg.getHistograms().keySet());
        map.put("meters",reg.getMeters().keySet());
        map.put("timers",reg.getTimers().keySet());

        return map;
    }

    @GET
    @Path("metric/{name}")
    @Produces(MediaType.APPLICATION_JSON)
    @Override
    public MetricResponse getSingleMetric(@PathParam("name") String name,
                                          @QueryParam("pretty") Boolean pretty,
                                          @QueryParam("rateUnit") String rateUnitString,
                                          @QueryParam("durationUnit") String durationUnitString,
                                          @QueryParam("showSamples") Boolean showSamples) {

        // Anchors and quotes the name so only an exact name matches: "jvm.gc" matches itself but
        // not "jvmXgc" or "jvm.gc.count"; no prefix filter is applied.
        return getMetrics(pretty,rateUnitString,durationUnitString,showSamples,"^"+Pattern.quote(name)+"$",null);

    }

    @GET
    @Path("metrics")
    @Produces(MediaType.APPLICATION_JSON)
    @Override
    public MetricResponse getMetrics(@QueryParam("pretty") Boolean pretty,
                                     @QueryParam("rateUnit") String rateUnitString,
                                     @QueryParam("durationUnit") String durationUnitString,
                                     @QueryParam("showSamples") Boolean showSamples,
                                     @QueryParam("pattern") String pattern,
                                     @QueryParam("prefix") String prefix) {
        // Each request parameter that is null falls back to the configured field, so a bare GET
        // uses configuration defaults throughout.
        boolean ss = isShowSamples(showSamples);
        TimeUnit ru = getRateUnit(rateUnitString);
        TimeUnit du = getDurationUnit(durationUnitString);

        MetricRegistry reg = metricRegistry;
        if (pattern != null && ! pattern.isEmpty())
            reg = filterRegistry(reg, pattern);
        if (prefix != null && ! prefix.isEmpty())
            reg = filterRegistry(reg, Pattern.quote(prefix) + ".*");

        return new MetricResponse(reg, null, pretty, ru,du,ss);
    }

    private TimeUnit getDurationUnit(String durationUnitString) {
        // Two-level fallback: the inner call resolves the configured durationUnitString with
        // SECONDS as its default, and that result becomes the default for the request's value.
        return TimeUnitUtils.getTimeUnit(durationUnitString, TimeUnitUtils.getTimeUnit(this.durationUnitString, TimeUnit.SECONDS));
    }

    private TimeUnit getRateUnit(String rateUnitString) {
        return TimeUnitUtils.getTimeUnit(rateUnitString, TimeUnitUtils.getTimeUnit(this.rateUnitString, TimeUnit.SECONDS));
    }

    private boolean isShowSamples(Boolean showSamples) {
        // A null Boolean means the parameter was absent; an explicit false from the request still
        // overrides a configured true.
        boolean ss;
        if (showSamples == null)
            ss = this.showSamples;
        else ss = showSamples;
        return ss;
    }

    /**
     * Returns an anonymous MetricRegistry subclass that holds no metrics itself and forwards only
     * the ten lookup methods below to the given registry with the regex applied; other inherited
     * methods, such as register or getMetrics, act on the empty subclass.
     */
    private MetricRegistry filterRegistry(MetricRegistry metricRegistry, String pattern) {
        RegexMetricFilter regexFilter = new RegexMetricFilter(pattern);

        // wrap the registry so that every lookup also applies the regex filter
        return new MetricRegistry() {
            // Wrappers stack: for a wrapper of a wrapper, the outer getGauges() calls the inner
            // getGauges(outerRegex), which passes AndFilter(outerRegex, innerRegex) to the real
            // registry.
            public SortedMap<String, Gauge> getGauges() { return metricRegistry.getGauges(regexFilter); }
            public SortedMap<String, Counter> getCounters() { return metricRegistry.getCounters(regexFilter); }
            public SortedMap<String, Histogram> getHistograms() { return metricRegistry.getHistograms(regexFilter); }
            public SortedMap<String, Meter> getMeters() { return metricRegistry.getMeters(regexFilter); }
            public SortedMap<String, Timer> getTimers() { return metricRegistry.getTimers(regexFilter); }

            // A caller's own filter is combined with the regex, so a metric is returned only if it
            // passes both.
            public SortedMap<String, Gauge> getGauges(MetricFilter filter) { return metricRegistry.getGauges(new AndFilter(filter,regexFilter)); }
            public SortedMap<String, Counter> getCounters(MetricFilter filter) { return metricRegistry.getCounters(new AndFilter(filter,regexFilter)); }
            public SortedMap<String, Histogram> getHistograms(MetricFilter filter) { return metricRegistry.getHistograms(new AndFilter(filter,regexFilter)); }
            public SortedMap<String, Meter> getMeters(MetricFilter filter) { return metricRegistry.getMeters(new AndFilter(filter, regexFilter)); }
            public SortedMap<String, Timer> getTimers(MetricFilter filter) { return metricRegistry.getTimers(new AndFilter(filter, regexFilter)); }
        };
    }
    
    @GET
    @Path("ping")
    @Produces({ MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN })
    @Override
    public String ping () {
        return "pong";
    }

    @GET
    @Path("ping/zk")
    @Produces({ MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN })
    @Override
    public String pingZK (@QueryParam("timeout") @DefaultValue("30") int timeout) throws RESTError {
        boolean connected;
        try {
            connected = curatorComponent.get().blockUntilConnected(timeout, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
        }
        if (!connected)
            throw new RESTError(Response.Status.SERVICE_UNAVAILABLE,Errors.ZKUnavailable);
        return "pong";
    }

    /**
     * Returns 200 with status "UP" when this service is healthy,
     * 404 while components are still starting and a serverError on failure.
     */
    @SuppressWarnings("squid:S2192")
    @GET
    @Path("status_code")
    public Response getStatusCode() {
        ServiceStatus status = createServiceStatus();
        // Any status other than error or starting, including ok, falls through to 200 with the
        // body {"status":"UP"}.
        if (ServiceStatus.Status.error.equals(status.getStatus())) {
            return Response.serverError().build();
        } else if (ServiceStatus.Status.starting.equals(status.getStatus())) {
            return Response.status(Response.Status.NOT_FOUND).build();
        } else {
            return Response.ok(Collections.singletonMap("status", "UP")).build();
        }
    }

    /**
     * Responds with 204 unless startup failed, in which case a serverError is returned.
     */
    @GET
    @Path("live_code")
    public Response live() {
        // Only the startup-failure flag is checked, so this answers 204 while dependencies are
        // still starting, whereas status_code answers 404 then.
        if (statusHolder.startupFailed) {
            return Response.serverError().build();
        }
        return Response.noContent().build();
    }

    @Override
    protected ServiceStatus createServiceStatus() {
        try {
            if (statusHolder.startupFailed) {
                ServiceStatus status = new ServiceStatus(ServiceStatus.Status.error, serviceInstanceFactory.getUri(SystemResource.class), null);
                // Used only when failedComponents is empty; otherwise names are joined in set
                // order, e.g. {A, B} gives "A, B failed to start".
                String failureReason = "check server logs";
                if (!statusHolder.failedComponents.isEmpty()) {
                    failureReason = StringUtils.join(statusHolder.failedComponents, ", ") + " failed to start";
                }
                status.addAdditionalProperty("reason", failureReason);
                status.addMessage(failureReason);
                return status;
            }

            if (dependencyManager.dependenciesSatisfiedOnStartup()) {
                return new ServiceStatus(ServiceStatus.Status.ok, serviceInstanceFactory.getUri(SystemResource.class), null);
            } else {
                int notStarted = dependencyManager.getUnsatisfiedDependencyMap().size();
                ServiceStatus status = new ServiceStatus(ServiceStatus.Status.starting, serviceInstanceFactory.getUri(SystemResource.class), null);
                // Chooses the plural by count: 1 gives "1 component still waiting to start", 3
                // gives "3 components still waiting to start".
                String msg = notStarted+" component" + ( (notStarted > 1)? "s" : "" )+ " still waiting to start";
                status.addAdditionalProperty("reason", msg);
                status.addMessage(msg);
                return status;
            }
        } catch (Exception e) {
            return new ServiceStatus(ServiceStatus.Status.error, "unknown", Collections.singletonList(new ServiceStatus.StatusMessage("error getting local URI: " + e.getMessage())));
        }
    }

    @GET
    @Path("version")
    @io.swagger.annotations.ApiOperation(value = "Get system component versions (deprecated)")
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String,String> version() {
        return config.getComponentVersions();
    }

    /**
     * Looks for apollo.build on the system class loader's classpath first, then as a file in the
     * directory named by apollo.home; the first one found is loaded as Java properties and
     * returned whole. When neither is found, or reading throws an IOException, the result is
     * {build: unknown}.
     */
    public Map buildVersions () {
        try {
            String filename = "apollo.build";
            InputStream stream = ClassLoader.getSystemClassLoader().getResourceAsStream(filename);
            if (stream == null && config.getString("apollo.home",null) != null) {
                File f = new File(config.getString("apollo.home",null),"apollo.build");
                if (f.exists() && f.canRead()) {
                    stream = new FileInputStream(f);
                }
            }
            if (stream != null) {
                Properties versionProperties = new Properties();
                // Try-with-resources closes whichever stream was opened, whether load succeeds or
                // throws.
                try (InputStream in = stream) {
                    versionProperties.load(in);
                }
                return versionProperties;
            }
        } catch (IOException e) {
            return Collections.singletonMap("build","unknown");
        }
        return Collections.singletonMap("build","unknown");
    }

    @GET
    @Path("teapot")
    @io.swagger.annotations.ApiOperation (value = "I'm a little teapot...")
    @Produces(MediaType.APPLICATION_JSON)
    public Response teapot () {
        // Status 418 is set by its raw number, and the entity is a ready-made JSON string that is
        // passed through as is.
        return Response.status(418).type("application/json").entity("[\"short\", \"stout\"]").build();
    }

    /**
     * The pattern is compiled once per filterRegistry call; an invalid regex from a query
     * parameter throws PatternSyntaxException at construction.
     */
    private static class RegexMetricFilter implements MetricFilter {
        final Pattern pattern;

        public RegexMetricFilter(String regex) { pattern = Pattern.compile(regex); }

        public boolean matches(String name, Metric metric) {
            // matches() requires the whole name to match rather than a substring: "gc" misses
            // "jvm.gc.count", while ".*gc.*" finds it.
            return pattern.matcher(name).matches();
        }
    }

    private class AndFilter implements MetricFilter {
        MetricFilter[] filters;
        public AndFilter (MetricFilter ... filter) {
            this.filters = filter;
        }

        /**
         * Short-circuits at the first filter that rejects; with no filters at all, every metric
         * passes.
         */
        public boolean matches(String name, Metric metric) {
            for (MetricFilter filter : filters)
                if (!filter.matches(name,metric))
                    return false;

            return true;
        }
    }

    @PUT
    @Path("log")
    @Override
    public void log(@QueryParam("logLevel") @DefaultValue("INFO") String logLevel,
                         @QueryParam("message") String message) throws RESTError {
        // WARN is compared case-insensitively; every other value, including unknown levels, logs
        // at INFO.
        if ("WARN".equalsIgnoreCase(logLevel)) {
            LOG.warn(message);
        } else {
            LOG.info(message);
        }
    }

    @Override
    @GET
    @Path("resolve")
    public Response resolveUrn(@QueryParam("urn") String urn) throws RESTError {
        if (StringUtils.isEmpty(urn)) {
            return Response.status(Response.Status.BAD_REQUEST).entity("Missing 'urn' query parameter").build();
        }

        FusionResource resource;
        try {
            resource = FusionResource.fromString(urn);
        } catch (IllegalArgumentException e) {
            throw new RESTError(Response.Status.BAD_REQUEST, Errors.General, "Invalid URN: "+urn+" (" + e.getMessage() + ")");
        }

        if (resource.getURI().isPresent()) {
            String resourcePath = resource.getURI().get().getPath();
            // Prefixes "../../" to the resource path, so a path such as /collections/x yields the
            // relative URI "../../collections/x".
            URI relativeUri = UriBuilder.fromPath("../../").path(resourcePath).build();
            Map<String,Object> entity = new HashMap<>();
            entity.put("urn", urn);
            entity.put("path", resourcePath);
            entity.put("relativeUri", relativeUri.getPath());
            return Response.ok(entity, MediaType.APPLICATION_JSON).build();
        }

        return Response.status(Response.Status.NOT_FOUND).build();
    }

    @Singleton
    public static class GuiceInitStatusHolder {
        volatile boolean startupFailed = false;
        Set<String> failedComponents = Collections.synchronizedSet(new HashSet<>());

        @Subscribe
        public void markInitializationFailure(InitializationFailedEvent event) {
            startupFailed = true;
            // Stores only the failed object's simple class name, so repeated failures, or classes
            // with the same simple name in different packages, appear once.
            failedComponents.add(event.getObject().getClass().getSimpleName());
        }
    }
}
