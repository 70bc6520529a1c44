package com.norbevia.xqe.transformation.olap.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.MDXIs;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTESharedPassNumbers;

/**
 * This transformation will eliminate an IIF condition that cannot be reached 
 * because an enclosing IIF, whose false case contains it, already tests
 * the same member.
 * <br/>
 * <b>Passes Condition:</b><br/>
 * The condition of the target compares a member that an enclosing
 * IIF condition on the false case path already compares.
 */
public final class RemoveUnreachableIIFCondition extends Transformation {

    /**
     * Public constructor.
     * @param passNumbers The shared pass numbers that 
     * determine when the transformation runs.
     */    
    public RemoveUnreachableIIFCondition(final QTESharedPassNumbers passNumbers) {
        super(passNumbers);
        mName = "Remove Unreachable IIF condition.";
        
        mTypes = new int[] {OLAPNodeTypeEnum.MDX_NUMERIC_IIF};        
    }
    
    /**
     * {@inheritDoc}
     */
    public void apply(final IXQEQueryNode target, final PlanningEnvironment pEnv) {
        IXQEQueryNode parent = target.getParent();
        // Replace the IIF with its false case.
        target.getChild(2).move(parent);
        target.detach();
    }
    
    /**
     * Check to see if it passes the condition.
     * 
     * @param target - The candidate IIF node
     * @param pEnv - The planning environment.
     * @return True if the condition is unreachable and can be eliminated, otherwise false.
     */
    public boolean passesNodeCondition(
        final IXQEQueryNode target,
        final PlanningEnvironment pEnv) {
        XQETrace trace = pEnv.getTrace();
        target.throwOnInvalidChildCategories();

        // Only a nested IIF can be unreachable, because an enclosing IIF must already test the
        // member.
        if (target.getParent().getType() != OLAPNodeTypeEnum.MDX_NUMERIC_IIF) {
            traceNodeCondition(false, "The traget node does not have a parent MDXNumericIIF node.", trace);
            return false;
        }

        IXQEQueryNode mdxIf = target;
        AbstractMDXMember compareMember = null;
        IXQEQueryNode oldMdxIf = null;
        // Walk up the IIF nodes as long as the current node is the false case of its parent.
        while ((mdxIf.getType() == OLAPNodeTypeEnum.MDX_NUMERIC_IIF)) {
            // Only conditions of type 1091 with a 1076 node on the left and a member on the right
            // are recognised; other conditions are skipped but the walk continues.
            if ((mdxIf.getChild(0).getType() == OLAPNodeTypeEnum.MDX_IS)) {
                MDXIs mdxIs = (MDXIs) mdxIf.getChild(0);

                mdxIs.throwOnInvalidChildCategories();

                if (mdxIs.getChild(0).getType() == OLAPNodeTypeEnum.MDX_CURRENTMEMBER
                        && mdxIs.getChild(1).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER)) {
                    AbstractMDXMember member = (AbstractMDXMember) mdxIs.getChild(1);

                    // The first recognised member must come from the target itself; if the
                    // target's own condition is not recognised, the result is false.
                    if (compareMember == null) {
                        if (mdxIf != target) {
                            traceNodeCondition(false, 
                                    "The first child of the target node is not a recognized form.", 
                                    trace);

                            return false;
                        }

                        compareMember = member;
                    } else if (compareMember.isSameExpression(member, false)) {
                        traceNodeCondition(true, "The node is not a reachable statement and can be removed.", trace);
                        return true;
                    }
                }
            }

            oldMdxIf = mdxIf;
            mdxIf = mdxIf.getParent();

            // Position 2 is the false case; leaving through any other branch ends the walk because
            // an outer test no longer excludes this path.
            if (mdxIf.getPositionOfChild(oldMdxIf) != 2) {
                break;
            }
        }

        traceNodeCondition(false, "The node is a reachable statement and cannot be removed.", trace);
        return false;
    }
}
