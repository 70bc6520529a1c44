package com.norbevia.xqe.transformation.olap.optimization.calculations;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqeqte.QTESharedPassNumbers;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Remove CM if never referenced.
 *
 */
public final class RemoveUnReferencedCalculatedMember extends Transformation
{

    //////////////////////////////////////////////////////////////////////////////////////////////
    /**
     *  Constructor for RemoveUnReferencedCalculatedMember transformation.
     *
     *  @param pCollector    The shared pass numbers collector of the optimization session.
     */
    public RemoveUnReferencedCalculatedMember(QTESharedPassNumbers pCollector)
    {
        super(pCollector);
        
        mName = "Remove an unreferenced calculated member definition.";
        
        mTypes = new int[] {OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION};
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    /**
     *  Perform the <i>RemoveUnReferencedCalculatedMember</i>.
     *
     *  @param pNode    The target query node for the transformation.
     *  @param pEnv     The active planning environment for the transformation.
     */
    public void apply(IXQEQueryNode pNode, PlanningEnvironment pEnv)
    {
        pNode.detach();
    }
   
    ///////////////////////////////////////////////////////////////////////////////////////////////
    /**
     *  Determines if the query passes the initial conditions for the transformation to be applied.
     *
     *  @param pNode          The target calculated member definition node.
     *  @param pEnv           The active planning environment for the transformation.
     *  @return               True if the transformation can be applied to the target node.
     */
    public boolean passesQueryCondition(IXQEQueryNode pNode, PlanningEnvironment pEnv)
    {
        XQETrace trace = pEnv.getTrace();
        
        boolean status = false;
        
        IXQEQueryNode cogMDXQueryNode = pNode.getParent();
        
        // Only definitions directly under the 1002 query node qualify, so getAncestorOfType in
        // passesNodeCondition finds a query.
        if(cogMDXQueryNode.getType() == OLAPNodeTypeEnum.MDX_QUERY) 
        {
            status = true;

            traceQueryCondition(status, 
                                "We are within a MDQuery", 
                                trace);
        }
        else
        {
            traceQueryCondition(status, 
                                "We are not within a MDQuery.", 
                                trace);
        }
        
        return status;        
    }    
     
   
    ///////////////////////////////////////////////////////////////////////////////////////////////
    /**
     *  Determines if the query node passes the conditions for the transformation to be applied.
     *
     *  @param pNode    The target query node for the transformation.
     *  @param pEnv     The active planning environment for the transformation.
     *  @return         True if the transformation can be applied to the target node.
     */
    public boolean passesNodeCondition(IXQEQueryNode pNode, PlanningEnvironment pEnv)
    {
        XQETrace trace = pEnv.getTrace();
        
        boolean status = false;
        
        MDXQuery mdQuery = (MDXQuery)pNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        
        // A definition is removed only when no reference in the query points to it, so removal
        // leaves no dangling binding.
        if (!mdQuery.isDefinitionReferenced((MDXCalculatedMemberDefinition)pNode)) 
        {
            status = true;

            traceNodeCondition(status, 
                               "Calc. Member is not referenced within the query." , 
                                trace);
        }
        
        if (!status)
        {
            traceNodeCondition(status, 
                               "Calc. Member is referenced within the query." , 
                               trace);
        }
        
        return status;      
    }    

    
}
