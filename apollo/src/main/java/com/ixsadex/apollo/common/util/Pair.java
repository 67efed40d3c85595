/*
 * Immutable pair of two values that may differ in type. Equality and hashing combine both sides
 * and accept nulls.
 */
package com.ixsadex.apollo.common.util;

import java.util.Objects;

/**
 * Two values.
 */
public class Pair<L, R> {

  private final L left;
  private final R right;

  public Pair(L left, R right) {
    this.left = left;
    this.right = right;
  }

  public L getLeft() {
    return left;
  }

  public R getRight() {
    return right;
  }

  @Override
  public boolean equals(Object o) {
    // Only the values are compared, so two Pairs with different type parameters but equal contents
    // count as equal.
    return o instanceof Pair && Objects.equals(left, ((Pair<?, ?>) o).left) && Objects.equals(right, ((Pair<?, ?>) o).right);
  }

  @Override
  public int hashCode() {
    return Objects.hash(left, right);
  }

  @Override
  public String toString() {
    return "(" + left + ", " + right + ")";
  }
}
