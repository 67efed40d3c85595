// Tests the stand-in for the database's public client API (the maker's package).
package com.midadex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.midadex.protocol.AlterTableRequest;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AvroTest {
    @Test
    void requestRoundTripsThroughAvro() throws MidaDexException {
        Map<String, String> options = new HashMap<>();
        options.put("index_type", "column");
        AlterTableRequest request = new AlterTableRequest("s.t", "create_index", "c1", options);

        AlterTableRequest decoded = Avro.decode(new AlterTableRequest(), Avro.encode(request));

        assertEquals("s.t", decoded.getTableName());
        assertEquals("create_index", decoded.getAction());
        assertEquals("c1", decoded.getValue());
        assertEquals(options, decoded.getOptions());
        assertEquals(request, decoded);
    }
}
