/*
 * Wraps a single properties node as a numeric value expression. Hierarchy info, level info and the
 * hierarchy itself are all delegated to that child. Distributing an aggregate returns a deep copy
 * of this node and does not use the aggregate.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;

import java.util.List;

public class CogMDXNumericPropertiesWrapper extends AbstractMDXNumericValueExpression
{
    @Override
	public int getType()
    {
        return OLAPNodeTypeEnum.COGMDX_NUMERIC_PROPERTIES_WRAPPER;
    }

    /**
     * Returns true when the node or its base class
     * represents the queried category.
     */
    @Override
	public boolean isOfCategory(int category)
    {
        switch(category)
        {
            case OLAPNodeTypeEnum.COGMDX_NUMERIC_PROPERTIES_WRAPPER:
                return true;
        }

        return super.isOfCategory(category);
    }
    
    @Override
    public int[] getRequiredCategoriesForChildAtIndex(int index)
    {
        int [] rc = null;
        // Only index 0 is constrained, to a properties node; any other index gets an empty
        // requirement list.
        switch(index)
        {
            case 0:     // Property expression
                rc = new int[] {OLAPNodeTypeEnum.COGMDX_PROPERTIES};
                break;
            default:
                rc = new int[0];
                break;
        }
        return rc;
    }

    @Override
    public int getMinimumNumberChildren()
    {
        return 1; // Property expression is mandatory
    }

    // All the main getDAGInfo routines are the same for Expr
    @Override
    public MDXHierInfo getHierarchyInfo()
    {
        throwOnInvalidChildCategories();
        // The wrapper has no hierarchy of its own, so it reports its property child's.
        return ((AbstractMDXNode)getChild(0)).getHierarchyInfo();
    }

    @Override
    protected MDXLevelInfo getLevelInfo( IHierarchy hierarchy )
    {
        throwOnInvalidChildCategories();
        return ((AbstractMDXNode)getChild(0)).getLevelInfo( hierarchy );
    }

    @Override
    public boolean isLiteral()
    {
        return false;
    }

    public IHierarchy getHierarchy()
    {
        throwOnInvalidChildCategories();
        // The category check just above ensures child 0 reports the properties category before
        // this cast.
        return ((CogMDXProperties)getChild(0)).getHierarchy();
    }

    @Override
	public AbstractMDXNumericValueExpression distributeCogMDXAggregate(
        CogMDXAggregate cogMDXAggregate, int aggrSolveOrder, List<AbstractMDXMember> contextMembers, IXQENodeFactory nodeFactory)
    {
        // The aggregate, solve order and context members are ignored; the result is a deep copy
        // made by the factory, not this node itself.
        AbstractMDXNumericValueExpression NumericProp = (AbstractMDXNumericValueExpression)nodeFactory.deepCopyNode(this);
        return NumericProp;
    }
}
