package com.ixsadex.apollo.common.classpath;

import java.lang.annotation.Annotation;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.reflections.Reflections;

/**
 * Finds the classes of the scanned packages that carry given annotations.
 */
public class ClasspathScanner {

  private final Reflections reflections;

  ClasspathScanner(Reflections reflections) {
    this.reflections = reflections;
  }

  /** The classes annotated (directly or through a super class) with any of the annotations */
  public Set<Class<?>> getClassesWithAnnotation(Collection<Class<? extends Annotation>> annotations) {
    Set<Class<?>> classes = new LinkedHashSet<>();
    for (Class<? extends Annotation> annotation : annotations) {
      classes.addAll(reflections.getTypesAnnotatedWith(annotation));
    }
    return classes;
  }
}
