package com.talrotix.host;

import static com.talrotix.host.PlannerFixture.plannedRequests;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/** Models, AI (GENERATE SQL) and contexts: SQL in, plan out. */
class ModelJobTest {

    @Test
    void importModelFromARegistry() throws Exception {
        JsonNode model = plannedRequests("IMPORT MODEL churn REGISTRY = reg CONTAINER = 'churn:1'", "/import/model").get(0);
        assertEquals("reg", model.path("registry_name").asText());
        assertEquals("churn:1", model.path("container").asText());
    }

    @Test
    void alterShowAndDropModel() throws Exception {
        JsonNode alter = plannedRequests("ALTER MODEL churn SET container = 'churn:2'", "/alter/model").get(0);
        assertEquals("container=churn:2", alter.path("action").asText() + "=" + alter.path("value").asText());
        assertEquals("[\"churn\"]", plannedRequests("SHOW MODEL churn", "/show/model").get(0).path("model_names").toString());
        assertEquals("model", plannedRequests("DROP MODEL churn", "/drop/object/internal").get(0).path("object_type").asText());
    }

    @Test
    void evaluateModelStatement() throws Exception {
        JsonNode evaluate = plannedRequests("EVALUATE MODEL churn SRC_TABLE = sales.orders DEST_TABLE = sales.scored", "/evaluate/model").get(0);
        assertEquals("sales.orders->sales.scored", evaluate.path("source_table").asText() + "->" + evaluate.path("destination_table").asText());
    }

    @Test
    void generateSqlAsksTheAiService() throws Exception {
        JsonNode generate = plannedRequests("GENERATE SQL 'orders per customer' WITH OPTIONS (context_names = 'sales.ctx')", "/generate/sql/internal").get(0);
        assertEquals("orders per customer", generate.path("question").asText());
        assertEquals("sales.ctx", generate.path("options").path("context_names").asText());
    }

    @Test
    void createAlterShowAndDropContext() throws Exception {
        JsonNode create = plannedRequests("CREATE CONTEXT ctx (TABLE = orders, COMMENT = 'one row per order', RULES = ('amount is in dollars'))",
                "/create/context/internal").get(0);
        assertEquals("[\"sales.orders\"]", create.path("object_names").toString());
        assertEquals("[[\"amount is in dollars\"]]", create.path("object_rules").toString());
        JsonNode alter = plannedRequests("ALTER CONTEXT ctx DROP (TABLE = customers)", "/alter/context/internal").get(0);
        assertEquals("drop", alter.path("alterations").get(0).path("action").asText());
        assertEquals("sales.ctx", plannedRequests("SHOW CONTEXT ctx", "/show/context/internal").get(0).path("context_name").asText());
        assertEquals("context", plannedRequests("DROP CONTEXT ctx", "/drop/object/internal").get(0).path("object_type").asText());
    }
}
