/*
 * Decides, for a call to a stateful job method, whether to run it here or forward it to another
 * instance, and returns the remote result when it forwards. For the "_redirect" job ID with a
 * leader latch for its job type, the elected leader's ID is the target. Otherwise the target URI
 * is read from a job store keyed by job ID, and a missing "_redirect" entry is claimed with this
 * instance's URI. The chosen URI is matched to a service instance, the method is invoked through
 * the shared dispatch pool, and the caller blocks on the result. Every absent result stands for
 * dispatch on this instance, as the log lines put it.
 */
package com.ixsadex.apollo.service.stateful;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.ixsadex.apollo.client.ClientResourceProxy;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.apollo.store.ItemStore;
import com.ixsadex.apollo.store.ItemStoreException;

import java.net.URI;
import java.util.concurrent.Future;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.curator.framework.recipes.leader.LeaderLatch;
import org.apache.curator.framework.recipes.leader.Participant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedirectStatefulDispatcher extends AbstractStatefulDispatcher {
  private static final Logger LOG=LoggerFactory.getLogger(RedirectStatefulDispatcher.class);
  private final StatefulJobStoreFactory jobStoreFactory;
  private final ServiceInstanceFactory serviceInstanceFactory;
  private final RedirectDispatcherLeaders redirectDispatcherLeaders;
  private final boolean dockerless;

  @Inject
  public RedirectStatefulDispatcher(final StatefulMessageDispatchPool dispatchPool,
                                    final ClientComponent clientComponent,
                                    final MetricRegistry metricRegistry,
                                    final StatefulJobStoreFactory jobStoreFactory,
                                    final ServiceInstanceFactory serviceInstanceFactory,
                                    final HttpServletRequest request,
                                    final HttpServletResponse response,
                                    final RedirectDispatcherLeaders redirectDispatcherLeaders)
  {
    super(clientComponent, metricRegistry, dispatchPool, request, response);
    this.jobStoreFactory = jobStoreFactory;
    this.serviceInstanceFactory = serviceInstanceFactory;
    this.redirectDispatcherLeaders = redirectDispatcherLeaders;
    // Read once per instance; only the exact string "true" turns on the host rewrite below.
    this.dockerless = "true".equals(System.getProperty("com.ixsadex.apollo.dockerless"));
  }

  @Override
  protected Optional<Object> invokeMaybe(StatefulDispatchContext dispatchContext) throws Exception {
    // Both keys come from the stateful annotation and the intercepted call; jobType picks the
    // leader latch and the store, jobId the entry within it.
    final String jobType = getJobType(dispatchContext.getStatefulAnnot(), dispatchContext.getServiceName());
    final String jobId = getJobIdFromURL(dispatchContext.getMethod(), dispatchContext.getMethodInvocation(), dispatchContext.getStatefulAnnot());

    final LeaderLatch leaderLatch = redirectDispatcherLeaders.getLeaderLatch(jobType);
    String jobResourceUriString;
    // Leader election applies only to "_redirect"; any other job ID, or a job type with no latch,
    // takes the store lookup below.
    if (leaderLatch != null && jobId.equals("_redirect")) {
      if (leaderLatch.hasLeadership()) {
        // this instance is the leader
        return Optional.absent();
      }
      // Curator returns a placeholder participant whose isLeader is false while no leader has been
      // elected, so that case is caught next instead of using an empty ID.
      final Participant leader = leaderLatch.getLeader();
      if (!leader.isLeader()) {
        LOG.warn("Leader for " + jobType + " service not selected, executing locally");
        return Optional.absent();
      }
      // The leader's participant ID is used directly as the target resource URI.
      jobResourceUriString = leader.getId();
      if (dockerless) {
        String apolloPort=System.getProperty("com.ixsadex.apollo.app.port");
        if (StringUtils.isBlank(apolloPort)) {
          // dockerless doesn't necessarily configure the port - use the default
          apolloPort = "8080";
        }
        final URI originalURI = new URI(jobResourceUriString);
        jobResourceUriString="http://localhost:"+apolloPort+originalURI.getPath();
      }
    } else {
      final ItemStore<String> jobStore = jobStoreFactory.createJobStore(jobType);
      LOG.debug("*** Finding a URL for jobId "+jobId+" with jobType "+jobType);

      final String localResourceURI = serviceInstanceFactory.getUri(dispatchContext.getResourceClass());
      // A missing entry takes two routes: an ordinary job ID runs here, while "_redirect" is
      // claimed for this instance.
      ItemReadStore.ItemAndVersion<String> jobResourceUri = jobStore.getItem(jobId);
      if (!jobResourceUri.isPresent()) {
        if (!jobId.equals("_redirect")) {
          LOG.debug("    ...but I can't find one");
          LOG.trace("Do local dispatch for jobId {}:{} ", dispatchContext.getServiceName(), jobId);
          return Optional.absent();
        } else {
          try {
            // When the put succeeds this instance owns the "_redirect" entry, so the call stays
            // here.
            jobStore.putItem("_redirect", localResourceURI, -99);
            return Optional.absent();
          } catch (ItemStoreException.ItemVersionException e) {
            // another instance registered first; re-read the stored URI
            jobResourceUri = jobStore.getItem(jobId);
            if (!jobResourceUri.isPresent()) {
              return Optional.absent();
            }
            // If the re-read entry is another instance's URI and no header forces local dispatch,
            // control falls through to forward the call to it.
            if (shouldDispatchLocally(dispatchContext, localResourceURI, jobResourceUri)) return Optional.absent();
          }
        }
      } else {
        if (shouldDispatchLocally(dispatchContext, localResourceURI, jobResourceUri)) return Optional.absent();
      }
      jobResourceUriString = jobResourceUri.get();
    }

    final Class<?> serviceInterface = getResourceInterface(dispatchContext.getResourceClass());
    // The stored URI may match no known service instance, in which case the call runs here rather
    // than failing.
    final Optional<Object> service = getServiceInstanceForJob(serviceInterface, jobResourceUriString);
    if (!service.isPresent()) {
      LOG.info("Could not find any ServiceInstance matching the registered job URI, dispatching to local");
      return Optional.absent();
    }
    final Future<Object> future = dispatchRemotely(getMethod(serviceInterface, dispatchContext.getMethod()), service.get(), dispatchContext.getMethodInvocation().getArguments());

    try {
      Object obj = future.get();
      // Guava's Optional.of rejects null and absent already means local dispatch, so a null remote
      // result is passed back as NULL_MARKER.
      if (obj == null) {
        return Optional.of(NULL_MARKER);
      }
      return Optional.of(obj);
    } catch (Throwable t) {
      // The root cause is rethrown so the caller sees the remote failure itself and not the
      // executor's wrapper; an Exception is thrown as is, anything else goes through
      // Throwables.propagate.
      final Throwable cause = Throwables.getRootCause(t);
      LOG.warn("Got exception back from " + ClientResourceProxy.getUrlFromProxyInstance(service.get()) + ": " +cause.toString());
      if (cause instanceof Exception) {
        throw (Exception) cause;
      }
      throw Throwables.propagate(cause);
    }
  }

  /**
   * Returns true when the stored URI equals this instance's own URI, or when the request carries
   * the "fusion-remote-dispatch" header set to "true"; either keeps the call from being forwarded
   * again.
   */
  private boolean shouldDispatchLocally(StatefulDispatchContext dispatchContext, String localResourceURI, ItemReadStore.ItemAndVersion<String> jobResourceUri) {
    LOG.debug("    ...and that URI is "+jobResourceUri.get());
    if (localResourceURI.equals(jobResourceUri.get())) {
      LOG.trace("Do local dispatch for {} ", jobResourceUri.get());
      return true;
    }
    if ("true".equals(dispatchContext.getRequest().getHeader("fusion-remote-dispatch"))) {
      LOG.debug("got our poison pill header, dispatching locally");
      return true;
    }
    return false;
  }
}
