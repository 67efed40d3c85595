/*
 * Rejects every non-GET REST request with 403 Forbidden unless the license component reports the
 * server capability as licensed. Requests with an empty path, or a path beginning with license or
 * system, always pass.
 */
package com.ixsadex.apollo.license;

import com.ixsadex.apollo.common.util.StringUtils;
import com.ixsadex.apollo.component.LicenseComponent;

import java.io.IOException;

import javax.inject.Inject;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider // auto-register Provider
@PreMatching // let us check if we have a Valid license before checking the URI
public class LicenseCheckFilter implements ContainerRequestFilter {

  private final Logger LOG = LoggerFactory.getLogger(LicenseCheckFilter.class);

  private final LicenseComponent licenseComponent;

  @Inject
  public LicenseCheckFilter(LicenseComponent licenseComponent) {
    this.licenseComponent = licenseComponent;
  }

  @Override
  public void filter(ContainerRequestContext requestContext) throws IOException {
    // getPath returns the path relative to the application base URI, and the prefix checks below
    // compare against that value.
    String uri = requestContext.getUriInfo().getPath();
    String method = requestContext.getRequest().getMethod();
    LOG.debug("LicenseCheckFilter: request URI is {}. method is {}", uri, method);

    // These are prefix matches, so a path such as licenses/x also bypasses the check. Every GET
    // bypasses whatever its path, and any other method on any other path falls through to the
    // license check.
    if (StringUtils.isEmpty(uri)
            || uri.startsWith("license")
            || uri.startsWith("system")
            || "GET".equals(method)) {
      return; // bypass this filter
    }

    // Throwing this exception sends the prebuilt 403 response, with its plain-text message as the
    // body, and stops the request before it reaches any resource method.
    if (!licenseComponent.isFusionServerCapabilityLicensed()) {
      throw new ForbiddenException(Response.status(Response.Status.FORBIDDEN).
                entity("Fusion License is invalid or expired, cannot process this request.").build());
    }
  }
}
