/*
 * Models a CREATE CONTEXT statement whose entries map an object identifier to a SqlContextEntry.
 * getExecutionPlan flattens the entries into parallel lists of names, types, descriptions, rules,
 * comments, samples and options. Position i in each list describes the same entry, because every
 * list is filled by walking the same LinkedHashMap in insertion order. validate sorts the entries
 * by type, resolves tables and other named objects, and resolves the context name last.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.NameUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.GenericEndpointOps;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

public class SqlCreateContext extends SqlDdl implements DirectSqlNodeExecution {

    private final SqlNode contextName;
    /**
     * Insertion order is kept, so the plan lists follow the order in which entries were given.
     */
    private final LinkedHashMap<SqlIdentifier, SqlContextEntry> contextDefs;
    private final Map<String, String> options;

    public SqlCreateContext(SqlParserPos pos, SqlNode contextName, LinkedHashMap<SqlIdentifier, SqlContextEntry> contextDefs,
                            Map<String, String> options) {
        super(new SqlSpecialOperator("CREATE CONTEXT", SqlKind.OTHER_DDL), pos);
        this.contextName = contextName;
        this.contextDefs = contextDefs;
        this.options = options;
    }

    @Override
    public List<SqlNode> getOperandList() {
        return ImmutableList.of(contextName);
    }

    @Override
    public String getStatementKind() { return getOperator().getName(); }

    @Override
    public ExecutionPlan getExecutionPlan(){
        List<EndpointOperator> relList = new ArrayList<>();
        // keySet and entrySet of a LinkedHashMap iterate in the same order, so names stay aligned
        // with the lists filled in the loop below.
        List<SqlIdentifier> objectNames = contextDefs.keySet().stream().collect(Collectors.toList());
	    List<String> objectTypes = new ArrayList<>();
        List<String> objectDescriptions = new ArrayList<>();
        List<List<String>> rulesList = new ArrayList<>();
        List<Map<String, String>> commentsList = new ArrayList<>();
        List<Map<String, String>> samplesList = new ArrayList<>();
        List<Map<String, String>> optionsList = new ArrayList<>();
        // Each list gets exactly one element per entry, keeping all seven lists the same length as
        // objectNames.
        for (var entry : contextDefs.entrySet()) {
            SqlContextEntry contextEntry = entry.getValue();
            rulesList.add(contextEntry.getObjectRules());
            commentsList.add(contextEntry.getObjectComments());
            objectTypes.add(contextEntry.getObjectType());
            objectDescriptions.add(contextEntry.getObjectDescription());
            samplesList.add(contextEntry.getObjectSamples());
            optionsList.add(contextEntry.getObjectOptions());
        }
        // Names are converted to strings through NameUtils.getIdentifierNameAsString, not
        // identifier toString.
        EndpointOperator createContextOp = GenericEndpointOps.createContext(
                0,
                contextName.toString(),
                objectNames.stream().map(name -> NameUtils.getIdentifierNameAsString(name)).collect(Collectors.toList()),
                objectTypes,
                objectDescriptions,
                rulesList,
                commentsList,
                samplesList,
                optionsList,
                options
        );
        relList.add(createContextOp);
        return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
    };

    @Override
    public void validate(TalrotixSchema rootSchema, Planner planner) {
        List<SqlIdentifier> tableNames = new ArrayList<>();
        List<SqlIdentifier> objectNames = new ArrayList<>();
        for(var entry: contextDefs.entrySet()){
            SqlContextEntry contextEntry = entry.getValue();
            // Type matching is exact and case-sensitive: only "table" enters the table path.
            if(contextEntry.getObjectType().equals("table")){
                tableNames.add(entry.getKey());
            }else if(!contextEntry.getObjectType().equals("samples") &&
                    !contextEntry.getObjectType().equals("rules") &&
                    !contextEntry.getObjectType().equals("directory")){
                // Any type other than table, samples, rules or directory is resolved as a named
                // object; entries of those three types are not resolved here.
                objectNames.add(entry.getKey());
            }
        }
        // Tables go through four steps in order: a temp-name check, resolving each one-part name
        // as a new object, schema layout, then identifier resolution.
        if(!tableNames.isEmpty()){
            NameUtils.checkTempTableNames(tableNames, rootSchema.getQueryPlanner().getPlannerSettings());
            for(SqlIdentifier tableName : tableNames){
                // Multi-part names such as s.t skip this step; a one-part name such as t is
                // resolved before layoutSchemas runs.
                if (tableName.names.size() == 1)
                    NameUtils.resolveNewObject(tableName, rootSchema, false);
            }
            NameUtils.layoutSchemas(tableNames, new ArrayList<>(),null, rootSchema, rootSchema.getQueryPlanner().getEndpointOptions());
            for(SqlIdentifier identifier : tableNames) {
                NameUtils.resolveIdentifier(identifier, rootSchema,
                        true,true,false);
            }
        }
        if(!objectNames.isEmpty()){
            for(SqlIdentifier objectName : objectNames) {
                NameUtils.resolveNewObject(objectName, rootSchema, true);
            }
        }
        // contextName is declared as SqlNode but cast here, so it must be a SqlIdentifier; it is
        // resolved after all entries.
        NameUtils.resolveNewObject((SqlIdentifier) contextName, rootSchema, false);
    }
}
