package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;

/**
 * Represents the DISTINCT operator in MDX.
 * 
 * <p>Syntax:<br>
 *  <code> DISTINCT(&lt;set_expr&gt;) </code>
 *  </p>
 * 
 * <p>Child 0 = &lt;set_expr&gt;</p>
 * 
 * <p>Returns the set with duplicates eliminated. Most set properties are delegated to child 0.</p>
 */
public final class MDXDistinct extends AbstractMDXSetOperator
{
	public static final String PROP_LOGICAL_OPERATOR = "logicalOperator";

    public int getType()
    {
        return OLAPNodeTypeEnum.MDX_DISTINCT; 
    }
    
    /**
     * <p>Returns true if the XQE class hierarchy represented by this node includes the specified category.</p>
     * 
     * @param category XQEASTClassification constant value representing the class category.
     * @return true for this class's own category, otherwise the result of the super class
     */
    public boolean isOfCategory(int category)
    {
        if (category == OLAPNodeTypeEnum.MDX_DISTINCT)
        {
            return true;
        }
        
        return super.isOfCategory(category);
    }
    
    /**
     * <p>Returns the name of this MDX syntax element in the default MDX Syntax.</p>
     * @return DISTINCT
     */
    public String getMDXTextName() {
        return "DISTINCT";
    }

    public void dumpFormattedXMLQuery(XQETrace trace)
    {
        trace.beginElement("apply", -1);
        
        // A caching id of 0 means none is set and the id attribute is left out.
        if (getCachingId() != 0)
        {
            trace.attribute("id", getCachingId());
        }
        
        // The empty distinctSet element names the operation; the operand follows as a sibling
        // inside the apply element.
        trace.beginElement("distinctSet", -1);
        trace.endElement();
        
        // Guarded so a node with no children can still be traced, even though at least one child
        // is required for validity.
        if (getNumberChildren() > 0)
        {
            this.getChild(0).dumpFormattedXMLQuery(trace);
        }
        
        trace.endElement();
    }

    public int getMinimumNumberChildren()
    {
        return 1;
    }
  
    public int[] getRequiredCategoriesForChildAtIndex(int index)
    {
        // Child 0 must be a set; any other index gets an empty array, which leaves no category
        // allowed there.
        int categories[] = null;
        if (index == 0) 
        {
            categories = new int[] {OLAPNodeTypeEnum.ABSTRACT_MDX_SET};
        } else 
        {
            categories = new int[] {};
        }

        return categories;
    }

    public MDXHierInfo getHierarchyInfo() {
        // Validation runs before the cast so an invalid child 0 raises the node's own error
        // instead of a ClassCastException.
        throwOnInvalidChildCategories();
        return ((AbstractMDXSet)getChild(0)).getHierarchyInfo();
    }

    protected MDXLevelInfo getLevelInfo(IHierarchy hierarchy) 
    {
        throwOnInvalidChildCategories();
        return ((AbstractMDXSet)getChild(0)).getLevelInfo(hierarchy);
    }
    
    /**
     * <p>Indicates whether the MDXNode may project values that are duplicates of prior projected values.</p>
     * 
     * <p>DISTINCT eliminates duplicates from the result, so always return false.</p>
     * 
     * @return false
     */
    public boolean projectsDuplicates() {
        return false;
    }
    
    /**
     * <p>Delegated to child(0) which must be a set category.</p>
     * 
     * <p>Returns <code>child(0).isHierarchized()</code></p>
     */
    public boolean isHierarchized() {
        throwOnInvalidChildCategories();
        return ((AbstractMDXSet)getChild(0)).isHierarchized();
    }
    
    /**
     * <p>Delegated to child(0) which must be a set category.</p>
     * 
     * <p>Returns <code>child(0).projectsAtMostOneTuple()</code></p>
     */
    public boolean projectsAtMostOneTuple() {
        throwOnInvalidChildCategories();
        return ((AbstractMDXSet)getChild(0)).projectsAtMostOneTuple();
    }
    
    /**
     * <p>Delegated to child(0) which must be a set category.</p>
     * 
     * <p>Returns <code>child(0).couldResolveToEmptySet()</code></p>
     */
    public boolean couldResolveToEmptySet(boolean ignoreTags, boolean ignoreRaggedUnbalanced, boolean ignoreNonEmpty) {
        throwOnInvalidChildCategories();
        return ((AbstractMDXSet)getChild(0)).couldResolveToEmptySet(ignoreTags, ignoreRaggedUnbalanced, ignoreNonEmpty);
    }
    
    /**
     * <p>Indicates whether ragged/unbalanced compensation can be applied to this set.
     * Delegated to child(0) which must be a set category.</p>
     * 
     * <p>Returns <code>child(0).isRaggedUnbalancedCompensationApplicable()</code></p>
     */
    public boolean isRaggedUnbalancedCompensationApplicable() {
        // Unlike the sibling delegations this does not validate first, so a bad child 0 fails
        // directly in the cast.
        return ((AbstractMDXSet)getChild(0)).isRaggedUnbalancedCompensationApplicable();
    }
    
    /**
     * <p>Indicates whether the two passed in IXQEQueryNodes have projected descendants that intersect.</p>
     * 
     * @param child1 ancestor IXQEQueryNode
     * @param child2 ancestor IXQEQueryNode
     * @return <code>areIntersectingProjDescendantsOfFirstChild(child1, child2)</code>
     */
    public boolean areIntersectingProjDescendants(AbstractMDXNode child1, AbstractMDXNode child2) {
        return areIntersectingProjDescendantsOfFirstChild(child1, child2);
    }
    
    /**
     * <p>Forwards recursive call to child(0) which should be of type category <code>mdx_SET</code>.</p>
     * 
     * @param calcMembers
     */
    protected void appendProjectedCalculatedMembers(List<MDXCalculatedMemberReference> calcMembers) 
    {
        ((AbstractMDXSet) getChild(0)).appendProjectedCalculatedMembers(calcMembers);
    }
}
