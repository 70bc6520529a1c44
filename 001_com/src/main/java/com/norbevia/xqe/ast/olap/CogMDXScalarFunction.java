/*
 * Models a numeric scalar function call in an MDX expression tree. The function is chosen by an
 * integer operator type stored as a node property. setOperatorType stores that type and also
 * derives the MDX function name, which getMDXTextName and writeFormattedText read back.
 * getOperatorTypeString maps the same type to a separate lowercase token for the XML query dump.
 * The number and kind of children allowed depend on the stored type. distributeCogMDXAggregate
 * pushes an aggregate into the first one or two operands and copies this node only when an operand
 * actually changed.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.List;

public class CogMDXScalarFunction extends AbstractMDXNumericValueExpression
{

    
	/***********************************
	 *										*
	 *		CONSTANT AND VARIABLES 			*
	 *										*
	 ***********************************/
	
	// property names
	protected static final String PROPERTY_FUNCTION_TYPE = "functionType";
	protected static final String PROPERTY_FUNCTION_NAME = "functionName";
	/**
	 * Holds the MDX keyword for the function, written by setOperatorType for listed types or
	 * directly by setOperatorMDX.
	 */
	protected static final String PROPERTY_FUNCTION_MDX = "functionMDX";
	
	// function type values 
	
	public static final int ABS = 1;
	/**
	 * These values are what the functionType property holds; any other int leaves the MDX name
	 * unchanged and makes getOperatorTypeString return null.
	 */
	public static final int ROUND = 2;
	public static final int ROUNDDOWN = 3;
	public static final int SQRT = 4;
	public static final int POWER = 5;
	public static final int ROUNDUP = 6;
	public static final int EXP = 7;
	public static final int LN = 8;
	public static final int ARCTAN = 9;
	public static final int ARCCOS = 10;
	public static final int ARCSIN = 11;
	public static final int TANHYP = 12;
	public static final int COSHYP = 13;
	public static final int SINHYP = 14;
	public static final int TAN = 15;
	public static final int COS = 16;
	public static final int SIN = 17;
	public static final int LOG10 = 18;
	public static final int FLOOR = 19;
	public static final int CEILING = 20;

	/***********************************
	 *										*
	 *						 				*
	 *		CORE	 						*
	 *										* 
	 ***********************************/
	
	@Override
	public int getType() 
	{
		return OLAPNodeTypeEnum.COGMDX_SCALAR_FUNCTION;
	}
	
	@Override
	public boolean isSameExpression( IXQEQueryNode other, boolean compareCalcDefiniton )
	{
		// The cast is reached only when getType already matched, because || short-circuits, so
		// other is known to be this class.
		if ( this.getType() != other.getType() || this.getOperatorType() != ((CogMDXScalarFunction)other).getOperatorType())
		{
			return false;
		}
		return super.isSameExpression( other, compareCalcDefiniton );
	}
	
    @Override
    public boolean isOfCategory(int category) 
    {
    	if (category == OLAPNodeTypeEnum.COGMDX_SCALAR_FUNCTION)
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
		// Unboxes the Integer that setOperatorType stored under the functionType property.
		return ((Integer) getPropertyValue( PROPERTY_FUNCTION_TYPE )).intValue();
	}
	
	
	/**
	 * Sets the operator type
	 * @param operatorType int
	 */
	public void setOperatorType(int operatorType) 
	{	
		// The type is stored before the switch, so an unlisted value is still recorded even though
		// no MDX name is set for it.
		setPropertyValue( PROPERTY_FUNCTION_TYPE, XQEIntegerPool.getInteger(operatorType) );
		
		// set operator MDX
		switch ( operatorType )
		{
			case ABS: 			setOperatorMDX("ABS"); break;
			case ROUND: 		setOperatorMDX("ROUND"); break;
			case ROUNDDOWN: 	setOperatorMDX("ROUNDDOWN"); break;
			case SQRT: 			setOperatorMDX("SQRT"); break;
			case POWER: 		setOperatorMDX("POWER"); break;
			case ROUNDUP: 		setOperatorMDX("ROUNDUP"); break;
			case EXP: 			setOperatorMDX("EXP"); break;
			case LN: 			setOperatorMDX("LN"); break;
			case ARCTAN: 		setOperatorMDX("ARCTAN"); break;
			case ARCCOS: 		setOperatorMDX("ARCCOS"); break;
			case ARCSIN: 		setOperatorMDX("ARCSIN"); break;
			case TANHYP: 		setOperatorMDX("TANHYP"); break;
			case COSHYP: 		setOperatorMDX("COSHYP"); break;
			case SINHYP: 		setOperatorMDX("SINHYP"); break;
			case TAN: 			setOperatorMDX("TAN"); break;
			case COS: 			setOperatorMDX("COS"); break;
			case SIN: 			setOperatorMDX("SIN"); break;
			case LOG10: 		setOperatorMDX("LOG10"); break;
			case FLOOR: 		setOperatorMDX("FLOOR"); break;
			// CEILING is written to MDX as CEIL, while getOperatorTypeString uses ceiling; the two
			// mappings differ and must be edited separately.
			case CEILING: 		setOperatorMDX("CEIL"); break;
		}
	}
	
	/**
	 * Overrides the derived MDX name; a later setOperatorType call with a listed type overwrites
	 * it again.
	 */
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
    	
    	// Single-argument functions accept a numeric child only at index 0. ROUND, ROUNDDOWN,
    	// ROUNDUP and POWER accept one at index 0 and index 1. For example, SQRT at idx 1 falls
    	// through with children still null.
    	switch(functionType) {
    	    case ABS:
    	    case SQRT:
    	    case EXP:
    	    case LN:
    	    case ARCTAN:
    	    case ARCCOS:
    	    case ARCSIN:
    	    case TANHYP:
    	    case COSHYP:
    	    case SINHYP:
    	    case TAN:
    	    case COS:
    	    case SIN:
    	    case LOG10:
    	    case FLOOR:
    	    case CEILING:
    	        if ( idx == 0 ) {
    	        	children = new int[] {OLAPNodeTypeEnum.ABSTRACT_MDX_NUMERIC_VALUE_EXPRESSION};
    	        } 
    	        break;
    	    case ROUND:
    	    case ROUNDDOWN:
    	    case ROUNDUP:
    	    case POWER:
    	        if (idx == 0 || idx == 1){
    	        	children = new int[] {OLAPNodeTypeEnum.ABSTRACT_MDX_NUMERIC_VALUE_EXPRESSION};
    	        } 
    	        break;
    	    default:
    	    	break;
    	}
    	
    	if (children != null) {
    		return children;
    	}
    	else {
    		// Out-of-range indexes and unknown types get an empty array rather than null.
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
		// ROUNDDOWN and ROUNDUP need only one child even though a second numeric child is allowed,
		// so their second operand is optional; ROUND and POWER need two.
		switch(getOperatorType()) {
			case ABS:
			case SQRT:
			case EXP:
			case LN:
			case ARCTAN:
			case ARCCOS:
			case ARCSIN:
			case TANHYP:
			case COSHYP:
			case SINHYP:
			case TAN:
			case COS:
			case SIN:
			case LOG10:
			case FLOOR:
			case CEILING:
			case ROUNDDOWN:
			case ROUNDUP:
				return 1;
			case ROUND:
			case POWER:
				return 2;
			default:
				// An unknown type demands Integer.MAX_VALUE children, so no real child count can
				// satisfy it.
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
	public String getOperatorTypeString() 
	{
		String operatorType = null;
		
		switch ( getOperatorType() )
		{
			case ABS		: operatorType = "abs"; break;
			case ROUND		: operatorType = "round"; break;
			case ROUNDDOWN	: operatorType = "roundDown"; break;
			case SQRT		: operatorType = "sqrt"; break;
			case POWER		: operatorType = "power"; break;
			case ROUNDUP	: operatorType = "roundUp"; break;
			case EXP		: operatorType = "exp"; break;
			case LN			: operatorType = "ln"; break;
			case ARCTAN		: operatorType = "arctan"; break;
			case ARCCOS		: operatorType = "arccos"; break;
			case ARCSIN		: operatorType = "arcsin"; break;
			case TANHYP		: operatorType = "tanhyp"; break;
			case COSHYP		: operatorType = "coshyp"; break;
			case SINHYP		: operatorType = "sinhyp"; break;
			case TAN		: operatorType = "tan"; break;
			case COS		: operatorType = "cos"; break;
			case SIN		: operatorType = "sin"; break;
			case LOG10		: operatorType = "log10"; break;
			case FLOOR		: operatorType = "floor"; break;
			case CEILING		: operatorType = "ceiling"; break;
		}
		// Null for any type not listed in the switch.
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
        // The function token is emitted as its own empty element, and the operands follow as
        // siblings inside apply; POWER(x, 2) becomes apply containing power, x, then 2.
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
		// (<MDX Function name> ( children .... )
		
		buf.append("(");
		// Example: ROUND with children a and b writes (ROUND(a, b)). At least one child is
		// expected, since child 0 is written unconditionally.
		buf.append(getMDXTextName());
		buf.append("(");
		
		getChild(0).writeFormattedText(buf);
		int endKids = getNumberChildren();
		for ( int i = 1; i < endKids; ++i ) 
		{
			buf.append(", ");
			getChild(i).writeFormattedText(buf);
		}
		buf.append(")");

		buf.append(")");
	}

	/***********************************************************************
	 * Distribute the aggregate over this node if needed, and return a new 
	 * operator that now aggregate the children operands. Children that are 
	 * leaf do not need to be re-evaluated
	 *	
	 * @see AbstractMDXNumericValueExpression#distributeCogMDXAggregate(CogMDXAggregate, int, List, IXQENodeFactory)
	 */
    @Override
    public AbstractMDXNumericValueExpression distributeCogMDXAggregate(
            CogMDXAggregate aggregate, 
    		int aggrSolveOrder, 
    		List<AbstractMDXMember> aggrContextMembers,
    		IXQENodeFactory nodeFactory )
    {
		AbstractMDXNumericValueExpression newAgg = null;
		
		// The first operand is replaced by its own distributed form unless it is an MDX_NULL node,
		// which is kept as is.
		IXQEQueryNode newAggChild1 = getChild(0);
		if ( getChild(0).getType() != OLAPNodeTypeEnum.MDX_NULL )
		{
			newAggChild1 = ((AbstractMDXNumericValueExpression) getChild(0)).distributeCogMDXAggregate(
					aggregate, 
					aggrSolveOrder, 
					aggrContextMembers, nodeFactory );
		}
		
		IXQEQueryNode newAggChild2 = null;
		
		// Only ROUND and POWER report two as their minimum, so only they get their second operand
		// distributed. An optional second operand on ROUNDDOWN or ROUNDUP is carried over
		// unchanged by the deep copy below.
		if (getMinimumNumberChildren() == 2) {	
			newAggChild2 = getChild(1);
			if ( getChild(1).getType() != OLAPNodeTypeEnum.MDX_NULL )
			{
				newAggChild2 = ((AbstractMDXNumericValueExpression) getChild(1)).distributeCogMDXAggregate(
						aggregate, 
						aggrSolveOrder, 
						aggrContextMembers, nodeFactory );
			}
		}
		
		// Reference identity is checked, so an unchanged operand set returns this very node and
		// callers can detect "nothing changed" the same way.
		if ( newAggChild1 == getChild(0) && ( newAggChild2 == null || newAggChild2 == getChild(1) ) )
		{
			newAgg = this;
		}
		else 
		{
			// The copy brings all the old operands along, and exchangeChildNode then swaps in the
			// new ones. A replacement that already has a parent, such as an operand returned
			// unchanged, is deep-copied first so one node object is never attached under two
			// parents.
			newAgg = (AbstractMDXNumericValueExpression)nodeFactory.deepCopyNode( this );
			if ( newAggChild1.getParent() != null )
			{
				newAggChild1 = nodeFactory.deepCopyNode( newAggChild1 );
			}
			newAgg.exchangeChildNode( newAgg.getChild(0), newAggChild1 );
			if (getMinimumNumberChildren() == 2) {
        		// Not null here, because the matching branch above always assigned it from child 1
        		// when the minimum is two.
        		if ( newAggChild2.getParent() != null )
        		{
        			newAggChild2 = nodeFactory.deepCopyNode( newAggChild2 );
        		}
			    newAgg.exchangeChildNode( newAgg.getChild(1), newAggChild2 );
			}
		}
		
		return newAgg;
	}

}
