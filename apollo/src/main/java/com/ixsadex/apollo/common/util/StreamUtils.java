package com.ixsadex.apollo.common.util;

import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class StreamUtils {

  private StreamUtils() {
  }

  /** Pairs the elements of the lists by position, as far as the shorter list goes */
  public static <L, R> Stream<Pair<L, R>> zip(List<L> left, List<R> right) {
    return IntStream.range(0, Math.min(left.size(), right.size()))
        .mapToObj(i -> new Pair<>(left.get(i), right.get(i)));
  }
}
