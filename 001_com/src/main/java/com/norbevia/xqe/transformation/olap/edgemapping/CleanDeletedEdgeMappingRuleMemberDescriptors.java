package com.norbevia.xqe.transformation.olap.edgemapping;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.olap.edgemapping.XOLAPEdgeMapping;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This transformation cleans deleted EdgeMappingRules MemberDescriptor objects. 
 */
public class CleanDeletedEdgeMappingRuleMemberDescriptors extends Transformation{
    
    /** Transformation applied property name. */
    private static final String EDGE_MAPPING_RULE_MEMBER_DESCRIPTORS_CLEANED = "EdgeMappingRuleMemberDescriptorsCleaned";

    /** Constructor fills Transformation base properties. */
    public CleanDeletedEdgeMappingRuleMemberDescriptors() {
        mName = "Removes EdgeMappingRules MemberDescriptor objects flagged as deleted.";
        mPassNumbers = new int[] {49};
        mTypes = new int[] {OLAPNodeTypeEnum.MDX_EDGE};
    }

    /** Apply method encapsulates the logic of the CleanDeletedEdgeMappingRuleMemberDescriptors transformation.
     *  @param node - The node to be transformed.
     *  @param environment - The XQEPlanningEnvironment to be used by the transformation.
     */
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {

        MDXEdge mdxEdge = (MDXEdge)node;
        // passesNodeCondition guarantees a mapping here, so no null check is needed.
        XOLAPEdgeMapping xOLAPEdgeMapping = mdxEdge.getXOLAPEdgeMapping();
        // clean up all deletedEdgeMappingRules
        xOLAPEdgeMapping.cleanDeletedMemberDescriptors();

        // The flag makes this cleanup run once per edge; passesNodeCondition rejects any edge
        // where it is set.
        mdxEdge.setPropertyValue(EDGE_MAPPING_RULE_MEMBER_DESCRIPTORS_CLEANED, Boolean.TRUE);
    }
    
    /** @see Transformation#passesNodeCondition(IXQEQueryNode, PlanningEnvironment) */
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env) {

        XQETrace trace = env.getTrace();
        MDXEdge mdxEdge = (MDXEdge)node;
        
        String transformationDoesNotApplies = "The transfromation does not applies.";

        // Edges without a mapping are skipped because there are no rules to clean.
        if (mdxEdge.getXOLAPEdgeMapping() == null) {
            traceNodeCondition(false,
                    transformationDoesNotApplies,
                    trace);
            return false;
        } else if (mdxEdge.getPropertyValue(EDGE_MAPPING_RULE_MEMBER_DESCRIPTORS_CLEANED) != null) {
            traceNodeCondition(false,
                    transformationDoesNotApplies,
                    trace);
            return false;
        }
        
        traceNodeCondition(true,
                "The transfromation does applies.",
                trace);

        return true;
    }

}
