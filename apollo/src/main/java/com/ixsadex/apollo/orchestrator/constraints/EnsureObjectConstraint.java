/*
 * Describes an ensure-object constraint on top of the id and query parameters kept by Constraint.
 * It holds the target resource, an optional app context, and either an inline object or a template
 * resource to copy from. Jackson creates it through the annotated constructor and writes it
 * through the getters. The schema annotations mark the three resource fields as resource
 * references and only target as required. Equality covers every field plus the parent's fields.
 */
package com.ixsadex.apollo.orchestrator.constraints;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableMap;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

@Annotations.Schema(type = EnsureObjectConstraint.TYPE,
		title = "Ensure Object",
		description = "Ensure that an object exists")
public class EnsureObjectConstraint extends Constraint {

	public static final String TYPE = "ensure-object";

	@Annotations.SchemaProperty(title = "Resource to create", required = true)
	@Annotations.StringProperty(reference = FusionResourceType.RESOURCE)
	final private FusionResource target;

	@Annotations.SchemaProperty(title = "App the resource is created in the context of")
	@Annotations.StringProperty(reference = FusionResourceType.RESOURCE)
	final private FusionResource app;

	@Annotations.SchemaProperty(title = "Object to create")
	final private Map<String, Object> instance;

	@Annotations.SchemaProperty(title = "Resource to copy the object from")
	@Annotations.StringProperty(reference = FusionResourceType.RESOURCE)
	final private FusionResource template;

	@JsonCreator
	public EnsureObjectConstraint(@JsonProperty("id") String id,
								  @JsonProperty("queryParams") List<QueryParam> queryParams,
								  @JsonProperty("target") FusionResource target,
								  @JsonProperty("app") FusionResource app,
								  @JsonProperty("instance") Map<String, Object> instance,
								  @JsonProperty("template") FusionResource template) {
		super(id, queryParams);
		this.target = target;
		this.app = app;
		// The caller's map is copied into a LinkedHashMap, which keeps its key order, and wrapped
		// read-only. Later changes to the caller's map itself do not reach this field, and
		// getInstance cannot change it. A null map becomes an empty map.
		this.instance = instance == null ? Collections.emptyMap() : Collections.unmodifiableMap(new LinkedHashMap<>(instance));
		this.template = template;
	}

	@Override
	public String getType() { return TYPE; }

	@JsonProperty("target")
	public FusionResource getTargetResource() {
		return target;
	}

	@JsonProperty("app")
	public FusionResource getAppResource() {
		return app;
	}

	@JsonProperty("instance")
	public Map<String, Object> getInstance() {
		return instance;
	}

	@JsonProperty("template")
	public FusionResource getTemplate() {
		return template;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof EnsureObjectConstraint)) return false;
		if (!super.equals(o)) return false;
		EnsureObjectConstraint that = (EnsureObjectConstraint) o;
		// Because instance is never null, a constraint without an instance equals one with an
		// empty instance.
		return Objects.equals(target, that.target) && Objects.equals(app, that.app) &&
				Objects.equals(instance, that.instance) && Objects.equals(template, that.template);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), target, app, instance, template);
	}
}
