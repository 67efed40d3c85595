/*
 * Finds an object's public methods marked @WhenReady on the class or any supertype. Each becomes a
 * ReadyCallback that invokes the method reflectively, paired with the method's parameter types as
 * its dependency list. register posts the resulting DependencyEvent on the EventBus for its
 * subscribers. The annotated-method scan is cached per class, so repeated registrations of one
 * class reuse it.
 */
package com.ixsadex.apollo.startup;

import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.google.common.eventbus.EventBus;
import com.google.common.reflect.TypeToken;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.ixsadex.apollo.startup.events.DependencyEvent;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class AnnotatedDependencyFinder {


  protected final EventBus eventBus;

  public AnnotatedDependencyFinder(EventBus eventBus) {
    this.eventBus = eventBus;
  }

  public void register(Object object) {
    DependencyEvent dependency = findAllHandlers(object);
    // Objects without annotated methods post nothing, since findAllHandlers returns null for them.
    if(dependency != null && !dependency.getDependencies().isEmpty()) {
      eventBus.post(dependency);
    }
  }

  public DependencyEvent findAllHandlers(Object obj) {
    // DependencyCallback does not override equals, so each method adds its own entry even when two
    // methods share parameter types.
    Set<DependencyManager.DependencyCallback> deps = Sets.newHashSet();
    final Class<?> clazz = obj.getClass();
    for (final Method method : getAnnotatedMethods(clazz)) {
      final Class<?>[] parameterTypes = method.getParameterTypes();
      ReadyCallback handler = makeCallback(obj, method);
      // The parameter types are the dependencies, and the callback later expects its arguments in
      // the same order.
      deps.add(new DependencyManager.DependencyCallback(Arrays.asList(parameterTypes), handler));
    }
    if(!deps.isEmpty()) {
      return new DependencyEvent(obj, deps);
    }
    return null;
  }

  private static ImmutableList<Method> getAnnotatedMethods(Class<?> clazz) {
    try {
      return handlerMethodsCache.getUnchecked(clazz);
    } catch (UncheckedExecutionException e) {
      // Unwraps the loader's failure so callers see the original exception rather than the cache
      // wrapper.
      throw Throwables.propagate(e.getCause());
    }
  }

  private static ReadyCallback makeCallback(final Object object, final Method method) {
    return new ReadyCallback() {
      @Override
      public void onReady(List<Object> args) {
        try {
          method.setAccessible(true);
          // args must match the parameter count and types in order, or the
          // IllegalArgumentException is wrapped with the rejected arguments.
          method.invoke(object, args.toArray());
        } catch (IllegalArgumentException e) {
          throw new RuntimeException("Method rejected arguments: " + args, e);
        } catch (IllegalAccessException e) {
          throw new RuntimeException("Method became inaccessible: " + method, e);
        } catch (InvocationTargetException e) {
          // Rethrows what the handler itself threw, without the reflection wrapper.
          throw Throwables.propagate(e.getTargetException());
        }
      }

      @Override
      public String toString() {
        return object.getClass().getSimpleName() + "." + method.getName();
      }
    };
  }

  /**
   * Weak keys compare classes by identity and let a class's entry be dropped once the class is no
   * longer referenced.
   */
  private static final LoadingCache<Class<?>, ImmutableList<Method>> handlerMethodsCache =
    CacheBuilder.newBuilder()
      .weakKeys()
      .build(
        new CacheLoader<Class<?>, ImmutableList<Method>>() {
          @Override
          public ImmutableList<Method> load(Class<?> concreteClass) throws Exception {
            return getAnnotatedMethodsInternal(concreteClass, WhenReady.class);
          }
        });

  public static ImmutableList<Method> getAnnotatedMethodsInternal(Class<?> clazz,
                                                            Class<? extends Annotation> annotationToLookFor) {
    // rawTypes covers the class itself, every superclass and every implemented interface.
    Set<? extends Class<?>> supers = TypeToken.of(clazz).getTypes().rawTypes();
    ImmutableList.Builder<Method> result = ImmutableList.builder();
    // A public method is kept if any supertype declares the same signature with the annotation, so
    // an unannotated override of an annotated interface or superclass method still counts. The
    // break stops it being added twice.
    for (Method method : clazz.getMethods()) {
      for (Class<?> c : supers) {
        try {
          Method m = c.getMethod(method.getName(), method.getParameterTypes());
          if (m.isAnnotationPresent(annotationToLookFor)) {
            result.add(method);
            break;
          }
        } catch (NoSuchMethodException ignored) {
        }
      }
    }
    return result.build();
  }
}
