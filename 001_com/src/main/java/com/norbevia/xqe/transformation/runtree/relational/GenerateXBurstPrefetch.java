package com.norbevia.xqe.transformation.runtree.relational;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.query.masterdetail.MasterDetailProvider;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.XBurstCacheKeys;
import com.norbevia.xqe.runtree.relational.XBurstPrefetch;
import com.norbevia.xqe.runtree.relational.XSql;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

import java.util.List;

/**
 * Planning pass that puts an XBurstPrefetch node above a detail XSql node and an XBurstCacheKeys
 * node above the master query's XValueDecoration node.
 */
public class GenerateXBurstPrefetch extends RQETransformation {

    private static final String AMBIGUOUS_DUE_TO_MULTIPLE_FILTER_NAMES = "Multiple detail filter parameters in XSQL node, unable to disambiguate.";
    
	public GenerateXBurstPrefetch() {		
		mName = "Generate XBurstPrefetch node and XBurstCacheKeys node.";
		mPassNumbers = new int[] { 6 };
		mTypes = new int[] { XNodeTypeEnum.XSQL };
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment env) {
	    // Conditions for generating XBurstPrefetch:
        // 1. Burst prefetch enabled;
        // 2. query set exists;
        // 3. Burst request hint specified (BURST_MASTER_QUERY_NAME);
        // 4. exactly one detail filter parameter named in XSQL;
        // 5. the detail filter parameter is a master-detail link parameter linked to the
        //    master query named by the hint;
        // 6. master RSAPI dataset with the hinted query name exists;
        // 7. master RSAPI dataset has XValueDecoration node as its descendant.
	    XQETrace trace = env.getTrace();
	    
        XQEConfiguration config = XQEConfigurationManager.getInstance().getOrCreateXQEConfiguration();
        // First check:  burst prefetch be enabled.
        if (!config.isBurstPrefetchEnabled()) {
            traceQueryCondition(false, "Burst prefetch disabled in configuration.", trace);
            return false;
        }
        // A node outside any query set cannot take part in bursting, so it fails here.
        V5QuerySet querySet = (V5QuerySet) node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);	    
	    if (querySet == null) {
	        traceQueryCondition(false, "The does not belong to a valid query set.", trace);
	        return false;
	    }
	    
        // Second check:  Burst request hint exists.
        String masterQName = (String) querySet.getPropertyValue(V5QuerySet.RequestHint.BURST_MASTER_QUERY_NAME.getPropertyName());
        // A hint with no value is handled the same as having no hints at all.
        if ((!querySet.containsRequestHints()) || (masterQName == null)) {
            traceQueryCondition(false, "No burst request hint specified.", trace);
            return false;
        }
	    
	    // Third check: detail filter parameters named in XSQL.
	    List<String> filterNames = ((XSql)node).getDetailQueryFilterName();
	    if (filterNames.isEmpty()) {
	        traceQueryCondition(false, "No detail filter parameters in XSQL node.", trace);
	        return false;
	    }
	    // With more than one filter parameter, the prefetch could not tell which one carries the
	    // master key, so the node is skipped.
	    if (filterNames.size() > 1) {
	        traceQueryCondition(false, AMBIGUOUS_DUE_TO_MULTIPLE_FILTER_NAMES, trace);
	        return false;
	    }
	    IXQEQueryNode[] allNativeBlocks = querySet.getDescendantsOfType(XNodeTypeEnum.XSQL, false);
	    // The link check runs whether the set holds one XSql node or several, since apply()
	    // reads the link in both cases.
	    if (allNativeBlocks.length > 0) {
            String filterName = filterNames.get(0);
            
            // Fourth check:   the detail filter name must use a
            // master-detail link whose master is the query named by the hint.
            RSAPIDataset detailRSAPI = (RSAPIDataset) node.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
            String detailQName = detailRSAPI.getRefQueryName();
            MasterDetailProvider mdProvider = ((RequestEnvironment)env.getRequestEnvironment()).getMasterDetailProvider(); 
            if (mdProvider == null) {
                traceQueryCondition(false, "Could not find master-detail provider.", trace);
                return false;
            }
            List<String> mdLinkNames = mdProvider.getMasterDetailLinkNamesForParameter(filterName, detailQName);
            if (mdLinkNames == null) {
                traceQueryCondition(false, "The parameter is not master-detail link parameter.", trace);
                return false;
            }
            // Only the first link found for the parameter is compared; apply() reads that same
            // first link.
            if (!masterQName.equals(mdProvider.getLink(mdLinkNames.get(0)).getMasterQueryName())) {
                traceQueryCondition(false, "The parameter is not linked to master query: " + masterQName, trace);
                return false;
            }
	    }
        
        // Fifth and sixth check:  master query set has XValueDecoration
        // node as its descendant; first must find the master query set.
        RSAPIDataset masterRSAPI = null;  // Master RSAPI dataset node
        String plannedQName = null;
        // Only direct children of the query set are searched; the first RSAPI dataset whose query
        // name matches the hint counts as the master.
        for (IXQEQueryNode rsapiQuerySet : querySet.getChildren()) {
            if (rsapiQuerySet.getType() == RSAPINodeTypeEnum.DATASET) {
                plannedQName = ((RSAPIDataset) rsapiQuerySet).getRefQueryName();
                if (plannedQName.equals(masterQName)) {
                    masterRSAPI = (RSAPIDataset) rsapiQuerySet;
                    break;
                }
            }
        }
        if (masterRSAPI == null) {
            traceQueryCondition(false, "Couldn't find master RSAPI node with query name." + masterQName, trace);
            return false;
        }
        // Now OK to search for XValueDecoration as descendant of RSAPI node
        IXQEQueryNode masterXValueDecoNode = masterRSAPI.getFirstDescendantOfTypeOrdered(XNodeTypeEnum.XVALUEDECORATION, false);
        if (masterXValueDecoNode == null) {
            traceQueryCondition(false, "Couldn't find required XValueDecoration node." + masterQName, trace);
            return false;
        }

	    // apply() repeats these lookups without null checks, so it relies on every check above
	    // having passed.
	    traceQueryCondition(true, "Add burst prefetch node above XSql node", trace);
		return true;
	}

	@Override
	public void apply(IXQEQueryNode node, IPlanningEnvironment env) {
	    // Add new node (XBurstPrefetch) above existing XSql node.
		// Also add XBurstCacheKeys node above the master query's XValueDecoration node.
		IXQENodeFactory factory = env.getNodeFactory();
		// Add new node above XSQL node in the flow.		
		XBurstPrefetch prefetchNode = (XBurstPrefetch) factory.createXNode(XNodeTypeEnum.XBURSTPREFETCH);
        // The query set is read before insertParent so the lookup runs on the tree as it was
        // checked.
        V5QuerySet querySet = (V5QuerySet) node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);        
		
		node.insertParent(prefetchNode);
		
		// Fill values in XBurstPrefetch node.
        String paramName = ((XSql)node).getDetailQueryFilterName().get(0);
        // The prefetch ID is the request ID followed by the detail dataset's unique ID. It is
        // shared by both new nodes so the cache keys written under the master match the prefetch
        // under the detail.
        StringBuilder prefetchID = new StringBuilder(env.getRequestEnvironment().getRequestID());
        RSAPIDataset detailRSAPI = (RSAPIDataset) node.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
        prefetchID.append(detailRSAPI.getUniqueID());
        String prefetchIDstr = prefetchID.toString();
        
        prefetchNode.setParamName(paramName);
        prefetchNode.setPrefetchID(prefetchIDstr);
        
        // Fill values to XBurstCacheKeys node.
        // Find the master data item referenced by the master-detail link.
        String detailQName = detailRSAPI.getRefQueryName();
        MasterDetailProvider mdProvider = ((RequestEnvironment)env.getRequestEnvironment()).getMasterDetailProvider();         
        // This link was checked in passesNodeCondition, so the lookup returns a link here.
        List<String> mdLinkNames = mdProvider.getMasterDetailLinkNamesForParameter(paramName, detailQName);
        String refDataItem = mdProvider.getLink(mdLinkNames.get(0)).getMasterRefDataItem();
        
        String masterQName = (String) querySet.getPropertyValue(V5QuerySet.RequestHint.BURST_MASTER_QUERY_NAME.getPropertyName());
        RSAPIDataset masterRSAPI = null;  // Master RSAPI dataset node
        String plannedQName = null;
        for (IXQEQueryNode rsapiQuerySet : querySet.getChildren()) {
            if (rsapiQuerySet.getType() == RSAPINodeTypeEnum.DATASET) {
                plannedQName = ((RSAPIDataset) rsapiQuerySet).getRefQueryName();
                if (plannedQName.equals(masterQName)) {
                    masterRSAPI = (RSAPIDataset) rsapiQuerySet;
                    break;
                }
            }
        }
        
        // Add new node above XValueDecoration node in the flow.
        XBurstCacheKeys xCacheKeysForMasterQ = (XBurstCacheKeys) factory.createXNode(XNodeTypeEnum.XBURSTCACHEKEYS);
        IXQEQueryNode masterXValueDecoNode = masterRSAPI.getFirstDescendantOfTypeOrdered(XNodeTypeEnum.XVALUEDECORATION, false);
        masterXValueDecoNode.insertParent(xCacheKeysForMasterQ);          
        
        // Pair up the refDataItem with edge and column ordinals.
        
        // Iterate over rowsets by edge
        for (RSAPIEdge edge : masterRSAPI.getEdges()) {
            // Every rowset on every edge that carries the referenced data item gets its own
            // cache-key entry, so one master item can be recorded more than once.
            for (RSAPIEdgeRowset edgeRowset : edge.getRowsets()) {
                // First search the rowset's data items
                RSAPIDataItem[] dataItems = edgeRowset.getDataItems();
                RSAPIDataItem dataItem = null;
                for (RSAPIDataItem theDataItem : dataItems) {
                    if (theDataItem.getName().equals(refDataItem)) {
                        dataItem = theDataItem;
                        break;
                    }
                }
                if (dataItem == null) {
                    // Didn't find the data item - fall back to the rowset's referenced data item.
                    dataItem = edgeRowset.getRefDataItem();
                }                
                // The rowset's own referenced item is used only when its name also matches;
                // otherwise the rowset is skipped.
                if ((dataItem != null) && (dataItem.getName().equals(refDataItem))) {
                    // Found the dataitem.  Fill in. 
                    int dataItemOrdinal = edgeRowset.getDataItemOrdinalByName(refDataItem);
                    xCacheKeysForMasterQ.setProperites(edge.getOrdinal(), edgeRowset.getRowsetId(),
                            dataItemOrdinal, prefetchIDstr);
                }
            }
        }           
    }
}
