package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.macro.MacroExpander;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5MultiPartIdentifier;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.HashSet;
import java.util.Set;

/**
 * Remove all queries from V5 Tree that are not referenced by a QRD,
 * directly or through another referenced query.
 *
 */
public final class RemoveUnreferencedQueriesByQrds extends Transformation
{
    /**
     * Class constructor
     */
    public RemoveUnreferencedQueriesByQrds(int passNumber)
    {
        mName          = "Remove unreferenced Queries";
        mPassNumbers   = new int[]{passNumber};
        mTypes         = new int[]{V5NodeTypeEnum.QUERYSET};
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(
     * 		com.norbevia.xqe.ast.IXQEQueryNode,
     *      com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node,
        PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        V5QuerySet queryset = (V5QuerySet) node;
        boolean passesCondition;

        // Master Detail Report is not considered here for now.
        IXQEQueryNode[] mdLinks =queryset.getDescendantsOfType(V5NodeTypeEnum.MASTERDETAILLINK, false);
        // Query sets that contain any master detail link are left untouched.
        if (mdLinks.length > 0)
        {
            passesCondition = false;
            traceNodeCondition(passesCondition, "Master Detail Report is not considered here for now.", trace);
            return passesCondition;
        }

        // Unreferenced queries have already been removed.
        if (queryset.getUnreferencedQueriesRemoved())
        {
            passesCondition = false;
            traceNodeCondition(passesCondition, "Unfereneced query has been removed.", trace);
            return false;
        }
        passesCondition = true;
        traceNodeCondition(passesCondition, "QuerySet hasn't been walked.", trace);

        return passesCondition;
    }

    /**
     * Recursively find the queries referenced under a node and remove them
     * from the set of candidate queries.
     * <p>
     * Query references are looked up in the string expression of the node, in the
     * query references of function name expressions and in two-part identifiers of
     * the form queryname.queryitem.</p>
     *
     * @param node
     * @param refQueries A list of candidate queries that can be referenced by node.
     */
    public void findReferencedQuery(IXQEQueryNode node, Set<V5Query> refQueries)
    {

        // If all the possibly referenced queries has been found
        // return immediately
        if (refQueries.size() == 0)
        {
            return;
        }

        int types[] = {V5NodeTypeEnum.CONTEXTITEMREF,
                       V5NodeTypeEnum.CONTEXTMEMBERMUN,
                       V5NodeTypeEnum.EXPRESSION,
                       V5NodeTypeEnum.FILTEREXPRESSION,
                       V5NodeTypeEnum.SLICERMEMBERSET,
                       V5NodeTypeEnum.PROPERTYEXPRESSION,
                       V5NodeTypeEnum.QUERYOPERATION};

        Set<V5Query> foundRefQueries = new HashSet<V5Query>();

        // Now check for references from node.
        if (node.isOfTypes(types))
        {
            if (node.getType() == V5NodeTypeEnum.QUERYOPERATION)
            {
                // Look for query references inside the function name expression.
                IXQEQueryNode[] queryReferencesinMultiInstFunction = node.getDescendantsOfType(V5NodeTypeEnum.QUERYREF, false);
                for (IXQEQueryNode queryReference : queryReferencesinMultiInstFunction)
                {
                    // This assumes every 101023 node carries a refQuery string; if the property is
                    // missing the equals call throws.
                    String funcQueryReference = (String)queryReference.getPropertyValue("refQuery");
                    for (V5Query refQuery : refQueries)
                    {
                        String dependentRefQueryName = refQuery.getV5QueryName();

                        if (funcQueryReference.equals(dependentRefQueryName))
                        {
                            foundRefQueries.add(refQuery);
                        }
                     }
                }
            }
            else
            {
                // Get expression property from the node
                // If the node doesn't include expression property, data items
                // are checked for multi part identifiers.
                String exp = (String)node.getPropertyValue("expression");

                if (exp != null)
                {
                    // Expand macros in the expression first.
                    if (exp.contains("#sb"))
                    {
                        MacroExpander macroExpander = new MacroExpander();
                        // Any candidate query supplies the planning environment.
                        V5Query propertyQuery = refQueries.iterator().next();
                        exp = macroExpander.expand(null, propertyQuery.getPlanningEnvironment(), exp);
                    }

                    // Now look for reference in plain string values.
                    for (V5Query refQuery : refQueries)
                    {
                        String refQueryName = refQuery.getV5QueryName();
                        // This is a plain substring match, so a query named "Q1" is also matched
                        // inside "Q10" and is kept.
                        if (exp.indexOf(refQueryName) > -1)
                        {
                            foundRefQueries.add(refQuery);
                        }
                     }
                }
                // If a expression property is not there and the data item has children
                // then use its multi part identifiers
                else if (node.getType() == V5NodeTypeEnum.EXPRESSION &&
                        node.getNumberChildren() > 0)
                {
                    IXQEQueryNode[] multiParts =
                        node.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER, false);
                    for (IXQEQueryNode tmpNode : multiParts)
                    {
                        V5MultiPartIdentifier multiPartIdentifier =
                            (V5MultiPartIdentifier)tmpNode;
                        String[] identifiers = multiPartIdentifier.getNameParts();
                        // Only names in two parts, queryname.queryitem, are checked; a name in one
                        // or three parts never counts as a reference.
                        if (identifiers.length == 2)
                        {
                            // Finally check if the identifier[0] matches with
                            // refQuery name
                            for (V5Query refQuery : refQueries)
                            {
                                if (identifiers[0].equals(refQuery.getV5QueryName()))
                                {
                                    foundRefQueries.add(refQuery);
                                }
                            }
                        }
                    }
                }
            }

            // Remove found referenced query from refQueries.
            for (V5Query refQuery : foundRefQueries)
            {
                if (refQueries.contains(refQuery))
                {
                    // Found queries leave the candidate set before the recursion, so they cannot
                    // be found again and recursion loops cannot happen.
                    refQueries.remove(refQuery);
                }
            }

            // The found queries may reference further candidate queries themselves.
            for (V5Query refQuery : foundRefQueries)
            {
                // Chains are followed: when A references B and B references C, all three are kept.
                findReferencedQuery(refQuery, refQueries);
            }
        }

        // Before leaving, walk over node children -> Query node could be
        // directly a child of other query nodes.
        for (int i = 0; i < node.getNumberChildren(); ++i)
        {
            // Children are walked as well, because a query node can sit directly under another
            // query node.
            findReferencedQuery(node.getChild(i), refQueries);
        }
    }


    /* (non-Javadoc)
     * @see com.norbevia.xqe.query.engine.Transformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        V5QuerySet queryset = (V5QuerySet) node;

        // We will do following -
        // Step 1 - Get all QRDs and collect the refQuery names from them.

        // Step 2 - Walk the query set subtree to find all the V5 queries. Check if each query name is there in the
        // collected names. If yes put that in "referenced queries" set else put that in "unreferenced queries" set.

        // Step 3 - Walk the subtree under all the "referenced queries" and remove every query referenced there
        // from the "unreferenced queries" set.

        // Step 4 - Remove the remaining in "unreferenced query" set.

        // Get all QRDs from the QuerySet and collect all the refQuery name
        // from the QRDs
        IXQEQueryNode [] qrds = queryset.getDescendantsOfType(V5NodeTypeEnum.QUERYRESULTDEFINITION, true);

        //Step1 : find all the refQuery name
        Set<String> referencedQueryNames = new HashSet<String>();
        Set<V5Query> referencedQueries = new HashSet<V5Query>();
        Set<V5Query> unReferencedQueries = new HashSet<V5Query>();
        for (int i = 0; i < qrds.length; ++i)
        {
            V5QueryResultDefinition qrd = (V5QueryResultDefinition)qrds[i];
            String refQueryName = qrd.getRefQueryProperty();
            // The names collected here may contain null if a QRD has no refQuery property.
            referencedQueryNames.add(refQueryName);
        }

        //Step2: Walk the query set subtree to classify queries into two sets.
        IXQEQueryNode [] v5queries = queryset.getDescendantsOfType(V5NodeTypeEnum.QUERY, true);
        for (int i = 0; i < v5queries.length; i++)
        {
            V5Query customerQuery = (V5Query)v5queries[i];
            String customerQueryName = customerQuery.getV5QueryName();

            // Queries are matched by name only, so every query sharing a name with some QRD's
            // refQuery is kept.
            if (referencedQueryNames.contains(customerQueryName))
            {
                //If queryname matches query names in QRDs, this query is referenced from QRD.
                referencedQueries.add(customerQuery);
            }
            else
            {
                //That is, the query is not referenced from QRD, which makes it an unreferenced query.
                unReferencedQueries.add(customerQuery);
            }
        }


        //Step3: look for dependencies for unreferenced queries.
        if (unReferencedQueries.size() > 0)
        {
            for (V5Query customerQuery : referencedQueries)
            {
               findReferencedQuery(customerQuery, unReferencedQueries);
            }
        }


        //Step4 : Finally remove the extra queries.
        for (V5Query customerQuery : unReferencedQueries)
        {
            // After a query is detached, references to it are removed from the sources of the kept
            // queries, with one warning for each source changed.
            customerQuery.detach();

            removeQueryReferences(referencedQueries, customerQuery, environment);
        }

        queryset.setUnreferencedQueriesRemoved();
    }

    /**
     * Adds a warning for each referenced query whose source really dropped a reference to the
     * removed query.
     */
    void removeQueryReferences(Set<V5Query> referencedQueries, V5Query aUnreferencedQuery, PlanningEnvironment environment)
    {
        for(V5Query tmpQuery : referencedQueries)
        {
            if (tmpQuery.getV5Source().removeQueryReference(aUnreferencedQuery.getV5QueryName()))
            {
                ResponseMessage responseMsg = new ResponseMessage(1,
                                                                  ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT,
                	                                              XQEMessageKeys.WRN_ReferencedQueryWithoutProjectedDataItems,
                	                                              tmpQuery.getRootQueryName(),
                	                                              aUnreferencedQuery.getRootQueryName());
                environment.getResponseMessageFolder().appendPlanningResponseMessage(responseMsg);
            }
        }
    }
}
