/*
 * Represents a logical NOT over one boolean expression in an MDX query tree. It writes text as NOT
 * (child) and XML as an apply element holding a not element and the children. Condition queries
 * are answered by the single child. Logical equivalence holds only against another NOT whose child
 * is equivalent.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Iterator;
import java.util.List;

public class MDXNot extends AbstractMDXBooleanExpression 
{
	/**
	 * @see com.norbevia.xqe.ast.IXQEQueryNode#getType()
	 */
	public int getType() 
	{
		return OLAPNodeTypeEnum.MDX_NOT;
	}

	/**
	 * @see com.norbevia.xqe.ast.IXQEQueryNode#isOfCategory(int)
	 */
	public boolean isOfCategory(int category) 
	{
		if(category == OLAPNodeTypeEnum.MDX_NOT)
		{
			return true;
		}
		return super.isOfCategory(category);
	}

	/**
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXBooleanExpression#writeFormattedText(StringBuilder)
	 */
	public void writeFormattedText(StringBuilder buffer) 
	{
		// For a child that writes [A] > 5, the output is NOT ([A] > 5), with the child always
		// wrapped in parentheses.
		buffer.append("NOT");
		buffer.append(" ");
		buffer.append("(");
		getChild(0).writeFormattedText(buffer);
		buffer.append(")");
	}

	/**
	 * @see com.norbevia.xqe.ast.IXQEQueryNode#dumpFormattedXMLQuery(XQETrace)
	 */
	public void dumpFormattedXMLQuery(XQETrace trace) 
	{
		// write the start apply node
		trace.beginElement("apply", -1);

		// Write not node
		// <not>
		trace.beginElement("not", -1);
		trace.endElement();

		// Dump children
		Iterator<IXQEQueryNode> iterator = this.getChildrenIterator();
		// All children are dumped, not only the first. With the minimum of one child, a
		// well-formed NOT dumps exactly its operand.
		while (iterator.hasNext()) {
			IXQEQueryNode node = iterator.next();
			node.dumpFormattedXMLQuery(trace);
		}

		// write the end apply node
		trace.endElement();
	}

	/**
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXBooleanExpression#getRequiredCategoriesForChildAtIndex(int)
	 */
	public int[] getRequiredCategoriesForChildAtIndex(int index) 
	{
		int[] requiredCategories;
		// Only child 0 is constrained to the boolean expression category. Other indexes get an
		// empty array, so no category is required for them.
		if(index == 0)
		{
			requiredCategories = new int[] { OLAPNodeTypeEnum.ABSTRACT_MDX_BOOLEAN_EXPRESSION };
		}
		else
		{
			requiredCategories = new int[0];
		}
		return requiredCategories;
	}
	    
	/**
	 * @see com.norbevia.xqe.ast.IXQEQueryNode#getMinimumNumberChildren()
	 * @return 1
	 */
	public int getMinimumNumberChildren() 
	{
        return 1;
	}

	/**
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXBooleanExpression#isConditionsOnValueExpressions()
	 * 
	 */
	public boolean isConditionsOnValueExpressions() 
	{
		// Children are validated first so that the cast of child 0 to a boolean expression below
		// holds.
		throwOnInvalidChildCategories();

        return ((AbstractMDXBooleanExpression)getChild(0)).isConditionsOnValueExpressions();
	}
	
	public List<AbstractMDXValueExpression> getContextDependentValueExpressionConditionOperands()
	{
		throwOnInvalidChildCategories();
		
		// A NOT contributes no operands of its own; the list is whatever its child reports.
		return ((AbstractMDXBooleanExpression)getChild(0)).getContextDependentValueExpressionConditionOperands();
	}
	
   
  	/**
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXBooleanExpression#isLogicallyEquivalent(AbstractMDXBooleanExpression)
	 */
	public boolean isLogicallyEquivalent(AbstractMDXBooleanExpression boolExpr) 
	{
		// A NOT is never equivalent to a non-NOT expression here, even one that would be equal
		// after double negation.
		if(boolExpr.getType() != OLAPNodeTypeEnum.MDX_NOT)
		{
			return false;
		}

		else
		{
            // A syntactic match answers at once, before validation, with calculated-member
            // definitions not compared.
            if(isSameExpression(boolExpr, false))
            {
                //They are the same expression.
                return true;
            }

            throwOnInvalidChildCategories();
            
            // The other node's children are validated too, because its child 0 is cast on the next
            // line.
            boolExpr.throwOnInvalidChildCategories();

        	//Check if the children are semantically equivalent.
        	return ((AbstractMDXBooleanExpression)this.getChild(0)).isLogicallyEquivalent((AbstractMDXBooleanExpression)boolExpr.getChild(0));

		}
	}

}
