package com.ixsadex.apollo.common;

/**
 * The version of this build (the implementation version of its package, absent when not run
 * from a jar), which service discovery names carry so that nodes of different versions do not
 * call each other.
 */
public class Version {

  public static final String VERSION = Version.class.getPackage().getImplementationVersion();

  private Version() {
  }

  public static String getServiceNameWithVersion(String serviceName) {
    return VERSION == null ? serviceName : serviceName + "-" + VERSION;
  }
}
