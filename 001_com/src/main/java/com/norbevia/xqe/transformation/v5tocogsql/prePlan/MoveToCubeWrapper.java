/*
 * Detaches the V5PREPLAN node from an MDX query and re-homes its planned content under a new
 * RQPPrePlan that is stored on the query's CubeWrapper. Before the move, each RQP projection
 * copies originalMetadataIdentifier from the V5 selection data item of the same name, so the
 * relocated query carries the model identifiers. When the node holds a PrePlanResult under
 * cachingResult, apply finishes that caching from the new pre-plan, which also releases callers
 * waiting in startCaching. The node condition always passes.
 */
package com.norbevia.xqe.transformation.v5tocogsql.prePlan;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXFromCube;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPPrePlan;
import com.norbevia.xqe.ast.rqp.RQPProjectionList;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

/**
 * Move the cogSql prePlan query into the cubeWrapper
 */

public class MoveToCubeWrapper extends RQPTransformation
{
    /**
     * Registered only for V5PREPLAN nodes; apply expects the parent to be an MDXQuery whose cube
     * is a CubeWrapper.
     */
    public MoveToCubeWrapper(int[] passNumbers)
    {
        mName                   = "PrePlan-MoveToCubeWrapper.";
        mPassNumbers            = passNumbers;
        mTypes                  = new int[] { V5NodeTypeEnum.V5PREPLAN };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        final MDXQuery mq = (MDXQuery) node.getParent();
        final MDXFromCube from = mq.getMDXFrom();
        final CubeWrapper cube = (CubeWrapper) from.getCube();

        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        final RQPPrePlan newPreplanNode = (RQPPrePlan) nodeFactory.createNode(RQPNodeTypeEnum.RQPPREPLAN);

        // The wrapper gets the new RQPPrePlan before it has children; the content is moved into it
        // below.
        cube.setRQPPrePlanQuery(newPreplanNode);

        // The pre-plan's first child is expected to hold both the planned RQPQuery and the V5Query
        // it came from.
        final IXQEQueryNode tempPrePlanNode = node.getChild(0);
        final RQPQuery rqpQuery = (RQPQuery)tempPrePlanNode.getFirstChildByType(RQPNodeTypeEnum.RQPQUERY);
        final RQPProjectionList projList = (RQPProjectionList)rqpQuery.getFirstChildByType(RQPNodeTypeEnum.RQPPROJECTIONLIST);
        final V5Query v5Query = (V5Query)tempPrePlanNode.getFirstChildByType(V5NodeTypeEnum.QUERY);
        final V5Selection v5Select = (V5Selection)v5Query.getFirstChildByType(V5NodeTypeEnum.SELECTION);

        /* For each RQP projection, copy the original metadata identifier
           from the matching V5Query selection data item.
         */
        final IXQEQueryNode[] children = projList.getChildren();
        for(IXQEQueryNode child: children){
            final RQPDataItem projection = (RQPDataItem)child;
            // Matches by name: a projection named "x" takes the identifier from the selection data
            // item whose ref name is "x"; the lookup result is used without a null check.
            final V5DataItem dataItem = v5Select.getDataItemByRefName(projection.getName());
            final String originalMetadataIdentifierValue = (String)dataItem.getPropertyValue("originalMetadataIdentifier");
            projection.setPropertyValue("originalMetadataIdentifier", originalMetadataIdentifierValue);
        }

        // Drops the subtree from the index before moving it out of the current query tree.
        tempPrePlanNode.removeFromIndex();
        tempPrePlanNode.move(newPreplanNode);

        final Object obj = node.getPropertyValue("cachingResult");
        if (null != obj)
        {
            // endCaching reads prompts, joins and tables from the new pre-plan, so it runs only
            // after the move and the identifier copy; with prompts present it marks the result
            // invalid instead of cached.
            final PrePlanResult pp = (PrePlanResult)obj;
            /* Record the preplanning results from the new RQPPrePlan query
             * in the caching result object.
             */
            pp.endCaching(environment, newPreplanNode);
        }

        // The V5PREPLAN node itself is taken out of the query tree and the index after its content
        // has been moved.
        node.detach();
        node.removeFromIndex();
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node,
            PlanningEnvironment environment)
    {
        final XQETrace xqeTrace = environment.getTrace();
        traceNodeCondition(true, "The V5PREPLAN will be moved out of the query tree.", xqeTrace);
        return true;
    }

}
