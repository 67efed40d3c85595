/*
 * Turns a planned Calcite Aggregate into a request for the /aggregate/groupby endpoint. It holds
 * the column expressions, their aliases, the result table, offset and limit, and an options map
 * that later steps keep adding to. Planner code may call setSortInfo, setReplicated,
 * setHavingFilter or setPartialDistinct after construction; these only record values in fields or
 * options. getAvroEncodedRequest reads that state when it builds and Avro-encodes the request,
 * adding the having filter, shard_local flag or shard key to options at that moment.
 * getOperatorOptions supplies distribution, bind-variable and query metadata to the caller beside
 * the request itself.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.midadex.Avro;
import com.midadex.MidaDexException;
import com.midadex.protocol.AggregateGroupByRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.rules.TalrotixRelDistributionContext;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.JsonBuilder;

public class AggregateOp extends EndpointOperatorBase {
    private final List<String> column_names;
    private final String encoding;
    private final TalrotixRelDistributionContext relDistributionContext;
    private final Aggregate aggregate;
    private String resultTableName;


    // alias names, one per entry of column_names
    private List<String> aliasList;

    /**
     * Kept as strings because either may hold a KI_BIND_VAR placeholder instead of a number; both
     * are parsed only when the request is encoded.
     */
    private String offset;
    private String limit;
    /**
     * Empty means no HAVING clause; the encoder checks its length, so it must never be null.
     */
    private String havingFilter;
    /**
     * When set, encoding sends shard_local and skips the shard key entirely.
     */
    private boolean partialDistinct = false;

    AggregateOp(Integer id, EndpointOperator input, String inputTableName, String resultTableName,
                List<String> column_names, List<String> aliasList,
                Map<String, String> options, String encoding, String offset, String limit, boolean isParametrized,
                TalrotixRelDistributionContext relDistributionContext, RelNode aggregate) {
        super(id, input, options, isParametrized);
        this.resultTableName = resultTableName;
        this.column_names = column_names;
        this.aliasList = aliasList;
        // The result table and a ttl of -1 are written into the caller's options map here, so they
        // also appear in any copy that starts from these options.
        this.options.put("result_table", resultTableName);
        this.options.put("ttl", "-1");
        this.encoding = encoding;
        this.offset = offset;
        this.limit = limit;
        this.relDistributionContext = relDistributionContext;
        // Cast to Aggregate at once, so passing any other RelNode fails here with a
        // ClassCastException rather than later.
        this.aggregate = (Aggregate) aggregate;
        // Starts empty so the length check in getAvroEncodedRequest works when no HAVING filter is
        // given.
        havingFilter = "";
        inputTableNames.add(inputTableName);
    }

    /**
     * Same as the main constructor, then replaces the empty default with the given HAVING filter.
     */
    AggregateOp(Integer id, EndpointOperator input, String inputTableName, String resultTableName,
                List<String> column_names, List<String> aliasList,
                Map<String, String> options, String encoding, String offset, String limit, boolean isParametrized,
                TalrotixRelDistributionContext relDistributionContext, RelNode aggregate, String havingFilter) {
        this(id, input, inputTableName, resultTableName, column_names,
                aliasList, options, encoding, offset, limit, isParametrized, relDistributionContext, aggregate);
        this.havingFilter = havingFilter;
    }

    /**
     * The column, alias and options collections and the distribution context are copied, so
     * changes to the copy do not reach this operator; the input operator and the Aggregate node
     * stay shared. partialDistinct is not passed on, so the copy starts with it false.
     */
    public AggregateOp copy(Integer id) {
        return new AggregateOp(id, inputs.get(0), getInputTableName(), resultTableName,
                new ArrayList<>(column_names), new ArrayList<>(aliasList),
                new HashMap<String, String>(options), encoding, offset, limit,
                isParametrized,
                relDistributionContext.copy(),
                aggregate,
                havingFilter);
    }

    @Override
    public void accept(EndpointOpVisitor visitor) {
        visitor.visit(this);
    }

    public List<String> getAliasList() {
        return aliasList;
    }

    public void setAliasList(List<String> aliasNames) {
        this.aliasList = aliasNames;
    }

    public List<String> getColumn_names() {
        return column_names;
    }

    public String getEncoding() {
        return encoding;
    }


    public String getInputTableName() {
        return inputTableNames.get(0);
    }

    public String getLimit() {
        return limit;
    }

    public void setLimit(String newLimit) {
        this.limit = newLimit;
    }

    public String getOffset() {
        return offset;
    }

    public void setOffset(String newOffset) {
        this.offset = newOffset;
    }

    public String getEndpointOperatorName() {
        return "/aggregate/groupby";
    }

    public byte[] getAvroEncodedRequest() throws MidaDexException {
        // Column expressions go through EndpointOpUtil first; the alias loop below walks this
        // result, so its length decides how many aliases are read.
        List<String> prunedColumnNames = EndpointOpUtil.fixUpKiFunctions(this.column_names);
        if (havingFilter.length() > 0) {
            options.put("having", havingFilter);
        }
        if (this.isPartialDistinct()) {
            options.put("shard_local", "true");
        }
        else if (this.relDistributionContext != null && this.relDistributionContext.isDerived() &&
            !this.relDistributionContext.isReplicated() &&
            !options.containsKey("result_table_force_replicated")) {
            String key_delim = this.relDistributionContext.toString(aliasList);
            options.put("shard_key", key_delim.split(";")[0]);
        }

        List<String> finalColumnNames = new ArrayList<>();
        int i = 0;
        // Pairs each expression with the alias at the same position, so names ["x", "SUM(y)"] and
        // aliases ["", "total"] give ["x", "SUM(y) AS total"].
        for (String name : prunedColumnNames) {
            if (aliasList != null && aliasList.get(i) != null && aliasList.get(i).length() > 0)
                finalColumnNames.add(name + " AS " + aliasList.get(i));
            else
                finalColumnNames.add(name);
            i++;
        }

        AggregateGroupByRequest aggregateGroupByRequest = new AggregateGroupByRequest(getInputTableName(),
                finalColumnNames,
                (offset.contains("KI_BIND_VAR")) ? 0 : Long.parseLong(offset),
                (limit.contains("KI_BIND_VAR")) ? -9999 : Long.parseLong(limit),
                encoding,
                options);
        byte[] encodedRequest = Avro.encode(aggregateGroupByRequest).array();
        return encodedRequest;
    }





    public TalrotixRelDistributionContext getRelDistributionContext() {
        return relDistributionContext;
    }


    public String getOutputTableName() {
        return resultTableName;
    }


    public RelNode getRel() {
        return this.aggregate;
    }

    public void setReplicated() {
        this.options.put("result_table_force_replicated", "true");
    }

    /**
     * Folds a following sort and/or limit into this group-by and returns true when it did. It uses
     * the collations if there are any, or otherwise a limit that is a bind variable or above zero;
     * the new offset and limit are adopted only in that case. is_replicated_aggr is handled either
     * way.
     */
    public boolean setSortInfo(List<RelFieldCollation> fieldCollationList,boolean is_replicated_aggr,
                               String offset, String limit) {

        String orderBy;
        boolean is_combined = false;
        ImmutableBitSet keys = ImmutableBitSet.range(0, aggregate.getGroupCount());
        ImmutableBitSet dependents = ImmutableBitSet.range(aggregate.getGroupCount(), aggregate.getRowType().getFieldCount());
        // Long.parseLong runs only when there are no collations, because && stops early, so a
        // non-numeric limit fails only on the limit-only path.
        boolean limitOnly = fieldCollationList.size() == 0 &&
                (limit.contains("KI_BIND_VAR") || Long.parseLong(limit) > 0);
        orderBy = "";
        if (!fieldCollationList.isEmpty() || limitOnly) {
            // Each collation becomes the alias of its field, its direction and its null order,
            // joined by commas; a descending, nulls-last sort on field 1 aliased "total" gives
            // "total DESC NULLS LAST".
            for (int i = 0; i < fieldCollationList.size(); i ++) {
                RelFieldCollation fieldCollation = fieldCollationList.get(i);
                orderBy += aliasList.get(fieldCollation.getFieldIndex());
                orderBy += " " + fieldCollation.getDirection().shortString;
                orderBy += " NULLS " + fieldCollation.nullDirection.toString();
                if (i + 1 < fieldCollationList.size())
                    orderBy += ",";
            }
            // A limit-only merge leaves orderBy empty, and then no order_by option is written.
            if (!orderBy.isEmpty())
                options.put("order_by", orderBy);
            this.limit = limit;
            this.offset = offset;
            is_combined=true;
        }
        // Marking the context replicated and dropping shard_key keeps any earlier shard key out of
        // the request; encoding also skips shard_key for a replicated context.
        if (is_replicated_aggr) {
            this.relDistributionContext.setReplicated(true);
            options.remove("shard_key");
        }
        return is_combined;
    }

    @Override
    public void setOptions(Map<String, String> optionsMap) {
        options = optionsMap;
        if (!options.get("result_table").isEmpty()) {
            resultTableName = options.get("result_table");
        }
    }

    public boolean isMaterialized() {
        return true;
    }

    public String getSortKey() {
        // Returns the sort_by option, or an empty string when it is absent.
        String key = this.options.get("sort_by");
        if (key != null)
            return this.options.get("sort_by");
        return "";
    }

    public Map<String, String> getOperatorOptions() {
        // The base call is expected to fill operatorOptions, and the entries below are then added
        // to that same map.
        super.getOperatorOptions();
        if (relDistributionContext != null)
            operatorOptions.put("expected_result_distribution", relDistributionContext.toString(aliasList));
        // Bind-variable offset and limit travel here by name, because the encoded request carries
        // 0 or -9999 in their place.
        if (limit.contains("KI_BIND_VAR")) {
            operatorOptions.put("limit_bind_var", limit);
        }
        if (offset.contains("KI_BIND_VAR")) {
            operatorOptions.put("offset_bind_var", offset);
        }
        EndpointOpUtil.initQueryMetadata(aggregate, operatorOptions);
        return operatorOptions;
    }


    public String toString() {
        JsonBuilder jsonBuilder = new JsonBuilder();

        Map<String, Object> executionStepMap = jsonBuilder.map();
        executionStepMap.put("Endpoint", "/aggregate/groupby");
        executionStepMap.put("Step number", this.id);
        executionStepMap.put("tableName", this.resultTableName);
        executionStepMap.put("columnNames", this.column_names);
        if(options != null && options.size() > 0){
            executionStepMap.put("options", this.options);
        }
        executionStepMap.put("inputs_list", getInputsList());
        // The map key keeps its trailing spaces, so the JSON shows "offset  " and not "offset".
        executionStepMap.put("offset  ", offset); // padding
        executionStepMap.put("limit", limit);
        executionStepMap.put("encoding", encoding);
        return jsonBuilder.toJsonString(executionStepMap);
    }



    public String getHavingFilter() {
        return this.havingFilter;
    }

    public void setHavingFilter(String havingFilter) {
        this.havingFilter = havingFilter;
    }

    public boolean isPartialDistinct() {
        return partialDistinct;
    }

    public void setPartialDistinct(boolean partialDistinct) {
        this.partialDistinct = partialDistinct;
    }

}
