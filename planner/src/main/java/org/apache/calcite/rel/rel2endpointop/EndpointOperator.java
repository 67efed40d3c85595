package org.apache.calcite.rel.rel2endpointop;

import com.midadex.MidaDexException;

import java.util.List;
import java.util.Map;

public interface EndpointOperator {
    /**
     * Accept a visitor for the endpoint operator.
     *
     * @param v {@link EndpointOpVisitor} implementation
     */
    void accept(EndpointOpVisitor v);

    /**
     * Get the unique identifier for the endpoint operator.
     *
     * @return the unique identifier for the endpoint operator.
     */
    Integer getEndpointOperatorId();

    /**
     * Get the name of the endpoint.
     *
     * @return the name of the endpoint.
     */
    String getEndpointOperatorName();

    /**
     * Builds the serialized request body for this endpoint; implementations may return an empty
     * array when nothing is sent.
     */
    byte[] getAvroEncodedRequest() throws MidaDexException;

    /**
     * Returns the name of the table that is the output of this endpoint.
     *
     * @return the name of the table that is the output of this endpoint.
     */
    String getOutputTableName();

    /**
     * Get the list of unique identifiers for the inputs to the operator.
     * (If there are any inputs, there are also SsqInputs).
     *
     * @return the list of unique identifiers for the inputs.
     */
    List<Integer> getInputsList();

    /**
     * Get the input (or first input if there are multiple inputs).
     *
     * @return the first input, if any, or null.
     */
    EndpointOperator getInput();

    /**
     * Get the list of inputs for the operator.  (Every input has an
     * equivalent SsqInput.)
     *
     * @return the list of inputs, or an empty list.
     */
    List<EndpointOperator> getInputs();

    /**
     * Get the list of SSQ inputs for the operator.  (Every input has an
     * equivalent SsqInput.)
     *
     * @return the list of SSQ inputs, or an empty list.
     */
    List<EndpointOperator> getSsqInputs();

    /**
     * Get the options for the operator.
     *
     * @return The options for the operator.
     */
    Map<String, String> getOptions();

    /**
     * Get the operator options for the endpoint operator. This includes options
     * that are used to configure the operator's behavior, such as whether the
     * operator is replaceable, whether it should be recreated, etc.
     *
     * @return the operator options for the endpoint operator.
     */
    Map<String, String> getOperatorOptions();

    /**
     * Is this operator materialized?
     *
     * @return true if this operator is materialized, false otherwise.
     */
    boolean isMaterialized();

    /**
     * Is this operator parametrized?
     *
     * @return true if this operator is parametrized, false otherwise.
     */
    boolean isParametrized();

    // Setters.

    /**
     * Set the inputs for this operator.
     *
     * @param inputs the list of inputs for this operator.
     */
    void setInputs(List<EndpointOperator> inputs);

    /**
     * Set the SSQ inputs for this operator.
     *
     * @param ssqInputs the list of SSQ inputs for this operator.
     */
    void setSsqInputs(List<EndpointOperator> ssqInputs);

    /**
     * Replaces the operator-level flags, whose keys are listed in OperatorOptions.
     */
    void setOperatorOptions(Map<String, String> operatorOptions);

    /**
     * Replaces the endpoint options map as a whole; addOptions merges into it instead.
     */
    void setOptions(Map<String, String> options);

    /**
     * Set the unique identifier for the operator.
     *
     * @param id the unique identifier for the operator.
     */
    void setOperatorId(Integer id);

    // Misc.

    /**
     * Add additional options to the operator.
     *
     * @param options the options to add.
     */
    void addOptions(Map<String, String> options);

    /**
     * Is a perpetual operator?
     *
     * @return true if this operator is perpetual, false otherwise.
     */
    boolean isPerpetualOp();

    /**
     * Replace the name of the input table for this operator.
     *
     * @param oldTableName the name of the table to be replaced
     * @param newTableName the new name of the table
     */
    default void replaceInputTableName(String oldTableName, String newTableName) {
    }

    /**
     * Keys and values for the operator options map; values are the strings "true" and "false"
     * rather than booleans.
     */
    final class OperatorOptions {
        public static final String OPERATOR_OPTION_REPLACEABLE                  = "replaceable";
        public static final String OPERATOR_OPTION_RECREATE                     = "recreate";
        /**
         * The key is spelled "parametrized", matching isParametrized, even though the constant
         * name says PARAMETERIZED.
         */
        public static final String OPERATOR_OPTION_PARAMETERIZED                = "parametrized";
        public static final String OPERATOR_OPTION_SAVE_SSQ_BY_TAG              = "save_ssq_by_tag";
        public static final String OPERATOR_OPTION_SINGLE_VALUE                 = "single_value";
        public static final String OPERATOR_OPTION_REPLACE_SSQ_BY_TAG           = "replace_ssq_by_tag";
        public static final String OPERATOR_OPTION_IS_COLLECTION                = "is_collection";
        public static final String OPERATOR_OPTION_CASCADE                      = "cascade";
        public static final String OPERATOR_OPTION_CASCADE_DROP_DEPS            = "cascade_drop_dependencies";
        public static final String OPERATOR_OPTION_IS_DESCRIBE                   = "is_describe";
        public static final String OPERATOR_OPTION_NAME                         = "name";
        public static final String OPERATOR_SCHEMA_NAME                         = "schema_name";
        public static final String OPERATOR_OPTION_VERBOSE                      = "verbose";
        /**
         * Compare option values against these strings; any other value is not one of the two.
         */
        public static final String OPERATOR_OPTION_TRUE                         = "true";
        public static final String OPERATOR_OPTION_FALSE                        = "false";
        public static final String OPERATOR_OPTION_EXPECTED_RESULT_DISTRIBUTION = "expected_result_distribution";
        public static final String OPERATOR_OPTION_RANDOM                       = "random";
        public static final String OPERATOR_OPTION_REPLICATED                   = "replicated";
        public static final String OPERATOR_OPTION_KIND                         = "kind";
        public static final String OPERATOR_OPTION_IS_TABLE                     = "is_table";
        public static final String OPERATOR_OPTION_IS_VIEW                      = "is_view";
        public static final String OPERATOR_OPTION_IS_SCHEMA                    = "is_schema";
        public static final String OPERATOR_OPTION_IS_MERGE_INTO               = "is_merge_into";
    }
}
