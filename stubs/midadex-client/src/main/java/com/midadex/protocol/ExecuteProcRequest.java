// Stand-in for the database's public client API (the maker's package): the ExecuteProcRequest request record.
package com.midadex.protocol;

import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;

public class ExecuteProcRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(ExecuteProcRequest.class, "proc_name:string", "params:map<string>", "input_table_names:string[]", "input_column_names:map<string[]>", "output_table_names:string[]", "options:map<string>");

    public ExecuteProcRequest() {
        super(SCHEMA$);
    }

    public void setProcName(String procName) { put(0, procName); }
    public void setParams(Map<String, String> params) { put(1, params); }
    public void setInputTableNames(List<String> inputTableNames) { put(2, inputTableNames); }
    public void setInputColumnNames(Map<String, List<String>> inputColumnNames) { put(3, inputColumnNames); }
    public void setOutputTableNames(List<String> outputTableNames) { put(4, outputTableNames); }
    public void setOptions(Map<String, String> options) { put(5, options); }
}
