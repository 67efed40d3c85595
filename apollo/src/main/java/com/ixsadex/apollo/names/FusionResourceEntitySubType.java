package com.ixsadex.apollo.names;

/**
 * The sub-type of an entity (e.g. the blob type of a blob), given to autocomplete documents as the
 * value of the field {@link #getGeneralFieldName()}.
 */
public interface FusionResourceEntitySubType {

    String getName();

    boolean isNull();

    String getGeneralFieldName();
}
