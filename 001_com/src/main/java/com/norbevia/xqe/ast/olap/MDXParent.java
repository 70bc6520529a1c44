/*
 * Builds the PARENT of the member given as its single required child, rendering as the child's
 * text followed by .PARENT and, in the trace, as an apply/parent element wrapping the child.
 * Hierarchy information is passed through from the child unchanged. Level information is the
 * child's, shifted by an offset of -1 within the child's first projected hierarchy. Most methods
 * that cast the child call throwOnInvalidChildCategories before the cast.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.olap.util.MDXOOMContext;
import com.norbevia.xqe.ast.olap.util.MDXOOMInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.trace.XQETrace;

public final class MDXParent extends AbstractMDXMember {

    public MDXParent() {
        super();
    }

    @Override
    public int getType() {
        return OLAPNodeTypeEnum.MDX_PARENT;
    }

    @Override
    public boolean isOfCategory(int category) {
        if (category == OLAPNodeTypeEnum.MDX_PARENT) {
            return true;
        }

        return super.isOfCategory(category);
    }

      @Override
    public void writeFormattedText(StringBuilder buffer) {
        getChild(0).writeFormattedText(buffer);
        buffer.append( '.');
        buffer.append( "PARENT"); //$NON-NLS-1$
    }

      
    @Override
    public void dumpFormattedXMLQuery(XQETrace trace) {
        trace.beginElement ("apply", -1);//$NON-NLS-1$
        trace.beginElement ("parent", -1);//$NON-NLS-1$
        trace.endElement();
        getChild(0).dumpFormattedXMLQuery(trace);
        trace.endElement();        
    }

    @Override
    public int[] getRequiredCategoriesForChildAtIndex(int index) {
        int[] categories = null;

        // Only index 0 is constrained, to the member category; any other index gets an empty
        // array.
        if (index == 0) {
            categories = new int[1];
            categories[0] = OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER;
        } else {
            categories = new int[0];
        }

        return categories;
    }

    @Override
    public MDXHierInfo getHierarchyInfo() {
        throwOnInvalidChildCategories();

        return ((AbstractMDXMember) getChild(0)).getHierarchyInfo();
    }

    @Override
    protected MDXLevelInfo getLevelInfo(IHierarchy hierarchy) {   
        throwOnInvalidChildCategories();        
        MDXLevelInfo memberInfo =
                        ((AbstractMDXMember) getChild(0)).getLevelInfo(hierarchy);

        // An empty child info is returned as is, since it has no hierarchy to shift.
        if (memberInfo.isEmpty()) {
            return memberInfo;
        }

        IHierarchy memberHierarchy =
                memberInfo.getHierarchyInfo().getProjectedHierarchy(0);

        // Moves the projected levels of the child's first hierarchy by an offset of -1, so the
        // parent is described relative to the child's levels.
        memberInfo.adjustProjectedLevelsByOffset(memberHierarchy, -1);
        
        return memberInfo;
    }

    @Override
    public int getMinimumNumberChildren() {
        return 1;
    }

    @Override
    public boolean isAscendantOrDescendantOfCurrentMember() {
        throwOnInvalidChildCategories();

        // Only a direct current-member child counts; a current member nested deeper is not
        // detected here.
        if (getChild(0).getType() == OLAPNodeTypeEnum.MDX_CURRENTMEMBER) {
            return true;
        }

        return false;
    }

    @Override
    public boolean couldResolveToEmptyMember() {
        throwOnInvalidChildCategories();

        // The parent may be empty when the child may be empty, when the child has no level info,
        // when its hierarchy is ragged, or when shifting its levels by -1 leaves none.
        if (((AbstractMDXMember) getChild(0)).couldResolveToEmptyMember()) {
            return true;
        }

        MDXLevelInfo memberLevelInfo =
                ((AbstractMDXMember) getChild(0)).getLevelInfo();

        if (memberLevelInfo.isEmpty()) {
            return true;
        }

        IHierarchy hierarchy =
                memberLevelInfo.getHierarchyInfo().getProjectedHierarchy(0);

        if (hierarchy.isRagged()) {
            return true;
        }

        memberLevelInfo.adjustProjectedLevelsByOffset(hierarchy, -1);

        if (memberLevelInfo.isEmpty()) {
            return true;
        }

        return false;
    }
    /**
     * Compute the OOMInfo for PARENT.
     * If the node projects a single level of a single hierarchy, the OOM is
     * one member from that level.
     * 
     * @param context
     *            context of this calculation
     * @return OOM for the current node
     */
    @Override
    public MDXOOMInfo computeOOM(MDXOOMContext context) {
    
        // A single projected hierarchy with a single projected level gives an OOM of one member
        // from that level; any other shape is unknown.
        MDXLevelInfo info = getLevelInfo();
        if (info.getHierarchyInfo().getNumProjectedHierarchies() == 1
                && info.getNumProjectedLevels(info.getHierarchyInfo()
                        .getProjectedHierarchy(0)) == 1) {
            return MDXOOMInfo.oneMemberFromLevel(info.getProjectedLevels(
                    info.getHierarchyInfo().getProjectedHierarchy(0)).get(0));
        }
        return MDXOOMInfo.unkownOOM();
    }
   

}
