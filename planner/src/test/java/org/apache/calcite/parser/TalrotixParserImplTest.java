/*
 * Each statement string is parsed once, and the test checks the class of the root node. A few
 * tests also look inside the result, such as the procedure body and the MATCH path. A statement
 * that does not parse throws SqlParseException and fails its test. A wrong class fails
 * assertInstanceOf, with the SQL as the message.
 */
package org.apache.calcite.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.util.List;

import org.apache.calcite.sql.SqlAlterBackup;
import org.apache.calcite.sql.SqlCopyData;
import org.apache.calcite.sql.SqlCreateBackup;
import org.apache.calcite.sql.SqlDelete;
import org.apache.calcite.sql.SqlExplain;
import org.apache.calcite.sql.SqlExportData;
import org.apache.calcite.sql.SqlInsert;
import org.apache.calcite.sql.SqlMerge;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlOrderBy;
import org.apache.calcite.sql.SqlPgInsert;
import org.apache.calcite.sql.SqlPrepareStmt;
import org.apache.calcite.sql.SqlRestoreBackup;
import org.apache.calcite.sql.SqlSelect;
import org.apache.calcite.sql.SqlUpdate;
import org.apache.calcite.sql.SqlUpload;
import org.apache.calcite.sql.SqlVerifyDatabase;
import org.apache.calcite.sql.SqlWith;
import org.apache.calcite.sql.ddl.*;
import org.apache.calcite.sql.ddl.alter.SqlAlterCredential;
import org.apache.calcite.sql.ddl.alter.SqlAlterDirectory;
import org.apache.calcite.sql.ddl.drop.SqlDropBackup;
import org.apache.calcite.sql.ddl.drop.SqlDropGraph;
import org.apache.calcite.sql.ddl.drop.SqlDropKiFsObjects;
import org.apache.calcite.sql.graph.SqlMatchEdge;
import org.apache.calcite.sql.graph.SqlMatchPattern;
import org.apache.calcite.sql.parser.SqlParseException;
import org.apache.calcite.sql.parser.SqlParser;
import org.junit.jupiter.api.Test;

/** Each statement family parses with TalrotixParserImpl into the node class the planner expects. */
class TalrotixParserImplTest {

    /**
     * Only the parser factory is changed, so the other settings stay at Calcite's defaults. Those
     * defaults upper-case unquoted identifiers, which is why the graph test compares names as PG
     * and E.
     */
    private static SqlNode parse(String sql) throws SqlParseException {
        // parseStmt expects the string to hold a single statement up to its end.
        return SqlParser.create(sql, SqlParser.config().withParserFactory(TalrotixParserImpl.FACTORY))
                .parseStmt();
    }

    private static <T> T assertParses(Class<T> expected, String sql) throws SqlParseException {
        // Returns the node already cast to the expected class, so callers can inspect it without a
        // cast.
        return assertInstanceOf(expected, parse(sql), sql);
    }

    @Test
    void queriesAndDml() throws SqlParseException {
        // One SELECT carries the non-standard operators, the :: cast, DATEADD, the ~ match and a
        // LEFT SEMI JOIN. Only the root class is asserted, not how each operator is parsed.
        assertParses(SqlSelect.class, "SELECT a <-> b, a <#> b, a <=> b, a && b, a >> 1, ~a, a::INT, "
                + "DATEADD('day', 1, d) FROM t LEFT SEMI JOIN u ON t.id = u.id WHERE s ~ 'x'");
        // ORDER BY with LIMIT wraps the query in a SqlOrderBy, so the root is not a SqlSelect.
        assertParses(SqlOrderBy.class, "SELECT a, SUM(b) OVER (PARTITION BY c) FROM t GROUP BY a, b, c "
                + "ORDER BY a LIMIT 10");
        assertParses(SqlWith.class, "WITH RECURSIVE r(n) AS (SELECT 1 UNION ALL SELECT n + 1 FROM r "
                + "WHERE n < 5) SELECT * FROM r");
        assertParses(SqlInsert.class, "INSERT INTO s.t (a, b) VALUES (1, 'x')");
        // With ON CONFLICT the insert parses into SqlPgInsert. The plain INSERT above stays a
        // SqlInsert.
        assertParses(SqlPgInsert.class, "INSERT INTO t (a, b) VALUES (1, 2) ON CONFLICT (a) "
                + "DO UPDATE SET b = EXCLUDED.b");
        assertParses(SqlUpdate.class, "UPDATE t SET a = 1 WHERE b = 2");
        assertParses(SqlDelete.class, "DELETE FROM t WHERE a = 1");
        assertParses(SqlMerge.class, "MERGE INTO t USING s ON t.a = s.a "
                + "WHEN MATCHED THEN UPDATE SET b = s.b");
        assertParses(SqlExplain.class, "EXPLAIN PLAN FOR SELECT * FROM t");
        // The ? parses as a dynamic parameter inside the prepared query.
        assertParses(SqlPrepareStmt.class, "PREPARE p AS SELECT * FROM t WHERE a = ?");
    }

    @Test
    void tablesViewsAndSchemas() throws SqlParseException {
        // A single CREATE TABLE packs column options, keys, partitions, tier strategy, index and
        // properties. Any one clause that fails to parse fails the whole test.
        assertParses(SqlCreateTable.class, "CREATE OR REPLACE REPLICATED TABLE s.t (a INT NOT NULL, "
                + "b VARCHAR(32, dict) DEFAULT 'x' COMMENT 'b', c INT REFERENCES s.o (id), PRIMARY KEY (a), "
                + "SHARD KEY (a)) PARTITION BY RANGE (a) PARTITIONS (p1 MIN (0) MAX (10)) "
                + "TIER STRATEGY (((VRAM 1, RAM 7))) CHUNK SKIP INDEX (a) USING TABLE PROPERTIES (TTL = 5)");
        // External tables parse into the same SqlCreateTable class as ordinary tables.
        assertParses(SqlCreateTable.class, "CREATE LOGICAL EXTERNAL TABLE t FILE PATHS 'a.csv' FORMAT CSV "
                + "WITH OPTIONS (DATA SOURCE = 'ds')");
        // A materialized view shares SqlCreateView with plain views.
        assertParses(SqlCreateView.class, "CREATE MATERIALIZED VIEW v REFRESH EVERY 5 MINUTES "
                + "AS SELECT a FROM t");
        assertParses(SqlCreateSchema.class, "CREATE SCHEMA IF NOT EXISTS s");
        assertParses(SqlCreateDatabase.class, "CREATE DATABASE db");
        // Several comma-separated actions still form one SqlAlterTable.
        assertParses(SqlAlterTable.class, "ALTER TABLE t ADD COLUMN c BIGINT, DROP COLUMN d, "
                + "ALTER COLUMN e DROP NOT NULL, ADD INDEX (a), RENAME TO u");
        assertParses(SqlAlterSchema.class, "ALTER SCHEMA s RENAME TO s2");
        // One DROP TABLE can name several tables, as TRUNCATE below does.
        assertParses(SqlDropTable.class, "DROP TABLE IF EXISTS a, b CASCADE");
        assertParses(SqlDropView.class, "DROP MATERIALIZED VIEW v");
        assertParses(SqlDropSchema.class, "DROP SCHEMA s CASCADE");
        assertParses(SqlTruncateTable.class, "TRUNCATE TABLE a, b");
        assertParses(SqlRefresh.class, "REFRESH MATERIALIZED VIEW s.v");
        assertParses(SqlComment.class, "COMMENT ON COLUMN s.t.a IS 'a column'");
        assertParses(SqlCollectStatistics.class, "COLLECT STATISTICS ON s.t (a)");
        assertParses(SqlDropStatistics.class, "DROP STATISTICS ON s.t (a)");
        assertParses(SqlCheckTable.class, "CHECK TABLES s.t");
        assertParses(SqlRepairTable.class, "REPAIR TABLES s.t "
                + "WITH OPTIONS (repair_policy = 'delete_chunks')");
        assertParses(SqlAlterTier.class, "ALTER TIER vram WITH OPTIONS (capacity = 1000)");
    }

    @Test
    void showAndDescribe() throws SqlParseException {
        SqlShowTable show = assertParses(SqlShowTable.class, "SHOW CREATE TABLE s.t");
        // The CREATE form sets isTableRequest. DESCRIBE gives the same class.
        assertEquals(true, show.isTableRequest());
        assertParses(SqlShowTable.class, "DESCRIBE t");
        assertParses(SqlShowRemoteObjects.class, "SHOW TABLES IN cat.db");
        assertParses(SqlShowProcedure.class, "SHOW PROCEDURE s.p");
        assertParses(SqlShowSecurity.class, "SHOW SECURITY FOR alice, analyst");
        assertParses(SqlShowSystemProperties.class, "SHOW SYSTEM PROPERTIES");
        assertParses(SqlShowWal.class, "SHOW WAL FOR *");
        assertParses(SqlShowFileCache.class, "SHOW FILE CACHES");
        assertParses(SqlShowKiFs.class, "SHOW FILES 'a/b.csv'");
        assertParses(SqlShowProcStatus.class, "SHOW FUNCTION STATUS VERBOSE");
        // DESCRIBE CONTEXT gives SqlShowObject rather than SqlShowTable.
        assertParses(SqlShowObject.class, "DESCRIBE CONTEXT ctx");
    }

    @Test
    void proceduresBlocksAndCursors() throws SqlParseException {
        // The body uses each procedural statement kind once. The index checks below follow the
        // order of this string, so adding or moving a statement shifts them.
        SqlCreateProcedure procedure = assertParses(SqlCreateProcedure.class,
                "CREATE OR REPLACE PROCEDURE s.p (IN a INT, OUT b VARCHAR) LANGUAGE PLPGSQL "
                + "DECLARE x INT := 0; "
                + "BEGIN "
                + "  x := a + 1; "
                + "  IF x > 1 THEN b := 'big'; ELSIF x = 1 THEN b := 'one'; ELSE b := 'small'; END IF; "
                + "  WHILE x < 10 LOOP x := x + 1; EXIT WHEN x = 5; END LOOP; "
                + "  FOR i IN 1 .. 3 LOOP INSERT INTO t VALUES (i); END LOOP; "
                + "  FOR r IN SELECT a FROM t LOOP x := r; END LOOP; "
                + "  EXECUTE 'DELETE FROM t' USING x; "
                + "  GET DIAGNOSTICS x = ROW_COUNT; "
                + "  DECLARE c CURSOR FOR SELECT * FROM t; "
                + "  FETCH NEXT FROM c INTO x; "
                + "  CLOSE c; "
                + "  CALL other(x); "
                + "  RAISE EXCEPTION 'failed'; "
                + "EXCEPTION WHEN OTHERS THEN RAISE; "
                + "END "
                + "EXECUTE EVERY 1 HOUR WITH OPTIONS (EXECUTE AS = 'admin')");
        // The whole body becomes the first element of the statement list.
        SqlProceduralBlock block = assertInstanceOf(SqlProceduralBlock.class,
                procedure.getStatementList().get(0));
        List<SqlNode> statements = block.getStatements();
        // The DECLARE before BEGIN goes to the declarations, so statement 0 is the first
        // assignment.
        assertInstanceOf(SqlDeclareVariable.class, block.getDeclarations().get(0));
        assertInstanceOf(SqlVariableAssignment.class, statements.get(0));
        assertInstanceOf(SqlIfStatement.class, statements.get(1));
        assertInstanceOf(SqlWhileStatement.class, statements.get(2));
        assertInstanceOf(SqlForStatement.class, statements.get(3));
        assertInstanceOf(SqlForQueryStatement.class, statements.get(4));
        assertInstanceOf(SqlDynamicExecute.class, statements.get(5));
        assertInstanceOf(SqlGetDiagnostics.class, statements.get(6));
        // A cursor DECLARE inside BEGIN counts as a statement, not as a declaration.
        assertInstanceOf(SqlDeclareCursor.class, statements.get(7));
        assertInstanceOf(SqlFetchCursor.class, statements.get(8));
        assertInstanceOf(SqlCloseCursor.class, statements.get(9));
        assertInstanceOf(SqlExecuteProcedure.class, statements.get(10));
        assertInstanceOf(SqlRaiseStatement.class, statements.get(11));
        // The handler under EXCEPTION is kept apart from the statements.
        assertInstanceOf(SqlExceptionHandler.class, block.getExceptionHandlers().get(0));
        // The wrapper the planner puts around a stored procedure body.
        SqlCreateProcedure wrapped = assertParses(SqlCreateProcedure.class,
                "CREATE PROCEDURE __exec_temp__() LANGUAGE SQL BEGIN SELECT 1;; SELECT 2 END");
        // The doubled semicolon adds no empty statement, so the two SELECTs give exactly 2
        // entries.
        assertEquals(2, wrapped.getStatementList().size());
        assertParses(SqlAlterProcedure.class, "ALTER PROCEDURE s.p EXECUTE AS bob");
        assertParses(SqlDropProcedure.class, "DROP PROCEDURE IF EXISTS s.p");
        assertParses(SqlExecuteProcedure.class, "EXECUTE PROCEDURE s.p(1, 'a')");
        assertParses(SqlAnonymousBlock.class, "DO LANGUAGE PLPGSQL BEGIN INSERT INTO t VALUES (1); END");
        // Cursor statements also parse standalone, into the same classes as inside a block.
        assertParses(SqlDeclareCursor.class, "DECLARE c CURSOR FOR SELECT * FROM t");
        assertParses(SqlFetchCursor.class, "FETCH FORWARD 10 FROM c");
        assertParses(SqlCloseCursor.class, "CLOSE ALL");
    }

    @Test
    void securityAndResources() throws SqlParseException {
        // CREATE USER and ALTER USER share one class, as do roles and resource groups.
        assertParses(SqlCreateOrAlterUser.class, "CREATE USER alice WITH PASSWORD 'secret' "
                + "RESOURCE GROUP rg DEFAULT SCHEMA s");
        assertParses(SqlCreateOrAlterUser.class, "ALTER USER alice SET ACTIVATED = FALSE");
        assertParses(SqlCreateOrAlterRole.class, "CREATE ROLE analyst");
        // A grant may carry a column list and a row filter. It shares SqlGrantOrRevoke with
        // REVOKE, including role revokes.
        assertParses(SqlGrantOrRevoke.class, "GRANT SELECT ON TABLE s.t (a, b) TO alice WHERE a > 1");
        assertParses(SqlGrantOrRevoke.class, "REVOKE analyst FROM alice");
        // CHECK PERMISSION parses into SqlCheckPermission, which is not a grant or revoke class.
        assertParses(SqlCheckPermission.class, "CHECK PERMISSION SELECT ON TABLE s.t FOR alice");
        assertParses(SqlCreateOrAlterResourceGroup.class, "CREATE RESOURCE GROUP rg TIER VRAM "
                + "(max_memory = 1000) RANK FIRST WITH OPTIONS (max_cpu_concurrency = 4)");
        assertParses(SqlDropUser.class, "DROP USER alice");
        assertParses(SqlDropRole.class, "DROP ROLE analyst");
        assertParses(SqlDropResourceGroup.class, "DROP RESOURCE GROUP rg");
        // System-wide property changes parse into SqlAlterSetOptions.
        assertParses(SqlAlterSetOptions.class, "ALTER SYSTEM SET PROPERTIES ('conf.a' = 'b')");
    }

    @Test
    void sourcesCatalogsAndFiles() throws SqlParseException {
        assertParses(SqlCreateCredential.class, "CREATE CREDENTIAL c TYPE = 'aws_access_key', "
                + "IDENTITY = 'id', SECRET = 'secret'");
        // The alter class comes from the ddl.alter package, unlike most alter classes here.
        assertParses(SqlAlterCredential.class, "ALTER CREDENTIAL c SET SECRET = 'new'");
        assertParses(SqlShowCredential.class, "SHOW CREDENTIAL c");
        assertParses(SqlCreateExternalDataSource.class, "CREATE EXTERNAL DATA SOURCE ds "
                + "LOCATION = 's3://bucket' WITH OPTIONS (credential = 'c')");
        // ALTER DATA SINK parses into SqlAlterExternalDataSource, so sinks and sources share
        // classes.
        assertParses(SqlAlterExternalDataSource.class, "ALTER DATA SINK sk SET LOCATION = 'kafka://h:9092'");
        assertParses(SqlShowExternalDataSource.class, "DESCRIBE DATA SOURCE ds");
        // DROP DATA SOURCE gives the generic SqlDropObject, which DROP CONTEXT also uses below.
        assertParses(SqlDropObject.class, "DROP DATA SOURCE ds");
        assertParses(SqlCreateCatalog.class, "CREATE CATALOG cat LOCATION = 'http://x' TYPE = 'iceberg' "
                + "TABLE FORMAT = 'iceberg' CREDENTIAL = c "
                + "WITH OPTIONS (access_delegation = 'vended_credentials')");
        assertParses(SqlRemoteCatalog.class, "REMOTE CATALOG DATA SOURCE ds");
        assertParses(SqlCreateContainerRegistry.class, "CREATE CONTAINER REGISTRY r URI = 'docker.io' CREDENTIAL = c");
        assertParses(SqlShowContainerRegistry.class, "SHOW CONTAINER REGISTRY r");
        assertParses(SqlCreateDirectory.class, "CREATE DIRECTORY 'dir'");
        assertParses(SqlAlterDirectory.class, "ALTER DIRECTORY 'dir' SET data_limit = 100");
        // Dropping files uses a class from the ddl.drop package.
        assertParses(SqlDropKiFsObjects.class, "DROP FILES 'dir/a.csv'");
        assertParses(SqlClearFileCache.class, "CLEAR FILE CACHE c");
        // The upload source is a URL, not a local path.
        assertParses(SqlUpload.class, "UPLOAD FILES 'kifs://a.csv' FROM URL 'http://x/a.csv'");
    }

    @Test
    void functionsModelsGraphsAndContexts() throws SqlParseException {
        // The file path and run command are given as options of the function.
        assertParses(SqlCreateFunction.class, "CREATE FUNCTION f RETURNS TABLE (a INT) MODE = 'distributed' "
                + "RUN_COMMAND = 'python' RUN_COMMAND_ARGS = 'f.py' FILE PATHS 'kifs://f.py'");
        // The INPUT_TABLE_NAMES => argument takes a subquery through INPUT_TABLES.
        assertParses(SqlExecuteFunction.class, "EXECUTE FUNCTION f(INPUT_TABLE_NAMES => "
                + "INPUT_TABLES((SELECT * FROM t)))");
        assertParses(SqlShowFunction.class, "SHOW FUNCTION f");
        assertParses(SqlCreateFunctionEnv.class, "CREATE FUNCTION ENVIRONMENT e");
        assertParses(SqlAlterFunctionEnv.class, "ALTER FUNCTION ENVIRONMENT e INSTALL PACKAGE 'numpy'");
        assertParses(SqlShowFunctionEnv.class, "SHOW FUNCTION ENVIRONMENT e");
        assertParses(SqlImportModel.class, "IMPORT MODEL m REGISTRY = r CONTAINER = 'img:1'");
        assertParses(SqlAlterModel.class, "ALTER MODEL m SET container = 'img:2'");
        assertParses(SqlEvaluateModel.class, "EVALUATE MODEL m SRC_TABLE = s.t DEST_TABLE = s.o "
                + "REPLICAS = 2");
        assertParses(SqlShowModel.class, "SHOW MODEL m");
        assertParses(SqlGenerateSql.class, "GENERATE SQL 'how many rows?' TABLES (s.t)");
        assertParses(SqlExecuteEndpoint.class, "EXECUTE ENDPOINT '/show/table' JSON '{}'");
        // The edges come from a query whose columns are aliased NODE1 and NODE2.
        assertParses(SqlCreateGraph.class, "CREATE DIRECTED GRAPH g (EDGES => INPUT_TABLES("
                + "(SELECT a AS NODE1, b AS NODE2 FROM s.e)))");
        // Every vertex and edge table names its keys, and edges refer to a vertex alias.
        assertParses(SqlCreatePropertyGraph.class, "CREATE PROPERTY GRAPH pg VERTEX TABLES "
                + "(s.person AS p KEY (id) PROPERTIES (name)) EDGE TABLES (s.knows SOURCE KEY (a) "
                + "REFERENCES p DESTINATION KEY (b) REFERENCES p NO PROPERTIES)");
        assertParses(SqlAlterGraph.class, "ALTER GRAPH g (EDGES => INPUT_TABLES((SELECT a AS NODE1, "
                + "b AS NODE2 FROM s.e2)))");
        assertParses(SqlShowGraph.class, "SHOW GRAPH g");
        assertParses(SqlDropGraph.class, "DROP GRAPH g");
        // A MATCH in FROM still gives a SqlSelect, whose FROM is a SqlMatchPattern.
        SqlSelect match = assertParses(SqlSelect.class, "SELECT a.name, c.name FROM pg "
                + "MATCH (a:Person)-[e:KNOWS|LIKES]->(b)<-[:OWNS]-(c)-[]-(:Car) WHERE a.age > 30");
        SqlMatchPattern pattern = assertInstanceOf(SqlMatchPattern.class, match.getFrom());
        assertEquals("PG", pattern.getFrom().toString());
        List<SqlNode> path = pattern.getPathPattern().getList();
        // Nodes and edges alternate: 4 nodes (a, b, c and the unnamed Car) and 3 edges give 7
        // entries, with the edges at indexes 1, 3 and 5.
        assertEquals(7, path.size());
        // The cast holds only because index 1 is an edge.
        SqlMatchEdge knows = (SqlMatchEdge) path.get(1);
        assertEquals("E", knows.getAlias().getSimple());
        // KNOWS|LIKES gives 2 labels.
        assertEquals(2, knows.getLabels().size());
        // The arrow shape sets the direction: -[]-> is OUT, <-[]- is IN and -[]- is BOTH.
        assertEquals(SqlMatchEdge.EdgeDirection.OUT, knows.getDirection());
        assertEquals(SqlMatchEdge.EdgeDirection.IN, ((SqlMatchEdge) path.get(3)).getDirection());
        // The edge with no alias and no label still parses, with direction BOTH.
        assertEquals(SqlMatchEdge.EdgeDirection.BOTH, ((SqlMatchEdge) path.get(5)).getDirection());
        // The context takes two parenthesized entries: a table entry and a samples entry.
        assertParses(SqlCreateContext.class, "CREATE CONTEXT ctx (TABLE = s.t, COMMENT = 'people', "
                + "RULES = ('r1'), COMMENTS = (name = 'the name')), (SAMPLES = ('how many?' = "
                + "'SELECT COUNT(*) FROM s.t'))");
        assertParses(SqlAlterContext.class, "ALTER CONTEXT ctx ADD (TABLE = s.u)");
        assertParses(SqlDropObject.class, "DROP CONTEXT ctx");
    }

    @Test
    void backupsMonitorsAndDataMovement() throws SqlParseException {
        assertParses(SqlCreateBackup.class, "CREATE BACKUP b TYPE = 'full' OBJECTS (TABLE s.t, SCHEMA s2) "
                + "TO DATA SINK sk");
        // The data sink named here is part of the alter, not a separate statement.
        assertParses(SqlAlterBackup.class, "ALTER BACKUP b DATA SINK sk SET retention = 'x'");
        assertParses(SqlRestoreBackup.class, "RESTORE BACKUP b FROM DATA SOURCE ds");
        assertParses(SqlVerifyBackup.class, "VERIFY BACKUP b DATA SOURCE ds");
        assertParses(SqlShowBackup.class, "SHOW BACKUP b DATA SOURCE ds");
        // DROP BACKUP comes from the ddl.drop package, next to the other backup classes from the
        // sql package.
        assertParses(SqlDropBackup.class, "DROP BACKUP b DATA SINK sk");
        assertParses(SqlVerifyDatabase.class, "VERIFY DATABASE");
        // CREATE STREAM gives SqlCreateTableMonitor. The STREAM and MONITOR keywords map to the
        // same monitor classes, as the SHOW and DROP lines below show.
        assertParses(SqlCreateTableMonitor.class, "CREATE STREAM m ON TABLE s.t REFRESH ON CHANGE "
                + "WHERE a > 1 WITH OPTIONS (event = 'insert')");
        assertParses(SqlAlterTableMonitor.class, "ALTER STREAM m SET event = 'delete'");
        assertParses(SqlShowTableMonitor.class, "SHOW MONITOR m");
        assertParses(SqlDropTableMonitor.class, "DROP STREAM m");
        // COPY DATA reads files into a table.
        assertParses(SqlCopyData.class, "COPY DATA INTO s.t FROM FILE PATHS 'a.csv' FORMAT CSV");
        // EXPORT QUERY writes the result of a subquery to files.
        assertParses(SqlExportData.class, "EXPORT QUERY (SELECT * FROM s.t) INTO FILE PATHS 'q.parquet' "
                + "FORMAT PARQUET");
    }
}
