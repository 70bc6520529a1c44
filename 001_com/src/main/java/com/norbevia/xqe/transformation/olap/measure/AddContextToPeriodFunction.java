/*
 * Adds a missing member argument to parallel-period and opening/closing-period nodes in planning
 * pass 3. passesNodeCondition rejects a parallel period that already has three children and an
 * opening/closing period that already has two; apply then appends one member built from the
 * hierarchy of the level in the first child. That member is the hierarchy's current member when
 * the hierarchy is projected in the node's context, and its default member otherwise. After apply
 * adds a child to a two-child parallel period or a one-child opening/closing period, the child
 * count matches the rejecting count, so the condition no longer passes for that node.
 */
package com.norbevia.xqe.transformation.olap.measure;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXLevel;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.MDXCurrentMember;
import com.norbevia.xqe.ast.olap.MDXDefaultMember;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

/**
 * Transformation to add a context argument to a period function
 *
 */
public final class AddContextToPeriodFunction extends Transformation {
    /**
     * Child count at which a parallel period already has its member argument; the opening/closing
     * check below uses the literal 2 instead.
     */
    private static final int PARALLELPERIOD_MAX_CHILDREN = 3;
    
    public AddContextToPeriodFunction() {
        mName = "Add context to period function";
        mPassNumbers = new int[] {3};
        mTypes = new int[] {
                                   OLAPNodeTypeEnum.MDX_PARALLELPERIOD,
                                   OLAPNodeTypeEnum.MDX_OPENINGCLOSINGPERIOD
                           };
    }

    public void apply(IXQEQueryNode node, PlanningEnvironment env)
    {
        IXQENodeFactory nodeFactory = env.getNodeFactory();
        // The first child is cast to a level node, so any other child type fails here; that
        // level's hierarchy decides which member gets appended.
        IHierarchy hierarchy = ((AbstractMDXLevel)node.getChild(0)).getLevel().getHierarchy();
        
        // When the node's context projects the level's hierarchy, the current member of that
        // hierarchy is used, so the argument follows the member being evaluated.
        if (((AbstractMDXNode)node).getContextHierarchyInfo().getProjectedHierarchies().contains(hierarchy))
        {
            // The level's hierarchy is in context, so use its current member.
            MDXCurrentMember currentMember = MDXBuilder.buildMDXCurrentMemberExpr(nodeFactory, hierarchy);
    
            node.addChild(currentMember);
        }
        else
        {
            // Otherwise use the default member of the hierarchy.
            MDXDefaultMember defaultMember = MDXBuilder.buildMDXDefaultMemberExpr(nodeFactory, hierarchy);
            // Clears the no-member flag on the default member expression before it is appended as
            // the argument.
            defaultMember.setPropertyIsNoMember(false);
    
            node.addChild(defaultMember);
        }
    }
    
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
    {
        // object to trace the transformation
        XQETrace trace = env.getTrace();
        
        if ((node.getType() == OLAPNodeTypeEnum.MDX_PARALLELPERIOD) &&
            (node.getNumberChildren() == PARALLELPERIOD_MAX_CHILDREN)){
            traceNodeCondition(false, "The target parallel period function " +
                "already has a member specified as its third argument.", trace);
            return false;
        }
        if ((node.getType() == OLAPNodeTypeEnum.MDX_OPENINGCLOSINGPERIOD) &&
            (node.getNumberChildren() == 2)){
            traceNodeCondition(false, "The target opening/closing period" +
                " function already has a member specified as its second argument.", trace);
            return false;
        }

        traceNodeCondition(true, "The target opening/closing/parallel period " +
            "does not already have a member parameter.", trace);  

        return true;
    }
    
}
