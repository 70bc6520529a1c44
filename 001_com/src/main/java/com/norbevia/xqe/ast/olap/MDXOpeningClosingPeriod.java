/*
 * Represents a member-returning node that picks the opening or closing period of a level. The
 * choice is stored as an Integer property that the constructor sets to opening. Child 0 must be a
 * level and an optional child 1 a member. Hierarchy and level information come from the level
 * child, while the member child only decides whether a calculated member is projected. The
 * function code selects both the upper-case MDX name and the XML trace name, and an unknown code
 * throws a planning failure.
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
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.Iterator;

public final class MDXOpeningClosingPeriod extends AbstractMDXMember {

    // Custom properties
    public static final String PROPERTY_RELATIVE_MEMBER_FUNCTION = "mdxMemberFunction";

    // Custom properties values for the PROPERTY MDX_MEMBER_FUNCTION
    public static final int OPENINGPERIOD_FUNCTION = 0;
    public static final int CLOSINGPERIOD_FUNCTION = 1;

    public MDXOpeningClosingPeriod() {
        // Sets the property up front so getFunctionProperty works on a fresh node; callers switch
        // to the closing form with setFunctionProperty(CLOSINGPERIOD_FUNCTION).
        setFunctionProperty(OPENINGPERIOD_FUNCTION);
    }

    // ----------------------------------------------------------------//
    // Overrides from IXQENode                                         //
    // ----------------------------------------------------------------//

    @Override
    public int getType() {
        return OLAPNodeTypeEnum.MDX_OPENINGCLOSINGPERIOD;
    }

    @Override
    public boolean isOfCategory(int category) {
        if (category == OLAPNodeTypeEnum.MDX_OPENINGCLOSINGPERIOD) {
            return true;
        }

        return super.isOfCategory(category);
    }

	@Override
	public String getMDXTextName() {
		// For code 1 this returns "CLOSINGPERIOD"; an unknown code throws.
		return getMDXFunctionName();
	}

	@Override
	public void dumpFormattedXMLQuery(XQETrace trace) {

	    // Writes apply, then an empty openingPeriod or closingPeriod element, then each child in
	    // order.
	    trace.beginElement("apply", -1);
	    trace.beginElement(getMDFunctionName(), -1);
	    trace.endElement();

	    for (Iterator<IXQEQueryNode> childIterator = getChildrenIterator(); childIterator.hasNext(); ) {
	        IXQEQueryNode  child = childIterator.next();
	        child.dumpFormattedXMLQuery(trace);
	    }
	    trace.endElement();
	}
   
	@Override
	public int[] getRequiredCategoriesForChildAtIndex(int index) {
		int[] categories = null;
        switch (index) {
        case 0:
            // Index 0 must be a level and index 1 a member; the minimum of one child lets the
            // member be omitted.
            categories = new int[] { OLAPNodeTypeEnum.ABSTRACT_MDX_LEVEL };
            break;
		case 1:
            categories = new int[] { OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER };
            break;
        default:
            categories = new int[0];
            break;
        }
        return categories;
	}

	@Override
	public int getMinimumNumberChildren() {
		return 1;
	}

    /**
     * @return string representation of the multidimensional function name
     */
    private String getMDFunctionName() {
        String mdFunctionName = null;
        int operatorType = getFunctionProperty();
        switch (operatorType) {
        case OPENINGPERIOD_FUNCTION:
            mdFunctionName = "openingPeriod";
            break;
        case CLOSINGPERIOD_FUNCTION:
            mdFunctionName = "closingPeriod";
			break;
        default:
            throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
        }
        return mdFunctionName;
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        trace.attribute("functionName", getMDFunctionName());
    }

    /**
     * @return  the function type as integer
     */
    public int getFunctionProperty() {
        return ((Integer) getPropertyValue(PROPERTY_RELATIVE_MEMBER_FUNCTION)).intValue();
    }

    /**
     * @param type  the type of the function as int value
     */
    public void setFunctionProperty(int type) {
        setPropertyValue(PROPERTY_RELATIVE_MEMBER_FUNCTION, XQEIntegerPool.getInteger(type));
    }

    /**
     * @return string representation of the MDX function name
     */
    private String getMDXFunctionName() {
        String mdxFunctionName = null;
        int operatorType = getFunctionProperty();
        switch (operatorType) {
        case OPENINGPERIOD_FUNCTION:
            mdxFunctionName = "OPENINGPERIOD";
            break;
        case CLOSINGPERIOD_FUNCTION:
            mdxFunctionName = "CLOSINGPERIOD";
			break;
        default:
            throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
        }
        return mdxFunctionName;
    }

	@Override
	public MDXHierInfo getHierarchyInfo() {
		// Validates child categories first, so the unchecked cast of child 0 to a level below
		// cannot see a wrong category.
		throwOnInvalidChildCategories();

		AbstractMDXLevel level = (AbstractMDXLevel)(getChild(0));
		return level.getHierarchyInfo();
	}

    @Override
    protected MDXLevelInfo getLevelInfo(IHierarchy hierarchy) {
        throwOnInvalidChildCategories();

        AbstractMDXLevel level = (AbstractMDXLevel)(getChild(0));
        MDXLevelInfo levelInfo = level.getLevelInfo(hierarchy);

        // An empty level info is returned as is. Otherwise the projected levels are adjusted by an
        // offset of 0 against the first projected hierarchy of the level's own info.
        if (!levelInfo.isEmpty()) { // hierarchy is valid and projected (normal case)
            IHierarchy projHierarchy = levelInfo.getHierarchyInfo().getProjectedHierarchy(0);
            levelInfo.adjustProjectedLevelsByOffset(projHierarchy, 0);
        }

        return levelInfo;
    }

    public boolean projectsCalculatedMember() {
        throwOnInvalidChildCategories();

        // True only when a second child exists and reports itself as calculated; a node with just
        // the level child counts as projecting a non-calculated member.
        if (getNumberChildren() == 2 && ((AbstractMDXMember) getChild(1)).isCalculatedMember()) {
            return true;    
        } else {
            return false;
        }
    }

    public boolean projectsNonCalculatedMember() {
        // This is the exact complement, so it also runs the child-category validation.
        return !projectsCalculatedMember();
    }

    @Override
    public MDXOOMInfo computeOOM(MDXOOMContext context) {
        MDXLevelInfo lvlInfo = getLevelInfo();
        
        // One non-measure hierarchy with exactly one projected level yields oneMemberFromLevel for
        // that level. Two hierarchies, or one hierarchy with two projected levels, fall through to
        // unkownOOM.
        if (lvlInfo.getHierarchyInfo().getNumberOfNonMeasureHierarchiesProjected() == 1 &&
                lvlInfo.getNumProjectedLevels(lvlInfo.getHierarchyInfo().getProjectedHierarchy(0)) == 1) {
            
            // Presence of exactly one projected level in exactly one hierarchy guarantees one
            // member as the OOM
            return MDXOOMInfo.oneMemberFromLevel(lvlInfo.getProjectedLevels(
                lvlInfo.getHierarchyInfo().getProjectedHierarchy(0)).get(0));
        }
        else {
            return MDXOOMInfo.unkownOOM();
        }
    }

}
