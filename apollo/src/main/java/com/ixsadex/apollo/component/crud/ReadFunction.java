/*
 * Read contract for the CRUD pipeline. PreRead maps one FusionResource to another before the read,
 * and PostRead maps the resulting ItemAndVersion afterwards.
 */
package com.ixsadex.apollo.component.crud;

import com.ixsadex.apollo.common.error.ComponentError;
import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.store.ItemReadStore;

@FunctionalInterface
public interface ReadFunction<E extends Entity> {

  /**
   * Read entity at {@link FusionResource} provided by {@param resourceToRead}
   */
  ItemReadStore.ItemAndVersion<E> apply(FusionResource resourceToRead) throws ComponentError;

  @FunctionalInterface
  interface PostRead<E extends Entity> extends UpdateFunction.PostUpdate<E> {
    //noop
  }

  @FunctionalInterface
  interface PreRead<E extends Entity> {
    FusionResource apply(FusionResource resource) throws ComponentError;
  }
}
