/*
 * Adds range variables to the SQL of an RMSQLCALCFILTER query, one for each other database query
 * subject that its bound model identifiers refer to. apply gathers those query subjects into a
 * sorted set and locates the SQL node to extend: the lowest filter of an embedded SQL filter, or
 * else the first SQL projection. It makes sure that node has a from-clause, then copies in one
 * range variable per query subject whose name is not already there. Before copying, each
 * referenced query first goes through this transformation and the join-path transfer.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RMEmbeddedSqlFilter;
import com.norbevia.xqe.ast.rqp.RMQuery;
import com.norbevia.xqe.ast.rqp.RMQueryList;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLRangeVar;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class AddSourcesToRMSqlCalcFilter extends RQPTransformation
{
    /**
     * Boolean property set on a query once apply has run; passesNodeCondition rejects any node
     * where it is true.
     */
    private static final String PROP_SOURCES_ADDED = "sourcesAdded";

    public AddSourcesToRMSqlCalcFilter()
    {
        mName = "Add sources to database query subject.";
        // Runs on the single pass 11, and only nodes of type RMSQLCALCFILTER are offered.
        mPassNumbers = new int[] {11};
        mTypes = new int[] {RQPNodeTypeEnum.RMSQLCALCFILTER};
    }

    /**
     * Apply the Add Sources transformation.
     *
     * @param node RQP node to apply the transformation to.
     * @param environment Planning environment.
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // The TreeSet drops duplicate query subjects and iterates in sorted order, so the same
        // input always appends range variables in the same order; with no comparator, the elements
        // must be mutually comparable.
        TreeSet<IQuerySubject> sources = new TreeSet<IQuerySubject>();

        getAllDBQuerySubjects(node, sources);

        addSQLAST(node, sources, environment);

        // Set even when addSQLAST returned early because the embedded filter had no lowest SQL
        // filter, so such a node is not tried again.
        node.setPropertyValue(PROP_SOURCES_ADDED, true);
    }

    /**
     * Check if we should apply the transformation to this RQP node.
     *
     * @param environment Planning environment.
     *
     * @param node RQP node to check.
     *
     * @return True if this transformation should be applied to the given node, otherwise false.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        Object transformationAppliedAlready = node.getPropertyValue(PROP_SOURCES_ADDED);

        if ((transformationAppliedAlready != null) && ((Boolean)transformationAppliedAlready).booleanValue())
            return false;

        // A throwaway set only tests whether any other query subject is referenced; a node whose
        // identifiers all point at its own query subject has nothing to add.
        if (!getAllDBQuerySubjects(node, new TreeSet<IQuerySubject>()))
            return false;

        return true;
    }

    /**
     * Fills sources and returns whether it ended up non-empty; the node is cast to RMQuery, so
     * callers must pass query nodes.
     */
    private boolean getAllDBQuerySubjects(IXQEQueryNode node, TreeSet<IQuerySubject> sources)
    {
        IQuerySubject currentDBQS = ((RMQuery)node).getQuerySubject();

        List<IXQEQueryNode> v5BoundModelIds = node.getDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, RQPNodeTypeEnum.RQPQUERY);

        for (IXQEQueryNode v5BoundNode : v5BoundModelIds)
        {
            V5BoundModelIdentifier v5BoundID = (V5BoundModelIdentifier)v5BoundNode;
            IQuerySubject qs = v5BoundID.getQuerySubject();

            // The node's own query subject is skipped; identifiers bound to X, Y and X inside the
            // query for X leave only Y.
            if (!qs.equals(currentDBQS))
                sources.add(qs);
        }

        return (!sources.isEmpty());
    }

    private void addSQLAST(IXQEQueryNode node, TreeSet<IQuerySubject> sources, PlanningEnvironment environment)
    {
        // An embedded SQL filter takes precedence, and the first SQL projection is used only when
        // there is none.
        RMEmbeddedSqlFilter rmSqlFilter = (RMEmbeddedSqlFilter)node.getFirstDescendantOfTypeOrdered(RQPNodeTypeEnum.RMEMBEDDEDSQLFILTER, false);

        IXQEQueryNode nodeToAddTo;

        if (rmSqlFilter == null)
        {
            nodeToAddTo = node.getFirstDescendantOfTypeOrdered(SQLNodeTypeEnum.SQLPROJECT, false);
        }
        else
        {
            nodeToAddTo = rmSqlFilter.getLowestSQLFilter();

            // With no lowest filter there is nowhere to add, so the method ends without changes.
            if (nodeToAddTo == null)
                return;
        }

        IXQEQueryNode sqlFrom = nodeToAddTo.getFirstChildByType(SQLNodeTypeEnum.SQLFROMCLAUSE);

        // If the target has no from-clause, its loose range-variable children are gathered into a
        // new one placed as its first child, so the code below always works on one from-clause.
        if (sqlFrom == null)
        {
            // Create the from-clause and move the existing range variables into it.
            sqlFrom = environment.getNodeFactory().createNode(SQLNodeTypeEnum.SQLFROMCLAUSE);

            for (IXQEQueryNode child : nodeToAddTo.getChildren())
            {
                if (child.getType() == SQLNodeTypeEnum.SQLRANGEVAR)
                    child.move(sqlFrom);
            }

            nodeToAddTo.addChild(sqlFrom, 0);
        }

        // With names A and B already present and sources whose range variables are B and C, only C
        // is copied and the list becomes A, B, C.
        List<String> rangeVarNames = new ArrayList<String>();

        // Every from-clause child is cast to SQLRangeVar, so the from-clause must hold only range
        // variables.
        for (IXQEQueryNode c : sqlFrom.getChildren())
            rangeVarNames.add(((SQLRangeVar)c).getName());

        IXQEQueryNode rmQueryList = node.getAncestorOfType(RQPNodeTypeEnum.RMQUERYLIST);

        for (IQuerySubject qs : sources)
        {
            // Each source's own query is looked up in the enclosing RMQUERYLIST.
            RMQuery rmQuery = ((RMQueryList)rmQueryList).getRMQuery(qs);

            // Runs first so the referenced query has its own sources and join paths added before
            // its range variable is deep-copied.
            verifyDBQSApplied(rmQuery, environment);
            verifyDBQSJoinPathApplied(rmQuery, environment);

            // Only the first range variable of the referenced query is used.
            IXQEQueryNode rangeVar = rmQuery.getFirstChildByType(SQLNodeTypeEnum.SQLRANGEVAR);

            if (!(rangeVarNames.contains(((SQLRangeVar)rangeVar).getName())))
            {
                // A deep copy is added, so the referenced query keeps its own node.
                sqlFrom.addChild(environment.getNodeFactory().deepCopyNode(rangeVar));

                rangeVarNames.add(((SQLRangeVar)rangeVar).getName());
            }
        }
    }

    /**
     * Runs a new instance of this transformation on another query, subject to the same condition;
     * the property set by apply stops a finished query from being redone.
     */
    private void verifyDBQSApplied(IXQEQueryNode rmQuery, PlanningEnvironment environment)
    {
        Transformation transformation = new AddSourcesToRMSqlCalcFilter();

        if (transformation.passesNodeCondition(rmQuery, environment))
            transformation.apply(rmQuery, environment);
    }

    private void verifyDBQSJoinPathApplied(IXQEQueryNode rmQuery, PlanningEnvironment environment)
    {
        Transformation transformation = new TransferJoinPathToFromClauseForRMSqlCalcFilter();

        // Every from-clause under the referenced query, not just the first, is offered to the
        // join-path transformation, which applies only where its own condition holds.
        for (IXQEQueryNode sqlFrom : rmQuery.getDescendantsOfType(SQLNodeTypeEnum.SQLFROMCLAUSE, false))
        {
            if (transformation.passesNodeCondition(sqlFrom, environment))
                transformation.apply(sqlFrom, environment);
        }
    }
}
