/*
 * Puts each RMQUERYLIST child's data source into the root V5QuerySet, or flags the root as
 * referring to an FM package when a query subject is not a MoserQuerySubject. apply marks the node
 * with a property before anything else, and passesNodeCondition rejects any node carrying that
 * mark, so each query list is processed at most once.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RMQuery;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.source.ISource;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqemoser.MoserQuerySubject;

/**
 * This transformation collects sources.
 *
 */
public final class CollectSources extends RQPTransformation {

    /**
     * Key of the per-node flag; its Boolean.TRUE value is what later makes passesNodeCondition
     * reject the node.
     */
    private static final String PROP_BOOLEAN_COLLECT_SOURCES_APPLIED = "collectSourcesApplied";

    public CollectSources() {
        mName          = "Collect Sources.";
        mPassNumbers   = new int[] {46};
        mTypes         = new int[] {RQPNodeTypeEnum.RMQUERYLIST};
    }


    @Override
    public void apply( IXQEQueryNode node, PlanningEnvironment env ) {
        // Mark as applied
        node.setPropertyValue(PROP_BOOLEAN_COLLECT_SOURCES_APPLIED, Boolean.TRUE);

        IXQEQueryNode root = env.getRoot();
        
        // Fast return if root is null or not a V5QuerySet
        if (root == null || root.getType() != V5NodeTypeEnum.QUERYSET) {
            return;
        }
        
        V5QuerySet rootQuerySet = (V5QuerySet)root;
        
        IXQEQueryNode []rmQueries = node.getChildren();
        
        for (IXQEQueryNode c : rmQueries) {
            // Assumes every child of the query list is an RMQuery.
            RMQuery rmQuery = (RMQuery) c;
            IQuerySubject qs = rmQuery.getQuerySubject();
            // Set flag referring to FM if not a MoserQuerySubject
            if (!(qs instanceof MoserQuerySubject)) {
                rootQuerySet.setQueryRefersToFMPackage(true);
            } else {
                MoserQuerySubject moserQS = (MoserQuerySubject)qs;
                ISource src = moserQS.getSource();
                
                // add query's datasource to the root V5QuerySet
                // if the datasource is not null.
                if (src != null) {
                    rootQuerySet.addSource(src);
                }
            }
        }
    }

    @Override
    public boolean passesNodeCondition( IXQEQueryNode node,
            PlanningEnvironment env ) {

        if (!super.passesNodeCondition(node, env)) {
            return false;
        }

        XQETrace trace = env.getTrace();

        Boolean b = (Boolean)node.getPropertyValue(PROP_BOOLEAN_COLLECT_SOURCES_APPLIED);
        // An unmarked node yields null, so the first visit passes; apply stores Boolean.TRUE
        // itself, so the identity test matches.
        if (Boolean.TRUE == b) {
            traceQueryCondition(false, "Collect Sources applied.", trace);
            return false;
        }
        
        traceQueryCondition(true, "Need to Collect Sources.", trace);
        return true;
    }




}
