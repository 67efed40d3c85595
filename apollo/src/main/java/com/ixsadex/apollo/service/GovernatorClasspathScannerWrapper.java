package com.ixsadex.apollo.service;

import com.ixsadex.apollo.common.classpath.ClasspathScanner;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

/**
 * Gives Governator the classes that the project's classpath scanner finds with the given (type) annotations,
 * instead of letting Governator scan the classpath itself.
 */
public class GovernatorClasspathScannerWrapper extends com.netflix.governator.lifecycle.ClasspathScanner {
  private final ClasspathScanner scanner;
  private final Set<Class<? extends Annotation>> annotations;

  public GovernatorClasspathScannerWrapper(ClasspathScanner scanner, Set<Class<? extends Annotation>> annotations) {
    super(Collections.<String>emptyList(), annotations);
    this.scanner = scanner;
    this.annotations = annotations;
  }

  /**
   * Nothing is scanned by Governator; the classes come from the project's scanner
   */
  @Override
  protected void doScanning(Collection<String> basePackages, Collection<Class<? extends Annotation>> annotations,
                            Set<Class<?>> classes, Set<Constructor> constructors, Set<Method> methods, Set<Field> fields) {
  }

  @Override
  public Set<Class<?>> getClasses() {
    return scanner.getClassesWithAnnotation(new ArrayList<>(annotations));
  }
}
