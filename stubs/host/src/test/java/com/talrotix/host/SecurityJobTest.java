package com.talrotix.host;

import static com.talrotix.host.PlannerFixture.step;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midadex.protocol.execute_sql_internal_response;

import java.util.List;
import java.util.Map;

import org.apache.avro.generic.GenericRecord;
import org.junit.jupiter.api.Test;

/** Users, roles, grants, permission checks and resource groups: SQL in, plan out. */
class SecurityJobTest {

    @Test
    void createUserSendsPasswordAndDefaults() throws Exception {
        execute_sql_internal_response plan = PlannerFixture.plan("CREATE USER jdoe IDENTIFIED BY 'secret' RESOURCE GROUP rg1 DEFAULT SCHEMA hr");
        GenericRecord user = step(plan, 0);
        assertEquals("/create/user/internal", plan.getRequestTypes().get(0));
        assertEquals("secret", user.get("password").toString());
        assertEquals("hr", ((Map<?, ?>) user.get("options")).get("default_schema").toString());
    }

    @Test
    void externalUserHasNoPassword() throws Exception {
        execute_sql_internal_response plan = PlannerFixture.plan("CREATE USER \"@jane\"");
        assertEquals("@jane", step(plan, 0).get("name").toString());
        assertEquals(List.of("/create/user/external"), plan.getRequestTypes());
    }

    @Test
    void alterUserSendsOneStepPerClause() throws Exception {
        execute_sql_internal_response plan = PlannerFixture.plan("ALTER USER jdoe SET PASSWORD 'x', RESOURCE GROUP DEFAULT");
        assertEquals(List.of("/alter/user", "/alter/user"), plan.getRequestTypes());
        assertEquals("set_resource_group", step(plan, 1).get("action").toString());
        assertEquals("", step(plan, 1).get("value").toString());
    }

    @Test
    void dropUser() throws Exception {
        execute_sql_internal_response plan = PlannerFixture.plan("DROP USER jdoe");
        assertEquals("jdoe", step(plan, 0).get("name").toString());
        assertEquals(List.of("/delete/user"), plan.getRequestTypes());
    }

    @Test
    void createAlterAndDropRole() throws Exception {
        assertEquals("analyst", step(PlannerFixture.plan("CREATE ROLE analyst"), 0).get("name").toString());
        execute_sql_internal_response alter = PlannerFixture.plan("ALTER ROLE analyst SET RESOURCE GROUP rg1");
        assertEquals("rg1", step(alter, 0).get("value").toString());
        assertEquals(List.of("/alter/role"), alter.getRequestTypes());
        assertEquals(List.of("/delete/role"), PlannerFixture.plan("DROP ROLE analyst").getRequestTypes());
        assertEquals(List.of("analyst"), step(PlannerFixture.plan("SHOW SECURITY FOR analyst"), 0).get("names"));
    }

    @Test
    void grantOnTableQualifiesTheName() throws Exception {
        execute_sql_internal_response plan = PlannerFixture.plan("GRANT SELECT ON TABLE orders TO analyst WITH GRANT OPTION");
        GenericRecord grant = step(plan, 0);
        assertEquals("/grant/permission", plan.getRequestTypes().get(0));
        assertEquals("sales.orders", grant.get("object").toString());
        assertEquals("true", ((Map<?, ?>) grant.get("options")).get("with_grant_option").toString());
        assertEquals("GRANT TABLE SELECT", plan.getOptions().get("statement_kind"));
    }

    @Test
    void grantWithColumnsAndRowFilter() throws Exception {
        execute_sql_internal_response plan = PlannerFixture.plan(
                "GRANT SELECT ON sales.orders (*, MASK(status, 1, 2)) TO analyst WHERE customer_id > 10");
        Map<?, ?> options = (Map<?, ?>) step(plan, 0).get("options");
        assertEquals("*, MASK(status,1,2)", options.get("columns").toString());
        assertEquals(" \"customer_id\" > 10", options.get("sql_where").toString());
    }

    @Test
    void grantColumnMustBeANameOrMask() throws Exception {
        execute_sql_internal_response plan = PlannerFixture.plan("GRANT SELECT ON TABLE sales.orders (id + 1) TO analyst");
        assertEquals("failure", plan.getStatus());
        assertTrue(plan.getMessage().contains("Invalid expression specified"), plan.getMessage());
    }

    @Test
    void revokeRoleAndSystemPermission() throws Exception {
        execute_sql_internal_response role = PlannerFixture.plan("REVOKE analyst FROM jdoe");
        assertEquals(List.of("/revoke/role"), role.getRequestTypes());
        assertEquals("jdoe", step(role, 0).get("member").toString());
        execute_sql_internal_response system = PlannerFixture.plan("REVOKE SYSTEM ADMIN FROM jdoe");
        assertEquals("system_admin", step(system, 0).get("permission").toString());
        assertEquals(List.of("/revoke/permission"), system.getRequestTypes());
    }

    @Test
    void checkPermissionAndRole() throws Exception {
        execute_sql_internal_response plan = PlannerFixture.plan("CHECK PERMISSION SELECT ON TABLE sales.orders FOR jdoe");
        assertEquals(List.of("/has/permission"), plan.getRequestTypes());
        assertEquals("jdoe", step(plan, 0).get("principal").toString());
        assertEquals("orders", step(PlannerFixture.plan("CHECK PERMISSION SELECT ON SCHEMA orders"), 0).get("object").toString());
        execute_sql_internal_response role = PlannerFixture.plan("CHECK ROLE IF EXISTS analyst FOR jdoe");
        assertEquals(List.of("/has/role"), role.getRequestTypes());
        assertEquals("true", ((Map<?, ?>) step(role, 0).get("options")).get("no_error_if_not_exists").toString());
    }

    @Test
    void createAlterShowAndDropResourceGroup() throws Exception {
        execute_sql_internal_response create = PlannerFixture.plan(
                "CREATE RESOURCE GROUP rg1 TIER RAM (max_memory = 1000) RANK AFTER rg0 WITH OPTIONS (max_cpu_concurrency = 4)");
        GenericRecord group = step(create, 0);
        assertEquals(List.of("/create/resourcegroup"), create.getRequestTypes());
        assertEquals("1000", ((Map<?, ?>) ((Map<?, ?>) group.get("tier_attributes")).get("RAM")).get("max_memory").toString());
        assertEquals("rg0", group.get("adjoining_resource_group").toString());
        assertEquals("first", step(PlannerFixture.plan("ALTER RESOURCE GROUP rg1 RANK FIRST"), 0).get("ranking").toString());
        assertEquals(List.of("/show/resourcegroups"), PlannerFixture.plan("SHOW RESOURCE GROUP rg1").getRequestTypes());
        assertEquals(List.of("/delete/resourcegroup"), PlannerFixture.plan("DROP RESOURCE GROUP rg1").getRequestTypes());
    }
}
