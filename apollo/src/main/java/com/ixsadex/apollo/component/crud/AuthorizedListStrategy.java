/*
 * Returns true for a listed entity only when the current authorization context allows access to
 * the resource built from it; the context is fetched from the supplier on every test call, so it
 * reflects the request being served.
 */
package com.ixsadex.apollo.component.crud;

import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.security.AuthorizationContext;

import java.util.function.Supplier;

public class AuthorizedListStrategy<E extends Entity> implements ListFunction.PostList<E> {
  private final Supplier<AuthorizationContext> authContextSupplier;

  public AuthorizedListStrategy(Supplier<AuthorizationContext> authContextSupplier) {
    this.authContextSupplier = authContextSupplier;
  }

  @Override public boolean test(E e) {
    FusionResource resource = FusionResource.of(e);
    return authContextSupplier.get().isAuthorized(resource);
  }
}
