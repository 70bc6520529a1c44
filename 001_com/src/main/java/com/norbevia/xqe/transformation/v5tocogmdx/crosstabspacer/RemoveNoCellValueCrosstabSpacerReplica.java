package com.norbevia.xqe.transformation.v5tocogmdx.crosstabspacer;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.ast.v5.result.V5EdgeGroup;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5exptomdxexp.handlingreplicas.RemoveReplicasFromValueSet;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

/**
 * Handle valueSets replicas flagged with attribute spacer=noCellValue.
 */
public class RemoveNoCellValueCrosstabSpacerReplica extends AbstractV5ToCogMDXTransformation {

    /** Property set on the parent of a spacer's edge group when its spacers
     * are not to be handled as replicas.
     */
    public static final String IS_NOT_APPLICABLE = "isNotApplicable.";
    
    /**
     * Constructor.
     */
    public RemoveNoCellValueCrosstabSpacerReplica() {
        super();
        mName = "Handle valueSets replicas flagged with attribute spacer=noCellValue.";
        mPassNumbers = new int[] { 4 };
        mTypes = new int[] { V5NodeTypeEnum.VALUESET };
    }

    /** 
     * @see com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation 
     *         #apply(com.norbevia.xqe.ast.IXQEQueryNode,
     *               com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public void apply(IXQEQueryNode pRootNode, PlanningEnvironment pPlanningEnvironment) {
        IXQENodeFactory nodeFactory = pPlanningEnvironment.getNodeFactory();
        RSAPIDataset rsapiDataset = (RSAPIDataset)pRootNode.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
        V5Edge v5Edge = (V5Edge)pRootNode.getAncestorOfType(V5NodeTypeEnum.EDGE);
        
        // The edge is registered as a target for reinserting edge path elements, so the spacer
        // removed here can be put back in the result.
        rsapiDataset.addXV5ReinsertEdgePathElementsTarget(XQEIntegerPool.getInteger(
            v5Edge.getEdgeID()));
        
        MDXQuery mdxQuery = (MDXQuery)v5Edge.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        int edgeID = v5Edge.getEdgeID();
        mdxQuery.addEdgeWithCrosstabSpacers(edgeID);
        
        V5ValueSet v5ValueSet = (V5ValueSet) pRootNode;
        RSAPIEdgeRowset rowset = v5ValueSet.getRSAPIEdgeRowset();
        rowset.setIsCrosstabSpace(RSAPIEdgeRowset.CrosstabSpaceType.NOCELLVALUE);
        String dataItemRefName = v5ValueSet.getRefDataItemProperty();
        // The expression and ancestor set are passed as null, so only the rowsets and the data
        // item name describe the replica.
        AbstractMDXNode v5ValueSetExpr = null;

        V5EdgeGroup parentV5EdgeGroup = (V5EdgeGroup)v5ValueSet.getParent();
        // The nearest edge group above the spacer's own group is used; passesNodeCondition already
        // requires the spacer's group to sit directly under an edge group.
        V5EdgeGroup grandParentV5EdgeGroup = (V5EdgeGroup) parentV5EdgeGroup.getAncestorOfType(
            V5NodeTypeEnum.EDGEGROUP);
        // Child 0 of that ancestor group is cast to a value set, and its rowset is the one the
        // spacer replicates.
        V5ValueSet ancestorValueSet = (V5ValueSet)grandParentV5EdgeGroup.getChild(0);
        RSAPIEdgeRowset ancestorRowset = ancestorValueSet.getRSAPIEdgeRowset();
        AbstractMDXNode ancestorSet = null;

        // Register the spacer rowset as a replica of the ancestor value set's rowset
        RemoveReplicasFromValueSet.addReplicaOfThis(rowset, dataItemRefName, v5ValueSetExpr, ancestorSet, ancestorRowset, 
            nodeFactory);
        // This follows the same rule as the main transformation: a group that only holds the
        // spacer is removed, and otherwise the group is extracted after the spacer is taken out.
        if (parentV5EdgeGroup.getNumberChildren() == 1) {
            parentV5EdgeGroup.detach();
        } else {
        	// Keep the remaining children of the edge group
            parentV5EdgeGroup.detachChild(0);
            parentV5EdgeGroup.extract();
        }
    }

    /**
     * @see com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode pRootNode, PlanningEnvironment pPlanningEnvironment) {
        XQETrace trace = pPlanningEnvironment.getTrace();
        V5ValueSet v5ValueSet = (V5ValueSet) pRootNode;
        if (v5ValueSet.isSpacerNoCellValue() == false) {
            traceNodeCondition(false, "The value set is not a crosstab spacer with no cell value.", trace);
            return false;
        }
        MDXQuery mdxQuery = (MDXQuery)v5ValueSet.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        if (mdxQuery.getPropertyValue("hasMemberSetReference") == Boolean.TRUE) {
            traceNodeCondition(false, "Found a V5 MemberSet reference.", trace);
            return false;
        }
        V5Edge v5Edge = (V5Edge)v5ValueSet.getAncestorOfType(V5NodeTypeEnum.EDGE);
        if (v5Edge.handleCrossTabSpaces() == false) {
            traceNodeCondition(false, "The transformation is not applicable.", trace);
            return false;
        }
        V5EdgeGroup parentV5EdgeGroup = (V5EdgeGroup)v5ValueSet.getParent();
        if (RemoveNoCellValueCrosstabSpacerReplica.isSingleSpacerNestingV5EdgeGroups(parentV5EdgeGroup)) {
            traceNodeCondition(true, "The spacer value set can be handled as a replica.", trace);
            // This check is the opposite of the one in RemoveNoCellValueCrosstabSpacer, so each
            // spacer is claimed by only one of the two transformations.
            return true;
        }
        traceNodeCondition(false, "The value set is a crosstab spacer with no cell value.", trace);
        return false;
    }

    /**
     * Identify if the spacer's edge group nests other edge groups under an ancestor edge group
     * of the same hierarchy.
     * 
     * @param parentV5EdgeGroup Parent V5EdgeGroup 
     * @return true if the parent edge group has more than one child and its parent is an edge group
     *         projecting the same hierarchy, otherwise false
     */
    public static boolean isSpacerNestingV5EdgeGroups(V5EdgeGroup parentV5EdgeGroup) {
        IXQEQueryNode ancestorV5EdgeGroup = parentV5EdgeGroup.getParent();
        IHierarchy parentHierarchy = parentV5EdgeGroup.getHierarchyInfo().getProjectedHierarchy(0);
        // Only hierarchy 0 of each group is compared, and a group whose only child is the spacer
        // never counts as nesting.
        if (ancestorV5EdgeGroup.getType() == V5NodeTypeEnum.EDGEGROUP
            && ((V5EdgeGroup)ancestorV5EdgeGroup).getHierarchyInfo().getProjectedHierarchy(0).equals(parentHierarchy)
            && parentV5EdgeGroup.getNumberChildren() > 1) {
            return true;
        }
        return false;
    }
    
    /**
     * Identify if the spacer nests edge groups while no sibling spacer also nests edge groups.
     * 
     * @param parentV5EdgeGroup Parent V5EdgeGroup
     * @return true if it is the single spacer nesting edge groups and its parent is not flagged
     *         as not applicable, otherwise false
     */
    public static boolean isSingleSpacerNestingV5EdgeGroups(V5EdgeGroup parentV5EdgeGroup) {
        IXQEQueryNode ancestorV5EdgeGroup = parentV5EdgeGroup.getParent();
        // The flag is read on the parent and set by RemoveNoCellValueCrosstabSpacer when several
        // spacers nest groups, which rules out handling any of them as replicas.
        if (Boolean.TRUE == ancestorV5EdgeGroup.getPropertyValue(IS_NOT_APPLICABLE)) {
            return false;
        }
        if (isSpacerNestingV5EdgeGroups(parentV5EdgeGroup)) {
            // children other than value sets are edge groups
            // so we can issue the getChild(0) call over them
            for (IXQEQueryNode child : ancestorV5EdgeGroup.getChildren()) {
                if (child == parentV5EdgeGroup) {
                    continue;
                }
                // Value sets directly under the ancestor are skipped, because the cast to an edge
                // group and getChild(0) only holds for the other children.
                if (child.getType() != V5NodeTypeEnum.VALUESET) {
                    V5ValueSet currValueSet = (V5ValueSet)((V5EdgeGroup)child).getChild(0);
                    if (currValueSet.isSpacerNoCellValue()) {
                        if (isSpacerNestingV5EdgeGroups((V5EdgeGroup)child)) {
                            return false;
                        }
                    }
                }
            }
            return true;
        }
        return false;
    }
}
