/*
 * Turns a FusionResource into autocomplete documents, one per surface type. Each SurfaceTypeEnum
 * constant supplies its own label, surface form and priority for a resource, and generate combines
 * these with fixed values and the resource's canonical name into an AutocompleteDocument. An
 * optional entity subtype adds one more field under the field name that the subtype reports.
 */
package com.ixsadex.apollo.autocomplete.impl;

import com.ixsadex.apollo.common.AutocompleteConstants;
import com.ixsadex.apollo.common.AutocompleteDocumentFactory;
import com.ixsadex.apollo.common.models.AutocompleteDocument;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.names.FusionResourceEntitySubType;

import java.util.Arrays;
import java.util.Optional;
import java.util.stream.Stream;

public class DefaultAutocompleteDocumentFactory implements AutocompleteDocumentFactory {
    /**
     * Each constant overrides the per-resource methods; the constructor string is what getType
     * returns and what generate stores as the document's surface type.
     */
    public enum SurfaceTypeEnum implements SurfaceType {

        FUSION_OBJECT_ID("fusion-object-id") {
            public String getLabel(FusionResource fusionResource) {
                return String.format("%s", fusionResource.getId());
            }

            public String getSurfaceForm(FusionResource fusionResource) {
                return fusionResource.getId();
            }

            public int getPriority(FusionResource fusionResource) {
                return AutocompleteConstants.FUSION_OBJ_ID_PRIORITY;
            }
        },

        FUSION_OBJECT_TYPE("fusion-object-type"){
            public String getLabel(FusionResource fusionResource) {
                return String.format("%s", fusionResource.getId());
            }

            public String getSurfaceForm(FusionResource fusionResource) {
                // Joins the type's pretty name and its raw name with a space: a pretty name
                // "Pretty" and a name "raw" give "Pretty raw".
                return String.format("%s %s", fusionResource.getType().getPrettyName(), fusionResource.getType().getName() );
            }

            public int getPriority(FusionResource fusionResource) {
                return AutocompleteConstants.FUSION_OBJ_TYPE_PRIORITY;
            }
        };

        private String type;

        SurfaceTypeEnum(String type) {
            this.type = type;
        }

        public String getType() {
            return this.type;
        }


    }

    /**
     * Streams the constants in declaration order, FUSION_OBJECT_ID first.
     */
    public Stream<SurfaceType> getSurfaceTypeStream() {
        return Arrays.stream(SurfaceTypeEnum.values());
    }

    public AutocompleteDocument generate(FusionResource fusionResource, SurfaceType surfaceType, Optional<FusionResourceEntitySubType> optionalFusionResourceEntity) {
        String form = surfaceType.getSurfaceForm(fusionResource);
        String label = surfaceType.getLabel(fusionResource);
        int priority = surfaceType.getPriority(fusionResource);

        // Canonical type is always "fusion-object" and the last argument is an empty string; the
        // surface type stored is the constant's string, not its enum name.
        AutocompleteDocument doc = new AutocompleteDocument("fusion-object", fusionResource.getCanonicalName(),
                label, surfaceType.getType(), form, priority, "");
        // The resource's raw type name is always added; the subtype field is added only when the
        // Optional is present, using whatever name the subtype reports.
        doc.setAdditionalField("fusionResourceType", fusionResource.getType().getName());
        if (optionalFusionResourceEntity.isPresent()) {
            FusionResourceEntitySubType fusionResourceEntitySubType = optionalFusionResourceEntity.get();
            doc.setAdditionalField(fusionResourceEntitySubType.getGeneralFieldName(), fusionResourceEntitySubType.getName());
        }

        return doc;
    }
}
