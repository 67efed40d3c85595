package com.ixsadex.apollo.links;

import com.google.common.annotations.VisibleForTesting;
import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.names.FusionResource;

import java.util.List;

/**
 * Interface for Link extractors that inspect or introspect the properties of
 * resources to search for Link properties and extract them.
 */
public interface LinkExtractor {
    List<Link> extract(Entity entity);
    List<Link> extract(Object resource, String ownerDisplayName);
    @VisibleForTesting
    List<Link> extract(FusionResource resource, Object object);
}
