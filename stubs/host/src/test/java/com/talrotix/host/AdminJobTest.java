package com.talrotix.host;

import static com.talrotix.host.PlannerFixture.step;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midadex.Avro;
import com.midadex.protocol.execute_sql_execute_endpoint_request;
import com.midadex.protocol.execute_sql_internal_response;

import java.util.List;
import java.util.Map;

import org.apache.avro.generic.GenericRecord;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.Test;

/** Backups, directories and files, the file cache, system settings, endpoints and log levels: SQL in, plan out. */
class AdminJobTest {

    @Test
    void createBackupOfObjectsToASink() throws Exception {
        execute_sql_internal_response plan = PlannerFixture.plan(
                "CREATE BACKUP b1 TYPE = 'full' OBJECTS (TABLE sales.orders, SCHEMA hr) TO DATA SINK bsink");
        GenericRecord backup = step(plan, 0);
        assertEquals(List.of("/create/backup"), plan.getRequestTypes());
        assertEquals("sales.orders", ((Map<?, ?>) backup.get("backup_objects_map")).get("table").toString());
        assertEquals("sales.bsink", backup.get("datasink_name").toString());
    }

    @Test
    void alterRestoreVerifyShowAndDropBackup() throws Exception {
        execute_sql_internal_response alter = PlannerFixture.plan("ALTER BACKUP b1 DATA SINK bsink SET max_incremental_backups_to_keep = 3");
        assertEquals("3", step(alter, 0).get("value").toString());
        execute_sql_internal_response restore = PlannerFixture.plan(
                "RESTORE BACKUP b1 OBJECTS (TABLE sales.orders) FROM DATA SOURCE bsrc WITH OPTIONS (restore_policy = 'replace')");
        assertEquals(List.of("/restore/backup"), restore.getRequestTypes());
        assertEquals("sales.bsrc", step(restore, 0).get("datasource_name").toString());
        assertEquals(List.of("/verify/backup"), PlannerFixture.plan("VERIFY BACKUP b1 FROM DATA SOURCE bsrc").getRequestTypes());
        assertEquals("*", step(PlannerFixture.plan("SHOW BACKUP * DATA SOURCE bsrc"), 0).get("backup_name").toString());
        execute_sql_internal_response drop = PlannerFixture.plan("DROP BACKUP * FROM DATA SINK bsink");
        assertEquals(List.of("/drop/backup"), drop.getRequestTypes());
        assertEquals("*", step(drop, 0).get("backup_name").toString());
    }

    @Test
    void showBackupNeedsADataSource() throws Exception {
        execute_sql_internal_response plan = PlannerFixture.plan("SHOW BACKUP b1");
        assertEquals("failure", plan.getStatus());
        assertTrue(plan.getMessage().contains("Encountered \"<EOF>\""), plan.getMessage());
    }

    @Test
    void createAlterShowAndDropDirectory() throws Exception {
        execute_sql_internal_response create = PlannerFixture.plan("CREATE DIRECTORY 'data' WITH OPTIONS (data_limit = 1000)");
        assertEquals(List.of("/create/directory"), create.getRequestTypes());
        assertEquals("1000", ((Map<?, ?>) step(create, 0).get("options")).get("data_limit").toString());
        execute_sql_internal_response alter = PlannerFixture.plan("ALTER DIRECTORY 'data' SET data_limit = 2000");
        assertEquals("data", step(alter, 0).get("directory_name").toString());
        assertEquals(List.of("/show/directories"), PlannerFixture.plan("SHOW DIRECTORIES 'data'").getRequestTypes());
        execute_sql_internal_response drop = PlannerFixture.plan("DROP DIRECTORY IF EXISTS 'data'");
        assertEquals(List.of("/delete/directory"), drop.getRequestTypes());
        assertEquals("true", ((Map<?, ?>) step(drop, 0).get("options")).get("no_error_if_not_exists").toString());
    }

    @Test
    void uploadShowAndDropFiles() throws Exception {
        execute_sql_internal_response upload = PlannerFixture.plan("UPLOAD FILES 'data/a.csv' FROM URL 'http://host/a.csv'");
        assertEquals(List.of("/upload/files/fromurl"), upload.getRequestTypes());
        assertEquals("http://host/a.csv", ((List<?>) step(upload, 0).get("urls")).get(0).toString());
        assertEquals(List.of("/show/files"), PlannerFixture.plan("SHOW FILES 'data/a.csv'").getRequestTypes());
        execute_sql_internal_response drop = PlannerFixture.plan("DROP FILES 'data/a.csv', 'data/b.csv'");
        assertEquals(List.of("/delete/files"), drop.getRequestTypes());
        assertEquals(2, ((List<?>) step(drop, 0).get("file_names")).size());
    }

    @Test
    void showAndClearFileCache() throws Exception {
        execute_sql_internal_response show = PlannerFixture.plan("SHOW FILE CACHE c1");
        assertEquals(List.of("/show/system/properties"), show.getRequestTypes());
        assertEquals("c1", show.getRequestOptions().get(0).get("file_cache_name"));
        execute_sql_internal_response clear = PlannerFixture.plan("CLEAR FILE CACHE c1");
        assertEquals("true", ((Map<?, ?>) step(clear, 0).get("property_updates_map")).get("file_cache.c1.clear").toString());
    }

    @Test
    void alterAndShowSystemProperties() throws Exception {
        execute_sql_internal_response alter = PlannerFixture.plan("ALTER SYSTEM SET PROPERTIES ('conf.enable_audit' = 'true')");
        assertEquals(List.of("/alter/system/properties"), alter.getRequestTypes());
        assertEquals("true", ((Map<?, ?>) step(alter, 0).get("property_updates_map")).get("conf.enable_audit").toString());
        execute_sql_internal_response show = PlannerFixture.plan("SHOW SYSTEM PROPERTIES WITH OPTIONS (properties = 'conf.enable_audit')");
        assertEquals("conf.enable_audit", ((Map<?, ?>) step(show, 0).get("options")).get("properties").toString());
    }

    @Test
    void executeEndpointPassesItsJson() throws Exception {
        execute_sql_internal_response plan = PlannerFixture.plan("EXECUTE ENDPOINT '/show/table' '{\"table_name\": \"sales.orders\"}'");
        assertEquals("success", plan.getStatus(), plan.getMessage());
        assertEquals(List.of("/execute/endpoint"), plan.getRequestTypes());
        execute_sql_execute_endpoint_request request = Avro.decode(new execute_sql_execute_endpoint_request(), plan.getRequests().get(0));
        assertEquals("/show/table", request.endpoint_name);
        assertEquals("{\"table_name\": \"sales.orders\"}", request.endpoint_json);
    }

    @Test
    void coreLogLevelsGoToTheDatabaseForTheirRanks() throws Exception {
        execute_sql_internal_response plan = PlannerFixture.plan("ALTER SYSTEM SET CORE gpudb = DEBUG FOR RANK (1, 2)");
        GenericRecord logger = step(plan, 0);
        assertEquals(List.of("/logger"), plan.getRequestTypes());
        assertEquals(List.of(1, 2), logger.get("ranks"));
        assertEquals("DEBUG", ((Map<?, ?>) logger.get("log_info")).get("gpudb").toString());
    }

    @Test
    void sqlLogLevelsAreSetInThePlanner() throws Exception {
        execute_sql_internal_response plan = PlannerFixture.plan("ALTER SYSTEM SET SQL com.talrotix.host.jobtest = WARN");
        assertEquals("success", plan.getStatus(), plan.getMessage());
        assertEquals("true", plan.getOptions().get("non_midadex_executable_plan"));
        assertEquals(Level.WARN, LogManager.getLogger("com.talrotix.host.jobtest").getLevel());
    }
}
