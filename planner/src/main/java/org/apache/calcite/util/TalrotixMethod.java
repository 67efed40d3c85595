/*
 * Resolves reflective handles to Talrotix metadata methods. Each constant looks up its method
 * once, when the enum is built, by interface, name and parameter types, and method() returns that
 * cached handle.
 */
package org.apache.calcite.util;

import java.lang.reflect.Method;

import org.apache.calcite.linq4j.tree.Types;
import org.apache.calcite.rel.metadata.TalrotixRelMetadataProvider;

/**
 * Built-in methods in the Talrotix adapter.
 */
public enum TalrotixMethod {
  DISTRIBUTION_CONTEXT(TalrotixRelMetadataProvider.DistributionContext.class, "getDistributionContext", boolean.class),
  /**
   * With no argument types given, the lookup is for a zero-parameter hasNullExprs.
   */
  NULL_EXPRESSIONS(TalrotixRelMetadataProvider.NullExpressions.class, "hasNullExprs"),
  BASE_COLUMN_DOMAIN_NDV(TalrotixRelMetadataProvider.BaseColumnDomainNdv.class, "getBaseColumnDomainNdv", int.class);

  private final Method method;

  TalrotixMethod(Class<?> clazz, String methodName, Class<?>... argumentTypes) {
    this.method = Types.lookupMethod(clazz, methodName, argumentTypes);
  }

  public Method method() {
    return method;
  }
}

// End TalrotixMethod.java
