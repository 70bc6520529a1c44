/*
 * Collects the hierarchies projected by a report edge's value sets into one set and stores it on
 * the edge as the reportHierarchies property, in pass 1. A value set that has hierarchy info
 * contributes all of its projected hierarchies. Otherwise, each data item reference below it whose
 * first child is a simple node contributes that node's projected hierarchies, skipping shell
 * hierarchies. passesNodeCondition accepts an edge only while the property is unset and the edge
 * has at least one value set.
 */
package com.norbevia.xqe.transformation.olap.edgemapping;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Records the hierarchies projected on a report edge in its "reportHierarchies" property.
 */
public class RecordReportEdgeHierarchies extends Transformation {

    public RecordReportEdgeHierarchies() {
        mName = "Record report edge hierarchies."; //$NON-NLS-1$
        mPassNumbers = new int[] {1};
        mTypes = new int[] {V5NodeTypeEnum.EDGE};
    }

    @Override
    public void apply(IXQEQueryNode aNode, PlanningEnvironment aPlanningEnv) {
        V5Edge anEdge = (V5Edge)aNode;
        // The same value set search as passesNodeCondition; when none are found, no property is
        // written and only the tree-modified flag is raised.
        IXQEQueryNode[] aValueSets = anEdge.getDescendantsOfType(V5NodeTypeEnum.VALUESET, false);
        if(aValueSets.length == 0){
            aPlanningEnv.setTreeHasBeenModified();
            return;
        }

        // A HashSet collapses hierarchies reported by several value sets; if no value set yields a
        // hierarchy, an empty set (not null) is stored.
        Set<IHierarchy> aReportHierarchies = new HashSet<IHierarchy>();
        for(IXQEQueryNode aValueSetNode : aValueSets){
            V5ValueSet aValueSet = (V5ValueSet)aValueSetNode;
            MDXHierInfo aHierInfo = aValueSet.getHierarchyInfo();
            // Fallback path for a value set without its own hierarchy info: hierarchies come from
            // simple-node expressions under its data item references.
            if(aHierInfo == null){
                IXQEQueryNode[] aDataItemRefs = aValueSet.getDescendantsOfType(V5NodeTypeEnum.DATAITEMREF, false);
                for(IXQEQueryNode aDataItemRefNode : aDataItemRefs){
                    V5DataItemRef aDataItemRef = (V5DataItemRef)aDataItemRefNode;
                    // Only the first child of each data item reference is inspected, and only if
                    // it is in the simple node category; other expressions contribute nothing.
                    if(aDataItemRef.getChild(0).isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE)){
                        V5SimpleNode aSimpleNode = (V5SimpleNode)aDataItemRef.getChild(0);
                        aHierInfo = aSimpleNode.getHierarchyInfo();
                        List<IHierarchy> aProjectedHierarchies = aHierInfo.getProjectedHierarchies();
                        if(!aProjectedHierarchies.isEmpty()){
                            for(IHierarchy aCurrHierarchy : aHierInfo.getProjectedHierarchies()){
                                // Shell hierarchies are filtered only on this fallback path; the
                                // direct path below adds every projected hierarchy.
                                if(!aCurrHierarchy.isShell()){
                                    aReportHierarchies.add(aCurrHierarchy);
                                }
                            }
                        }
                    }
                }
            }else{
                List<IHierarchy> aProjectedHierarchies = aHierInfo.getProjectedHierarchies();
                if(!aProjectedHierarchies.isEmpty()){
                    if (aReportHierarchies == null) {
                        aReportHierarchies = new HashSet<IHierarchy>();
                    }
                    // For example, value sets projecting {A, B} and {B, C} leave {A, B, C} in the
                    // set.
                    aReportHierarchies.addAll(aHierInfo.getProjectedHierarchies());
                }
            }
        }

        // This key must match the one read in passesNodeCondition, which uses a non-null value to
        // block reapplication.
        anEdge.setPropertyValue("reportHierarchies", aReportHierarchies);
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode aNode, PlanningEnvironment aPlanningEnv) {
        XQETrace aTrace = aPlanningEnv.getTrace();

        V5Edge anEdge = (V5Edge)aNode;

        @SuppressWarnings("unchecked")
        Set<IHierarchy> aReportHierarchies = (Set<IHierarchy>)anEdge.getPropertyValue("reportHierarchies");
        // Any stored set, even an empty one, rejects the edge.
        if(aReportHierarchies != null){
            traceNodeCondition(false, "The reportHierarchies property has been set already.", aTrace);
            return false;
        }else{
            IXQEQueryNode[] aValueSets = anEdge.getDescendantsOfType(V5NodeTypeEnum.VALUESET, false);
            // An edge with no value sets never gets the property, so this check, not the property,
            // is what rejects it on each visit.
            if(aValueSets.length == 0){
                traceNodeCondition(false, "Transforamtion is not required.", aTrace);
                return false;
            }
        }

        traceNodeCondition(true, "The reportHierarchies property has not been set yet.", aTrace);
        return true;
    }
}
