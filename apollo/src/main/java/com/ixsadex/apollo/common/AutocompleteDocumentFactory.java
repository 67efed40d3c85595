/*
 * Defines how one resource becomes a list of autocomplete documents. An implementation names its
 * surface types, and the default generate calls the per-type generate once for each of them,
 * keeping stream order. Each SurfaceType reads a label, a surface form and a priority from the
 * resource, and also supplies a type string.
 */
package com.ixsadex.apollo.common;

import com.ixsadex.apollo.common.models.AutocompleteDocument;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.names.FusionResourceEntitySubType;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Takes a {@link FusionResource} and generates autocomplete documents for it, one per surface type.
 */
public interface AutocompleteDocumentFactory {

    /**
     * Produces one document per surface type, in the order the stream yields them; an empty stream
     * gives an empty list.
     */
    default List<AutocompleteDocument> generate(FusionResource fusionResource, Optional<FusionResourceEntitySubType> optionalFusionResourceEntity) {
        List<AutocompleteDocument> autocompleteDocuments = getSurfaceTypeStream()
                .map(surfaceTypeEnum -> generate(fusionResource,surfaceTypeEnum, optionalFusionResourceEntity))
                .collect(Collectors.toList());

        return autocompleteDocuments;
    }

    /**
     * This is called again on every generate call, and a Java stream can be consumed only once, so
     * each call must return a fresh stream.
     */
    Stream<SurfaceType> getSurfaceTypeStream();

    AutocompleteDocument generate(FusionResource fusionResource, SurfaceType surfaceType, Optional<FusionResourceEntitySubType> optionalFusionResourceEntity);

    interface SurfaceType {
        String getLabel(FusionResource fusionResource);
        String getSurfaceForm(FusionResource fusionResource);
        int getPriority(FusionResource fusionResource);
        String getType();
    }
}
