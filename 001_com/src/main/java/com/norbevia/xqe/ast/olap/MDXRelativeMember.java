/*
 * Models an MDX member-relative function such as PREVMEMBER or LAG applied to the member in child
 * 0, with an integer code stored as a property choosing the function. The same code is mapped to
 * two names, an upper-case MDX keyword for query text and getMDXTextName, and a camel-case element
 * name for the XML trace; any code outside 0 to 5 makes either mapping throw PLN_PlanFailed.
 * Hierarchy and level info come straight from child 0, and a second child, the offset, is
 * constrained only for LEAD and LAG.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.olap.util.MDXOOMContext;
import com.norbevia.xqe.ast.olap.util.MDXOOMInfo;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

/*
 * Represents a member relative to another member in a hierarchy. The relative
 * function is selected by a property and defaults to PREVMEMBER.
 */

public final class MDXRelativeMember extends AbstractMDXMember {

    public static final String PROPERTY_RELATIVE_MEMBER_FUNCTION = "mdxMemberFunction"; //$NON-NLS-1$

    // Supported MDX member functions.
    public static final int PREVMEMBER_FUNCTION = 0;
    /**
     * Codes stored in PROPERTY_RELATIVE_MEMBER_FUNCTION; both switch statements below must stay in
     * step with them.
     */
    public static final int NEXTMEMBER_FUNCTION = 1;
    public static final int FIRSTSIBLING_FUNCTION = 2;
    public static final int LASTSIBLING_FUNCTION = 3;
    public static final int LEAD_FUNCTION = 4;
    public static final int LAG_FUNCTION = 5;

    public MDXRelativeMember() {
        // Sets the default code, so getRelativeMemberFunctionProperty has an Integer to unbox on a
        // freshly built node.
        setRelativeMemberFunctionProperty(PREVMEMBER_FUNCTION);
    }

    @Override
    public int getType() {
        return OLAPNodeTypeEnum.MDX_RELATIVEMEMBER;
    }


    @Override
    public boolean isOfCategory(int category) {
        if (category == OLAPNodeTypeEnum.MDX_RELATIVEMEMBER) {
              return true;
          } else {
              return super.isOfCategory(category);
          }
    }

    @Override
    public void writeFormattedText(StringBuilder buffer) {
        getChild(0).writeFormattedText(buffer);
        buffer.append("."); //$NON-NLS-1$
        buffer.append(getMDXRelativeMemberFunctionName());
        // A second child is written as an argument, so LAG with offset 2 on member m gives
        // m.LAG(2); with one child the output is just m.PREVMEMBER and so on.
        if (getNumberChildren() > 1) {
            buffer.append("("); //$NON-NLS-1$
            getChild(1).writeFormattedText(buffer);
            buffer.append(")"); //$NON-NLS-1$
        }
    }

    @Override
    public void dumpFormattedXMLQuery(XQETrace trace) {

        trace.beginElement("apply", -1); //$NON-NLS-1$
        // The function element uses the trace name, e.g. lag rather than LAG, and is followed by
        // the member and any offset.
        trace.beginElement(getMDRelativeMemberFunctionName(), -1);
        trace.endElement();

        getChild(0).dumpFormattedXMLQuery(trace);
        if(getNumberChildren() > 1) {
            getChild(1).dumpFormattedXMLQuery(trace);
        }

        trace.endElement();
    }

    @Override
    public int[] getRequiredCategoriesForChildAtIndex(int index) {

        int[] categories = new int[0];

        if(index == 0) {
            categories = new int[]{OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER};
        }
        else if(index == 1
                && (getRelativeMemberFunctionProperty() == LEAD_FUNCTION
                        || getRelativeMemberFunctionProperty() == LAG_FUNCTION) ) {
            categories = new int[]{OLAPNodeTypeEnum.ABSTRACT_MDX_NUMERIC_VALUE_EXPRESSION, OLAPNodeTypeEnum.COGMDX_PROPERTIES};
        }
        return categories;
    }

    @Override
    public MDXHierInfo getHierarchyInfo() {
        throwOnInvalidChildCategories();
        return ((AbstractMDXMember)getChild(0)).getHierarchyInfo();
    }

    @Override
    protected MDXLevelInfo getLevelInfo(IHierarchy hierarchy) {
        throwOnInvalidChildCategories();
        return ((AbstractMDXMember)getChild(0)).getLevelInfo(hierarchy);
    }

    @Override
    public int getMinimumNumberChildren() {
        return 1;
    }

    private String getMDRelativeMemberFunctionName() {

        String mdFunctionName = null;
        int operatorType = getRelativeMemberFunctionProperty();

        switch(operatorType) {
        case PREVMEMBER_FUNCTION:
            mdFunctionName = "previousMember"; //$NON-NLS-1$
            break;
        case NEXTMEMBER_FUNCTION:
            mdFunctionName = "nextMember"; //$NON-NLS-1$
            break;
        case FIRSTSIBLING_FUNCTION:
            mdFunctionName = "firstSibling"; //$NON-NLS-1$
            break;
        case LASTSIBLING_FUNCTION:
            mdFunctionName = "lastSibling"; //$NON-NLS-1$
            break;
        case LEAD_FUNCTION:
            mdFunctionName = "lead"; //$NON-NLS-1$
            break;
        case LAG_FUNCTION:
            mdFunctionName = "lag"; //$NON-NLS-1$
            break;
        default:
            throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
        }
        return mdFunctionName;
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        trace.attribute("functionName", getMDRelativeMemberFunctionName()); //$NON-NLS-1$
    }


    // property methods

    public int getRelativeMemberFunctionProperty() {
        return ((Integer)getPropertyValue(MDXRelativeMember.PROPERTY_RELATIVE_MEMBER_FUNCTION)).intValue();
    }

    public void setRelativeMemberFunctionProperty(int type) {

        // The code is boxed through XQEIntegerPool and is not range-checked here; an invalid value
        // fails only when one of the name lookups runs.
        setPropertyValue(MDXRelativeMember.PROPERTY_RELATIVE_MEMBER_FUNCTION, XQEIntegerPool.getInteger(type));
    }

    private String getMDXRelativeMemberFunctionName() {

        String mdxFunctionName = null;
        int operatorType = getRelativeMemberFunctionProperty();

        switch(operatorType) {
        case PREVMEMBER_FUNCTION:
            mdxFunctionName = "PREVMEMBER"; //$NON-NLS-1$
            break;
        case NEXTMEMBER_FUNCTION:
            mdxFunctionName = "NEXTMEMBER"; //$NON-NLS-1$
            break;
        case FIRSTSIBLING_FUNCTION:
            mdxFunctionName = "FIRSTSIBLING"; //$NON-NLS-1$
            break;
        case LASTSIBLING_FUNCTION:
            mdxFunctionName = "LASTSIBLING"; //$NON-NLS-1$
            break;
        case LEAD_FUNCTION:
            mdxFunctionName = "LEAD"; //$NON-NLS-1$
            break;
        case LAG_FUNCTION:
            mdxFunctionName = "LAG"; //$NON-NLS-1$
            break;
        default:
            throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
        }
        return mdxFunctionName;
    }

    // syntax property methods

    @Override
    public String[] getSyntaxProperties() {
        return new String[]{ MDXRelativeMember.PROPERTY_RELATIVE_MEMBER_FUNCTION };
    }

    @Override
    public MDXOOMInfo computeOOM(MDXOOMContext context) {
        // An estimate of one member is given only when the no-argument level info shows exactly
        // one non-measure hierarchy and exactly one level on projected hierarchy 0; for example, a
        // single projected level L yields one member from L. Anything else gives the unknown order
        // of magnitude.
        MDXLevelInfo lvlInfo =  getLevelInfo();
        if (lvlInfo.getHierarchyInfo().getNumberOfNonMeasureHierarchiesProjected() == 1 &&
                lvlInfo.getNumProjectedLevels(lvlInfo.getHierarchyInfo().getProjectedHierarchy(0)) == 1) {
          return MDXOOMInfo.oneMemberFromLevel(
              lvlInfo.getProjectedLevels(lvlInfo.getHierarchyInfo().getProjectedHierarchy(0)).get(0));
        }
        return  MDXOOMInfo.unkownOOM();
    }

    @Override
    public String getMDXTextName() {
      // Returns the upper-case MDX keyword, the same text writeFormattedText places after the dot.
      return getMDXRelativeMemberFunctionName();
    }
}
