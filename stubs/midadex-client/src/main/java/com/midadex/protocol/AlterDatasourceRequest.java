// Stand-in for the database's public client API (the maker's package): the AlterDatasourceRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class AlterDatasourceRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(AlterDatasourceRequest.class, "name:string", "datasource_updates_map:map<string>", "options:map<string>");

    public AlterDatasourceRequest(String name, Map<String, String> datasourceUpdatesMap, Map<String, String> options) {
        super(SCHEMA$, name, datasourceUpdatesMap, options);
    }
}
