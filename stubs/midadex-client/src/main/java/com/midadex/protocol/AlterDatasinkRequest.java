// Stand-in for the database's public client API (the maker's package): the AlterDatasinkRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class AlterDatasinkRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(AlterDatasinkRequest.class, "name:string", "datasink_updates_map:map<string>", "options:map<string>");

    public AlterDatasinkRequest(String name, Map<String, String> datasinkUpdatesMap, Map<String, String> options) {
        super(SCHEMA$, name, datasinkUpdatesMap, options);
    }
}
