package com.norbevia.xqe.transformation.olap.summary;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Remove the PROPERTY_TAG_TYPE_REQ from all the CogMDXGroup nodes 
 * within report summary expressions.
 */
public final class RemoveTagPropertyFromCogMDXGroupNodes extends Transformation {

    /**
     * Class Constructor
     * Set the info for the transformation rule.
     */
    public RemoveTagPropertyFromCogMDXGroupNodes(){
        mName = "Remove Tag Property From CogMDXGroup Nodes in report summary expressions.";
        // Shares pass 22 and type 1028 with the conversion to calculated members.
        mPassNumbers = new int[]{22};
        mTypes = new int[]{OLAPNodeTypeEnum.COGMDX_REPORTSUMMARYEXPR};
    }
    
    /**
     * Removes the CogMDXGroup.PROPERTY_TAG_TYPE_REQ property from
     * those CogMDXGroup descendants that have it.
     * 
     * @param node the CogMDXReportSummaryExpr node
     * @param environment the active planning environment
     */
    @Override
    public void apply( IXQEQueryNode node, PlanningEnvironment environment ){
        // Includes all group descendants; clearing a group that has no tag is harmless.
        IXQEQueryNode[] cogMDXGroupNodes = node.getDescendantsOfType( OLAPNodeTypeEnum.COGMDX_GROUP, false );
        for ( int i = 0; i < cogMDXGroupNodes.length; i++) {
            ((CogMDXGroup)cogMDXGroupNodes[i]).clearTagType();
        }
    }
    
    /**
     * Indicates if this transformation may be applied. 
     * This transformation may be applied if there if at least one of the 
     * CogMDXGroup descendants has the CogMDXGroup.PROPERTY_TAG_TYPE_REQ 
     * property set.
     * 
     * @param node the CogMDXReportSummaryExpr node
     * @param environment the active planning environment
     * @return true, if it is the case that this transformation may be applied.
     *         false, otherwise.
     */
    @Override
    public boolean passesNodeCondition( IXQEQueryNode node, PlanningEnvironment environment ){
        XQETrace trace = environment.getTrace();
        
        IXQEQueryNode[] cogMDXGroupNodes = node.getDescendantsOfType( OLAPNodeTypeEnum.COGMDX_GROUP, false );
        for ( int i = 0; i < cogMDXGroupNodes.length; i++) {
            // One tagged group is enough to apply, which stops the rule from reapplying once every
            // tag is cleared.
            if ( ((CogMDXGroup)cogMDXGroupNodes[i]).getTagType() != null ) {
                traceNodeCondition( true, "The target node has a CogMDXGroup descendant within a report summary expression with the CogMDXGroup.PROPERTY_TAG_TYPE_REQ property set.", trace );
                return true;
            }
        }
        traceNodeCondition( false, "The target node does not have a CogMDXGroup descendant with the CogMDXGroup.PROPERTY_TAG_TYPE_REQ property set.", trace );
        return false;
    }

}
