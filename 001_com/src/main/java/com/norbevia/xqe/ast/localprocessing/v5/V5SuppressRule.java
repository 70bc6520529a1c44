package com.norbevia.xqe.ast.localprocessing.v5;

import com.norbevia.xqe.ast.XQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;

/**
 * This node is used to supply the information about rules to be used during the suppression process
 * 
 */
public final class V5SuppressRule extends XQEQueryNode 
{
    /**
     * The edge number represented by this node.
     */
    private static final String EDGE_NUM = "edgeNum";
    
    /**
     * The edge name represented by this node.
     */
    private static final String EDGE_NAME = "edgeName";
    
    /**
     * If the nodes value is nulls
     */
    private static final String NULLS = "nulls";
    
    /**
     * If the nodes value is zero
     */
    private static final String ZERO = "zero";
    /**
     * If the nodes value is overflow
     */
    private static final String OVERFLOW = "overflow";
    
    /**
     * If the nodes value is divide by zero
     */
    private static final String DIV_BY_ZERO = "divByZero";
    
    /**
     * All four flags start out false, so their getters never unbox null. Edge number and edge name
     * have no default.
     */
    public V5SuppressRule() 
    {
		super();
	    setNulls(false);
	    setZero(false);
	    setOverflow(false);
	    setDivByZero(false);
	}

	@Override
	public int getType() {
		return LocalProcessingNodeTypeEnum.V5_SUPPRESS_RULE;
	}
	
	@Override
	public boolean isOfCategory(int category) {
		if (category == LocalProcessingNodeTypeEnum.V5_SUPPRESS_RULE)
			return true;
		return super.isOfCategory(category);
	}

	public void setEdgeNum(int edgeNum) 
	{	
		setPropertyValue(EDGE_NUM, edgeNum);
	}
	
	public void setEdgeName(String edgeName) 
	{
	    setPropertyValue(EDGE_NAME, edgeName);
	}
	
	public void setNulls(boolean isNulls)
	{
	    setPropertyValue(NULLS, isNulls);
	}
	
	public void setZero(boolean isZero)
	{
	    setPropertyValue(ZERO, isZero);
	}
	
	public void setDivByZero(boolean isDivByZero)
	{
	    setPropertyValue(DIV_BY_ZERO, isDivByZero);
	}
	
	public void setOverflow(boolean isOverflow)
	{
	    setPropertyValue(OVERFLOW, isOverflow);
	}
	   
	/**
	 * Throws NullPointerException if setEdgeNum was never called.
	 */
	public int getEdgeNum() 
	{
	    Integer edgeNum = (Integer)getPropertyValue(EDGE_NUM);
		return edgeNum.intValue();
	}
	
	public String getEdgeName()
	{
	    return (String)getPropertyValue(EDGE_NAME);
	}
	
	public boolean getZero()
	{
	    Boolean isZero = (Boolean)getPropertyValue(ZERO);
	    return isZero.booleanValue();
	}
	
	public boolean getNulls()
	{
	    Boolean isNull = (Boolean)getPropertyValue(NULLS);
	    return isNull.booleanValue();
	}
	
	public boolean getDivByZero()
	{
	    Boolean isNull = (Boolean)getPropertyValue(DIV_BY_ZERO);
	    return isNull.booleanValue();
	}
	
	public boolean getOverflow()
	{
	    Boolean isNull = (Boolean)getPropertyValue(OVERFLOW);
	    return isNull.booleanValue();
	}
}
