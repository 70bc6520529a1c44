package com.norbevia.xqe.transformation.olap.slicer_detailfilter.normalization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXIn;
import com.norbevia.xqe.ast.olap.MDXExcept;
import com.norbevia.xqe.ast.olap.MDXIntersect;
import com.norbevia.xqe.ast.olap.MDXMembers;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

import java.util.List;

/**
 * Normalize a CogMDXIn Node.
 * 
 * <p>
 * Normalize a non-normalized CogMDXIn node in one of two ways:
 * 
 * <pre>
 * Plan A :
 * 
 * The first operand is an MDXMembers on a base hierarchy and the CogMDXIn is not negated.
 * The second operand is wrapped in a new parent node.
 * 
 * Plan B :
 * 
 * The first operand is replaced by a context independent MDXMembers on the base hierarchy of
 * the filter hierarchy. The second operand is wrapped in an MDXExcept (negated condition) or
 * an MDXIntersect (All set to True), whose first operand is the original first operand, or the
 * members of the single projected level of the filter hierarchy when the CogMDXIn correlates
 * on it.
 * </pre>
 * 
 * Post Conditions: 
 *      - The current node has been normalized.
 */
public final class NormalizeCogMDXIn extends Transformation
{

    /**
     * 
     * Constructor for NormalizeCogMDXIn.
     * 
     */
    public NormalizeCogMDXIn()
    {
        super();
        mName = "Normalize CogMDXIn.";
        mPassNumbers = new int[] { 7 };
        mTypes = new int[] { OLAPNodeTypeEnum.COGMDX_IN };
    }

    /**
     * Apply this transformation to the query node tree: {@inheritDoc}
     * 
     * 
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment env)
    {
        // get info from env.
        IXQENodeFactory factory = env.getNodeFactory();

        boolean isMemberDetailFilterUsingNOT = false;

        // convert the CogMDXIn node.
        CogMDXIn cogMDXInNode = (CogMDXIn) node;
        // check if this is one of the NOT CogMDXIn nodes.
        IXQEQueryNode parent = cogMDXInNode.getParent();
        // A NOT wrapper above the CogMDXIn is removed here and its negation is carried instead by
        // the flag, which later selects an except rather than an intersect.
        if (parent.getType() == OLAPNodeTypeEnum.MDX_NOT)
        {
            isMemberDetailFilterUsingNOT = true;
            parent.extract();
        }

        // Plan A is chosen only when the first operand is an MDXMembers over a base hierarchy, and
        // only when the condition is not negated.
        boolean plan1 = false;

        IHierarchy hier = null;
        IXQEQueryNode operand = null;

        // is the first operand the members of a base hierarchy ?
        if (cogMDXInNode.getChild(0).getType() == OLAPNodeTypeEnum.MDX_MEMBERS
                && cogMDXInNode.getChild(0).getChild(0).getType() == OLAPNodeTypeEnum.MDX_BASE_HIERARCHY)
        {
            plan1 = true;
        }

        // A negated condition always goes through the except or intersect plan, even when the
        // first operand already has the Plan A shape.
        if (plan1 && !isMemberDetailFilterUsingNOT)
        {
            // wrap the second operand in a new parent node.
            cogMDXInNode.getChild(1).insertParent(factory.createNode(OLAPNodeTypeEnum.MDX_DISTINCT));
        }
        else
        {
            // set filter (intersect, except) plan.
            operand = cogMDXInNode.getChild(0);
            // The second operand's level info provides the hierarchy it projects first, which is
            // tested for correlation before any fallback.
            MDXLevelInfo levelInfo = ((AbstractMDXSet) cogMDXInNode.getChild(1)).getLevelInfo();

            hier = levelInfo.getHierarchyInfo().getProjectedHierarchy(0);

            // When the CogMDXIn correlates on the first hierarchy projected by the second
            // operand, the members of its single projected level become the first operand.
            if (plan1 && cogMDXInNode.doCorrelate(hier))
            {
                // get the projected LEVELS of this hierarchy
                List<ILevel> levels = levelInfo.getProjectedLevels(hier);

                // Only a single projected level can be expressed as one members set; more than one
                // level aborts planning with an unsupported member detail filter using NOT
                // message, and an empty list would fail on the get below.
                if (levels.size() > 1)
                {
                    XQEMessage xqem = new XQEMessage(XQEMessageKeys.PLN_UnsupportedMemberDetailFilterUsingNot, node);
                    throw new XQERuntimeException(xqem);
                }

                operand = MDXBuilder.buildMDXMembersExpr(factory, levels.get(0));
            }
            else
            {
                // Use the 2nd operand if the first one does not project exactly one hierarchy.
                MDXHierInfo hierInfo2 = ((AbstractMDXSet) cogMDXInNode.getChild(0)).getHierarchyInfo();

                // The first operand is preferred when it projects exactly one hierarchy; otherwise
                // the second is used, which passesNodeCondition guarantees does project exactly
                // one.
                if (hierInfo2.getNumProjectedHierarchies() != 1)
                {
                    hierInfo2 = ((AbstractMDXSet) cogMDXInNode.getChild(1)).getHierarchyInfo();
                }
                hier = hierInfo2.getProjectedHierarchy(0);
            }

            // The replacement first operand is the full member set of the base hierarchy, so the
            // restriction now comes only from the set operation wrapped around the second operand.
            MDXMembers membersExpr = MDXBuilder.buildMDXMembersExpr(factory, MDXBuilder.buildMDXBaseHierarchyExpr(factory, hier));

            // The new members set is marked context independent before it is exchanged in for the
            // original first operand, which is still held in operand.
            membersExpr.flagContextIndependent();
            cogMDXInNode.exchangeChildNode(cogMDXInNode.getChild(0), membersExpr, false);

            IXQEQueryNode setOperation = null;
            // determine the setoperation, intersect or except, to be used
            if (isMemberDetailFilterUsingNOT)
            {
                // @NOT
                MDXExcept except = (MDXExcept) factory.createNode(OLAPNodeTypeEnum.MDX_EXCEPT);
                // All is set on the except, and on the intersect below, so that the set operation
                // is built with its All flag on.
                except.setAll(true);
                setOperation = except;
            }
            else
            {
                // @IS
                MDXIntersect intersect = (MDXIntersect) factory.createNode(OLAPNodeTypeEnum.MDX_INTERSECT);
                intersect.setAll(true);
                setOperation = intersect;
            }

            // The set operation is placed above the second operand before the saved operand is
            // added, so operand ends up at index 0 and the original second operand after it.
            cogMDXInNode.getChild(1).insertParent(setOperation);
            setOperation.addChild(operand, 0);
        }

        // 
        // conversion is complete
        cogMDXInNode.setNormalized();
    }

    /**
     * Verify if the transformation can be applied to the specified query node
     * tree: {@inheritDoc}
     * 
     *         <p>
     *         Pre Conditions:
     *         <ol>
     *         <li>Check if the CogMDXIn is a descendant of a CogMDXDetailFilter.</li>
     *         <li>Check if the CogMDXIn has already been normalized.</li>
     *         <li>Check if the correlated hierarchies of the CogMDXIn are known.</li>
     *         <li>Check if the CogMDXIn child categories are valid.</li>
     *         <li>Verify that either child of the CogMDXIn projects a single
     *         hierarchy.</li>
     *         </ol>
     *         </p>
     * 
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
    {
        XQETrace trace = env.getTrace();
        CogMDXIn cogMDXInNode = (CogMDXIn) node;

        // 
        // Pre Condition #1:
        // check if CogMDXIn node is a descendant of a CogMDXDetailFilter node.
        //
        if (cogMDXInNode.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_DETAILFILTER) == null)
        {
            traceNodeCondition(false, "The target node is not a descendant of a CogMDXDetailFilter node.", trace);
            return false;
        }

        // Pre Condition #2: has the node been normalized?

        if (cogMDXInNode.isNormalized())
        {
            traceNodeCondition(false, "The transformation has already been applied to this node.", trace);
            return false;
        }

        // Pre Condition #3: the correlated hierarchies must have been computed
        if (cogMDXInNode.getCorrelatedHierarchies() == null)
        {
            traceNodeCondition(false, "First apply IsHierarchyDetailFilterCorrelationRequired.", trace);
            return false;
        }

        if (!cogMDXInNode.validateChildCategories())
        {
            traceNodeCondition(false, "The child nodes of the CogMDXIn node are invalid.", trace);
            return false;
        }

        //
        // Post Condition #:
        // verify that either operand of the CogMDXIn projects a single hierarchy.
        //
        MDXHierInfo hierInfo = ((AbstractMDXSet) node.getChild(0)).getHierarchyInfo();

        if (hierInfo.getNumProjectedHierarchies() != 1)
        {
            hierInfo = ((AbstractMDXSet) node.getChild(1)).getHierarchyInfo();
            if (hierInfo.getNumProjectedHierarchies() != 1)
            {
                traceNodeCondition(false, "Neither of the operands of the CogMDXIn node projects a single hierarchy.", trace);
                return false;
            }
        }

        traceNodeCondition(true, "The first operand is not an MDXMembers function on a base hierarchy, and at least" + "one of the operands projects a single hierarchy.", trace);
        return true;
    }
}
