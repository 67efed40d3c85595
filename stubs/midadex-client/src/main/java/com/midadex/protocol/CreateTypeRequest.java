// Stand-in for the database's public client API (the maker's package): the CreateTypeRequest request record.
package com.midadex.protocol;

import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;

public class CreateTypeRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(CreateTypeRequest.class, "type_definition:string", "label:string", "properties:map<string[]>", "options:map<string>");

    public CreateTypeRequest(String typeDefinition, String label, Map<String, List<String>> properties, Map<String, String> options) {
        super(SCHEMA$, typeDefinition, label, properties, options);
    }
}
