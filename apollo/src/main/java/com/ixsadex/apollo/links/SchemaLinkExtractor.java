/*
 * Collects DependsOn links from an object to the resources its schema marks as references. Every
 * extract overload ends in extract(FusionResource, Object), which builds a SchemaProcessor with a
 * visitor and runs it over the source. The visitor handles plain properties, array items and map
 * values whose schema is a StringType with a reference. It appends one link per non-empty value to
 * a list, which is returned once processing ends.
 */
package com.ixsadex.apollo.links;

import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.common.util.StringUtils;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.pipeline.schema.AccessibleProperty;
import com.ixsadex.apollo.pipeline.schema.AnyType;
import com.ixsadex.apollo.pipeline.schema.ArrayType;
import com.ixsadex.apollo.pipeline.schema.DefaultSchemaProcessorFactory;
import com.ixsadex.apollo.pipeline.schema.SchemaProcessor;
import com.ixsadex.apollo.pipeline.schema.SchemaProcessorFactory;
import com.ixsadex.apollo.pipeline.schema.StringType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

public class SchemaLinkExtractor implements LinkExtractor {

    /**
     * Empty when built by the no-argument constructor, which leaves each created link's origin
     * null. The other constructors wrap the given string with Optional.of, so passing a null
     * origin there throws NullPointerException.
     */
    private final Optional<String> linkOrigin;
    private final SchemaProcessorFactory schemaProcessorFactory;

    public SchemaLinkExtractor() {
        this.linkOrigin = Optional.empty();
        this.schemaProcessorFactory = new DefaultSchemaProcessorFactory();
    }

    public SchemaLinkExtractor(String linkOrigin) {
        this(linkOrigin, new DefaultSchemaProcessorFactory());
    }

    public SchemaLinkExtractor(String linkOrigin, SchemaProcessorFactory schemaProcessorFactory) {
        this.schemaProcessorFactory = schemaProcessorFactory;
        this.linkOrigin = Optional.of(linkOrigin);
    }

    @Override
    public List<Link> extract(Entity source) {
        // Uses the entity's own id as the source id.
        return extract(source, source.getId());
    }

    @Override
    public List<Link> extract(Object source, String sourceId) {
        // FusionResource.of derives the link subject from the object and id, and the same object
        // is then walked by the schema processor.
        FusionResource thisResource = FusionResource.of(source, sourceId);
        return extract(thisResource, source);
    }

    @Override
    public List<Link> extract(FusionResource sourceResource, Object source) {
        // A fresh list for each call, filled by the visitor callbacks while process runs below.
        List<Link> links = new ArrayList<>();

        SchemaProcessor linkFinder = this.schemaProcessorFactory.create(new SchemaProcessor.Visitor() {
            @Override
            public void visitProperty(Object object, String name, @Nullable Object value, AccessibleProperty property, AnyType anyType) {
                if (anyType instanceof StringType && ((StringType) anyType).getReference() != null) {
                    extractLink((String) value, (StringType) anyType);
                }
            }

            @Override
            public void visitArray(Collection<Object> values, ArrayType arrayType) {
                // Only string item schemas are examined. Each item is cast to String, so a
                // non-string item under a referencing StringType throws ClassCastException.
                AnyType anyType = arrayType.getItems();
                if (anyType instanceof StringType) {
                    for (Object value : values) {
                        if (((StringType) anyType).getReference() != null) {
                            extractLink((String) value, (StringType) anyType);
                        }
                    }
                }
            }

            @Override
            public void visitMapProperty(Map<String, Object> map, String key, @Nullable Object value, AnyType anyType) {
                if (anyType instanceof StringType && ((StringType) anyType).getReference() != null) {
                    extractLink((String) value, (StringType) anyType);
                }
            }

            void extractLink(@Nullable String value, StringType valueSchema) {
                // Values that StringUtils.isEmpty rejects, including null, yield no link.
                if (valueSchema.getReference() != null && !StringUtils.isEmpty(value)) {
                    FusionResourceType resourceType = FusionResourceType.of(valueSchema.getReference());

                    final FusionResource resource;
                    // A RESOURCE reference means the value already carries its type, as in
                    // "pipeline/test", so it is parsed whole. Any other reference type is paired
                    // with the value as a bare id.
                    if (FusionResourceType.RESOURCE == resourceType) {
                        resource = FusionResource.fromString(value);
                    } else {
                        resource = FusionResource.create(resourceType, value);
                    }

                    links.add(Link.create(sourceResource, resource, LinkType.DependsOn, linkOrigin.orElse(null)));
                }
            }
        });

        // This call must come before the return, since the visitor adds to links only while
        // processing.
        linkFinder.process(source);

        return links;

    }
}
