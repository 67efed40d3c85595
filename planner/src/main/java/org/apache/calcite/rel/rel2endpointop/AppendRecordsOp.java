/*
 * Represents an /append/records step that copies rows from a source table into a target table
 * through a field map, encoded as an Avro AppendRecordsRequest. The source table name is stored in
 * the inherited inputTableNames list and read back at index 0 by both the encoder and the JSON
 * description. The target table is reported as this step's output for later steps.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.google.common.collect.ImmutableList;
import com.midadex.Avro;
import com.midadex.MidaDexException;
import com.midadex.protocol.AppendRecordsRequest;

import java.util.List;
import java.util.Map;

import org.apache.calcite.util.JsonBuilder;

public class AppendRecordsOp extends EndpointOperatorBase {

  private final String targetTableName;
  private final Map<String, String> fieldmap;

  AppendRecordsOp(Integer id, EndpointOperator input,
                  List<EndpointOperator> ssqInputs,
                  String targetTableName,
                  String inputTableName, Map<String, String> fieldmap,
                  Map<String, String> options,
                  boolean isParametrized) {
    // A null input becomes a null input list rather than a one-element list, so a step with only
    // subquery inputs, or none at all, can be built. The ssqInputs are passed on unchanged.
    super(id, (input == null) ? null : ImmutableList.of(input), ssqInputs, options, isParametrized);
    this.targetTableName = targetTableName;
    // The encoder and toString both read index 0, so this name must be the first one in the list.
    this.inputTableNames.add(inputTableName);
    this.fieldmap = fieldmap;
  }

  @Override
  public void accept(EndpointOpVisitor visitor) {
    visitor.visit(this);
  }

  @Override
  public byte[] getAvroEncodedRequest() throws MidaDexException {
    AppendRecordsRequest appendRecordsRequest = new AppendRecordsRequest(targetTableName, inputTableNames.get(0), fieldmap, options);
    byte[] encodedRequest = Avro.encode(appendRecordsRequest).array();
    return encodedRequest;
  }

  @Override
  public String getEndpointOperatorName() {
    return "/append/records";
  }

  @Override
  public String getOutputTableName() {
    return targetTableName;
  }

  @Override
  public String toString() {
    JsonBuilder jsonBuilder = new JsonBuilder();
    Map<String, Object> executionStepMap = jsonBuilder.map();
    executionStepMap.put("Endpoint", "/append/records");
    executionStepMap.put("sourceTableName", inputTableNames.get(0));
    executionStepMap.put("tableName", targetTableName);
    executionStepMap.put("fieldMap", fieldmap);
    // Options appear in the JSON only when present and non-empty, while the encoded request always
    // carries the options map.
    if (options != null && options.size() > 0) {
      executionStepMap.put("options", options);
    }
    executionStepMap.put("inputs_list", getInputsList());
    return jsonBuilder.toJsonString(executionStepMap);
  }
}
