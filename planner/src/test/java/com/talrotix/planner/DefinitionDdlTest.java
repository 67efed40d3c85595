/*
 * Checks the DDL text that DefinitionDdl builds from option maps: the periodic refresh clause and
 * the TEMP prefix of materialized views.
 */
package com.talrotix.planner;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import org.junit.jupiter.api.Test;

class DefinitionDdlTest {

    @Test
    void periodicRefreshUsesLargestWholeUnit() {
        // 7200 seconds is a whole number of hours, so it is shown as 2 HOURS. The clause starts
        // with CRLF.
        assertEquals("\r\nREFRESH EVERY 2 HOURS",
                DefinitionDdl.refreshOptions(Map.of("refresh_method", "periodic", "refresh_period", "7200")));
        // 90 seconds is not a whole number of minutes, so it stays in seconds.
        assertEquals("\r\nREFRESH EVERY 90 SECONDS",
                DefinitionDdl.refreshOptions(Map.of("refresh_method", "periodic", "refresh_period", "90")));
    }

    @Test
    void materializedViewIsTempOnlyWhenNotPersisted() {
        // An is_view_persisted of false is what makes the view TEMP.
        String ddl = DefinitionDdl.materializedView("s.mv", Map.of("is_view_persisted", "false",
                "refresh_method", "on_change"), null, "SELECT 1");
        assertEquals(true, ddl.startsWith("CREATE TEMP MATERIALIZED VIEW "), ddl);
        assertEquals(true, ddl.contains("REFRESH ON CHANGE AS SELECT 1"), ddl);
    }
}
