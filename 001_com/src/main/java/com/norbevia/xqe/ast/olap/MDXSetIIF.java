package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Iterator;
import java.util.List;

/**
 * <code>MDXSetIIF</code> is the AST representation of a set function with 
 * 3 arguments: (condition, truePart, falsePart).<p/>
 * <p/>
 * If the condition is <b>true</b>, the set is built from 
 * <b>truePart</b>.<br/>
 * Otherwise the set is built from 
 * <b>falsePart</b>.
 * <p/>
 * The formatted text is "IIF"; the XML formatted query uses a
 * MATHML piecewise construct with one piece and an otherwise part.
 * <p/>
 * <code>1021 MDXMemberSet IIF(MDXBooleanTerminal, AbstractMDXMemberSet, AbstractMDXMemberSet)</code>
 * <table border="1" cellpadding="3">
 *     <caption>IIF(<u>condition</u>, <u>truePart</u>, <u>falsePart</u>)</caption>
 *     <tr bgcolor="#EEEEFF">
 *         <td>Type</td>
 *         <td>Part</td>
 *         <td>Annotation</td>
 *     </tr>
 *     <tr>
 *         <td>1071</td>
 *         <td>condition</td>
 *         <td>if <b>true</b>, this makes the <b>truePart</b></td>
 *     </tr>
 *     <tr>
 *         <td>1021</td>
 *         <td>truePart</td>
 *         <td>defines the elements of the returned set if condition is <b>true</b></td>
 *     </tr>
 *     <tr>
 *         <td>1021</td>
 *         <td>falsePart</td>
 *         <td>defines the elements of the returned set if condition is <b>false</b></td>
 *     </tr>
 * </table>
 *
 */
public final class MDXSetIIF extends AbstractMDXSet
{
    /**
     * Valid number of children.
     */
    private static final int VALID_NUM_ARGS = 3;

    /**
     * Get the type
     *
     * @return an int which represents the categorization of the class for
     *         the purpose of grouping
     */
    public int getType()
    {
        return OLAPNodeTypeEnum.MDX_SET_IIF;
    }

    /**
     * Inquiry as to whether this MDX iif belongs to a certain
     * category. This node qualifies as a MDX set IIF,
     * in which case this method returns true; and if not,
     * the inherited logic is called.
     *
     * @param category is the category (type) of node to be asked
     *
     * @return true if the node belongs to the category that was requested;
     *         false if the node does not belong to the category that was requested.
     */
    public boolean isOfCategory(int category)
    {
        if (category == OLAPNodeTypeEnum.MDX_SET_IIF)
            return true;
        return super.isOfCategory(category);
    }

    /**
     * Applies writeFormattedText to the sub-tree of this node.
     * Separates the sub-tree content with commas.
     *
     * @param buffer will be filled with nodes
     */
    public void writeFormattedText(StringBuilder buffer)
    {
        buffer.append("IIF");
        buffer.append("(");
        boolean isFirst = true;
        // The children are written in stored order with ", " between them, for example "IIF(cond,
        // a, b)".
        for (Iterator<IXQEQueryNode> it = getChildrenIterator(); it.hasNext(); ) {
            if (isFirst) {
                isFirst = false;
            }
            else {
                buffer.append(", ");
            }
            it.next().writeFormattedText(buffer);
        }
        buffer.append(")");
    }

    /**
     * Dumps this node to an XML formatted query as a piecewise construct.
     * <p/>
     * The piece holds <code>truePart</code> followed by <code>condition</code>.
     * <code>falsePart</code> will be printed in the otherwise element.
     *
     * @param trace trace object to write to
     */
    public void dumpFormattedXMLQuery(XQETrace trace)
    {
        trace.beginElement("piecewise", -1);
        trace.attribute("type", "qs:ifThenElse");
        trace.beginElement("piece", -1);
        // In the XML form the true part comes before the condition inside the piece, unlike the
        // text form, which keeps the order condition, true part, false part. The false part goes
        // in the otherwise element.
        getChild(1).dumpFormattedXMLQuery(trace);
        getChild(0).dumpFormattedXMLQuery(trace);
        trace.endElement();
        trace.beginElement("otherwise", -1);
        getChild(2).dumpFormattedXMLQuery(trace);
        trace.endElement();
        trace.endElement();
    }

    /**
     * The minimum number of children.
     *
     * @return 3
     */
    public int getMinimumNumberChildren()
    {
        return VALID_NUM_ARGS;
    }

    /**
     * Get the categorization that is permitted for the 1st, 2nd and 3rd argument.
     *
     * @param index 0-based index.
     *
     * @return the validation array (an empty array for index value &gt;= 3) for
     *         a child in the nth location of the parameter.
     */
    public int[] getRequiredCategoriesForChildAtIndex(int index)
    {
        int[] categories = null;
        switch (index) {
        case 0:
        	// boolean expression category
        	categories = new int[] {OLAPNodeTypeEnum.ABSTRACT_MDX_BOOLEAN_EXPRESSION};
        	break;
        case 1:
        case 2:
        	// member set category
        	categories = new int[] {OLAPNodeTypeEnum.ABSTRACT_MDX_SET};
        	break;
        default:
        	categories = new int[] {};
        	break;
        }        
        return categories;
    }

    /**
     * Can this set resolve to the empty set?
     * It can if either truePart or falsePart can; otherwise the
     * provider specific answer is returned.
     *
     * @param crushTagConditionalOperators passed on to the children.
     *
     * @param crushRaggedUnbalancedOperators passed on to the children.
     *
     * @param crushNonEmpyOperators passed on to the children and the provider check.
     *
     * @return true if this subtree can <b>evaluate</b> to the empty set,
     *         or false if not.
     */
    public boolean couldResolveToEmptySet(boolean crushTagConditionalOperators,
                                          boolean crushRaggedUnbalancedOperators, 
                                          boolean crushNonEmpyOperators)
    {
        throwOnInvalidChildCategories();
        // The IIF can only be non-empty when neither branch can be empty. In that case the
        // provider decides. If either branch can be empty, the answer is true.
        if (!((AbstractMDXSet) getChild(1)).couldResolveToEmptySet(
                crushTagConditionalOperators,
                crushRaggedUnbalancedOperators,
                crushNonEmpyOperators) &&
            !((AbstractMDXSet) getChild(2)).couldResolveToEmptySet(
                    crushTagConditionalOperators,
                    crushRaggedUnbalancedOperators,
                    crushNonEmpyOperators)) {
            // Ascertained that none of the possible sets would 
            // create the empty set.
            return couldResolveToEmptySetForProvider(crushNonEmpyOperators);
        }
        return true;
    }

    /**
     * Get the internal hierarchy information.
     * The hierarchies are gathered from the truePart and falsePart.
     * If one of them projects no hierarchies, the other one's information
     * is returned. Otherwise both must project the same hierarchies,
     * or an exception is thrown.
     *
     * @return the complete hierarchy information of this expression.
     */
    public MDXHierInfo getHierarchyInfo()
    {
        throwOnInvalidChildCategories();
        throwOnInvalidChildCategories();
        MDXHierInfo op2HierInfo = ((AbstractMDXSet) getChild(1)).getHierarchyInfo();
        MDXHierInfo op3HierInfo = ((AbstractMDXSet) getChild(2)).getHierarchyInfo();

        // A branch that projects no hierarchies takes no part. The other branch's information is
        // returned as it is, and it is not checked.
        if (op2HierInfo.getNumProjectedHierarchies() == 0) {
            return op3HierInfo;
        }
        if (op3HierInfo.getNumProjectedHierarchies() == 0) {
            return op2HierInfo;
        }
        // Neither of the two lists can be empty.
        if (op2HierInfo.compareProjectedHierarchies(op3HierInfo)) {
            return op2HierInfo;
        }
        throw new XQERuntimeException(XQEMessageKeys.MDX_InvalidMDXsetIIFExpr);
    }

    /**
     * Get the internal level information.
     *
     * <p/>
     *
     * @param hierarchy the hierarchy object which to check under.
     *
     * @return the level info object
     */
    protected MDXLevelInfo getLevelInfo(IHierarchy hierarchy)
    {
        throwOnInvalidChildCategories();
        MDXLevelInfo op2LevelInfo = ((AbstractMDXSet) getChild(1)).getLevelInfo(hierarchy);
        MDXLevelInfo op3LevelInfo = ((AbstractMDXSet) getChild(2)).getLevelInfo(hierarchy);
        // Unlike getHierarchyInfo, this method has no exception for a branch with no hierarchies.
        // Both branches must compare equal, and the true part's level info is widened in place and
        // returned.
        if (op2LevelInfo.getHierarchyInfo().compareProjectedHierarchies(
                op3LevelInfo.getHierarchyInfo())) {
            op2LevelInfo.unionProjectedHierarchies(op3LevelInfo);
        }
        else {
            throw new XQERuntimeException(XQEMessageKeys.MDX_InvalidMDXsetIIFExpr);
        }
        return op2LevelInfo;
    }

    /**
     * Can both nodes <b>evaluate</b> to an overlapping set of projected
     * descendants within the truePart or the falsePart?
     *
     * @return true or false
     */
    public boolean areIntersectingProjDescendants(AbstractMDXNode node1,
                                                  AbstractMDXNode node2)
    {
        throwOnInvalidChildCategories();
        if (node1 == null || node2 == null) {
            throwInternalError("node1 == null || node2 == null");
        }
        // Both nodes must be projected descendants of this node before the branches are searched
        // for an overlap. The same node is trivially intersecting with itself.
        boolean result = isProjectedDescendant(node1) && isProjectedDescendant(node2);
        if (result && node1 == node2) {
            return true;
        }
        if (result) {
            result = false;
            // <b>i</b> starts at 1: only the true and false parts are
            // taken into account, the first child is the condition.
            for (int i = 1;
                 i < getChildren().length && !result; i++) {
                result = ((AbstractMDXSet) getChild(i)).
                        areIntersectingProjDescendants(node1, node2);
            }
        }
        return result;
    }

    /**
     * Appends the projected calculated members of the truePart and the falsePart.
     * 
     */
    protected void appendProjectedCalculatedMembers(final List<MDXCalculatedMemberReference> calcMembers)
    {
        // Add calculated members from part 2 and 3
        ((AbstractMDXSet) getChild(1)).appendProjectedCalculatedMembers(calcMembers);
        ((AbstractMDXSet) getChild(2)).appendProjectedCalculatedMembers(calcMembers);
    }

    /*
     * (non-Javadoc)
     * @see com.norbevia.xqe.ast.olap.AbstractMDXSet#isRaggedUnbalancedCompensationApplicable()
     */
    public boolean isRaggedUnbalancedCompensationApplicable()
    {
        // Any call here is an error for this node type. The return statement only satisfies the
        // compiler, because throwInternalError is expected to throw.
        throwInternalError("Unexpected use of this method.");
        return false;
    }
}
