/*
 * Composes a ReadFunction from a base read plus two ordered step lists: pre-read steps rewrite the
 * FusionResource, and post-read steps transform the resulting ItemAndVersion. Callers register
 * steps with addFirst or addLast, then build() returns a lambda that runs the pre steps in list
 * order, then the base read, then the post steps in list order.
 */
package com.ixsadex.apollo.component.crud;

import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.store.ItemReadStore;

import java.util.LinkedList;

public class ReadBuilder<E extends Entity> {

  private final LinkedList<ReadFunction.PreRead<E>> preReadStrategies;
  private final LinkedList<ReadFunction.PostRead<E>> postReadStrategies;
  private final ReadFunction<E> readFunction;

  public ReadBuilder(ReadFunction<E> readFunction) {
    this.preReadStrategies = new LinkedList<>();
    this.postReadStrategies = new LinkedList<>();
    this.readFunction = readFunction;
  }

  /**
   * addFirst puts the step ahead of any already added, so addFirst(a) followed by addFirst(b) runs
   * b before a.
   */
  public ReadBuilder<E> addFirst(ReadFunction.PreRead<E> preReadStrategy) {
    this.preReadStrategies.addFirst(preReadStrategy);
    return this;
  }

  public ReadBuilder<E> addLast(ReadFunction.PreRead<E> preReadStrategy) {
    this.preReadStrategies.addLast(preReadStrategy);
    return this;
  }

  public ReadBuilder<E> addFirst(ReadFunction.PostRead<E> postReadStrategy) {
    this.postReadStrategies.addFirst(postReadStrategy);
    return this;
  }

  public ReadBuilder<E> addLast(ReadFunction.PostRead<E> postReadStrategy) {
    this.postReadStrategies.addLast(postReadStrategy);
    return this;
  }

  public ReadFunction<E> build() {
    // The lambda holds the builder's live lists rather than copies, so steps added after build()
    // still apply to the returned function.
    return (resourceToRead) -> {
      // apply the pre read strategies to transform the resource to read
      for (ReadFunction.PreRead<E> preReadStrategy : preReadStrategies) {
        resourceToRead = preReadStrategy.apply(resourceToRead);
      }

      // execute the read function
      ItemReadStore.ItemAndVersion<E> itemAndVersion = readFunction.apply(resourceToRead);

      // iterate the post strategies to extend the read function
      for (ReadFunction.PostRead<E> postReadStrategy : postReadStrategies) {
        itemAndVersion = postReadStrategy.apply(itemAndVersion);
      }
      return itemAndVersion;
    };
  }

  public static <E extends Entity> ReadBuilder<E> newBuilder(ReadFunction<E> readFunction) {
    return new ReadBuilder<>(readFunction);
  }
}
