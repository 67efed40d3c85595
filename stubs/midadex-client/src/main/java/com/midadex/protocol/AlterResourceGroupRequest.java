// Stand-in for the database's public client API (the maker's package): the AlterResourceGroupRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class AlterResourceGroupRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(AlterResourceGroupRequest.class, "name:string", "tier_attributes:map<map<string>>", "ranking:string", "adjoining_resource_group:string", "options:map<string>");

    public AlterResourceGroupRequest(String name, Map<String, Map<String, String>> tierAttributes, String ranking, String adjoiningResourceGroup, Map<String, String> options) {
        super(SCHEMA$, name, tierAttributes, ranking, adjoiningResourceGroup, options);
    }
}
