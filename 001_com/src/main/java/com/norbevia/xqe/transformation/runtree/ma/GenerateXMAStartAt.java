/*
 * Converts a planning-tree start-at node into its executable run-tree node during the run-tree
 * generation pass. passesNodeCondition accepts an MA_START_AT node only when its parent is already
 * an XMAMETADATAQUERY node, so the parent must have been converted first. apply then creates an
 * XMASTARTAT node, puts it in the old node's place and copies the name and paths across.
 */
package com.norbevia.xqe.transformation.runtree.ma;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.ma.MANodeTypeEnum;
import com.norbevia.xqe.ast.maExp.MAStartAt;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.ma.XMAStartAt;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This transformation replaces an MAStartAt node belonging to an executable MA node
 * with an XMAStartAt run tree node.
 */
public class GenerateXMAStartAt extends Transformation
{   
 
    public GenerateXMAStartAt()
    {
        mName = "Genarate a StartAt node.";
        mPassNumbers = new int [] {
            MARuntreeTransformationLibrary.GENERATE_RUN_TREE_NODE_PASS_NUMBER};
        // Only MA_START_AT nodes are offered, and only in the library's single generation pass.
        mTypes = new int [] {MANodeTypeEnum.MA_START_AT};
        
    }
    public boolean passesNodeCondition(IXQEQueryNode node,
                                       PlanningEnvironment environment)
    {
        // Get the trace object from the environment
        XQETrace trace = environment.getTrace();
        
        // Only the parent's type is checked; a start-at under any other node type is left
        // unchanged.
        int parentType = node.getParent().getType();
        boolean status = parentType == XNodeTypeEnum.XMAMETADATAQUERY;
        
        if(status)
        {
            traceQueryCondition(status,"The parent is an executable MA node.",trace);
        }
        else
        {
           traceQueryCondition(status,"The parent is not an executable MA node.",trace); 
        }
        
        return status;
    }
    public void apply(IXQEQueryNode node,
                      PlanningEnvironment environment)                      
    {
      IXQENodeFactory nodeFactory = environment.getNodeFactory();
       
      MAStartAt startAt = (MAStartAt) node;
      
      // The cast relies on the factory returning an XMAStartAt for XMASTARTAT.
      XMAStartAt xStartAt = (XMAStartAt) nodeFactory.createXNode(XNodeTypeEnum.XMASTARTAT);
       
      // The new node takes the old node's position among the parent's children. Name and paths are
      // read afterwards from the old node through the startAt reference.
      node.getParent().exchangeChildNode(node, xStartAt, true);
     
      xStartAt.setName(startAt.getName());
      
      xStartAt.setPaths(startAt.getPaths());
      
    }
}
