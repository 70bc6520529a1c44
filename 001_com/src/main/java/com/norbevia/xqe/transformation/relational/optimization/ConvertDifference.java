/*
 * Rewrites a DIFFERENCE aggregate as a subtraction: the current value minus the value from the
 * previous row. passesNodeCondition fires only in a foreign query block whose data source cannot
 * run DIFFERENCE itself but can take the conversion. apply builds the subtraction and picks LAG
 * when the source supports it. Otherwise it uses MAX over a one-row frame. The original
 * aggregate's children move into the new aggregate, and the subtraction replaces the aggregate
 * node.
 */
package com.norbevia.xqe.transformation.relational.optimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLAggregate;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLValueExpression;
import com.norbevia.xqe.ast.sql.SQLWindow;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/**
 * This transformation converts a DIFFERENCE aggregate into a subtraction
 * of the previous row's value, taken with LAG where supported and with a
 * windowed MAX otherwise.
 */
public class ConvertDifference extends RQETransformation
{
    /**  
     * Constructor
     */
    public ConvertDifference()
    {
        mName = "Convert DIFFERENCE aggregate.";
        // Runs in pass 1 and only on aggregate nodes.
        mPassNumbers = new int[] { 1 };
        mTypes = new int[] { SQLNodeTypeEnum.SQLAGGREGATE };
    }

    @Override
    public void apply(IXQEQueryNode        fNode,
                      IPlanningEnvironment aPlanningEnv)
    {
        final IXQENodeFactory  nodeFactory = aPlanningEnv.getNodeFactory();
        final SQLAggregate     aggrNode = (SQLAggregate)fNode;
        final SQLValueExpression vExprNode =
            (SQLValueExpression)nodeFactory.createNode(SQLNodeTypeEnum.SQLVALUEEXPRESSION);
        vExprNode.setSubType(SQLValueExpression.SubType.SUBTRACT);
        // The value expression becomes value minus previous value: child 0 is a copy of the
        // aggregate's operand, and child 1 is added below.
        vExprNode.addChild(nodeFactory.deepCopyNode(aggrNode.getChild(0)), 0);

        SQLQueryBlock pQueryBlock = (SQLQueryBlock)fNode.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
        // LAG support is checked for the same number of parameters as the DIFFERENCE being
        // replaced.
        if(SQLAggregate.isOlapFeatureSupported(
               pQueryBlock.getDataSource().getCapabilities(),
               SQLAggregate.SubType.LAG, 
               aggrNode.getNumberParameters()))
        {
            final SQLAggregate lagNode = (SQLAggregate)nodeFactory.createNode(SQLNodeTypeEnum.SQLAGGREGATE);
            lagNode.setSubType(SQLAggregate.SubType.LAG);
            // The operand was deep-copied before this point, because every original child, window
            // included, now moves to the new aggregate and the DIFFERENCE node is left without
            // children.
            final IXQEQueryNode[] children = fNode.getChildren();
            fNode.detachChildren();
            lagNode.addChildren(children, 0);
            
            final IXQEQueryNode[] windows = lagNode.getChildrenOfType(SQLNodeTypeEnum.SQLWINDOW);
            final SQLWindow window = (SQLWindow) windows[0];
            // Any frame units or bounds carried over from the original window are removed, so the
            // LAG node gets a window with no frame.
            if(window.getWindowFrameUnits() != null)
            {
                window.removeProperty("units");
            }
            if(window.getWindowFrameLowerBound() != null)
            {
                window.removeProperty("lowerBound");
            }
            if(window.getWindowFrameUpperBound() != null)
            {
                window.removeProperty("upperBound");
            }
            vExprNode.addChild(lagNode, 1);
        }
        else 
        {
            final SQLAggregate maxNode = (SQLAggregate)nodeFactory.createNode(SQLNodeTypeEnum.SQLAGGREGATE);
            maxNode.setSubType(SQLAggregate.SubType.MAX);
            final IXQEQueryNode[] children = fNode.getChildren();
            fNode.detachChildren();
            maxNode.addChildren(children, 0);
            
            final IXQEQueryNode[] windows = maxNode.getChildrenOfType(SQLNodeTypeEnum.SQLWINDOW);
            final SQLWindow window = (SQLWindow) windows[0];
            // A ROWS frame whose lower and upper bounds are both -1 covers a single row, the one
            // before the current row, so MAX returns that row's value.
            window.setWindowFrameUnits("ROWS");
            window.setWindowFrameLowerBound(-1);
            window.setWindowFrameUpperBound(-1);
            vExprNode.addChild(maxNode, 1);
        }
        // The subtraction takes the aggregate's place in the tree.
        fNode.exchange(vExprNode, true);
    }

    @Override
    public boolean passesNodeCondition(
            IXQEQueryNode     fNode, 
            IPlanningEnvironment aPlanningEnv)
    { 
        XQETrace          pTrace = aPlanningEnv.getTrace();
        boolean           status = false;

        final SQLAggregate sqlNode = (SQLAggregate) fNode;
        
        final SQLQueryBlock pQueryBlock =
            (SQLQueryBlock)fNode.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
        // Only aggregates inside a foreign query block are considered; without an enclosing query
        // block the status stays false.
        status = null != pQueryBlock && pQueryBlock.isForeign();
        if(status)
        {
            // The aggregate must be a DIFFERENCE that the data source cannot compute for this
            // number of parameters.
            status = sqlNode.getSubType() == SQLAggregate.SubType.DIFFERENCE 
              && !SQLAggregate.isOlapFeatureSupported(
                                   pQueryBlock.getDataSource().getCapabilities(),
                                   SQLAggregate.SubType.DIFFERENCE,
                                   sqlNode.getNumberParameters());
        } 
        if(status)
        {
            // The data source capabilities must also allow the aggregate to be converted.
            status = sqlNode.isConvertible(
                          pQueryBlock.getDataSource().getCapabilities());
        }
        if (status) 
        {
            traceQueryCondition(status, "DIFFERENCE aggregate needs to be converted.", pTrace);
        }
        else 
        {
            traceQueryCondition(status, "DIFFERENCE aggregate doesn't need to be converted.", pTrace);
        }
        return status;
    }
}
