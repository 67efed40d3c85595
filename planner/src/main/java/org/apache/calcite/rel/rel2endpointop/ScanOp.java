/*
 * Represents reading an existing table as a plan step. It carries the table name, its row type and
 * whether the table is materialized, and reports the same name and row type as both input and
 * output. It passes no single input operator to the base class and builds no encoded request.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.midadex.MidaDexException;

import java.util.Map;

import org.apache.calcite.rel.type.RelDataType;

public class ScanOp extends EndpointOperatorBase
{

    String tableName;
    RelDataType outRowType;
    boolean isMaterialized;

    public ScanOp(Integer id, String tableName, RelDataType outRowType,
            boolean isMaterialized, Map<String, String> options)
    {
        super(id, null, options, false);
        this.tableName = tableName;
        this.outRowType = outRowType;
        this.isMaterialized = isMaterialized;
    }

    @Override
    public void accept(EndpointOpVisitor visitor)
    {
        visitor.visit(this);
    }

    @Override
    public byte[] getAvroEncodedRequest() throws MidaDexException
    {
        // A scan builds no request body, so callers get null rather than encoded bytes.
        return null;
    }

    @Override
    public boolean isMaterialized()
    {
        return this.isMaterialized;
    }

    public String getInputTableName()
    {
        return tableName;
    }

    @Override
    public String getOutputTableName()
    {
        return tableName;
    }

    public RelDataType getOutputRowType()
    {
        return outRowType;
    }

    public RelDataType getInputRowType()
    {
        // The one stored row type answers for both input and output, just as the table name does
        // for both name getters.
        return outRowType;
    }

}
