// Stand-in for the database's public client API (the maker's package): the UploadFilesFromurlRequest request record.
package com.midadex.protocol;

import java.util.List;

import org.apache.avro.Schema;

public class UploadFilesFromurlRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(UploadFilesFromurlRequest.class, "file_names:string[]", "urls:string[]", "options:map<string>");

    public UploadFilesFromurlRequest() {
        super(SCHEMA$);
    }

    public List<String> getFileNames() { return value(0); }
    public List<String> getUrls() { return value(1); }
}
