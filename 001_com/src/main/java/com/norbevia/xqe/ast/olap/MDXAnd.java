package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The MDX "and" operator.
 * 
 * Deals with simple condition expression combinations using the "and" operator
 */
public class MDXAnd extends AbstractMDXBooleanExpression 
{

	/**
	 * Get the {@link #AND} type identifier.
	 * 
	 * @return The {@link #AND} type.
	 */
	public int getType() 
	{
		return OLAPNodeTypeEnum.MDX_AND;
	}

	/**
	 * Is the node an instance of the given type?
	 * 
	 * @param type
	 *            The candidate type value.
	 * @return If the candidate type is {@link #AND}, <code>true</code>. If not,
	 *         delegate to the super class.
	 */
	public boolean isOfCategory(int type) 
	{
		if (type == OLAPNodeTypeEnum.MDX_AND) 
		{
			return true;
		}
		return super.isOfCategory(type);
	}

	/**
	 * Write the query text of the subtree.
	 * 
	 * @param buffer
	 *            The buffer to write on.
	 */
	public void writeFormattedText(StringBuilder buffer) 
	{
		// Parentheses are added when the parent or a child is of type 1111, so mixing it with AND
		// keeps its grouping in the text output.
		boolean groupAndExpression = getParent().getType() == OLAPNodeTypeEnum.MDX_OR;
		if (groupAndExpression) 
		{
			buffer.append('(');
		}
		boolean groupFirstChild = getChild(0).getType() == OLAPNodeTypeEnum.MDX_OR;
		if (groupFirstChild) 
		{
			buffer.append('(');
		}
		getChild(0).writeFormattedText(buffer);
		if (groupFirstChild) 
		{
			buffer.append(')');
		}
		buffer.append(' ');
		buffer.append("AND");
		buffer.append(' ');
		boolean groupSecondChild = getChild(1).getType() == OLAPNodeTypeEnum.MDX_OR;
		if (groupSecondChild) 
		{
			buffer.append('(');
		}
		getChild(1).writeFormattedText(buffer);
		if (groupSecondChild) 
		{
			buffer.append(')');
		}
		if (groupAndExpression) 
		{
			buffer.append(')');
		}
	}

    /**
     * Output the formatted XML version of the query.
     * 
     * @param trace The trace to output to.
     */
    public void dumpFormattedXMLQuery(XQETrace trace)
    {
        trace.beginElement("apply", -1);
        trace.beginElement("and", -1);
        trace.endElement();
		int numberChildren = getNumberChildren();
		for (int i = 0; i < numberChildren; i++) 
		{
			getChild(i).dumpFormattedXMLQuery(trace);
		}
        trace.endElement();
    }

	/**
	 * MDXAnd satisfies the required categories we demand from it by currently
	 * only ensuring that both the children are of type Boolean Expression.
	 * 
	 * @param index
	 *            The index of the requested child.
	 * @return Both children must be of the category
	 *         {@link #BOOLEAN_EXPRESSION}.
	 */
	public int[] getRequiredCategoriesForChildAtIndex(int index) 
	{
		if ((index == 0) || (index == 1)) 
		{
			// Both operands must be boolean expressions (1071); later casts to
			// AbstractMDXBooleanExpression rely on this.
			return new int[] { OLAPNodeTypeEnum.ABSTRACT_MDX_BOOLEAN_EXPRESSION };

		} 
		else 
		{
			return new int[0];
		}
	}

	/**
	 * MDXAnd needs to have at least two children
	 */
	public int getMinimumNumberChildren() 
	{
		return 2;
	}

    /**
     * Is all the conditions beneath this boolean expression that concern a
     * value expression - in the form value expression IS BETWEEN/NOT BETWEEN a and b
     *  
     * @return true if all the conditions beneath this boolean expression that
     * concern a value expression are of the form value expression IS BETWEEN/NOT BETWEEN a and b
     */
    public boolean isConditionsOnValueExpressions() 
    {
        throwOnInvalidChildCategories();

        return (((AbstractMDXBooleanExpression) getChild(0)).isConditionsOnValueExpressions())
            && (((AbstractMDXBooleanExpression) getChild(1)).isConditionsOnValueExpressions());
    }
    
    /**
     * Return value expressions with conditions only on their membership in a 
     * range that are context dependent
     *
     */
    public List<AbstractMDXValueExpression> getContextDependentValueExpressionConditionOperands()
    {
        throwOnInvalidChildCategories();
        
        // The left child's list is appended to in place, so the result shares that list object.
        List<AbstractMDXValueExpression> result = ((AbstractMDXBooleanExpression) getChild(0)).getContextDependentValueExpressionConditionOperands();
        result.addAll(
            ((AbstractMDXBooleanExpression) getChild(1)).getContextDependentValueExpressionConditionOperands());
        return result;
    }
    
    /**
     * Is the given operand to this MDXAnd operator redundant?
     * In other words, is there another predicate operand repeated BEFORE
     * the given operand in the list of ANDed predicates?
     * 
     * @param operand operand that must be an immediate child
     * @return true if operand is redundant
     */
    public boolean isOperandRedundant(IXQEQueryNode operand)
    {
    	// The operand must be a direct child; otherwise this throws.
    	if(getPositionOfChild(operand)==-1)
    	{
    	    throw new XQERuntimeException();
    	}    	
    	AbstractMDXBooleanExpression[] conds = 
    	    getAssociativeOperands(/*includeANDOperands*/true);
    	int operandPos = -1;
    	for(int i=0; i<conds.length; i++)
    	{
    	    if(conds[i] == operand)
    	    {
    	        operandPos = i;
    	        break;
    	    }
    	}
    	if(operandPos==-1)
    	{
    	    throw new XQERuntimeException();
    	}
    	/*
    	 * check if there is a repetition of this condition in the
    	 * ANDed predicate list BEFORE this condition
    	 */    	
    	for(int i=0; i<operandPos; i++)
		{
    		// Entries that contain the operand, or are contained in it, are skipped so that a node
    		// is not matched against its own enclosing or nested AND.
    		if(!operand.isAncestor(conds[i]) && !conds[i].isAncestor(operand))
    		{
    		    if(conds[i].isLogicallyEquivalent(
    		            (AbstractMDXBooleanExpression) operand))
    		    {
    		        return true;
    		    }
    		}			
		}
    	return false;    	
    }
    
    /**
     * Is the given operand to this MDXAnd operator repeated?
     * In other words, is there another predicate operand repeated AFTER
     * the given operand in the list of ANDed predicates?
     * 
     * @param operand operand that must be an immediate child
     * @return true if operand is repeated
     */
    public boolean isOperandRepeated(IXQEQueryNode operand)
    {
    	// Same precondition as isOperandRedundant: the operand must be an immediate child.
    	if(getPositionOfChild(operand)==-1)
    	{
    	    throw new XQERuntimeException();
    	}    	
    	AbstractMDXBooleanExpression[] conds = 
    	    getAssociativeOperands(/*includeANDOperands*/true);
    	int operandPos = -1;
    	for(int i=0; i<conds.length; i++)
    	{
    	    if(conds[i] == operand)
    	    {
    	        operandPos = i;
    	        break;
    	    }
    	}
    	if(operandPos==-1)
    	{
    	    throw new XQERuntimeException();
    	}
    	/*
    	 * check if there is a repetition of this condition in the
    	 * ANDed predicate list AFTER this condition
    	 */    	
    	for(int i=operandPos+1; i<conds.length; i++)
		{
    		if(!operand.isAncestor(conds[i]) && !conds[i].isAncestor(operand))
    		{
    		    if(conds[i].isLogicallyEquivalent(
    		            (AbstractMDXBooleanExpression) operand))
    		    {
    		        return true;
    		    }
    		}			
		}
    	return false;
    }

	/**
     * Returns the operands of the outermost chain of ANDs this node belongs to. For
     * example, (a AND b) AND c returns (a, b, c), plus the AND nodes themselves if
     * includeANDOperands is true.
     * 
     * @return the operands of the AND chain
     */
    public AbstractMDXBooleanExpression[] getAssociativeOperands(
        boolean includeANDOperands)
    {
        MDXAnd outermostMDXAndNode = this;
        IXQEQueryNode parent = getParent();
        // Keep walking up until the top And node of this specific And expression subtree
        while (parent != null && parent.getType() == OLAPNodeTypeEnum.MDX_AND)
        {
        	outermostMDXAndNode = (MDXAnd)parent;
        	parent = parent.getParent();
        }
        
        // convert list to array in the statement condition expression subtree.
        List<AbstractMDXBooleanExpression> operands = 
        		outermostMDXAndNode.
        			getAssociativeOperandsInSubtree(includeANDOperands);
        return operands.toArray(new AbstractMDXBooleanExpression[operands.size()]);
    }

	/**
	 * Collects the operands of the chain of ANDs rooted at this node, in order, descending
	 * only into children that are themselves AND nodes. If includeANDOperands is true, each
	 * AND node is included between its left and right operands.
	 */
	public List<AbstractMDXBooleanExpression> getAssociativeOperandsInSubtree(boolean includeANDOperands)
	{
		List<AbstractMDXBooleanExpression> result = new ArrayList<AbstractMDXBooleanExpression>();
		
		throwOnInvalidChildCategories();

		// process every child of this And node and concat with the children's results		
		if (getChild(0).getType() == OLAPNodeTypeEnum.MDX_AND)
		{
			result.addAll(((MDXAnd) getChild(0)).getAssociativeOperandsInSubtree(includeANDOperands));
		}
		else
		{
			result.add((AbstractMDXBooleanExpression) getChild(0));	
		}

		// Placing this node between its left and right operands gives an in-order sequence of the
		// chain.
		if( includeANDOperands )
		{
			result.add( this ) ;
		}

		if (getChild(1).getType() == OLAPNodeTypeEnum.MDX_AND)
		{
			result.addAll(((MDXAnd) getChild(1)).getAssociativeOperandsInSubtree(includeANDOperands));
		}
		else
		{
			result.add((AbstractMDXBooleanExpression) getChild(1));
		}
		
		return result;
	}
	
	/**
     * This method overrides the default isLogicallyEquivalent which returns simple equivalence for two nodes
     * 
     * This methods returns true if:
     * a) The two nodes are the same expression
     * b) The two nodes are ANDs and all the required children are logically equivalent in an AND fashion - Logical AND has commutative property and is flexible for 
     * 		predicate exps like T1.A = 10 and T1.B = 20 to be deemed equivalent to T1.B = 20 and T1.A = 10
     * 
     * @return true if the nodes are logically equivalent or the same.
     */
    public boolean isLogicallyEquivalent(AbstractMDXBooleanExpression node2)
    {
    	// Only another AND can be equivalent; operand checks then decide order-independent
    	// equality.
    	if( node2.getType()!= OLAPNodeTypeEnum.MDX_AND)
    		return false;
    	
    	// first check for the same expression
    	if (isSameExpression(node2, false)) 
        {
            return true;
        }
    	
    	// check that every condition in the first set has an equivalent condition in the second set,
    	// and every condition in the second set has an equivalent condition in the first set

    	List<AbstractMDXBooleanExpression> andedOperands1 = 
    			getAssociativeOperandsInSubtree(false);
    	
    	List<AbstractMDXBooleanExpression> andedOperands2 = 
    			((MDXAnd)node2).getAssociativeOperandsInSubtree(false);
    	
    	Iterator<AbstractMDXBooleanExpression> it1 = andedOperands1.iterator();
    	while( it1.hasNext() )
    	{
    		AbstractMDXBooleanExpression boolExpr1 = it1.next();
    		Iterator<AbstractMDXBooleanExpression> it2 = andedOperands2.iterator();
    		boolean foundEquivalentSubExpr = false;
    		while( it2.hasNext() )
    		{
    			AbstractMDXBooleanExpression boolExpr2 = it2.next();
    			if( boolExpr1.isLogicallyEquivalent(boolExpr2) )
    			{
    				foundEquivalentSubExpr = true;
    				break;
    			}
    		}
    		if( !foundEquivalentSubExpr )
    		{
    			return false;
    		}
    	}
    	
    	// repeat the above steps for the second condition set
    	Iterator<AbstractMDXBooleanExpression> it2 = andedOperands2.iterator();
    	while( it2.hasNext() )
    	{
    		AbstractMDXBooleanExpression boolExpr2 = it2.next();
    		it1 = andedOperands1.iterator();
    		boolean foundEquivalentSubExpr = false;
    		while( it1.hasNext() )
    		{
    			AbstractMDXBooleanExpression boolExpr1 = it1.next();
    			if( boolExpr2.isLogicallyEquivalent(boolExpr1) )
    			{
    				foundEquivalentSubExpr = true;
    				break;
    			}
    		}
    		if( !foundEquivalentSubExpr )
    		{
    			return false;
    		}
    	}
    	
    	return true;
    }

}
