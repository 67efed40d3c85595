package com.talrotix.host;

import static com.talrotix.host.PlannerFixture.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.midadex.protocol.execute_sql_internal_response;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Cursors: DECLARE, OPEN, FETCH and CLOSE, SQL in, plan out. */
class CursorJobTest {

    @Test
    void declareCursorSendsTheQueryAndItsColumns() throws Exception {
        execute_sql_internal_response plan = PlannerFixture.plan("DECLARE c1 CURSOR FOR SELECT id, status FROM sales.orders");
        assertEquals("success", plan.getStatus(), plan.getMessage());
        assertEquals(List.of("/cursor/operations/internal"), plan.getRequestTypes());
        JsonNode declare = request(plan, 0);
        assertEquals("declare", declare.path("cursor_operation").asText());
        assertEquals("[\"id\",\"status\"]", declare.path("output_column_names").toString());
        assertEquals("SELECT id, status FROM sales.orders", declare.path("options").path("query").asText().trim());
    }

    @Test
    void openCursorForAQuery() throws Exception {
        execute_sql_internal_response plan = PlannerFixture.plan("OPEN c1 FOR SELECT name FROM sales.customers");
        assertEquals("success", plan.getStatus(), plan.getMessage());
        assertEquals("open", request(plan, 0).path("cursor_operation").asText());

        plan = PlannerFixture.plan("OPEN c1");
        assertEquals("failure", plan.getStatus());
        assertTrue(plan.getMessage().contains("Encountered \"<EOF>\""), plan.getMessage());
    }

    @Test
    void fetchReadsTheCursorsRecords() throws Exception {
        execute_sql_internal_response plan = PlannerFixture.plan("FETCH FORWARD 10 FROM c1");
        assertEquals("success", plan.getStatus(), plan.getMessage());
        assertEquals(List.of("/get/records/bycolumn"), plan.getRequestTypes());
        assertEquals("c1", request(plan, 0).path("table_name").asText());
        assertEquals(Map.of("cursor_name", "c1", "cursor_operation", "fetch", "fetch_type", "forward", "fetch_count", "10"),
                plan.getRequestOptions().get(0));
    }

    @Test
    void closeOneOrAllCursors() throws Exception {
        execute_sql_internal_response plan = PlannerFixture.plan("CLOSE c1");
        assertEquals("success", plan.getStatus(), plan.getMessage());
        assertEquals("close", request(plan, 0).path("cursor_operation").asText());
        assertEquals("*", request(PlannerFixture.plan("CLOSE ALL"), 0).path("cursor_name").asText());
    }
}
