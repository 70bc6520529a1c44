package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.olap.util.MDXOOMContext;
import com.norbevia.xqe.ast.olap.util.MDXOOMInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Iterator;

/**
 * Represents a PARALLELPERIOD MDX function expression node,
 * <br>
 *
 */
public final   class MDXParallelPeriod
    extends AbstractMDXMember
{
    /**
     * Initializes a new instance of MDXParallelPeriod
     */
    public MDXParallelPeriod(){}

    /**
     * @see com.norbevia.xqe.ast.AbstractExpression#getType()
     */
    public int getType()
    {
        return OLAPNodeTypeEnum.MDX_PARALLELPERIOD;
    }

    /**
     *  Indicates whether the receiver is of the type or of the derived type
     *  of <code>category</code>.
     *
     * @param category E_* type label
     * @return <code>true</code> if the expression is either of <code>category</code> or of a derived type,
     *         <code>false</code> otherwise
     * @see com.norbevia.xqe.ast.AbstractExpression#isOfCategory(int)
     */
    public boolean isOfCategory( int category )
    {
        boolean rc;
        if ( category == OLAPNodeTypeEnum.MDX_PARALLELPERIOD )
        {
            rc = true;
        }
        else
        {
            rc = super.isOfCategory( category );
        }
        return rc;
    }

    /**
     * Returns the MDX text name of this node.
     * @return the MDX text name of this node.
     *
     * @see com.norbevia.xqe.ast.olap.AbstractMDXNode#getMDXTextName()
     */
    public String getMDXTextName()
    {
        return "PARALLELPERIOD";
    }

    /**
     * @see com.norbevia.xqe.ast.IXQEQueryNode#dumpFormattedXMLQuery(XQETrace)
     */
    public void dumpFormattedXMLQuery(XQETrace trace)
    {
        trace.beginElement("apply", -1);
        // The empty parallelPeriod element names the function and comes before all children, in
        // order.
        trace.beginElement("parallelPeriod", -1);
        trace.endElement();
        Iterator<IXQEQueryNode> childIterator = this.getChildrenIterator();
        while (childIterator.hasNext())
        {
            childIterator.next().dumpFormattedXMLQuery(trace);
        }
        trace.endElement();
    }

    /**
     * @param index Index of child (0-based).
     *
     * @return Array of int with the types of categories that the
     * argument in the given position has to be to be valid.
     * Returns an empty array (not null) if the child can only be
     * one type.
     *
     * @see com.norbevia.xqe.ast.AbstractExpression#getRequiredCategoriesForChildAtIndex(int)
     */
    public int [] getRequiredCategoriesForChildAtIndex(int index)
    {
        int [] categories= null;
        switch (index)
        {
        // Child 0 is a level, child 1 a numeric offset, and child 2 a member; a child beyond those
        // has no required category.
        case 0:
            categories = new int[]{OLAPNodeTypeEnum.ABSTRACT_MDX_LEVEL};
            break;
        case 1:
            categories = new int[]{OLAPNodeTypeEnum.ABSTRACT_MDX_NUMERIC_VALUE_EXPRESSION};
            break;
        case 2:
            categories = new int[]{OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER};
            break;
        default:
            categories = new int[]{};
            break;
        }

        return categories;
    }

    /**
     * @see com.norbevia.xqe.ast.olap.AbstractMDXSet#getHierarchyInfo()
     */
    public MDXHierInfo getHierarchyInfo( )
    {
        throwOnInvalidChildCategories();

        // With all three children the result follows the member in child 2; with fewer it follows
        // the level in child 0.
        if (this.getNumberChildren() == 3)
            return ((AbstractMDXMember)getChild(2)).getHierarchyInfo( );
        else
            return ((AbstractMDXLevel)getChild(0)).getHierarchyInfo();
    }

    /**
     * @see com.norbevia.xqe.ast.olap.AbstractMDXSet#getLevelInfo(com.norbevia.xqe.metadata.IHierarchy)
     */
    protected MDXLevelInfo getLevelInfo( IHierarchy hier )
    {
        throwOnInvalidChildCategories();

        if (this.getNumberChildren() == 3)
            return ((AbstractMDXMember)getChild(2)).getLevelInfo( hier );
        else
            return ((AbstractMDXLevel)getChild(0)).getLevelInfo( hier );
    }

    /**
     * Gets the minimum number of children that this node must have.
     * @return Minimum number of children that this node must have.
     *
     * @see com.norbevia.xqe.ast.IXQEQueryNode#getMinimumNumberChildren()
     */
    public int getMinimumNumberChildren()
    {
        return 1;
    }

    /**
     * Returns whether or not this member projects Calculated Members.
     * @return true if this set projects Calculated Members, false otherwise
     *
     * @see com.norbevia.xqe.ast.olap.AbstractMDXSet#projectsCalculatedMember()
     */
    public boolean projectsCalculatedMember()
    {
        // Reported as never projecting a calculated member, even when child 2 is one.
        return false;
    }

    /**
     * Returns whether this node projects non calculated members.
     * @return True if this function projects Non Calculated Members, false otherwise.
     *
     * @see com.norbevia.xqe.ast.olap.AbstractMDXSet#projectsNonCalculatedMember()
     */
    public boolean projectsNonCalculatedMember()
    {
        throwOnInvalidChildCategories();

        // Only a calculated member as child 2 makes this false; with one or two children it is
        // always true.
        if (this.getNumberChildren() == 3 &&
            ((AbstractMDXMember)getChild( 2)).isCalculatedMember())
            return false;
        else
            return true;
    }

    /**
     * @see com.norbevia.xqe.ast.IXQEQueryNode#computeOOM(com.norbevia.xqe.ast.olap.util.MDXOOMContext)
     */
    public MDXOOMInfo computeOOM(MDXOOMContext context)
    {
        // The estimate is one member only when exactly one non-measure hierarchy with exactly one
        // level is projected; anything else is unknown.
        MDXLevelInfo lvlInfo = getLevelInfo();

        if ((lvlInfo.getHierarchyInfo().getNumberOfNonMeasureHierarchiesProjected() == 1) &&
            (lvlInfo.getNumProjectedLevels(lvlInfo.getHierarchyInfo().getProjectedHierarchy(0)) == 1))
            return MDXOOMInfo.oneMemberFromLevel(lvlInfo.getProjectedLevels(lvlInfo.getHierarchyInfo().getProjectedHierarchy(0)).get(0));
        else
            return MDXOOMInfo.unkownOOM();
    }
}
