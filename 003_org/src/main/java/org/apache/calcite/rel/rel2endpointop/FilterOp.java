/*
 * Builds a filter step. The constructor converts the RexNode condition into a JSON string once.
 * getAvroEncodedRequest and getEndpointOperatorName then pick either a plain filter request or a
 * join-table request that carries that string as its only expression. Both methods test the same
 * condition, late materialization enabled and canBeFolded, so the endpoint name and the payload
 * stay matched. Calling getFilterString with a non-empty prefix rebuilds and overwrites the stored
 * string, and that changes what later payloads carry.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.google.common.collect.ImmutableList;
import com.midadex.Avro;
import com.midadex.MidaDexException;
import com.midadex.protocol.CreateJoinTableRequest;
import com.midadex.protocol.FilterRequest;
import com.talrotix.planner.config.PlannerSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.util.JsonBuilder;

public class FilterOp extends EndpointOperatorBase {

	RelDataType inputRowType;
	RexNode filter;
	String resultTableName;
	String filterString;
	Map<Integer, String> fieldMap;
	Map<String, String> operatorOptions;
	PlannerSettings plannerSettings;
	RelOptCluster relOptCluster;

	public FilterOp(int id, EndpointOperator input, List<EndpointOperator> ssqInputs,
					String inputTableName, RelDataType inputRowType, RexNode filter,
					String resultTableName, Map<Integer, String> fieldMap,
					Map<String, String> options, PlannerSettings plannerSettings,
					boolean isParametrized, RelOptCluster relOptCluster) {
		// A null input becomes a null inputs list, not an empty one; ssqInputs is passed through
		// as given.
		super(Integer.valueOf(id), (input == null) ? null : ImmutableList.of(input), ssqInputs, options, isParametrized);
		// This must be the first entry, because getInputTableName reads index 0.
		inputTableNames.add(inputTableName);
		this.resultTableName = resultTableName;
		this.inputRowType = inputRowType;
		this.filter = filter;
		this.fieldMap = fieldMap;
		this.plannerSettings = plannerSettings;
		this.relOptCluster = relOptCluster;
		// Runs last because it reads inputRowType, fieldMap, plannerSettings and relOptCluster, so
		// all of them must already be assigned.
		buildFilterString("");
	}

	@Override
	public void accept(EndpointOpVisitor visitor) {
		visitor.visit(this);
	}



	/**
	 * Build the expression string  once and for all - this can be used in case we decide not to generate
	 * join-table  endpoint but the filter endpoint.
	 */
	void buildFilterString(String prefix) {
		filterString = "";
		List<RelDataTypeField> fieldList = inputRowType.getFieldList();
		RexToStringConverter rexToStringConverter = new RexToStringConverter(relOptCluster,false);

		Map<Integer, String> finalFieldMap;
		// The prefix only applies when no field map was supplied; a caller-supplied map is used
		// as-is and the prefix is ignored.
		if (fieldMap == null) {
			finalFieldMap = EndpointOpUtil.getFieldMap(fieldList, prefix, null, plannerSettings);
		} else
			finalFieldMap = fieldMap;
		// A null filter leaves filterString as the empty string, which is then sent as the
		// expression.
		if (filter != null) {
			// The cast requires a caller-supplied fieldMap to be a HashMap; any other Map
			// implementation throws ClassCastException here.
			filterString =
					rexToStringConverter.convertConditionToJsonString(filter, (HashMap<Integer, String>) finalFieldMap);
		}
	}

    //The filter can be folded into a join-table request only without subquery inputs and without an explicit field map
	boolean canBeFolded() {
		return (ssqInputs == null || ssqInputs.size() <= 0)
				&& fieldMap == null;
	}

	/**
	 * Method to return the endpoint-specific Avro-encoded request payload.
	 */
	@Override
	public byte[] getAvroEncodedRequest() throws MidaDexException {
		byte[] encodedRequest;
		// Folded case: the same filter string becomes the single expression of a join-table
		// request over the one input table.
		if (plannerSettings.isLateMaterializationEnabled() && canBeFolded()) {
			// Setup table names
			List<String> table_names = new ArrayList<String>();
			table_names.add(getInputTableName());

			// Folding requires fieldMap == null, so the columns come from the input row type
			List<String> column_names = new ArrayList<String>();
			// Column names are rebuilt with an empty prefix, whatever prefix getFilterString may
			// last have used for the expression.
			column_names.addAll(EndpointOpUtil.getFieldMap(inputRowType.getFieldList(), "", null, plannerSettings)
					.values());
			// Setup expressions
			List<String> expressions = new ArrayList<String>();
			expressions.add(filterString);
			CreateJoinTableRequest joinTableRequest = new CreateJoinTableRequest(resultTableName,
					table_names, column_names, expressions, this.options);
			encodedRequest = Avro.encode(joinTableRequest).array();
		} else {
			// Otherwise, or when late materialization is off, a plain filter request is built with
			// the input table, result table and the stored expression.
			FilterRequest filterRequest = new FilterRequest(getInputTableName(),
					resultTableName, filterString, options);
			encodedRequest = Avro.encode(filterRequest).array();
		}
		return encodedRequest;
	}

	/**
	 * Method to return endpoint-specific URI.
	 */
	@Override
	public String getEndpointOperatorName() {
		// This must test exactly the same condition as getAvroEncodedRequest, or the payload would
		// be sent to the wrong endpoint.
		if (plannerSettings.isLateMaterializationEnabled() && canBeFolded())
			return "/create/jointable";
		else
			return "/filter";
	}

	public RelDataType getInputRowType() {
		return inputRowType;
	}

	public String getFilterString(String prefix) {
		// A null or empty prefix returns the stored string unchanged, and that string may still
		// carry a prefix from an earlier call.
		if (prefix != null && !prefix.isEmpty()) {
			buildFilterString(prefix);
		}
		return filterString;
	}

	public String getInputTableName() {
		return inputTableNames.get(0);
	}

	@Override
	public String getOutputTableName() {
		return resultTableName;
	}

	@Override
	public String toString() {
		JsonBuilder jsonBuilder = new JsonBuilder();
		Map<String, Object> executionStepMap = jsonBuilder.map();
		// The label is written as /filter in both cases that getEndpointOperatorName chooses
		// between.
		executionStepMap.put("Endpoint", "/filter");
		executionStepMap.put("Step number", this.id);
		executionStepMap.put("tableName", getInputTableName());
		executionStepMap.put("viewName", this.resultTableName);
		executionStepMap.put("expression", filterString);
		if (this.options != null && this.options.size() > 0) {
			executionStepMap.put("options", this.options);
		}
		executionStepMap.put("inputs_list", getInputsList());
		return jsonBuilder.toJsonString(executionStepMap);
	}


}
