package com.norbevia.xqe.transformation.olap.nestedlevelcalculation;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

/**
 * <p>
 * Add the Nested Level Calculation to the context of the nested expression's context.
 * </p>
 * <p>
 * Implementation of the transformation: <code>Add a Nested Level Calculation to the nested expression's context</code>.  This transformation applies that:
 * </p>
 * <ol>
 * <li>If the NLC (Nested Level Calculation) was identified in the previous transformation, then
 * it is pushed into the context of the nested expression.
 * </ol>
 * 
 * @see FlagNestedLevelCalcs
 */
public final class AddNLCToContext extends Transformation
{
   /**
    * Constructor
    */
    public AddNLCToContext()
    {
        mName = "Add a Nested Level Calculation to the nested expression's context.";

        mPassNumbers = new int[] {24};
        mTypes = new int[] {OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE};
    }

    /**
     * Implementation of abstract method apply().
     * 
     * @param node
     *            The MDXCalculatedMemberReference node.
     * @param planningEnv
     *            The planning environment.
     */
    final public void apply(IXQEQueryNode node, PlanningEnvironment planningEnv)
    {
        IXQENodeFactory nodeFactory = planningEnv.getNodeFactory();
         
        /** ok to get here we have:
         *  Group
         *   |_Set
         *       |_Calc  
         */        
        MDXCalculatedMemberReference retVal = (MDXCalculatedMemberReference)nodeFactory.deepCopyNode(node);
        
        // Add the copied calculation to the context of the group's second child.
        AbstractMDXNode nestedExpr = (AbstractMDXNode)(node.getParent().getParent()).getChild(1);
        
        // The copy, not the original reference, goes into the context, so the calculation stays in
        // place in the group's first set.
        IXQEQueryNode newSet = MDXBuilder.insertTNodeAddMemberToContext(nodeFactory, nestedExpr, retVal);
        
        // Locks the new node's type for query planning, presumably so later passes do not rework
        // the inserted node.
        planningEnv.enableLockNodeQueryPlanning(newSet.getType());
        
    }
    
    /**
     * Checks whether the nested level calculation is the first child of a set that is the
     * first child of a two-child group whose second child depends on the calculation's hierarchy.
     * 
     * @param node
     *            The MDXCalculatedMemberReference node.
     * @param planningEnv
     *            The planning environment.
     * @return true if the calculation must be added to the context of the group's second child.
     */
   
    public final boolean passesNodeCondition(IXQEQueryNode node, 
            PlanningEnvironment planningEnv)
    {   
        XQETrace trace = planningEnv.getTrace();
        MDXCalculatedMemberReference calcRef = (MDXCalculatedMemberReference)node;
        
        
        // the calculation must be an NLC
        if (!calcRef.getDefinition().isNestedLevelCalc())
        {
            traceNodeCondition(false, "The calculated member is not a grouped nested level expression.", trace);       
            return false;
        }
    
        // it must be in a set that is the first child of the group node
        IXQEQueryNode parent = node.getParent();    

        // The calculation must be a child of a type 1039 set that is child 0 of a type 1027 group;
        // its own position inside the set is not checked.
        if( parent == null || parent.getType() != OLAPNodeTypeEnum.MDX_SET || 
        	parent.getParent().getType() != OLAPNodeTypeEnum.COGMDX_GROUP || 
        	parent.getParent().getPositionOfChild(parent) != 0 )
            
        {    // The calculation is not the only first child of the parent group node.
            traceNodeCondition(false, "The calculation is not the only first child of the parent group node.", trace);       
		    return false;

        }
        else
        {	
        	CogMDXGroup group = (CogMDXGroup) parent.getParent();
            
            if( group.getNumberChildren() != 2 )
            {
            	// The parent group node only has one child.
        		traceNodeCondition(false, "The parent group node only has one child.", trace);
        		return false;
            }
            
            // The second child must be dependent on our calc.
        	AbstractMDXNode secondChild = (AbstractMDXNode) group.getChild(1);

            // The context is only worth adding when the second child's value depends on the
            // calculation's hierarchy.
            if ( !secondChild.isContextDependent(calcRef.getHierarchy()))
            {	// The second child of the parent group is not dependent on this calculated member.
            	traceNodeCondition(false, "The second child of the parent group is not dependent on this calculated member.", trace);
            		      		
            	return false;            	
            	
            }
            else
            {	// The calculated member must be added to the context of the parent group's second child.
            	traceNodeCondition(true, "The calculated member must be added to the context of the parent group's second child.", trace);
            	return true;
            	
            }
            	
        }           
    }
}
