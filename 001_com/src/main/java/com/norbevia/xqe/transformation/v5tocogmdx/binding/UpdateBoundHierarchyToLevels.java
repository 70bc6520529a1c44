/*
 * Rewrites a detail filter that refers to a whole bound hierarchy into one filter per level of
 * that hierarchy, for filters pushed to the relational provider. For each level, apply deep-copies
 * the filter expression found at child 0 of the detail filter. In the copy it detaches member
 * names bound to other levels and drops copies that lose every member name. It then binds the
 * first identifier of the hierarchy to the level. The surviving copies replace the original
 * filter, alone if there is one, or joined in a chain of OR expressions.
 */
package com.norbevia.xqe.transformation.v5tocogmdx.binding;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.CogMDXDetailFilter;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5BoundMemberUniqueName;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LogicalExpression;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.wrapper.HierarchyWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.List;

public class UpdateBoundHierarchyToLevels extends Transformation
{
    public UpdateBoundHierarchyToLevels()
    {
        mName = "Update bound hierarchy with levels.";
        mPassNumbers = new int[] { 2 };
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER };
    }

    @Override
    public void apply(IXQEQueryNode targetNode, PlanningEnvironment planningEnvironment)
    {
        // Replace the detail filter expression by one copy per hierarchy level,
        // each bound to that level, combined with OR when there are several.
       IXQENodeFactory nodeFactory = planningEnvironment.getNodeFactory();
                       
        // passesNodeCondition accepts only nodes under a detail filter, so this ancestor is
        // expected to exist.
        CogMDXDetailFilter detailFilter = (CogMDXDetailFilter) targetNode.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_DETAILFILTER);
        IXQEQueryNode filterExpression = detailFilter.getChild(0);
        UpdateBoundHierarchyToLevels.updateBoundHierarchyToLevels(nodeFactory, targetNode, filterExpression);
    }

    public static void updateBoundHierarchyToLevels(IXQENodeFactory nodeFactory, IXQEQueryNode aNode, IXQEQueryNode filterExpression)
    {
        IXQEQueryNode parentNode = aNode.getParent();
        // A surrounding members function is extracted before any copy is made, so no copy contains
        // it.
        if (parentNode.getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBERS_FCN)
            parentNode.extract();
        
        V5BoundModelIdentifier boundId = (V5BoundModelIdentifier) aNode;
        IHierarchy hierarchy = (IHierarchy) boundId.getMetadata();
        
        List<IXQEQueryNode> levelFilterExpressions = new ArrayList<IXQEQueryNode>();
        
        List<ILevel> levels = hierarchy.getLevels();

        for (ILevel level: levels)
        {
            // Each level works on a fresh deep copy, so detaching or rebinding nodes for one level
            // does not affect the others.
            IXQEQueryNode expressionCopy = nodeFactory.deepCopyNode(filterExpression);
            
            // Drop the member references that do not belong to this level
            IXQEQueryNode[] boundMUNs = expressionCopy.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME, false);
            for(IXQEQueryNode childNode : boundMUNs)
            {
                V5BoundMemberUniqueName copyMUN = (V5BoundMemberUniqueName)childNode;
                // Compares metadata by identity, so a member name is kept only if its level is the
                // same object that the hierarchy returns.
                if (copyMUN.getMetadata() != level)
                {                    
                    copyMUN.detach();
                }
                
            }
            
            // boundMUNs was gathered before the detaches, so the new query tells apart copies that
            // had member names and lost them all from copies that never had any.
            if (boundMUNs.length > 0 && expressionCopy.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME, false).length == 0)
                // There are no translations at this level, eliminate this instance; a filter
                // without member references keeps one instance per level
                continue;
                
            // Update the first BoundModelIdentifier of the hierarchy to be of the current level
            IXQEQueryNode[] boundIds = expressionCopy.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false);
            for(IXQEQueryNode childNode : boundIds)
            {
                V5BoundModelIdentifier copyBoundId = (V5BoundModelIdentifier)childNode;
                // Identity test against the hierarchy, and the loop breaks, so only the first
                // matching identifier in document order is rebound.
                if (copyBoundId.getMetadata() == hierarchy)
                {
                    copyBoundId.setMetadata(level);
                    break;
                }
            }
            levelFilterExpressions.add(expressionCopy);
        }

        IXQEQueryNode newFilterExpression = null;
        // Chaining example: for copies A, B, C the result is OR(C, OR(A, B)), and a fourth copy D
        // gives OR(D, OR(C, OR(A, B))).
        if (levelFilterExpressions.size() > 1) {
            V5LogicalExpression orExpression = (V5LogicalExpression)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP);
            orExpression.setSubType(V5LogicalExpression.SUBTYPE_OR);
            orExpression.addChild(levelFilterExpressions.get(0));
            orExpression.addChild(levelFilterExpressions.get(1));

            for (int i=2; i < levelFilterExpressions.size(); i++) {
                V5LogicalExpression expr = (V5LogicalExpression)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP);
                expr.setSubType(V5LogicalExpression.SUBTYPE_OR);
                expr.addChild(levelFilterExpressions.get(i));
                expr.addChild(orExpression);
                orExpression = expr;
            }             
            newFilterExpression = orExpression;
        }

        else newFilterExpression = levelFilterExpressions.get(0);
    
        // The original filter expression, which still holds the target node, is swapped out as a
        // whole for the per-level result.
        filterExpression.exchange(newFilterExpression);
    }


    @Override
    public boolean passesNodeCondition(IXQEQueryNode targetNode, PlanningEnvironment planningEnvironment)
    {
        XQETrace trace = planningEnvironment.getTrace();
        
        CogMDXDetailFilter mdxDetailFilter = (CogMDXDetailFilter)targetNode.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_DETAILFILTER);
        
        if (mdxDetailFilter == null)
        {
            traceNodeCondition(false, "The bound identifier is not within a detail filter.", trace);
            return false;
        } 
        else if(mdxDetailFilter.pushDetailFilterToRelationalProvider())
        {
            IMetadata metadata = ((V5BoundModelIdentifier) targetNode).getMetadata();

            // Only hierarchy-wrapped metadata qualifies; identifiers bound to levels or other
            // metadata fall through to the false result below.
            if (metadata != null && metadata instanceof HierarchyWrapper)
            {
                traceNodeCondition(true, "The bound identifier is for a hierarchy to be converted.", trace);
                return true;
            }
        }
        
        traceNodeCondition(false, "The bound identifier do not need any conversion.", trace);
        return false;
    }
}
