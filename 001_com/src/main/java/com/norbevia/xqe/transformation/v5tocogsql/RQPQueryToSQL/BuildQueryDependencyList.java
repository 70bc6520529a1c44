package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.Governors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class BuildQueryDependencyList extends Transformation
{
    public BuildQueryDependencyList()
    {
        mName = "BuildQueryDependencyList";
        mPassNumbers = new int[] { 38 };
        mTypes = new int[] { V5NodeTypeEnum.QUERYSET };
    }

    /*
     * Build the query dependencies in the map; Build an ordered list of the
     * queries based on these dependencies; Save this list as a property of
     * the node
     */
    public void apply(IXQEQueryNode node, PlanningEnvironment env)
    {
        List<String> queryList = new ArrayList<String>();
        TreeMap<String, TreeSet<String>> queryDependencyMap = new TreeMap<String, TreeSet<String>>();

        V5QuerySet rootQuerySet = V5QuerySet.getRootQuerySet(env, node);
        IXQEQueryNode[] v5Queries = rootQuerySet.getChildrenOfType(V5NodeTypeEnum.QUERY);
        
        boolean crossProductAllowed = false;
        for (IXQEQueryNode v5Query : v5Queries)
        {
            // Every query gets an entry, even with no sub-queries, so the map size is the number
            // of V5 queries and the loop below knows when to stop.
            V5Query referencingQuery = (V5Query) v5Query;
            Set<String> dependentQueries = referencingQuery.getSubQueryNames(env);
            // Copying into a TreeSet gives a sorted, independent set, so the stored map does not
            // share the set returned by getSubQueryNames.
            TreeSet<String> sortedDependentQueries = new TreeSet<String>(dependentQueries);
            queryDependencyMap.put(referencingQuery.getV5QueryName(), sortedDependentQueries);

            // Set crossProductAllowed flag to true if 'allow' governor is set at any v5 query
            if (!crossProductAllowed)
            {
                Governors governors = referencingQuery.getGovernors();
                if (governors.getCrossProdAllowed() == Governors.GovernorPermission.ALLOW)
                {
                    crossProductAllowed = true;
                }
            }
        }

        if (crossProductAllowed)
        {
            rootQuerySet.setPropertyValue(V5Query.QueryHint.CROSS_PRODUCT_ALLOWED.getPropertyName(), true);
        }
        // topological sort
        // A query is added to the ordered list once all the queries it
        // depends on are already in the list.
        int queryDependencyMapSize = queryDependencyMap.size();
        int queryListSize = 0;

        // A single query has nothing to order against, so it goes straight into the list.
        if (queryDependencyMapSize == 1)
        {
            queryList.addAll(queryDependencyMap.keySet());
        }
        else
        {
            // The sort removes entries from a shallow clone, so the full dependency map stays
            // intact for the property set below.
            TreeMap<String, TreeSet<String>> tempMap = (TreeMap<String, TreeSet<String>>) queryDependencyMap.clone();

            // Each pass adds every query whose dependencies are already listed. A cycle, or a
            // dependency that is not itself a key, never becomes satisfied, so a pass that adds
            // nothing raises an error.
            while (queryListSize != queryDependencyMapSize)
            {
                int passStartSize = queryListSize;
                Set<String> referencingQueries = tempMap.keySet();
                // The keys are copied because entries are removed from tempMap while iterating. A
                // query freed up in this pass can still be added later in the same pass, since the
                // sorted iteration may reach it afterwards.
                TreeSet<String> copiedKeySet = new TreeSet<String>(referencingQueries);

                for (Iterator<String> it = copiedKeySet.iterator(); it.hasNext();)
                {
                    String referencingQ = it.next();
                    TreeSet<String> dependentQueries = tempMap.get(referencingQ);

                    // With A depending on B, B is added in the first pass and A once B is in the
                    // list, giving [B, A].
                    if (dependentQueries.isEmpty() || existInNameList(queryList, dependentQueries))
                    {
                        queryList.add(referencingQ);
                        queryListSize++;
                        tempMap.remove(referencingQ);
                    }
                }
                if (queryListSize == passStartSize)
                {
                    throw new IllegalStateException("Unresolved query dependencies: " + tempMap.keySet());
                }
            }
        }
        
        // Hand over the final query list order & dependencies map
        node.setPropertyValue(PROP_ORDERED_QUERY_LIST, queryList);
        node.setPropertyValue("queryDependencyMap", queryDependencyMap);
    }

    /*
     * Check if all the dependent queries are already in the name list
     */
    private boolean existInNameList(List<String> nameList, Set<String> dependentQueries)
    {
        // Any dependent query not yet in the list makes the whole set unsatisfied. An empty set
        // returns true.
        for (Iterator<String> it = dependentQueries.iterator(); it.hasNext();)
        {
            String dependentQ = it.next();
            if (nameList.contains(dependentQ))
            {
                continue;
            }
            else
            {
                return false;
            }
        }

        return true;
    }

    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        // A list that already exists means this pass has run on the node, so running it again is
        // blocked.
        if (node.getPropertyValue(PROP_ORDERED_QUERY_LIST) != null)
        {
            traceQueryCondition(false, "The query dependency list is already built.", trace);
            return false;
        }

        // Check to see if there are any relational SQL nodes in the request.
        Collection<IXQEQueryNode> rqpSqls = environment.getNodeIndex().getNodesByType(RQPNodeTypeEnum.RQPSQL);

        if (rqpSqls.isEmpty())
        {
            traceQueryCondition(false, "There are no relational queries in the request.", trace);
            return false;
        }

        Collection<IXQEQueryNode> v5Queries = environment.getNodeIndex().getNodesByType(V5NodeTypeEnum.QUERY);

        if (v5Queries.isEmpty())
        {
            traceQueryCondition(false, "There are no V5 queries in the request.", trace);
            return false;
        }

        traceQueryCondition(true, "The query dependency list needs to be built.", trace);
        return true;
    }

    public static final String PROP_ORDERED_QUERY_LIST = "orderedQueryList";
}
