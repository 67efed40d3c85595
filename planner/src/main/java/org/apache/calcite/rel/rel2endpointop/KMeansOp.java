/*
 * Describes a k-means aggregation over listed columns of one table, sent to /aggregate/kmeans with
 * the cluster count and tolerance. The result table name lives in options under "result_table"
 * rather than in a field, so the getter and setter both go through that map.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.midadex.Avro;
import com.midadex.MidaDexException;
import com.midadex.protocol.AggregateKMeansRequest;

import java.util.List;
import java.util.Map;

import org.apache.calcite.util.JsonBuilder;

public class KMeansOp extends EndpointOperatorBase {
  List<String> column_names;
  int k_value;
  double tolerance;

  public KMeansOp(Integer id, EndpointOperator input, String table_name,
      List<String> column_names, int k_value, double tolerance,
      Map<String, String> options) {
    // Always built as not parametrized.
    super(id, input, options, false);
    this.inputTableNames.add(table_name);
    this.column_names = column_names;
    this.k_value = k_value;
    this.tolerance = tolerance;
  }

  @Override public String getEndpointOperatorName() {
    return "/aggregate/kmeans";
  }

  @Override public byte[] getAvroEncodedRequest() throws MidaDexException {
    AggregateKMeansRequest request = new AggregateKMeansRequest(
        inputTableNames.get(0), column_names, k_value, tolerance, options);
    byte[] encodedRequest = Avro.encode(request).array();
    return encodedRequest;
  }

  @Override
  public String getOutputTableName() {
    // Returns null until "result_table" has been set in options.
    return options.get("result_table");
  }

  public void setOutputTableName(String tableName) {
    options.put("result_table", tableName);
  }

  public String toString() {
    JsonBuilder jsonBuilder = new JsonBuilder();
    Map<String, Object> DDLInfoMap = jsonBuilder.map();
    DDLInfoMap.put("Endpoint", getEndpointOperatorName());
    // The JSON names only the endpoint and the source table.
    DDLInfoMap.put("table_name", inputTableNames.get(0));
    return (jsonBuilder.toJsonString(DDLInfoMap));
  }
}
