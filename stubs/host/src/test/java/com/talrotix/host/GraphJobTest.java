package com.talrotix.host;

import static com.talrotix.host.PlannerFixture.failure;
import static com.talrotix.host.PlannerFixture.plannedRequests;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Graph DDL: CREATE, ALTER, DROP, SHOW GRAPH and property graphs, and graph MATCH queries: SQL in, plan out. */
class GraphJobTest {

    @Test
    void createGraphFromQueries() throws Exception {
        JsonNode create = plannedRequests("CREATE GRAPH roads (NODES => INPUT_TABLES(INPUT_TABLE(SELECT id AS ID FROM customers), "
                + "INPUT_TABLE(SELECT id AS ID FROM hr.employees)), EDGES => INPUT_TABLE(SELECT customer_id AS NODE1, id AS NODE2 FROM orders))",
                "/create/graph").get(0);
        assertEquals("sales.roads", create.path("graph_name").asText());
        assertEquals("[\"sales.customers.id AS ID\",\"\",\"hr.employees.id AS ID\"]", create.path("nodes").toString());
        assertEquals("[\"sales.orders.customer_id AS NODE1\",\"sales.orders.id AS NODE2\"]", create.path("edges").toString());
    }

    @Test
    void createPropertyGraphLabelsItsVertices() throws Exception {
        List<JsonNode> steps = plannedRequests("CREATE DIRECTED PROPERTY GRAPH social VERTEX TABLES (customers KEY (id) LABEL customer NO PROPERTIES) "
                + "EDGE TABLES (orders SOURCE KEY (customer_id) REFERENCES customers DESTINATION KEY (id) REFERENCES customers NO PROPERTIES)",
                "/create/jointable", "/create/graph");
        assertEquals("[\"id AS NODE\",\"'customer' AS LABEL\"]", steps.get(0).path("column_names").toString());
        assertEquals(true, steps.get(1).path("directed_graph").asBoolean());
        assertEquals("[\"sales.orders.customer_id AS NODE1\",\"sales.orders.id AS NODE2\"]", steps.get(1).path("edges").toString());
    }

    @Test
    void alterDropAndShowGraph() throws Exception {
        JsonNode alter = plannedRequests("ALTER GRAPH roads (EDGES => INPUT_TABLE(SELECT customer_id AS NODE1, id AS NODE2 FROM orders))", "/modify/graph").get(0);
        assertEquals("[\"sales.orders.customer_id AS NODE1\",\"sales.orders.id AS NODE2\"]", alter.path("edges").toString());
        assertEquals("sales.roads", plannedRequests("DROP GRAPH roads", "/delete/graph").get(0).path("graph_name").asText());
        assertEquals("sales.roads", plannedRequests("DESCRIBE GRAPH roads", "/show/graph").get(0).path("graph_name").asText());
    }

    @Test
    void matchQueriesTheGraphWithItsLabelsAndFilters() throws Exception {
        List<JsonNode> steps = plannedRequests("SELECT a.city, b.city FROM lab.sitenet MATCH (a:site)-[e:road]->(b:site) WHERE a.city = 'Bergen'",
                "/create/jointable", "/create/jointable", "/create/jointable", "/query/graph", "/create/jointable", "/create/jointable",
                "/get/records/bycolumn");
        assertEquals("  (city = 'Bergen' )  ", steps.get(0).path("expressions").get(0).asText());
        assertEquals("[\"1 AS HOP_ID\",\"'road' AS EDGE_LABEL\"]", steps.get(1).path("column_names").toString());
        assertEquals("lab.sitenet", steps.get(3).path("graph_name").asText());
        JsonNode incoming = plannedRequests("SELECT e.km FROM lab.sitenet MATCH (a)<-[e:road|ferry]-(b)",
                "/create/jointable", "/create/jointable", "/query/graph", "/create/jointable", "/get/records/bycolumn").get(1);
        assertEquals("[\"-1 AS HOP_ID\",\"id AS EDGE_ID\",\"1 AS KI_DUMMY\",\"km AS km\"]", incoming.path("column_names").toString());
        assertEquals("kind IN ( 'ferry','road' )", incoming.path("expressions").get(0).asText());
        assertEquals("lab.sites", plannedRequests("SELECT a.city FROM lab.sitenet MATCH (a:site)", "/get/records/bycolumn")
                .get(0).path("table_name").asText());
        assertEquals("SqlEngine: Object 'town' not found within 'lab.sitenet'", failure("SELECT a.city FROM lab.sitenet MATCH (a:town)-[e]->(b)"));
        assertEquals("SqlEngine: Table 'x' not found", failure("SELECT x.city FROM lab.sitenet MATCH (a)-[e]->(b)"));
    }

    @Test
    void matchPutsEachConditionInTheRequestOfTheVariableItTests() throws Exception {
        List<JsonNode> steps = plannedRequests("SELECT a.city, b.city FROM lab.sitenet MATCH (a:site)-[e:road]->(b:site) "
                + "WHERE e.km > 1 AND a.city = 'Bergen' AND b.city = 'Oslo'",
                "/create/jointable", "/create/jointable", "/create/jointable", "/query/graph", "/create/jointable", "/create/jointable",
                "/get/records/bycolumn");
        assertEquals("  (city = 'Bergen' )  ", steps.get(0).path("expressions").get(0).asText());
        assertEquals("(   (kind = 'road' )   AND   (km > 1.0E0 )   )", steps.get(1).path("expressions").get(0).asText());
        assertEquals("  (city = 'Oslo' )  ", steps.get(2).path("expressions").get(0).asText());
    }
}
