package com.talrotix.host;

import static com.talrotix.host.PlannerFixture.planned;
import static com.talrotix.host.PlannerFixture.request;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.midadex.protocol.execute_sql_internal_response;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** SHOW and DESCRIBE: SQL in, plan out. */
class ShowJobTest {

    @Test
    void showCreateTableAsksForTheResolvedTable() throws Exception {
        execute_sql_internal_response plan = planned("SHOW CREATE TABLE orders");
        assertEquals(List.of("/show/table"), plan.getRequestTypes());
        assertEquals("sales.orders", request(plan, 0).path("table_name").asText());
        assertEquals(Map.of("name", "sales.orders", "kind", "is_table"), plan.getRequestOptions().get(0));
        assertEquals("SHOW CREATE TABLE", plan.getOptions().get("statement_kind"));
    }

    @Test
    void describeTableListsItsColumns() throws Exception {
        execute_sql_internal_response plan = planned("DESCRIBE sales.orders");
        assertEquals("true", plan.getRequestOptions().get(0).get("is_describe"));
        assertEquals(List.of("Col_num", "Name", "Null?", "Type"), plan.getOutputColumnNames());
    }

    @Test
    void showOfABareNameFindsTheSchema() throws Exception {
        execute_sql_internal_response plan = planned("SHOW sales");
        assertEquals(Map.of("name", "sales", "kind", "is_schema"), plan.getRequestOptions().get(0));
    }

    @Test
    void showOfTheWrongKindIsReported() throws Exception {
        execute_sql_internal_response plan = PlannerFixture.plan("SHOW VIEW sales.orders");
        assertEquals("failure", plan.getStatus());
        assertEquals("SqlEngine: orders is not a VIEW", plan.getMessage());
    }

    @Test
    void showWalQueriesTheCatalog() throws Exception {
        execute_sql_internal_response plan = planned("SHOW WAL FOR sales.orders");
        assertEquals("/populate/metadatatables", plan.getRequestTypes().get(0));
        JsonNode wal = request(plan, 0);
        assertEquals("ki_catalog.ki_table_wal", wal.path("metadata_table").asText());
        assertEquals("(table_name = 'sales.orders' )", wal.path("expression").asText().trim());
        assertEquals(List.of("table_name", "wal_size", "sync_policy"), plan.getOutputColumnNames());
    }
}
