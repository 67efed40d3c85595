package com.ixsadex.apollo.component.crud;

import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.common.objects.PossiblyHiddenEntity;

import java.util.function.Supplier;

import javax.ws.rs.core.MultivaluedMap;

/**
 * Filters hidden objects from the list depending on 'hidden' query param
 *
 * @see {@link PossiblyHiddenEntity}
 */
public class HiddenEntitiesListStrategy<E extends Entity> implements ListFunction.PostList<E> {

    public static final String HIDDEN_OBJECTS_PARAM = "hidden";
    private final Supplier<MultivaluedMap<String, String>> queryParamSupplier;

    public HiddenEntitiesListStrategy(Supplier<MultivaluedMap<String, String>> queryParamSupplier) {
        this.queryParamSupplier = queryParamSupplier;
    }

    @Override
    public boolean test(E e) {
        String hiddenObjectValue = queryParamSupplier.get().getFirst(HIDDEN_OBJECTS_PARAM);
        if (Boolean.TRUE.toString().equalsIgnoreCase(hiddenObjectValue)) {
            // include both hidden and non-hidden objects
            return true;
        } else if (e instanceof PossiblyHiddenEntity) {
            // filter out hidden objects
            return !((PossiblyHiddenEntity) e).isHidden();
        }
        // return all object when it's not supported class
        return true;
    }
}
