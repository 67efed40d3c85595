/*
 * Constraint asking that a given resource not exist, carrying only the target resource on top of
 * the ID and query parameters held by Constraint. Its getter is named getTargetResource but writes
 * the "target" property, the same name the constructor reads, so the JSON reads back the same.
 */
package com.ixsadex.apollo.orchestrator.constraints;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.List;

@Annotations.Schema(type = ObjectNonExistenceConstraint.TYPE,
		title = "Ensure Object Non Existence",
		description = "Ensure that an object does not exist")
public class ObjectNonExistenceConstraint extends Constraint {

	public static final String TYPE = "object-non-existence";

	@Annotations.SchemaProperty(title = "Resource to delete")
	@Annotations.StringProperty(reference = FusionResourceType.RESOURCE)
	final private FusionResource target;

	@JsonCreator
	public ObjectNonExistenceConstraint(@JsonProperty("id") String id,
										@JsonProperty("queryParams") List<QueryParam> queryParams,
										@JsonProperty("target") FusionResource target) {
		super(id, queryParams);
		this.target = target;
	}

	@Override
	public String getType() { return TYPE; }

	@JsonProperty("target")
	public FusionResource getTargetResource() {
		return target;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;

		if (!(o instanceof ObjectNonExistenceConstraint)) return false;
		// Runs the Constraint check of ID and query parameters before comparing target, so both
		// levels must match.
		if (!super.equals(o)) return false;

		ObjectNonExistenceConstraint that = (ObjectNonExistenceConstraint) o;

		return target != null ? target.equals(that.target) : that.target == null;

	}

	@Override
	public int hashCode() {
		// Folds the target hash into Constraint's hash with the 31 multiplier, null counting as 0.
		int result = super.hashCode();
		result = 31 * result + (target != null ? target.hashCode() : 0);
		return result;
	}
}
