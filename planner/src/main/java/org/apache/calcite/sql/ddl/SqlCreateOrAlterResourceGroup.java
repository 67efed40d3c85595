/*
 * Builds a one-operator plan for CREATE or ALTER RESOURCE GROUP, choosing the operator from
 * isAlter. The constructor stores the group name, the rank type as a lowercased string, an
 * optional adjoining group and the per-tier attributes. getExecutionPlan turns the tier attribute
 * nodes into plain strings and passes everything to either AlterResourceGroupOp or the generic
 * create operator, always with id 0. validate does nothing, so the plan depends only on the parsed
 * values.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.PlannerUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.rel2endpointop.AlterResourceGroupOp;
import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.GenericEndpointOps;
import org.apache.calcite.sql.SqlCharStringLiteral;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

public class SqlCreateOrAlterResourceGroup extends SqlDdl implements DirectSqlNodeExecution {
    private final SqlIdentifier resourceGroupName;
    /**
     * Holds the lowercased text form of the enum passed to the constructor.
     */
    private final String rankType_et;
    private final SqlIdentifier adjoiningRankGroupName;
    /**
     * Maps each tier name to its attribute names and value nodes; the map must be non-null because
     * getExecutionPlan iterates it.
     */
    private final Map<SqlIdentifier, Map<SqlIdentifier, SqlNode>> tierAttributes;
    private final Map<String, String> options;
    private final boolean isAlter;

    public SqlCreateOrAlterResourceGroup(SqlParserPos pos, boolean isAlter, SqlIdentifier resourceGroupName, PlannerUtils.RankType_et rankType_et, SqlIdentifier adjoiningRankGroupName, Map<SqlIdentifier, Map<SqlIdentifier, SqlNode>> tierAttributes, Map<String, String> options) {
        super(new SqlSpecialOperator(isAlter ? "ALTER RESOURCE GROUP" : "CREATE RESOURCE GROUP", SqlKind.OTHER_DDL), pos);
        this.resourceGroupName = resourceGroupName;
        this.rankType_et = rankType_et.toString().toLowerCase();
        this.adjoiningRankGroupName = adjoiningRankGroupName;
        this.tierAttributes = tierAttributes;
        this.options = options;
        this.isAlter = isAlter;
    }

    /**
     * Character string literals contribute their unquoted value through getValueAs, while every
     * other node contributes its SQL text, e.g. a numeric literal 10 becomes "10".
     */
    private Map<String, String> getTierOptions(Map<SqlIdentifier, SqlNode> tierOptions) {
        Map<String,String> finalTierOptions = new HashMap<>();
        for( Map.Entry<SqlIdentifier, SqlNode> entry: tierOptions.entrySet() ) {
            if( entry.getValue() instanceof SqlCharStringLiteral) {
                finalTierOptions.put(entry.getKey().toString(), ((SqlLiteral)entry.getValue()).getValueAs(String.class));
            } else {
                finalTierOptions.put(entry.getKey().toString(), entry.getValue().toString());
            }
        }
        return finalTierOptions;
    }
    /**
     * Tier and attribute identifiers are keyed by their toString form, giving tier name to
     * attribute name to value text.
     */
    private Map<String, Map<String, String>> getTierAttributes(Map<SqlIdentifier, Map<SqlIdentifier, SqlNode>> _tierAttributes) {
        Map<String, Map<String,String>> finalTierAttributes = new HashMap<>();
        for (Map.Entry<SqlIdentifier, Map<SqlIdentifier, SqlNode>> entry: _tierAttributes.entrySet()) {
            finalTierAttributes.put(entry.getKey().toString(), getTierOptions(entry.getValue()));
        }
        return finalTierAttributes;
    }

    @Override
    public List<SqlNode> getOperandList() {
        return ImmutableList.of(resourceGroupName);
    }

    @Override
    public String getStatementKind() {
        return getOperator().getName();
    }

    @Override
    public ExecutionPlan getExecutionPlan() {
        List<EndpointOperator> relList = new ArrayList<>();

        // Both branches pass the same arguments, and an absent adjoining group becomes the empty
        // string.
        if (isAlter) {
            AlterResourceGroupOp alterResourceGroupOp = new AlterResourceGroupOp(
                    0,
                    resourceGroupName.toString(),
                    rankType_et,
                    adjoiningRankGroupName != null ? adjoiningRankGroupName.toString() : "",
                    getTierAttributes(tierAttributes),
                    options
            );
            relList.add(alterResourceGroupOp);
        } else {
            EndpointOperator createResourceGroup = GenericEndpointOps.createResourceGroup(
                    0,
                    resourceGroupName.toString(),
                    rankType_et,
                    adjoiningRankGroupName != null ? adjoiningRankGroupName.toString() : "",
                    getTierAttributes(tierAttributes),
                    options
            );
            relList.add(createResourceGroup);
        }

        return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
    }

    @Override
    public void validate(TalrotixSchema rootSchema, Planner planner) {
    }
}
