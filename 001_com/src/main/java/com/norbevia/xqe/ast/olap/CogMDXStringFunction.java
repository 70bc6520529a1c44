package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

/**
 * String function node for UPPER and LOWER; it mirrors CogMDXScalarFunction but only takes a
 * single child.
 */
public class CogMDXStringFunction extends AbstractMDXStringValueExpression
{

    
	/***********************************
	 *										*
	 *		CONSTANT AND VARIABLES 			*
	 *										*
	 ***********************************/
	
	// property names
	protected static final String PROPERTY_FUNCTION_TYPE = "functionType";
	protected static final String PROPERTY_FUNCTION_NAME = "functionName";
	protected static final String PROPERTY_FUNCTION_MDX = "functionMDX";
	
	// function type values 
	
	public static final int UPPER = 1;
	public static final int LOWER = 2;

	/***********************************
	 *										*
	 *						 				*
	 *		CORE	 						*
	 *										* 
	 ***********************************/
	
	@Override
	public int getType() 
	{
		return OLAPNodeTypeEnum.COGMDX_STRING_FUNCTION;
	}
	
    @Override
    public boolean isOfCategory(int category) 
    {
    	if (category == OLAPNodeTypeEnum.COGMDX_STRING_FUNCTION)
    		return true;
    	else 
    		return super.isOfCategory(category);
    }

	/***********************************
	 *										*
	 *										*
	 *		PUBLIC API						*
	 *										*
	 *										*
	 ***********************************/
	
	
	
	/*************************************
	 * 										*
	 *				METADATA				*
	 * 										*
	 *************************************/
    
    
    /**
	 * Returns the operator type
	 * @return operator type
	 */
	public int getOperatorType() 
	{
		return ((Integer) getPropertyValue( PROPERTY_FUNCTION_TYPE )).intValue();
	}
	
	
	/**
	 * Sets the operator type
	 * @param operatorType int
	 */
	public void setOperatorType(int operatorType) 
	{	
		// A type other than UPPER or LOWER is stored without setting an MDX name.
		setPropertyValue( PROPERTY_FUNCTION_TYPE, XQEIntegerPool.getInteger(operatorType) );
		
		// set operator MDX
		switch ( operatorType )
		{
			case UPPER: 		setOperatorMDX("UPPER"); break;
			case LOWER: 		setOperatorMDX("LOWER"); break;
		}
	}
	
	public void setOperatorMDX(String operatorMDX) 
    {	
		setPropertyValue( PROPERTY_FUNCTION_MDX, operatorMDX );
	}
    
    private String getMDXString() 
    {	
		return (String)getPropertyValue(PROPERTY_FUNCTION_MDX);
	}
    
	/***********************************
	 *										*
	 *		POSITION IN TREE				*
	 *										*
	 ***********************************/

    /**
     * @see com.norbevia.xqe.ast.IXQEQueryNode#getMDXTextName()
     */
    @Override
    public String getMDXTextName() 
    {
		return getMDXString();

    }
	
	/**
	 * Return an array of required categories that a child of the specified index has to be.
     * @see com.norbevia.xqe.ast.IXQEQueryNode#getRequiredCategoriesForChildAtIndex(int)
     */
    @Override
    public int[] getRequiredCategoriesForChildAtIndex(int idx)
    {
    	int[] children = null;
    	
    	int functionType = getOperatorType();
    	
    	switch(functionType) {
    	    case UPPER:
    	    case LOWER:
    	        if ( idx == 0 ) {
    	        	// Index 0 must be of category 1061; every other index is unconstrained.
    	        	children = new int[] {OLAPNodeTypeEnum.ABSTRACT_MDX_VALUE_EXPRESSION};
    	        } 
    	        break;
    	    default:
    	    	break;
    	}
    	
    	if (children != null) {
    		return children;
    	}
    	else {
    		return new int[0];
    	}
    }

	 /** 
	 * return the minimum number of children
	 * @see com.norbevia.xqe.ast.IXQEQueryNode#getMinimumNumberChildren()
	 */
	@Override
	public int getMinimumNumberChildren()
	{
		switch(getOperatorType()) {
			case UPPER:
			case LOWER:
				return 1;
			default:
				// An unknown operator type can never satisfy the minimum child count.
				return Integer.MAX_VALUE;
			
	}
	}

	/***********************************
	 *								 *
	 *			FUNCTIONALITY		 *
	 *										*
	 ***********************************/ 
	
	/**
	 * Return the function as a query string token
	 * @return String
	 */
	private String getOperatorTypeString() 
	{
		// Null for an unknown type, and that null is then passed to the trace as the element name.
		String operatorType = null;
		
		switch ( getOperatorType() )
		{
			case UPPER		: operatorType = "toUpper"; break;
			case LOWER		: operatorType = "toLower"; break;
		}
		return operatorType;
	}
	
		
	/** 
	 * Produce a query string for this operator expression
	 * @see com.norbevia.xqe.ast.IXQEQueryNode#dumpFormattedXMLQuery(XQETrace)
	 */
	@Override
	public void dumpFormattedXMLQuery( XQETrace trace )
	{
		// (apply, "operatorType", MDXExpression
        
        trace.beginElement("apply", -1);
        trace.beginElement(getOperatorTypeString(), -1);
        trace.endElement();
        
        int endKids = getNumberChildren();
        for ( int i = 0; i < endKids; ++i ) 
        {
            getChild(i).dumpFormattedXMLQuery(trace);
        }
        trace.endElement(); // </apply>
	}
	
	/** 
	 * Produce a stringyfied version of itself for debugging purposes 
	 * @see com.norbevia.xqe.ast.IXQEQueryNode#writeFormattedText(java.lang.StringBuilder)
	 */
	@Override
	public void writeFormattedText(StringBuilder buf) 
	{
		// <MDX Function name> ( children .... )
		
		buf.append(getMDXTextName());
		buf.append("(");
		
		// Throws when the node has no children.
		getChild(0).writeFormattedText(buf);
		int endKids = getNumberChildren();
		for ( int i = 1; i < endKids; ++i ) 
		{
			buf.append(", ");
			getChild(i).writeFormattedText(buf);
		}
		// Unlike the scalar function, no outer parentheses are added, for example "UPPER(x)".
		buf.append(")");
	}

	
}
