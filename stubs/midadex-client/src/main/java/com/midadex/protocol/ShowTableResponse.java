// Stand-in for the database's public client API (the maker's package): the ShowTableResponse response record.
package com.midadex.protocol;

import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;

public class ShowTableResponse extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(ShowTableResponse.class, "table_names:string[]", "table_descriptions:string[][]", "type_ids:string[]", "type_schemas:string[]", "type_labels:string[]", "properties:map<string[]>[]", "additional_info:map<string>[]", "sizes:long[]", "full_sizes:long[]");

    public ShowTableResponse() {
        super(SCHEMA$);
    }

    public List<String> getTableNames() { return value(0); }
    public List<List<String>> getTableDescriptions() { return value(1); }
    public List<String> getTypeIds() { return value(2); }
    public List<String> getTypeSchemas() { return value(3); }
    public List<String> getTypeLabels() { return value(4); }
    public List<Map<String, List<String>>> getProperties() { return value(5); }
    public List<Map<String, String>> getAdditionalInfo() { return value(6); }
    public List<Long> getSizes() { return value(7); }
    public List<Long> getFullSizes() { return value(8); }
    public void setTableNames(List<String> tableNames) { put(0, tableNames); }
    public void setTableDescriptions(List<List<String>> tableDescriptions) { put(1, tableDescriptions); }
    public void setTypeIds(List<String> typeIds) { put(2, typeIds); }
    public void setTypeSchemas(List<String> typeSchemas) { put(3, typeSchemas); }
    public void setTypeLabels(List<String> typeLabels) { put(4, typeLabels); }
    public void setProperties(List<Map<String, List<String>>> properties) { put(5, properties); }
    public void setAdditionalInfo(List<Map<String, String>> additionalInfo) { put(6, additionalInfo); }
    public void setSizes(List<Long> sizes) { put(7, sizes); }
    public void setFullSizes(List<Long> fullSizes) { put(8, fullSizes); }
}
