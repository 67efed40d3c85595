/*
 * Represents deletion of a graph as an operator with no inputs; its request carries only the graph
 * name and the options copied in at construction.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.midadex.Avro;
import com.midadex.MidaDexException;
import com.midadex.protocol.DeleteGraphRequest;

import java.util.Map;

public class DeleteGraphOp extends EndpointOperatorBase {

  String name;

  public DeleteGraphOp( Integer id, String name, Map<String, String> options ){
    // The cast selects the single-input base constructor; because the input is null, the operator
    // has no inputs.
    super( id, (EndpointOperator) null, options,false );
    this.name = name;
  }

  @Override
  public void accept(final EndpointOpVisitor visitor) {
    visitor.visit( this );
  }

  @Override
  public String getEndpointOperatorName() {
    return "/delete/graph";
  }

  @Override
  public byte[] getAvroEncodedRequest() throws MidaDexException {
    DeleteGraphRequest deleteGraphRequest = new DeleteGraphRequest( name, options );
    byte[] encodedRequest = Avro.encode( deleteGraphRequest ).array();
    return encodedRequest;
  }

  @Override
  public String toString() {
    return null;
  }
}
