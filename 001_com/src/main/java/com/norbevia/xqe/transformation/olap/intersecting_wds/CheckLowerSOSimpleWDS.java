/*
 * Matches calculated member references that sit under a given ancestor node, are defined by a
 * numeric value function flagged as within a detail calculation, and have a lower solve order than
 * a reference calculation. The single-node check tests all three conditions together. The batch
 * check filters by solve order and flag first, then asks the ancestor which survivors are
 * projected descendants.
 */
package com.norbevia.xqe.transformation.olap.intersecting_wds;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.NodeCondition;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNumericValueFunction;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CheckLowerSOSimpleWDS extends NodeCondition
         {

    /**
     * Reference calculation whose solve order is the upper bound; if it or the ancestor is null,
     * nothing matches.
     */
    MDXCalculatedMemberReference calcRef;
    AbstractMDXNode ancestorNode;
    public CheckLowerSOSimpleWDS(MDXCalculatedMemberReference aCalcRef, AbstractMDXNode aAncestorNode) 
    { 
        calcRef = aCalcRef; 
        ancestorNode = aAncestorNode; 
    }
    
    @Override
    public boolean applies(IXQEQueryNode node)
    {
        if (!super.applies(node)) 
            return false;
        if (calcRef == null || ancestorNode == null)
            return false;
        MDXCalculatedMemberReference calc = (MDXCalculatedMemberReference)node;
        // Strictly lower solve order is required: with calcRef at 5, a calc at 3 passes but one at
        // 5 does not.
        return (ancestorNode.isProjectedDescendant((AbstractMDXNode)node) && 
                isSimpleWithinDetailCalc(calc) && calc.getSolveOrder() < calcRef.getSolveOrder());
    }
    
    @Override
    public void applies(Collection<IXQEQueryNode> nodes, Collection<IXQEQueryNode> returnNodes)
    {
        if (nodes.size() == 0) 
            return;
        
        super.applies(nodes, returnNodes);

        if (ancestorNode == null || calcRef == null)
            return;
        
        if (nodes.size() > 0)
        {
            MDXCalculatedMemberReference calc = null;
            List<IXQEQueryNode> nodeList = new ArrayList<IXQEQueryNode>(); 
            for (IXQEQueryNode node : nodes) 
                {
                // Each node is cast without a check, so every node must be an
                // MDXCalculatedMemberReference.
                calc = (MDXCalculatedMemberReference)node; 
                if (calc.getSolveOrder() < calcRef.getSolveOrder() && isSimpleWithinDetailCalc(calc))
                    nodeList.add(node);
                }
            // The ancestor decides which filtered nodes are added to returnNodes.
            ancestorNode.isProjectedDescendant(nodeList, returnNodes);
        }
        
    }
    
    private boolean isSimpleWithinDetailCalc(MDXCalculatedMemberReference calc)
        {
            IXQEQueryNode def = calc.getDefinition();
            // Only the definition's first child is inspected.
            if (!def.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NUMERIC_VALUE_FUNCTION))
                return false;
            AbstractMDXNumericValueFunction func = (AbstractMDXNumericValueFunction) def.getChild(0);
            if (func.isWithinDetailCalc())
                return true;
            return false;
        }
    
    @Override
    public boolean isAncestorNode(AbstractMDXNode node)
    {
        // Compares by identity, not equality.
        return ancestorNode == node;
    }
}
