/*
 * Classifies, in pass 8, a CogMDXDetailFilter whose condition ORs member conditions with value
 * conditions, and replaces it with a TNodeORdMDFsAndVDFs. passesNodeCondition needs valid children
 * and at least one CogMDXIn descendant, with every CogMDXIn normalized. It also needs a top-level
 * MDX OR whose operands are each a CogMDXIn or a condition on value expressions, with at least one
 * of each. apply copies the filter's properties, gathers the correlated hierarchies of every
 * CogMDXIn descendant onto the new node, and then swaps it in with the subtree.
 */
package com.norbevia.xqe.transformation.olap.slicer_detailfilter.classification;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXBooleanExpression;
import com.norbevia.xqe.ast.olap.CogMDXDetailFilter;
import com.norbevia.xqe.ast.olap.CogMDXIn;
import com.norbevia.xqe.ast.olap.MDXOr;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeORdMDFsAndVDFs;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Iterator;
import java.util.List;

public final class CastToORdMDFsAndVDFs extends Transformation {

    public CastToORdMDFsAndVDFs() {
        mName = "Cast To ORd Member Detail Filters and and Measure Detail Filters.";
        mPassNumbers = new int[] { 8 };
        mTypes = new int[] { OLAPNodeTypeEnum.COGMDX_DETAILFILTER }; // CogMDXDetailFilter
    }

    public void apply(IXQEQueryNode aNode, PlanningEnvironment aPlanEnv) {
        CogMDXDetailFilter cogMDXDetailFilter = (CogMDXDetailFilter)aNode;

        // Create and initialise the TNodeORdMDFsAndVDFs node
        IXQENodeFactory nodeFactory = aPlanEnv.getNodeFactory();
        TNodeORdMDFsAndVDFs newNode = (TNodeORdMDFsAndVDFs) nodeFactory.createNode(OLAPNodeTypeEnum.TNODE_OR_MDFS_AND_VDFS);
        // Properties are copied before the exchange, while the old node still carries them.
        DFSLClassificationUtil.copyProperties(cogMDXDetailFilter, newNode);
        IXQEQueryNode cogMDXInNodes[] = cogMDXDetailFilter.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_IN, false);
        for(int i = 0; i < cogMDXInNodes.length; i++) {
            CogMDXIn cogMDXIn = (CogMDXIn)cogMDXInNodes[i];
            // A null list contributes nothing, and an empty list contributes one null entry.
            // Example: CogMDXIn nodes with lists [A], [] and null give A, then null.
            if (cogMDXIn.getCorrelatedHierarchies() != null) {
                List<IHierarchy> correlatedHierarchies = cogMDXIn.getCorrelatedHierarchies();
                if (correlatedHierarchies.isEmpty()) {
                    newNode.addCorrelatedHierarchy(null);
                } else {
                    for (Iterator<IHierarchy> iter = correlatedHierarchies.iterator(); iter.hasNext();) {
                        newNode.addCorrelatedHierarchy(iter.next());
                    }
                }
            }
        }
        // The exchange runs last because the CogMDXIn descendants are read from the old node's
        // subtree first.
        cogMDXDetailFilter.exchange(newNode, true);
    }

    public boolean passesNodeCondition(IXQEQueryNode aNode, PlanningEnvironment aPlanEnv) {
        XQETrace trace = aPlanEnv.getTrace();

        if (!aNode.validateChildCategories()) {
            traceNodeCondition(false, "The child categories of the target CogMDXDetailFilter node are invalid.", trace);
            return false;
        }

        // There must be a CogMDXIn node in the expression underlying the CogMDXDetailFilter node.
        IXQEQueryNode cogMDXInNodes[] = aNode.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_IN, false);
        // A filter with no CogMDXIn has no member part, so it cannot be this mixed OR.
        if (cogMDXInNodes.length == 0) {
            traceNodeCondition(false, "The CogMDXDetailFilter condition does not contain any CogMDXIn nodes.", trace);
            return false;
        }

        // Any single unnormalized CogMDXIn defers the cast until NormalizeCogMDXIn has run.
        for (int i = 0; i < cogMDXInNodes.length; i++) {
            if (!((CogMDXIn) cogMDXInNodes[i]).isNormalized()) {
                traceNodeCondition(false, "The CogMDXDetailFilter condition contains a CogMDXIn node that has not yet been normalized by the NormalizeCogMDXIn transformation.", trace);
                return false;
            }
        }

        // The condition must be an OR whose operands are all CogMDXIn nodes or conditions on
        // value expressions, with at least one of each kind.
        if( aNode.getChild(0).getType() == OLAPNodeTypeEnum.MDX_OR ) {
            MDXOr mdxOr = (MDXOr) aNode.getChild(0);
            AbstractMDXBooleanExpression orConditions[] = mdxOr.getAssociativeOperands(false);
            boolean foundValueExprCondition = false;
            boolean foundCogMDXInCondition = false;
            for( int i=0; i < orConditions.length; i++) {
                AbstractMDXBooleanExpression condition = orConditions[i];
                // Each operand must be one of the two accepted kinds. Both flags are set once and
                // never cleared, so their order in the OR does not matter.
                if( condition.getType() == OLAPNodeTypeEnum.COGMDX_IN || condition.isConditionsOnValueExpressions() ) {
                    if( !foundValueExprCondition ) {
                        if( condition.isConditionsOnValueExpressions() ){
                            foundValueExprCondition = true;    
                        }
                    }
                    if( !foundCogMDXInCondition ) {
                        if( condition.getType() == OLAPNodeTypeEnum.COGMDX_IN ) {
                            foundCogMDXInCondition = true;                            
                        }
                    }
                }
                else {
                    // A single operand of any other kind rejects the whole filter at once.
                    traceNodeCondition(false, "The CogMDXDetailFilter condition contains an OR condition that is not a CogMDXIn expression or a condition on a value expression (i.e. IsEmpty, =, <, >, <=, >=, <>, or a  logical expression (AND, OR, NOT) that is a combination of the previous).", trace);
                    return false;    
                }
            }
            // Example: CogMDXIn OR a measure comparison sets both flags and returns true. Two
            // CogMDXIn operands alone leave foundValueExprCondition false and fall through.
            if( foundValueExprCondition && foundCogMDXInCondition ) {
                traceNodeCondition(true, "The CogMDXDetailFilter condition is a sequence of ORd CogMDXIn conditions in which"
                                         + "at least two of the CogMDXIn conditions filter different hierarchies.", trace);
                return true;
            }
        }

        // Reached when the condition is not an OR, or when the OR lacks either a CogMDXIn operand
        // or a value condition.
        traceNodeCondition(false, "The CogMDXDetailFilter condition is not a sequence of ORd CogMDXIn conditions in which"
                                  + " at least two of the CogMDXIn conditions filter different hierarchies.", trace);
        return false;
    }
}
