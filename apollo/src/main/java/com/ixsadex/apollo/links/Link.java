package com.ixsadex.apollo.links;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.names.FusionResource;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * A relationship "subject linkType object" between two resources, e.g.
 * "collection:products InContextOf app:shop". A link and its {@link #reverse()} state the same
 * relationship and share one ID. The originator names what created the link (e.g. a link
 * extractor), so that it can replace its own links later.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class Link implements Entity {

    private final FusionResource subject;
    private final FusionResource object;
    private final LinkType linkType;
    private final String originator;

    @JsonCreator
    Link(@JsonProperty("subject") FusionResource subject,
         @JsonProperty("object") FusionResource object,
         @JsonProperty("linkType") LinkType linkType,
         @JsonProperty("originator") String originator) {
        Preconditions.checkNotNull(subject, "Link subject may not be null");
        Preconditions.checkNotNull(object, "Link object may not be null");
        Preconditions.checkNotNull(linkType, "Link type may not be null");
        this.subject = subject;
        this.object = object;
        this.linkType = linkType;
        this.originator = originator == null ? "" : originator;
    }

    public static Link create(FusionResource subject, FusionResource object, LinkType linkType) {
        return new Link(subject, object, linkType, null);
    }

    public static Link create(FusionResource subject, FusionResource object, LinkType linkType, String originator) {
        return new Link(subject, object, linkType, originator);
    }

    @JsonProperty("subject")
    public FusionResource getSubject() {
        return subject;
    }

    @JsonProperty("object")
    public FusionResource getObject() {
        return object;
    }

    @JsonProperty("linkType")
    public LinkType getLinkType() {
        return linkType;
    }

    @JsonProperty("originator")
    public String getOriginator() {
        return originator;
    }

    /** The same relationship read from the object's side */
    public Link reverse() {
        return new Link(object, subject, linkType.inverse(), originator);
    }

    /** The ID of the relationship (the same for the link and its reverse); usable as a store node name */
    @Override
    @JsonProperty("id")
    public String getId() {
        Link forward = this;
        if (linkType != linkType.normalize()
            || (linkType == linkType.inverse() && subject.getSimpleName().compareTo(object.getSimpleName()) > 0)) {
            forward = reverse();
        }
        String id = forward.subject.getSimpleName() + "|" + forward.linkType + "|" + forward.object.getSimpleName();
        return URLEncoder.encode(id, StandardCharsets.UTF_8);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof Link && getId().equals(((Link) o).getId()));
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }

    @Override
    public String toString() {
        return subject + " " + linkType + " " + object;
    }
}
