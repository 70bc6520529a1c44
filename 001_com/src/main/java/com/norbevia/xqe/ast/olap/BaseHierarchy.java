/*
 * Query-tree node that stands for one metadata hierarchy, stored under the "hierarchy" property by
 * bind. Formatting, XML tracing, expression comparison, hierarchy info, level info and
 * referenced-hierarchy collection all read that property. So bind must be called before any of
 * them, or they throw a NullPointerException. When an "externalName" property is present, text and
 * trace output print it instead of the hierarchy's unique name.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Set;

public final class BaseHierarchy extends AbstractMDXHierarchy {

	/**
	 * Property key that bind writes and getHierarchy reads; getSyntaxProperties also lists it.
	 */
	public static final String  PROP_CUSTOM_IHIERARCHY = "hierarchy";

    public int getType() {
        return OLAPNodeTypeEnum.MDX_BASE_HIERARCHY;
    } //end of getType

    public boolean isOfCategory(int objectType) {
        boolean rc = false;
        if (objectType == OLAPNodeTypeEnum.MDX_BASE_HIERARCHY) {
            rc = true;
        } else {
            rc = super.isOfCategory(objectType);
        }
        return rc;
    }

    public IHierarchy getHierarchy() {
        return (IHierarchy) getPropertyValue(PROP_CUSTOM_IHIERARCHY);
    } //end getHierarchy

    /**
     * Returns the dimension for the current base hierarchy
     *
     * @return  the resolved dimension for this hierarchy node
     */
    public IDimension getDimension() {
        // If bind has not been called, getHierarchy returns null and this call throws a
        // NullPointerException.
        return getHierarchy().getDimension();
    } //end getDimension

    public void bind(IHierarchy hierarchy) {
        setPropertyValue(PROP_CUSTOM_IHIERARCHY, hierarchy);
    } //end bind

    public int isValidPlannedQuery() {
        int status = getId();

        // A bound hierarchy with no children gives -1; any other case returns the node id. For
        // example, a bound node with id 7 and zero children returns -1, while an unbound node with
        // id 7 returns 7.
        if ((this.getHierarchy() != null) && (this.getNumberChildren() == 0)) {
            status = -1;
        }
        return status;
    } // end of isValidPlannedQuery

    public int getMinimumNumberChildren() {
    	return 0;
    } // end of getMinimumNumber Children

    public void writeFormattedText(StringBuilder buffer) {
       // A set externalName takes precedence over the bound hierarchy's unique name;
       // dumpFormattedXMLQuery uses the same order.
       String externalName = (String)getPropertyValue("externalName");
       if (externalName != null) {
           buffer.append(externalName);
       } else {
           buffer.append(getHierarchy().getUniqueName());
       }
       return;
    } //end writeFormattedText

    public void dumpFormattedXMLQuery(XQETrace trace) {
        trace.beginElement("ci", -1);
        trace.attribute("type", "qs:hierarchy");

        String externalName = (String)getPropertyValue("externalName");
        if (externalName != null) {
            trace.data(externalName);
        } else {
            trace.data(getHierarchy().getUniqueName());
        }
        trace.endElement();
    } //end dumpFormattedXMLQuery

    /**
     * Returns true if and only if the nodes describe the same MDX expression and
     * calculation definitions do not need to match.
     */
    public boolean isSameExpression(IXQEQueryNode node, boolean compareCalcDefiniton) {
        boolean status = false;
        if (this.getType() == node.getType()) {
            // The cast follows the type-code check, and compareCalcDefiniton is not consulted, so
            // two nodes match only when their bound hierarchies are equal.
            if (this.getHierarchy().equals(((BaseHierarchy) node).getHierarchy())) {
                status = true;
            }
        }
        return status;
    } //end isSameExpression

    public MDXHierInfo getHierarchyInfo() {
        MDXHierInfo hierInfo = new MDXHierInfo();
        hierInfo.appendProjectedHierarchy(this.getHierarchy());
        return hierInfo;
    } //end getHierarchyInfo

    /* (non-Javadoc)
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXNode#getLevelInfo(com.norbevia.xqe.metadata.IHierarchy)
	 */
	@Override
    protected MDXLevelInfo getLevelInfo(IHierarchy hierarchy) {
        MDXLevelInfo levelInfo = new MDXLevelInfo();
        // A null argument acts as no filter, so the bound hierarchy is projected; otherwise it is
        // projected only when it equals the argument.
        if (hierarchy == null || this.getHierarchy().equals(hierarchy)) {
            levelInfo.addProjectedHierarchy(this.getHierarchy());
        }
        return levelInfo;
	} //end getLevelInfo

    public void getReferencedHierarchies(Set<IHierarchy> hierarchies, Set<AbstractMDXNode> visited) {
        // As a leaf, the node adds its own hierarchy and walks no children, so the visited set is
        // not touched.
        hierarchies.add(this.getHierarchy());

        return;
    } //end getReferencedHierarchies


	public String[] getSyntaxProperties() {
		String [] props = new String [1];
		props[0] = PROP_CUSTOM_IHIERARCHY ;
		return props;
	}

	public String[] getChecksumProperties() {
		// Returns an empty array, so no property of this node is listed as a checksum property,
		// unlike the single syntax property.
		String [] props = new String [0];
		return props;
	}
} //end BaseHierarchy
