/*
 * Rewrites a QEPDistribute plan node into an XDistribute run-tree node during pass 9. The new node
 * takes the degree of parallelism, the partitioning type and the partition column numbers, which
 * are read from the plan node's second child.
 */
package com.norbevia.xqe.transformation.runtree.relational;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.qep.QEPDistribute;
import com.norbevia.xqe.ast.qep.QEPNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.XDistribute;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/**
 *
 * Transformation rule that generates XDistribute node from QEPDistribute node.
 */
public final class GenerateXDistribute extends RQETransformation
{
	/**
	* Constructs a transformation rule.
	*/
	public GenerateXDistribute()
	{
		mName = "Generate XDistribute node."; //$NON-NLS-1$
		// Runs only in pass 9, and only on nodes of type QEPDISTRIBUTE.
		mPassNumbers = new int[] { 9 };
		mTypes = new int[] { QEPNodeTypeEnum.QEPDISTRIBUTE };
	}
	
	@Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
	{
	    IXQENodeFactory nodeFactory= environment.getNodeFactory();
	    
	    QEPDistribute qepDistribute=(QEPDistribute)node;
	    XDistribute xNode = (XDistribute)nodeFactory.createXNode(XNodeTypeEnum.XDISTRIBUTE);
	    
	    // Each child of the detached child 1 is cast to SQLFid, so this child must hold only field
	    // ids. For fids with virtual column numbers 4 and 7, the partition list becomes [4, 7].
	    IXQEQueryNode gList = node.detachChild(1);
	    int nColumns=gList.getNumberChildren();
	    int[] partitionByList=new int[nColumns];
	    for (int i = 0; i < nColumns; i++)
	    {
	        SQLFid fid=(SQLFid)gList.getChild(i);
	        partitionByList[i]=fid.getVirtualColumnNo();
	    }
	    
	    xNode.setDop(qepDistribute.getDop());
	    xNode.setPartitioningType(qepDistribute.getPartitioningType());
	    xNode.setPartitionByList(partitionByList);
	    
	    node.exchange(xNode,true);
	}
	
}
