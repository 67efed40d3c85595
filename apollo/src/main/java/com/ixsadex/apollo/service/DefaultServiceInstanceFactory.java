/*
 * Turns a JAX-RS resource class into a Curator discovery ServiceInstance whose payload describes
 * the resource's endpoints, and also computes a resource's absolute URI. Both build the path as
 * contextPath, then /v1, then the class's @Path. Host, port and SSL come from the shared
 * ConfigurationComponent. contextPath is the string JerseyModule binds under the name contextPath.
 */
package com.ixsadex.apollo.service;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.Version;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.component.ConfigurationComponent;

import java.net.URLDecoder;

import javax.inject.Inject;
import javax.inject.Named;
import javax.ws.rs.core.UriBuilder;

import org.apache.curator.x.discovery.ServiceInstance;
import org.apache.curator.x.discovery.ServiceInstanceBuilder;
import org.apache.curator.x.discovery.UriSpec;
import org.glassfish.jersey.server.model.Resource;

public class DefaultServiceInstanceFactory implements ServiceInstanceFactory {

  private final ConfigurationComponent config;
  private final String contextPath;

  @Inject
  public DefaultServiceInstanceFactory(ConfigurationComponent config,
                                       @Named("contextPath") String contextPath) {
    this.config = config;
    this.contextPath = contextPath;
  }

  public ServiceInstance<ResourceDescriptor> create(Class<?> resourceClass) throws Exception {
    // Example: contextPath /api and @Path("search") give the template /api/v1/search, while
    // baseApiUri stops at /api/v1.
    String templateUri = UriBuilder.fromPath(contextPath).path("/v1").path(resourceClass).toTemplate();
    String baseApiUri = UriBuilder.fromPath(contextPath).path("/v1").toTemplate();
    // Curator fills in {scheme}, {address} and {port} when it resolves the spec. The path part is
    // percent-decoded first.
    String uriSpec = "{scheme}://{address}:{port}"
        + URLDecoder.decode(templateUri, "UTF-8");

    // Grab the service name annotation on the resource class
    ServiceName serviceNameAnnot = resourceClass.getAnnotation(ServiceName.class);

    if (serviceNameAnnot != null) {
      // The @Path check runs only once @ServiceName is found. A class with neither annotation
      // fails with the plain Exception below, not with IllegalStateException.
      if (!ServiceInstanceFactory.isAnnotatedResourceClass(resourceClass)) {
        throw new IllegalStateException(
              "Any class marked with @ServiceName should also be a JAX-RS resource");
      }
      // The registered name is the annotation value passed through
      // Version.getServiceNameWithVersion.
      String serviceName = Version.getServiceNameWithVersion(serviceNameAnnot.value());
      Resource resource = Resource.from(resourceClass);
      ResourceDescriptor resourceRep =
              ServiceInstanceFactory.createResourceWrapper(resource, templateUri, baseApiUri, resourceClass.getName());

      ServiceInstanceBuilder<ResourceDescriptor> builder = ServiceInstance.builder();
      builder = builder.name(serviceName)
          .address(config.getAppHostname())
          .port(config.getAppPort())
          .payload(resourceRep)
          .uriSpec(new UriSpec(uriSpec));
      // With SSL on, the application port is also set as the SSL port.
      if (config.hasSsl()) {
        builder.sslPort(config.getAppPort());
      }
      ServiceInstance<ResourceDescriptor> instance = builder.build();
      return instance;

    } else {
      throw new Exception("Missing required @ServiceName annotation on resource class "
              + resourceClass.getName());
    }
  }

  public String getUri(Class<?> resourceClass) {
    if (!ServiceInstanceFactory.isAnnotatedResourceClass(resourceClass))
      throw new IllegalStateException("Can only determine the URI for a JAX-RS @Path annotated resource");
    
    // Unlike create, this needs no @ServiceName and fills in a concrete scheme, host and port.
    // Path templates of the resource stay unexpanded in the result.
    String uri = UriBuilder.fromPath(contextPath).scheme(config.hasSsl() ? "https" : "http").host(config.getAppHostname())
            .port(config.getAppPort()).path("/v1").path(resourceClass).toTemplate();

    return uri;
  }
}
