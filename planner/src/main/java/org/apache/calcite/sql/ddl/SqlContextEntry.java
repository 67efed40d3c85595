/*
 * Holds one entry of object context: an object name, a type, a description, a list of rules and
 * three ordered key-value maps for comments, samples and options. The maps are built from parsed
 * node lists by PlannerUtils.getMapOptions. getObjectContextInfo passes every field to a protocol
 * object_context_info, with the name flattened to a string.
 */
package org.apache.calcite.sql.ddl;

import com.midadex.protocol.object_context_info;
import com.talrotix.planner.NameUtils;
import com.talrotix.planner.PlannerUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.parser.SqlParserPos;

public class SqlContextEntry {
	private SqlIdentifier objectName;
	private String objectType;
	private String objectDescription;
	private List<String> objectRules;
	private LinkedHashMap<String, String> objectComments;
	private LinkedHashMap<String, String> objectSamples;
	private LinkedHashMap<String, String> objectOptions;

	public SqlContextEntry() {
		// The defaults are a star name, empty strings, an empty rule list and empty maps, so the
		// setters can then fill in fields one at a time.
		this.objectName = SqlIdentifier.star(SqlParserPos.ZERO);
		this.objectType = "";
		this.objectDescription = "";
		this.objectRules = new ArrayList<>();
		// LinkedHashMap keeps entries in the order they were added.
		this.objectComments = new LinkedHashMap<String, String>();
		this.objectSamples = new LinkedHashMap<String, String>();
		this.objectOptions = new LinkedHashMap<String, String>();
	}

	/**
	 * The rules list is kept as given, while each of the three node lists is converted to a map
	 * with the same false flag.
	 */
	public SqlContextEntry(SqlIdentifier objectName, String objectType, String objectDescription,
	                       List<String> objectRules, SqlNodeList objectComments, SqlNodeList objectSamples,
	                       SqlNodeList objectOptions) {
		this.objectName = objectName;
		this.objectDescription = objectDescription;
		this.objectType = objectType;
		this.objectRules = objectRules;
		this.objectComments =  PlannerUtils.getMapOptions(objectComments, false);
		this.objectSamples =  PlannerUtils.getMapOptions(objectSamples, false);
		this.objectOptions =  PlannerUtils.getMapOptions(objectOptions, false);
	}

	public String getObjectDescription() {
		return objectDescription;
	}

	/**
	 * This setter takes a node rather than a string and reads it as a literal's string value, so
	 * it must be passed a literal.
	 */
	public void setObjectDescription(SqlNode objectDescription) {
		this.objectDescription = ((SqlLiteral) objectDescription).getValueAs(String.class);
	}

	public SqlIdentifier getObjectName() {
		return objectName;
	}

	public void setObjectName(SqlIdentifier objectName) {
		this.objectName = objectName;
	}

	public String getObjectType() {
		return objectType;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	public List<String> getObjectRules() {
		return objectRules;
	}

	public void setObjectRules(List<String> objectRules) {
		this.objectRules = objectRules;
	}

	public LinkedHashMap<String, String> getObjectComments() {
		return objectComments;
	}

	/**
	 * This setter and the two below it replace the whole map instead of merging into the existing
	 * one.
	 */
	public void setObjectComments(SqlNodeList nodeList) {
		this.objectComments =  PlannerUtils.getMapOptions(nodeList, false);
	}

	public void setObjectSamples(SqlNodeList nodeList) {
		this.objectSamples =  PlannerUtils.getMapOptions(nodeList, false);
	}

	public void setObjectOptions(SqlNodeList nodeList) {
		this.objectOptions =  PlannerUtils.getMapOptions(nodeList, false);
	}

	public LinkedHashMap<String, String> getObjectSamples() {
		return objectSamples;
	}

	public LinkedHashMap<String, String> getObjectOptions() {
		return objectOptions;
	}

	/**
	 * Each call builds a new protocol object from the fields as they are at that moment.
	 */
	public object_context_info getObjectContextInfo() {
		return new object_context_info(	NameUtils.getIdentifierNameAsString(objectName),
										this.objectType,
										this.objectDescription,
										this.objectRules,
										this.objectComments,
										this.objectSamples,
										this.objectOptions );
	}
}
