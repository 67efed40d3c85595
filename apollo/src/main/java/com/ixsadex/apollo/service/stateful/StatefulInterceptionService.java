/*
 * Attaches a stateful dispatcher to every method carrying the Stateful annotation on injected
 * classes whose implementation name starts with "com.ixsadex". A method whose annotation sets
 * collectAll gets the broadcasting dispatcher, and any other annotated method gets the redirecting
 * one. Each dispatcher is obtained from its provider when HK2 asks for a method's interceptors,
 * and constructors are never intercepted.
 */
package com.ixsadex.apollo.service.stateful;

import com.ixsadex.apollo.rest.Stateful;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Provider;

import org.aopalliance.intercept.ConstructorInterceptor;
import org.aopalliance.intercept.MethodInterceptor;
import org.glassfish.hk2.api.Descriptor;
import org.glassfish.hk2.api.Filter;
import org.glassfish.hk2.api.InterceptionService;

/**
 * Intercept all business methods (those named in com.ixsadex) tagged with the @{@link Stateful} annotation to support Service Jobs
 */
public class StatefulInterceptionService implements InterceptionService
{
  @Inject
  private Provider<RedirectStatefulDispatcher> redirectStatefulDispatcherProvider;

  @Inject
  private Provider<BroadcastingStatefulDispatcher> broadcastingStatefulDispatcherProvider;

  @Override
  public Filter getDescriptorFilter()
  {
    // Only matching descriptors are offered to getMethodInterceptors, which keeps interception off
    // every class outside this package prefix.
    return new Filter() {
      @Override
      public boolean matches(Descriptor d) {
        // only intercept classes we care about, limits the interceptor application range
        return d.getImplementation().startsWith("com.ixsadex");
      }
    };
  }

  @Override
  public List<MethodInterceptor> getMethodInterceptors(Method method)
  {
    if (method.isAnnotationPresent(Stateful.class)) {
      final Stateful stateful = method.getAnnotation(Stateful.class);
      if (stateful.collectAll()) {
        return Arrays.asList(broadcastingStatefulDispatcherProvider.get());
      }
      return Arrays.asList(redirectStatefulDispatcherProvider.get());
    }
    // Under the HK2 contract a null list means the method is not intercepted.
    return null;
  }

  @Override
  public List<ConstructorInterceptor> getConstructorInterceptors(Constructor<?> constructor) {
    return null;
  }
}
