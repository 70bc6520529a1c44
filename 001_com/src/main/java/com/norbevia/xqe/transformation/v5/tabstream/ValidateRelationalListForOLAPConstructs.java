/*
 * Checks a relational-style, non-DMR list query that is not yet tabular for OLAP constructs in its
 * slicers, selection data items, detail filters and summary filters. passesNodeCondition runs the
 * scan with action 0 and is true when a construct is found on a result definition not yet marked
 * mixed. apply either marks the query tabular (when cleanUpCaptionOnRelational returns true and
 * nothing is found) or marks the definition mixed and rescans with action bits, which
 * MixedDMRRelUtil.applyActions acts on for each construct found.
 */
package com.norbevia.xqe.transformation.v5.tabstream;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.query.V5SummaryFilter;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

final public class ValidateRelationalListForOLAPConstructs extends Transformation {

    /**
     * Registered for pass 14 on query result definition nodes only, so the casts in the other
     * methods rely on this type filter.
     */
    public ValidateRelationalListForOLAPConstructs() {        
        mName = "Validate relational crosstab for OLAP constructs.";
        mPassNumbers = new int[]{14};
        mTypes = new int[] { V5NodeTypeEnum.QUERYRESULTDEFINITION };
        
    }

    @Override
    public void apply(IXQEQueryNode qrd, PlanningEnvironment env) {
        
        V5QueryResultDefinition v5QRD = (V5QueryResultDefinition) qrd;
        V5Query v5Query = v5QRD.getV5Query();
        
        // The caption branch passes action 0, the same value passesNodeCondition uses.
        int action = 0;
        
        if (MixedDMRRelUtil.cleanUpCaptionOnRelational(v5Query)) {
            // The query becomes tabular only when caption cleanup succeeded and the rescan finds
            // no OLAP construct in slicers, data items or filters; either way the definition is
            // not marked mixed.
            if (!hasOLAPConstructInQuery(v5Query, action, env)) {
               v5Query.setPropertyValue("isTabular", true);
            }
            return;
        }
        
        // Marking the definition mixed makes passesNodeCondition return false when it sees this
        // node again.
        v5QRD.setMixedDMRRelational(Boolean.TRUE);
        v5QRD.setPropertyValue("checkOLAPFuncOnRelDone", Boolean.TRUE);

        // Bit 1 is always set on this path and bit 2 is added only when denyOLAPFuncOnRelInList is
        // true, giving 1 or 3; the scan's boolean result is not used here.
        action = 1;
        if (MixedDMRRelUtil.denyOLAPFuncOnRelInList(env)) {
           action = action | 2;
        }
        
        hasOLAPConstructInQuery(v5Query, action, env);
        
    }    
    
    @Override
    public boolean passesNodeCondition(IXQEQueryNode qrd, PlanningEnvironment env) {

        XQETrace t = env.getTrace();
        boolean status = false;
        
        V5QueryResultDefinition v5QRD = (V5QueryResultDefinition) qrd;
        V5Query v5Query = v5QRD.getV5Query();
        if (v5QRD.isList() 
            && !v5Query.isTabular()
            && v5Query.isRelStyle()
            && !v5Query.isDMR()) {
            
            Boolean mixed = v5QRD.isMixedDMRRelational();
            // Null and FALSE both count as not mixed; only an explicit TRUE skips the scan and
            // leaves status false.
            if (mixed == null || mixed != Boolean.TRUE) {
                status = hasOLAPConstructInQuery(v5Query, 0, env);
            }
        }
            
        if (status) {
        	traceNodeCondition(status, "need to throw error because relatioanl list report uses OLAP constructs.", t);
        } else {
        	traceNodeCondition(status, "relatioanl list report does not use OLAP constructs .", t);
        }
        
        return status;
    }

    /**
     * Every scan keeps going after a hit, so applyActions runs once for every offending slicer,
     * data item and filter, not just the first. With no data items or filters the result is the
     * slicer check alone.
     */
    protected boolean hasOLAPConstructInQuery(V5Query v5Query, int action, PlanningEnvironment env) {
        
        boolean hasOLAP = MixedDMRRelUtil.checkSlicers(v5Query.getV5Slicers(), action, env);
               
        V5Selection selection = v5Query.getV5Selection();
        IXQEQueryNode[] items = selection.getChildrenOfType(V5NodeTypeEnum.DATAITEM);
        
        for (IXQEQueryNode item : items) {
            if (((V5DataItem)item).isOLAPConstruct()) {
                MixedDMRRelUtil.applyActions(action, env, item);
                hasOLAP = true;
            }
        }
            
        IXQEQueryNode[] detailFilters = v5Query.getV5DetailFilters();
        for (IXQEQueryNode aFilter : detailFilters) {
            V5DetailFilter detailFilter = (V5DetailFilter) aFilter;
            if (detailFilter.isOLAPConstruct()) {
                MixedDMRRelUtil.applyActions(action, env, detailFilter);
                hasOLAP = true;
            }
        }

        IXQEQueryNode[] summaryFilters = v5Query.getV5SummaryFilters();
        for (IXQEQueryNode aSumFilter : summaryFilters) {
            V5SummaryFilter summaryFilter = (V5SummaryFilter) aSumFilter;
            if (summaryFilter.isOLAPConstruct()) {
                MixedDMRRelUtil.applyActions(action, env, summaryFilter);
                hasOLAP = true;
            }
        }
                
        return hasOLAP;
    }    
}
