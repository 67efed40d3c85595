/*
 * Declares the contract that endpoint operators expose: an id and endpoint path, an encoded
 * request payload, an output table, primary and subquery inputs, and two option maps.
 * OperatorOptions gathers the string keys and values used in those maps. Visitors reach
 * implementations through accept. The default replaceInputTableName does nothing, so only
 * implementors that override it react to table renames.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.midadex.MidaDexException;

import java.util.List;
import java.util.Map;

public interface EndpointOperator {
    /**
     * Option keys and values are plain strings; boolean-like entries hold the text "true" or
     * "false", not Boolean objects.
     */
    final class OperatorOptions {
        public static final String OPERATOR_OPTION_REPLACEABLE = "replaceable";
        public static final String OPERATOR_OPTION_RECREATE = "recreate";
        /**
         * The stored key text is "parametrized", spelled as in isParametrized, so lookups must use
         * this exact string.
         */
        public static final String OPERATOR_OPTION_PARAMETERIZED = "parametrized";
        public static final String OPERATOR_OPTION_SAVE_SSQ_BY_TAG = "save_ssq_by_tag";
        public static final String OPERATOR_OPTION_SINGLE_VALUE = "single_value";
        public static final String OPERATOR_OPTION_REPLACE_SSQ_BY_TAG = "replace_ssq_by_tag";
        public static final String OPERATOR_OPTION_IS_COLLECTION = "is_collection";
        public static final String OPERATOR_OPTION_CASCADE = "cascade";
        public static final String OPERATOR_OPTION_CASCADE_DROP_DEPS = "cascade_drop_dependencies";
        public static final String OPERATOR_OPTION_IS_DESCRIBE = "is_describe";
        public static final String OPERATOR_OPTION_NAME = "name";
        public static final String OPERATOR_SCHEMA_NAME = "schema_name";
        public static final String OPERATOR_OPTION_VERBOSE =  "verbose";
        public static final String OPERATOR_OPTION_TRUE = "true";
        public static final String OPERATOR_OPTION_FALSE = "false";

        public static final String OPERATOR_OPTION_EXPECTED_RESULT_DISTRIBUTION = "expected_result_distribution";

        public static final String OPERATOR_OPTION_RANDOM = "random";
        public static final String OPERATOR_OPTION_REPLICATED = "replicated";

        public static final String OPERATOR_OPTION_KIND = "kind";
        public static final String OPERATOR_OPTION_IS_TABLE = "is_table";
        public static final String OPERATOR_OPTION_IS_VIEW = "is_view";
        public static final String OPERATOR_OPTION_IS_SCHEMA = "is_schema";
    }

    void accept(EndpointOpVisitor visitor);
    Integer getEndpointOperatorId();
    String getEndpointOperatorName();
    /**
     * Returns the serialized body for the endpoint named by getEndpointOperatorName; the request
     * type differs for each implementation.
     */
    byte[] getAvroEncodedRequest() throws MidaDexException;
    String getOutputTableName();
    /**
     * Returns the ids of the inputs; the base implementation lists subquery inputs first and falls
     * back to [-1].
     */
    List<Integer> getInputsList();
    /**
     * In the base implementation this is the single input, or null when there are none or several.
     */
    EndpointOperator getInput();
    List<EndpointOperator> getInputs();
    List<EndpointOperator> getSsqInputs();
    Map<String, String> getOptions();
    Map<String, String> getOperatorOptions();
    boolean isMaterialized();
    boolean isParametrized();
    /**
     * The base implementation appends to the existing inputs rather than replacing them.
     */
    void setInputs( List<EndpointOperator> endpointOperators );
    void setSsqInputs( List<EndpointOperator> newInputs );
    void setOperatorOptions(Map<String, String> operatorOptions);
    void setOptions(Map<String, String> options);
    void setOperatorId(Integer id);
    void addOptions( Map<String, String> options );
    boolean isPerpetualOp();
    default void replaceInputTableName(String oldTableName, String newTableName) {

    }
}
