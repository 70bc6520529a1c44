/*
 * Moves the boolean condition held by a slicer's calculated member onto the query's first edge as
 * an MDX Filter, then removes the calculated member definition and the slicer from the query.
 * passesNodeCondition requires the TRUE flag set by MarkVDFForBWDBOnly and only one slicer in the
 * query. It also requires a slicer whose only child holds one calculated member reference, with a
 * definition that wraps a boolean expression. apply filters the whole edge set by that condition.
 * When the edge contains a set projecting only the measures hierarchy, that set's parent is
 * extracted and the set is crossjoined after the filter.
 */
package com.norbevia.xqe.transformation.olap.provider.sapbw;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.olap.AbstractMDXBooleanExpression;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXFilter;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

import java.util.List;

/**
 * This transformation class is to move VDF on slicer to edge based
 * on optimization criteria.
 * For Example:
 *    slicer_1.d1.Filter(Filter(set_1, (M1_1=7)), (Measure.[$M1_1=(PRODCOST<7)]))
 * will be converted into
 *     slicer_1.d1.Filter(set_1, (Measure.[$M1_1=(PRODCOST<7)] AND M1_1=7))
 */
public final class MoveVDFToEdgeForDatabaseOnlyQuery extends SAPBWTransformation {

    /**
     * Runs in pass 52 on slicer (dimension line) nodes.
     */
    public MoveVDFToEdgeForDatabaseOnlyQuery() {
        mName = "Move VDF from slicer to edge for SAP.";
        mPassNumbers = new int[] {52};
        mTypes = new int[] {OLAPNodeTypeEnum.MDX_DIMENSIONLINE};
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {

        // These casts rely on the shape confirmed in passesNodeCondition: one child holding one
        // calculated member reference whose definition's first grandchild is a boolean expression.
        MDXCalculatedMemberReference calRef = (MDXCalculatedMemberReference)node.getChild(0).getChild(0);
        IXQEQueryNode calDef = calRef.getDefinition();
        AbstractMDXBooleanExpression booleanCondition = (AbstractMDXBooleanExpression)calDef.getChild(0).getChild(0);

        MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        IXQEQueryNode edge = mdxQuery.getFirstChildByType(OLAPNodeTypeEnum.MDX_EDGE);
        AbstractMDXSet edgeSet = (AbstractMDXSet) edge.getChild(0);
        // Looks for an MDX set that projects exactly one hierarchy, in the measures dimension; the
        // first match found is used.
        List<IXQEQueryNode> sets = edgeSet.getDescendantsOfCategory(OLAPNodeTypeEnum.MDX_SET
                , false);
        MDXSet measureSet = null;
        if(sets != null) {
            for(IXQEQueryNode set : sets) {
                MDXSet mdxSet = (MDXSet)set;
                MDXHierInfo hierInfo = mdxSet.getHierarchyInfo();
                if(hierInfo.getNumProjectedHierarchies() == 1
                   && hierInfo.getProjectedHierarchy(0).getDimension().isMeasuresDimension()) {
                    measureSet = mdxSet;
                    break;
                }
            }
        }

        XQENodeFactory nodeFactory = environment.getNodeFactory();
        AbstractMDXSet newSet = null;
        // The filter wraps the entire edge set, using the slicer's boolean condition as its test.
        MDXFilter mdxFilter =
            MDXBuilder.buildMDXFilterExpr(nodeFactory, edgeSet, booleanCondition);
        if(measureSet != null) {
            // extract the parent of measureSet and create a new set
            // holding the filter and the measure set
            measureSet.getParent().extract();
            // The crossjoin receives the filter as its first child and the moved measure set after
            // it.
            newSet = (AbstractMDXSet)nodeFactory.createNode(OLAPNodeTypeEnum.MDX_CROSSJOIN);
            newSet.addChild(mdxFilter);
            measureSet.move(newSet);
        }
        else {
            // Without a measures set the filter alone replaces the edge set.
            newSet = mdxFilter;
        }

        // now exchange the new node with the old node
        edge.exchangeChildNode(edgeSet, newSet);

        // clean up the VDF
        mdxQuery.detachChild(calDef);
        mdxQuery.detachChild(node); // detach the members expressions

    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node,
            PlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();
        if(!super.passesNodeCondition(node, environment)) {
            return false;
        }

        MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

        Object applyBWDBOnly  = mdxQuery.getPropertyValue(MarkVDFForBWDBOnly.PROP_APPLYBWDBONLY);
        // Compared by identity: a missing property or the Boolean.FALSE constant rejects, while
        // the TRUE set by MarkVDFForBWDBOnly passes.
        if(applyBWDBOnly == null || applyBWDBOnly == Boolean.FALSE) {
            traceNodeCondition(false, "The query is not marked for BWDBOnly case.", trace);
            return false;
        }

        // only apply this transformation when the query has a single slicer
        IXQEQueryNode[] slicers = mdxQuery.getDescendantsOfType(OLAPNodeTypeEnum.MDX_DIMENSIONLINE, false);
        if(slicers.length > 1) {
            traceNodeCondition(false, "The query has more than one slicer.", trace);
            return false;
        }

        // Verify that the node has one child holding a single calculated member reference
        if((node.getNumberChildren() == 1 && node.getChild(0).getNumberChildren() == 1 ) &&
                node.getChild(0).getChild(0).getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE){

            // The definition must have one child whose first child is a boolean expression; apply
            // later uses that expression as the edge filter condition.
            MDXCalculatedMemberReference calRef = (MDXCalculatedMemberReference)node.getChild(0).getChild(0);
            MDXCalculatedMemberDefinition calDef = calRef.getDefinition();

            // Verify if CalMemReference has an actualBooleanExp
            if(calDef.getNumberChildren() == 1 && calDef.getChild(0).getNumberChildren() != 0 &&
                            calDef.getChild(0).getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_BOOLEAN_EXPRESSION)){
                // Traced as a query condition, unlike every other outcome in this method, which
                // uses a node condition.
                traceQueryCondition(true, "Need to modify the slicer expression and move filter to edge.", trace);
                return true;
            }
            else{
                traceNodeCondition(false, "Not a AbstractMDXBooleanExpression.", trace);
                return false;
            }
        }
        else {
            // Reached when the slicer does not hold exactly one calculated member reference as its
            // only content.
            traceNodeCondition(false, "Only apply this transformation for VDF.", trace);
            return false;
        }
    }
}
