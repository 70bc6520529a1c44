/*
 * Executes a relational crosstab master-detail query in one pass instead of per master row. The
 * transformation is offered master-detail link nodes in pass 4. passesNodeCondition accepts a link
 * only if all of the following hold: the check shared with TransformMasterDetailQuery passes; the
 * request is not getParameters; no other link from the same master QRD targets the same detail
 * query; the data source supports "v5.master-detail.transform"; the detail QRD needs a tab stream;
 * and the master reference data item is not a value set item in the detail QRD. apply delegates
 * the rewrite to TransformMasterDetailQuery. It then flags the detail QRD with
 * "mdQueryTransformed".
 */
package com.norbevia.xqe.transformation.v5.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.result.V5MasterDetailLink;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.metadata.wrapper.tabstreamwrapper.TabStreamWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.query.masterdetail.MasterDetailLink;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.dmr.DMRUtilities;

/**
 * Transforms a relational crosstab master-detail query to be executed all at once.
 *
 */
public class TransformMasterDetailQueryForRelationalCrosstab extends Transformation {
	public TransformMasterDetailQueryForRelationalCrosstab(){
		mName = "Transform relational crosstab master-detail query to be executed all at once.";
		mPassNumbers = new int[]{4};
		mTypes = new int[]{V5NodeTypeEnum.MASTERDETAILLINK};
	}
	
	public final void apply(IXQEQueryNode n, PlanningEnvironment environment) {
		// The true argument matches the one given to checkPassNodeCondition in the condition
		// below.
		TransformMasterDetailQuery.applyTransformation(n, environment, true);
		
		// mark the detail QRD as transformed
		MasterDetailLink mdLink = ((V5MasterDetailLink)n).getMDProviderLink();
		V5QuerySet qs = (V5QuerySet)n.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
		V5QueryResultDefinition detailQRD = qs.getQRD(mdLink.getDetailQrdName());
		// The detail QRD is found by the name the link carries and is marked only after the shared
		// rewrite has returned.
		detailQRD.setPropertyValue("mdQueryTransformed", Boolean.TRUE);
	}

	public boolean passesNodeCondition(IXQEQueryNode n, PlanningEnvironment environment) {
		XQETrace t = environment.getTrace();

		StringBuilder explanation = new StringBuilder();
		// The shared check writes its reason into explanation, which becomes the trace text when
		// it fails.
		if (!TransformMasterDetailQuery.checkPassNodeCondition(n, environment, explanation, true)) {
			traceNodeCondition(false, explanation.toString(), t);
			return false;
		}

		String reqType = environment.getRequestEnvironment().getOperationName();
		// A null operation name passes; only the exact name "getParameters" is excluded.
		if (reqType != null && reqType.equals("getParameters")) {
			traceNodeCondition(false, "no optimization for getParameters.", t);
			return false;
		}

		MasterDetailLink mdLink = ((V5MasterDetailLink)n).getMDProviderLink();
		V5QuerySet qs = (V5QuerySet)n.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
		V5QueryResultDefinition masterQRD = qs.getQRD(mdLink.getMasterQrdName());
		String detailQuery = mdLink.getDetailQueryName();

		// only optimize for one master to one detail
		IXQEQueryNode[] children = masterQRD.getChildrenOfType(V5NodeTypeEnum.MASTERDETAILLINK);
		// Other links are compared by identity to skip n itself. For example, two links on one
		// master QRD that both name detail query Q are each rejected, while links to Q and R both
		// pass this step.
		if (children.length > 1) {
			for (int i = 0; i < children.length; i++) {
				if (children[i] != n) {
					MasterDetailLink otherLink = ((V5MasterDetailLink)children[i]).getMDProviderLink();
					if (otherLink.getDetailQueryName().equals(detailQuery)) {
						traceNodeCondition(false, "optimization only for one master to one detail through one item.", t);
						return false;
					}
				}
			}
		}

		// Although the variable is called master, it holds the query found under the detail query
		// name, and the capabilities below are read from it.
		V5Query master = qs.getV5Query(detailQuery);

        IDataSourceCapabilities caps = DMRUtilities.getDatasourceCapabilities(master, environment);
        // Null capabilities are treated like an unsupported feature and stop the optimization.
        if (caps == null || !caps.isSupported("v5.master-detail.transform" )) {
			traceNodeCondition(false, "Optimization is disabled for relational crosstab.", t);
        	return false;
        }
        
        V5QueryResultDefinition detailQRD = qs.getQRD(mdLink.getDetailQrdName());
        // When the detail QRD can be handled without a tab stream, the link is not treated as a
        // relational crosstab and is left alone.
        if (!TabStreamWrapper.needTabStream(detailQRD, master)) {
    		traceNodeCondition(false, "optimization only for relational xtab.", t);
            return false;
        }

        // skip when the master ref data item is used as grouping item in the detail qrd
        String masterRefDataItem = mdLink.getMasterRefDataItem();
        if (masterItemUsedInDetailQRDAsGroupingItem(detailQRD, masterRefDataItem)) {
            traceNodeCondition(false, "Optimization should not require reporter mode transformation.", t);
             return false;
        }
        traceNodeCondition(true, "The master-detail optimization will be applied for relational crosstab.", t);
        return true;
        		
	}

    /**
     * Scans every value set below the detail QRD and returns true at the first one whose reference
     * data item equals the master's; no value sets gives false.
     */
    protected boolean masterItemUsedInDetailQRDAsGroupingItem(V5QueryResultDefinition detailQRD, String masterRefDataItem) {
        IXQEQueryNode[] valueSets = detailQRD.getDescendantsOfType(V5NodeTypeEnum.VALUESET, false);
        for (IXQEQueryNode valueSet : valueSets) {
            if (((V5ValueSet)valueSet).getRefDataItemProperty().equals(masterRefDataItem)) {
                return true;
            }
        }
        return false;
    }

	
}
