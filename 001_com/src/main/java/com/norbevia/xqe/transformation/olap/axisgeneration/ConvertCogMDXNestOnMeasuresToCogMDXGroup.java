package com.norbevia.xqe.transformation.olap.axisgeneration;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.CogMDXNest;
import com.norbevia.xqe.ast.olap.CogMDXReportSummary;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This rule converts a CogMDXNest node on the Measures hierarchy into a CogMDXGroup node.
 * It is applied on CogMDXNest nodes that satisfy:
 * 1. It has a single operand.
 * 2. It is not a descendant or ancestor of another CogMDXNest node.
 * 3. Its operand is a valid AbstractMDXSet that projects only the Measures hierarchy.
 * 
 * Action:
 *          1. Create a CogMDXGroup node and copy the data item list, the data item indexes projecting the
 *             same set and the edge rowset of the target CogMDXNest node into it.
 *          2. Exchange the target CogMDXNest node with the CogMDXGroup node. 
 * 
 * @see CogMDXGroup
 * @see CogMDXNest
 */
public final class ConvertCogMDXNestOnMeasuresToCogMDXGroup extends Transformation
{    
    /**
     * Constructor for ConvertCogMDXNestOnMeasuresToCogMDXGroup instances.
     */
    public ConvertCogMDXNestOnMeasuresToCogMDXGroup() 
    {
        // Name of the transformation
        mName = "Convert CogMDXNest On Measures To CogMDXGroup";
        
        // Pass number
        mPassNumbers = new int[] { 34 };
        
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

        // The node replacing the target node
        CogMDXGroup cogMDXGroup 
            = (CogMDXGroup)nodeFactory.createNode( OLAPNodeTypeEnum.COGMDX_GROUP );
        
        // Restore the reference data item list by copying the one maintained in the target CogMDXNest node
        
        CogMDXNest cogMDXNest 
            = (CogMDXNest)node;
        // The data item list, indexes and edge rowset are copied by reference from the nest into
        // the new group before it replaces the nest.
        cogMDXGroup.setRSAPIDataItemList( cogMDXNest.getRSAPIDataItemList() );
        cogMDXGroup.setDataItemIndexesProjectingSameSet( cogMDXNest.getDataItemIndexesProjectingSameSet() );
        cogMDXGroup.setRSAPIEdgeRowset( cogMDXNest.getRSAPIEdgeRowset() );
        
        // Report summaries referring to the nest are redirected to the group before the exchange
        // removes the nest.
        CogMDXReportSummary.updateRefSummary( cogMDXNest, cogMDXGroup );
        
        // Passing true carries the single Measures operand over to the new group.
        cogMDXNest.exchange( cogMDXGroup, true );
    }

    /**
     * @see Transformation#passesNodeCondition
     */
    @Override
    public boolean passesNodeCondition( IXQEQueryNode node, PlanningEnvironment env )
    {
        XQETrace trace = env.getTrace();
        
        // 1. It has one operand
        if( node.getNumberChildren() != 1 )
        {
            traceNodeCondition( false, 
                    "The target CogMDXNest node does not have a single operand.", 
                    trace ); 
            
            return false;                            
        }
        
        // 2. It is not a descendant or ancestor of another CogMDXNest node        
        if( node.getFirstDescendantOfTypeOrdered( OLAPNodeTypeEnum.COGMDX_NEST, false ) != null || 
            node.getAncestorOfType( OLAPNodeTypeEnum.COGMDX_NEST ) != null )
        {
            traceNodeCondition( false, 
                "The target CogMDXNest node has a descendant or ancestor nest node.", 
                trace ); 
        
            return false;                        
        }      
                
        // 3. All the child nodes must be valid.
        if( !node.validateChildCategories() )
        {
            traceNodeCondition( false, 
                    "The child nodes of the target CogMDXNest node are invalid", 
                    trace ); 
            
            return false;            
        }
        
        // 4. The child node is a valid expression
        AbstractMDXSet set = (AbstractMDXSet)node.getChild( 0 );        
        // A value of -1 means the operand is a valid planned query; any other value rejects the
        // node.
        if( set.isValidPlannedQuery() != -1 )
        {
            traceNodeCondition( false, 
                "The child node is not a valid MDX expression.", 
                trace );
            
            return false;
        }
        
        // 5. The operand projects a single hierarchy and it is a measures hierarchy
        MDXHierInfo hierInfo = set.getHierarchyInfo();
        // A Measures-only operand can be treated as a plain group because it has no nesting level
        // to produce.
        if( hierInfo.getNumProjectedHierarchies() != 1 ||
            !hierInfo.getProjectedHierarchy( 0 ).getDimension().isMeasuresDimension() )
        {
            traceNodeCondition( false, 
                "The set operand of the target CogMDXNest node does project the Measures hierarchy.", 
                trace );
            
            return false;
        }
        
        traceNodeCondition( true, 
            "The target CogMDXNest node can be converted to a CogMDXGroup node.", 
            trace );
        
        return true;
    }    
}
