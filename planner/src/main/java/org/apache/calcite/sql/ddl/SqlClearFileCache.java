/*
 * Runs CLEAR FILE CACHE as a system property change: the plan holds one alter-system-properties
 * operator that sets file_cache.<name>.clear to "true". validate does nothing, so the cache name
 * is not checked before the plan is built.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.GenericEndpointOps;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

public class SqlClearFileCache extends SqlDdl implements DirectSqlNodeExecution {

    /**
     * Its string form becomes the middle segment of the property key.
     */
    public final SqlIdentifier cacheName;

    public SqlClearFileCache(final SqlParserPos pos, final SqlIdentifier cacheName) {
        super(new SqlSpecialOperator("CLEAR FILE CACHE", SqlKind.OTHER_DDL), pos);
        this.cacheName = cacheName;
    }

    @Override
    public List<SqlNode> getOperandList() {
        return ImmutableList.of(cacheName);
    }

    @Override
    public String getStatementKind(){
        return "CLEAR FILE CACHE";
    }

    @Override
    public ExecutionPlan getExecutionPlan() {
        final List<org.apache.calcite.rel.rel2endpointop.EndpointOperator> relList = new ArrayList<>();
        final Map<String, String> sysProps = new HashMap<>();
        // For example, cache name foo gives the key file_cache.foo.clear, and a two-part
        // identifier a.b gives file_cache.a.b.clear.
        sysProps.put("file_cache." + this.cacheName.toString() + ".clear", "true");

        // The operator gets 0 as its first argument, the one property, and an empty second map.
        relList.add(GenericEndpointOps.alterSystemProperties(0, sysProps, new HashMap<>()));

        return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
    }

    @Override
    public void validate(final TalrotixSchema rootSchema, final org.apache.calcite.tools.Planner planner) {
        // nothing to do
    }
}
