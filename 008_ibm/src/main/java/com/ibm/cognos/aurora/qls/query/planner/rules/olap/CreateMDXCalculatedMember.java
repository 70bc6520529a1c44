package com.ibm.cognos.aurora.qls.query.planner.rules.olap;

import com.ibm.cognos.aurora.api.model.physical.olap.IOlapHierarchy;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.XQENodeFactory;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXCalculatedMemberDefinition;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXCalculatedMemberReference;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXQuery;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

/**
 * Base for rules that create MDX calculated members.
 * 
 * Creation of a calculated member necessitates:
 * 1. creating the MDXCalculatedMemberDefinition
 * 2. creating a MDXCalculatedMemberReference bound to that definition
 */
public abstract class CreateMDXCalculatedMember extends OLAPQueryRule {
    
    /**
     * Only nodes associated with an OLAP data source pass.
     */
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        // Nodes of any other source are rejected with a trace entry; passing nodes are not traced
        // here.
        if (!hasOLAPDataSource(node)) {
            traceNodeCondition(false, "Node is not associated with an OLAP data source.", environment.getTrace());
            return false;
        }
        
        return true;
    }
    
    /**
     * Builds a calculated member definition on the given hierarchy with an empty prefix and a name
     * unique within the query, and returns a reference bound to it.
     */
    protected MDXCalculatedMemberReference createCalculatedMember(XQENodeFactory nodeFactory, IOlapHierarchy hierarchy, MDXQuery query) {
        // Create the definition of the calculated member
        // Set the prefix to ""
        // Set the dimension by means of the given hierarchy
        // Let the definition determine a unique name within the query's scope 
        MDXCalculatedMemberDefinition calcMemberDef = 
            (MDXCalculatedMemberDefinition) nodeFactory.createNode(QueryNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION);
        calcMemberDef.setPrefix("");
        calcMemberDef.setHierarchy(hierarchy);
        calcMemberDef.generateUniqueName(query);
        
        // Create a reference to the calculated member definition
        MDXCalculatedMemberReference calcMemberRef = 
            (MDXCalculatedMemberReference) nodeFactory.createNode(QueryNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE);
        // Only the reference is returned; the definition is not attached to any node here.
        calcMemberRef.bind(calcMemberDef);
        
        // Return the calculated member reference
        return calcMemberRef;
    }
}
