// Tests the stand-in for the database server that drives the planner: its metadata replies.
package com.talrotix.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midadex.Avro;
import com.midadex.Type;
import com.midadex.protocol.ShowTableRequest;
import com.midadex.protocol.ShowTableResponse;
import com.midadex.protocol.sql_metadata_internal_request;
import com.midadex.protocol.sql_metadata_internal_response;

import java.nio.ByteBuffer;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class HostCatalogTest {
    /** Sends a /show/table request the way MetadataUtils.showTable does and decodes the reply. */
    private static sql_metadata_internal_response showTable(String names, boolean noError) throws Exception {
        Map<String, String> options = new HashMap<>();
        if (noError) {
            options.put("no_error_if_not_exists", "true");
        }
        options.put("case_insensitive", "true");
        options.put("show_children", "false");
        List<ByteBuffer> requests = List.of(Avro.encode(new ShowTableRequest(names, options)));
        byte[] request = Avro.encode(new sql_metadata_internal_request(requests, List.of("/show/table"), new ArrayList<>(), new HashMap<>())).array();
        byte[] reply = HostCatalog.load(Paths.get("catalog.json")).reply(request);
        return Avro.decode(new sql_metadata_internal_response(), ByteBuffer.wrap(reply));
    }

    @Test
    void catalogTableDecodesIntoTheFieldsThePlannerReads() throws Exception {
        sql_metadata_internal_response reply = showTable("SALES, Sales.Orders,SYSTEM,SYSTEM.ITER", true);
        assertEquals("", reply.message);
        ShowTableResponse tables = Avro.decode(new ShowTableResponse(), reply.responses.get(0));

        assertEquals(List.of("sales", "orders", "SYSTEM", "ITER"), tables.getTableNames());
        assertTrue(tables.getTableDescriptions().get(0).contains("COLLECTION"));
        assertEquals("sales", tables.getAdditionalInfo().get(1).get("collection_names"));
        assertEquals(10000L, tables.getSizes().get(1));
        Type type = new Type(tables.getTypeLabels().get(1), tables.getTypeSchemas().get(1), tables.getProperties().get(1));
        assertEquals(5, type.getColumnCount());
        assertEquals(String.class, type.getColumn(2).getType());
        assertEquals(List.of("date"), type.getColumn(2).getProperties());
        assertEquals(List.of("decimal(12,2)"), type.getColumn(3).getProperties());
        assertTrue(type.getColumn(4).isNullable());
        assertTrue(tables.getTableDescriptions().get(3).contains("RESULT_TABLE"));
    }

    @Test
    void unknownTableGetsTheErrorReply() throws Exception {
        ShowTableResponse tables = Avro.decode(new ShowTableResponse(), showTable("sales.nothing", true).responses.get(0));
        assertTrue(tables.getTableNames().isEmpty());

        assertEquals("Table 'sales.nothing' does not exist", showTable("sales.nothing", false).message);
    }
}
