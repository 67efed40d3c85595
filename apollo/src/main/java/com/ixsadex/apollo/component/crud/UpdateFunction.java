package com.ixsadex.apollo.component.crud;

import com.ixsadex.apollo.common.error.ComponentError;
import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.store.ItemReadStore;

@FunctionalInterface
public interface UpdateFunction<E extends Entity> {

  /**
   * Update the entity in {@link ItemReadStore.ItemAndVersion} and return the result.
   */
  ItemReadStore.ItemAndVersion<E> apply(ItemReadStore.ItemAndVersion<E> entityAndVersion) throws ComponentError;

  interface PreUpdate<E extends Entity> extends UpdateFunction<E> {
    //noop
  }
  interface PostUpdate<E extends Entity> extends UpdateFunction<E> {
    //noop
  }
}
