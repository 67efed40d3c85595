/*
 * Walks the operator graph depth-first: every visit overload just calls visitChildren, which sends
 * this visitor into the operator's children through their accept methods. Subclasses override
 * chosen overloads to act on a node and call visitChildren to keep descending. The overload
 * reached for a child depends on how that child's class dispatches in accept.
 */
package org.apache.calcite.rel.rel2endpointop;

import java.util.ArrayList;
import java.util.List;

public class EndpointOpVisitorBase implements EndpointOpVisitor {

    public EndpointOpVisitorBase() {

    }

    /**
     * Only SetOp and JoinOp fan out over all of their inputs; other operators fall to the last
     * branch, which follows getInput alone.
     */
    public void visitChildren( EndpointOperator operator ){
        if( (operator instanceof SetOp) || (operator instanceof JoinOp) ){
            List<EndpointOperator> childList;
            if( operator instanceof SetOp )
                childList = ((SetOp) operator).getInputs();
            else
                childList = ((JoinOp) operator).getInputs();

            for( EndpointOperator child : childList ){
                child.accept( this );
            }
        } else if ( (operator instanceof CreateProjectionOp) || (operator instanceof FilterOp) ) {
            // Subquery inputs are visited before the main input.
            List<EndpointOperator> childList = new ArrayList<EndpointOperator>();
            if( operator instanceof CreateProjectionOp ){
                childList.addAll( ( (CreateProjectionOp) operator ).getSsqInputs() );
                childList.add( operator.getInput() );
            } else if ( operator instanceof FilterOp ){
                childList.addAll( ((FilterOp) operator).getSsqInputs() );
                childList.add( operator.getInput() );
            }
            for( EndpointOperator child : childList ){
                child.accept( this );
            }
        } else if ( operator.getInput() != null ) {
            operator.getInput().accept( this );
        }
    }

    /**
     * Every overload below only recurses; override one to act on that operator type.
     */
    @Override
    public void visit(AggregateOp operator) {
        visitChildren( operator );
    }

    @Override
    public void visit(AppendRecordsOp operator) {
        visitChildren( operator );
    }

    @Override
    public void visit(ClearTableOp operator) {
        visitChildren( operator );
    }

    @Override
    public void visit(CreateProjectionOp operator) {
        visitChildren( operator );
    }

    @Override
    public void visit(CreateTableOp operator) {
        visitChildren( operator );
    }

    @Override
    public void visit(CreateTypeOp operator) {
        visitChildren( operator );
    }

    @Override
    public void visit(DeleteRecordsOp operator) {
        visitChildren( operator );
    }

    /**
     * Reached by operators whose accept passes a type with no dedicated overload, such as
     * DeleteGraphOp or this base class itself.
     */
    @Override
    public void visit(EndpointOperator operator) {
        visitChildren( operator );
    }

    @Override
    public void visit(FilterOp operator) {
        visitChildren( operator );
    }

    @Override
    public void visit(GetRecordsByColumnOp operator) {
        visitChildren( operator );
    }

    @Override
    public void visit(InsertRecordsOp operator) {
        visitChildren( operator );
    }

    @Override
    public void visit(JoinOp operator) {
        visitChildren( operator );
    }

    @Override
    public void visit(SetOp operator) {
        visitChildren( operator );
    }

    @Override
    public void visit(ScanOp operator) {
        visitChildren( operator );
    }

    @Override
    public void visit(UpdateRecordsOp operator) {
        visitChildren( operator );
    }

}
