/*
 * Gathers the groupbody measure decorations held by an edge decoration node into one new
 * XOLAPGroupBodyMeasureDecoration run-tree node, which is placed above the edge node's first
 * child. passesNodeCondition admits only nodes whose decoration list is non-null and non-empty.
 * apply then validates each decoration, lets it add its rules to the new node, and empties the
 * source list.
 */
package com.norbevia.xqe.transformation.runtree.olap;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.OLAPGroupBodyMeasureDecoration;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.decoration.XOLAPEdgeDecoration;
import com.norbevia.xqe.runtree.olap.decoration.XOLAPGroupBodyMeasureDecoration;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;

/**
 * This transformation rule generates the XNode OLAPGroupBodyMeasureDecoration.
 *
 */
public class GenerateXOLAPGroupBodyMeasureDecorationNode extends Transformation {
    
    public GenerateXOLAPGroupBodyMeasureDecorationNode() {
        super();
        mName        = "Generate XOLAPGroupBodyMeasureDecoration node for groupbody measure.";
        mPassNumbers = new int[] { 10 };
        // Both listed node types are cast to XOLAPEdgeDecoration in apply and passesNodeCondition,
        // so any type added here must be such a subclass.
        mTypes       = new int[] { XNodeTypeEnum.XOLAPHIERARCHYDECORATE, XNodeTypeEnum.XOLAPSETSDECORATION  };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) 
    {
        IXQENodeFactory nodeFactory        = environment.getNodeFactory();  
        XOLAPGroupBodyMeasureDecoration xNode   = (XOLAPGroupBodyMeasureDecoration)nodeFactory.createXNode(XNodeTypeEnum.XOLAPGROUPBODYMEASUREDECORATION);
        List<OLAPGroupBodyMeasureDecoration> groupbodyMeasureDecorations =  ((XOLAPEdgeDecoration)node).getGroupBodyMeasureDecorations();
        // Every decoration writes its rules into the same xNode, so a list of three decorations
        // leaves one node carrying the rules of all three, in list order.
        for(OLAPGroupBodyMeasureDecoration decoNode : groupbodyMeasureDecorations){
	        decoNode.validateChildren();
	        decoNode.buildDecorationRules(xNode);
        }
        groupbodyMeasureDecorations.clear(); //Removes references to decorations we just transfered to the new runtree node.
        // The new node goes in as the parent of child 0, between the edge node and that child.
        node.getChild(0).insertParent(xNode);
    }//apply

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) 
    {
        XQETrace trace = environment.getTrace();
        XOLAPEdgeDecoration xNode = (XOLAPEdgeDecoration)node;
        // Null and empty lists are both rejected, so apply never runs with nothing to transfer;
        // after apply clears the list, a later check on this node sees size zero and fails.
        if(xNode.getGroupBodyMeasureDecorations() != null && xNode.getGroupBodyMeasureDecorations().size() > 0 ){
            traceNodeCondition(true, "groupbody measure property is not null.", trace);
            return true;
        }
        
        traceNodeCondition(true, "no groupbody measure property to process.", trace);
        return false;
        
    }//passesNodeCondition
}//GenerateXOLAPGroupBodyMeasureDecorationNode
