/*
 * Builds the /aggregate/groupby request for one group-by step of a query plan. The constructor
 * writes result_table and ttl into the options map, and later setters add more: having, shard_key,
 * order_by, forced replication, a retained alias set and a key-first column order.
 * getAvroEncodedRequest turns these into one AggregateGroupByRequest. First it writes having and
 * shard_key into the stored options. Then it narrows the written columns through getWrittenColumns
 * on a copy of the options, pairs each column expression with its alias, and puts the key aliases
 * first. getOperatorOptions reports the expected distribution and any bind-variable offset or
 * limit.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.midadex.Avro;
import com.midadex.MidaDexException;
import com.midadex.protocol.AggregateGroupByRequest;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.rules.TalrotixRelDistributionContext;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.JsonBuilder;

/**
 * A group-by step in the chain of endpoint operators; its output is always materialized into
 * resultTableName.
 */
public class AggregateOp extends EndpointOperatorBase {
    static final String RESULT_TABLE_COLUMNS = "result_table_columns";

    /**
     * Column expressions, matched to aliasList by index both when the request is built and when
     * written columns are derived.
     */
    private List<String> column_names;
    private final String encoding;
    private TalrotixRelDistributionContext relDistributionContext;
    private final Aggregate aggregate;
    /**
     * Kept in step with the "result_table" option by the constructor, setResultTableName and
     * setOptions.
     */
    private String resultTableName;
    private List<String> aliasList;
    /**
     * Offset and limit are strings because they may hold a KI_BIND_VAR placeholder rather than a
     * number.
     */
    private String offset;
    private String limit;
    /**
     * Empty rather than null unless a caller passes null to the second constructor or to
     * setHavingFilter.
     */
    private String havingFilter;
    // True when this op runs as a shard-local partial aggregation; the
    // generated request then carries "shard_local":"true".
    private boolean partialDistinct = false;
    // Aliases the result table must retain, or null to write every output
    // column. See getWrittenColumns().
    private List<String> retainedAliases = null;

    // Aliases that lead the output column list, or null to leave the
    // column order alone. See keyColumnsFirst().
    private List<String> keyColumnOrder = null;

    /**
     * Writes result_table and ttl into the options map. havingFilter starts empty so that
     * getAvroEncodedRequest can test its length without a null check.
     */
    AggregateOp(Integer id, EndpointOperator input, String inputTableName,
                String resultTableName, List<String> column_names, List<String> aliasList,
                Map<String, String> options,
                String encoding,
                String offset,
                String limit,
                boolean isParametrized,
                TalrotixRelDistributionContext relDistributionContext,
                RelNode aggregate) {
        super(id, input, options, isParametrized);
        this.resultTableName = resultTableName;
        this.column_names = column_names;
        this.aliasList = aliasList;
        // This writes into the map the caller passed in, so the caller sees result_table and ttl
        // too.
        this.options.put("result_table", resultTableName);
        this.options.put("ttl", "-1");
        this.encoding = encoding;
        this.offset = offset;
        this.limit = limit;
        this.relDistributionContext = relDistributionContext;
        this.aggregate = (Aggregate) aggregate;
        havingFilter = "";
        // getInputTableName reads index 0, so this must be the first input table added.
        this.inputTableNames.add(inputTableName);
    }

    AggregateOp(Integer id, EndpointOperator input, String inputTableName,
                String resultTableName, List<String> column_names, List<String> aliasList,
                Map<String, String> options,
                String encoding,
                String offset,
                String limit,
                boolean isParametrized,
                TalrotixRelDistributionContext relDistributionContext,
                RelNode aggregate,
                String havingFilter) {
        this(id, input, inputTableName, resultTableName, column_names, aliasList, options, encoding, offset, limit, isParametrized, relDistributionContext, aggregate);
        // Overwrites the empty string set by the delegated constructor.
        this.havingFilter = havingFilter;
    }

    public AggregateOp copy(Integer id) {
        // A copy built from an operator with no inputs gets a null input.
        EndpointOperator input = (inputs == null || inputs.isEmpty()) ? null : inputs.get(0);
        // Lists and maps are copied so that later edits to the copy do not reach this operator;
        // the Aggregate rel itself is shared.
        AggregateOp c = new AggregateOp(id, input,
                getInputTableName(), resultTableName,
                new ArrayList<>(column_names), new ArrayList<>(aliasList),
                new HashMap<>(options), encoding,
                offset, limit,
                isParametrized,
                relDistributionContext == null ? null : relDistributionContext.copy(), aggregate,
                havingFilter);
        // Restore the options map in place and carry over the remaining state.
        c.options.clear();
        // The constructor overwrote result_table and ttl in the copied map; clearing and refilling
        // it restores this operator's exact options, for example a ttl other than -1.
        c.options.putAll(options);
        c.partialDistinct = partialDistinct;
        c.retainedAliases = retainedAliases == null ? null : new ArrayList<>(retainedAliases);
        c.keyColumnOrder = keyColumnOrder == null ? null : new ArrayList<>(keyColumnOrder);
        if (ssqInputs != null) {
            c.setSsqInputs(new ArrayList<>(ssqInputs));
        }
        if (operatorOptions != null) {
            c.setOperatorOptions(new HashMap<>(operatorOptions));
        }
        return c;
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

    public void setColumnNames(List<String> column_names) { this.column_names = column_names; }

    public List<String> getColumn_names() {
        return this.column_names;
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

    @Override
    public String getEndpointOperatorName() {
        return "/aggregate/groupby";
    }

    @Override
    public byte[] getAvroEncodedRequest() throws MidaDexException {
        // Side effect: the having and shard_key entries written below stay in the stored options
        // after this call.
        List<String> prunedColumnNames = EndpointOpUtil.fixUpKiFunctions(column_names);
        // Set having option if necessary
        if (havingFilter.length() > 0) {
            options.put("having", havingFilter);
        }

        // Partial aggregation takes priority, so a shard-local request never carries a shard_key.
        if(isPartialDistinct()) {
            // Partial aggregation: each shard aggregates only its own data.
            options.put("shard_local", "true");
        } else if (relDistributionContext != null
                && relDistributionContext.isDerived()
                && !relDistributionContext.isReplicated()
                && !options.containsKey("result_table_force_replicated")) {
            // An explicit key-column order wins over the shard keys derived from the distribution
            // context; no shard_key is set for replicated results or when replication is forced.
            List<String> shardKeyNames = (keyColumnOrder != null)
                    ? keyColumnOrder
                    : relDistributionContext.firstShardKeyNames(aliasList);
            if (shardKeyNames != null) {
                // Preserve the physical sharding key through the aggregation.
                options.put("shard_key", String.join(",", shardKeyNames));
            }
        }

        // When a retained column set is known, the result table only writes
        // those columns; otherwise every aggregate column is kept.
        Map<String, String> requestOptions = options;
        // Null means no narrowing, so the request uses the stored options unchanged.
        List<String> writtenColumns = getWrittenColumns();
        if (writtenColumns != null) {
            // Works on a copy so that the column list and the removals below are not kept in the
            // stored options.
            requestOptions = new HashMap<>(options);
            requestOptions.put(RESULT_TABLE_COLUMNS, String.join(",", writtenColumns));
            // Group-by aliases are the first getGroupCount() entries of aliasList. Example:
            // aliases [a, b, cnt] with two groups and written [a, cnt] means b is missing, so both
            // primary-key options are dropped.
            if (!writtenColumns.containsAll(aliasList.subList(0, aggregate.getGroupCount()))) {
                // A GROUP BY column is not written, so no primary key is generated.
                requestOptions.remove("result_table_generate_pk");
                requestOptions.remove("result_table_generate_soft_pk");
            }
            // Keep only the shard key columns that are still written.
            if (requestOptions.containsKey("shard_key")) {
                List<String> writtenShardKeys = new ArrayList<>();
                // Example: shard_key "a,b" with written [a, cnt] becomes "a"; if neither a nor b
                // is written, the option is removed.
                for (String shardKey : requestOptions.get("shard_key").split(",")) {
                    if (writtenColumns.contains(shardKey.trim())) {
                        writtenShardKeys.add(shardKey.trim());
                    }
                }
                if (writtenShardKeys.isEmpty()) {
                    requestOptions.remove("shard_key");
                } else {
                    requestOptions.put("shard_key", String.join(",", writtenShardKeys));
                }
            }
        }

        // When aliasList is non-null it must have at least as many entries as the pruned columns.
        // A non-empty alias turns "SUM(x)" into "SUM(x) AS s", while a null or empty alias keeps
        // the bare expression.
        List<String> finalColumnNames = new ArrayList<>();
        int i = 0;
        for (String name : prunedColumnNames) {
            if (aliasList != null
                    && aliasList.get(i) != null
                    && aliasList.get(i).length() > 0) {
                finalColumnNames.add(name + " AS " + aliasList.get(i));
            } else {
                finalColumnNames.add(name);
            }
            i++;
        }
        // Reordering runs after aliasing, so it works on the final "expr AS alias" strings.
        finalColumnNames = keyColumnsFirst(finalColumnNames);
        AggregateGroupByRequest aggregateGroupByRequest = new AggregateGroupByRequest(
                this.getInputTableName(),
                finalColumnNames,
                offset.contains("KI_BIND_VAR") ? 0 /*dummy value*/ : Long.parseLong(offset),
                limit.contains("KI_BIND_VAR") ? -9999 /* dummy value*/ 
                    : Long.parseLong(limit),
                encoding,
                requestOptions);
        ByteBuffer encodedRequestByteBuffer = Avro.encode(aggregateGroupByRequest);
        byte[] encodedRequest = encodedRequestByteBuffer.array();

        return encodedRequest;
    }

    /** Sets the key-column-first output order (see field doc). */
    public void setKeyColumnOrder(List<String> keyAliases) {
        // Copies the list so that later changes by the caller do not alter the order.
        this.keyColumnOrder = (keyAliases == null) ? null : new ArrayList<>(keyAliases);
    }

    /** Returns the key-column-first output order, or null if not set. */
    public List<String> getKeyColumnOrder() {
        return keyColumnOrder;
    }

    /**
     * Orders {@code columns} with the {@link #keyColumnOrder} aliases
     * first. Returns {@code columns} unchanged when no key order is set.
     */
    List<String> keyColumnsFirst(List<String> columns) {
        if (keyColumnOrder == null) return columns;
        // Reordering is left to EndpointOpUtil.keyColumnsFirst.
        return EndpointOpUtil.keyColumnsFirst(columns, keyColumnOrder);
    }

    public TalrotixRelDistributionContext getRelDistributionContext() {
        return relDistributionContext;
    }

    public void setRelDistributionContext(TalrotixRelDistributionContext relDistributionContext) {
        this.relDistributionContext = relDistributionContext;
    }

    public void setResultTableName(String resultTableName) {
        this.resultTableName = resultTableName;
        // Keeps the option in step with the field so that the request and getOutputTableName
        // agree.
        options.put("result_table", resultTableName);
    }

    @Override
    public String getOutputTableName() {
        return resultTableName;
    }

    public RelNode getRel() {
        return aggregate;
    }

    public void setReplicated() {
        // Once set, getAvroEncodedRequest adds no shard_key.
        options.put("result_table_force_replicated", "true");
    }

    public boolean setSortInfo(List<RelFieldCollation> fieldCollationList, boolean is_replicated_aggr, String offset, String limit) {
        // We push up sort only in certain cases.
        boolean is_combined = false;

        Integer keyscount = aggregate.getGroupCount();
        ImmutableBitSet fullGroup = ImmutableBitSet.range(0, keyscount);
        ImmutableBitSet measures = ImmutableBitSet.range(keyscount, aggregate.getRowType().getFieldCount());
        // With no collations the sort is pushed only if there is a limit. Example: limit "10"
        // gives true, while limit "0" gives false and the method returns false without changes. A
        // non-numeric limit without KI_BIND_VAR makes parseLong throw.
        boolean limitOnly = (fieldCollationList.size() == 0) && (limit.contains("KI_BIND_VAR") || Long.parseLong(limit) > 0);

        String orderBy = "";
        if (!fieldCollationList.isEmpty() || limitOnly) {
            orderBy = "";
            for (int i = 0; i < fieldCollationList.size(); i++) {
                RelFieldCollation fieldCollation = fieldCollationList.get(i);
                // Collation field indexes map into aliasList. Example: field 1 with alias "total",
                // descending with nulls last, gives "total DESC NULLS LAST"; several entries are
                // joined with commas.
                orderBy += aliasList.get(fieldCollation.getFieldIndex());
                orderBy += " " + fieldCollation.getDirection().shortString;
                orderBy += " NULLS " + fieldCollation.nullDirection.toString();
                if ((i + 1) < fieldCollationList.size()) {
                    orderBy += ",";
                }
            }

            // A limit-only push sets no order_by but still takes over the offset and limit.
            if (!orderBy.isEmpty()) {
                options.put("order_by", orderBy);
            }
            this.limit = limit;
            this.offset = offset;
            is_combined = true;
        }

        if (is_combined && is_replicated_aggr) {
            // The distribution context must be non-null here. Marking it replicated and dropping
            // shard_key keeps getAvroEncodedRequest from setting a shard_key again.
            relDistributionContext.setReplicated(true);
            options.remove("shard_key");
        }

        return is_combined;
    }

    @Override
    public void setOptions(Map<String, String> optionsMap) {
        this.options = optionsMap;
        // The new map must contain result_table, or the get returns null and isEmpty throws. An
        // empty value keeps the old resultTableName.
        if (!options.get("result_table").isEmpty()) {
            resultTableName = options.get("result_table");
        }
    }

    @Override
    public boolean isMaterialized() {
        return true;
    }

    public String getSortKey() {
        // Returns an empty string rather than null when no sort_by option is set.
        if (options.get("sort_by") != null) {
            return options.get("sort_by");
        } else {
            return "";
        }
    }

    @Override
    public Map<String, String> getOperatorOptions() {
        // The base call comes first; the entries below are then added to this.operatorOptions and
        // that same map is returned.
        super.getOperatorOptions();
        if (relDistributionContext != null) {
            // The distribution is rendered with the output aliases.
            this.operatorOptions.put("expected_result_distribution", relDistributionContext.toString(aliasList));
        }
        // The placeholder text is passed on here because the encoded request carries only a fixed
        // number for it.
        if (limit.contains("KI_BIND_VAR")) {
            this.operatorOptions.put("limit_bind_var", limit);
        }
        if (offset.contains("KI_BIND_VAR")) {
            this.operatorOptions.put("offset_bind_var", offset);
        }
        EndpointOpUtil.initQueryMetadata(aggregate, this.operatorOptions);

        return this.operatorOptions;
    }

    @Override
    public String toString() {

        JsonBuilder jsonBuilder = new JsonBuilder();
        Map<String, Object> executionStepMap = jsonBuilder.map();
        executionStepMap.put("Endpoint", "/aggregate/groupby");
        executionStepMap.put("Step number", this.id);
        executionStepMap.put("tableName", resultTableName);
        executionStepMap.put("columnNames", column_names);
        if (options != null && options.size() > 0) {
            executionStepMap.put("options", options);
        }
        // The JSON text is used for diagnosis only and carries no having filter or retained
        // aliases.
        executionStepMap.put("inputs_list", getInputsList()); // List of input operators for diagnosis
        // Add offset and limit
        executionStepMap.put("offset  ", offset);
        executionStepMap.put("limit", limit);

        executionStepMap.put("encoding", encoding);

        return jsonBuilder.toJsonString(executionStepMap);
    }

    public String getHavingFilter() {
        return havingFilter;
    }

    public void setHavingFilter(String havingFilter) {
        this.havingFilter = havingFilter;
    }

    public boolean isPartialDistinct() {
        return partialDistinct;
    }

    /** Records the aliases the result table must retain (see field doc). */
    public void setRetainedAliases(List<String> aliases) {
        // Copies the list so that later changes by the caller do not alter the retained set.
        this.retainedAliases = (aliases == null) ? null : new ArrayList<>(aliases);
    }

    /** Returns the retained alias set, or null when not set. */
    public List<String> getRetainedAliases() {
        return retainedAliases;
    }

    // Aliases must be plain identifiers for the written-column list.
    private static final Pattern PLAIN_IDENTIFIER =
            Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    /** Written column names for {@link #retainedAliases}, or null to write all. */
    List<String> getWrittenColumns() {
        return getWrittenColumns(retainedAliases);
    }

    /**
     * Derives the written column set for the {@code retained} aliases.
     * Returns the column names in output order, or {@code null} when every
     * column must be written (no retained set, or an option or alias shape
     * that does not allow narrowing).
     */
    List<String> getWrittenColumns(List<String> retained) {
        // Null means every column is written. It is returned here when nothing is retained or
        // there are no aliases.
        if (retained == null || aliasList == null || aliasList.isEmpty()) {
            return null;
        }
        // Any of these options keeps the full output.
        if (options.containsKey("order_by")) {
            return null;
        }
        if (options.containsKey("grouping_sets")
            || options.containsKey("rollup")
            || options.containsKey("cube")) {
            return null;
        }
        if (options.containsKey("pivot")) {
            return null;
        }
        if ("true".equalsIgnoreCase(options.get("streaming_rollup"))) {
            return null;
        }
        if ("true".equalsIgnoreCase(options.get("force_sink"))) {
            return null;
        }
        if (options.containsKey("create_indexes")) {
            return null;
        }
        if (options.containsKey("partition_keys")) {
            return null;
        }
        // Duplicate alias names cannot be written by name.
        if (aliasList.stream().distinct().count() != aliasList.size()) {
            return null;
        }
        // The written columns are joined on ",", so only plain identifiers qualify.
        for (String alias : aliasList) {
            if (alias == null || !PLAIN_IDENTIFIER.matcher(alias).matches()) {
                return null;
            }
        }
        int groupCount = aggregate.getGroupCount();
        List<RelDataTypeField> fields = aggregate.getRowType().getFieldList();
        // Aliases must line up one to one with the aggregate's output fields.
        if (fields.size() != aliasList.size()) {
            return null;
        }
        // The group-by aliases must match the group-by field names.
        for (int index = 0; index < groupCount; index++) {
            if (!fields.get(index).getName().equals(aliasList.get(index))) {
                return null;
            }
        }
        // HAVING and primary key generation need every grouping column.
        boolean keepGroupingColumns =
            !havingFilter.isEmpty()
                || options.containsKey("having")
                || "true".equalsIgnoreCase(options.get("result_table_generate_pk"));

        List<String> written = new ArrayList<>();
        boolean writesGroupingColumn = false;
        // Written columns keep the output order.
        for (int index = 0; index < aliasList.size(); index++) {
            boolean isGroupingColumn = index < groupCount;
            if (retained.contains(aliasList.get(index))
                || (keepGroupingColumns && isGroupingColumn)) {
                written.add(aliasList.get(index));
                writesGroupingColumn |= isGroupingColumn;
            }
        }
        // A grouped op always writes at least one grouping column.
        if (!writesGroupingColumn && groupCount > 0) {
            // Example: aliases [a, b, cnt], two groups, retained [cnt]. The loop writes only cnt,
            // so one grouping alias chosen by EndpointOpUtil.pickGroupingColumnToKeep is put
            // first, giving [that alias, cnt].
            written.add(0, aliasList.get(EndpointOpUtil.pickGroupingColumnToKeep(fields, groupCount)));
        }
        // Never write an empty column set.
        if (written.isEmpty()) {
            // Reached only with no group-by columns and no retained alias matched; the last alias
            // is kept.
            written.add(aliasList.get(aliasList.size() - 1));
        }
        if (written.size() == aliasList.size()) {
            // Writing every column needs no result_table_columns option, so null is returned.
            return null;
        }
        return written;
    }

    public void setPartialDistinct(boolean partialDistinct) {
        this.partialDistinct = partialDistinct;
    }
}
