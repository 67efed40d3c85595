/*
 * Represents an /alter/table/columns step. It sends a table name, a list of per-column alteration
 * maps and the options map as an Avro AlterTableColumnsRequest. The step reports no output table,
 * and its JSON description holds only the endpoint and inputs, not the table or the alterations.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.midadex.Avro;
import com.midadex.MidaDexException;
import com.midadex.protocol.AlterTableColumnsRequest;

import java.util.List;
import java.util.Map;

import org.apache.calcite.util.JsonBuilder;

public class AlterTableColumnsOp extends EndpointOperatorBase {

  private final String tableName;
  private final List<Map<String, String>> columnAlterations;

  public AlterTableColumnsOp(Integer id, EndpointOperator input, String tableName,
                             List<Map<String, String>> columnAlterations, Map<String, String> options) {
    super(id, input, options, false);
    this.tableName = tableName;
    this.columnAlterations = columnAlterations;
  }

  /**
   * Returns the stored list itself, so a caller that changes it also changes what
   * getAvroEncodedRequest later encodes.
   */
  public List<Map<String, String>> getColumnAlterations() {
    return columnAlterations;
  }

  @Override
  public String getEndpointOperatorName() {
    return "/alter/table/columns";
  }

  @Override
  public byte[] getAvroEncodedRequest() throws MidaDexException {
    AlterTableColumnsRequest alterTableColumnsRequest = new AlterTableColumnsRequest(tableName, columnAlterations, options);
    byte[] encodedRequest = Avro.encode(alterTableColumnsRequest).array();
    return encodedRequest;
  }

  @Override
  public String getOutputTableName() {
    // Null tells callers that this step yields no output table for later steps to read.
    return null;
  }

  @Override
  public String toString() {
    JsonBuilder jsonBuilder = new JsonBuilder();
    Map<String, Object> DDLInfoMap = jsonBuilder.map();
    DDLInfoMap.put("Endpoint", "/alter/table/columns");
    DDLInfoMap.put("inputs_list", getInputsList());
    return jsonBuilder.toJsonString(DDLInfoMap);
  }
}
