/*
 * Binds the OLAP context-provider decoration rules of a sets decoration node to the dataset they
 * belong to, as one planning transformation. For each rule in the node's list, apply calls
 * associateRules with the nearest enclosing DATASET ancestor. For a query calculation rule that
 * also carries an original hierarchy decoration id, apply looks up the matching rule id in that
 * dataset and stores it on the rule. apply then flags the node and marks the tree modified.
 * passesNodeCondition reads that flag, so each node is processed once.
 */
package com.norbevia.xqe.transformation.runtree.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.decoration.AbstractOLAPDecorationRules;
import com.norbevia.xqe.runtree.olap.decoration.OLAPQueryCalculationRules;
import com.norbevia.xqe.runtree.olap.decoration.XOLAPSetsDecoration;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.List;

/**
 * The pupose of this transformation is to find the
 * the non-null context provider runtime decoration
 * rules,i.e, <code>OLAPQueryCalculationRules,
 * OLAPRuleCellSetDecorationRules</code> etc, and the
 * actual rules.
 */
public final class AssociateContextProviderRules extends Transformation
{
    public AssociateContextProviderRules()
    {
        super();
        mName = "Associate context provider " + "AbstractOLAPDecorationRules.";
        
        // Limits the transformation to planning pass 8, and mTypes below limits it to
        // XOLAPSETSDECORATION nodes, which is why apply and passesNodeCondition cast the node
        // without checking its type.
        mPassNumbers = new int[] { 8 };

        // Define the XQE node types this transformation applies to.
        mTypes = new int[] { XNodeTypeEnum.XOLAPSETSDECORATION };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XOLAPSetsDecoration targetNode = (XOLAPSetsDecoration) node;
        List<AbstractOLAPDecorationRules> contextProviderRules = targetNode.getContextProviderRules();
        
        // The dataset is looked up once and shared by every rule's association and by the
        // hierarchy decoration lookup below.
        RSAPIDataset rsapiDataset = (RSAPIDataset) node.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
        
        for (AbstractOLAPDecorationRules contextProviderRule : contextProviderRules)
        {
            // Use this function to  set the appropriate rule.
            contextProviderRule.associateRules(rsapiDataset);
            
            // Find the original hierarchy decoration rule associated with
            // OLAPQueryCalculationRules
            if (contextProviderRule.isQueryCalculationRules())
            {
                OLAPQueryCalculationRules queryCalculationRule = (OLAPQueryCalculationRules)contextProviderRule;
                
                // An id of -1 means there is no original hierarchy decoration, so no lookup is
                // made and the rule's original rule id is not set here.
                if (queryCalculationRule.getOriginalHierCalcDecoId() != -1)
                {
                    int originalHierCalcDecoId = queryCalculationRule.getOriginalHierCalcDecoId();
                    
                    // The primitive id is boxed through the integer pool before it is looked up in
                    // the dataset.
                    Integer aRuleId = AbstractOLAPDecorationRules.findRuleForHierDeco(rsapiDataset, 
                                                         XQEIntegerPool.getInteger(originalHierCalcDecoId));
                    queryCalculationRule.setOriginalRuleId(aRuleId);
                }
            }

        }
        // Set only after the loop. passesNodeCondition checks this flag, so without it the same
        // node would pass the condition and be processed again.
        targetNode.setAreRulesAssociated(true);
        // Mark the tree as modified.
        environment.setTreeHasBeenModified();
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        
        XOLAPSetsDecoration targetNode = (XOLAPSetsDecoration) node;
        // The node stays applicable only while the flag set at the end of apply is still false.
        boolean applicable = !targetNode.areRulesAssociated();
        if(applicable)
        {   
            traceNodeCondition(true, "The transformation has not been applied yet.",trace);
        }
        else
        {   
            traceNodeCondition(false, "The transformation has been applied already.",trace);
        }
        
        return applicable;
    }

}
