package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPDetailFilterList;
import com.norbevia.xqe.ast.rqp.RQPJoinPath;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LogicalExpression;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IRelationship;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

import java.util.HashSet;
import java.util.List;

/**
 * Moves the join expressions of join paths that reference more than two query
 * subjects into a detail filter.
 */
public class ConvertJoinsToWherePredicate extends RQPTransformation {

    public ConvertJoinsToWherePredicate() {
        mName = "Convert Joins To Where Predicate";
        mPassNumbers = new int[]{25};
        mTypes = new int[]{RQPNodeTypeEnum.RQPQUERY, RQPNodeTypeEnum.RQPSUMMARYQUERY, 
                RQPNodeTypeEnum.RQPTABULARQUERY};
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {

        // For each join path, move the joins into a DetailFilterList as an expression
        // comparing the identifiers.
        RQPQuery rqpQuery = (RQPQuery) node;
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        // Use the first DetailFilterList, if there are none, create one
        RQPDetailFilterList filterList = 
            (RQPDetailFilterList)rqpQuery.getFirstChildByType(RQPNodeTypeEnum.RQPDETAILFILTERLIST);
        // The filters are added to the first detail filter list of the query, which is created
        // when none exists.
        if (filterList == null) {
            filterList = (RQPDetailFilterList)nodeFactory.createNode(RQPNodeTypeEnum.RQPDETAILFILTERLIST);
            rqpQuery.addChild(filterList);
        }
        // Look for each join path and convert it 
        IXQEQueryNode[] joinPaths = getJoinPaths(rqpQuery);
        for (IXQEQueryNode joinPath : joinPaths) {
            // Cannot push joins with optional cardinality into WHERE predicates because it will 
            // change the semantics of outer joins.
            String failingRelationshipName = getRelationshipWithOptionalCardinality(joinPath);
            // A join with zero-one or zero-many cardinality stands for an outer join; turning it
            // into a WHERE predicate would drop the unmatched rows, so planning stops with an
            // error instead.
            if (failingRelationshipName != null) {
                throw new XQERuntimeException(
                        XQEMessageKeys.PLN_OuterJoinCannotBeGenerated, failingRelationshipName);
            }
            
            V5DetailFilter detailFilter = (V5DetailFilter)nodeFactory.
                createNode(V5NodeTypeEnum.DETAILFILTER);
            // Each join path gets its own detail filter, all in the same list.
            filterList.addChild(detailFilter);

            // When there is more than one join expression, combine them into a
            // left-deep AND expression.
            if (joinPath.getNumberChildren() > 1) {

                // The children are read before detachChildren, since they are re-attached under
                // the AND expressions.
                IXQEQueryNode children[] = joinPath.getChildren();

                // Detach the join expressions to reuse them in the logicalExpression.
                joinPath.detachChildren();

                // Create a binary AND logicalExpression to hold the joins.
                V5LogicalExpression filterExpression = (V5LogicalExpression)nodeFactory.
                                                       createNode(V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP);
                // Subtype 0 is the binary AND used for the whole chain.
                filterExpression.setSubType(V5LogicalExpression.SUBTYPE_AND);

                // Add the 1st 2 predicates to the logicalExpression.
                filterExpression.addChild(children[0]);
                filterExpression.addChild(children[1]);
                
                // Wrap the expression built so far with each additional predicate.
                for (int i = 2; i < children.length; i++) {
                    // Builds a left-deep tree: for joins a, b, c, d the result is ((a AND b) AND
                    // c) AND d.
                    V5LogicalExpression logicalExpression = 
                        (V5LogicalExpression)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP);
                    logicalExpression.setSubType(V5LogicalExpression.SUBTYPE_AND);
                    logicalExpression.addChild(filterExpression);
                    logicalExpression.addChild(children[i]);
                    
                    filterExpression = logicalExpression;
                }
                
                // Now add the one and only logical expression to the detail filter.
                detailFilter.addChild(filterExpression);
            } else {

                // push the join path as a predicate (consuming the join path)
                IXQEQueryNode child = joinPath.detachChild(0);
                // A single join expression goes into the filter with no AND around it.
                detailFilter.addChild(child);
            }
        }
        
        // Remove the join paths left behind
        for (IXQEQueryNode joinPath : joinPaths) {
            joinPath.detach();
        }
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        if (!super.passesNodeCondition(node, environment))
            return false;

        XQETrace xqeTrace = environment.getTrace();

        // Find join paths that reference more than 2 query subject. Those are ones we transform in
        // this transformation
        IXQEQueryNode[] joinPaths = getJoinPaths((RQPQuery) node);
        if ((joinPaths != null) && (joinPaths.length != 0)) {
            for (IXQEQueryNode joinPath : joinPaths) {

                // One join path over more than two query subjects is enough to convert all of the
                // query's join paths.
                if (joinReferencesMoreThan2QuerySubjects((RQPJoinPath) joinPath)) {
                    traceNodeCondition(true, "Need to convert joins to where-clause predicate.",
                            xqeTrace);
                    return true;
                }
            }
            traceNodeCondition(false, "Do not need to convert joins.", xqeTrace);

        } else {
            traceNodeCondition(false, "No join path to convert.", xqeTrace);
        }
        return false;
    }

    // Determine if a join expression of this join path references more than 2 query subjects.
    private boolean joinReferencesMoreThan2QuerySubjects(RQPJoinPath joinPath) {
        IXQEQueryNode[] joinExpressions = joinPath.getChildren();
        for (IXQEQueryNode expression : joinExpressions) {
            // Look for data item refs and bound model identifiers.
            List<IXQEQueryNode> identifiersAndQueries = expression.
            getDescendantsOfTypesOrdered(new int[] { V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER,
                                                   RQPNodeTypeEnum.RQPDATAITEMREF}, false);
            // Names come from query subjects for bound identifiers and from query names for data
            // item refs; both go into one set, so equal strings are counted once.
            if (identifiersAndQueries.size() != 0) {
                // Record the unique query names or query subject names.
                HashSet<String> uniqueIdentifier = new HashSet<String>(identifiersAndQueries.size());
                for (IXQEQueryNode identifier : identifiersAndQueries) {
                    if (identifier.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER) 
                        uniqueIdentifier.add(((V5BoundModelIdentifier) identifier).getQuerySubject().
                                getV5UniqueName());
                    else
                        uniqueIdentifier.add(((RQPDataItemRef) identifier).getQueryName());
                }
                // Checked per join expression: subjects shared across separate expressions do not
                // add up.
                if (uniqueIdentifier.size() > 2)
                    return true;
            }
        }
        return false;
    }

    private IXQEQueryNode[] getJoinPaths(RQPQuery rqpQuery) {
        IXQEQueryNode[] joinPaths = rqpQuery.getChildrenOfType(RQPNodeTypeEnum.RQPJOINPATH);
        return joinPaths;
    }

    // Returns the name of the first relationship in the rqpJoinPath with a cardinality of
    // zero-one or zero-many on either side, or null if there is none.
    private String getRelationshipWithOptionalCardinality(IXQEQueryNode rqpJoinPath) {
        RQPJoinPath joinPath = (RQPJoinPath) rqpJoinPath;
        List<IMetadata> joins = joinPath.getJoinPath();
        for (IMetadata join : joins) {

            if (join instanceof IRelationship) {
                IRelationship joinObj = (IRelationship) join;
                // Either side being optional is enough to reject the relationship.
                if (joinObj.getLeftCardinality() == IRelationship.Cardinality.ZERO_ONE || 
                        joinObj.getLeftCardinality() == IRelationship.Cardinality.ZERO_MANY) {
                    return joinObj.getName();
                }
                if (joinObj.getRightCardinality() == IRelationship.Cardinality.ZERO_ONE || 
                        joinObj.getRightCardinality() == IRelationship.Cardinality.ZERO_MANY) {
                    return joinObj.getName();
                }
            }
        }
        return null;
    }
}
