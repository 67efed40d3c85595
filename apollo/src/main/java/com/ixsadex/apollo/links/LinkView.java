/*
 * Turns a Link into the flat form shown in entity responses. The subject and object become their
 * simple "type:id" strings, and the link type is kept as it is. The values are captured once by of
 * and exposed through the JSON getters.
 */
package com.ixsadex.apollo.links;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The form in which a {@link Link} is shown in the "links" of an entity response.
 */
public class LinkView {

    private final String subject;
    private final String object;
    private final LinkType linkType;

    private LinkView(String subject, String object, LinkType linkType) {
        this.subject = subject;
        this.object = object;
        this.linkType = linkType;
    }

    public static LinkView of(Link link) {
        // The link's own direction is kept as it stands, so a link and its reverse show up
        // differently.
        return new LinkView(link.getSubject().getSimpleName(), link.getObject().getSimpleName(), link.getLinkType());
    }

    @JsonProperty("subject")
    public String getSubject() {
        return subject;
    }

    @JsonProperty("object")
    public String getObject() {
        return object;
    }

    @JsonProperty("linkType")
    public LinkType getLinkType() {
        return linkType;
    }
}
