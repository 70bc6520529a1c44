/*
 * Models an MDX member range written {first:last}, a set operator whose children are members, and
 * derives its planning facts from those children. Hierarchy and level info are merged across the
 * children and must agree, many yes/no questions reduce to whether the range has any children, and
 * the order-of-magnitude estimate sums the sizes of the levels the range projects. Most queries
 * first call throwOnInvalidChildCategories, so the first two children are checked against the
 * member category before they are cast to AbstractMDXMember.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.olap.util.MDXOOMContext;
import com.norbevia.xqe.ast.olap.util.MDXOOMInfo;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.trace.XQETrace;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/*
 * A range of members, written as {first:last}.
 */

public final class MDXRangeSet extends AbstractMDXSetOperator {

    public MDXRangeSet() {
    }

    @Override
    public int getType() {
        return OLAPNodeTypeEnum.MDX_RANGE_SET;
    }


    @Override
    public boolean isOfCategory(int category) {
        if (category == OLAPNodeTypeEnum.MDX_RANGE_SET) {
              return true;
          } else {
              return super.isOfCategory(category);
          }
    }

    @Override
    public void writeFormattedText(StringBuilder buffer) {

        // Children are joined by colons, so members a and b give {a:b}; with no children the
        // output is {}.
        buffer.append("{"); //$NON-NLS-1$
        boolean isFirst = true;
        // append children

        Iterator<IXQEQueryNode> childIterator = getChildrenIterator();
        while(childIterator.hasNext()) {
            if(isFirst) {
                isFirst = false;
            } else {
                buffer.append(":"); //$NON-NLS-1$
            }
            childIterator.next().writeFormattedText(buffer);
        }

        buffer.append("}"); //$NON-NLS-1$

    }

    @Override
    public void dumpFormattedXMLQuery(XQETrace trace) {

        trace.beginElement("apply", -1); //$NON-NLS-1$
        if(this.getCachingId() != 0) {
            trace.attribute("id", this.getCachingId()); //$NON-NLS-1$
        }
        trace.beginElement("rangeSet", -1); //$NON-NLS-1$
        trace.endElement();
        // print children
        Iterator<IXQEQueryNode> childIterator = getChildrenIterator();
        while(childIterator.hasNext()) {
            childIterator.next().dumpFormattedXMLQuery(trace);
        }

        trace.endElement();

    }

    @Override
    public int isValidPlannedQuery() {

        // An empty range returns -1 without consulting the children.
        if(this.getNumberChildren() == 0) {
            return -1;
        }
        // nothing wrong with this node, validate the children
        return super.isValidPlannedQuery();
    }

    @Override
    public int[] getRequiredCategoriesForChildAtIndex(int index) {

        int[] categories = null;

        // Only the first two positions, the ends of the range, are constrained to members; any
        // other index gets an empty category list.
        if((index == 0 ) || (index == 1)) {
            
            categories = new int[]{OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER};
        } else {
            categories = new int[0];
        }
        return categories;
    }

    @Override
    public MDXHierInfo getHierarchyInfo() {
        throwOnInvalidChildCategories();
        MDXHierInfo hierInfo = null;

        Iterator<IXQEQueryNode> it = getChildrenIterator();
        // Merge rule: the first child's info is kept unless it projects no hierarchies, in which
        // case the next child's info replaces it. A later child that projects hierarchies must
        // match the kept projection, or PLN_InvalidHierarchies is thrown; a child projecting none
        // is skipped. For example, if the first end projects nothing and the second projects one
        // hierarchy, the result is the second end's info.
        while(it.hasNext()) {
            MDXHierInfo opInfo = ((AbstractMDXNode)it.next()).getHierarchyInfo();
            if(hierInfo == null) {
                hierInfo = opInfo;
            }
            else {
                if(hierInfo.getNumProjectedHierarchies() == 0) {
                    hierInfo = opInfo;
                }
                else if(opInfo.getNumProjectedHierarchies() > 0
                        && ! hierInfo.compareProjectedHierarchies(opInfo) ) {
                    throw new XQERuntimeException(XQEMessageKeys.PLN_InvalidHierarchies);
                }
            }
        }

        if(hierInfo != null) {
            return hierInfo;
        }
        // With no children an empty MDXHierInfo is returned instead of null.
        return new MDXHierInfo();
    }

    @Override
    protected MDXLevelInfo getLevelInfo(IHierarchy hierarchy) {
        throwOnInvalidChildCategories();
        MDXLevelInfo exprInfo = null;

        Iterator<IXQEQueryNode> it = getChildrenIterator();
        // Unlike getHierarchyInfo there is no exemption for children that project nothing: every
        // child's hierarchies must match the first child's, and their levels are unioned into the
        // level info object of the first child, which is what gets returned.
        while(it.hasNext()) {
            MDXLevelInfo opInfo = ((AbstractMDXNode)it.next()).getLevelInfo(hierarchy);
            if(exprInfo == null) {
                exprInfo = opInfo;
            }
            else {
                if(! exprInfo.getHierarchyInfo().compareProjectedHierarchies(opInfo.getHierarchyInfo()) ) {                    
                    throw new XQERuntimeException(XQEMessageKeys.PLN_InvalidHierarchies);
                }
                exprInfo.unionProjectedHierarchies(opInfo);
            }
        }

        if(exprInfo != null) {
            return exprInfo;
        }
        return new MDXLevelInfo();
    }

    @Override
    public int getMinimumNumberChildren() {
        return 0;
    }

    /**
     * Both list checks and projectsNonCalculatedMember come down to the range having at least one
     * child.
     */
    public boolean isListOfNonDuplicatedBaseMembers() {
        throwOnInvalidChildCategories();
        return !isEmpty();
    }

    public boolean isListOfBaseMembers() {
        throwOnInvalidChildCategories();
        return !isEmpty();
    }

    @Override
    public boolean projectsCalculatedMember() {
        return false;
    }

    @Override
    public boolean projectsNonCalculatedMember() {
        throwOnInvalidChildCategories();
        return !isEmpty();
    }

    @Override
    public boolean projectsOnlyAscendantsOrDescendantsOfCurrentMember(boolean ignoreCalculatedMembers) {
        throwOnInvalidChildCategories();
        Iterator<IXQEQueryNode> it = getChildrenIterator();
        while(it.hasNext()) {
            IXQEQueryNode child = it.next();
            // Each end must be an ascendant or descendant of the current member; an empty range
            // passes.
            if(! ((AbstractMDXMember)child).isAscendantOrDescendantOfCurrentMember()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean couldResolveToEmptySet(boolean ignoreTags, boolean ignoreRaggedUnbalanced, boolean ignoreNonEmpty) {
        throwOnInvalidChildCategories();
        Iterator<IXQEQueryNode> it = getChildrenIterator();
        while(it.hasNext()) {
            IXQEQueryNode child = it.next();
            // The set could be empty if every end could resolve to an empty member, which includes
            // having no children; as soon as one end cannot, the answer comes from
            // couldResolveToEmptySetForProvider using only the ignoreNonEmpty flag.
            if(!((AbstractMDXMember)child).couldResolveToEmptyMember()) {
                return couldResolveToEmptySetForProvider(ignoreNonEmpty);
            }
        }
        return true;
    }

    public boolean containsMemberOrTupleExpression() {
        throwOnInvalidChildCategories();
        return true;
    }

    public boolean containsSetExpression() {
        return false;
    }

    @Override
    public boolean isHierarchized() {
        throwOnInvalidChildCategories();
        // Counted as hierarchized only when it projects at most one tuple, which here means zero
        // or one child.
        return projectsAtMostOneTuple();
    }

    @Override
    public boolean projectsAtMostOneTuple() {
        throwOnInvalidChildCategories();
        // False whenever two or more children are present, even if both ends name the same member.
        if( !isEmpty()
                && getNumberChildren() != 1) {
            return false;
        }
        return true;
    }

    @Override
    public boolean projectsDuplicates() {
        throwOnInvalidChildCategories();
        return false;
    }

    @Override
    public boolean isEmpty() {
        throwOnInvalidChildCategories();
        return getNumberChildren() == 0;
    }

    @Override
    public boolean projectsOnlyExplicitMembers(IHierarchy hierarchy) {
        throwOnInvalidChildCategories();
        return !isEmpty();
    }

    @Override
    public boolean projectsOnlyCalculatedMembers(IHierarchy hierarchy) {
        throwOnInvalidChildCategories();
        // An empty range returns true because the loop never runs; otherwise every end must
        // project only calculated members.
        for(IXQEQueryNode child : getChildren()) {
            if(!((AbstractMDXMember)child).projectsOnlyCalculatedMembers(hierarchy)) {
                return false;
            }
        }
        return true;
    }

    
    @Override
    public MDXOOMInfo computeOOM(MDXOOMContext context) {
        // A null hierarchy asks for level info over all projected hierarchies. An estimate is
        // produced only when exactly one hierarchy is projected and it has at least one level;
        // otherwise the unknown order of magnitude is returned.
        MDXLevelInfo lvlInfo = getLevelInfo(null);
        if (lvlInfo.getHierarchyInfo().getNumProjectedHierarchies() != 1) {
            return MDXOOMInfo.unkownOOM();
        }
        List<ILevel> lvls = lvlInfo.getProjectedLevels(lvlInfo.getHierarchyInfo().getProjectedHierarchy(0));
        if (lvls.isEmpty()) {
            return MDXOOMInfo.unkownOOM();
        }
        double n = 0;
        HashMap< ILevel , Double > mp = new HashMap< ILevel, Double >();
        // Each level's order of magnitude is turned into a number, added to the total and kept per
        // level in the map; for example, levels worth 10 and 1000 give a total of 1010.
        for (ILevel lvl:lvls) {
            double nl = MDXOOMInfo.getNumberFromOOM(lvl.getOrderOfMagnitude());
            n += nl;
            
            mp.put(lvl, nl);
        }
        return MDXOOMInfo.createOOMInfo(n , mp);
    }
}
