/*
 * Plans a /show/table request for a table, view or schema name. The encoded request carries only
 * the name and the operator options. getOperatorOptions builds a separate map holding the describe
 * flag, the name, the kind and, when given, the schema.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.midadex.Avro;
import com.midadex.MidaDexException;
import com.midadex.protocol.ShowTableRequest;

import java.util.HashMap;
import java.util.Map;

public class ShowTableOp extends EndpointOperatorBase
{

    String table_name;
    String schema_name;
    boolean isTable;
    boolean isView;
    boolean isSchema;
    boolean isDescribe;

    public ShowTableOp(Integer id, EndpointOperator input, String table_name,
            String schema_name, boolean isTable, boolean isView,
            boolean isSchema, boolean isDescribe,
            Map<String, String> optionsMap)
    {
        super(id, input, optionsMap, false);
        this.table_name = table_name;
        this.schema_name = schema_name;
        this.isTable = isTable;
        this.isView = isView;
        this.isSchema = isSchema;
        this.isDescribe = isDescribe;
    }

    @Override
    public String getEndpointOperatorName()
    {
        return "/show/table";
    }

    @Override
    public byte[] getAvroEncodedRequest() throws MidaDexException
    {
        ShowTableRequest showTableRequest = new ShowTableRequest(table_name,
                options);

        byte[] encodedRequest = Avro.encode(showTableRequest).array();
        return encodedRequest;
    }

    @Override
    public Map<String, String> getOperatorOptions() {
        Map<String, String> optionsMap = new HashMap<>();
        if (isDescribe) {
            optionsMap.put("is_describe", "true");
        }

        // The name entry is always written, even when table_name is null.
        optionsMap.put("name", table_name);
        // Kinds are checked in the order table, view, schema, so the first true flag wins; for
        // example, isTable and isView both true give kind=is_table. With no flag set, no kind
        // entry is written.
        if (isTable)
        {
            optionsMap.put("kind", "is_table");
        }
        else if (isView)
        {
            optionsMap.put("kind", "is_view");
        }
        else if (isSchema)
        {
            optionsMap.put("kind", "is_schema");
        }
        // schema_name must be non-null here. An empty schema, or ROOT in any letter case such as
        // "root", is left out; any other value, such as "sales", is passed as schema_name.
        if (!(schema_name.isEmpty() || schema_name.equalsIgnoreCase("ROOT")))
        {
            optionsMap.put("schema_name", schema_name);
        }

        return optionsMap;
    }

    @Override
    public String toString()
    {
        return null;
    }
}
