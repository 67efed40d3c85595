/*
 * Defines the contract each plan step implements: a visitor hook, an id, the endpoint name with
 * its Avro payload, the output table, the input and subquery-input operators, two option maps and
 * several flags. OperatorOptions gathers the string keys, and the "true" and "false" values, that
 * are written into those option maps.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.midadex.MidaDexException;

import java.util.List;
import java.util.Map;

/**
 * One step of an execution plan. getEndpointOperatorName gives the endpoint it is sent to, and
 * getAvroEncodedRequest gives the payload. Inputs are the operators whose output tables this step
 * reads.
 */
public interface EndpointOperator {

	/**
	 * Option keys and values for the string maps returned by getOptions and getOperatorOptions;
	 * values are stored as strings, so flags use OPERATOR_OPTION_TRUE and OPERATOR_OPTION_FALSE
	 * rather than booleans.
	 */
	public final class OperatorOptions {
		public final static String OPERATOR_OPTION_REPLACEABLE = "replaceable";
		public final static String OPERATOR_OPTION_RECREATE = "recreate";
		public final static String OPERATOR_OPTION_PARAMETERIZED = "parametrized";
		public final static String OPERATOR_OPTION_SAVE_SSQ_BY_TAG = "save_ssq_by_tag";
		public final static String OPERATOR_OPTION_SINGLE_VALUE = "single_value";
		public final static String OPERATOR_OPTION_REPLACE_SSQ_BY_TAG = "replace_ssq_by_tag";
		public final static String OPERATOR_OPTION_SAVE_RF_BY_TAG = "save_rf_by_tag";
		public final static String OPERATOR_OPTION_RF_MAX_VALUES = "rf_max_values";
		public final static String OPERATOR_OPTION_RF_PROBE_NDV = "rf_probe_ndv";
		public final static String OPERATOR_OPTION_REPLACE_RF_BY_TAG = "replace_rf_by_tag";
		public final static String OPERATOR_OPTION_IS_COLLECTION = "is_collection";
		public final static String OPERATOR_OPTION_CASCADE = "cascade";
		public final static String OPERATOR_OPTION_CASCADE_DROP_DEPS = "cascade_drop_dependencies";
		public final static String OPERATOR_OPTION_IS_DESCRIBE = "is_describe";
		public final static String OPERATOR_OPTION_NAME = "name";
		public final static String OPERATOR_SCHEMA_NAME = "schema_name";
		public final static String OPERATOR_OPTION_VERBOSE = "verbose";
		public final static String OPERATOR_OPTION_TRUE = "true";
		public final static String OPERATOR_OPTION_FALSE = "false";
		/**
		 * JoinOp.getOperatorOptions stores its distribution context under this key, serialized
		 * against its column names.
		 */
		public final static String OPERATOR_OPTION_EXPECTED_RESULT_DISTRIBUTION =
                "expected_result_distribution";
        public final static String OPERATOR_OPTION_RANDOM = "random";
		public final static String OPERATOR_OPTION_REPLICATED = "replicated";
		public final static String OPERATOR_OPTION_KIND = "kind";
		public final static String OPERATOR_OPTION_IS_TABLE = "is_table";
		public final static String OPERATOR_OPTION_IS_VIEW = "is_view";
		public final static String OPERATOR_OPTION_IS_SCHEMA = "is_schema";
		public final static String OPERATOR_OPTION_IS_MERGE_INTO = "is_merge_into";
	}

	/**
	 * Double dispatch: each implementation calls visitor.visit(this), so the visitor's overload
	 * for the concrete type is the one that runs.
	 */
	public abstract void accept(EndpointOpVisitor visitor);
	public abstract Integer getEndpointOperatorId();
	public abstract String getEndpointOperatorName();
	/**
	 * Declared to throw MidaDexException, which implementations let escape from Avro.encode.
	 */
	public abstract byte[] getAvroEncodedRequest() throws MidaDexException;
	public abstract String getOutputTableName();
	public List<Integer> getInputsList();
	public EndpointOperator getInput();
	public List<EndpointOperator> getInputs();
	/**
	 * Subquery inputs are kept apart from getInputs; FilterOp will not fold into a join-table
	 * request while this list is non-empty.
	 */
	public List<EndpointOperator> getSsqInputs();
	public Map<String, String> getOptions();
	public Map<String, String> getOperatorOptions();
	public boolean isMaterialized();
	public boolean isParametrized();
	public void setInputs(List<EndpointOperator> inputs);
    public void setSsqInputs(List<EndpointOperator> ssqInputs);
	public void setOperatorOptions(Map<String, String> operatorOptions);
	public void setOptions(Map<String, String> options);
	public void setOperatorId(Integer operatorId);
	public void addOptions(Map<String, String> options);
	public boolean isPerpetualOp();

	/**
	 * Does nothing by default, so an implementation that does not override it keeps its input
	 * table names when a table is renamed.
	 */
	default void replaceInputTableName(String oldTableName, String newTableName) {}
}
