/*
 * Plans an /update/records request against one table, applying the given expressions with a single
 * map of new values. The table name goes into the base class's inputTableNames as its first entry,
 * and encoding reads it back from index 0, so nothing may be inserted ahead of it. Encoding first
 * builds a typed UpdateRecordsRequest, then copies its fields into a RawUpdateRecordsRequest whose
 * data part is Avro-encoded separately, and finally encodes the whole raw request.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.google.common.collect.ImmutableList;
import com.midadex.Avro;
import com.midadex.MidaDexException;
import com.midadex.protocol.RawUpdateRecordsRequest;
import com.midadex.protocol.UpdateRecordsRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UpdateRecordsOp extends EndpointOperatorBase
{
    private final List<String> expressions;
    private final List<Map<String, String>> valueList;

    public UpdateRecordsOp(Integer id, EndpointOperator input, List<EndpointOperator> ssqInputs,
                           String table_name, List<String> expressions, Map<String, String> options, Map<String, String> new_values_maps, boolean isParametrized)
    {
        // A null input gives no input list, otherwise a one-element immutable list; ssqInputs are
        // passed to the base class separately.
        super(id, (input == null) ? null : ImmutableList.of(input), ssqInputs, options, isParametrized);
        inputTableNames.add(table_name); // only as first element in list, currently only one input is supported
        this.expressions = expressions;
        this.valueList = new ArrayList<>();
        valueList.add(new_values_maps); // only consider one row / one set of new_values per updateRecords call
    }

    @Override
    public void accept(EndpointOpVisitor visitor)
    {
        visitor.visit(this);
    }

    @Override
    public String getEndpointOperatorName()
    {
        return "/update/records";
    }

    @Override
    public byte[] getAvroEncodedRequest() throws MidaDexException
    {
        // Data is passed as null, so the update is driven only by the expressions and the one
        // new-values map.
        UpdateRecordsRequest request = new UpdateRecordsRequest<>(inputTableNames.get(0), expressions, valueList, null, options);
        RawUpdateRecordsRequest actualRequest_ = new RawUpdateRecordsRequest(
                request.getTableName(),
                request.getExpressions(),
                request.getNewValuesMaps(),
                Avro.encode(request.getData()),
                null,
                null,
                request.getOptions()
        );
        byte[] encodedRequest = Avro.encode(actualRequest_).array();
        return encodedRequest;
    }
}
