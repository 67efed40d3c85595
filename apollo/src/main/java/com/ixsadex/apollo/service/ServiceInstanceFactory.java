/*
 * Static helpers that read a Jersey resource model and build the ResourceDescriptor payload
 * published with each ServiceInstance, plus the two-method contract that
 * DefaultServiceInstanceFactory implements. createResourceWrapper collects every resource method
 * of a resource and its child resources. For each one, createResourceMethodWrapper records the
 * full URI, the Java method name, the HTTP verb, the path and query parameters, and whether it
 * takes a request entity.
 */
package com.ixsadex.apollo.service;

import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.common.models.ResourceMethodDescriptor;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.ws.rs.Path;
import javax.ws.rs.core.UriBuilder;

import org.apache.curator.x.discovery.ServiceInstance;
import org.glassfish.jersey.server.model.Parameter;
import org.glassfish.jersey.server.model.Resource;
import org.glassfish.jersey.server.model.ResourceMethod;

public interface ServiceInstanceFactory {

  static boolean isAnnotatedResourceClass(final Class<?> rc) {
    if (rc.isAnnotationPresent(Path.class))
      return true;

    for (Class<?> i : rc.getInterfaces())
      if (i.isAnnotationPresent(Path.class))
        return true;

    return false;
  }

  /**
   * baseUri is the resource's full template, for example /api/v1/search, and prefixes every method
   * URI. baseApiUri is stored unchanged.
   */
  static ResourceDescriptor createResourceWrapper(Resource resource, String baseUri, String baseApiUri, String className) throws UnsupportedEncodingException {
    List<ResourceMethodDescriptor> methodDescriptors = new LinkedList<>();
    List<ResourceMethod> methods = new ArrayList<>();
    getAllResourceMethods(resource, methods);
    for (ResourceMethod srm : methods) {
      methodDescriptors.add(createResourceMethodWrapper(srm, baseUri));
    }

    return new ResourceDescriptor(className,
        URLDecoder.decode(baseUri.toString(), "UTF-8"),
        baseApiUri,
        methodDescriptors);
  }

  static ResourceMethodDescriptor createResourceMethodWrapper(ResourceMethod method, String baseUri)
      throws UnsupportedEncodingException {
    final Method javaMethod = method.getInvocable().getDefinitionMethod();

    String uri = baseUri.toString();
    if (javaMethod.isAnnotationPresent(Path.class)) {
      final Path pathAnnot = javaMethod.getAnnotation(Path.class);
      uri = UriBuilder.fromUri(uri).path(pathAnnot.value()).toTemplate();
    }
    uri = URLDecoder.decode(uri,"UTF-8");

    String name = javaMethod.getName();
    String verb = method.getHttpMethod();
    // requiresEntity is deprecated in Jersey, hence the suppression. It reports whether the method
    // consumes a request body.
    @SuppressWarnings("deprecation")
    Boolean hasEntity = method.getInvocable().requiresEntity();

    List<ResourceMethodDescriptor.ParamNameAndClass> pathParams = new ArrayList<>();
    List<ResourceMethodDescriptor.ParamNameAndClass> queryParams = new ArrayList<>();

    // Only PATH and QUERY parameters are recorded, each as its source name and the simple name of
    // its raw type. For example, @QueryParam("q") String gives q and String. Header, form, entity
    // and context parameters are dropped.
    if (method.getInvocable().getParameters() != null && method.getInvocable().getParameters().size() > 0) {
      for(Parameter param : method.getInvocable().getParameters())
      {
        if (param.getSource() == Parameter.Source.PATH) {
          pathParams.add(new ResourceMethodDescriptor.ParamNameAndClass(param.getSourceName(), param.getRawType().getSimpleName()));
        } else if (param.getSource() == Parameter.Source.QUERY) {
          queryParams.add(new ResourceMethodDescriptor.ParamNameAndClass(param.getSourceName(), param.getRawType().getSimpleName()));
        } else {
          // ignore other parameter types
        }
      }
    }

    return new ResourceMethodDescriptor(uri, name,verb, pathParams, queryParams, hasEntity);
  }

  /**
   * Depth-first: a resource's own methods are added before those of each child, recursively, into
   * the caller's list.
   */
  static void getAllResourceMethods(Resource resource, List<ResourceMethod> methods) {
    methods.addAll(resource.getResourceMethods());
    for (Resource r : resource.getChildResources()) {
      getAllResourceMethods(r, methods);
    }
  }

  ServiceInstance<ResourceDescriptor> create(Class<?> resourceClass) throws Exception;

  String getUri(Class<?> resourceClass);

}
