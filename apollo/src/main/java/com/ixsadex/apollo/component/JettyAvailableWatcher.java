/*
 * Registers a startup check with the external dependency poller, passing an interval of 1 second,
 * that reports when the local HTTP server answers its root resource. A successful response
 * produces a JettyServer holding the URL. A non-2xx status or a client ProcessingException yields
 * absent, so the poller keeps waiting. Any other exception propagates to the poller.
 */
package com.ixsadex.apollo.component;

import com.google.common.base.Optional;
import com.ixsadex.apollo.resources.RootResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.startup.ExternalDependencyPoller;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoBindSingleton
public class JettyAvailableWatcher {
  private final static Logger log = LoggerFactory.getLogger(JettyAvailableWatcher.class);

  @Inject
  public JettyAvailableWatcher(ExternalDependencyPoller poller,
                               ClientComponent clientComponent,
                               ServiceInstanceFactory serviceInstanceFactory) {

    poller.watch(new Callable<Optional<?>>() {
      @Override
      public Optional<?> call() throws Exception {
        // Computed on every poll rather than once, so the current URI from the instance factory is
        // used each time.
        String url = serviceInstanceFactory.getUri(RootResource.class);
        log.debug("Watching to see if Jetty is listening on " + url);
        try {
          Response response = clientComponent.getOrCreateSystemClient().target(url).request().get();
          try {
            // Any 2xx status counts as listening; a 404 or 503, for example, yields absent, so the
            // poller tries again.
            if (response.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
              log.info("Jetty is now listening on " + url);
              return Optional.of(new JettyServer(url));
            } else
              return Optional.absent();
          } finally {
            // Closed in finally so each poll releases its connection whatever the status.
            response.close();
          }
        }
        catch (ProcessingException e) {
          return Optional.absent();
        }
      }
    }, 1, TimeUnit.SECONDS);
  }

  public static class JettyServer {
    private final String uri;

    public JettyServer(String uri) {
      this.uri = uri;
    }

    public String getUri() {
      return uri;
    }

    @Override
    public String toString() {
      return "JerseyServer{" +
          "uri=" + uri +
          '}';
    }
  }
}
