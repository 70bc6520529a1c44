/*
 * Models an MDX boolean node that tests whether its one member child is a leaf. It writes an XML
 * apply/isLeaf form to a trace and reports no conditions on value expressions.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.trace.XQETrace;

public class MDXIsLeaf extends AbstractMDXBooleanExpression
{
    /**
     * @see com.norbevia.xqe.ast.IXQEQueryNode#getType()
     */
    public int getType() { return OLAPNodeTypeEnum.MDX_IS_LEAF; }

    public boolean isOfCategory(int category)
    {
        if (category == OLAPNodeTypeEnum.MDX_IS_LEAF)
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
            // Unlike ISEMPTY, this operand must be a member rather than a value expression.
            return new int[]{OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER};
        }
        else
        {
            return new int[]{};
        }
    }

    public void dumpFormattedXMLQuery(XQETrace trace)
    {
        //MDXIsLeaf 	::=  <apply>
        //                <isLeaf/>     
        //                  (member)
        //              </apply> 
        trace.beginElement("apply", -1);
        // The isLeaf element is closed at once, so the member is written after it inside apply.
        trace.beginElement("isLeaf", -1);
        trace.endElement();
        getChild(0).dumpFormattedXMLQuery(trace);
        trace.endElement();
    }

    public String getMDXTextName()
    {
        return "ISLEAF";
    }

    public boolean isConditionsOnValueExpressions()
    {
        throwOnInvalidChildCategories(); // ensure categories are correct
        // Child categories are still checked, so an invalid child throws before false is returned.
        return false;
    }
}
