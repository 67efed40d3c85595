/*
 * Describes a join-table step. Table names, column expressions and filter expressions are kept as
 * given and packed into a CreateJoinTableRequest for /create/jointable. selectColumns replaces the
 * column list with a chosen, aliased subset and keeps a full-width copy. getOperatorOptions uses
 * that copy to serialize the distribution context, and adds query metadata taken from the join
 * RelNode.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.midadex.Avro;
import com.midadex.MidaDexException;
import com.midadex.protocol.CreateJoinTableRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.rules.TalrotixRelDistributionContext;
import org.apache.calcite.util.JsonBuilder;

public class JoinOp extends EndpointOperatorBase {

	private final TalrotixRelDistributionContext relDistributionContext;
	private final RelNode joinNode;

	/**
	 * JoinOp represents  an endpoint-specific relational operator.
	 */
	String joinTableName;
	/**
	 * Shared by reference with inputTableNames after construction, so a change to either list
	 * shows in both.
	 */
	List<String> tableNames;
	List<String> columnNames;
	List<String> expressions;

	Map<Integer, String> fieldMap;

	/**
	 * If the column names are in some way changed, this field will have the updated
	 * names (it is essentially the same column names but with aliases, so they can be in
	 * different order for instance
	 */
	List<String> distributionColumnNames;

	public JoinOp(Integer id,
				  List<EndpointOperator> inputs,
				  List<EndpointOperator> ssqInputs,
				  String joinTableName,
				  List<String> tableNames,
				  List<String> columnNames,
				  List<String> expressions,
				  Map<String, String> options,
				  Map<Integer, String> fieldMap,
				  boolean isParametrized,
				  TalrotixRelDistributionContext relDistributionContext,
				  RelNode joinNode) {
		super(id, inputs, ssqInputs, options, isParametrized);
		this.joinTableName = joinTableName;
		this.tableNames = tableNames;
		this.columnNames = columnNames;
		this.expressions = expressions;
		this.fieldMap = fieldMap;
		// Writes ttl -1 into the options map, overriding any ttl the caller supplied.
		this.options.put("ttl", "-1");
		this.relDistributionContext = relDistributionContext;
        this.joinNode = joinNode;

		inputTableNames = this.tableNames;
	}

	@Override
	public void accept(EndpointOpVisitor visitor) {
		visitor.visit(this);
	}

	public CreateJoinTableRequest getJoinRequest() {
		// The column list passes through fixUpKiFunctions only for the request; the columnNames
		// field itself is left unchanged.
		List<String> prunedColumnNames = EndpointOpUtil.fixUpKiFunctions(columnNames);
		CreateJoinTableRequest joinTableRequest = new CreateJoinTableRequest(joinTableName, tableNames,
				prunedColumnNames, expressions, options);
		return joinTableRequest;
	}

	/**
	 * Method to return the endpoint-specific Avro-encoded request payload.
	 */
	@Override
	public byte[] getAvroEncodedRequest() throws MidaDexException {
		byte[] encodedRequest = Avro.encode(getJoinRequest()).array();
		return encodedRequest;
	}

	/**
	 * Method to return endpoint-specific URI.
	 */
	@Override
	public String getEndpointOperatorName() {
		return "/create/jointable";
	}

	public Map<Integer, String> getFieldMap() {
		return fieldMap;
	}

	@Override
	public Map<String, String> getOperatorOptions() {
		// Relies on the base call to prepare the inherited operatorOptions map that the lines
		// below write into.
		super.getOperatorOptions();

		if (relDistributionContext != null) {
			// Prefers the full-width, position-preserving list built by selectColumns, so the
			// distribution is described against the original column slots.
			operatorOptions.put(EndpointOperator.OperatorOptions.OPERATOR_OPTION_EXPECTED_RESULT_DISTRIBUTION, relDistributionContext.toString(
					(distributionColumnNames != null) ? distributionColumnNames : columnNames));
		}

        EndpointOpUtil.initQueryMetadata(this.joinNode, operatorOptions);

        return operatorOptions;
	}

	@Override
	public String getOutputTableName() {
		return joinTableName;
	}


	public void setOutputTableName(String tableName) {
		this.joinTableName = tableName;
	}

	public List<String> getColumnNames() {
		return this.columnNames;
	}

	/**
	 * Needs fieldMap to be non-null, names at least as long as refs, and every ref a valid index
	 * into columnNames. For example, with columnNames [a,b,c], fieldMap {0:a0,2:a2}, refs [2,0]
	 * and names [x,y], columnNames becomes [a2 AS x, a0 AS y] and distributionColumnNames becomes
	 * [a0 AS y, b, a2 AS x].
	 */
	public void selectColumns(List<Integer> refs, List<String> names) {
		List<String> selected = new ArrayList<>();
		List<String> byPosition = new ArrayList<>(columnNames);

		// Walking backwards and inserting at the front keeps the order of refs. If a ref is
		// repeated, it appears twice in selected, and the entry with the lower i is the one left
		// in byPosition.
		for (int i = refs.size() - 1; i >= 0; --i) {
			String column = fieldMap.get(refs.get(i)) + " AS " + names.get(i);
			selected.add(0, column);
			byPosition.set(refs.get(i), column);
		}

		columnNames = selected;
		distributionColumnNames = byPosition;
	}

	/**
	 * True once selectColumns has run, because only that method sets distributionColumnNames.
	 */
	public boolean isColumnsSelected() {
	    return distributionColumnNames != null;
    }

	public void setColumnNames(List<String> column_names) {
		this.columnNames = column_names;
	}

	@Override
	public String toString() {
		JsonBuilder jsonBuilder = new JsonBuilder();
		Map<String, Object> executionStepMap = jsonBuilder.map();
		executionStepMap.put("Endpoint", "/create/jointable");
		executionStepMap.put("Step number", this.id);
		executionStepMap.put("joinTableName", this.joinTableName);
		executionStepMap.put("tableNames", this.tableNames);
		executionStepMap.put("columnNames", this.columnNames);
		executionStepMap.put("expressions", this.expressions);
		if (this.options != null && this.options.size() > 0) {
			executionStepMap.put("options", this.options);
		}
		executionStepMap.put("inputs_list", getInputsList());
		return jsonBuilder.toJsonString(executionStepMap);
	}
}
