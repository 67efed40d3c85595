/*
 * Composes an UpdateFunction from a base update plus ordered pre-update and post-update steps,
 * each taking and returning an ItemAndVersion. build() returns a lambda that passes the value
 * through the pre steps in list order, then the base update, then the post steps, so each step
 * sees the previous step's output.
 */
package com.ixsadex.apollo.component.crud;

import com.google.common.base.Preconditions;
import com.ixsadex.apollo.common.objects.Entity;

import java.util.LinkedList;

public class UpdateBuilder<E extends Entity> {

  private final LinkedList<UpdateFunction.PreUpdate<E>> preUpdateStrategies;
  private final LinkedList<UpdateFunction.PostUpdate<E>> postUpdateStrategies;
  private final UpdateFunction<E> updateFunction;

  public UpdateBuilder(UpdateFunction<E> updateFunction) {
    this.preUpdateStrategies = new LinkedList<>();
    this.postUpdateStrategies = new LinkedList<>();
    this.updateFunction = updateFunction;
  }

  public UpdateBuilder<E> addFirst(UpdateFunction.PreUpdate<E> preUpdateStrategy) {
    // A null step is rejected with a NullPointerException at registration, not later when the
    // built function runs.
    Preconditions.checkNotNull(preUpdateStrategy);
    this.preUpdateStrategies.addFirst(preUpdateStrategy);
    return this;
  }

  public UpdateBuilder<E> addLast(UpdateFunction.PreUpdate<E> preUpdateStrategy) {
    Preconditions.checkNotNull(preUpdateStrategy);
    this.preUpdateStrategies.addLast(preUpdateStrategy);
    return this;
  }

  /**
   * addFirst places a step ahead of all earlier ones; for example, addLast(a) followed by
   * addFirst(b) gives the order b, a.
   */
  public UpdateBuilder<E> addFirst(UpdateFunction.PostUpdate<E> postUpdateStrategy) {
    Preconditions.checkNotNull(postUpdateStrategy);
    this.postUpdateStrategies.addFirst(postUpdateStrategy);
    return this;
  }

  public UpdateBuilder<E> addLast(UpdateFunction.PostUpdate<E> postUpdateStrategy) {
    Preconditions.checkNotNull(postUpdateStrategy);
    this.postUpdateStrategies.addLast(postUpdateStrategy);
    return this;
  }

  public UpdateFunction<E> build() {
    // The lambda reads the builder's lists on every call, so steps registered after build() also
    // take effect. Any step that throws ComponentError stops the chain, and later steps never run.
    return (entityAndVersion) -> {
      //apply the pre update strategies to transform the entityAndVersion
      for (UpdateFunction.PreUpdate<E> preUpdate : preUpdateStrategies) {
        entityAndVersion = preUpdate.apply(entityAndVersion);
      }

      // execute the update function
      entityAndVersion = updateFunction.apply(entityAndVersion);

      // iterate the post strategies to extend the update function
      for (UpdateFunction.PostUpdate<E> postUpdate : postUpdateStrategies) {
        entityAndVersion = postUpdate.apply(entityAndVersion);
      }

      // return the result
      return entityAndVersion;
    };
  }

  public static <E extends Entity> UpdateBuilder<E> newBuilder(UpdateFunction<E> updateFunction) {
    return new UpdateBuilder<>(updateFunction);
  }
}
