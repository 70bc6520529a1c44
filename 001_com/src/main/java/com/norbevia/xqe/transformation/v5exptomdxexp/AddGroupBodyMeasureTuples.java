/*
 * Turns each group body measure tuple placeholder inside an MDX edge into group structure. The
 * governing group above the tuple is switched to detail projection. The calculated member the
 * tuple refers to gets current members for the edge's other hierarchies in its complete tuple. A
 * chain of nested default member groups is then built for the tuple's remaining hierarchies, and
 * the placeholder is extracted last. Selection rests on the node type registered in the
 * constructor and on passesQueryCondition, which requires the MDX edge that the helper reads.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.CogMDXCompleteTuple;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeGroupBodyMeasureTuple;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

/**
 *
 * AddGroupBodyMeasureTuples - Add tuples for groupBodyMeasures to groups in XOLAP Edges
 */
public class AddGroupBodyMeasureTuples extends Transformation
{

    /**
     * Registers the transformation for pass 5 on group body measure tuple nodes.
     */
    public AddGroupBodyMeasureTuples()
    {
        mName = "Convert groupBody measures to calculated members nested under current valueset.";
        mPassNumbers = new int[] { 5 };
        mTypes = new int[] { OLAPNodeTypeEnum.TNODE_GROUPBODY_MEASURE_TUPLE };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        TNodeGroupBodyMeasureTuple tuple = (TNodeGroupBodyMeasureTuple) node;
        CogMDXGroup ancestorGroup = (CogMDXGroup) tuple.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_GROUP);
        
        // use the group enclosing the tuple's own group, a report summary included
        ancestorGroup = (CogMDXGroup) ancestorGroup.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);
        ancestorGroup.setProjectDetailsOnly();
        // The tuple's first child must be a calculated member reference; only the first complete
        // tuple found under its definition is extended.
        MDXCalculatedMemberReference calcRef = (MDXCalculatedMemberReference) tuple.getChild(0);
        IXQEQueryNode[] calcTuples = calcRef.getDefinition().getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_COMPLETE_TUPLE, false);
        if (calcTuples.length > 0) { // add current member on context hierarchies
            addCurrentMemberOnContextHierarchiesToGroupBodyMeasureCalculation(tuple, nodeFactory, (CogMDXCompleteTuple) calcTuples[0], ancestorGroup);
        }
        
        // Each projected hierarchy of the tuple after the first gets its own default member group,
        // nested under the previous one, starting from the tuple's nearest group. Example: a tuple
        // projecting [M, A, B] yields group > group(A default) > group(B default); index 0 is left
        // to the calculation.
        CogMDXGroup group = (CogMDXGroup) tuple.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_GROUP);
        MDXHierInfo tupleHierInfo = tuple.getHierarchyInfo();
        for (int h = 1; h < tupleHierInfo.getNumProjectedHierarchies(); h++) { // add default members
            IHierarchy hierarchy = tupleHierInfo.getProjectedHierarchy(h);
            AbstractMDXMember member = MDXBuilder.buildMDXDefaultMemberExpr(nodeFactory, hierarchy);
            group = addMemberToGroupBodyMeasureGroup(member, group, nodeFactory);
        }
        // The placeholder is extracted only after its hierarchy info and calculated member
        // reference have been read.
        tuple.extract();
    }

    /**
     * Wraps the member in a set inside a new group flagged detail "false" and appends it as the
     * last child of gbmGroup. The new group is returned so the next call nests under it.
     */
    private CogMDXGroup addMemberToGroupBodyMeasureGroup(AbstractMDXMember member, CogMDXGroup gbmGroup, IXQENodeFactory nodeFactory) {
        CogMDXGroup group = (CogMDXGroup)nodeFactory.createNode(OLAPNodeTypeEnum.COGMDX_GROUP);
        MDXSet set = (MDXSet)nodeFactory.createNode(OLAPNodeTypeEnum.MDX_SET);
        set.addChild(member);
        group.addChild(set);
        group.setPropertyValue("detail", "false");
        
        gbmGroup.addChild(group);
        return group;
    }

    /**
     * Adds a current member expression to the group body measure calculation tuple for each edge hierarchy
     * that neither the group body measure tuple nor the calculation tuple already projects. When the ancestor
     * group is on the tuple's first hierarchy, a current member on that hierarchy is added too if missing.
     * @param tuple
     * @param nodeFactory
     * @param groupBodyMeasureCalcTuple
     * @param ancestorGroup
     */
    private void addCurrentMemberOnContextHierarchiesToGroupBodyMeasureCalculation(TNodeGroupBodyMeasureTuple tuple, IXQENodeFactory nodeFactory, CogMDXCompleteTuple groupBodyMeasureCalcTuple, CogMDXGroup ancestorGroup)
    {
        MDXHierInfo tupleHierInfo = tuple.getHierarchyInfo();
        MDXEdge mdxEdge = (MDXEdge) tuple.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
        MDXHierInfo edgeHierInfo = mdxEdge.getHierarchyInfo();
        groupBodyMeasureCalcTuple.setAvoidDimensionLine();
        
        // hierarchies already projected by the calculation tuple before anything is added
        MDXHierInfo groupBodyMeasureCalcTupleHierInfo = new MDXHierInfo();
        for (IXQEQueryNode child : groupBodyMeasureCalcTuple.getChildren()) {
            MDXHierInfo childInfo =  ((AbstractMDXNode)child).getHierarchyInfo();
            groupBodyMeasureCalcTupleHierInfo.appendProjectedHierarchies(childInfo);
        }
        
        // Example: the edge projects [A, B, C], the tuple projects [A], and the calc tuple holds
        // [M]. B and C get current members; A is skipped because the tuple already projects it.
        for (IHierarchy hierarchy : edgeHierInfo.getProjectedHierarchies()) {
            if (!tupleHierInfo.projectsHierarchy(hierarchy) && !groupBodyMeasureCalcTupleHierInfo.projectsHierarchy(hierarchy)) {
                groupBodyMeasureCalcTuple.addChild(MDXBuilder.buildMDXCurrentMemberExpr(nodeFactory, hierarchy));
            }
        }
        // The first projected hierarchies are compared by reference. When they match, the calc
        // tuple's hierarchies are gathered again, now including the members added above, and a
        // current member on the tuple's first hierarchy is added if it is still absent. In the
        // example, with the governing group on A, A's current member is appended.
        if (ancestorGroup.getHierarchyInfo().getProjectedHierarchy(0) == tupleHierInfo.getProjectedHierarchy(0)) {
            MDXHierInfo hierInfo = new MDXHierInfo();
            for (int childIdx = 0; childIdx < groupBodyMeasureCalcTuple.getNumberChildren(); childIdx++) {
                MDXHierInfo opInfo = ((AbstractMDXNode) (groupBodyMeasureCalcTuple.getChild(childIdx))).getHierarchyInfo();
                hierInfo.appendProjectedHierarchies(opInfo);
            }
            if (!hierInfo.projectsHierarchy(tupleHierInfo.getProjectedHierarchy(0)) && !groupBodyMeasureCalcTupleHierInfo.projectsHierarchy(tupleHierInfo.getProjectedHierarchy(0))) {
                groupBodyMeasureCalcTuple.addChild(MDXBuilder.buildMDXCurrentMemberExpr(nodeFactory, tupleHierInfo.getProjectedHierarchy(0)));
            }
        }
    }

    /**
     * The transformation applies only to group body measure tuples within an MDX edge.
     */
    @Override
    public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        boolean status = false;
        // Only an MDX edge ancestor is required; apply's helper reads that edge's hierarchy info.
        if (node.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE) != null) {
            status = true;
            traceQueryCondition(status, "The TNodeGroupBodyMeasureTuple node is within a MDXEdge.", trace);
        } else {
            traceQueryCondition(status, "The TNodeGroupBodyMeasureTuple node is not within a MDXEdge.", trace);
        }
        return status;
    }
}
