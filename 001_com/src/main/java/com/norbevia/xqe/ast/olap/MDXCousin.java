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

/** This class represents the Cousin function in OLAP context. */

public final class MDXCousin extends AbstractMDXMember {


    // methods from interface IXQEQueryNode

    /**
       Get the XQE-specific node type identifier ...
    */
    public int getType() { return OLAPNodeTypeEnum.MDX_COUSIN; }   // getType


    /**
       Checks to see if this node is of a certain node category.
       <P>
       See @see com.norbevia.xqe.ast.IXQEQueryNode#isOfCategory
    */
    public boolean isOfCategory(int searchCategory) {

        // going through the query node sub-type category
        if (searchCategory == OLAPNodeTypeEnum.MDX_COUSIN)
            return true;

        // Anything not matching the cousin type is passed to the member categories of the
        // superclass.
        return super.isOfCategory(searchCategory);
    }   // isOfCategory


    // AbstractMDXNode override ...

    /**
       Get the name associated with the MDX function/operator/construct
       represented by the node...
    */
    public String getMDXTextName() {
        return "COUSIN";
    }   // getMDXTextName


    // methods from interface IXQEQueryInfo

    /**
       Dump this IXQEQueryInfo into a trace.

       @param target Trace object in which to write the query info.
    */
    public void dumpFormattedXMLQuery(XQETrace target) {

        // Dump out XML ...
        // \<apply\>
        //     \<cousin\/\>child1 child2
        // \<\/apply\>
        target.beginElement ("apply", -1);

        target.beginElement ("cousin", -1);
        target.endElement();

        // just dump children ...
        Iterator<IXQEQueryNode> childIterator = getChildrenIterator();
        while (childIterator.hasNext()) {
            childIterator.next().dumpFormattedXMLQuery (target);
        }
        target.endElement();

    }   // dumpFormattedXMLQuery


    // methods from AbstractMDXNode

    /**
       getRequiredCategoriesForChildAtIndex() is used to dynamically
       determine what equivalence classes of child operand types (for any
       child position) a particular node can support.

       @param positionOfChild Index position of the child in question.
       @return An array (int[]) of operand types.
    */
    public int[] getRequiredCategoriesForChildAtIndex(int positionOfChild) {

        int[] resultTypes;
        switch (positionOfChild) {

            case 0:
                // fall-thru
            case 1:
                // Both operands must be of the member category, 1022.
                resultTypes = new int[] {
                    OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER};
                break;

            default:
                resultTypes = new int[0];

        }   // switch

        return resultTypes;
    }   // getRequiredCategoriesForChildAtIndex


    /**
       Get the hierarchy info for the MDX expression represented by this node.
       <P>
       This method returns the hierarchy info of the first child operand.
       If the operands for this node are not valid, this function will
       throw an exception.
       <P>
       @return MDXHierInfo Object representing the hier info for this node.
    */
    public MDXHierInfo getHierarchyInfo() {

        // Operands are checked before the cast, so a wrong child type fails here rather than with
        // a ClassCastException.
        throwOnInvalidChildCategories();

        // get child operand hierarchy info ...
        return ((AbstractMDXMember)getChild(0)).getHierarchyInfo();
    }   // getHierarchyInfo


    /**
       Get the level info for the MDX expression represented by this node.
       <P>
       @param positionedHierarchy Level info is bound to this hierarchy.
       If set to null, level info is needed for all hierarchies.
       @return MDXLevelInfo Object containing level info.
    */
    protected MDXLevelInfo getLevelInfo(IHierarchy positionedHierarchy) {

        throwOnInvalidChildCategories();

        // get child operand level info ...
        return ((AbstractMDXMember)getChild(0)).
            getLevelInfo(positionedHierarchy);
    }   // getLevelInfo


    /**
       Get the minimum number of children allowed by this node.
    */
    public int getMinimumNumberChildren() {
        // Two operands are required: the member to position and the member that gives the target.
        return 2;
    }   // getMinimumNumberChildren


    /**
       Compute an estimate of the potential of this expression
       for generating out-of-memory errors.
    */
    public MDXOOMInfo computeOOM(MDXOOMContext context) {
        // The result comes from the first operand's hierarchy and level, since the cousin keeps
        // both.
        MDXLevelInfo lvlInfo = getLevelInfo();
        // If we're returning one member from a specific level, we're resolving it.
        if (lvlInfo.getHierarchyInfo().getNumberOfNonMeasureHierarchiesProjected() == 1
                && lvlInfo.getNumProjectedLevels(lvlInfo.getHierarchyInfo()
                    .getProjectedHierarchy(0)) == 1) {
            // A single non-measure hierarchy at a single level means one member from that level,
            // so its cost can be bounded; anything else is unknown.
            return MDXOOMInfo.oneMemberFromLevel(lvlInfo.getProjectedLevels(
                lvlInfo.getHierarchyInfo().getProjectedHierarchy(0)).get(0));
        }
        // otherwise the cardinality of the result is not known
        return MDXOOMInfo.unkownOOM();
    }   // computeOOM

}   // MDXCousin
