/*
 * In pass 4, replaces a SQLFid that is a field reference with an XFieldRef run-tree node. The new
 * node carries the fid's virtual column number, base data type and name, which becomes its alias.
 * passesNodeCondition decides which fids qualify, based on where the fid sits in the tree.
 */
package com.norbevia.xqe.transformation.runtree.relational;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.qep.QEPNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.XFieldRef;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/**
 * Transformation rule that generates XFieldRef node from SQLFid node.
 */
public final class GenerateXFieldRef extends RQETransformation {
	
	/**
	 * Constructor.
	 */
	public GenerateXFieldRef()
	{
		mName = "Generate XFieldRef node."; //$NON-NLS-1$
		mPassNumbers = new int[] {4};
		mTypes = new int[] { SQLNodeTypeEnum.SQLFID };
	}
	
	@Override
	public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
	{
		IXQENodeFactory nodeFactory = environment.getNodeFactory();
		
	    SQLFid fidNode = (SQLFid)node;
	    XFieldRef xNode = (XFieldRef)nodeFactory.createXNode(XNodeTypeEnum.XFIELDREF);
	    // The virtual column number becomes the run-tree column number, so a fid with virtual
	    // column 3 produces an XFieldRef that reads column 3.
	    xNode.setColumnNo(fidNode.getVirtualColumnNo());
	    xNode.setDataType(fidNode.getBaseDataType());
	    xNode.setAlias(fidNode.getName());
	    
	    node.exchange(xNode, true);
	}
	
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment environment)
	{
	    XQETrace trace = environment.getTrace();
	    
	    IXQEQueryNode parent = node.getParent();
	    // The fid must be a field reference, and then it must either lie under a SQLAGGREGATE with
	    // no SQLWINDOW ancestor, or have a parent that is none of the five listed types. For
	    // example, a field reference directly under a group-by list but inside an aggregate with
	    // no window passes. The same reference outside any aggregate fails.
	    boolean status = (((SQLFid)node).isFieldRef() && 
				      ((node.getAncestorOfType(SQLNodeTypeEnum.SQLAGGREGATE) != null && // allow dim ref in select list
				      node.getAncestorOfType(SQLNodeTypeEnum.SQLWINDOW) == null)  // but not in metadata list
				      || (parent.getType() != SQLNodeTypeEnum.SQLSORTKEY && // but not as arguments to function call
					  parent.getType() != SQLNodeTypeEnum.SQLGROUPBYLIST &&
					  parent.getType() != SQLNodeTypeEnum.SQLPARTITION &&
					  parent.getType() != SQLNodeTypeEnum.SQLCOMPUTEBREAK &&
					  parent.getType() != QEPNodeTypeEnum.QEPORDERITEM))); 
	    
	    if (status)
	    {
	        traceQueryCondition(status, "Field reference node needs to be generated.", trace); //$NON-NLS-1$
	    }
	    else
	    {
	        traceQueryCondition(status, "Field reference node does not need to be generated.", trace); //$NON-NLS-1$
	    }
	    
		return status;
	}
}
