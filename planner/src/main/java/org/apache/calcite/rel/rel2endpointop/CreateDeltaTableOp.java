/*
 * Represents a plan step that creates a delta table, named by the caller, from the output table of
 * one input operator. It encodes the step as an Avro request for "/create/deltatable", and the
 * step is always reported as materialized.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.midadex.Avro;
import com.midadex.MidaDexException;
import com.midadex.protocol.CreateDeltaTableRequest;

import java.util.Map;

import org.apache.calcite.rel.type.RelDataType;

public class CreateDeltaTableOp extends EndpointOperatorBase {
	String tableName;
	RelDataType outRowType;
	
	public CreateDeltaTableOp(Integer execStepNum, EndpointOperator input, String tableName, RelDataType outRowType, Map<String,String> options) {
		super(execStepNum, input, options, false);
		// The input must be non-null. Its output table name becomes entry 0 of inputTableNames,
		// which getAvroEncodedRequest reads as the source table.
		this.inputTableNames.add(input.getOutputTableName());
		this.tableName = tableName;
		this.outRowType = outRowType;
	}

	@Override
	public void accept(EndpointOpVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public byte[] getAvroEncodedRequest() throws MidaDexException {
		CreateDeltaTableRequest createDeltaTableRequest = new CreateDeltaTableRequest(
				this.tableName, this.inputTableNames.get(0), this.options);
		byte[] encodedRequest = Avro.encode(createDeltaTableRequest).array();
		return encodedRequest;
	}


	@Override
	public String getEndpointOperatorName() {
		return "/create/deltatable";
	}

	@Override
	public boolean isMaterialized() {
		return true;
	}

	public String getInputTableName() {
		return getInput().getOutputTableName();
	}

	@Override
	public String getOutputTableName() {
		return this.tableName;
	}

	public RelDataType getOutputRowType() {
		return outRowType;
	}

	public RelDataType getInputRowType() {
		return outRowType;
	}
}
