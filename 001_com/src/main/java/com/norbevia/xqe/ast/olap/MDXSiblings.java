package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.olap.util.MDXOOMContext;
import com.norbevia.xqe.ast.olap.util.MDXOOMInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Collection;

/**
 * <pre>
 * Syntax: &lt;member node&gt;.SIBLINGS
 * </pre>
 *
 */
public final class MDXSiblings extends AbstractMDXSetOperator 
{
    /**
     * Returns the node category type of this node.
     * 
     * @return An integer corresponding to the node category type.
     */
    public int getType() 
    {
        return OLAPNodeTypeEnum.MDX_SIBLINGS;
    } // getType()

    /**
     * Checks to see whether this instance or the successive hierarchy of classes
     * under this node belong to the input node category. The idea of this method
     * is to provide quick and unique identification of the subclass types by
     * passing the appropriate input subclass category.
     * 
     * @param nodeCategory A node category value.
     */
    public boolean isOfCategory(int nodeCategory)
    {
        return (nodeCategory == OLAPNodeTypeEnum.MDX_SIBLINGS) ? true : super.isOfCategory(nodeCategory);
    } // isOfCategory( int )
        
    /**
     * Writes the representation of the MDX expression, in this node, using MDX query
     * language to the string builder.
     *
     * @param strBuilder The string builder to which the MDX expression in this node is
     *                   written using the MDX query language.
     */
    public void writeFormattedText(StringBuilder strBuilder) 
    {
        ( getChild( 0 ) ).writeFormattedText( strBuilder ); // member expression
        strBuilder.append( "." );
        strBuilder.append( "SIBLINGS" );
    } // writeFormattedText( StringBuilder )

    /**
     * Writes the representation of the MDX expression in this node using
     * XQE query XML format.
     *
     * @param trace Trace object to which the value of this MDX node is traced.
     */
    public void dumpFormattedXMLQuery(XQETrace trace) // child(0) -- expression
    {
        // <apply><siblingSet /><*expression of child(0)*/></apply>
        trace.beginElement("apply", -1);// <apply>
        trace.beginElement("siblingSet", -1);// <siblingSet>
        trace.endElement();// </siblingSet>

        getChild(0).dumpFormattedXMLQuery(trace);

        trace.endElement();// </apply>
    } // dumpFormattedXMLQuery

    /**
     * Returns the hierarchy information for the MDX expression this node represents.
     * <br>
     * For sibling operator, it returns the hierarchy information of child node.
     * 
     * @return The hierarchy information for the MDX expression this node represents.
     */
    public MDXHierInfo getHierarchyInfo() 
    {
        // Siblings share their member's hierarchy, so the child's info is returned as is.
        throwOnInvalidChildCategories();
        return ((AbstractMDXMember) getChild(0)).getHierarchyInfo();
    } // getHierarchyInfo()

    /**
     * Returns the set of hierarchies and levels that this node returns.
     * For sibling operator, it returns the level info of child node.
     * 
     * @param hierarchy The hierarchy information which is used to filter out the levels.
     * 
     * @return Set of hierarchies and levels that this node returns.
     */
    protected MDXLevelInfo getLevelInfo(IHierarchy hierarchy) 
    {
        throwOnInvalidChildCategories();
        return ((AbstractMDXMember) getChild(0)).getLevelInfo(hierarchy);
    } // getLevelInfo( IHierarchy )

    /**
     * Returns the minimum number of children this node class requires.
     *
     * @return The minimum number of children this node class requires.
     */
    public int getMinimumNumberChildren() 
    {
        return 1;
    } // getMinimumNumberChildren()

    /**
     * Returns the required node categories of an argument at the input zero based index.
     * 
     * @param idx The zero based index of the argument.
     * 
     * @return An array of integers each representing an node category type that is allowed
     *         for this index.
     */
    public int[] getRequiredCategoriesForChildAtIndex(int idx) 
    {
        // Only index 0, the member, has a required category (1022); further indexes get none.
        int[] categories;

        if (0 == idx)// member
        {
            categories = new int[] { OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER };
        } else {
            categories = new int[0];
        }

        return categories;
    } // getRequiredCategoriesForChildAtIndex( int )

    /**
     * Returns whether the operator projects non-calculated members.
     * 
     * @return Returns false if the member child is a calculated member,
     *          true otherwise.
     */
    public boolean projectsNonCalculatedMember() 
    {
        // Decided only by whether the child member itself is calculated.
        throwOnInvalidChildCategories();

        if (((AbstractMDXMember) getChild(0)).isCalculatedMember())// current member is a calculated member
        {                            
            // SIBLINGS of a calculated member always returns only calculated members
            return false;
        } else {
            return true;
        }
    } // projectsNonCalculatedMember()

    /**
     * Returns whether the operator projects duplicate members or tuples.
     * 
     * @return Always false.
     */
    public boolean projectsDuplicates() 
    {
        // SIBLINGS doesn't project duplicates
        return false;
    } // projectsDuplicates()

    /**
     * Returns whether the set generated by this operator is hierarchized.
     * 
     * @return Always true.
     */
    public boolean isHierarchized() 
    {
        // SIBLINGS returns always hierarchized set 
        return true;
    } // isHierarchized()

    /**
     * Returns whether the MDX operator could resolve to an empty set.
     * 
     * @param includeTagEvaluations Whether to include possible result sets of tag sets.
     * @param ignoreHierarchyReaggeingEmptryness If false ensure that the whole hierarchy is always re-aggregated.
     * @param ignoreNonEmptyInLevel ignore nonEmpty in level()
     * 
     * @return True if the member child could resolve to an empty member, otherwise
     *         the result of the provider check.
     */
    public boolean couldResolveToEmptySet( boolean includeTagEvaluations, boolean ignoreHierarchyReaggeingEmptryness , boolean ignoreNonEmptyInLevel) 
    {
        // An empty member gives an empty set; otherwise the provider decides, and only
        // ignoreNonEmptyInLevel is passed on.
        throwOnInvalidChildCategories();

        if (! ((AbstractMDXMember) getChild(0)).couldResolveToEmptyMember()) {
            return couldResolveToEmptySetForProvider(ignoreNonEmptyInLevel);
        } else {
            return true;
        }
    } // couldResolveToEmptySet( boolean, boolean, boolean )

    /**
     * Checks and returns whether the tree rooted at this node has only ascendants or descendants
     * of the current member.
     * 
     * @param allowItemSelect Unused.
     * @return Always false.
     */
    public boolean projectsOnlyAscendantsOrDescendantsOfCurrentMember(boolean allowItemSelect) 
    {
        throwOnInvalidChildCategories();
        return false;
    } // projectsOnlyAscendantsOrDescendantsOfCurrentMember( boolean )

    /**
     * Returns whether the MDX set expression projects only explicit members.
     * 
     * @param hierarchy The hierarchy where the set projects explicit members.
     *            
     * @return The result of the member child.
     */
    public boolean projectsOnlyExplicitMembers(IHierarchy hierarchy) 
    {
        throwOnInvalidChildCategories();
        return ((AbstractMDXMember) getChild(0)).projectsOnlyExplicitMembers(hierarchy);
    } // projectsOnlyExplicitMembers( IHierarchy )

    /**
     * Returns whether the MDX set expression projects only calculated members.
     *
     * @param hierarchy The hierarchy where the set projects calculated members.
     * 
     * @return The result of the member child.
     */
    public boolean projectsOnlyCalculatedMembers(IHierarchy hierarchy) 
    {
        throwOnInvalidChildCategories();
        return ((AbstractMDXMember) getChild(0)).projectsOnlyCalculatedMembers(hierarchy);
    } // projectsOnlyCalculatedMembers( IHierarchy )

    /**
     * Takes the first projected hierarchy and asks whether the member depends on context there.
     */
    public boolean isRaggedUnbalancedCompensationApplicable() 
    {
        IHierarchy hierarchy = this.getHierarchyInfo().getProjectedHierarchy(0);
        return ((AbstractMDXMember) getChild(0)).isContextDependent(hierarchy, this);
    }
    
    /**
     * Only this node counts as a projected descendant; its member child is not included.
     */
    public boolean isProjectedDescendant(AbstractMDXNode node) {
        return node == this;
    }

    /**
     * Moves this node from nodes to returnNodes when present, so each node is claimed only once.
     */
    public void isProjectedDescendant(Collection<IXQEQueryNode> nodes, Collection<IXQEQueryNode> returnNodes) 
    {
        if (nodes.contains(this)){
           returnNodes.add(this);
           nodes.remove(this);
        }
    } // isProjectedDescendant( Collection )
    
	/**
	 * With one level L projected, siblings are the children of one member of L's previous level; a
	 * top level with no previous level gives unknown.
	 */
	public MDXOOMInfo computeOOM(MDXOOMContext context) {
		MDXLevelInfo lvlInfo = getLevelInfo();
		if (lvlInfo.getHierarchyInfo().getNumberOfNonMeasureHierarchiesProjected() == 1 && 
				lvlInfo.getNumProjectedLevels(lvlInfo.getHierarchyInfo().getProjectedHierarchy(0))==1)
		{
			ILevel pre = lvlInfo.getProjectedLevels(lvlInfo.getHierarchyInfo().getProjectedHierarchy(0)).get(0).getPreviousLevel();
			if (pre != null)
			{			
				
				MDXOOMInfo oom1 = MDXOOMInfo.oneMemberFromLevel(pre);
				return MDXOOMInfo.createOOMInfoDescendants(context, lvlInfo, oom1);
			}
		}		
		return MDXOOMInfo.unkownOOM();
	}

} // MDXSiblings
