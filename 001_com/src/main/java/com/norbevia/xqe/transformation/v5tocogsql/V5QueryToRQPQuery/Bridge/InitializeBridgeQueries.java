/*
 * Replaces a bridge query node with a plain RQPQuery flagged as a bridge query, then turns each
 * relationship listed for the bridge into a one-to-one join between two stream subqueries of the
 * parent query. For each relationship, every bound model identifier in its V5 expression is mapped
 * through the parent's fact manager to a supporting stream. The identifier is then swapped for a
 * reference to a grouping, bridge-key data item in that stream's subquery. The resulting join is
 * appended to the parent's join path, which is created when absent, and the rewritten expression
 * is attached under it.
 */
package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.Bridge;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPBridgeQuery;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPFactManager;
import com.norbevia.xqe.ast.rqp.RQPJoinPath;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IRelationship;
import com.norbevia.xqe.metadata.dynamic.DMQuerySubject;
import com.norbevia.xqe.metadata.dynamic.DMRelationship;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.List;

public class InitializeBridgeQueries extends RQPTransformation
{
    public InitializeBridgeQueries()
    {
        mName = "InitializeBridgeQueries";
        // Registers the rule for pass 37, initial iteration only, top-down, applied to bridge
        // query nodes.
        mPassNumbers = new int[] { 37 };
        mTypes = new int[] { RQPNodeTypeEnum.RQPBRIDGEQUERY };
        mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.INITIAL;
        mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST;
    }

    @Override    
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        RQPBridgeQuery bridgeQuery = (RQPBridgeQuery)node;
        RQPQuery parentQuery = bridgeQuery.getParentRQPQuery();
        RQPFactManager factManager = parentQuery.getFactManager();

        List<IMetadata> joinsForBridge = bridgeQuery.getJoinsForBridge();

        RQPQuery rqpQuery = (RQPQuery)environment.getNodeFactory().createNode(RQPNodeTypeEnum.RQPQUERY);
        rqpQuery.setName(bridgeQuery.getName());
        rqpQuery.setIsBridgeQuery();
        rqpQuery.setJoinsForBridge(joinsForBridge);
        // From here on the new RQPQuery stands in the tree where the bridge query was; the join
        // list read above is carried over onto it.
        bridgeQuery.exchange(rqpQuery, true);

        List<IMetadata> updatedJoinPath = null;
        RQPJoinPath updatedRqpJoinPath = (RQPJoinPath)parentQuery.getFirstChildByType(RQPNodeTypeEnum.RQPJOINPATH);
        // A parent without a join path gets an empty one, and its join plan is marked as computed
        // so the joins added below form that plan.
        if (updatedRqpJoinPath == null)
        {
            updatedJoinPath = new ArrayList<IMetadata>();
            updatedRqpJoinPath = (RQPJoinPath)environment.getNodeFactory().createNode(RQPNodeTypeEnum.RQPJOINPATH);
            updatedRqpJoinPath.setJoinPath(updatedJoinPath);
            parentQuery.addChild(updatedRqpJoinPath);
            parentQuery.setComputedJoinPlan(true);
        }
        else
        {
            updatedJoinPath = updatedRqpJoinPath.getJoinPath();
        }

        for (IMetadata aJoin : joinsForBridge)
        {
            IRelationship relationship = (IRelationship)aJoin;
            IXQEQueryNode v5JoinExpression = RQPUtilities.getV5BoundRelationshipExpression(relationship, environment);

            // The true argument is passed through unchanged; these identifiers are what get
            // replaced by data item references in the loop below.
            IXQEQueryNode[] modelIds = v5JoinExpression.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, true);
            String leftQuery = null;
            String rightQuery = null;
            RQPQuery leftSubquery = null;
            RQPQuery rightSubquery = null;

            for (IXQEQueryNode modelId : modelIds)
            {
                String streamName = factManager.getSupportingStream(modelId);
                // Every identifier must come from a known stream; one that doesn't aborts the
                // whole transformation.
                if (streamName == null)
                {
                    throw new XQERuntimeException();
                }

                // Streams are assigned in order of appearance. Example: identifiers from streams
                // A, A, B give left A and right B, and a further identifier from C reaches the
                // final else and throws, so a relationship may span at most two streams.
                if (leftQuery == null ||
                    leftQuery.equals(streamName))
                {
                    leftQuery = streamName;
                    leftSubquery = parentQuery.getSubquery(streamName);

                    // The item is looked up or added in that stream's subquery. It is marked as a
                    // grouping item and bridge key so the stream is grouped on the join column.
                    RQPDataItem dataItem = leftSubquery.getRQPDataItem(environment, modelId, RQPUtilities.getExpressionName(modelId));
                    dataItem.setGroupingItem(true); 
                    dataItem.setIsBridgeKey(true);
                    RQPDataItemRef queryItemRef = RQPDataItemRef.create(environment, dataItem);
                    modelId.exchange(queryItemRef);
                }
                else if (rightQuery == null ||
                         rightQuery.equals(streamName))
                {
                    rightQuery = streamName;
                    rightSubquery = parentQuery.getSubquery(streamName);

                    RQPDataItem dataItem = rightSubquery.getRQPDataItem(environment, modelId, RQPUtilities.getExpressionName(modelId));
                    dataItem.setGroupingItem(true); 
                    dataItem.setIsBridgeKey(true);
                    RQPDataItemRef queryItemRef = RQPDataItemRef.create(environment, dataItem);
                    modelId.exchange(queryItemRef);
                }
                else
                {
                    throw new XQERuntimeException();
                }
            }

            DMQuerySubject leftSide = new DMQuerySubject(leftQuery);
            DMQuerySubject rightSide = new DMQuerySubject(rightQuery);	 
            // The join is named left + "<--->" + right, for example "A<--->B", and every
            // cardinality argument is "one".
            DMRelationship join = new DMRelationship(leftQuery + "<--->" + rightQuery, leftSide, rightSide, "one", "one", "one", "one");
            updatedJoinPath.add(join);

            // The rewritten expression lives under the join path, and the property ties it back to
            // the join object built for it.
            updatedRqpJoinPath.addChild(v5JoinExpression);	
            v5JoinExpression.setPropertyValue("parsedJoinExpression", join);

        }
    }
}
