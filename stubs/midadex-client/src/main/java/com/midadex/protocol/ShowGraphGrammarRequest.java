// Stand-in for the database's public client API (the maker's package): the ShowGraphGrammarRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class ShowGraphGrammarRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(ShowGraphGrammarRequest.class, "options:map<string>");

    public ShowGraphGrammarRequest(Map<String, String> options) {
        super(SCHEMA$, options);
    }
}
