/*
 * Represents an ALTER SET statement and compiles it into a plan that holds exactly one endpoint
 * operator. When the statement carries system properties, the plan is an AlterSystemProperties
 * operator holding those properties and any parsed options. Otherwise it is a SetLoggerOp that
 * pairs a list of integer ranks with a map from dotted logger names to level names. validate does
 * nothing, so the plan is built straight from the parsed fields. getKind reports SET_OPTION, while
 * the statement kind is the operator name "ALTER SET".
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

import org.apache.calcite.rel.rel2endpointop.AlterSystemProperties;
import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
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

/*****************************************************************************
 * Class SqlAlterSetOptions
 *
 *      Create List of system properties that would be sent to the server.
 *      
 *****************************************************************************/

public class SqlAlterSetOptions extends SqlDdl implements DirectSqlNodeExecution {

	/**
	 * Exposed as operand 0 and the only field that setOperand can replace.
	 */
	String scope;
	Component component;
	/**
	 * Each element must be an integer SqlLiteral; it is read only on the logger path.
	 */
	SqlNodeList rankList;
	/**
	 * On the logger path each value must be an SqlIdentifier, because its first name part is used
	 * as the level.
	 */
	Map<SqlIdentifier, SqlNode> keyValues;
	/**
	 * Must not be null when getExecutionPlan runs, since its isEmpty result picks the plan branch.
	 */
	Map<String, String> systemProperties;
	/**
	 * Stays null unless an options node was parsed.
	 */
	Map<String, String> options;
	
    /** Component for SET. */
    public enum Component {
        CORE, SQL
    }
    
    public final static String[] validLevels = {"ALL", "DEBUG", "INFO", "WARN", "ERROR", "FATAL", "OFF", "TRACE"};


	public SqlAlterSetOptions(SqlParserPos pos, String scope, Map<SqlIdentifier, SqlNode> keyValues,
				       Map<String, String> sysProps, Component component, SqlNodeList rankList, SqlNodeList optionsNode) {
		super(new SqlSpecialOperator("ALTER SET", SqlKind.OTHER_DDL), pos);
		this.scope = scope;
		this.systemProperties = sysProps;
		this.rankList = rankList;
		this.keyValues = keyValues;
		this.component = component;
		if (optionsNode != null) {
			options = PlannerUtils.getMapOptions(optionsNode,true);
		}
		// This only runs with assertions enabled; a statement is expected to carry at least one
		// key/value pair.
		assert keyValues.size() > 0;
	}

	public SqlKind getKind() {
		return SqlKind.SET_OPTION;
	}
	
	
    /**
     * Operand layout is the scope identifier (or null) at slot 0, then each key followed by its
     * value in map order; for example, scope "S" with one pair a=b gives [S, a, b].
     * ImmutableNullableList permits the null at slot 0.
     */
    public List<SqlNode> getOperandList() {
      final List<SqlNode> operandList = Lists.newArrayList();
      if (scope == null) {
    	  operandList.add(null);
      } else {
		operandList.add(new SqlIdentifier(scope, SqlParserPos.ZERO));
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
    	if (operand != null) {
    		scope = ((SqlIdentifier) operand).getSimple();
    	} else {
    		scope = null;
    	}
    	break;
      // Key/value slots cannot be replaced, so any index other than 0 fails.
      default:
    	throw new AssertionError(i);
      }
    }

	@Override
    public ExecutionPlan getExecutionPlan() {
		List<EndpointOperator> relList = new ArrayList<EndpointOperator>();
		List<Integer> rList = new ArrayList<Integer>();
		Map<String, String> lMap = new HashMap<String, String>();
		// System properties take precedence; when they are present, rankList and keyValues are not
		// read.
		if (!this.systemProperties.isEmpty()) {
			EndpointOperator alterSysOp = new AlterSystemProperties(0, systemProperties, options);
			relList.add(alterSysOp);
		}
		else {
		    for (int i = 0; i < rankList.size(); i++)
		    {
			    SqlLiteral rankId = (SqlLiteral) rankList.get(i);
			    Integer val = rankId.intValue(false);
				rList.add(val);
		    }
			// An empty rank list is sent as the single value -1.
			if (rList.isEmpty()) {
				rList.add(-1);
			}
			for (Map.Entry<SqlIdentifier, SqlNode> entry : keyValues.entrySet()) {
				// A key a.b.c with value DEBUG becomes the entry "a.b.c" -> "DEBUG"; when a name
				// repeats, the last pair read wins.
				String logName = String.join(".", entry.getKey().names);
				SqlIdentifier logValue = (SqlIdentifier) entry.getValue();
				String logLevel = logValue.names.get(0);
				lMap.put(logName, logLevel);		
			}
			EndpointOperator setLoggerOp = new SetLoggerOp(0, null, rList, lMap);
			relList.add(setLoggerOp);
		}
		return ExecutionPlan.of(relList, ImmutableList.of(), this.getStatementKind());
	}

	@Override
	public String getStatementKind() {
		return this.getOperator().getName();
	}
	
	public Component getComponent() {
		return this.component;
	}


	@Override
	public void validate(TalrotixSchema rootSchema, Planner planner) {
	}
	
	
}
