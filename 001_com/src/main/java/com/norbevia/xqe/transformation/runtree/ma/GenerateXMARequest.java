/*
 * Builds the root of an executable MA request. It creates an XMARequest, appends it under the MA
 * request node, moves the node's earlier children beneath it, and copies the metadata connection
 * and model path. The condition then looks at the MA request's first child: once that child is an
 * XMARequest, the transformation does not run again, and query transformations test for that same
 * XMARequest as their parent.
 */
package com.norbevia.xqe.transformation.runtree.ma;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.ma.MANodeTypeEnum;
import com.norbevia.xqe.ast.ma.MARequest;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.ma.XMARequest;
import com.norbevia.xqe.trace.XQETrace;

public class GenerateXMARequest extends Transformation {

    public GenerateXMARequest() {
        mName = "Genarate the root node of MA executable request.";
        mPassNumbers = new int[] { 0 };
        mTypes = new int[] { MANodeTypeEnum.MA_REQUEST };
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();
       
        // A request with no children never qualifies; one with children qualifies until child 0 is
        // an XMAREQUEST.
        boolean status = node.getNumberChildren() > 0 &&
                         node.getChild(0).getType() !=
                             XNodeTypeEnum.XMAREQUEST;
        if (status) {
            traceQueryCondition(status, "Executable MA request has not been generated.", trace);
        }
        else {
            traceQueryCondition(status, "Executable MA request has been generated.", trace);
        }
        return status;
    }
    
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        MARequest request = (MARequest) node;
        
        XMARequest xRequest = (XMARequest) nodeFactory.createXNode(XNodeTypeEnum.XMAREQUEST);

        // Children are captured before the XMARequest is added, so the new node is not moved under
        // itself.
        IXQEQueryNode[] children = node.getChildren();
        node.addChild(xRequest);

        for (IXQEQueryNode child : children) {
            child.move(xRequest);
        }   
        
        // The connection and model path come from the MA request itself, not from any of the moved
        // children.
        MetadataConnection connection = request.getMetadataConnection();  
        xRequest.setMetadataConnection(connection);
        
        xRequest.setModelPath(request.getModelPath());
    }

}
