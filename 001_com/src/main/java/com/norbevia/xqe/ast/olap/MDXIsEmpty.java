/*
 * Models an MDX boolean node that tests whether its one value-expression child is empty. It checks
 * its child categories, writes an XML apply/isEmpty form to a trace, and reports that child as a
 * condition operand only when the child is context dependent.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.List;

public class MDXIsEmpty extends AbstractMDXBooleanExpression
{
    /**
     * @see com.norbevia.xqe.ast.IXQEQueryNode#getType()
     */
    public int getType() { return OLAPNodeTypeEnum.MDX_IS_EMPTY; }

    public boolean isOfCategory(int category)
    {
        // The node matches its own type first and then defers to the superclass, so it also counts
        // as every category the base boolean expression accepts.
        if (category == OLAPNodeTypeEnum.MDX_IS_EMPTY)
        {
            return true;
        }
        return super.isOfCategory(category);
    }

    public int getMinimumNumberChildren()
    {
        return 1;
    }

    public int[] getRequiredCategoriesForChildAtIndex(int index)
    {
        if (index == 0)
        {
            // Only index 0 has a required category; any other index returns an empty array.
            return new int[]{OLAPNodeTypeEnum.ABSTRACT_MDX_VALUE_EXPRESSION};
        }
        else
        {
            return new int[]{};
        }
    }

    public void dumpFormattedXMLQuery(XQETrace trace)
    {
        //MDXIsEmpty 	::=  <apply>
        //                <isEmpty/>     
        //                  (value expression)
        //              </apply>        
        trace.beginElement("apply", -1);
        // The isEmpty element is closed at once, so the operand is written as its sibling inside
        // apply.
        trace.beginElement("isEmpty", -1);
        trace.endElement();
        getChild(0).dumpFormattedXMLQuery(trace);
        trace.endElement();
    }

    public String getMDXTextName()
    {
        return "ISEMPTY";
    }

    public boolean isConditionsOnValueExpressions()
    {
        // An invalid child throws here instead of the method returning true.
        throwOnInvalidChildCategories(); // ensure categories are correct
        return true;
    }

    public List<AbstractMDXValueExpression> getContextDependentValueExpressionConditionOperands()
    {
        throwOnInvalidChildCategories();
        List<AbstractMDXValueExpression> exprs = new ArrayList<AbstractMDXValueExpression>();
        // isEmpty operator only takes a single value expression operand
        // and no other operands.
        if(((AbstractMDXNode)getChild(0)).isContextDependent(false))
        {
            // The list is built fresh on each call and stays empty, not null, when the child is
            // not context dependent.
            exprs.add((AbstractMDXValueExpression)getChild(0));
        }
        return exprs;
    }
}
