/*
 * Turns a Calcite filter condition over one input table into an endpoint step that writes matching
 * rows to a result table. The constructor renders the RexNode into a JSON filter string through
 * buildFilterString, and that cached string is what encoding, toString and getFilterString hand
 * out. When late materialization is enabled and the step can be folded, the step sends a
 * single-table join-table request with the filter as its expression. Otherwise it sends a plain
 * filter request. getEndpointOperatorName and getAvroEncodedRequest evaluate the same test, so
 * they must change together.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.google.common.collect.ImmutableList;
import com.midadex.Avro;
import com.midadex.MidaDexException;
import com.midadex.protocol.CreateJoinTableRequest;
import com.midadex.protocol.FilterRequest;
import com.talrotix.planner.PlannerSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.util.JsonBuilder;

public class FilterOp extends EndpointOperatorBase {

    RelDataType inputRowType;
    RexNode filter;
    String resultTableName;
    String filterString;
    /**
     * When supplied, maps field ordinals to already alias-qualified column names. When null, names
     * are derived from inputRowType using a prefix.
     */
    Map<Integer, String> fieldMap;
    Map<String, String> operatorOptions;
    PlannerSettings plannerSettings;
    RelOptCluster relOptCluster;

    public FilterOp(int id, EndpointOperator input, List<EndpointOperator> ssqInputs,
                    String inputTableName, RelDataType inputRowType, RexNode filter, String resultTableName, Map<Integer, String> fieldMap,
                    Map<String, String> options, PlannerSettings plannerSettings, boolean isParametrized,
                    RelOptCluster relOptCluster) {
        // A null input gives the base a null inputs list rather than an empty one. ssqInputs are
        // passed separately and block folding when non-empty.
        super(id, input == null ? null : ImmutableList.of(input), ssqInputs, options, isParametrized);
        inputTableNames.add(inputTableName);
        this.resultTableName = resultTableName;
        this.inputRowType = inputRowType;
        this.filter = filter;
        this.fieldMap = fieldMap; // used to map field references to correct tables using table alias
        this.plannerSettings = plannerSettings;
        this.relOptCluster = relOptCluster;
        // Runs last because it reads inputRowType, filter, fieldMap and relOptCluster, which must
        // already be set.
        buildFilterString("");
    }

    @Override
    public void accept(EndpointOpVisitor visitor) {
        visitor.visit(this);
    }

    /**
     * Rebuilds filterString from scratch on each call, and a null filter leaves it empty. The
     * prefix matters only when fieldMap is null, since a supplied fieldMap is used unchanged.
     */
    void buildFilterString(String prefix) {
        filterString = "";
        List<RelDataTypeField> fieldList = inputRowType.getFieldList();
        RexToStringConverter rexToStringConverter = new RexToStringConverter(relOptCluster, false);
        Map<Integer, String> finalFieldMap;
        if(fieldMap == null){
            finalFieldMap = EndpointOpUtil.getFieldMap(fieldList, prefix, null);
        }
        else
        {
            finalFieldMap = fieldMap;
        }

        if (filter != null) {
            // The map must be a HashMap at runtime, or this cast throws ClassCastException.
            filterString = rexToStringConverter.convertConditionToJsonString(filter, (HashMap<Integer, String>) finalFieldMap);
        }

    }

    /**
     * Folding needs no ssqInputs (an empty list counts as none) and no caller-supplied fieldMap.
     */
    boolean canBeFolded(){
        if(ssqInputs != null && ssqInputs.size() > 0)
            return false;
        // If we already renamed the fields for alias purposes, then can't be folded as the filter string
        // need to be propagated up
        if(fieldMap != null)
            return false;
        return true;
    }

    @Override
    public byte[] getAvroEncodedRequest() throws MidaDexException {
        byte[] encodedRequest;
        // Check if we should generate a join table request instead of a filter request
        if (plannerSettings.isLateMaterializationEnabled() && canBeFolded()) {
            List<String> table_names = new ArrayList<>();
            table_names.add(getInputTableName());
            List<String> column_names = new ArrayList<>();
            // The columns are every field of the input row with no prefix, so the join table keeps
            // all input columns and only the expression narrows the rows.
            column_names.addAll(EndpointOpUtil.getFieldMap(inputRowType.getFieldList(), "", null).values());
            List<String> expressions = new ArrayList<>();
            expressions.add(filterString);

            CreateJoinTableRequest joinTableRequest = new CreateJoinTableRequest(
                    resultTableName, table_names, column_names, expressions, options);
            encodedRequest = Avro.encode(joinTableRequest).array();
        } else {
            FilterRequest filterRequest = new FilterRequest(getInputTableName(), resultTableName, filterString, options);
            encodedRequest = Avro.encode(filterRequest).array();
        }
        return encodedRequest;
    }

    @Override
    public String getEndpointOperatorName() {
        if (plannerSettings.isLateMaterializationEnabled() && canBeFolded()) {
            return "/create/jointable";
        }
        return "/filter";
    }

    public RelDataType getInputRowType() {
        return inputRowType;
    }

    /**
     * A null or empty prefix returns the cached string as is. A non-empty prefix overwrites the
     * cache, so later encoding and toString also use the prefixed form.
     */
    public String getFilterString(String prefix) {
        if(prefix != null && !prefix.isEmpty()) { // Re-generate the filter string with a new prefix
            buildFilterString(prefix);
        }
        return filterString;
    }

    public String getInputTableName() {
        return inputTableNames.get(0);
    }

    @Override
    public String getOutputTableName() {
        return resultTableName;
    }

    @Override
    public String toString() {

        JsonBuilder jsonBuilder = new JsonBuilder();
        Map<String, Object> executionStepMap = jsonBuilder.map();

        // The endpoint name here is fixed and does not follow the late-materialization choice.
        executionStepMap.put("Endpoint", "/filter");
        executionStepMap.put("Step number", id);
        executionStepMap.put("tableName", getInputTableName());
        executionStepMap.put("viewName", resultTableName);
        executionStepMap.put("expression", filterString);
        if(options != null && options.size() > 0)
            executionStepMap.put("options", options);
        executionStepMap.put("inputs_list", getInputsList());

        return jsonBuilder.toJsonString( executionStepMap );
    }


}
