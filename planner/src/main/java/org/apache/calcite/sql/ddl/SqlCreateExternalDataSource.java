/*
 * Models both CREATE EXTERNAL DATA SOURCE and CREATE EXTERNAL DATA SINK; the isSink flag selects
 * the operator name and is passed into the plan. User, password and location are optional string
 * literals, and each absent one is sent as an empty string. The constructor folds OR REPLACE into
 * the options as "recreate". validate resolves the name as a new object and then resolves the
 * options against the root schema.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.NameUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.GenericEndpointOps;
import org.apache.calcite.sql.SqlCharStringLiteral;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

public class SqlCreateExternalDataSource extends SqlDdl implements DirectSqlNodeExecution {

    /**
     * The two constants are the possible operator names, so getStatementKind returns one of them
     * depending on isSink.
     */
    public static final String DATA_SOURCE = "CREATE EXTERNAL DATA SOURCE";
    public static final String DATA_SINK = "CREATE EXTERNAL DATA SINK";
    private final boolean isSink;
    private final SqlIdentifier dataSourceName;
    private final SqlNode userName;
    private final SqlNode passwordLiteral;
    private final SqlNode locationLiteral;
    /**
     * Caller-supplied map, not copied; it may receive "recreate" and is both resolved in validate
     * and sent into the plan.
     */
    private Map<String, String> externalSourceOptions;

    public SqlCreateExternalDataSource(SqlParserPos pos, boolean isReplaceable, boolean isSink, SqlIdentifier dataSourceName, SqlNode userName,
                                       SqlNode passwordLiteral, SqlNode locationLiteral, Map<String, String> externalSourceOptions) {
        // The operator name is fixed here from isSink before the field itself is assigned.
        super(new SqlSpecialOperator(isSink ? DATA_SINK : DATA_SOURCE, SqlKind.OTHER_DDL), pos);
        this.dataSourceName = dataSourceName;
        this.userName = userName;
        this.passwordLiteral = passwordLiteral;
        this.locationLiteral = locationLiteral;
        this.externalSourceOptions = externalSourceOptions;
        // OR REPLACE is carried as recreate=true in the options map.
        if (isReplaceable){
            this.externalSourceOptions.put("recreate", "true");
        }
        this.isSink = isSink;
    }

    @Override
    public List<SqlNode> getOperandList() {
        return ImmutableList.of(dataSourceName);
    }

    @Override
    public String getStatementKind() { return getOperator().getName(); }

    @Override
    public ExecutionPlan getExecutionPlan(){
        List<EndpointOperator> relList = new ArrayList<>();
        // Each cast assumes a character string literal; a missing clause becomes "", so the plan
        // cannot tell an omitted clause from an empty one.
        String userStr = userName != null ? ((SqlCharStringLiteral) userName).toValue() : "";
        String passwordStr = passwordLiteral != null ? ((SqlCharStringLiteral) passwordLiteral).toValue() : "";
        String locationStr = locationLiteral != null ? ((SqlCharStringLiteral) locationLiteral).toValue() : "";
        EndpointOperator externalDataSourceOp = GenericEndpointOps.createExternalDataSource(
                0,
                isSink,
                dataSourceName.toString(),
                userStr,
                passwordStr,
                locationStr,
                externalSourceOptions
        );
        relList.add(externalDataSourceOp);
        // The plan holds one operator and an empty second list.
        return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
    };

    @Override
    public void validate(TalrotixSchema rootSchema, Planner planner) {
        // The name is resolved first, then the options, including any "recreate" entry added by
        // the constructor.
        NameUtils.resolveNewObject(dataSourceName, rootSchema, false);
        NameUtils.resolveOptions(externalSourceOptions, rootSchema);
    }

}
