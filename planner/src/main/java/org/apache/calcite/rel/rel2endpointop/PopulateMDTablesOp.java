/*
 * Describes a step that fills a result table from a metadata table using an expression, sent to
 * /populate/metadatatables. The single optional input is wrapped in a one-element list for the
 * base class, or passed as null. setSortInfo adds ordering, offset and limit to the options, and
 * getAvroEncodedRequest later encodes those options with the table names and the expression.
 * getOperatorOptions marks the step parametrized when the expression contains the bind-variable
 * marker.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.google.common.collect.ImmutableList;
import com.midadex.Avro;
import com.midadex.MidaDexException;
import com.midadex.protocol.populate_metadata_tables_internal_request;

import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.util.JsonBuilder;

public class PopulateMDTablesOp extends EndpointOperatorBase
{
    String MDTableName;
    String resultTable;
    String expression;
    public PopulateMDTablesOp(Integer id, EndpointOperator input, List<EndpointOperator> ssqInputs, String MDTableName, String resultTable, String expression, Map<String, String> options )
    {
        // A null input becomes a null input list rather than an empty list.
        super(id, input == null ? null : ImmutableList.of(input), ssqInputs, options, false);
        this.MDTableName = MDTableName;
        this.resultTable = resultTable;
        this.expression = expression;

    }

    @Override
    public void accept( EndpointOpVisitor visitor ) {
        visitor.visit( this );
    }

    @Override
    public String getEndpointOperatorName() {
        return "/populate/metadatatables" ;
    }

    @Override
    public byte[] getAvroEncodedRequest() throws MidaDexException
    {
        populate_metadata_tables_internal_request mdRequest = new populate_metadata_tables_internal_request(MDTableName, resultTable, expression, options);
        byte[] encodedRequest =  Avro.encode(mdRequest ).array();
        return encodedRequest;
    }

    @Override
    public String getOutputTableName() {
        return resultTable;
    }

    @Override
    public Map<String, String> getOperatorOptions() {
        super.getOperatorOptions();
        // expression must be non-null here; any occurrence of "KI_BIND_VAR" sets parametrized to
        // true on top of the base options.
        if( expression.contains("KI_BIND_VAR"))
            operatorOptions.put("parametrized", "true");

        return operatorOptions;
    }

    public void setOutputTableName( String outputTableName ) {
        this.resultTable = outputTableName;
    }



    /**
     * Writes straight into options, so it must run before getAvroEncodedRequest for the sort,
     * offset and limit to be sent.
     */
    public void setSortInfo(List<RelFieldCollation> sortKeyExpr, List<String> expressionFields, String offsetExpr, String limitExpr)
    {
        String sortKey = "";
        int i = 0;
        if(sortKeyExpr != null) {
            for (i = 0; i < sortKeyExpr.size(); i++) {
                RelFieldCollation fieldCollation = sortKeyExpr.get(i);
                // Each collation's field index selects a name from expressionFields, so every
                // index must fall within that list.
                sortKey += expressionFields.get(fieldCollation.getFieldIndex());
                if (fieldCollation.getDirection() != RelFieldCollation.Direction.ASCENDING) {
                    sortKey += " " + fieldCollation.getDirection().shortString;
                }
                // Any null direction other than FIRST is written out. For example, take
                // expressionFields [a, b, c]. A collation on field 2, descending with nulls LAST,
                // followed by one on field 0, ascending with nulls FIRST, gives "c DESC NULLS
                // LAST,a".
                if (fieldCollation.nullDirection != RelFieldCollation.NullDirection.FIRST) {
                    sortKey += " NULLS " + fieldCollation.nullDirection.toString();
                }

                // Commas go between keys only, never after the last one.
                if (i+1<sortKeyExpr.size())
                    sortKey += ",";

            }
        }


        // An empty sort key, offset or limit is left out of options rather than sent as an empty
        // value.
        if (sortKey != null && !sortKey.isEmpty())
            options.put("order_by", sortKey);
        if (offsetExpr != null && !offsetExpr.isEmpty())
            options.put("offset", offsetExpr);
        if (limitExpr != null && !limitExpr.isEmpty())
            options.put("limit", limitExpr);
    }

    public String toString()
    {
        JsonBuilder jsonBuilder = new JsonBuilder();
        Map<String, Object> executionStepMap = jsonBuilder.map();
        executionStepMap.put("Endpoint", this.getEndpointOperatorName() );
        executionStepMap.put("MDTableName", this.MDTableName );
        executionStepMap.put("ResultTable", this.resultTable );
        executionStepMap.put("expression", this.expression );
        return (jsonBuilder.toJsonString( executionStepMap ));
    }
}
