// Stand-in for the database's public client API (the maker's package): the ShowResourceGroupsRequest request record.
package com.midadex.protocol;

import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;

public class ShowResourceGroupsRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(ShowResourceGroupsRequest.class, "names:string[]", "options:map<string>");

    public ShowResourceGroupsRequest(List<String> names, Map<String, String> options) {
        super(SCHEMA$, names, options);
    }
}
