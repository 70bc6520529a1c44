/*
 * Runs once, in pass 31, on the root RQPQuery of a tabular query that passes every check in
 * columnDependencyCondition. It then derives which data items depend on which. First it walks the
 * fact finder graph from each fact node and records, for every alias, the aliases reachable below
 * it through branches. Next it reads each input query subject of the fact manager together with
 * its query items. Finally it expands the subject-level dependencies into item-level ones and
 * stores them on the fact manager.
 */
package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPFactManager;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPProjectionList;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPTNode;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.util.joinRefinement.FFNode;
import com.norbevia.xqe.transformation.v5tocogsql.util.joinRefinement.FactFinder;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * InitializeRelationalDataItemDependency calculates fact stream dependency and then maps this
 * dependency to data items.
 */
public class InitializeRelationalDataItemDependency extends RQPTransformation
{

    public InitializeRelationalDataItemDependency()
    {
        mName = "Initialize relational data item dependency";
        mPassNumbers = new int[] {31};
        mTypes = new int[] {RQPNodeTypeEnum.RQPQUERY};
        mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.INITIAL;
        // Limited to the initial iteration, in indexed mode.
        mMode = QTEAbstractTransformation.Mode.INDEXED;
    }

    public void apply(IXQEQueryNode node, PlanningEnvironment env)
    {
        RQPQuery query = (RQPQuery) node;
        RQPFactManager factManager = query.getFactManager();

        // The order matters: subject dependencies and the subject-to-items map must both exist
        // before they are combined.
        Map<IMetadata, Set<IMetadata>> qsDependencies = getQSDependencies(factManager);

        Set<IMetadata> dataItems = new LinkedHashSet<IMetadata>();
        Map<IMetadata, List<IMetadata>> qsToDataItems = new HashMap<IMetadata, List<IMetadata>>();
        getQSToDataItems(factManager, dataItems, qsToDataItems);

        Map<IMetadata, Set<IMetadata>> dataItemDependencies = getDataItemDependencies(qsDependencies, dataItems, qsToDataItems);
        factManager.setDataItemDependency(dataItemDependencies);
    }

    private Map<IMetadata, Set<IMetadata>> getQSDependencies(RQPFactManager factManager)
    {
        // qsDependencies is dependent query subjects to query subjects
        Map<IMetadata, Set<IMetadata>> qsDependencies = new HashMap<IMetadata, Set<IMetadata>>();

        // Get the facts (leaf nodes) from the graph
        TreeSet<FFNode> facts = new TreeSet<FFNode>();
        // Fact nodes are collected into a TreeSet, so they are ordered and deduplicated by
        // FFNode's own ordering.
        factManager.getFactFinder().getFactNodes(facts);

        // Each fact is walked on its own, so a node reachable from two facts is walked twice.
        // Adding into sets keeps the repeats from creating duplicates.
        for (FFNode fact : facts)
        {
            // walk the fact
            getQSDependenciesFromFactStream(qsDependencies, fact);
        }
        return qsDependencies;
    }

    /*
     * Returns the aliases from this node and children. It also finds the dependencies from this
     * node, and updates the dependency graph
     */
    private Set<IMetadata> getQSDependenciesFromFactStream(Map<IMetadata, Set<IMetadata>> qsToQSDependencies, FFNode currentNode)
    {
        Set<IMetadata> dependencies = new LinkedHashSet<IMetadata>();

        // Get the dependencies from child nodes
        Set<FFNode> branches = currentNode.getDirectBranches().keySet();

        for (FFNode branch : branches)
        {
            Set<IMetadata> branchDependencies = getQSDependenciesFromFactStream(qsToQSDependencies, branch);
            dependencies.addAll(branchDependencies);
        }

        // Get aliases from current node
        TreeSet<IMetadata> aliases = new TreeSet<IMetadata>();
        currentNode.getAliasIds(aliases);

        // Aliases from this node are dependent on all aliases that are projected
        // from child nodes.
        // If there are no aliases in the node dependencies (the child's dependencies) others cant' depend on it.
        if (!dependencies.isEmpty())
        {
            // Every alias of this node gains all aliases found below it, merged with whatever
            // other facts already recorded for it.
            for (IMetadata alias : aliases)
            {
                Set<IMetadata> aliasDependencies = qsToQSDependencies.get(alias);
                if (aliasDependencies == null)
                {
                    aliasDependencies = new LinkedHashSet<IMetadata>();
                    qsToQSDependencies.put(alias, aliasDependencies);
                }
                aliasDependencies.addAll(dependencies);
            }
        }
        // Own aliases are added only after recording, so a node never depends on itself but its
        // ancestors do depend on it.
        dependencies.addAll(aliases);
        return dependencies;
    }

    /**
     * The query subject is the parent object of each input's bound model identifier metadata.
     * Inputs with null query items are skipped. If two inputs share a subject, the later list
     * replaces the earlier one in the map, while dataItems keeps both.
     */
    private void getQSToDataItems(RQPFactManager factManager, Set<IMetadata> dataItems, Map<IMetadata, List<IMetadata>> qsToDataItems)
    {
        RQPTNode inputNode = factManager.getInputNode();
        for (IXQEQueryNode inputNodeChild : inputNode.getChildren())
        {
            RQPTNode inputQS = (RQPTNode) inputNodeChild;

            V5BoundModelIdentifier id = inputQS.getV5BoundModelIdentifier();
            IMetadata qs = id.getMetadata().getParentObject();

            List<IMetadata> queryItems = inputQS.getQueryItems();
            if (queryItems != null)
            {
                dataItems.addAll(queryItems);
                qsToDataItems.put(qs, queryItems);
            }
        }
    }

    /**
     * Every data item gets an entry, possibly empty. For example, if A depends on {Bx} and Bx's
     * query items are {b1,b2}, then an item whose parent subject is A gets {b1,b2}. A lookup only
     * hits where an alias recorded from the graph equals the item's parent subject.
     */
    private Map<IMetadata, Set<IMetadata>> getDataItemDependencies(Map<IMetadata, Set<IMetadata>> qsDependencies, Set<IMetadata> dataItems, Map<IMetadata, List<IMetadata>> qsToDataItems)
    {
        Map<IMetadata, Set<IMetadata>> dataItemDependencies = new HashMap<IMetadata, Set<IMetadata>>();

        for (IMetadata dataItem : dataItems)
        {
            Set<IMetadata> dependencies = new LinkedHashSet<IMetadata>();
            dataItemDependencies.put(dataItem, dependencies);

            IMetadata qs = dataItem.getParentObject();
            Set<IMetadata> dependentQSs = qsDependencies.get(qs);

            if (dependentQSs != null)
            {
                for (IMetadata dependentQS : dependentQSs)
                {
                    List<IMetadata> dependentDataItems = qsToDataItems.get(dependentQS);
                    if (dependentDataItems != null)
                        dependencies.addAll(dependentDataItems);
                }
            }
        }

        return dataItemDependencies;
    }

    /**
     * Condition for this transformation
     */
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
    {
        if (!super.passesNodeCondition(node, env))
        {
            return false;
        }

        XQETrace trace = env.getTrace();
        String msg = columnDependencyCondition(node);

        if (msg != null)
        {
            traceNodeCondition(false, msg, trace);

            return false;
        }

        traceNodeCondition(true, "Initialize data item dependency", trace);

        return true;
    }

    /**
     * Returns null when the query qualifies, otherwise the reason for the first check that fails.
     * The fact finder is tested for null before isValid is called on it.
     */
    public static final String columnDependencyCondition(IXQEQueryNode node)
    {
        RQPQuery query = (RQPQuery) node;

        // Only root query
        if (query.getRootRQPQuery() != query)
        {
            return "This is not the root RQPQuery";
        }

        // test if valid query type
        V5Query v5Query = query.getRefV5Query();
        if (v5Query.isDMR())
        {
            return "This is a DMR Query";
        }

        if (v5Query.isRelationalSubquery())
        {
            return "This is a DMR Relational sub-query";
        }

        if (v5Query.isROLAP())
        {
            return "This is a ROLAP Query";
        }

        if (!v5Query.isTabular())
        {
            return "This is not a tabular query";
        }

        RQPFactManager factManager = query.getFactManager();

        if (factManager.isUsingBridge())
        {
            return "This query uses a bridge";
        }

        // requires auto summary
        if (query.isAutoSummaryFALSE())
        {
            return "Autosummary is false";
        }

        FactFinder factFinder = factManager.getFactFinder();
        if (factFinder == null)
        {
            return "Fact finder is null";
        }

        if (!factFinder.isValid())
        {
            return "Fact finder is not valid";
        }

        RQPProjectionList projection = query.getProjectionList();
        boolean hasAtLeastOneDataItem = false;
        // At least one projection must carry the RSAPIRefDataItem property, and the scan stops at
        // the first one found.
        for (IXQEQueryNode proj : projection.getChildren())
        {
            if (proj.getPropertyValue("RSAPIRefDataItem") != null)
            {
                hasAtLeastOneDataItem = true;
                break;
            }
        }

        if (!hasAtLeastOneDataItem)
        {
            return "No data items are projected in dataset";
        }
        return null;
    }
}
