/*
 * Turns the relationship list of an inner join group into one nested tree of SQL inner joins and
 * adds it under the group node. First, each relationship end is mapped to the query subject it
 * stands for: a shortcut maps to its target unless it is treated as an alias. The apply loop then
 * takes a relationship connected to the subjects already joined and builds one SQLJoin for it.
 * Each join's two operands come from the FROM clause, from the previous join or from the RM query
 * list. The previous join is spliced into the new one where a range variable name matches. Entries
 * of the join path list are removed as they are consumed.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RMQuery;
import com.norbevia.xqe.ast.rqp.RMQueryList;
import com.norbevia.xqe.ast.rqp.RQPInnerJoinGroup;
import com.norbevia.xqe.ast.rqp.RQPJoinPath;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLFromClause;
import com.norbevia.xqe.ast.sql.SQLJoin;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLRangeVar;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.IRelationship;
import com.norbevia.xqe.metadata.IShortcut;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation.ApplyJoinFilterOptimization;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqe.transformation.v5tocogsql.util.itemNormalization.ItemNormalization;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class ConvertJoinPathToSQL extends RQPTransformation
{
    /**
     * Binds the transformation to pass 30 and to inner join group nodes.
     */
    public ConvertJoinPathToSQL()
    {
        mName = "Convert Join Path to SQL AST.";
        mPassNumbers = new int[] { 30 };
        mTypes = new int[] { RQPNodeTypeEnum.RQPINNERJOINGROUP };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {

        // passesNodeCondition rejects a null or empty list, so the loop below runs at least once
        // and joinPredicate is set before it is added to the node.
        List<IMetadata> joinPath = ((RQPInnerJoinGroup) node).getJoinPath();
        RMQueryList rmQueryList = RQPUtilities.getRMQueryList(node);

        Map<IMetadata, IMetadata> joinedEntity2Target = getJoinedEntityToTarget(environment, joinPath);

        // Holds the mapped subjects already covered by built joins; getNextJoin uses it so each
        // new join shares a subject with the tree built so far.
        HashSet<IMetadata> querySubjects = new HashSet<IMetadata>();
        IXQEQueryNode joinPredicate = null;
        //Move and deep copy the sub-query AST to SQLJoin.
        while (!joinPath.isEmpty()) {
            // Example: with path [B-C, A-B], the first pass has no subjects yet and takes B-C; the
            // next pass takes A-B because B is already covered.
            IRelationship joinRelationshipToAdd = getNextJoin(joinPath, joinedEntity2Target, querySubjects);
            // The group's parent is passed as the join path node, whose own parent must be the
            // FROM clause. The join built in the previous pass is passed so operands already moved
            // into it can still be found.
            IXQEQueryNode joinToBeAdded = buildOneSQLJoin(joinedEntity2Target, node.getParent(), joinRelationshipToAdd, SQLJoin.SubType.INNER,
                                                   rmQueryList, joinPredicate, environment);

            // The mapped targets are stored, not the raw ends, because getNextJoin looks subjects
            // up through the same map.
            querySubjects.add(joinedEntity2Target.get(joinRelationshipToAdd.getLeftRefObject()));
            querySubjects.add(joinedEntity2Target.get(joinRelationshipToAdd.getRightRefObject()));
            joinPath.remove(joinRelationshipToAdd);
            
            // Nests the previous join inside the new one, so joinPredicate always holds the
            // outermost join built so far.
            mergeTwoSQLJoins(joinToBeAdded, joinPredicate);
            joinPredicate = joinToBeAdded;
        }

        // Only the outermost join is added, because every earlier join sits inside it.
        node.addChild(joinPredicate);
    }


    /**
     * Returns the first relationship in list order that touches a covered subject on either side,
     * or simply the first one while nothing is covered; returns null when none connects.
     */
    private IRelationship getNextJoin(List<IMetadata> joinPath, Map<IMetadata, IMetadata> joinedEntity2Target, HashSet<IMetadata> querySubjects) {
        for (IMetadata join : joinPath) {
            IRelationship relationship = (IRelationship) join;
            IMetadata leftQS = joinedEntity2Target.get(relationship.getLeftRefObject());
            IMetadata rightQS = joinedEntity2Target.get(relationship.getRightRefObject());
            if (querySubjects.isEmpty() || querySubjects.contains(leftQS) || querySubjects.contains(rightQS)) {
                return relationship;
            }
        }
        return null;
    }

    /**
     * Resolves each operand by trying, in turn, the FROM clause, the previous join, the first
     * range variable of the RM query for a shortcut, and, for model-query subjects, the subject
     * named in the parsed join expression. Copies are deep so the source nodes stay where they
     * are.
     */
    private IXQEQueryNode buildOneSQLJoin(Map<IMetadata, IMetadata> joinedEntity2Target, IXQEQueryNode rqpJoinPathNode,
                                          IRelationship relationship, SQLJoin.SubType joinType, RMQueryList rmQueryList,
                                          IXQEQueryNode childSQLJoin, PlanningEnvironment environment) {
        
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        RQPJoinPath rqpJoinPath = (RQPJoinPath) rqpJoinPathNode;
        SQLFromClause fromClause = (SQLFromClause) rqpJoinPath.getParent();
        SQLJoin join = (SQLJoin) nodeFactory.createNode(SQLNodeTypeEnum.SQLJOIN);
        join.setJoinType(joinType);
        IMetadata leftQuerySubject = ItemNormalization.getSourceQuerySubject(relationship.getLeftRefObject(), joinedEntity2Target);
        IMetadata rightQuerySubject = ItemNormalization.getSourceQuerySubject(relationship.getRightRefObject(), joinedEntity2Target);

        IXQEQueryNode leftRelation = RQPUtilities.getSQLRelationForJoin(fromClause, leftQuerySubject, rmQueryList);
        IXQEQueryNode rightRelation = RQPUtilities.getSQLRelationForJoin(fromClause, rightQuerySubject, rmQueryList);

        // Join filter properties are set on the new join before any operands are attached.
        ApplyJoinFilterOptimization.setJoinFilterProperties(environment, join, relationship);
        if (leftRelation == null) {
            IXQEQueryNode tempRelation = null;
            //check in child join for this query node
            if (childSQLJoin != null)
                tempRelation = RQPUtilities.getSQLRelationForJoin(childSQLJoin, leftQuerySubject, rmQueryList);
            //if query subject is not yet processed and is shortcut,
            //get relation from processed target.
            if (tempRelation == null && leftQuerySubject instanceof IShortcut) {
                RMQuery rmQuery = rmQueryList.getRMQuery(leftQuerySubject);
                tempRelation = rmQuery.getFirstChildByType(SQLNodeTypeEnum.SQLRANGEVAR);
            }
            
            if (tempRelation != null)
                leftRelation = nodeFactory.deepCopyNode(tempRelation);
        }
        
        if (rightRelation == null) {
            IXQEQueryNode tempRelation = null;
            //check in child join for this query node
            if (childSQLJoin != null)
                tempRelation = RQPUtilities.getSQLRelationForJoin(childSQLJoin, rightQuerySubject, rmQueryList);
            //if query subject is not yet processed and is shortcut,
            //get relation from processed target.
            if (tempRelation == null && rightQuerySubject instanceof IShortcut) {
                RMQuery rmQuery = rmQueryList.getRMQuery(rightQuerySubject);
                tempRelation = rmQuery.getFirstChildByType(SQLNodeTypeEnum.SQLRANGEVAR);
            }
            if (tempRelation != null)
                rightRelation = nodeFactory.deepCopyNode(tempRelation);
        }

        // The parsed join condition is looked up for this relationship on the join path node's
        // first child.
        IXQEQueryNode joinExpr = ((RQPJoinPath)rqpJoinPath.getChild(0)).getParsedJoinExpression(relationship);
        if (joinExpr != null) {
        	String modelQueryStr = "modelQuery";
        	// A subject defined as a model query with no relation found yet is replaced by the
        	// subject bound in the join expression: child 0 for the left side, child 1 for the
        	// right. The FROM clause is then searched again for that subject.
        	if (leftRelation == null && ((IQuerySubject)leftQuerySubject).getDefinitionType().equals(modelQueryStr)) {
        		leftQuerySubject = ((V5BoundModelIdentifier)joinExpr.getChild(0)).getQuerySubject();
        		leftRelation = RQPUtilities.getSQLRelationForJoin(fromClause, leftQuerySubject, rmQueryList);
        	}
        	if (rightRelation == null && ((IQuerySubject)rightQuerySubject).getDefinitionType().equals(modelQueryStr)) {
        		rightQuerySubject = ((V5BoundModelIdentifier)joinExpr.getChild(1)).getQuerySubject();
        		rightRelation = RQPUtilities.getSQLRelationForJoin(fromClause, rightQuerySubject, rmQueryList);
        	}
        }

        // Left is attached before right, so child 0 is the left operand and child 1 the right one;
        // mergeTwoSQLJoins reads them in that order.
        createOneJoinPart(join, leftQuerySubject, leftRelation, rmQueryList, nodeFactory);
        createOneJoinPart(join, rightQuerySubject, rightRelation, rmQueryList, nodeFactory);

        // The join condition is moved in after both operands, so it follows them.
        if (joinExpr != null)
            joinExpr.move(join);

        // Cardinalities are copied from the relationship side by side, matching the operand order.
        join.setLeftCardinality(relationship.getLeftCardinality());
        join.setRightCardinality(relationship.getRightCardinality());

        return join;

    }

	/**
	 * A relation that already has a parent is moved out of its place into the join, while a
	 * parentless copy is added directly. With no relation, the SQL for the subject's RM query is
	 * generated and added; if there is no RM query either, nothing is added.
	 */
	protected void createOneJoinPart(SQLJoin join, IMetadata aQuerySubject,
			IXQEQueryNode aRelation, RMQueryList rmQueryList, IXQENodeFactory nodeFactory) {
        if (aRelation != null) {
            if (aRelation.getParent() != null)
                aRelation.move(join);
            else
                join.addChild(aRelation);
        } else {
            RMQuery rmQuery = rmQueryList.getRMQuery(aQuerySubject);
            if (rmQuery != null) {
                IXQEQueryNode sourceAST = rmQuery.getSQLForQuerySubject(nodeFactory);
                join.addChild(sourceAST);
            }
        }
	}

    private void mergeTwoSQLJoins(IXQEQueryNode joinToBeAdded, IXQEQueryNode joinPredicate) {
        // Nothing to merge for the first join of the path.
        if (joinPredicate == null) {
            return;
        }
        // Names of the new join's left and right operands, compared below with range variables
        // found in the previous join.
        String parentLeftRangevarName = (String) joinToBeAdded.getChild(0).getPropertyValue("name");
        String parentRightRangevarName = (String) joinToBeAdded.getChild(1).getPropertyValue("name");
        //check left side
        List<IXQEQueryNode> childSQLRangevars =
            joinPredicate.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLRANGEVAR, false);
        // A range variable counts only if every ancestor is a join. The previous join has no
        // parent yet, so the walk stops at it, and range variables inside other constructs are
        // skipped.
        Boolean qualifiedSQLRangevar = true;
        for (IXQEQueryNode childSQLRangevar : childSQLRangevars) {
            SQLRangeVar s = (SQLRangeVar) childSQLRangevar; // don't consider SQLRangeVars , if they are in TABLE(set)
            IXQEQueryNode p = s.getParent();
            while (p != null) {
                if (p.getType()!=SQLNodeTypeEnum.SQLJOIN) {
                    qualifiedSQLRangevar = false;
                    break;
                }
                p = p.getParent();
                qualifiedSQLRangevar = true;
            }
            if (qualifiedSQLRangevar) {
                String sqlRangevarName = (String) s.getPropertyValue("name");
                // On a left-name match, the previous join takes the place of the left operand.
                if (sqlRangevarName.equals(parentLeftRangevarName)) {
                    joinToBeAdded.getChild(0).exchange(joinPredicate);
                    return;
                }
            }
        }
        // The right side is checked only when no left match was found.
        for (IXQEQueryNode childSQLRangevar : childSQLRangevars) {
            SQLRangeVar s = (SQLRangeVar) childSQLRangevar; // don't consider SQLRangeVars , if they are in TABLE(set)
            IXQEQueryNode p = s.getParent();
            while (p != null) {
                if (p.getType()!=SQLNodeTypeEnum.SQLJOIN) {
                    qualifiedSQLRangevar = false;
                    break;
                }
                p = p.getParent();
                qualifiedSQLRangevar = true;
            }
            if (qualifiedSQLRangevar) {
                String sqlRangevarName = (String) s.getPropertyValue("name");
                if (sqlRangevarName.equals(parentRightRangevarName)) {
                    joinToBeAdded.getChild(1).exchange(joinPredicate);
                    // After taking the right operand's place, the previous join is moved to
                    // position 0, so it becomes the first child and the left operand becomes the
                    // second.
                    joinPredicate.move(joinToBeAdded, 0);
                    return;
                }
            }
        }
    }

    /**
     * Maps every relationship end to itself unless it is a shortcut not treated as an alias; then
     * it maps to its target. Example: shortcut S to table T gives S -> T, while an alias shortcut
     * gives S -> S. An end repeated across relationships is simply written again with the same
     * value.
     */
    private Map <IMetadata,IMetadata> getJoinedEntityToTarget(PlanningEnvironment environment, List<IMetadata> joinPath)
    {
        boolean explicitShortcutProcessing = RQPUtilities.getShortcutProcessing(environment);
        Map <IMetadata, IMetadata> ent2Target = new HashMap <IMetadata, IMetadata>();
        for(IMetadata jn:joinPath) {
            IRelationship join = (IRelationship) jn;
            IMetadata leftRefObj = join.getLeftRefObject();
            IMetadata rightRefObj = join.getRightRefObject();
            
            if (leftRefObj instanceof IShortcut) {
                if (RQPUtilities.isShortcutTreatedAsAlias(leftRefObj, explicitShortcutProcessing)) {
                    ent2Target.put(leftRefObj, leftRefObj);
                } else {
                    IShortcut sc = (IShortcut) leftRefObj;
                    ent2Target.put(leftRefObj, sc.getTarget());
                }
            } else {
                ent2Target.put(leftRefObj, leftRefObj);
            }
            
            if (rightRefObj instanceof IShortcut) {
                if (RQPUtilities.isShortcutTreatedAsAlias(rightRefObj, explicitShortcutProcessing)) {
                    ent2Target.put(rightRefObj, rightRefObj);
                    continue;
                }
                IShortcut sc = (IShortcut) rightRefObj;
                ent2Target.put(rightRefObj, sc.getTarget());
            } else {
                ent2Target.put(rightRefObj, rightRefObj);
            }           
        }
        return ent2Target;
    }

    
    /**
     * Rejects groups with no relationships, tracing the reason, and groups that lie inside an RM
     * query list.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        List<IMetadata> joinPath = ((RQPInnerJoinGroup) node).getJoinPath();
        if (joinPath == null || joinPath.isEmpty()) {
            XQETrace xqeTrace = environment.getTrace();
            traceNodeCondition(false, "There is no JoinPath to process in RQPInnerJoinGroup.", xqeTrace);
            return false;
        }
        
        // Skip join groups that lie under an ancestor of type 801032.
        if (node.getAncestorOfType(RQPNodeTypeEnum.RMQUERYLIST) != null)
            return false;

        return true;
    }

}
