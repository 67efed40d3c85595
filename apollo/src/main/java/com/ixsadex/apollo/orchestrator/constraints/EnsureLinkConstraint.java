/*
 * Holds the link that an ensure-link constraint requires to exist, next to the id and query
 * parameters kept by Constraint. Jackson builds it through the annotated constructor, and the
 * schema annotations describe it under the type "ensure-link".
 */
package com.ixsadex.apollo.orchestrator.constraints;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.links.Link;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.List;
import java.util.Objects;

@Annotations.Schema(type = EnsureLinkConstraint.TYPE,
		title = "Ensure Link",
		description = "Ensure that a link between two objects exists")
public class EnsureLinkConstraint extends Constraint {

	public static final String TYPE = "ensure-link";

	@Annotations.SchemaProperty(title = "Link to create", required = true)
	final private Link link;

	@JsonCreator
	public EnsureLinkConstraint(@JsonProperty("id") String id,
								@JsonProperty("queryParams") List<QueryParam> queryParams,
								@JsonProperty("link") Link link) {
		super(id, queryParams);
		// The link is not checked for null here; a missing link stays null, and equals and
		// hashCode handle that through Objects.
		this.link = link;
	}

	@Override
	public String getType() { return TYPE; }

	@JsonProperty("link")
	public Link getLink() {
		return link;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof EnsureLinkConstraint)) return false;
		if (!super.equals(o)) return false;
		// Links are compared by Link.equals, which uses the relationship ID, so a constraint
		// holding a link equals one holding that link's reverse.
		return Objects.equals(link, ((EnsureLinkConstraint) o).link);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), link);
	}
}
