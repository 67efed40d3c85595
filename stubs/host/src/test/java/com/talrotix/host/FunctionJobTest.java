package com.talrotix.host;

import static com.talrotix.host.PlannerFixture.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.midadex.protocol.execute_sql_internal_response;

import java.util.List;

import org.junit.jupiter.api.Test;

/** User-defined functions, function environments and container registries: SQL in, plan out. */
class FunctionJobTest {

    @Test
    void createFunctionWithItsOutputType() throws Exception {
        execute_sql_internal_response plan = PlannerFixture.plan("CREATE OR REPLACE FUNCTION udf_score RETURNS TABLE (id BIGINT, score DOUBLE) "
                + "MODE = 'distributed' RUN_COMMAND = 'python' RUN_COMMAND_ARGS = 'score.py' FILE PATHS 'kifs://udf/score.py'");
        assertEquals("success", plan.getStatus(), plan.getMessage());
        assertEquals(List.of("/create/type", "/create/proc"), plan.getRequestTypes());
        JsonNode create = request(plan, 1);
        assertEquals("udf_score", create.path("proc_name").asText());
        assertEquals("[\"score.py\"]", create.path("args").toString());
        assertEquals("kifs://udf/score.py", plan.getRequestOptions().get(1).get("file_paths"));
    }

    @Test
    void executeFunctionRunsItOnItsInputTables() throws Exception {
        execute_sql_internal_response plan = PlannerFixture.plan("EXECUTE FUNCTION udf_score(INPUT_TABLE_NAMES => INPUT_TABLES("
                + "(SELECT id, amount FROM sales.orders)), OUTPUT_TABLE_NAMES => OUTPUT_TABLES('sales.scores'), "
                + "PARAMS => MAP['threshold', '10'])");
        assertEquals("success", plan.getStatus(), plan.getMessage());
        assertEquals(List.of("/create/projection", "/execute/proc"), plan.getRequestTypes());
        JsonNode execute = request(plan, 1);
        assertEquals("[\"sales.scores\"]", execute.path("output_table_names").toString());
        assertEquals("10", execute.path("params").path("threshold").asText());

        plan = PlannerFixture.plan("EXECUTE FUNCTION nosuch(INPUT_TABLE_NAMES => INPUT_TABLES((SELECT id FROM sales.orders)))");
        assertTrue(plan.getMessage().contains("No match found for function signature nosuch"), plan.getMessage());
    }

    @Test
    void dropFunctionEnvironmentAndRegistry() throws Exception {
        assertEquals("user_defined_function", request(PlannerFixture.plan("DROP FUNCTION udf_score"), 0).path("object_type").asText());
        assertEquals("function_environment", request(PlannerFixture.plan("DROP FUNCTION ENVIRONMENT pyenv"), 0).path("object_type").asText());
        assertEquals("container_registry", request(PlannerFixture.plan("DROP CONTAINER REGISTRY myreg"), 0).path("object_type").asText());
    }

    @Test
    void functionEnvironment() throws Exception {
        execute_sql_internal_response plan = PlannerFixture.plan("CREATE FUNCTION ENVIRONMENT pyenv");
        assertEquals("success", plan.getStatus(), plan.getMessage());
        assertEquals("pyenv", request(plan, 0).path("environment_name").asText());

        plan = PlannerFixture.plan("ALTER FUNCTION ENVIRONMENT pyenv INSTALL PACKAGE 'numpy'");
        assertEquals("success", plan.getStatus(), plan.getMessage());
        assertEquals(List.of("/alter/environment"), plan.getRequestTypes());
        assertEquals("install_package", request(plan, 0).path("action").asText());
    }

    @Test
    void createContainerRegistry() throws Exception {
        execute_sql_internal_response plan = PlannerFixture.plan("CREATE OR REPLACE CONTAINER REGISTRY myreg URI = 'https://registry.example.com' "
                + "CREDENTIAL = sales.regcred");
        assertEquals("success", plan.getStatus(), plan.getMessage());
        assertEquals(List.of("/create/container/registry"), plan.getRequestTypes());
        assertEquals("true", plan.getRequestOptions().get(0).get("replaceable"));
        assertEquals("https://registry.example.com", request(plan, 0).path("uri").asText());
    }

    @Test
    void executeFunctionReadsTheProjectionItsMergedInputsShare() throws Exception {
        execute_sql_internal_response plan = PlannerFixture.plan("EXECUTE FUNCTION udf_score(INPUT_TABLE_NAMES => INPUT_TABLES("
                + "(SELECT id FROM sales.orders), (SELECT amount FROM sales.orders)), OUTPUT_TABLE_NAMES => OUTPUT_TABLES('sales.scores'))");
        assertEquals("success", plan.getStatus(), plan.getMessage());
        assertEquals(List.of("/create/projection", "/execute/proc"), plan.getRequestTypes());
        String projection = request(plan, 0).path("projection_name").asText();
        assertEquals("[\"" + projection + "\",\"" + projection + "\"]", request(plan, 1).path("input_table_names").toString());
    }
}
