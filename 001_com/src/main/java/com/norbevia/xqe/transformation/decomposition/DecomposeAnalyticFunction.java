/*
 * Splits a non-tabular query that holds value analytic functions into two levels: a deep copy
 * nested in the original's source, and an outer query whose data items read that copy's columns.
 * passesQueryCondition picks result definitions with at most one child whose referenced query is
 * not tabular and contains a value analytic function. apply then copies the query, renames the
 * copy, rewrites the original with setUpReferencingQuery, attaches the copy to its source, and
 * strips analytic expressions from the copy with decompose. The copy must be taken before the
 * original is rewritten, because the rewrite changes the original's data items in place.
 */
package com.norbevia.xqe.transformation.decomposition;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5Expression;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5MultiPartIdentifier;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Set;

/**
 * Splits a query containing value analytic functions into an outer query
 * that reads from a copied sub query.
 *
 */
public class DecomposeAnalyticFunction extends Transformation
{

    /**
     * Node types searched for as analytic functions; it holds only the value analytic type, so
     * both the query condition and the outer rewrite look for that type alone.
     */
    private int[] analyticTypes = new int[] {V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN};

    public DecomposeAnalyticFunction()
    {
        mName = "Analytic Function Decomposition.";
        // Runs in pass 10 and is offered query result definition nodes only, which is why apply
        // casts its node to V5QueryResultDefinition.
        mPassNumbers = new int[] {10};
        mTypes = new int[] {V5NodeTypeEnum.QUERYRESULTDEFINITION};
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {


        V5QuerySet querySet = (V5QuerySet)node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        V5QueryResultDefinition qrd = (V5QueryResultDefinition)node;

        V5Query query = querySet.getV5Query(qrd.getRefQueryProperty());
        IXQENodeFactory nodeFactory = environment.getNodeFactory();

        //
        // Deep copy the query and add it to the query's source.
        //
        V5Query subQuery = (V5Query)nodeFactory.deepCopyNode(query);

        // Example: a query named "Q1" yields a copy named "Q1__SFD_tr__"; the outer source and
        // every rewritten identifier refer to the copy by this name.
        String subQueryName = (String)query.getPropertyValue("name") + "__SFD_tr__";
        subQuery.setPropertyValue("name", subQueryName);

        //
        // Now change the referencing query.
        //

        setUpReferencingQuery(query, subQueryName, environment);
        // Attached only after setUpReferencingQuery, so the data item search there runs before the
        // copy is part of the query's tree.
        query.getV5Source().addChild(subQuery);

        // Remove the analytic functions from the sub query.

        decompose(querySet, subQuery);
    }

    private void setUpReferencingQuery(V5Query query, String subQueryName, PlanningEnvironment environment)
    {
        //
        // Point the source of the outer query at the sub query.
        //
        V5Source source  = (V5Source)query.getFirstChildByType(V5NodeTypeEnum.SOURCE);

        source.setQueryRef(subQueryName);
        // passesQueryCondition skips tabular queries, so marking the outer query tabular keeps
        // this rule from firing on it again.
        query.setPropertyValue("isTabular", true);

        //
        // The outer query, will have the result already computed.  Thus, we
        // do not want to group and aggregrate since it will already have been done.
        //
        V5Selection selection = (V5Selection)query.getFirstChildByType(V5NodeTypeEnum.SELECTION);
        selection.setPropertyValue("autoSummary", false);

        IXQEQueryNode[] v5DataItems = query.getDescendantsOfType(V5NodeTypeEnum.DATAITEM, false);

        for (int i=0; i < v5DataItems.length; i++)
        {
            String oldName = (String)v5DataItems[i].getPropertyValue("name");


            // Example: copy "Q1__SFD_tr__" and data item "Revenue" give
            // "[Q1__SFD_tr__].[Revenue]".
            StringBuffer newName = new StringBuffer();
            newName.append("[");
            newName.append(subQueryName);
            newName.append("].[");
            newName.append(oldName);
            newName.append("]");

            IXQENodeFactory nodeFactory = environment.getNodeFactory();
            
            IXQEQueryNode[] scalarFunctions = v5DataItems[i].getDescendantsOfTypes(analyticTypes, false);

            // A data item with no analytic function just reads the copy's column, so its whole
            // expression is replaced by the identifier.
            if (scalarFunctions.length == 0)
            {
                V5MultiPartIdentifier newNode = (V5MultiPartIdentifier)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER);
                newNode.setIdentifier(newName.toString());
                V5Expression expression = (V5Expression)v5DataItems[i].getFirstChildByType(V5NodeTypeEnum.EXPRESSION);
                expression.detachChildren();
                expression.addChild(newNode);
            }
            else
            {
                // With an analytic function, the function stays in the outer query and only its
                // bound data item references are swapped. Each reference gets the identifier built
                // from this data item's own name, not the referenced item's name.
                IXQEQueryNode[] dataItemReferences = v5DataItems[i].getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, false);

                for (int j=0; j < dataItemReferences.length; j++)
                {
                    V5MultiPartIdentifier newNode = (V5MultiPartIdentifier)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER);
                    newNode.setIdentifier(newName.toString());
                    dataItemReferences[j].exchange(newNode);
                }

            }

        }

    }

    /**
     * Removes analytic expressions from a query, following query references until it reaches a
     * query whose source has neither children nor referenced queries.
     */
    private void decompose(V5QuerySet querySet, V5Query query)
    {
        //
        // The query must have a source
        //
        V5Source source = (V5Source)query.getFirstChildByType(V5NodeTypeEnum.SOURCE);

        // A source with children is left alone, so nothing in such a query is stripped.
        if (source.getNumberChildren() == 0)
        {
            //
            // Does the source reference a query.
            //
            Set<String> queryRefs = source.getReferencedQueries();
            if (queryRefs != null)
            {
                for (String queryRef: queryRefs)
                {
                    // Recurses into each query the source names, so stripping happens in the
                    // deepest query of the chain.
                    decompose(querySet, querySet.getV5Query(queryRef));
                }
            }
            else
            {
                // Ordered value expressions are extracted before the value analytic functions;
                // both lists are fetched once before their loops run.
                IXQEQueryNode[] orderedValueDecendents = query.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_ORDERED_VALUE_EXP, false);

                for (int i=0; i < orderedValueDecendents.length; i++)
                {
                    orderedValueDecendents[i].extract();
                }

                IXQEQueryNode[] valueAnalyticDecendents = query.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN, false);

                for (int i=0; i < valueAnalyticDecendents.length; i++)
                {
                    valueAnalyticDecendents[i].extract();
                }
            }
        }
    }

    @Override
    public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        boolean status = false;
        V5QueryResultDefinition qrd = (V5QueryResultDefinition)node;

        //
        // Only a result definition with at most one child is transformed.
        //
        if (qrd.getNumberChildren() > 1)
        {
            return status;
        }


        V5QuerySet querySet = (V5QuerySet)node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        V5Query query = querySet.getV5Query(qrd.getRefQueryProperty());

        // Tabular queries are skipped, including outer queries already rewritten by apply.
        if (!query.isTabular())
        {

            IXQEQueryNode[] analyticFunctions = query.getDescendantsOfTypes(analyticTypes, false);

            if (analyticFunctions.length > 0)
            {
                for (int i=0; i < analyticFunctions.length; i++)
                {
                    //
                    // A value analytic function is always decomposed.
                    //
                    if (analyticFunctions[i].getType() == V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN)
                    {
                        status = true;
                        break;
                    }

                    //
                    // If the Analytic Function contains any data item references then decompose.
                    //
                    IXQEQueryNode[] dataItemReferences = analyticFunctions[i].getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, false);
                    if (dataItemReferences.length > 0)
                    {
                        status = true;
                        break;
                    }
                }
            }
        }

        // Trace the condition only when it passes.

        if (status)
        {
            traceQueryCondition(status, "The Analytical Operation Logical Decomposition will be applied.",trace);
        }

        return status;
    }
}
