/*
 * Pairs a Java enum of object kinds with a matching Avro enum schema, so that these values can be
 * carried in Avro-encoded messages.
 */
package com.midadex.protocol;

@org.apache.avro.specific.AvroGenerated
public enum object_info_kind {
  /**
   * Order matters: Avro encodes an enum value as its index in the schema's symbols list, so these
   * constants must keep the same names in the same order as that list.
   */
  all, backup, catalog, configuration, context, container_registry, database, directory, secret_key, schema, table, logical_external_table, materialized_external_table, materialized_view, logical_view, stored_procedure, user_defined_function, function_environment, graph, credential, datasource, datasink, monitor, model, column, role, user, resource_group, unknown  ;
  /**
   * Parsed once when the class loads, so a malformed schema string fails class initialization.
   */
  public static final org.apache.avro.Schema SCHEMA$ = new org.apache.avro.Schema.Parser().parse("{\"type\":\"enum\",\"name\":\"object_info_kind\",\"namespace\":\"com.midadex.protocol\",\"symbols\":[\"all\",\"backup\",\"catalog\",\"configuration\",\"context\",\"container_registry\",\"database\",\"directory\",\"secret_key\",\"schema\",\"table\",\"logical_external_table\",\"materialized_external_table\",\"materialized_view\",\"logical_view\",\"stored_procedure\",\"user_defined_function\",\"function_environment\",\"graph\",\"credential\",\"datasource\",\"datasink\",\"monitor\",\"model\",\"column\",\"role\",\"user\",\"resource_group\",\"unknown\"]}");
  public static org.apache.avro.Schema getClassSchema() { return SCHEMA$; }
}
