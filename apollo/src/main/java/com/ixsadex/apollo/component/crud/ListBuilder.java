/*
 * Composes a base ListFunction with post-list predicates and whole-list filters into one
 * ListFunction. Predicates are ANDed and applied to the stream. Filters, if any, then run in
 * insertion order on a materialized list. The built function reads the live strategy lists, so
 * later additions affect later calls.
 */
package com.ixsadex.apollo.component.crud;

import com.ixsadex.apollo.common.objects.Entity;

import java.util.LinkedList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Builder for constructing List Function sequences.
 *
 */
public class ListBuilder<E extends Entity> {

    private final LinkedList<ListFunction.PostList<E>> postListStrategies = new LinkedList<>();
    private final LinkedList<ListFunction.ListFilter<E>> listFilterStrategies = new LinkedList<>();
    private final ListFunction<E> listFunction;

    /**
     * Private, so instances come only from newBuilder.
     */
    private ListBuilder(ListFunction<E> listFunction) {
        this.listFunction = listFunction;
    }

    public ListBuilder<E> addFirst(ListFunction.PostList<E> postListStrategy) {
        postListStrategies.addFirst(postListStrategy);
        return this;
    }

    public ListBuilder<E> addLast(ListFunction.PostList<E> postListStrategy) {
        postListStrategies.addLast(postListStrategy);
        return this;
    }

    public ListBuilder<E> addListFilter(ListFunction.ListFilter<E> listFilter) {
        listFilterStrategies.add(listFilter);
        return this;
    }

    public ListFunction<E> build() {
        return () -> {
            Stream<E> stream = listFunction.apply();
            // Starting from an always-true predicate makes an empty strategy list keep every
            // element. and() short-circuits, so later predicates are skipped once one rejects.
            Predicate<E> compoundPredicate = e -> true;
            for (ListFunction.PostList<E> postListStrategy : postListStrategies) {
                compoundPredicate = compoundPredicate.and(postListStrategy);
            }

            // With no filters the result stays a lazy stream, and predicates run only as the
            // caller consumes it.
            if (listFilterStrategies.isEmpty()) {
                return stream.filter(compoundPredicate);
            } else {
                // Filters need the whole list, so the stream is collected here. Each filter
                // receives the previous filter's output.
                List<E> list = stream.filter(compoundPredicate).collect(Collectors.toList());
                for (ListFunction.ListFilter<E> listFilterStrategy : listFilterStrategies) {
                    list = listFilterStrategy.filterList(list);
                }
                return list.stream();
            }
        };
    }

    /**
     * Static entry point that pairs a new builder with the base list function.
     */
    public static <E extends Entity> ListBuilder<E> newBuilder(ListFunction<E> listFunction) {
        return new ListBuilder(listFunction);
    }

}
