/*
 * Models an ALTER SET statement that either changes system properties or sets logger levels.
 * getExecutionPlan chooses the branch by whether the system-property map is empty. In the logger
 * branch, the rank list becomes a list of integers, and each key/value pair becomes a dotted
 * logger name mapped to a level word; both go to one SetLoggerOp. getOperandList exposes the scope
 * followed by each key and value node in map iteration order. setOperand accepts only index 0,
 * which is the scope.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.PlannerUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.GenericEndpointOps;
import org.apache.calcite.rel.rel2endpointop.SetLoggerOp;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;
import org.apache.calcite.util.ImmutableNullableList;

public class SqlAlterSetOptions extends SqlDdl implements DirectSqlNodeExecution {
    String scope;
    Component component;
    SqlNodeList rankList;
    Map<SqlIdentifier, SqlNode> keyValues;
    Map<String, String> systemProperties;
    Map<String, String> options;

    public enum Component {
        CORE,
        SQL
    }

    public static final String[] validLevels = new String[]{"ALL", "DEBUG", "INFO", "WARN", "ERROR", "FATAL", "OFF",
                                                            "TRACE"};

    public SqlAlterSetOptions(SqlParserPos pos, String scope, Map<SqlIdentifier, SqlNode> keyValues,
                              Map<String, String> sysProps, Component component, SqlNodeList rankList, SqlNodeList optionsNode) {
        super(new SqlSpecialOperator("ALTER SET", SqlKind.OTHER_DDL), pos);
        this.scope = scope;
        this.systemProperties = sysProps;
        this.rankList = rankList;
        this.keyValues = keyValues;
        this.component = component;
        // options stays null when no options clause was given, and the system-properties operator
        // then receives null.
        if(optionsNode != null)
            this.options = PlannerUtils.getMapOptions(optionsNode, true);

        // At least one key/value pair is expected, but this is enforced only when assertions are
        // enabled.
        assert keyValues.size() > 0;
    }

    @Override
    public SqlKind getKind() {
        // Reports SET_OPTION instead of the operator's OTHER_DDL kind, so code that switches on
        // getKind treats this statement as an option setting.
        return SqlKind.SET_OPTION;
    }

    @Override
    public List<SqlNode> getOperandList() {
        List<SqlNode> operandList = Lists.newArrayList();

        if (this.scope == null) {
            // A null scope still occupies slot 0, so key/value nodes always start at index 1 and
            // index 0 always means the scope. ImmutableNullableList is used because it allows that
            // null entry.
            operandList.add(null);
        } else {
            operandList.add(new SqlIdentifier(this.scope, SqlParserPos.ZERO));
        }
        for (Map.Entry<SqlIdentifier, SqlNode> entry : keyValues.entrySet()) {
            operandList.add(entry.getKey());
            operandList.add(entry.getValue());
        }

        return ImmutableNullableList.copyOf(operandList);
    }

    @Override
    public void setOperand(int i, SqlNode operand) {
        switch (i) {
            case 0:
                if (operand != null)
                    this.scope = ((SqlIdentifier) operand).getSimple();
                else
                    this.scope = null;
                break;
            default:
                throw new AssertionError(i);
        }
    }

    @Override
    public ExecutionPlan getExecutionPlan() {
        List<EndpointOperator> relList = new ArrayList<>();
        List<Integer> rList = new ArrayList<Integer>();
        Map<String, String> lMap = new HashMap<String, String>();

        // Non-empty system properties take priority. In that case the rank list and the logger
        // key/value pairs are not used at all.
        if(!this.systemProperties.isEmpty()) {
            EndpointOperator alterSysOp = GenericEndpointOps.alterSystemProperties(0, this.systemProperties,
                this.options);
            relList.add(alterSysOp);
        }
        else {
            for (int i = 0; i < rankList.size(); i++) {
                // Each rank entry must be a numeric literal; any other node fails the cast.
                SqlLiteral rankId = (SqlLiteral) rankList.get(i);
                Integer val = rankId.intValue(false);
                rList.add(val);
            }
            // With no ranks given, the list holds the single value -1, so SetLoggerOp always
            // receives at least one rank.
            if (rList.isEmpty())
                rList.add(-1);
            for (Map.Entry<SqlIdentifier, SqlNode> entry : keyValues.entrySet()) {
                // Example: key a.b.c with value DEBUG yields the entry a.b.c -> DEBUG. Only the
                // first part of the value identifier is kept, and a repeated logger name
                // overwrites the earlier level.
                String logName = String.join(".", entry.getKey().names);
                SqlIdentifier logValue = (SqlIdentifier) entry.getValue();
                String logLevel = logValue.names.get(0);
                lMap.put(logName, logLevel);
            }

            EndpointOperator setLoggerOp = new SetLoggerOp(0, null, rList, lMap);
            relList.add(setLoggerOp);
        }
        return com.talrotix.planner.ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
    }

    @Override
    public String getStatementKind() {
        return getOperator().getName();
    }

    public Component getComponent() {
        return component;
    }

    @Override
    public void validate(TalrotixSchema rootSchema, Planner planner) {
    }

}
