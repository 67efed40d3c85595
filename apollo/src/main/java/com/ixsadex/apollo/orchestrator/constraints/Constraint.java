/*
 * Base type for orchestrator constraints, read and written by Jackson as JSON objects whose "type"
 * property picks the subclass from the names listed below. Each constraint carries an ID and an
 * immutable list of param/value query parameters, which subclasses pass up through the protected
 * constructor. Subclasses add their own target fields and report their type name through getType,
 * which is kept out of the JSON because the type property already carries it. Equality and hashing
 * here cover the ID and query parameters.
 */
package com.ixsadex.apollo.orchestrator.constraints;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.google.common.collect.ImmutableList;
import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Collections;
import java.util.List;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME,
		include = JsonTypeInfo.As.PROPERTY,
		property = "type")
@JsonSubTypes({
		@JsonSubTypes.Type(value = EnsureObjectConstraint.class,
				name = "ensure-object"),
		@JsonSubTypes.Type(value = EnsureLinkConstraint.class,
				name = "ensure-link"),
		@JsonSubTypes.Type(value = ObjectNonExistenceConstraint.class,
				name = ObjectNonExistenceConstraint.TYPE),
		@JsonSubTypes.Type(value = EnsureCollectionFeatureConstraint.class,
				name = EnsureCollectionFeatureConstraint.TYPE),
		@JsonSubTypes.Type(value = PublishConstraint.class, name = PublishConstraint.TYPE)
})
public abstract class Constraint implements Entity {

	@Annotations.SchemaProperty(title = "ID", required = true)
	private final String id;

	@Annotations.SchemaProperty(title = "Query Params")
	private final List<QueryParam> queryParams;

	public static final List<QueryParam> NO_PARAMS = Collections.emptyList();

	// A null list becomes an empty list and any other list is copied into an ImmutableList, so
	// getQueryParams never returns null and later changes to the caller's list do not show
	// through; ImmutableList.copyOf throws NullPointerException on a null element.
	protected Constraint(String id, List<QueryParam> queryParams) {
		this.id = id;
		if (queryParams == null) {
			this.queryParams = Collections.emptyList();
		} else {
			this.queryParams = ImmutableList.copyOf(queryParams);
		}
	}

	@Override
	@JsonProperty("id")
	public final String getId() { return id; }


	@JsonProperty("queryParams")
	public final List<QueryParam> getQueryParams() {
		return queryParams;
	}

	@JsonIgnore
	public abstract String getType();

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (!(o instanceof Constraint)) return false;

        Constraint that = (Constraint) o;

        // Two null IDs count as equal here; the query parameter lists are then compared with
        // List.equals.
        if (getId() != null ? !getId().equals(that.getId()) : that.getId() != null) return false;
        return getQueryParams() != null ? getQueryParams().equals(that.getQueryParams()) : that.getQueryParams() == null;

    }

    @Override
    public int hashCode() {
        // Mixes the id and queryParams hashes with the usual 31 multiplier, null counting as 0,
        // over the same fields equals compares.
        int result = getId() != null ? getId().hashCode() : 0;
        result = 31 * result + (getQueryParams() != null ? getQueryParams().hashCode() : 0);
        return result;
    }

    // One query parameter as a param/value pair; ConstraintQueryParamHelper matches the param
    // against namespace-qualified keys, ignoring case.
    public static class QueryParam {
		@Annotations.SchemaProperty(title = "Query Param", required = true)
		private final String param;

		@Annotations.SchemaProperty(title = "Value", required = true)
		private final String value;

		@JsonCreator
		public QueryParam(@JsonProperty("param") String param,
						  @JsonProperty("value") String value) {
			this.param = param;
			this.value = value;
		}

		@JsonProperty("param")
		public String getParam() {
			return param;
		}

		@JsonProperty("value")
		public String getValue() {
			return value;
		}
	}
}
