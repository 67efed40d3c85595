package com.ixsadex.apollo.rest;

import com.ixsadex.apollo.names.FusionResource;

import java.util.LinkedHashSet;

/**
 * The objects (type and id) a request names in its "relatedObjectIds" query param
 */
public class ObjectTypesWithIds extends LinkedHashSet<FusionResource> {
}
