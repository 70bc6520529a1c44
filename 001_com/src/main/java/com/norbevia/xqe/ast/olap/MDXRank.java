/*
 * Models the MDX RANK function, whose children are a tuple, the set it is ranked within and an
 * optional value expression, and writes it as RANK(...) text or as an apply/rank trace element.
 * Its planning role is to change the context seen by the third child: both the hierarchy-info and
 * level-info hooks add or substitute the hierarchies of the set at position 1 when the child asked
 * about sits at position 2. A null cell decoration can be attached as a property.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.OLAPNullCellDecoration;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Iterator;

/*
 * The MDX RANK function: ranks the first child within the set given as the
 * second child, with an optional third child.
 */
public class MDXRank extends AbstractMDXNumericValueFunction {

    //Property name that stores the null cell decoration
    public static final String PROPERTY_NULL_CELL_DECORATION = "nullCellDecoration";

    public MDXRank() {
    }

    @Override
    public int getType() {
        return OLAPNodeTypeEnum.MDX_RANK;
    }

    @Override
    public boolean isOfCategory(int category) {
        if (category == OLAPNodeTypeEnum.MDX_RANK) {
              return true;
          } else {
              return super.isOfCategory(category);
          }
    }

    @Override
    public int getMinimumNumberChildren() {
        return 2;
    }

    @Override
    protected void appendContextHierarchyInfoForChild(AbstractMDXNode child, MDXHierInfo parentContextInfo) {

        // Only the optional third child, at position 2, sees the ranking set's hierarchies added
        // to its context; the tuple and the set add nothing here.
        if(getPositionOfChild(child) == 2) {

            MDXHierInfo op1ExprInfo = ((AbstractMDXSet)getChild(1)).getHierarchyInfo();
            parentContextInfo.unionHierInfo(op1ExprInfo);
        }
    }

    @Override
    protected MDXLevelInfo getContextLevelInfoForChild(AbstractMDXNode child,
            AbstractMDXNode contextBoundary, IHierarchy hierarchy) {

        // The children must satisfy their categories, the child must be one of this node's
        // children, and a parent, if any, must be an MDX node; a root that is not the given
        // context boundary also fails with PLN_PlanFailed.
        if((!validateChildCategories()) || (! isParentOf(child)) ) {
            throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
        }

        if(getParent() != null && ! getParent().isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE) ) {
            throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
        }
        if(getParent() == null && contextBoundary != null && this != contextBoundary) {
            throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
        }
        MDXLevelInfo parentContextInfo = null;
        // Context is gathered by asking the parent recursively until the context boundary or the
        // root is reached, where an empty MDXLevelInfo starts the chain.
        if(getParent() != null && this != contextBoundary) {
            parentContextInfo = ((AbstractMDXNode)getParent()).getContextLevelInfoForChild(this, contextBoundary, hierarchy);
        }
        else {
            parentContextInfo = new MDXLevelInfo();
        }

        // For the third child, the set at position 1 supplies its level info for the override
        // below; the tuple and the set get the parent's context unchanged.
        if(getPositionOfChild(child) == 2) {

            MDXLevelInfo op1ExprInfo = ((AbstractMDXSet)getChild(1)).getLevelInfo(hierarchy);
            
            // If there is a specific hierarchy in context, and the expression does not project that hierarchy,
            // leave parentContextInfo unmodified.  Otherwise replace the specific hierarchy projection.
            if(hierarchy == null) {
                // The hierarchy is null, so replace all projections.
                parentContextInfo.replaceProjectedHierarchies(op1ExprInfo);
            }
            else if (op1ExprInfo.getHierarchyInfo().projectsHierarchy(hierarchy)) {
                parentContextInfo.replaceProjectedHierarchy(op1ExprInfo, hierarchy);
            }
        }

        return parentContextInfo;
    }

    @Override
    public int[] getRequiredCategoriesForChildAtIndex(int index) {

        int[] categories = null;

        // Index 0 takes a tuple, 1 a set and 2 a value expression; further indices get an empty
        // list.
        if(index == 0) {
            categories = new int[]{OLAPNodeTypeEnum.ABSTRACT_MDX_TUPLE};
        } else if(index == 1) {
            categories = new int[]{OLAPNodeTypeEnum.ABSTRACT_MDX_SET};
        } else if(index == 2) {
            categories = new int[]{OLAPNodeTypeEnum.ABSTRACT_MDX_VALUE_EXPRESSION};
        } else {
            categories = new int[0];
        }
        return categories;
    }

    @Override
    public void writeFormattedText(StringBuilder buffer) {

        buffer.append("RANK"); //$NON-NLS-1$
        buffer.append("("); //$NON-NLS-1$
        boolean isFirst = true;
        // append children

        Iterator<IXQEQueryNode> childIterator = getChildrenIterator();
        // Children are separated by a comma and a space, e.g. RANK(t, s), or RANK(t, s, v) with
        // the third child.
        while(childIterator.hasNext()) {
            if(isFirst) {
                isFirst = false;
            } else {
                buffer.append(", "); //$NON-NLS-1$
            }
            childIterator.next().writeFormattedText(buffer);
        }

        buffer.append(")"); //$NON-NLS-1$

    }

    @Override
    public void dumpFormattedXMLQuery(XQETrace trace) {

        trace.beginElement("apply", -1); //$NON-NLS-1$
        if(this.getCachingId() != 0) {
            trace.attribute("id", this.getCachingId()); //$NON-NLS-1$
        }

        trace.beginElement("rank", -1); //$NON-NLS-1$
        trace.endElement();

        // print children
        Iterator<IXQEQueryNode> childIterator = getChildrenIterator();
        while(childIterator.hasNext()) {

            childIterator.next().dumpFormattedXMLQuery(trace);
        }

        trace.endElement();

    }

    /**
     * Stored and read back under PROPERTY_NULL_CELL_DECORATION; nothing else in this class reads
     * it.
     */
    public void setNullCellDecoration(OLAPNullCellDecoration nullCellDecoration) {
        this.setPropertyValue(PROPERTY_NULL_CELL_DECORATION, nullCellDecoration);
    }

    public OLAPNullCellDecoration getNullCellDecoration() {
        return (OLAPNullCellDecoration)this.getPropertyValue(PROPERTY_NULL_CELL_DECORATION);
    }

}
