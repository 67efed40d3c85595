// Stand-in for the database's public client API (the maker's package): the ShowGraphGrammarResponse response record.
package com.midadex.protocol;


import org.apache.avro.Schema;

public class ShowGraphGrammarResponse extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(ShowGraphGrammarResponse.class, "components_json:string");

    public ShowGraphGrammarResponse() {
        super(SCHEMA$);
    }

    public String getComponentsJson() { return value(0); }
}
