/*
 * Models tuple.ITEM(index): child 0 must be a tuple and child 1 a numeric value expression.
 * Hierarchy and level info can only be found when the index is an Integer numeric constant; any
 * other index throws MDX_UnableToEvaluateMDXItemForProjHiers. isCalculatedMember returns true
 * unless the tuple or the constant index proves the selected member is not calculated. The two
 * projection checks pass straight to the tuple and ignore the index.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/***************
 * MDXTupleItem
 * <p>
 *  Extracts the member at a given index from a tuple expression,
 *  written as tuple.ITEM(index)
 * </p>
 *
 */
public final class MDXTupleItem 
    extends AbstractMDXMember
{

    
    public int getType() 
    {
        return OLAPNodeTypeEnum.MDX_TUPLEITEM;
    }
    
    
    public boolean isOfCategory(int category) 
    {
        if (category == OLAPNodeTypeEnum.MDX_TUPLEITEM)
        {
            return true;
        }
        return super.isOfCategory(category);
    }
    
    /**
     * Writes the tuple text followed by ".ITEM(", the index text and ")".
     */
    public void writeFormattedText(StringBuilder buffer) 
    {
        getChild(0).writeFormattedText(buffer);
        buffer.append(".");
        buffer.append("ITEM");
        buffer.append("(");
        getChild(1).writeFormattedText(buffer);
        buffer.append(")");
    }


	public void dumpFormattedXMLQuery(XQETrace trace) 
	{
        // Same XML shape as a tuple, with an empty "item" element followed by the tuple and index
        // dumps inside "apply".
        trace.beginElement("apply", -1);
        trace.beginElement("item", -1);
        trace.endElement();
	    // render the operands
	    for (Iterator<IXQEQueryNode> childIterator = getChildrenIterator(); childIterator.hasNext();) {
	        childIterator.next().dumpFormattedXMLQuery(trace);
	    }

        trace.endElement();
    }

    
	public int getMinimumNumberChildren() 
	{
		return 2;
	}
	
    /**
     * Index 0 needs a tuple and index 1 a numeric expression; any other index gets an empty
     * category array.
     */
    public int[] getRequiredCategoriesForChildAtIndex(int index) 
    {
    	int[] categories = null;
        if (index == 0) 
        {
        	categories = new int[] { OLAPNodeTypeEnum.ABSTRACT_MDX_TUPLE};
        } 
        else if (index == 1) 
        {
        	categories = new int[] { OLAPNodeTypeEnum.ABSTRACT_MDX_NUMERIC_VALUE_EXPRESSION};
        } 
        else 
        {
            categories = new int[] {};
        }
        return categories;
    }


    /**
     * Keeps only the hierarchy at the constant index. Example: with projections [H0, H1, H2] and
     * index 1, H0 and H2 are removed and H1 remains. A negative index clears everything. An index
     * equal to the count also ends empty, because no position matches and every hierarchy is
     * removed.
     */
    public MDXHierInfo getHierarchyInfo() 
    {
    	throwOnInvalidChildCategories();
        // start from the hierarchies projected by the tuple
        MDXHierInfo op1HierInfo = ((AbstractMDXTuple) getChild(0)).getHierarchyInfo() ;
        
        if(getChild(1).getType()==OLAPNodeTypeEnum.MDX_NUMERIC_CONSTANT && ((MDXNumericConstant)getChild(1)).getConstantValue() instanceof Integer)
        {
            int value = (Integer)(((MDXNumericConstant)getChild(1)).getConstantValue());
           
            if(value<0 || value>op1HierInfo.getNumProjectedHierarchies())
            {
            	op1HierInfo.clearProjectedHierarchies();
            }
            else
            {
            	// We need to remove all the other hierarchies.
            	List<IHierarchy> hierarchies = new ArrayList<IHierarchy>();
            	for (int i = 0; i < op1HierInfo.getNumProjectedHierarchies(); i++) 
            	{
            		if(i!=value)
            		{
            			hierarchies.add(op1HierInfo.getProjectedHierarchy(i));
            		}
            	}
            	for (int i = 0; i < hierarchies.size(); i++) 
            	{
            		op1HierInfo.removeProjectedHierarchy(hierarchies.get(i));
            	}
            }
        }
        else
        {
            // Unable to resolve this tupleitem expression.
            throw new XQERuntimeException(XQEMessageKeys.MDX_UnableToEvaluateMDXItemForProjHiers);
        }
        
        return op1HierInfo;        
    }

    protected MDXLevelInfo getLevelInfo(IHierarchy hierarchy)
    {
        throwOnInvalidChildCategories();

        // Uses the same constant-index rule as getHierarchyInfo: the tuple's levels for hierarchy
        // are reduced to the projection at that index.
        if(getChild(1).getType()==OLAPNodeTypeEnum.MDX_NUMERIC_CONSTANT && ((MDXNumericConstant)getChild(1)).getConstantValue() instanceof Integer)
        {
            MDXLevelInfo op1ExprInfo = ((AbstractMDXTuple) getChild(0)).getLevelInfo(hierarchy);
            int index = (Integer)((MDXNumericConstant)getChild(1)).getConstantValue();
            op1ExprInfo.reduceToProjectedHierarchy(index);
            return op1ExprInfo;
        }
        else
        {
            // Unable to resolve this tupleitem expression.
            throw new XQERuntimeException(XQEMessageKeys.MDX_UnableToEvaluateMDXItemForProjHiers);
        }
    }
    
    /**
     * Returns false early when the tuple has no calculated member at all. With an in-range Integer
     * constant index and a member child at that position, it also returns false when that member
     * is not calculated. Every other case counts as calculated. Example: for (A, CM).ITEM(0), with
     * A not calculated, the result is false; for ITEM(1), or for an index that is not a constant,
     * the result is true.
     */
    public boolean isCalculatedMember() 
    {
        throwOnInvalidChildCategories();

        // Treated as calculated unless the tuple has no calculated member
        // or the member at a constant index is known to be non calculated.
        if(!((AbstractMDXTuple)getChild(0)).containsCalculatedMember()) return false;
        
        
        if(getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_TUPLE) && getChild(1).getType()==OLAPNodeTypeEnum.MDX_NUMERIC_CONSTANT && 
        		((MDXNumericConstant)getChild(1)).getConstantValue() instanceof Integer)
        {
        	int value = (Integer)(((MDXNumericConstant)getChild(1)).getConstantValue());
        	if((value>=0) && (value < ((AbstractMDXTuple)getChild(0)).getNumberChildren()))
        	{
        		if(getChild(0).getChild(value).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER))
        		{
        			if(!((AbstractMDXMember)getChild(0).getChild(value)).isCalculatedMember()) return false;
        		}
        			
        	}
        }    
        
        
        return true;
    }

    
    /**
     * Always true, so callers treat any item selection as possibly empty whatever its index.
     */
    public boolean couldResolveToEmptyMember()
    {
        return true;
    }
    
    /**
     * Answers for the whole tuple and does not look at the index.
     */
    public boolean projectsOnlyExplicitMembers(IHierarchy hierarchy)
    {
        throwOnInvalidChildCategories();
        return ((AbstractMDXTuple)getChild(0)).projectsOnlyExplicitMembers(hierarchy);
    }
    
    public boolean projectsOnlyCalculatedMembers(IHierarchy hierarchy)
    {
        throwOnInvalidChildCategories();
        return ((AbstractMDXTuple)getChild(0)).projectsOnlyCalculatedMembers(hierarchy);
    }
    
}
