/*
 * Converts column rules to HUN rules on an XOLAPEdgeMapping during planning pass 53. The
 * conversion applies only when the root row cycle holds exactly one row and that row is not itself
 * a cycle. passesNodeCondition succeeds once it finds a column in that row that is neither
 * HUN_TYPE nor carrying calculations. apply then calls replaceWithHUNRules on every such column
 * and marks the tree modified. Both methods use the same skip rules, so apply rewrites exactly the
 * columns that could make the condition true.
 */
package com.norbevia.xqe.transformation.olap.edgemapping;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.edgemapping.AbstractOLAPColumn;
import com.norbevia.xqe.runtree.olap.edgemapping.AbstractOLAPRow;
import com.norbevia.xqe.runtree.olap.edgemapping.EdgeMappingRules;
import com.norbevia.xqe.runtree.olap.edgemapping.XOLAPEdgeMapping;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This transformation replaces the rules of the columns with HUN rules when
 * the edge mapping projects a single row.
 */
public class ReplaceWithHUNRules extends Transformation
{
    public ReplaceWithHUNRules()
    {
        mName = "Any type of rules could be replaced with HUN rules when the edge projects a single set of base members.";
        mPassNumbers = new int[] {53};
        mTypes = new int[] {XNodeTypeEnum.XOLAPEDGEMAPPING};                
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment context)
    {
        final XOLAPEdgeMapping   target = (XOLAPEdgeMapping)node;
        // Row 0 is the single non-cycle row that passesNodeCondition confirmed.
        final AbstractOLAPRow row    = target.getRootRowCycle().getRow(0);
        
        for (int i = 0; i < row.getNumberOfColumns(); i++)
        {
            AbstractOLAPColumn currColumn = row.getColumn(i);
            
            // Columns already of HUN_TYPE need no change.
            if (currColumn.getRulesType() == EdgeMappingRules.HUN_TYPE) 
            {
                continue;
            }
            
            // Columns with calculations keep their current rules.
            if (currColumn.getNumOfCalculations() != 0) 
            {
                continue;
            }
            
            row.getColumn(i).getRules().replaceWithHUNRules();
            
        }
        
        context.setTreeHasBeenModified();
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment context)
    {        
        final XQETrace trace = context.getTrace();

        
        // The null check on the root row cycle comes first, so the row count and getRow(0) are
        // reached only when a cycle exists. A cycle with zero or several rows, or whose only row
        // is a cycle, is rejected.
        if ((((XOLAPEdgeMapping)node).getRootRowCycle() != null) &&
            (((XOLAPEdgeMapping)node).getRootRowCycle().getNumberOfRows() == 1) && 
            !((XOLAPEdgeMapping)node).getRootRowCycle().getRow(0).isCycle())
        {
            AbstractOLAPRow row    = ((XOLAPEdgeMapping)node).getRootRowCycle().getRow(0);
         
            // applicable as soon as one column has replaceable rules
            for (int i = 0; i < row.getNumberOfColumns(); i++)
            {
                AbstractOLAPColumn currColumn = row.getColumn(i);
               
                if (currColumn.getRulesType() == EdgeMappingRules.HUN_TYPE) 
                {
                    continue;
                }
               
                // if it projects calcs, don't do this
                if (currColumn.getNumOfCalculations() != 0) 
                {
                    continue;
                }

                traceNodeCondition(true, "Tranformation is applicable.", trace);
                return true;
            }
        }
        
        traceNodeCondition(false, "Tranformation is not applicable.", trace);
        return false;
    }

}
