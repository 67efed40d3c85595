package com.ixsadex.apollo.component.crud;

import com.ixsadex.apollo.common.error.ComponentError;
import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.names.FusionResource;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * List class functional interface. Strategy objects for handling post-list actions get included within the
 * list function object.
 *
 */
@FunctionalInterface
public interface ListFunction<E extends Entity> {

    Stream<E> apply() throws ComponentError;

    interface PostList<E extends Entity> extends Predicate<E> {

    }

    interface ListFilter<E extends Entity> {

        /**
         * Filter the entities list. New list of entities will be return as result of the list operation
         * @param list list of entities to filter by
         * @return filtered list of entities
         */
        List<E> filterList(List<E> list);

        /**
         * Filter the entities id set. New set of entities ids will be return as result of count operation
         * @param resources set of entities to filter by
         * @return filtered set of entity ids
         */
        Set<String> filterList(Set<FusionResource> resources);
    }

}
