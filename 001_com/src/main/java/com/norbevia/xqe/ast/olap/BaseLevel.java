package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Set;

/**
 * Level node bound to a metadata level. Its hierarchy info is the hierarchy of that level.
 */
public final class BaseLevel extends AbstractMDXLevel {

	public static final String PROP_CUSTOM_ILEVEL = "level";


    public void bind(ILevel aLevel) {
        setPropertyValue(PROP_CUSTOM_ILEVEL, aLevel);
    } //end bind

    public int getType() {
        return OLAPNodeTypeEnum.MDX_BASE_LEVEL;
    } //end getType

    public boolean isOfCategory(int objectType) {
        boolean rc = false;
        if (objectType == OLAPNodeTypeEnum.MDX_BASE_LEVEL) {
            rc = true;
        } else {
            rc = super.isOfCategory(objectType);
        } // end else
        return rc;
    } // end isOfCategory


    public void writeFormattedText(StringBuilder buffer) {
        String externalName = (String) getPropertyValue("externalName");
        if (externalName != null) {
            buffer.append(externalName);
        } else {
        	// With neither an external name nor a bound level, nothing is written.
        	if (getLevel() != null) {
	            buffer.append(getLevel().getUniqueName());
        	}
        }
    } //end writeFormattedText

    public void dumpFormattedXMLQuery(XQETrace trace) {
        trace.beginElement("ci", -1);
        trace.attribute("type", "qs:level");
        if (getLevel() != null) {
            trace.data(getLevel().getUniqueName());
        }
        trace.endElement();
    } //end dumpFormattedXMLQuery

    public boolean isSameExpression(IXQEQueryNode node, boolean compareCalcDefiniton) {
        boolean status = false;

        if ((this.getType() == node.getType())
                && (this.getLevel().compareTo(((BaseLevel) node).getLevel()) == 0)) {
            status = true;
        } //end if
        return status;
    } //end isSameExpression

    @Override
    public int isValidPlannedQuery() {
        int status = getId();

        // As with hierarchies, the query is valid (-1) only when a level is bound and the node has
        // no children. Otherwise the node's id is returned.
        if ((this.getLevel() != null) && (this.getNumberChildren() == 0)) {
            status = -1;
        }
        return status;
    } // end of isValidPlannedQuery

    @Override
    public int getMinimumNumberChildren() {
    	return 0;
    } // end of getMinimumNumber Children

    public ILevel getLevel() {
        return (ILevel) getPropertyValue(PROP_CUSTOM_ILEVEL);
    } //end getLevel

    public MDXHierInfo getHierarchyInfo() {
        MDXHierInfo hierInfo = new MDXHierInfo();
        hierInfo.appendProjectedHierarchy(this.getLevel().getHierarchy());
        return hierInfo;
    }

    /* (non-Javadoc)
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXNode#getLevelInfo(com.norbevia.xqe.metadata.IHierarchy)
	 */
    @Override
    protected MDXLevelInfo getLevelInfo(IHierarchy hierarchy) {
        MDXLevelInfo exprInfo = new MDXLevelInfo();
        // A null hierarchy argument matches any hierarchy; otherwise the level is projected only
        // when its hierarchy is the given one.
        if (hierarchy == null || this.getLevel().getHierarchy().equals(hierarchy)) {
            exprInfo.addProjectedHierarchy(this.getLevel());
        }
        return exprInfo;
	} //end getLevelInfo

    public void getReferencedHierarchies(Set<IHierarchy> hierarchies, Set<AbstractMDXNode> visited) {
        hierarchies.add(this.getLevel().getHierarchy());

        return;
    }

	public String[] getSyntaxProperties() {
		String [] props = new String [1];
		props[0] = PROP_CUSTOM_ILEVEL ;
		return props;
	}

	/**
	 * Return the lowest projected level that belongs to the given hierarchy for this level node
	 * @param hierarchy the hierarchy to find the lowest projected level from
	 * @return the lowest projected level that belongs to the given hierarchy for this level node
	 */
	@Override
	public ILevel getLowestReferencedLevel(IHierarchy hierarchy) {
		return this.getLevelInfo(hierarchy).getLowestProjectedLevel(hierarchy);
	}

	/**
	 * Return the highest projected level that belongs to the given hierarchy for this level node
	 * @param hierarchy the hierarchy to find the highest projected level from
	 * @return the highest projected level that belongs to the given hierarchy for this level node
	 */
	@Override
	public ILevel getHighestReferencedLevel(IHierarchy hierarchy) {
		return this.getLevelInfo(hierarchy).getHighestProjectedLevel(hierarchy);
	}

	/**
	 * This method is only meant to be called on MDXAxis children
	 * @return a boolean indicating if this level's hierarchy has exactly one
	 * projected non-calculation level in the enclosing axis.
	 */
	@Override
	public boolean onlyProjectsLevelsFromDifferentHierarchies() {
		// Assumes an edge ancestor exists, since this is to be called only on axis children.
		MDXEdge theEdge = (MDXEdge)this.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
		IHierarchy iHierarchy = this.getLevel().getHierarchy();
		MDXLevelInfo mdxLevelInfo = theEdge.getLevelInfo(iHierarchy);
		// levels that appear in CREATE MEMBER statements are OK
		mdxLevelInfo.removeCalculationLevels(iHierarchy);
		return mdxLevelInfo.getNumProjectedLevels(iHierarchy) == 1;
	}

} //end BaseLevel
