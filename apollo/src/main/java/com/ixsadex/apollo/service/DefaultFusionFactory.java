/*
 * Builds the application's dependency-injection system with Governator. It logs host details,
 * creates a classpath scanner from the configuration and the thread's context class loader, and
 * builds a LifecycleInjector from the given modules. It then returns the injector together with
 * its LifecycleManager. The scanner and the annotation set from getGovernatorAnnotationsToScan, by
 * default only @AutoBindSingleton, are passed to GovernatorClasspathScannerWrapper. Classes such
 * as BaseService can therefore be bound without being listed in a module. The bootstrap module
 * binds the Archaius-backed configuration provider, installs WhenReadyModule and exposes the
 * scanner for injection. Subclasses can replace the builder, the annotation set or the bootstrap
 * module, and can use the callback hook.
 */
package com.ixsadex.apollo.service;

import com.google.inject.Injector;
import com.google.inject.Module;
import com.ixsadex.apollo.common.classpath.ClasspathScanner;
import com.ixsadex.apollo.common.classpath.ClasspathScannerFactory;
import com.netflix.governator.annotations.AutoBindSingleton;
import com.netflix.governator.configuration.ArchaiusConfigurationProvider;
import com.netflix.governator.guice.BootstrapBinder;
import com.netflix.governator.guice.BootstrapModule;
import com.netflix.governator.guice.LifecycleInjector;
import com.netflix.governator.guice.LifecycleInjectorBuilder;
import com.netflix.governator.lifecycle.LifecycleManager;

import java.lang.annotation.Annotation;
import java.lang.management.ManagementFactory;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.configuration.AbstractConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultFusionFactory implements FusionFactory {
  private static final Logger log = LoggerFactory.getLogger(DefaultFusionFactory.class);

  @Override
  public FusionSystem createSystem(AbstractConfiguration configuration, List<Module> modules) {
    logSystemInfo();

    // The scanner is given the calling thread's context class loader, not this class's loader.
    final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
    final ClasspathScanner scanner = ClasspathScannerFactory.getClasspathScanner(configuration,
        classLoader);

    // build() runs the bootstrap stage, and createInjector then creates the Guice injector.
    // Nothing in this method starts the LifecycleManager; it is handed back to the caller as it
    // is.
    LifecycleInjector li = getLifecyleInjectorBuilder(configuration, modules, classLoader, scanner).build();
    LifecycleManager lifecycleManager = li.getLifecycleManager();
    Injector injector = li.createInjector();
    
    // Hook for subclasses to inspect the injector
    callback(injector);
    
    if(log.isDebugEnabled()) {
      log.debug("Created new injector {} for PID {}", injector, ManagementFactory.getRuntimeMXBean().getName());
    }

    // The injector and manager are returned together, so the caller can both look up objects and
    // drive their lifecycle.
    return new FusionFactory.FusionSystem(injector, lifecycleManager);
  }

  /**
   * An empty hook, called once with the newly created injector before it is wrapped and returned.
   * Override it to inspect bindings at creation time.
   */
  protected void callback(Injector injector) {
    
  }

  /**
   * Returns the builder unbuilt, so a subclass can add further options before createSystem calls
   * build().
   */
  protected LifecycleInjectorBuilder getLifecyleInjectorBuilder(AbstractConfiguration configuration, 
                                                                List<Module> modules,
                                                                ClassLoader classLoader, 
                                                                ClasspathScanner scanner) {
    return LifecycleInjector.builder()
        .withModules(modules)
        .usingClasspathScanner(
            new GovernatorClasspathScannerWrapper(scanner,
                getGovernatorAnnotationsToScan()))
        .withBootstrapModule(getBootstrapModule(configuration, scanner));
  }

  /**
   * A subclass that adds annotations to this set widens what the scanner wrapper is asked to look
   * for.
   */
  protected Set<Class<? extends Annotation>> getGovernatorAnnotationsToScan() {
    return Collections.singleton(AutoBindSingleton.class);
  }
  
  private void logSystemInfo() {
    // maxMemory is in bytes and is divided by 1024*1024 to log megabytes. For example, 4294967296
    // bytes is logged as 4096 MB.
    log.info("Starting to load Fusion server components\n" +
            "Server: \n" +
            "   CPUs: {}\n" +
            "   Total memory: {} MB\n" +
            "   Java: {} version {} ({})\n" +
            "   OS: {} {} {}",
        Runtime.getRuntime().availableProcessors(),
        Runtime.getRuntime().maxMemory() / (1024 * 1024),
        System.getProperty("java.vendor"), System.getProperty("java.version"),
        System.getProperty("java.home"),
        System.getProperty("os.name"), System.getProperty("os.version"), System.getProperty("os.arch"));
  }
  
  protected BootstrapModule getBootstrapModule(AbstractConfiguration configuration,
      final ClasspathScanner scanner) {
    // The provider takes its values from the same configuration that was passed to createSystem.
    final ArchaiusConfigurationProvider provider = ArchaiusConfigurationProvider.builder()
        .withConfigurationManager(configuration).build();

    return new BootstrapModule() {

      @Override
      public void configure(BootstrapBinder binder) {
        // install the config provider from bootstrap stage
        binder.bindConfigurationProvider().toInstance(provider);
        binder.install(new WhenReadyModule());
        // Also bind the classpath scanner
        binder.bind(ClasspathScanner.class).toInstance(scanner);
      }
    };
  }
}
