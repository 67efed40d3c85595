package com.talrotix.host;

import static com.talrotix.host.PlannerFixture.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.midadex.protocol.execute_sql_internal_response;

import java.util.List;

import org.junit.jupiter.api.Test;

/** SQL procedures and procedural blocks: SQL in, plan out. */
class ProcedureJobTest {

    @Test
    void createProcedureStoresBodyAndParameters() throws Exception {
        execute_sql_internal_response plan = PlannerFixture.plan("CREATE PROCEDURE sales.reopen_order (IN order_id BIGINT) "
                + "BEGIN UPDATE sales.orders SET status = 'open' WHERE id = order_id; END");
        assertEquals("success", plan.getStatus(), plan.getMessage());
        assertEquals(List.of("/create/sql/proc"), plan.getRequestTypes());
        JsonNode create = request(plan, 0);
        assertEquals("sales.reopen_order", create.path("procedure_name").asText());
        assertEquals("order_id", create.path("options").path("param_names").asText());
    }

    @Test
    void createProcedureExecuteAsRunsInTheUsersSchema() throws Exception {
        execute_sql_internal_response plan = PlannerFixture.plan("CREATE PROCEDURE sales.close_as_bob "
                + "BEGIN UPDATE sales.orders SET status = 'closed' WHERE id = 1; END WITH OPTIONS (execute_as = 'bob')");
        assertEquals("success", plan.getStatus(), plan.getMessage());
        assertEquals("hr", request(plan, 0).path("options").path("current_schema").asText());
    }

    @Test
    void createOrReplaceProcedureInAnotherLanguageDropsFirst() throws Exception {
        execute_sql_internal_response plan = PlannerFixture.plan("CREATE OR REPLACE PROCEDURE sales.bump LANGUAGE PLPGSQL "
                + "DECLARE n INT DEFAULT 0; BEGIN n := n + 1; END");
        assertEquals("success", plan.getStatus(), plan.getMessage());
        assertEquals(List.of("/drop/object/internal", "/create/sql/proc"), plan.getRequestTypes());
        assertEquals("PLPGSQL", request(plan, 1).path("options").path("procedure_language").asText());
    }

    @Test
    void alterAndDropProcedure() throws Exception {
        execute_sql_internal_response plan = PlannerFixture.plan("ALTER PROCEDURE sales.close_orders SET EXECUTE EVERY 1 HOURS");
        assertEquals("success", plan.getStatus(), plan.getMessage());
        assertEquals(List.of("/alter/sql/proc"), plan.getRequestTypes());
        assertEquals("3600", request(plan, 0).path("options").path("refresh_period").asText());

        plan = PlannerFixture.plan("DROP PROCEDURE IF EXISTS close_orders");
        assertEquals("success", plan.getStatus(), plan.getMessage());
        assertEquals("sales.close_orders", request(plan, 0).path("table_name").asText());
    }

    @Test
    void executeStoredProcedurePlansItsStatements() throws Exception {
        execute_sql_internal_response plan = PlannerFixture.plan("EXECUTE PROCEDURE sales.close_orders");
        assertEquals("success", plan.getStatus(), plan.getMessage());
        assertEquals(List.of("/update/records"), plan.getRequestTypes());
        assertEquals("sales.orders", request(plan, 0).path("table_name").asText());
    }

    @Test
    void callWithInAndOutParametersReturnsTheOutParameter() throws Exception {
        execute_sql_internal_response plan = PlannerFixture.plan("CALL sales.order_count(7, NULL)");
        assertEquals("success", plan.getStatus(), plan.getMessage());
        assertEquals(List.of("/execute/sql/proc"), plan.getRequestTypes());
        JsonNode call = request(plan, 0);
        assertEquals("[ 7, null ]", call.path("options").path("query_parameters").asText());
        assertTrue(call.path("procedure_ast").asText().endsWith("{\"type\":\"sql\",\"text\":\"SELECT \\\"n\\\" AS \\\"n\\\"\"}]}"),
                call.path("procedure_ast").asText());

        plan = PlannerFixture.plan("EXECUTE PROCEDURE sales.order_count(7, NULL) WITH OPTIONS (execution_mode = 'python')");
        assertEquals("success", plan.getStatus(), plan.getMessage());
        assertEquals("python", request(plan, 0).path("options").path("procedure_mode").asText());
    }

    @Test
    void anonymousBlockIsSentAsOneProceduralStep() throws Exception {
        execute_sql_internal_response plan = PlannerFixture.plan("DO DECLARE n INT DEFAULT 0; BEGIN WHILE n < 3 LOOP n := n + 1; END LOOP; "
                + "IF n = 3 THEN DELETE FROM sales.orders WHERE id = 1; END IF; "
                + "EXCEPTION WHEN OTHERS THEN RAISE EXCEPTION 'failed'; END");
        assertEquals("success", plan.getStatus(), plan.getMessage());
        assertEquals(List.of("/execute/sql/proc"), plan.getRequestTypes());
        JsonNode ast = HostCatalog.MAPPER.readTree(request(plan, 0).path("procedure_ast").asText());
        assertEquals(List.of("while", "if"), List.of(ast.path("statements").get(0).path("type").asText(),
                ast.path("statements").get(1).path("type").asText()));
        assertEquals("raise", ast.path("exception_handlers").get(0).path("body").get(0).path("type").asText());
    }

    @Test
    void emptyElsifAndHandlerBodiesKeepTheAstValid() throws Exception {
        execute_sql_internal_response plan = PlannerFixture.plan("DO DECLARE n INT DEFAULT 0; BEGIN IF n = 1 THEN n := 1; "
                + "ELSIF n = 2 THEN ELSIF n = 3 THEN n := 3; END IF; EXCEPTION WHEN division_by_zero THEN WHEN OTHERS THEN n := 2; END");
        assertEquals("success", plan.getStatus(), plan.getMessage());
        JsonNode ast = HostCatalog.MAPPER.readTree(request(plan, 0).path("procedure_ast").asText());
        assertEquals(2, ast.path("statements").get(0).path("elsif").size());
        assertEquals(2, ast.path("exception_handlers").size());
    }

    @Test
    void plpgsqlBlockEvaluatesConcatenationsOfLiterals() throws Exception {
        execute_sql_internal_response plan = PlannerFixture.plan("DO LANGUAGE PLPGSQL DECLARE s VARCHAR(20) DEFAULT 'a' || 'b'; BEGIN "
                + "IF s = 'it''s' THEN s := 'x' || s || 'y'; END IF; END");
        assertEquals("success", plan.getStatus(), plan.getMessage());
        String code = request(plan, 0).path("procedure_ast").asText();
        assertTrue(code.contains("s = __eval_expr('\\'a\\' || \\'b\\''"), code);
        assertTrue(code.contains("__eval_cond('s == \\'it\\\\\\'s\\''"), code);
        assertTrue(code.contains("s = __eval_expr('\\'x\\' || s || \\'y\\''"), code);
    }

    @Test
    void proceduralErrorsAreReported() throws Exception {
        assertTrue(PlannerFixture.plan("EXECUTE PROCEDURE sales.nosuch").getMessage().contains("Couldn't find the procedure"));
        assertTrue(PlannerFixture.plan("CALL sales.order_count(3 + 4, NULL)").getMessage().contains("Only constant parameter"));
        assertTrue(PlannerFixture.plan("CREATE PROCEDURE sales.bad (IN x INT) BEGIN DELETE FROM sales.nosuch WHERE id = x; END")
                .getMessage().contains("not found"));
        assertTrue(PlannerFixture.plan("CREATE PROCEDURE sales.bad (OUT x INT DEFAULT 1) BEGIN x := 2; END")
                .getMessage().contains("OUT parameter \"x\" cannot have a default value"));
        assertTrue(PlannerFixture.plan("DO DECLARE x INT; x INT; BEGIN x := 1; END").getMessage().contains("Duplicate declaration \"x\""));
    }

    @Test
    void placeholderArgumentsOfAProceduralProcedureAreRejected() throws Exception {
        assertTrue(PlannerFixture.failure("EXECUTE PROCEDURE sales.order_count(?, ?)").contains("Only constant parameter"));
    }

    @Test
    void pythonConditionOnANullVariableIsLeftToTheServer() throws Exception {
        String code = request(PlannerFixture.planned("DO LANGUAGE PLPGSQL DECLARE n INT; BEGIN IF n <> 1 THEN n := 2; END IF; END"), 0)
                .path("procedure_ast").asText();
        assertTrue(code.contains("if __eval_cond('n != 1'"), code);
        assertTrue(code.contains("bool(__py_eval(__py_expr, {__k: __v for __k, __v in __local_vars.items() if __v is not None}))"), code);
    }

    @Test
    void integerDivisionInAnAssignmentIsLeftToTheServer() throws Exception {
        String code = request(PlannerFixture.planned("DO LANGUAGE PLPGSQL DECLARE a INT DEFAULT 7; b INT DEFAULT 2; q INT; BEGIN "
                + "q := a / b; END"), 0).path("procedure_ast").asText();
        Process python = new ProcessBuilder("python3", "-c", code + "\nclass Db:\n"
                + "    def execute_sql(self, sql, encoding, options): print(sql, options); return {}\n"
                + "    def parse_dynamic_response(self, r): return {}\n"
                + "proc_execute(Db(), {})\n").redirectErrorStream(true).start();
        String out = new String(python.getInputStream().readAllBytes());
        assertEquals(0, python.waitFor(), out);
        assertEquals("SELECT (CAST(? AS BIGINT) / CAST(? AS BIGINT)) {'query_parameters': '[7, 2]'}\n", out);
    }
}
