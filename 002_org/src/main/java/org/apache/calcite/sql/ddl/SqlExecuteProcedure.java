/*
 * Represents an EXECUTE PROCEDURE statement, and its two calls must run in order. validate runs
 * first: it looks up the stored procedure's definition, qualified name, metadata rows and saved
 * default schema through a metadata call, and keeps the schema. getExecutionPlan then builds a
 * batch plan from that definition, attaches literal arguments to the plan as a JSON array, and
 * records the procedure as the plan's only base table. The two methods share state only through
 * fields that validate fills, so getExecutionPlan needs validate to have succeeded first.
 */
package org.apache.calcite.sql.ddl;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.midadex.MidaDexException;
import com.midadex.protocol.ShowSqlProcResponse;
import com.midadex.protocol.base_table_info;
import com.midadex.protocol.create_sql_proc_internal_request;
import com.midadex.protocol.object_info_kind;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.MetadataUtils;
import com.talrotix.planner.NameUtils;
import com.talrotix.planner.PlannerSettings;
import com.talrotix.planner.PlannerUtils;
import com.talrotix.planner.utils.MVUnderConstructionException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.calcite.parser.ParseException;
import org.apache.calcite.rel.rel2endpointop.EndpointOpUtil;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlDynamicParam;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.parser.SqlParseException;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.sql.type.SqlTypeFamily;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.tools.Planner;
import org.apache.calcite.tools.RelConversionException;
import org.apache.calcite.tools.ValidationException;

public class SqlExecuteProcedure extends SqlCall implements DirectSqlNodeExecution {

    /**
     * Operator name, also returned as the statement kind and passed as the label when the batch
     * plan is built.
     */
    public static final String EXECUTE_PROCEDURE = "EXECUTE PROCEDURE";

    private final Map<String, String> optionsMap;
    private String procedureDefinition = null;
    private TalrotixSchema rootSchema = null;
    private final SqlIdentifier procedureName;
    private String qualifiedProcedureName = null;
    /**
     * Default schema the procedure was created with, taken from the current_schema option of its
     * stored creation request; it is applied to the planner context while the body is planned and
     * reset to empty afterwards.
     */
    private String savedDefaultSchema = null;
    /**
     * Call arguments: either every one is a dynamic parameter, and they go to the batch planner by
     * position, or they must all be literals, which are encoded as JSON.
     */
    private SqlNodeList parameters = SqlNodeList.EMPTY;
    /**
     * Metadata rows returned for the procedure; only the first row is ever consulted.
     */
    private List<Map<String, String>> additionalInfo;

    public SqlExecuteProcedure(SqlParserPos pos, SqlIdentifier procedureName,
                               SqlNodeList parameters) {
        super(pos);
        this.procedureName = procedureName;
        this.parameters = parameters;
        this.optionsMap = new HashMap<>();
    }

    @Nonnull
    @Override 
    public SqlOperator getOperator() {
        return new SqlSpecialOperator(EXECUTE_PROCEDURE, SqlKind.PROCEDURE_CALL);
    }

    @Override public List<SqlNode> getOperandList() {
        // Only the procedure name is exposed as an operand; the arguments are not.
        return ImmutableList.of(procedureName);
    }

    @Override 
    public String getStatementKind() {
        return getOperator().getName();
    }

    @Override 
    public ExecutionPlan getExecutionPlan() throws ParseException, SqlParseException,
            ValidationException, RelConversionException, MidaDexException, MVUnderConstructionException {
        
        // A null or empty saved schema is not pushed, so the planner context keeps whatever
        // procedure default it already has.
        if(savedDefaultSchema != null && !savedDefaultSchema.isEmpty()) {
            rootSchema.getQueryPlanner().getPlannerContext().setProcedureDefaultSchema(savedDefaultSchema);
        }
        // auth_username is dropped before the body is planned and is put back further down only
        // when no internal secure token is set.
        rootSchema.getQueryPlanner().getEndpointOptions().remove("auth_username");
        // The settings are captured so they can be restored as soon as getBatchPlan returns,
        // leaving the caller's settings in force whatever planning the body installed.
        PlannerSettings originalPlannerSettings = rootSchema.getQueryPlanner().getPlannerSettings();

        Map<Integer, SqlNode> dynamicParameters = new HashMap<>();

        // allMatch is true for an empty list, so a call with no arguments also enters this branch
        // but leaves the map empty. Example: (?, ?) gives {0: first, 1: second}, and the list is
        // then cleared so the JSON step below is skipped.
        if(parameters.stream().allMatch(x -> x instanceof SqlDynamicParam)) {
            int i = 0;
            for(SqlNode parameter : parameters.getList()) {
                dynamicParameters.put(i, parameter);
                ++i;
            }
            if(!dynamicParameters.isEmpty()) {
                parameters.clear();
            }
        }
        ExecutionPlan executionPlan = EndpointOpUtil.getBatchPlan(procedureDefinition, rootSchema, EXECUTE_PROCEDURE, dynamicParameters);
        rootSchema.getQueryPlanner().setPlannerSettings(originalPlannerSettings);

        // Literal arguments become a JSON array. NULL becomes null, character and datetime values
        // become quoted, JSON-escaped strings, and any other literal uses its value's string form.
        // Example: (42, 'abc', NULL) gives [ 42,"abc",null ].
        if(parameters != null && parameters.size() > 0) {
            String parameters_json = "";
            List<SqlNode> parametersList = parameters.getList();
            for(SqlNode sqlNode : parametersList) {
                if(!parameters_json.isEmpty()) {
                    parameters_json += ",";
                }
                if(sqlNode instanceof SqlLiteral) {
                    SqlLiteral literal = (SqlLiteral)sqlNode;
                    if(literal.getTypeName() == SqlTypeName.NULL) {
                        parameters_json += "null";
                        continue;
                    }

                    SqlTypeFamily typeFamily = ((SqlLiteral) sqlNode).getTypeName().getFamily();

                    SqlTypeName typeName = ((SqlLiteral) sqlNode).getTypeName();
                    if(typeFamily.equals(SqlTypeFamily.NULL) ||
                            typeFamily.equals(SqlTypeFamily.CHARACTER) ||
                            SqlTypeFamily.DATETIME.getTypeNames().contains(typeName)) {
                        String inputString = ((SqlLiteral) sqlNode).getValue().toString();
                        // Only one leading and one trailing single quote are stripped; quotes
                        // inside the text stay and are then passed through the JSON string
                        // encoder.
                        if(inputString.startsWith("'")) {
                            inputString = inputString.replaceFirst("'", "");
                        }
                        if(inputString.endsWith("'")) {
                            inputString = inputString.substring(0, inputString.length() - 1);
                        }

                        parameters_json += "\"" + new String(JsonStringEncoder.getInstance().quoteAsString(inputString)) + "\"";
                    }
                    else
                        parameters_json += ((SqlLiteral) sqlNode).getValue().toString();
                }
                else {
                    // Reached for any non-literal argument, including a dynamic parameter mixed
                    // with literals, because the dynamic path above applies only when every
                    // argument is one.
                    throw new RuntimeException("Only constant parameter could be passed to stored procedure");
                }
            }
            if(!parameters_json.isEmpty())
            {
                parameters_json = "[ " + parameters_json + " ]";
                executionPlan.setParametersJson(parameters_json);
            }
        }

	    // set auth_username
        if(rootSchema.getQueryPlanner().getPlannerSettings().getInternalSecureToken().isEmpty()) {
            // Restores the option removed before planning, using the planner's auth user name, but
            // only when the internal secure token is empty.
            rootSchema.getQueryPlanner()
                    .getEndpointOptions()
                    .put("auth_username", rootSchema.getQueryPlanner().getPlannerSettings().getAuthUserName());
        }

        // Clears the procedure default schema set at the start, so later statements planned with
        // the same planner do not inherit it.
        rootSchema.getQueryPlanner().getPlannerContext().setProcedureDefaultSchema("");
        // Tables gathered while planning the body are replaced by the procedure's qualified name
        // alone, and the procedure is registered as a stored-procedure query object with the
        // SQL_PROC_EXECUTE entry.
        executionPlan.getBaseTableList().clear();
        executionPlan.getBaseTableList().add(qualifiedProcedureName);
        rootSchema.getQueryPlanner().addQueryObject(qualifiedProcedureName,
                                new base_table_info(
                                        object_info_kind.stored_procedure,
                                        procedureName.toString(),
                                        ImmutableList.of(PlannerUtils.SQL_PROC_EXECUTE)));
        
        return executionPlan; 
    }

    /**
     * Resolves the name, then fetches the procedure through showSqlProc. The options ask for the
     * creation request as JSON and for no error when the procedure is missing, so a missing
     * procedure is caught by the empty-response check below. Every exception, including the ones
     * thrown here, is rethrown as a RuntimeException that carries only the original message.
     */
    @Override
    public void validate(TalrotixSchema rootSchema, Planner planner) {
        try {
            NameUtils.resolveObject(this.procedureName, rootSchema, object_info_kind.stored_procedure, false);
            HashMap<String, String> options = new HashMap<>();
            options.put("return_request_avro_json", "true");
            options.put("no_error_if_not_exists", "true");
            ShowSqlProcResponse showSqlProcResponse = new ShowSqlProcResponse();
            showSqlProcResponse = MetadataUtils.showSqlProc(procedureName.toString(),
							    options,
							    rootSchema.getQueryPlanner().getEndpointOptions());

	    if(showSqlProcResponse == null || showSqlProcResponse.getProcedureDefinitions() == null || showSqlProcResponse.getProcedureDefinitions().isEmpty())
	      throw new RuntimeException("Couldn't find the procedure: '" + procedureName + "'");

            // A procedure whose first metadata row has IS_INVALIDATED equal to true, in any letter
            // case, is refused.
            String isInvalidStr = showSqlProcResponse.getAdditionalInfo().get(0).get("IS_INVALIDATED");
            if(isInvalidStr != null && isInvalidStr.equalsIgnoreCase("true")) {
                throw new RuntimeException("Cannot query invalidated procedure: '" + procedureName + "'");
            }

            procedureDefinition = showSqlProcResponse.getProcedureDefinitions().get(0);
            qualifiedProcedureName = showSqlProcResponse.getProcedureNames().get(0);
            additionalInfo = showSqlProcResponse.getAdditionalInfo();

            // get current_schema option
            String request_avro_json = showSqlProcResponse.getAdditionalInfo().get(0).get("request_avro_json");
            // The creation request JSON is read with Jackson and its current_schema option becomes
            // the saved default schema; a missing or empty request leaves the field null.
            if(request_avro_json != null && !request_avro_json.isEmpty()) {
                ObjectMapper mapper = new ObjectMapper();
                create_sql_proc_internal_request obj = mapper.readValue(request_avro_json,
                        create_sql_proc_internal_request.class);


                savedDefaultSchema = obj.getOptions().get("current_schema");
            }

            // Assigned last, so the schema is stored only when every lookup above succeeded.
            this.rootSchema = rootSchema;
        } catch (Exception e){
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * False before validate has run; afterwards, true when the first metadata row has an
     * execute_as key.
     */
    public boolean hasExecuteAs() {
        return additionalInfo != null && additionalInfo.get(0).containsKey("execute_as");
    }

    /**
     * Same check as hasExecuteAs, but for the execute_interval key in the first metadata row.
     */
    public boolean hasRefreshOptions() {
        return additionalInfo != null && additionalInfo.get(0).containsKey("execute_interval");
    }

}
