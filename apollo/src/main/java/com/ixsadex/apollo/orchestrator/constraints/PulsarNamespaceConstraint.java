/*
 * Constraint naming a Pulsar namespace together with whether it should be created or deleted. The
 * constructor takes no query parameters and passes null to Constraint, which stores an empty list
 * in its place.
 */
package com.ixsadex.apollo.orchestrator.constraints;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Objects;

@Annotations.Schema(type = PulsarNamespaceConstraint.TYPE,
		title = "Ensure Pulsar Namespace Non Existence",
		description = "Ensure that an object does not exist")
public class PulsarNamespaceConstraint extends Constraint {

	public static final String TYPE = "pulsar-namespace";

	@Annotations.SchemaProperty(title = "Namespace to delete")
	final private String target;

	@Annotations.SchemaProperty(title = "Type of constraint")
	private final NamespaceConstraintAction constraintAction;

	@JsonCreator
	public PulsarNamespaceConstraint(@JsonProperty("id") String id,
									 @JsonProperty("target") String target,
									 @JsonProperty("constraintType") NamespaceConstraintAction constraintType) {
		super(id, null);
		this.target = target;
		this.constraintAction = constraintType;
	}

	@Override
	public String getType() { return TYPE; }

	@JsonProperty("target")
	public String getTarget() {
		return target;
	}

	@JsonProperty("constraintAction")
	public NamespaceConstraintAction getConstraintAction() {
		return constraintAction;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof PulsarNamespaceConstraint)) return false;
		if (!super.equals(o)) return false;
		PulsarNamespaceConstraint that = (PulsarNamespaceConstraint) o;
		// After Constraint's ID and query parameter check, target is compared null-safely and the
		// action by reference, which is exact for enum constants.
		return Objects.equals(target, that.target) && constraintAction == that.constraintAction;
	}

	@Override
	public int hashCode() {
		// Folds the target hash into Constraint's hash with the 31 multiplier, null counting as 0.
		int result = super.hashCode();
		result = 31 * result + (target != null ? target.hashCode() : 0);
		return result;
	}

	/**
	 * The two actions a namespace constraint can request; by default Jackson reads them from their
	 * constant names.
	 */
	public enum NamespaceConstraintAction {
		CREATE,
		DELETE

	}

}
