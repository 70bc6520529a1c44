/*
 * A final query node that reports type DAMQUERYNODE (0), matches no category or node type, and
 * declares itself not a query node.
 */
package com.norbevia.xqe.ast;

import com.norbevia.xqe.trace.XQETrace;

public final class XQENodeTemplate extends XQEQueryNode 
{

    public int getType()
    {
    	return XQENodeTypeEnum.DAMQUERYNODE;
    }
    
    @Override
    public boolean isOfCategory(int theCategoryOrNodeType)
    {
    	// Returns false even when asked about DAMQUERYNODE, its own type.
    	return false;
     }
  
	public void dumpExtraInfo(XQETrace theTrace, boolean thePlotMode) 
	{
		super.dumpExtraInfo(theTrace,thePlotMode);		
	}
	
	@Override
	public boolean isQueryNode()
	{
		return false;
	}
}
