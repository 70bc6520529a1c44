package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.rqp.RMQuery;
import com.norbevia.xqe.ast.rqp.RMQueryItem;
import com.norbevia.xqe.ast.rqp.RQPJoinPath;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IRelationship;
import com.norbevia.xqe.metadata.IRelationshipShortcut;
import com.norbevia.xqe.metadata.IShortcut;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

 /** <pre namespace="com::norbevia::xqe::transformation::v5tocogsql::RQPQueryFormulation" >
 * GenerateDistinctForRMQuery
 *</pre>
 *describe="GenerateDistinctForRMQuery - For a query subject with an embedded filter and a join path, add a 'distinct' above the sqlProject node."
 */
public class GenerateDistinctForRMQuery extends RQPTransformation
{
    /**
     * @esdoc="Constructor."
     */
    public GenerateDistinctForRMQuery()
    {
        // Runs only in pass 13 and only on nodes of type 801027; apply relies on
        // passesNodeCondition having found a sqlProject first.
        mName = "Generate distinct for RMQuery with embeded filter";
        mPassNumbers = new int[] {13};
        mTypes = new int[] {RQPNodeTypeEnum.RMSQLCALCFILTER};
    }

    /**
     * @esdoc="Creates a new distinct node, and inserts it as the parent of the sqlProject node."
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // The distinct is applied when (see passesNodeCondition)
        // 1. There is an embeded filter in this query subject
        // 2. There is a join path defined in this query subject
        // 3. A used query subject is on the one side of a join whose other side is not among the used query subjects
        //
        // The transformation creates a new SQL distinct node and inserts it as the parent of SQLProject

        // XQENodeFactory helps us create AST nodes in the form of a tree.
        XQENodeFactory factory = environment.getNodeFactory();

        // create a new SQL distinct node
        IXQEQueryNode sqlDistinct = factory.createNode (SQLNodeTypeEnum.SQLDISTINCT);

        // get the sqlProject node
        IXQEQueryNode sqlProject = node.getFirstDescendantOfTypeOrdered(SQLNodeTypeEnum.SQLPROJECT, false);

        // insert the new node as the parent of sqlProject
        sqlProject.insertParent(sqlDistinct);
    }

    /**
     * @esdoc="Get all the query subjects used in the current query."
     */
    private Set<IMetadata> getUsedQS(IXQEQueryNode[] rmQueryItems)
    {
        // return value
        Set<IMetadata> usedQS = new TreeSet<IMetadata>();

        // for each RMQueryItem that is actully reference in the query
        for(IXQEQueryNode rmItem:rmQueryItems)
        {
            // ignore unreferenced rmQueryItem
            if (((RMQueryItem) rmItem).getCount() != 0)
            {
                // find all the V5BoundModelIdentifier nodes
                IXQEQueryNode[] v5Ids = rmItem.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false);

                // for each node
                for (IXQEQueryNode v5Id:v5Ids)
                {
                    // A TreeSet is used, so the query subjects must be mutually comparable; the
                    // same subject reached through several identifiers is stored once.
                    usedQS.add(((V5BoundModelIdentifier) v5Id).getQuerySubject());
                }
            }
        }
        // Only items with a nonzero count contribute, so an empty or wholly unreferenced item list
        // gives an empty set.
        return usedQS;
    }

    /** <pre namespace="com::norbevia::xqe::transformation::v5tocogsql::RQPQueryFormulation" >
     * The node is a candidate (passesNodeCondition="true") if it has an embedded filter,
     * a sqlProject and a join path, and for a join in the join path that is not one-to-one:
     *
     * One side of the join is a used query subject,
     *   the cardinality of that side is ONE_ONE or ZERO_ONE,
     *   and the query subject on the other side is not among the used query subjects.
     *
     * </pre>
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // The base condition is checked first so the descendant lookups below are never done for
        // nodes it rejects.
        if (!super.passesNodeCondition(node, environment))
        {
            return false;
        }

        // if there is no embedded filter, return false;
        IXQEQueryNode embededFilter = node.getFirstDescendantOfTypeOrdered(RQPNodeTypeEnum.RMEMBEDDEDFILTER, false);
        // Each of the four lookups below is a hard precondition; a missing embedded filter,
        // sqlProject, join path or join list means no distinct is added.
        if (embededFilter == null)
        {
            return false;
        }

        // get the sqlProject node.
        IXQEQueryNode sqlProject = node.getFirstDescendantOfTypeOrdered(SQLNodeTypeEnum.SQLPROJECT, false);
        if (sqlProject == null)
        {
            return false;
        }

        // get the join path node.
        IXQEQueryNode rqpJoinPath = node.getFirstDescendantOfTypeOrdered(RQPNodeTypeEnum.RQPJOINPATH, false);
        if (rqpJoinPath == null)
        {
            return false;
        }

        // get the list of joins in the join path.
        List<IMetadata> joinPath = ((RQPJoinPath)rqpJoinPath).getJoinPath();
        if (joinPath == null)
        {
            return false;
        }

        // get query subjects used in the rmQueryItem
        Set<IMetadata> allUsedQS = getUsedQS(node.getFirstChildByType(RQPNodeTypeEnum.RMQUERYITEMLIST).getChildren());

        // add the query subject defines in this operator
        allUsedQS.add(((RMQuery)node).getQuerySubject());

        // for each used QS, verify whether it satisfies the condition against the joinPath
        for (IMetadata usedQS:allUsedQS)
        {
             // The first used query subject that matches is enough; the remaining ones are not
             // checked.
             if (qsOnOneSideOfJoin(joinPath, usedQS, allUsedQS, environment))
            {
                return true;
            }
        }
        // Reached when no used query subject sits on a one side whose other side is unused,
        // including when the join path is empty.
        return false;
    }

    /**
     * @esdoc="Returns true if qs is not among the used query subjects."
     */
    boolean manySideIsIntrduced(IMetadata qs, Set<IMetadata> allQS)
    {
        // if qs is a shortcut, then get to its leaf target node.
        IMetadata md = qs;
        // The shortcut chain is walked to its final target, and the membership test below uses
        // the resolved md.
        while (md instanceof IShortcut)
        {
            md = ((IShortcut)md).getTarget();
        }
        // True means the other side of the join is absent from the used set, so joining it can
        // repeat rows of the one side.
        return !allQS.contains(md);
    }

     /**
     * @esdoc="Check whether qs is on the (1,1) or (0,1) side of a join in the join path whose other side is not used"
     */
    private boolean qsOnOneSideOfJoin(List<IMetadata> joinPath, IMetadata qs, Set<IMetadata> allQS, PlanningEnvironment environment)
    {
        // The same setting is passed to every getTargetId call, so both sides of a comparison are
        // resolved the same way.
        boolean explicitShortcutProcessing = RQPUtilities.getShortcutProcessing(environment);
        // JoinPath is a list of IRelationship, loop through it
        Iterator<IMetadata> jnIter = joinPath.iterator();
        while(jnIter.hasNext())
        {
            // Every entry in the join path is cast to IRelationship; any other metadata type fails
            // here.
            IRelationship join = (IRelationship)jnIter.next();

            // if the join is a relationship shortcut
            if (join.getObjectType() == MetadataType.RELATIONSHIPSHORTCUT)
            {
                // A relationship shortcut is replaced by the relationship it refers to, so
                // cardinalities and sides come from that relationship.
                join = ((IRelationshipShortcut) join).getRelationshipRefObject();
            }

            // Skip joins where both sides are 1-1 or 0-1
            if (!((join.getLeftCardinality() == IRelationship.Cardinality.ONE_ONE ||
                join.getLeftCardinality() == IRelationship.Cardinality.ZERO_ONE) &&
               (join.getRightCardinality() == IRelationship.Cardinality.ONE_ONE ||
                join.getRightCardinality() == IRelationship.Cardinality.ZERO_ONE)))
            {
                // qs is on the left side, and the left side has 1-1 or 0-1.
                if (AvoidDoubleCountingOfDetAttribute.getTargetId(join.getLeftRefObject(), explicitShortcutProcessing).equals(AvoidDoubleCountingOfDetAttribute.getTargetId(qs, explicitShortcutProcessing)) &&
                    (join.getLeftCardinality() == IRelationship.Cardinality.ONE_ONE || join.getLeftCardinality() == IRelationship.Cardinality.ZERO_ONE))
                {
                    // and the other side, which is many side, should be introdeced
                    if (manySideIsIntrduced(join.getRightRefObject(), allQS))
                    {
                        // Left side matches qs with cardinality 1-1 or 0-1 and the right side is
                        // not used, so a distinct is needed.
                        return true;
                    }
                }

                // the situation is same on another side.
                if (AvoidDoubleCountingOfDetAttribute.getTargetId(join.getRightRefObject(), explicitShortcutProcessing).equals(AvoidDoubleCountingOfDetAttribute.getTargetId(qs, explicitShortcutProcessing)) &&
                    (join.getRightCardinality() == IRelationship.Cardinality.ONE_ONE || join.getRightCardinality() == IRelationship.Cardinality.ZERO_ONE))
                {
                    // and the other side, which is many side, should be introdeced
                    if (manySideIsIntrduced(join.getLeftRefObject(), allQS))
                    {
                        // Mirror of the left-side check: qs matches the right side and the left
                        // side is not used.
                        return true;
                    }
                }
            }
        }
        // Joins whose both sides are 1-1 or 0-1 never cause a match because they cannot multiply
        // rows.
        return false;
    }
}
