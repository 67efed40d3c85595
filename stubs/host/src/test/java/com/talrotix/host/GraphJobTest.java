package com.talrotix.host;

import static com.talrotix.host.PlannerFixture.plannedRequests;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Graph DDL: CREATE, ALTER, DROP, SHOW GRAPH and property graphs: SQL in, plan out. */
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
}
