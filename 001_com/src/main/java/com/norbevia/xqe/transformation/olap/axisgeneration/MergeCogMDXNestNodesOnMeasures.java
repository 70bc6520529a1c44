package com.norbevia.xqe.transformation.olap.axisgeneration;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXNest;
import com.norbevia.xqe.ast.olap.CogMDXReportSummary;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This rule merges a CogMDXNest node on the Measures hierarchy with a nested CogMDXNest node on the
 * Measures hierarchy. It is applied on CogMDXNest nodes that satisfy:
 * 1. It has two operands.
 * 2. The first operand projects only the Measures hierarchy.
 * 3. The second operand is a CogMDXNest node with a single valid operand projecting only the
 * Measures hierarchy.
 * 
 * Action:
 *          1. Wrap the first operand of the target node in a new MDXSet node and move the nested 
 *             CogMDXNest node under it.
 *          2. Copy the data item list of the nested CogMDXNest node to the target node and extract 
 *             the nested CogMDXNest node.
 * 
 * @see CogMDXNest
 */
public final class MergeCogMDXNestNodesOnMeasures extends Transformation
{    
    /**
     * Constructor for MergeCogMDXNestNodesOnMeasures instances.
     */
    public MergeCogMDXNestNodesOnMeasures() 
    {
        // Name of the transformation
        mName = "Merge CogMDXNest Nodes On Measures.";
        
        // Pass number
        mPassNumbers = new int[] {34};
        
        // Update the type of target nodes -> CogMDXNest
        mTypes = new int[] {OLAPNodeTypeEnum.COGMDX_NEST};      
    }

    /**
     * @see Transformation#apply
     */
    @Override
    public void apply( IXQEQueryNode node, PlanningEnvironment env )
    {
        // Cache a node factory for the following node creation. The
        // factory creates instances of IXQENode objects
        IXQENodeFactory nodeFactory = env.getNodeFactory();       

        // Wrap the first operand in a new set and move the nested CogMDXNest node under it
        IXQEQueryNode mdxSet = nodeFactory.createNode( OLAPNodeTypeEnum.MDX_SET );
        
        CogMDXNest cogMDXNest1 
            = (CogMDXNest)node; 
        
        // The new set takes the first operand's place at index 0, so after the move the nested
        // nest is child 1 of that set.
        cogMDXNest1.getChild( 0 ).insertParent( mdxSet );
        // Moving the nested nest leaves the outer nest with the new set as its only operand.
        cogMDXNest1.getChild( 1 ).move( mdxSet );
       
        // Restore the data item list
        CogMDXNest cogMDXNest2 
            = (CogMDXNest)mdxSet.getChild( 1 );
        
        // The nested nest's summaries are redirected to the outer nest before the nested node is
        // extracted.
        CogMDXReportSummary.updateRefSummary( cogMDXNest2, cogMDXNest1 );
        
        // The outer nest takes over the nested nest's data item list, replacing its own.
        cogMDXNest1.setRSAPIDataItems( cogMDXNest2.getRSAPIDataItemList() );
        
        // Extraction splices the nested nest's single operand into the set in its place, leaving a
        // set of the two Measures operands.
        cogMDXNest2.extract();
    }

    /**
     * @see Transformation#passesNodeCondition
     */
    @Override
    public boolean passesNodeCondition( IXQEQueryNode node, PlanningEnvironment env )
    {
        XQETrace trace = env.getTrace();
                
        // 1. Verify its child nodes
        if( !node.validateChildCategories() )
        {
            traceNodeCondition( false, 
                    "The child nodes of the target CogMDXNest node are invalid", 
                    trace ); 
            
            return false;
        } 
        
        // 2. It must have two operands
        if( node.getChildren().length != 2 )
        {
            traceNodeCondition( false, 
                    "The target CogMDXNest node does not have 2 operands.", 
                    trace ); 
            
            return false;                
        }
        
        // The two set operands of the target node
        AbstractMDXSet firstSet = (AbstractMDXSet)node.getChildren()[0];
        // The casts rely on validateChildCategories having passed above.
        AbstractMDXSet secondSet = (AbstractMDXSet)node.getChildren()[1];        
        
        // 3. The second operand is a nested CogMDXNest node
        if( secondSet.getType() != OLAPNodeTypeEnum.COGMDX_NEST ) 
        {
            traceNodeCondition( false, 
                "The second AbstractMDXSet operand of the target CogMDXNest node is not another CogMDXNest node.", 
                trace ); 
            
            return false;
        }
        
        // 4. The operand projects a measures hierarchy only
        MDXHierInfo hierInfo = firstSet.getHierarchyInfo();
        if( hierInfo.getNumProjectedHierarchies() != 1 ||
            !hierInfo.getProjectedHierarchy( 0 ).getDimension().isMeasuresDimension() )
        {
            traceNodeCondition( false, 
                "The first AbstractMDXSet operand of the target CogMDXNest node does project the Measures hierarchy.", 
                trace );
            
            return false;
        }
        
        // 5. All the child nodes of the second, nested set operand must be valid.
        if( !secondSet.validateChildCategories() )
        {
            traceNodeCondition( false, 
                    "The second AbstractMDXSet operand of the target CogMDXNest node has invalid child nodes.", 
                    trace ); 
            
            return false;            
        }
                
        // 6. The nested CogMDXNest node has one valid set operand.
        if( secondSet.getNumberChildren() != 1 || 
            secondSet.getChild( 0 ).isValidPlannedQuery() != -1 )
        {
            traceNodeCondition( false, 
                ".", 
                trace ); 
            
            return false;              
        }      
        
        // 7. The nested set operand projects a measures hierarchy
        MDXHierInfo nestedHierInfo = secondSet.getHierarchyInfo();
        if( nestedHierInfo.getNumProjectedHierarchies() != 1 ||
            !nestedHierInfo.getProjectedHierarchy( 0 ).getDimension().isMeasuresDimension() )
        {
            traceNodeCondition( false, 
                "The first second operand of the target CogMDXNest node does project the Measures hierarchy.", 
                trace );
            
            return false;
        }        
                
        traceNodeCondition( false, 
                "The measures projected by the target CogMDXGroup node and the nested CogMDXGroup node can be unioned into a single set.", 
                trace );

        return true;

    }    
}
