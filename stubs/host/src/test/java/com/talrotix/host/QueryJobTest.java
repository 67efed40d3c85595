package com.talrotix.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midadex.protocol.execute_sql_internal_response;

import org.junit.jupiter.api.Test;

/** Queries: SQL in, plan out, through the planner's start class and workers. */
class QueryJobTest {

    @Test
    void selectConstantReadsTheIterTable() throws Exception {
        execute_sql_internal_response plan = PlannerFixture.plan("SELECT 1");
        assertEquals("success", plan.getStatus(), plan.getMessage());
        assertEquals("/get/records/bycolumn", plan.getRequestTypes().get(plan.getRequestTypes().size() - 1));
    }

    @Test
    void unknownTableIsReported() throws Exception {
        execute_sql_internal_response plan = PlannerFixture.plan("SELECT * FROM nosuch");
        assertEquals("failure", plan.getStatus());
        assertTrue(plan.getMessage().contains("'nosuch' not found"), plan.getMessage());
    }
}
