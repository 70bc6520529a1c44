package com.norbevia.xqe.transformation.runtree.relational;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLAggregate;
import com.norbevia.xqe.ast.sql.SQLAggregate.SubType;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLSortKey;
import com.norbevia.xqe.data.ValueComparator;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XValueComparator;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/**
 * GenerateXValueComparator is a transformation responsible for creating the 
 * XValueComparator node.
 */
public final class GenerateXValueComparator extends RQETransformation
{
    /**
     * Constructor.
     */
    public GenerateXValueComparator()
    {
        mName         = "Generate XValueComparator node.";
        mPassNumbers  = new int[] {4};
        mTypes        = new int[] {SQLNodeTypeEnum.SQLSORTKEYLIST};
    }
    
    /**
     * The parent of the node is an SQLAggregate node.  We extract the sort key
     * and exchange the node with an XValueComparator node using the sort
     * direction of that key.
     * <P/>
     *
     * @param node           The node.
     * @param environment    The planning environment.
     *
     * @see       com.norbevia.xqe.ast.IXQEQueryNode
     */
    public void apply(
        final IXQEQueryNode         node,
        final IPlanningEnvironment  environment
    )
    {
        // The cast assumes the parent is an SQLAggregate; passesNodeCondition checks the parent's
        // type before this runs.
        SQLAggregate aggrNode   = (SQLAggregate)node.getParent();
        SubType      subType    = aggrNode.getSubType();

        // Only aggregates other than JSON_ARRAYAGG, JSON_OBJECTAGG and XMLAGG get a comparator;
        // for those three the sort key is detached in the else branch.
        if ((SubType.JSON_ARRAYAGG != subType) && (SubType.JSON_OBJECTAGG != subType)
                && (SubType.XMLAGG != subType))
        {

            IXQENodeFactory   nodeFactory = environment.getNodeFactory();
            XValueComparator  xNode       = null; 
            // Only the first child is read as the sort key; any further children are carried into
            // the new node by exchange.
            SQLSortKey        sortKey     = (SQLSortKey)node.getChild(0);
            // Direction 1 sorts ascending and -1 descending; the ValueComparator receives exactly
            // this sign.
            int               direction   = 1;
                                             
            //Get the direction of the sort.
            if (!sortKey.isAscending() ) 
            {
              //check for descending
              direction = -1;
            }
            // Extract the Key which is just the operand.
            sortKey.extract();
            // The operand must be extracted before the exchange so that it ends up under the new
            // comparator node.
            xNode = (XValueComparator)(nodeFactory.createXNode(
                                              XNodeTypeEnum.XVALUECOMPARATOR));
            ValueComparator comparator = new ValueComparator(direction);
            xNode.setComparator(comparator);
            // Replaces the sort key list with the comparator node; the true flag is passed as
            // given to exchange.
            node.exchange(xNode, true);
        }
        else
        {
            // Sort keys of JSON_ARRAYAGG, JSON_OBJECTAGG and XMLAGG are dropped.
            node.detach();
        }
    }
    
    /**
     * This method returns a boolean indicating whether or not this transformation
     * should be applied to the node.  We return true if the 
     * comparator is the one used for the internal ordering needed for aggregates.
     * <P/>
     * 
     * @param node        The node.
     * @param environment The planning environment.
     * @return            True if this transformation should be applied.
     * 
     * @see               com.norbevia.xqe.ast.IXQEQueryNode
     */
    public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment environment)
    {
        XQETrace trace      = environment.getTrace();
        // The transformation applies only when the parent has the aggregate type, the same type
        // GenerateXWindowFunction handles in a later pass.
        boolean status      = node.getParent().getType() == SQLNodeTypeEnum.SQLAGGREGATE;

        if (status)
        {
            traceQueryCondition(status,
                "Sort key list is part of an aggregate.", trace);
        }
        else
        {
            traceQueryCondition(status,
                "Sort key list is not part of an aggregate.", trace);
        }
        return status;
    }
}
