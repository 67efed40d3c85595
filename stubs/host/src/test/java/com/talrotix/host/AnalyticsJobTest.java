package com.talrotix.host;

import static com.talrotix.host.PlannerFixture.failure;
import static com.talrotix.host.PlannerFixture.plannedRequests;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Table functions and analytics (series, k-means, outliers, predict, embeddings, models, graph functions): SQL in, plan out. */
class AnalyticsJobTest {

    @Test
    void generateSeriesInsertsItsValues() throws Exception {
        JsonNode insert = plannedRequests("SELECT * FROM TABLE(GENERATE_SERIES(1, 10, 2))",
                "/create/type", "/create/table", "/insert/records/random", "/get/records/bycolumn").get(2);
        assertEquals(5, insert.path("count").asInt());
        assertEquals("{\"interval\":2.0,\"min\":1.0}", insert.path("options").path("generate_series").toString());
        assertEquals(0, plannedRequests("SELECT * FROM TABLE(GENERATE_SERIES(5, 1))",
                "/create/type", "/create/table", "/insert/records/random", "/get/records/bycolumn").get(2).path("count").asInt());
    }

    @Test
    void kMeansClustersTheInputTable() throws Exception {
        List<JsonNode> steps = plannedRequests("SELECT * FROM TABLE(KMEANS(INPUT_TABLE => INPUT_TABLE(SELECT id, customer_id FROM orders), "
                + "COLUMN_NAMES => 'id, customer_id', K_VALUE => '3', TOLERANCE => '0.01'))",
                "/create/jointable", "/aggregate/kmeans", "/get/records/bycolumn");
        assertEquals(steps.get(0).path("join_table_name"), steps.get(1).path("table_name"));
        assertEquals("[\"id\",\"customer_id\"]", steps.get(1).path("column_names").toString());
        assertEquals(3, steps.get(1).path("k").asInt());
        assertEquals(steps.get(1).path("options").path("result_table"), steps.get(2).path("table_name"));
    }

    @Test
    void kMeansChecksItsColumnsAndResultTable() throws Exception {
        assertEquals("SqlEngine: COLUMN_NAMES parameter must be a numeric column of INPUT_TABLE",
                failure("SELECT * FROM TABLE(KMEANS(INPUT_TABLE => INPUT_TABLE(customers), COLUMN_NAMES => 'name', K_VALUE => '2', TOLERANCE => '0.1'))"));
        assertTrue(failure("SELECT * FROM TABLE(KMEANS(INPUT_TABLE => INPUT_TABLE(SELECT id FROM orders), COLUMN_NAMES => 'id', K_VALUE => '2', "
                + "TOLERANCE => '0.1', OPTIONS => OPTIONS('result_table', 'sales.clusters')))").contains("result_table cannot be passed"));
    }

    @Test
    void filterByStringReadsATableByName() throws Exception {
        JsonNode filter = plannedRequests("SELECT * FROM TABLE(FILTER_BY_STRING(TABLE_NAME => INPUT_TABLE(sales.customers), VIEW_NAME => '', "
                + "EXPRESSION => 'smith', MODE => 'contains', COLUMN_NAMES => 'name'))", "/filter/bystring", "/get/records/bycolumn").get(0);
        assertEquals("sales.customers", filter.path("table_name").asText());
        assertEquals("contains", filter.path("mode").asText());
        assertEquals("[\"name\"]", filter.path("column_names").toString());
    }

    @Test
    void outliersScoreANonNullColumn() throws Exception {
        List<JsonNode> steps = plannedRequests("SELECT * FROM TABLE(OUTLIERS(DATA_TABLE => INPUT_TABLE(SELECT id, customer_id FROM orders), "
                + "DATA_COLUMN => 'customer_id'))", "/aggregate/groupby", "/create/jointable", "/get/records/bycolumn");
        assertEquals("[\"AVG(customer_id) AS _f0\",\"STDDEV(customer_id) AS _f1\"]", steps.get(0).path("column_names").toString());
        assertTrue(steps.get(2).path("column_names").get(2).asText().endsWith("AS score"), steps.get(2).toString());
    }

    @Test
    void predictFitsALineToTheHistory() throws Exception {
        List<JsonNode> steps = plannedRequests("SELECT * FROM TABLE(PREDICT(HISTORY_TABLE => INPUT_TABLE(SELECT customer_id, id FROM orders), "
                + "X_COLUMN => 'customer_id', Y_COLUMN => 'id', PREDICT_ON_TABLE => INPUT_TABLE(SELECT id FROM customers), PREDICT_ON_COLUMN => 'id'))",
                "/aggregate/groupby", "/create/jointable", "/get/records/bycolumn");
        assertEquals("[\"REGR_SLOPE(id,customer_id) AS _f0\",\"REGR_INTERCEPT(id,customer_id) AS _f1\"]", steps.get(0).path("column_names").toString());
        assertTrue(steps.get(2).path("column_names").get(1).asText().endsWith("AS prediction"), steps.get(2).toString());
    }

    @Test
    void generateEmbeddingsRunsTheEmbeddingProcedure() throws Exception {
        JsonNode proc = plannedRequests("SELECT * FROM TABLE(GENERATE_EMBEDDINGS(INPUT_TABLE(SELECT id, name FROM customers), 'name', 'name_vec', 'emb', 512))",
                "/create/projection", "/create/type", "/create/table", "/execute/proc", "/get/records/bycolumn").get(3);
        assertEquals("rag_udf_embed", proc.path("proc_name").asText());
        assertEquals("emb", proc.path("params").path("model_name").asText());
    }

    @Test
    void generateEmbeddingOfAnExpressionJoinsOnThatExpression() throws Exception {
        JsonNode join = plannedRequests("SELECT id, GENERATE_EMBEDDING('emb', UPPER(name)) FROM customers",
                "/aggregate/groupby", "/create/type", "/create/table", "/execute/proc", "/create/jointable", "/get/records/bycolumn").get(4);
        assertTrue(join.path("expressions").get(0).asText().contains("UPPER(TableAlias_0_.name) = TableAlias_1_._emb_input_0"), join.toString());
    }

    @Test
    void generateEmbeddingsNamesOneVectorColumnPerListedTextColumn() throws Exception {
        List<JsonNode> steps = plannedRequests("SELECT * FROM TABLE(GENERATE_EMBEDDINGS(INPUT_TABLE(SELECT id, name, region FROM customers), 'name, region', DEFAULT, 'emb', 512))",
                "/create/projection", "/create/type", "/create/table", "/execute/proc", "/get/records/bycolumn");
        assertEquals("name_embedding,region_embedding", steps.get(3).path("params").path("vec_col").asText());
        assertEquals("[\"id\",\"name\",\"region\",\"name_embedding\",\"region_embedding\"]", steps.get(4).path("column_names").toString());
    }

    @Test
    void evaluateModelScoresTheSourceTable() throws Exception {
        List<JsonNode> steps = plannedRequests("SELECT * FROM TABLE(EVALUATE_MODEL(MODEL => 'churn', SOURCE_TABLE => INPUT_TABLE(SELECT id FROM orders)))",
                "/create/jointable", "/evaluate/model", "/get/records/bycolumn");
        assertEquals(steps.get(0).path("join_table_name"), steps.get(1).path("source_table"));
        assertEquals("[\"id\",\"churn\"]", steps.get(2).path("column_names").toString());
    }

    @Test
    void solveGraphTakesTheSolverTypesColumns() throws Exception {
        JsonNode solve = plannedRequests("SELECT * FROM TABLE(SOLVE_GRAPH(GRAPH => 'roads', SOLVER_TYPE => 'SHORTEST_PATH', "
                + "SOURCE_NODES => INPUT_TABLE(SELECT 1 AS NODE_ID)))", "/create/jointable", "/solve/graph", "/get/records/bycolumn").get(1);
        assertEquals("sales.roads", solve.path("graph_name").asText());
        assertEquals("SHORTEST_PATH", solve.path("solver_type").asText());
        assertTrue(solve.path("source_nodes").get(0).asText().endsWith(".NODE_ID AS NODE_ID"), solve.toString());
        JsonNode byDefault = plannedRequests("SELECT * FROM TABLE(SOLVE_GRAPH(GRAPH => 'roads', SOURCE_NODES => INPUT_TABLE(SELECT 1 AS NODE_ID)))",
                "/create/jointable", "/solve/graph", "/get/records/bycolumn").get(1);
        assertEquals("", byDefault.path("solver_type").asText());
    }

    @Test
    void queryGraphReadsItsQueries() throws Exception {
        JsonNode query = plannedRequests("SELECT * FROM TABLE(QUERY_GRAPH(GRAPH => 'roads', QUERIES => INPUT_TABLE(SELECT 1 AS NODE_ID), RINGS => 2))",
                "/create/jointable", "/query/graph", "/get/records/bycolumn").get(1);
        assertTrue(query.path("queries").get(0).asText().endsWith(".NODE_ID AS NODE_ID"), query.toString());
        assertEquals(2, query.path("rings").asInt());
    }

    @Test
    void matchGraphReadsItsSamplePoints() throws Exception {
        JsonNode match = plannedRequests("SELECT * FROM TABLE(MATCH_GRAPH(GRAPH => 'roads', SAMPLE_POINTS => INPUT_TABLE(SELECT 1.0 AS SAMPLE_X, 2.0 AS SAMPLE_Y), "
                + "SOLVE_METHOD => 'markov_chain'))", "/create/jointable", "/match/graph", "/get/records/bycolumn").get(1);
        assertEquals(2, match.path("sample_points").size());
        assertEquals("markov_chain", match.path("solve_method").asText());
        JsonNode byDefault = plannedRequests("SELECT * FROM TABLE(MATCH_GRAPH(GRAPH => 'roads', SAMPLE_POINTS => INPUT_TABLE(SELECT 1.0 AS SAMPLE_X, 2.0 AS SAMPLE_Y)))",
                "/create/jointable", "/match/graph", "/get/records/bycolumn").get(1);
        assertEquals("", byDefault.path("solve_method").asText());
    }

    @Test
    void generateIsochroneFromASourcePoint() throws Exception {
        JsonNode isochrone = plannedRequests("SELECT * FROM TABLE(GENERATE_ISOCHRONE(GRAPH => 'roads', SOURCE_NODE => 'POINT(1 2)', MAX_SOLUTION_RADIUS => 10))",
                "/visualize/isochrone", "/get/records/bycolumn").get(0);
        assertEquals("POINT(1 2) AS NODE_WKTPOINT", isochrone.path("source_node").asText());
        JsonNode noSource = plannedRequests("SELECT * FROM TABLE(GENERATE_ISOCHRONE(GRAPH => 'roads', MAX_SOLUTION_RADIUS => 10))",
                "/visualize/isochrone", "/get/records/bycolumn").get(0);
        assertEquals("", noSource.path("source_node").asText());
    }

    @Test
    void generateEmbeddingEmbedsEachDistinctTextOnce() throws Exception {
        List<JsonNode> steps = plannedRequests("SELECT id, GENERATE_EMBEDDING('emb', name) FROM customers",
                "/aggregate/groupby", "/create/type", "/create/table", "/execute/proc", "/create/jointable", "/get/records/bycolumn");
        assertEquals("[\"name AS name\"]", steps.get(0).path("column_names").toString());
        assertEquals(steps.get(0).path("options").path("result_table"), steps.get(3).path("input_table_names").get(0));
    }

    @Test
    void generateEmbeddingOfANullableTextKeepsTheRowsWithoutText() throws Exception {
        JsonNode join = plannedRequests("SELECT id, GENERATE_EMBEDDING('emb', region) FROM customers",
                "/aggregate/groupby", "/create/type", "/create/table", "/execute/proc", "/create/jointable", "/get/records/bycolumn").get(4);
        assertTrue(join.path("expressions").get(0).asText().endsWith("is_not_distinct_from(TableAlias_0_.region, TableAlias_1_.region)"), join.toString());
    }

    @Test
    void outliersWithoutAScoreStillFilterOnIt() throws Exception {
        List<JsonNode> steps = plannedRequests("SELECT * FROM TABLE(OUTLIERS(DATA_TABLE => INPUT_TABLE(SELECT id, customer_id FROM orders), "
                + "DATA_COLUMN => 'customer_id', THRESHOLD_HIGH => 2, OUTPUT_SCORE => false))", "/aggregate/groupby", "/create/jointable", "/get/records/bycolumn");
        assertTrue(steps.get(1).path("expressions").get(0).asText().contains(") > 2.0E0"), steps.get(1).toString());
        assertEquals("[\"id AS id\",\"customer_id AS customer_id\"]", steps.get(2).path("column_names").toString());
    }
}
