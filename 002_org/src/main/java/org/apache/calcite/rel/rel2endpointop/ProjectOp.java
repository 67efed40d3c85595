/*
 * Builds a projection step that is sent to the same /create/jointable endpoint as a join, with a
 * single source table. The constructor stores the input table name, the row types, the projection
 * expressions and the cluster. getAvroEncodedRequest converts each expression to text against the
 * input row's fields and packs the results as the column list of a CreateJoinTableRequest.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.google.common.collect.ImmutableList;
import com.midadex.Avro;
import com.midadex.MidaDexException;
import com.midadex.protocol.CreateJoinTableRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexNode;

public class ProjectOp extends EndpointOperatorBase
{
    RelDataType inputRowType;
    RelDataType outRowType;
    String projection_name;
    /**
     * Declared in this class, so this class reads and sends this map rather than the base class's
     * options.
     */
    Map<String, String> options;
    List<RexNode> projections;
    RelOptCluster relOptCluster;

    ProjectOp(Integer id, EndpointOperator input, String table_name, RelDataType inputRowType, RelDataType outRowType, String projection_name, Map<String, String> options, List<RexNode> projections, boolean isParametrized, RelOptCluster cluster )
    {
        super(id, input, isParametrized);
        this.inputTableNames.add(table_name);
        this.projection_name = projection_name;
        this.inputRowType = inputRowType;
        this.outRowType = outRowType;
        this.projections = projections;
        this.options = options;
        this.relOptCluster = cluster;
    }

    public String getEndpointOperatorName()
    {
        return "/create/jointable";
    }

    @Override
    public byte[] getAvroEncodedRequest() throws MidaDexException
    {

        String exprString = "";
        String filterString = "";

        ArrayList<String> exprList = new ArrayList <> ();

        List<RelDataTypeField> fieldList = inputRowType.getFieldList();
        RexToStringConverter rexToStringConverter = new RexToStringConverter( relOptCluster);

        // Maps input field positions to names so the converter can render field references inside
        // each projection.
        HashMap<Integer, String> fieldMap = EndpointOpUtil.getFieldMap(fieldList, "", null );

        // One output string per projection, in projection order; an empty projection list yields
        // an empty column list.
        for( RexNode expr: projections) {
            exprString = rexToStringConverter.convertExprToStr(null, expr, fieldMap);
            exprList.add(exprString);
        }
        // Only the first input table is used, and the expression list holds one empty string
        // because filterString is never changed.
        CreateJoinTableRequest joinTableRequest = new CreateJoinTableRequest(projection_name, ImmutableList.of(inputTableNames.get(0)), exprList, ImmutableList.of(filterString), options);
        byte[] encodedRequest =  Avro.encode(joinTableRequest).array();
        return encodedRequest;
    }


    public String getOutputTableName()
    {
        return projection_name;
    }
}
