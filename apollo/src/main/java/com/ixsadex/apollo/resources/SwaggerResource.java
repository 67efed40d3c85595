/*
 * Serves generated Swagger API descriptions under /swagger, either as one combined JSON or YAML
 * document or as one document per service. Each endpoint walks the classes registered with the
 * JAX-RS Application and keeps those that carry @ServiceName and that
 * ServiceInstanceFactory.isAnnotatedResourceClass accepts. It hands them to getSwagger, which runs
 * a fresh Swagger Reader over them. The result is then stamped with the /api/apollo base path, the
 * HTTP scheme and an Info whose version comes from the app.version setting, or "unknown" when that
 * setting is absent.
 */
package com.ixsadex.apollo.resources;

import com.fasterxml.jackson.databind.ObjectWriter;
import com.ixsadex.apollo.client.resources.SwaggerClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;

import io.swagger.jaxrs.Reader;
import io.swagger.jaxrs.config.DefaultReaderConfig;
import io.swagger.models.Info;
import io.swagger.models.Scheme;
import io.swagger.models.Swagger;
import io.swagger.models.Tag;
import io.swagger.util.Json;
import io.swagger.util.Yaml;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.servlet.ServletContext;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServiceName("swagger")
@Path("/swagger")
public class SwaggerResource extends AbstractResource implements SwaggerClientResource {
    private static final Logger LOG = LoggerFactory.getLogger(SwaggerResource.class);

    private final CuratorServiceRegistryComponent serviceRegistry;
    private final ConfigurationComponent configurationComponent;

    @Context
    ServletContext context;

    @Context
    Application application;

    @Inject
    public SwaggerResource(CuratorServiceRegistryComponent serviceRegistry, ServiceInstanceFactory serviceInstanceFactory, ConfigurationComponent configuration) {
        super(serviceInstanceFactory);
        this.serviceRegistry = serviceRegistry;
        this.configurationComponent = configuration;
    }

    @Override
    @GET
    @Produces("application/json")
    public String allJson() {

        // force all endpoints to be loaded
        Set<Class<?>> allClasses = new HashSet<>();
        for (Class<?> aClass : application.getClasses()) {
            final ServiceName serviceName = aClass.getAnnotation(ServiceName.class);
            // Both checks must pass: a @ServiceName class that isAnnotatedResourceClass rejects is
            // left out, and so is a resource class without @ServiceName.
            if (serviceName != null && ServiceInstanceFactory.isAnnotatedResourceClass(aClass)) {
                allClasses.add(aClass);
            }
        }

        Swagger swagger = getSwagger(allClasses);
        // Base path and scheme are fixed values rather than taken from the incoming request, so
        // the document always describes /api/apollo over plain HTTP.
        swagger = swagger.basePath("/api/apollo");
        swagger = swagger.scheme(Scheme.HTTP);

        // The version is read from configuration on every call, so a changed app.version shows up
        // in the next request.
        Info info = new Info()
                .title("Fusion REST API")
                .version(configurationComponent.getString("app.version", "unknown"));

        swagger = swagger.info(info);

        return Json.pretty(swagger);
    }

    @Override
    @GET
    @Path("yaml")
    @Produces("text/yaml")
    public String allYaml() throws RESTError {
        StringBuffer result = new StringBuffer();

        // force all endpoints to be loaded
        Set<Class<?>> allClasses = new HashSet<>();
        for (Class<?> aClass : application.getClasses()) {
            final ServiceName serviceName = aClass.getAnnotation(ServiceName.class);
            if (serviceName != null && ServiceInstanceFactory.isAnnotatedResourceClass(aClass)) {
                allClasses.add(aClass);
            }
        }

        Swagger swagger = getSwagger(allClasses);
        swagger = swagger.basePath("/api/apollo");
        swagger = swagger.scheme(Scheme.HTTP);

        Info info = new Info()
                .title("Fusion REST API")
                .version(configurationComponent.getString("app.version", "unknown"));

        swagger = swagger.info(info);

        try {
            ObjectWriter ow = Yaml.pretty();
            result.append(ow.writeValueAsString(swagger));
        } catch (Exception e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
        }
        return result.toString();
    }

    @Override
    @GET
    @Path("multi-json")
    @Produces("application/json")
    public String perServiceJson() throws RESTError {
        StringBuffer result = new StringBuffer();
        result.append("[");

        Set<Class<?>> allClasses = new HashSet<>();
        // Records whether an element has been written, so a comma precedes every element except
        // the first; with no qualifying classes the output is just "[" and "]".
        boolean isNext = false;
        for (Class<?> aClass : application.getClasses()) {
            // Cleared at the start of each iteration so each document is read from the current
            // class alone.
            allClasses.clear();
            final ServiceName serviceName = aClass.getAnnotation(ServiceName.class);
            if (serviceName != null) {
                String sName = serviceName.value();
                if (ServiceInstanceFactory.isAnnotatedResourceClass(aClass)) {
                    allClasses.add(aClass);
                    Swagger swagger = getSwagger(allClasses);

                    Info info = new Info()
                            .title("Fusion Service " + sName)
                            .version(configurationComponent.getString("app.version", "unknown"));

                    swagger = swagger.info(info);
                    // mark all of these to be for service 'sName'
                    Tag tag = new Tag();
                    tag.setName(sName);
                    swagger = swagger.tag(tag);
                    swagger = swagger.basePath("/api/apollo");
                    swagger = swagger.scheme(Scheme.HTTP);

                    if (isNext) {
                        result.append(",");
                    } else
                        isNext = true;

                    result.append("\n{ \"" + serviceName.value() + "\": ");
                    result.append(Json.pretty(swagger));
                    result.append("}");

                }
            }
        }
        result.append("\n]\n");
        return result.toString();
    }

    @Override
    @GET
    @Path("multi-yaml")
    @Produces("text/yaml")
    public String perServiceYaml() throws RESTError {
        StringBuffer result = new StringBuffer();

        Set<Class<?>> allClasses = new HashSet<>();
        for (Class<?> aClass : application.getClasses()) {
            allClasses.clear();
            final ServiceName serviceName = aClass.getAnnotation(ServiceName.class);
            if (serviceName != null) {
                String sName = serviceName.value();
                if (ServiceInstanceFactory.isAnnotatedResourceClass(aClass)) {
                    allClasses.add(aClass);
                    Swagger swagger = getSwagger(allClasses);

                    Info info = new Info()
                            .title("Fusion Service " + sName)
                            .version(configurationComponent.getString("app.version", "unknown"));

                    swagger = swagger.info(info);
                    // mark all of these to be for service 'sName'
                    Tag tag = new Tag();
                    tag.setName(sName);
                    swagger = swagger.tag(tag);
                    swagger = swagger.basePath("/api/apollo");
                    swagger = swagger.scheme(Scheme.HTTP);

                    try {
                        ObjectWriter ow = Yaml.pretty();
                        result.append(ow.writeValueAsString(swagger));
                    } catch (Exception e) {
                        throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
                    }
                }
            }
        }
        return result.toString();
    }

    private Swagger getSwagger(Set<Class<?>> classes) {
        Swagger swagger = null;
        DefaultReaderConfig config = new DefaultReaderConfig();
        config.setScanAllResources(true);

        swagger = new Reader(new Swagger(), config).read(classes);

        return swagger;
    }
}
