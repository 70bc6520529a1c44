package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.trace.XQETrace;

/**
 * 
 * This is equivalent to an emtpy set
 * 
 *
 */
public final class CogMDXEmptySet extends AbstractMDXSet
{
	/**
	 * Constructor.
	 */
	public CogMDXEmptySet()
	{
	}

	/**
	 * @see IXQEQueryNode#getType()
	 */
	public int getType()
	{
		return OLAPNodeTypeEnum.COGMDX_EMPTYSET;
	}

	/**
	 * Is this node of a specific category or super category.
	 * @param category int
	 * @return boolean
	 */
	public boolean isOfCategory(final int category)
	{
		if (category == OLAPNodeTypeEnum.COGMDX_EMPTYSET)
		{
			return true;
		}
		else
		{
			return super.isOfCategory(category);
		}
	}
	
	/** Return the text name of this node.
	 * @return String
	 */
	public String getMDXTextName()
	{
		return "EMPTYSET";
	}

	/**
	 * Does this node have a valid planning structure to be considered a valid
	 * query.
	 *
	 * @return the ID of the error (if there is one).
	 */
	public int isValidPlannedQuery()
	{
		// valid number of children in the range.
		if (getNumberChildren() == 1)
		{
			// a checked sub tree is good so stop searching.
			return -1;
		}
		else
		{
			return super.isValidPlannedQuery();
		}
	}

	/**
	 * Get the required categories for a specific child.
	 * @param index int
	 * @return int[]
	 */
	public int[] getRequiredCategoriesForChildAtIndex(final int index)
	{
		// Every child must be a hierarchy.
		final int[] required = new int[1];

		// Same single category for every index, so any number of hierarchy children is allowed.
		required[0] = OLAPNodeTypeEnum.ABSTRACT_MDX_HIERARCHY;

		return required;
	}

	/**
	 * What am I guaranteed to have as minimum number of children.
	 * @return int
	 */
	public int getMinimumNumberChildren()
	{
		return 1;
	}

    /**
     * For Emptyset return the list of Hierarchies projected to its parent. This would a union of all
     * the hierarchies in the subtree.
     */
    public MDXHierInfo getHierarchyInfo()
    {
        // Make sure the children are okay before we traverse them.
        throwOnInvalidChildCategories();
  
        // get the list of the lhs.
        MDXHierInfo op1Info = (
                (AbstractMDXHierarchy) getChild(0)).getHierarchyInfo();

        // Combine the list of hierarchies.
        for (int childIdx = 1; childIdx < getNumberChildren(); childIdx++)
        {
            // combine the list of operations.
            MDXHierInfo op2Info = ((AbstractMDXHierarchy) getChild(childIdx)).getHierarchyInfo();
            // Hierarchies of every child are appended into the first child's info, which is the
            // object returned.
            op1Info.appendProjectedHierarchies(op2Info);
        }        
        
        return op1Info;
    }

    /**
     * For an emptyset the projected hierarchies are reported without any levels.
     */
    protected MDXLevelInfo getLevelInfo(final IHierarchy hier)
    {
        // make sure that the tree is properly structured before continuing.
        throwOnInvalidChildCategories();

        MDXLevelInfo levelInfo = new MDXLevelInfo();

        MDXHierInfo projHierarchy = getHierarchyInfo();

        if (hier == null)
        {
            // List all of the projected hierarchies.
            for (int i = 0; i < projHierarchy.getNumProjectedHierarchies(); i++)
            {
                IHierarchy localHier = projHierarchy.getProjectedHierarchy(i);
                // Levels are left out because an empty set holds no members to reference a level.
                levelInfo.addProjectedHierarchyNoLevels(localHier);
            }
        }
        else
        {
            // Otherwise, we want only the one projected hierarchy.
            if (projHierarchy.projectsHierarchy(hier))
            {
                // Don't go into the details of the actual levels, just provide the hierarchy.
                levelInfo.addProjectedHierarchyNoLevels(hier);
                
            }
        }

        return levelInfo;

        
    }

	/**
	 * An empty set always resolves to an empty set.
	 * @return boolean
	 */
	public boolean couldResolveToEmptySet(final boolean aIgnoreTags, final boolean aIgnoreRaggedUnbalanced, final boolean aIgnoreNonEmpty)
	{				
		// Children are still validated even though the answer is fixed at true.
		throwOnInvalidChildCategories();
		return true;
	}
	
	/**
	 * Write out the formatted text of the functions.
	 * @param buffer StringBuilder
	 */
	public void writeFormattedText(final StringBuilder buffer)
	{
		// empty set literal.
		buffer.append("{");
		// Writes the MDX empty set literal "{}"; the children are not written.
		buffer.append("}");
	}
	
    
    /**
     * Dumps out the canonical or formatted XML query.
     * @param trace XQETrace The traceobject to write to.
     */
    public void dumpFormattedXMLQuery(XQETrace trace)
    {
        trace.beginElement("apply", -1);
        {
            trace.beginElement("set", -1);            
            trace.endElement();   
        }
        trace.endElement();        
    }

    /**
     * This empty set can guarantee that it has no members.
     * @return boolean.
     */
	public boolean isEmpty() 
	{
		throwOnInvalidChildCategories();
		return true;
	}
}
