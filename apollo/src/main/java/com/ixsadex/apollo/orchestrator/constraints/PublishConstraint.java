/*
 * Constraint asking that an event about an entity be published through one of the service values
 * defined by PublishConstraintSolver. Jackson reads and writes the id, queryParams, service and
 * entity properties, and the first two are passed up to Constraint.
 */
package com.ixsadex.apollo.orchestrator.constraints;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.orchestrator.solvers.PublishConstraintSolver;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.List;
import java.util.Objects;

@Annotations.Schema(type = PublishConstraint.TYPE, title = "Publish Event", description = "Publish event to external orchestrator")
public class PublishConstraint extends Constraint {

	public static final String TYPE = "publish";

	private final PublishConstraintSolver.Service service;

	private final FusionResource entity;

	@JsonCreator
	public PublishConstraint(@JsonProperty("id") String id,
							 @JsonProperty("queryParams") List<QueryParam> queryParams,
							 @JsonProperty("service") PublishConstraintSolver.Service service,
							 @JsonProperty("entity") FusionResource entity) {

		super(id, queryParams);
		this.service = service;
		this.entity = entity;
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@JsonProperty("service")
	public PublishConstraintSolver.Service getService() {
		return service;
	}

	@JsonProperty("entity")
	public FusionResource getEntity() {
		return entity;
	}

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // Requires exactly the same runtime class, so an instance of a subclass never equals a
        // PublishConstraint, even when every field matches.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        // Then defers to Constraint for the ID and query parameters before comparing service and
        // entity with the null-safe Objects.equals.
        if (!super.equals(o)) {
            return false;
        }

        PublishConstraint that = (PublishConstraint) o;
        return Objects.equals(service, that.service) &&
                Objects.equals(entity, that.entity);
    }

    @Override
    public int hashCode() {
        // Combines the Constraint hash with service and entity, the fields that equals compares.
        return Objects.hash(super.hashCode(), service, entity);
    }
}
