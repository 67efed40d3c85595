/*
 * Describes a /clear/table step in an endpoint plan. It holds a table name and three flags. When
 * run, it encodes them as an Avro ClearTableRequest; it also reports them as an options map and as
 * a JSON description. The two constructors differ only in whether the replaceable flag can be set.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.midadex.Avro;
import com.midadex.MidaDexException;
import com.midadex.protocol.ClearTableRequest;

import java.util.HashMap;
import java.util.Map;

import org.apache.calcite.util.JsonBuilder;

public class ClearTableOp extends EndpointOperatorBase {
  String table_name;
  boolean cascade;
  boolean is_collection;
  boolean is_replaceable;

  public ClearTableOp(Integer id, EndpointOperator input, String table_name, Map<String, String> options, boolean is_collection, boolean cascade) {
    super(id, input, options, false);
    this.table_name = table_name;
    this.is_collection = is_collection;
    this.cascade = cascade;
    this.is_replaceable = false;
  }
  public ClearTableOp(Integer id, EndpointOperator input, String table_name, Map<String, String> options, boolean is_collection, boolean cascade, boolean replaceable) {
    super(id, input, options, false);
    this.table_name = table_name;
    this.is_collection = is_collection;
    this.cascade = cascade;
    this.is_replaceable = replaceable;
  }

  @Override
  public void accept(EndpointOpVisitor visitor) {
    visitor.visit(this);
  }

  @Override
  public String getEndpointOperatorName() {
    return "/clear/table";
  }

  @Override
  public byte[] getAvroEncodedRequest() throws MidaDexException {
    // Only a non-collection clear forwards cascade in the request, so a collection clear with
    // cascade set sends no cascade entry. The put changes the operator's own options map, so the
    // entry stays there after the call.
    if (cascade && !is_collection)
      options.put("cascade", "true");
    ClearTableRequest clearTableRequest = new ClearTableRequest(table_name, "", options);
    byte[] encodedRequest = Avro.encode(clearTableRequest).array();
    return encodedRequest;
  }

  @Override
  public Map<String, String> getOperatorOptions() {
    // Built fresh on each call from the flags alone, without the options map. A false flag leaves
    // its key out rather than mapping it to false.
    Map<String, String> optionsMap = new HashMap<>();
    if (is_collection) {
      optionsMap.put("is_collection", "true");
    }
    if (cascade) {
      optionsMap.put("cascade", "true");
    }
    if (is_replaceable) {
      optionsMap.put("replaceable", "true");
    }
    return optionsMap;
  }

  @Override
  public String toString() {
    JsonBuilder jsonBuilder = new JsonBuilder();
    Map<String, Object> DDLInfoMap = jsonBuilder.map();
    DDLInfoMap.put("Endpoint", "/clear/table");
    DDLInfoMap.put("table_name", table_name);
    // Unlike getOperatorOptions, the JSON shows cascade as either true or false and leaves out
    // is_collection and replaceable.
    DDLInfoMap.put("cascade", cascade ? "true" : "false");
    DDLInfoMap.put("options", options);
    DDLInfoMap.put("inputs_list", getInputsList());
    return jsonBuilder.toJsonString(DDLInfoMap);
  }
}
