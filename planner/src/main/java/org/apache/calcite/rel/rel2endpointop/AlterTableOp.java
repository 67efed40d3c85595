/*
 * Represents an /alter/table step whose whole state is one AlterTableRequest. The request is
 * either passed in ready-made or built from a table name, action, value and options. Encoding, the
 * JSON description and the perpetual check all read from that request.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.midadex.Avro;
import com.midadex.MidaDexException;
import com.midadex.protocol.AlterTableRequest;

import java.util.Map;

import org.apache.calcite.util.JsonBuilder;

public class AlterTableOp extends EndpointOperatorBase {

  private final AlterTableRequest alterRequest;

  public AlterTableOp(Integer id, EndpointOperator input, AlterTableRequest alterTableRequest) {
    super(id, input, null, false);
    this.alterRequest = alterTableRequest;
  }

  public AlterTableOp(Integer id, EndpointOperator input, String tableName,
                      String action, String value, Map<String, String> options) {
    // The options go into the request, not the base class, which gets null; the request's own
    // options are what gets encoded.
    super(id, input, null, false);
    this.alterRequest = new AlterTableRequest(tableName, action, value, options);
  }

  @Override
  public String getEndpointOperatorName() {
    return "/alter/table";
  }

  @Override
  public byte[] getAvroEncodedRequest() throws MidaDexException {
    byte[] encodedRequest = Avro.encode(alterRequest).array();
    return encodedRequest;
  }

  @Override
  public String getOutputTableName() {
    return null;
  }

  @Override
  public String toString() {
    JsonBuilder jsonBuilder = new JsonBuilder();
    Map<String, Object> DDLInfoMap = jsonBuilder.map();
    DDLInfoMap.put("Endpoint", "/alter/table");
    DDLInfoMap.put("table_name", alterRequest.getTableName());
    DDLInfoMap.put("action", alterRequest.getAction());
    DDLInfoMap.put("value", alterRequest.getValue());
    DDLInfoMap.put("options", alterRequest.getOptions());
    DDLInfoMap.put("inputs_list", getInputsList());
    return jsonBuilder.toJsonString(DDLInfoMap);
  }

  /**
   * Returns true when the action is resume_datasource_subscription.
   */
  @Override
  public boolean isPerpetualOp() {
    // The comparison is exact and case-sensitive, so only this literal action string marks the
    // step as perpetual.
    return alterRequest.getAction().equals("resume_datasource_subscription");
  }

}
