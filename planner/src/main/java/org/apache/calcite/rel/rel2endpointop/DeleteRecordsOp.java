/*
 * Builds a delete-records request for one table from a list of expression strings and the options.
 * The table name is kept as entry 0 of inputTableNames, so a rename through replaceInputTableName
 * changes the table the request targets. The optional input and subquery inputs shape only the
 * operator graph and its ids, not the payload.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.google.common.collect.ImmutableList;
import com.midadex.Avro;
import com.midadex.MidaDexException;
import com.midadex.protocol.DeleteRecordsRequest;

import java.util.List;
import java.util.Map;

public class DeleteRecordsOp extends EndpointOperatorBase {

  private final List<String> expressions;

  public DeleteRecordsOp( Integer id, EndpointOperator input, List<EndpointOperator> ssqInputs, String table_name, List<String> expressions, Map<String, String> options, boolean isParametrized ) {
    // The single input is wrapped in a list; the base then keeps only its non-null entries.
    super(  id, (input == null) ? null : ImmutableList.of( input), ssqInputs, options, isParametrized );
    // Added to the empty list right after construction, so it becomes index 0, which
    // getAvroEncodedRequest reads.
    inputTableNames.add( table_name );
    this.expressions = expressions;
  }

  @Override
  public void accept(final EndpointOpVisitor visitor) {
    visitor.visit( this );
  }

  @Override
  public String getEndpointOperatorName() {
    return "/delete/records";
  }

  @Override
  public byte[] getAvroEncodedRequest() throws MidaDexException {
    DeleteRecordsRequest deleteRecordsRequest = new DeleteRecordsRequest( inputTableNames.get( 0 ), expressions, options );
    byte[] encodedRequest = Avro.encode( deleteRecordsRequest ).array();
    return encodedRequest;
  }
}
