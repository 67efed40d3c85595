/*
 * Describes a projection step that the /create/jointable endpoint runs over a single input table.
 * Each projection RexNode is converted to a string against a field map rebuilt from the input row
 * type, and the resulting list is sent as the request's column list together with an empty filter
 * expression. The conversion runs again on every getAvroEncodedRequest call rather than once at
 * construction.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.google.common.collect.ImmutableList;
import com.midadex.Avro;
import com.midadex.MidaDexException;
import com.midadex.protocol.CreateJoinTableRequest;
import com.talrotix.planner.TalrotixPlannerContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexNode;

public class ProjectOp extends EndpointOperatorBase {

	String projection_name;
	Map<String, String> options;
	List<RexNode> projections;
	RelDataType inputRowType;
	RelDataType outRowType;

	ProjectOp(Integer id, EndpointOperator input, String table_name, RelDataType inputRowType,
			  RelDataType outRowType, String projection_name, Map<String, String> options,
			  List<RexNode> projections, boolean isParametrized, RelOptCluster relOptCluster) {
		// Uses the single-input base constructor, so no subquery inputs are attached.
		super(id, input, isParametrized);
		// The request later reads index 0, so this must be the first entry.
		inputTableNames.add(table_name);
		this.projection_name = projection_name;
		this.inputRowType = inputRowType;
		this.outRowType = outRowType;
		this.projections = projections;
		this.options = options;
		this.relOptCluster = relOptCluster;
	}

	RelOptCluster relOptCluster;
	@Override
	public String getEndpointOperatorName() {
		return "/create/jointable";
	}

	@Override
	public byte[] getAvroEncodedRequest() throws MidaDexException {
		String exprString ="";
		// Never reassigned, so the request always carries one empty filter expression.
		String filterString = "";
		ArrayList<String> exprList = new ArrayList<>();
		List<RelDataTypeField> fieldList = inputRowType.getFieldList();
		RexToStringConverter rexToStringConverter = new RexToStringConverter(relOptCluster,true);
		// The planner context must be a TalrotixPlannerContext, or this cast throws.
		HashMap<Integer, String> fieldMap =
				EndpointOpUtil.getFieldMap(fieldList, "",null,((TalrotixPlannerContext)relOptCluster.getPlanner().getContext()).getPlannerSettings());

		// Output columns keep the order of projections; the field map uses an empty prefix.
		for (RexNode expr: projections) {
			exprString = rexToStringConverter.convertExprToStr(null, expr, fieldMap);
			exprList.add(exprString);
		}
		// Setup join table request
		CreateJoinTableRequest joinTableRequest = new CreateJoinTableRequest(projection_name,
				ImmutableList.of(inputTableNames.get(0)), exprList, ImmutableList.of(filterString), options);

		byte[] encodedRequest = Avro.encode(joinTableRequest).array();
		return encodedRequest;
	}

	@Override
	public String getOutputTableName() {
		return projection_name;
	}
}
