/*
 * Builds and caches Reflections-based annotation scanners. The configured package list is split on
 * commas, and the pair of that list and the class loader is the cache key. So the costly scan runs
 * once per distinct key and is kept for the life of the JVM.
 */
package com.ixsadex.apollo.common.classpath;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.configuration.Configuration;
import org.reflections.Reflections;
import org.reflections.scanners.SubTypesScanner;
import org.reflections.scanners.TypeAnnotationsScanner;
import org.reflections.util.ClasspathHelper;
import org.reflections.util.ConfigurationBuilder;
import org.reflections.util.FilterBuilder;

/**
 * Gives the classpath scanner of the packages named by "com.ixsadex.apollo.classpath.packages"
 * (comma separated, by default "com.ixsadex"); the scan is done once per package list and class
 * loader.
 */
public class ClasspathScannerFactory {

  public static final String PACKAGES = "com.ixsadex.apollo.classpath.packages";
  public static final String DEFAULT_PACKAGES = "com.ixsadex";

  private static final Map<List<Object>, ClasspathScanner> SCANNERS = new ConcurrentHashMap<>();

  private ClasspathScannerFactory() {
  }

  public static ClasspathScanner getClasspathScanner(Configuration configuration, ClassLoader classLoader) {
    // "com.a , com.b" splits into "com.a" and "com.b". Whitespace at either end of the whole value
    // is not trimmed. Order is part of the key, so "a,b" and "b,a" are scanned separately.
    String[] packages = configuration.getString(PACKAGES, DEFAULT_PACKAGES).split("\\s*,\\s*");
    return SCANNERS.computeIfAbsent(Arrays.asList(Arrays.asList(packages), classLoader), key -> {
      ConfigurationBuilder builder = new ConfigurationBuilder()
          .addClassLoader(classLoader)
          .setScanners(new TypeAnnotationsScanner(), new SubTypesScanner());
      // The URLs found for a package can be whole jars or directories, so the input filter limits
      // scanning to classes inside the listed packages.
      FilterBuilder filter = new FilterBuilder();
      for (String p : packages) {
        builder.addUrls(ClasspathHelper.forPackage(p, classLoader));
        filter.includePackage(p);
      }
      builder.filterInputsBy(filter);
      return new ClasspathScanner(new Reflections(builder));
    });
  }
}
