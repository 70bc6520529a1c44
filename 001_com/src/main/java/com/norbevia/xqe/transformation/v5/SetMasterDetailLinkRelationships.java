package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.result.V5MasterDetailLink;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.query.masterdetail.MasterDetailLink;
import com.norbevia.xqe.query.masterdetail.MasterDetailProvider;
import com.norbevia.xqe.trace.XQETrace;

import java.util.HashSet;
import java.util.Set;

/**
 *
 * Creates the master-detail link relationship between links. Links whose
 * detail QRD differs from the replan query are discarded.
 */
public class SetMasterDetailLinkRelationships extends Transformation {

    /**
     * Constructor.
     */
    public SetMasterDetailLinkRelationships() {
        mName = "Set relationships between master-detail links.";
        mPassNumbers = new int[] { 7 };
        mTypes = new int[] { V5NodeTypeEnum.MASTERDETAILLINK };
    }

    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        V5MasterDetailLink linkNode = (V5MasterDetailLink) node;
        MasterDetailLink link = linkNode.getMDProviderLink();
        
        // check incoming replan flag out, discard this node if is different with
        // replanQuery.
        String replanQuery = environment.getRequestEnvironment().getReplanQuery();
        // With a replan query set, only links whose detail QRD name matches it are kept; every
        // other link is detached and nothing else is set for it.
        if ( replanQuery != null && !link.getDetailQrdName().equals(replanQuery) )
        {
            node.detach();
            return;
        }
        // Set the parent of the master-detail link
        MasterDetailProvider mdProvider = environment.getRequestEnvironment().getMasterDetailProvider();
        // The link is registered with the provider before the query lookups, so it is registered
        // even if a lookup below raises an internal error.
        mdProvider.setParentMDLink(link);

        // Determine the detail and master queries
        V5QuerySet querySet = (V5QuerySet)node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        if (querySet == null) {
            node.throwInternalError("The master detail link node should be in a querySet");
        }

        V5Query detailQuery = querySet.getV5Query(link.getDetailQueryName());
        if (detailQuery == null) {
            node.throwInternalError("The detail QRD should be in a querySet");
        }
        
        V5Query masterQuery = querySet.getV5Query(link.getMasterQueryName());
        if (masterQuery == null) {
            node.throwInternalError("The master QRD should be in a querySet");
        }
        
        // Set the detail query's ref names.
        Set<String> detailQueryRefs = new HashSet<String>();
        detailQuery.getAllSubQueryNames(detailQueryRefs, querySet, environment);
        // Ref names are only set when at least one sub-query name was collected; an empty set
        // leaves the link's previous value untouched.
        if (detailQueryRefs.isEmpty() == false) {
            link.setDetailQueryRefNames(detailQueryRefs);
        }

        // Set the master query's ref names.
        Set<String> masterQueryRefs = new HashSet<String>();
        masterQuery.getAllSubQueryNames(masterQueryRefs, querySet, environment);
        if (masterQueryRefs.isEmpty() == false) {
            link.setMasterQueryRefNames(masterQueryRefs);
        }

        // Mark node as processed.
        linkNode.setPropertyValue("linkProcessed", true);
    }
    
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();
        V5MasterDetailLink linkNode = (V5MasterDetailLink) node;
        // The linkProcessed property set at the end of apply is what stops the same link being
        // handled again in later iterations.
        boolean status = (node.getBooleanPropertyValue("linkProcessed") == null);
        
        // Only process unprocessed nodes
        if (!status) {
            traceQueryCondition(false, "The master-detail link relationships are already set for this link.", trace);
            return false;
        }
        
        // Nodes that never got an MDLink item are an internal error.
        MasterDetailLink link = linkNode.getMDProviderLink();
        if (link == null) {
            // A missing provider link is treated as an internal error rather than a skip.
            node.throwInternalError("The link item should have been created by ProcessMasterDetailLinks");
        }
        traceQueryCondition(true, "Set master-detail link relationships for this link.", trace);
        return status;
    }
}
