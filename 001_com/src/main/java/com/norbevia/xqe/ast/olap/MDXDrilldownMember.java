package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.olap.util.MDXOOMContext;
import com.norbevia.xqe.ast.olap.util.MDXOOMInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * <p>Represents the DRILLDOWNMEMBER function in MDX Syntax.</p>
 * 
 * <p>Syntax: DrilldownMember(&lt;set_expr1&gt;, &lt;set_expr2&gt; [, RECURSIVE])</p>
 * 
 * <p>Child 0 = &lt;set_expr1&gt;</p>
 * <p>Child 1 = &lt;set_expr2&gt;</p>
 * <p>Property RECURSIVE = [,RECURSIVE] (optional)</p>
 * <p>getRecursive() = whether [,RECURSIVE] string is provided</p>
 */
public final class MDXDrilldownMember extends AbstractMDXSetOperator {

	/**
	 * <p>Name of the property holding the recursive flag.</p>
	 */
	public static final String PROP_BOOLEAN_RECURSIVE = "recursive";
	
	/**
	 * Default constructor sets the local property recursive to false.
	 */
	public MDXDrilldownMember() {
		// The flag is always stored as a property, so getRecursive never meets null on a node
		// built through this constructor.
		setPropertyValue(PROP_BOOLEAN_RECURSIVE,Boolean.valueOf(false));
	}
	
	/**
	 * Sets the local property for recursive mode. If recursive = true
	 * then the appropriate string will appear on text output.
	 * @param recursive reflects whether the function is 
	 * used with recursive = true or false
	 */
	public void setRecursive(boolean recursive){
		setPropertyValue(PROP_BOOLEAN_RECURSIVE,Boolean.valueOf(recursive));
	}
	
	/**
	 * Gets the value for the local property recursive, which defined
	 * whether the recursive mode is on or not.
	 * @return boolean, if recursive mode is on
	 */
	public boolean getRecursive() {
        Boolean bool = (Boolean) this.getPropertyValue(PROP_BOOLEAN_RECURSIVE);
        if (bool == null) 
        {
            // Raising the internal error here keeps the unboxing below from failing with a
            // NullPointerException.
            throwInternalError("Include recursive flag is missing.");
        }
        return bool.booleanValue();
    }
	
	/**
	 * <p>Returns the type of this node.</p>
	 * @return the drilldown member operator type
	 */
	public int getType() {
		return OLAPNodeTypeEnum.MDX_DRILLDOWNMEMBER;
	}

    /**
     * <p>Returns true if the XQE class hierarchy represented by this node includes the specified category.</p>
     * 
     * @param category XQEASTClassification constant value representing the class category.
     * @return true for this class's own category, otherwise the result of the super class
     */
	public boolean isOfCategory(int category) {
		if (category == OLAPNodeTypeEnum.MDX_DRILLDOWNMEMBER) {
			return true;
		}
		
		return super.isOfCategory(category);
	}
	
    /**
     * Append textual representation of this node and all children to the specified buffer.
     * 
     * @param buffer StringBuilder to be modified.
     */
	public void writeFormattedText(StringBuilder buffer) {
		buffer.append("DRILLDOWNMEMBER");
		buffer.append("(");
		    boolean isFirst = true;
		    for (Iterator<IXQEQueryNode> relativeIterator = getChildrenIterator(); relativeIterator.hasNext();) {
		        IXQEQueryNode child = relativeIterator.next();

		        if (isFirst) {
		            isFirst = false;
		        } else {
		            buffer.append(", ");
		        }
		        child.writeFormattedText(buffer);
		    }

            // RECURSIVE is not a child node; it comes from the property and is appended after
            // every child's text.
            if (getRecursive())
            {
                buffer.append(", ");
                buffer.append("RECURSIVE");
            }

		buffer.append(")");
	}
	
    /**
     * Dump's XML formatted query.
     * @param trace XQETrace used for output.
     */
	public void dumpFormattedXMLQuery(XQETrace trace) 
    {
        trace.beginElement("apply", -1);
        
        if (this.getCachingId() != 0)
        {
            trace.attribute("id", this.getCachingId());
        }
              
        trace.beginElement("drilldownmemberSet", -1);
        trace.endElement();

        for (Iterator<IXQEQueryNode> iterator = getChildrenIterator(); iterator.hasNext();) {
            IXQEQueryNode child = iterator.next();
            child.dumpFormattedXMLQuery(trace);
        }
        
        // In XML the flag becomes a trailing boolean constant after the operands and is left out
        // entirely when false.
        if (getRecursive()){
            trace.beginElement("cn", -1);
            trace.attribute("type", "xsd:boolean");
            trace.data("true");
            trace.endElement();
        }

        trace.endElement();
    }

    public int[] getRequiredCategoriesForChildAtIndex(int index) {
        int categories[] = null;
        // Both operands must be sets; other indexes get an empty array, which leaves no category
        // allowed.
        if (index == 0 || index == 1) {
            categories = new int[] {
                OLAPNodeTypeEnum.ABSTRACT_MDX_SET
            };
        }
        else {
            categories = new int[] {};
        }

        return categories;
    }
    
    /**
	 * <p>DrilldownMember() has the same hierarchy information as operand 1.</p>
	 * 
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXNode#getHierarchyInfo()
	 */
	public MDXHierInfo getHierarchyInfo() {
	    throwOnInvalidChildCategories();
		return ((AbstractMDXSet)getChild(0)).getHierarchyInfo();
	}

	/**
	 * <p>Returns operand 1's level information, unioned with operand 2's level
	 * information shifted down by one level.</p>
	 * 
	 * @param hierarchy
	 * @return DrilldownMember's MDXLevelInfo 
	 */
	protected MDXLevelInfo getLevelInfo(IHierarchy hierarchy) {

	    throwOnInvalidChildCategories();

	    // Operand 1. Simply return if this MDXLevelInfo is empty.
	    MDXLevelInfo op1Info = ((AbstractMDXSet)getChild(0)).getLevelInfo(hierarchy);
	    // When operand 1 is empty, operand 2 is never evaluated and the empty info is returned as
	    // is.
	    if (op1Info.isEmpty())
	    {
	        return op1Info;
	    }

	    // Operand 2. Simply return operand 1's MDXLevelInfo if this one is empty.
	    MDXLevelInfo op2Info = ((AbstractMDXSet)getChild(1)).getLevelInfo(hierarchy);
	    if (op2Info.isEmpty())
	    {
	        return op1Info;
	    }

	    // We must adjust by a level offset
	    IHierarchy op2Hierarchy = op2Info.getHierarchyInfo().getProjectedHierarchy(0); 
	    op2Info.adjustProjectedLevelsByOffset(op2Hierarchy, 1);

	    // The union is done on op1Info in place and that same object is returned.
	    op1Info.unionProjectedHierarchies(op2Info);

	    return op1Info;
    }

    /**
	 * <p>DrilldownMember() requires both set operands.</p>
	 * 
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXNode#getMinimumNumberChildren()
	 */
	public int getMinimumNumberChildren() {
		return 2;
	}
	
    /**
     * <p>Implementation in children return true if this includes calculated members.</p>
     * 
     * @return child 0 projectsCalculatedMember
     */
    public boolean projectsCalculatedMember () 
    {
        throwOnInvalidChildCategories();
        return (((AbstractMDXSet)getChild(0)).projectsCalculatedMember());
    }

    /**
     * <p>Implementation in children return true if this includes non-calculated members.</p>
     * 
     * @return child 0 projectsNonCalculatedMember
     */
    public boolean projectsNonCalculatedMember () 
    {
        throwOnInvalidChildCategories();
        return (((AbstractMDXSet)getChild(0)).projectsNonCalculatedMember());
    }
    
    /**
     * <p>DRILLDOWNMEMBER projectsOnlyAscendantsOrDescendantsOfCurrentMember if:</p>
     * <ul>
     *   <li><code>childX.projectsOnlyAscendantsOrDescendantsOfCurrentMember() == true</code>
     * </ul>
     * 
     * @return boolean indicating whether this set operator only projects ascendant or descendant members of the current member.
     */
    public boolean projectsOnlyAscendantsOrDescendantsOfCurrentMember(boolean ignoreCalculatedMembers)
    {
        throwOnInvalidChildCategories();

        boolean result = false;
        
        // Both children are checked with true, so the caller's ignoreCalculatedMembers argument
        // never affects the result.
        result = ((AbstractMDXSet)getChild(0)).projectsOnlyAscendantsOrDescendantsOfCurrentMember(true);
        
        if (result)  // child 0 is ok, check child 1
        {
            // Both operands must pass: the result is the AND of the two children.
            result = ((AbstractMDXSet)getChild(1)).projectsOnlyAscendantsOrDescendantsOfCurrentMember(true);
        }
                
        return result;
    }
    
    /**
     * <p>Returns true unless neither operand could resolve to an empty set and the
     * operands are the same expression or one of them is a drilldown level operator
     * with projected hierarchies; in those cases the provider decides.</p>
     * 
     * @return whether this set could resolve to an empty set
     */
    public boolean couldResolveToEmptySet(
            boolean ignoreTags, 
            boolean ignoreRaggedUnbalanced, 
            boolean ignoreNonEmpty) 
    {
        throwOnInvalidChildCategories();

        // Evaluate child 0  
        boolean result  = ((AbstractMDXSet)getChild(0)).couldResolveToEmptySet(ignoreTags, ignoreRaggedUnbalanced, ignoreNonEmpty);

        // if child 0 is empty, we're done, otherwise evaluate child 1
        if (!result)
        {
            result = ((AbstractMDXSet)getChild(1)).couldResolveToEmptySet(ignoreTags, ignoreRaggedUnbalanced, ignoreNonEmpty);
            if (!result)
            {
                // Identical operands, or a child of type 1040 while hierarchies are projected, are
                // the only cases where the provider answer is used; all others return true.
                if (getChild(0).isSameExpression(getChild(1),false))
                {
                    return this.couldResolveToEmptySetForProvider(ignoreNonEmpty);
                }
                else if (this.getHierarchyInfo().getNumProjectedHierarchies() > 0)
                {
                    if (getChild(0).getType() == OLAPNodeTypeEnum.MDX_MEMBERS
                            || getChild(1).getType() == OLAPNodeTypeEnum.MDX_MEMBERS)
                    {
                        return this.couldResolveToEmptySetForProvider(ignoreNonEmpty);
                    }
                }
            }
        }

        return true;
    }
    
    /**
     * <p>DrilldownMember is a filtering operator only when MDX intersect and except
     * operators are counted as filtering operators.</p>
     * 
     * @return includeMDXIntersectAndMDXExcept
     */
    public boolean isFilteringOperator(boolean includeMDXIntersectAndMDXExcept){
        return includeMDXIntersectAndMDXExcept;
    }
    
    /**
	 * <p>DrilldownMember() is not replaceable with Hierarchize(), hereby override to return true.</p>
	 * 
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXSetOperator#isNotReplaceableWithHierarchize
	 */
	public boolean isNotReplaceableWithHierarchize() {
		return true;
	}

    /**
     * <p>Indicates whether the MDXNode may project values that are duplicates 
     * of prior projected values.</p>
     * 
     * <p>DrilldownMember() projects duplicates only if child 0 projects
     * duplicates and the recursive mode is on.</p>
     * 
     * @return boolean True if the MDXNode may project values that 
     * are duplicates of previously projected values. 
     */
    public boolean projectsDuplicates() {
         throwOnInvalidChildCategories();
        // Only recursive mode passes duplicates of operand 1 through; without it the result is
        // reported as duplicate-free even when operand 1 has duplicates.
        if (((AbstractMDXSet)getChild(0)).projectsDuplicates()) //if and only if child 0 projectsDuplicates()
        {
            if (this.getRecursive())
            {
                return true; 
            }
            else
            {
                 return false;
            }
        }    
        else
        {
            return false;
        }
                         
    }
    
   /**
    * <p>DrilldownMember() is hierarchized if child 0 is hierarchized or if
    * the MDXNode returns at most one tuple.</p>
    * 
    * @see com.norbevia.xqe.ast.olap.AbstractMDXSet#isHierarchized()
    * @return boolean is hierarchized
    */
   public boolean isHierarchized() {
       throwOnInvalidChildCategories();
       // The shortcut through projectsAtMostOneTuple also counts results that come from operand 2
       // alone with at most one tuple.
       if (((AbstractMDXSet)getChild(0)).isHierarchized() || projectsAtMostOneTuple())
           return true;
       return false;
   }
   
   /**
    * <p>DrilldownMember() projects at most one tuple if operand 1 does, or if
    * operand 2 does and operand 1 either projects no duplicates or the
    * recursive mode is off.</p>
    * @return True, if the result set projected contains at most one tuple
    */
   public boolean projectsAtMostOneTuple() {
       throwOnInvalidChildCategories();
       // Check the first operand. Return true if it projects at MOST ONE tuple
       if (((AbstractMDXSet)getChild(0)).projectsAtMostOneTuple())
           return true;

       // Check the other operand.
       if (((AbstractMDXSet)getChild(1)).projectsAtMostOneTuple() && (!((AbstractMDXSet)getChild(0)).projectsDuplicates() || !getRecursive()))
           return true;

       return false;
   }
   
    
    /**
     * <p>Returns array of String syntax properties applicable to this class. 
     * Note that every class descending from AbstractMDXNode will return 
     * appropriate syntax properties</p>
     * 
     * @return [ "recursive" ]
     */
    public String[] getSyntaxProperties() {
        // Must match PROP_BOOLEAN_RECURSIVE so the property is recognised as syntax.
        return new String[] { "recursive" };
    }
    
      
    /**
     * <p>Used for Bi-directional traversal of the AST for finding projected hierarchies.
     * Determines whether the argument node is this MDXNode or a projected descendant
     * of either operand.</p>
     *
     * @param node AbstractMDXNode
     * @return boolean
     */
    public boolean isProjectedDescendant(AbstractMDXNode node) {
        if (node == this) {
            return true;
        }
        throwOnInvalidChildCategories();

        // Look in both operands, stopping at the first match.
       return ((AbstractMDXSet)getChild(0)).isProjectedDescendant(node) || ((AbstractMDXSet)getChild(1)).isProjectedDescendant(node);
    }
    
    public void isProjectedDescendant(Collection<IXQEQueryNode> nodes, Collection<IXQEQueryNode> returnNodes) {
        if ( nodes.contains( this ) )
        {
            // If we found what we are looking for, add it to the return list 
            // and remove it from the incoming list.
            returnNodes.add( this );
            nodes.remove( this );
        }
        // Found nodes are removed from the shared collection, so the walk stops once it is empty
        // and later children skip work already done.
        if  (nodes.size() > 0) // there are nodes left we need to find 
        {
            throwOnInvalidChildCategories();

            ((AbstractMDXNode)getChild(0)).isProjectedDescendant(nodes, returnNodes);
            ((AbstractMDXNode)getChild(1)).isProjectedDescendant(nodes, returnNodes);
        }
    }

    /**
     * <p>Indicates whether the MDXNode projects only explicit (non-default) members 
     * from a given hierarchy.</p>
     * 
     * <p>MDXDrilldownMember projects only explicit members if
     * <ul>
     *   <li><code>(child 0 .projectsOnlyExplicitMembers(h) || child 1.projectsOnlyExplicitMembers(h) || ...)</code></li>
     * </ul>
     * </p>
     * 
     * @param hierarchy
     * @return <code>(child 0 .projectsOnlyExplicitMembers(h) || child 1.projectsOnlyExplicitMembers(h) || ...)</code>
     */
    public boolean projectsOnlyExplicitMembers(IHierarchy hierarchy) {
        throwOnInvalidChildCategories();
        // Starts as true, so a node with no children would report true; otherwise the result is
        // the OR of every child.
        boolean result = true;
        IXQEQueryNode child;
        int numberChildren = getNumberChildren();
        int i = 0;
        while (i < numberChildren) {
            child = getChild(i);
           // loop through children
            if (i == 0) {
                result = ((AbstractMDXNode)child).projectsOnlyExplicitMembers(hierarchy);    
            }
            else {
                result = result || ((AbstractMDXNode)child).projectsOnlyExplicitMembers(hierarchy);
            }
            i++;
        }
        return (result);
    }
    
    /**
     * <p>Indicates whether the MDXNode projects only calculated members from a given hierarchy.</p>
     * 
     * <p>MDXDrilldownMember projects only calculated members if
     * <ul>
     *   <li><code>(child 0 .projectsOnlyCalculatedMembers(h) || child 1.projectsOnlyCalculatedMembers(h) || ...)</code></li>
     * </ul>
     * </p>
     * 
     * @param hierarchy
     * @return <code>(child 0 .projectsOnlyCalculatedMembers(h) || child 1.projectsOnlyCalculatedMembers(h) || ...)</code>
     */
    public boolean projectsOnlyCalculatedMembers(IHierarchy hierarchy) {
        throwOnInvalidChildCategories();
        // Same pattern as projectsOnlyExplicitMembers: true with no children, otherwise the OR
        // across all children.
        boolean result = true;
        IXQEQueryNode child;
        int numberChildren = getNumberChildren();
        int i = 0;
        while (i < numberChildren) {
            child = getChild(i);
           // loop through children
            if (i == 0) {
                result = ((AbstractMDXNode)child).projectsOnlyCalculatedMembers(hierarchy);    
            }
            else {
                result = result || ((AbstractMDXNode)child).projectsOnlyCalculatedMembers(hierarchy);
            }
            i++;
        }
        return (result);
    }
    
    /**
     * <p>Indicates whether the two passed in IXQEQueryNodes have projected descendants that intersect.</p>
     * 
     * @param child1 ancestor IXQEQueryNode
     * @param child2 ancestor IXQEQueryNode
     * @return <code>areIntersecProjDescForNonIntersercChildren(child1, child2)</code>
     */
    public boolean areIntersectingProjDescendants(AbstractMDXNode child1, AbstractMDXNode child2) {
        return areIntersecProjDescForNonIntersercChildren(child1, child2);
    }

    /**
	 * <p>MDXDrilldownMember always returns false from
	 * <code>isCrossJoinToTupleApplicable</code>.</p>
	 * 
	 * @return false
	 */
	public boolean isCrossJoinToTupleApplicable()
	{
        return false;
	}
	
    /**
     * <p>Forwards recursive call to child(0) which should be of type category <code>mdx_SET</code></p>
     * 
     * @param calcMembers
     */
    protected void appendProjectedCalculatedMembers(List<MDXCalculatedMemberReference> calcMembers) {
        ((AbstractMDXSet)getChild(0)).appendProjectedCalculatedMembers(calcMembers);
    }
    
    /**
     * <p>Estimates the out of memory condition for the provider by delegating to child(0).</p>
    */
    public MDXOOMInfo computeOOM(MDXOOMContext context)
    {
        // Only operand 1 is used for the estimate; operand 2 adds nothing to the memory figure.
        return ((AbstractMDXNode) getChild(0)).computeOOM(context);
    }
}
