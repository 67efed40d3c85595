package com.talrotix.host;

import static com.talrotix.host.PlannerFixture.failure;
import static com.talrotix.host.PlannerFixture.plannedRequests;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.midadex.protocol.execute_sql_internal_response;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** External tables, remote catalogs and federated reads: SQL in, plan out. */
class ExternalJobTest {

    @Test
    void externalTableOverARemoteQuery() throws Exception {
        JsonNode create = plannedRequests("CREATE EXTERNAL TABLE ext_orders REMOTE QUERY 'SELECT * FROM orders' WITH OPTIONS (DATA SOURCE = 'lake_ds')",
                "/create/table/external").get(0);
        assertEquals("sales.ext_orders", create.path("table_name").asText());
        assertEquals("{\"external_table_type\":\"materialized\",\"data_source\":\"lake_ds\",\"remote_query\":\"SELECT * FROM orders\"}",
                create.path("options").toString());
    }

    /** The host makes the result table of a question the catalog declares; the plan reads it and clears it at the end. */
    @Test
    void aiQueryReadsItsResultTable() throws Exception {
        String sql = "SELECT * FROM TABLE(EXECUTE_AI_QUERY(QUERY => '%s', OPTIONS => OPTIONS('context_names', 'sales.ctx')))";
        execute_sql_internal_response plan = PlannerFixture.planned(String.format(sql, "top five customers by spend"), "/get/records/bycolumn");
        String table = PlannerFixture.request(plan, 0).path("table_name").asText();
        assertTrue(table.startsWith("sys_sql_temp.AiQueryOp_"), table);
        assertEquals("[\"customer_id AS customer_id\",\"spend AS spend\"]", PlannerFixture.request(plan, 0).path("column_names").toString());
        assertEquals(List.of(List.of(table)), plan.getLastUseWorktbls());
        assertEquals("SqlEngine: The stand-in host has no AI service to generate SQL with", failure(String.format(sql, "worst customers")));
    }

    /** The query of a remote query table function may be given by position. */
    @Test
    void remoteQueryGivenByPositionReadsItsTable() throws Exception {
        String sql = "SELECT * FROM TABLE(EXECUTE_REMOTE_QUERY('SELECT sku FROM returns', OPTIONS => OPTIONS('datasource_name', 'lake_ds')))";
        String table = plannedRequests(sql, "/get/records/bycolumn").get(0).path("table_name").asText();
        assertTrue(table.startsWith("sys_sql_temp.ExtRemoteQueryOp_"), table);
    }

    @Test
    void remoteCatalogOfADataSource() throws Exception {
        assertEquals("sales.lake_ds", plannedRequests("REMOTE CATALOG FOR DATA SOURCE lake_ds", "/remote/catalog").get(0).path("datasource_name").asText());
    }

    /** The host runs the describe call the planner asks for, and plans the statement again with its results. */
    @Test
    void federatedTableIsDescribedByTheHost() throws Exception {
        execute_sql_internal_response plan = PlannerFixture.plan("SELECT * FROM lake.public.orders");
        assertEquals("success", plan.getStatus(), plan.getMessage());
        assertEquals(List.of(), plan.getRequestTypes());
        JsonNode call = HostCatalog.MAPPER.readTree(plan.getOptions().get("remote_catalog_calls")).get(0);
        assertEquals("{\"object_type\":\"describe\",\"remote_tables\":\"[\\\"public.orders\\\"]\"}", call.path("options").toString());
        assertTrue(call.path("create_tables").asBoolean());
        String results = "[{\"key\": " + call.path("key") + ", \"tables\": [\"{\\\"name\\\": \\\"public.orders\\\", \\\"error\\\": \\\"no such table\\\"}\"]}]";
        plan = PlannerFixture.plan("SELECT * FROM lake.public.orders", Map.of("remote_catalog_results", results));
        assertEquals("SqlEngine: Couldn't describe remote table 'lake.public.orders': no such table", plan.getMessage());
    }

    @Test
    void writingToAFederatedTableIsRefused() throws Exception {
        assertEquals("SqlEngine: Writing to federated table 'lake.public.orders' is not supported",
                failure("INSERT INTO lake.public.orders SELECT * FROM orders"));
    }

    /** The filter over a lake table goes to its load as the table format's predicate, where the format can say it. */
    @Test
    void filterOverALakeTableIsPushedToItsLoad() throws Exception {
        String[] steps = {"/create/type", "/create/table", "/insert/records/fromfiles", "/get/records/bycolumn"};
        JsonNode load = plannedRequests("SELECT id FROM lake_orders WHERE qty < 3", steps).get(2);
        assertEquals("{\"Binary\": {\"op\": \"LessThan\", \"term\": {\"name\": \"qty\"}, \"literal\": {\"type\": \"int\", \"literal\": 3}}}",
                load.path("options").path("datalake_expression").asText());
        // An integer column's literal can't hold 2.5, so the predicate is left to the expression.
        load = plannedRequests("SELECT id FROM lake_orders WHERE qty < 2.5e0", steps).get(2);
        assertTrue(load.path("options").path("datalake_expression").isMissingNode(), load.toString());
    }
}
