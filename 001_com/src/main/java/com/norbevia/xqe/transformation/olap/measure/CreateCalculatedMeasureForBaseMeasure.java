/*
 * Resolves a measure that is projected more than once on the same edge with different rollup
 * aggregates by wrapping some of its occurrences in calculated members. passesNodeCondition
 * selects a projected base measure only when other projected occurrences of the same expression
 * use different aggregates and this node's aggregate orders strictly after all of them. apply then
 * replaces every projected occurrence that shares both the expression and the aggregate of the
 * selected node, the node itself included, with a calculated member. Each calculated member goes
 * at the same child position, keeps the same rollup aggregate, and gets a caption and name when an
 * enclosing nest or group supplies a rowset.
 */
package com.norbevia.xqe.transformation.olap.measure;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.CogMDXNest;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5RollupAggregateEnum;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.transformation.olap.util.SolveOrderUtil;

import java.util.List;

/**
 * Generate calculated member for base measure duplicates
 * having different rollup aggregates in the same edge.
 *
 * @lp.category olap
 * @lp.alias CreateCalculatedMeasureForBaseMeasure
 *
 */
public class CreateCalculatedMeasureForBaseMeasure extends Transformation 
{
  /**
   * Initialize this transformation.
   */
  public CreateCalculatedMeasureForBaseMeasure()
  {
    mName = "Create Calculated Measure for Base Measures";
    
    // Runs in planning pass 3 and is offered only MDX_BASE_MEMBER nodes, which is what lets both
    // apply and passesNodeCondition cast the node to BaseMember.
    int[] passes =
    {
      3
    };
    mPassNumbers = passes;
    
    int[] types = 
    {
      OLAPNodeTypeEnum.MDX_BASE_MEMBER
    };
    mTypes = types;
  }
  
  /**
   * @see com.norbevia.xqe.query.engine.Transformation#apply
   */
  @Override
  public void apply( IXQEQueryNode node, PlanningEnvironment planningEnvironment )
  {
    XQENodeFactory nodeFactory = planningEnvironment.getNodeFactory();
    BaseMember higherPriorityBaseMeasure = (BaseMember)node;
    IHierarchy measuresHierarchy = higherPriorityBaseMeasure.getHierarchy();
    // These lookups expect the node to sit under a query and an edge; passesNodeCondition has
    // already rejected nodes with no MDXEdge ancestor.
    MDXQuery query = (MDXQuery)node.getAncestorOfType( OLAPNodeTypeEnum.MDX_QUERY );
    MDXEdge projectedEdge = (MDXEdge)node.getAncestorOfType( OLAPNodeTypeEnum.MDX_EDGE );
    List<IXQEQueryNode> baseMeasures = 
      projectedEdge.getDescendantsOfTypeOrdered( 
                      OLAPNodeTypeEnum.MDX_BASE_MEMBER, false );

    // Make sure the higherPriorityBaseMeasure always come after any peer nodes
    // (i.e. sibling or descendant nodes processed before it in this pass).  
    // Peer nodes may have descendants which also match the projectedEdge and 
    // therefore have lower priority.
    baseMeasures.remove( higherPriorityBaseMeasure );
    baseMeasures.add( higherPriorityBaseMeasure );
    
    for( int i = 0; i < baseMeasures.size(); i++ )
    {
      BaseMember baseMeasure = (BaseMember)baseMeasures.get( i );

      // Only replace projected occurrences of the same measure having the same rollup aggregate.
      if ( higherPriorityBaseMeasure.isSameExpression( baseMeasure, false ) &&
           higherPriorityBaseMeasure.getRollupAggregate() == baseMeasure.getRollupAggregate() &&
                  projectedEdge.isProjectedDescendant( baseMeasure ) )
      {
        // Create a new calculated member.
        IXQEQueryNode baseMeasureParent = baseMeasure.getParent();
        // The position is read before detaching, since afterwards the parent no longer lists the
        // node; the calculated member is inserted at this same index, so the edge keeps its order.
        int childIndex = baseMeasureParent.getPositionOfChild( baseMeasure );
        
        // Detach the BaseMember before creating replacement Calc Member.
        baseMeasure.detach();
        // Name example: a measure named Revenue gives _DBM_Revenue, while a missing member or a
        // null or empty name leaves just _DBM.
        StringBuilder baseName = new StringBuilder( "_DBM");
        IMember measure = baseMeasure.getMember();
        if ( measure != null && measure.getName() != null && !measure.getName().isEmpty() )
        {
          baseName.append( "_" );
          baseName.append( measure.getName() );
        }
          
        // The detached base measure is handed to the builder with the cube calculation solve
        // order, and only afterwards is it coerced to a numeric value expression.
        MDXCalculatedMemberReference calculatedMember = 
          MDXBuilder.buildMDXCalculatedMemberReference( nodeFactory, query, measuresHierarchy, 
                                  baseName.toString(), baseMeasure, SolveOrderUtil.getCubeCalcSolveOrder() );
        
        // Coerce the base measure to a numeric value expression.
        MDXBuilder.coerceToNumericValueExpression( baseMeasure, nodeFactory );

        baseMeasureParent.addChild( calculatedMember, childIndex );
        // Maintain rollup aggregate
        calculatedMember.setRollupAggregate( baseMeasure.getRollupAggregate() );
        
        // Maintain caption value
        RSAPIEdgeRowset rowset = null;
        // A COGMDX_NEST ancestor takes precedence, and the COGMDX_GROUP rowset is consulted only
        // when no nest encloses the new member; both lookups work only because the member was
        // attached first.
        CogMDXNest nest = (CogMDXNest) calculatedMember.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_NEST);
        if( nest == null )
        {
          // Not contribute to nesting. 
          CogMDXGroup group = (CogMDXGroup)calculatedMember.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_GROUP);
          if( group != null )
          {
            rowset = group.getRSAPIEdgeRowset();
          }
        }
        else
        {
          rowset = nest.getRSAPIEdgeRowset();
        }
          
        // With no rowset from either ancestor, the definition gets no v5Caption or v5Name and the
        // member is not flagged as a V5 calculated member.
        if( rowset != null )
        {
          // add v5Caption and v5Name to the calculated member definition
          calculatedMember.getDefinition().setPropertyValue( "v5Caption", baseMeasure.getMember().getCaptionValue().getString() );
          calculatedMember.getDefinition().setPropertyValue( "v5Name", baseMeasure.getMember().getV5UniqueName() );
          calculatedMember.setIsV5CalculatedMember();
        }
      }
    }
  }

  /**
   * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition
   */
  @Override
  public boolean passesNodeCondition( IXQEQueryNode node, PlanningEnvironment planningEnvironment )
  {
    // The checks run in order and each rejection is traced with its reason; only the final
    // aggregate comparison can return true.
    XQETrace trace = planningEnvironment.getTrace();
    
    MDXEdge projectedEdge = (MDXEdge)node.getAncestorOfType( OLAPNodeTypeEnum.MDX_EDGE );
    if ( projectedEdge == null )
    {
      traceNodeCondition( false, "The node is not a descendant of an MDXEdge node.", trace );
      return false;
    }
    
    BaseMember higherPriorityBaseMeasure = (BaseMember)node;
    if ( !higherPriorityBaseMeasure.isMeasure() )
    {
      traceNodeCondition( false, "The node is not a base measure.", trace );
      return false;
    }
    
    if ( !projectedEdge.isProjectedDescendant( higherPriorityBaseMeasure ) )
    {
      traceNodeCondition( false, "The measure is not projected on the edge.", trace );
      return false;
    }
    
    // Find the highest rollup aggregate among the other projected occurrences
    // of the same measure that use a different rollup aggregate.
    List<IXQEQueryNode> baseMeasures = 
      projectedEdge.getDescendantsOfTypeOrdered( 
                      OLAPNodeTypeEnum.MDX_BASE_MEMBER, true );
    
    // Stays null when no other projected occurrence of this expression has a different aggregate;
    // ordering follows enum compareTo, which is declaration order.
    V5RollupAggregateEnum bestRollUpAggregateValue = null;
    for ( IXQEQueryNode iter : baseMeasures )
    {
      BaseMember lowerPriorityBaseMeasure = (BaseMember)iter; 
      V5RollupAggregateEnum orthogonalRollupAggregate = lowerPriorityBaseMeasure.getRollupAggregate();

      // Occurrences with the same aggregate as this node are left out of the scan, because apply
      // replaces them together with this node.
      if ( lowerPriorityBaseMeasure != higherPriorityBaseMeasure &&
           lowerPriorityBaseMeasure.isSameExpression( higherPriorityBaseMeasure, false ) &&
           orthogonalRollupAggregate != higherPriorityBaseMeasure.getRollupAggregate() &&
           projectedEdge.isProjectedDescendant( lowerPriorityBaseMeasure ) )
      {       
        if ( bestRollUpAggregateValue == null )
        {
          bestRollUpAggregateValue = orthogonalRollupAggregate;
        }
        else if ( orthogonalRollupAggregate.compareTo( bestRollUpAggregateValue ) > 0 )
        {
          bestRollUpAggregateValue = orthogonalRollupAggregate;
        }
      }
    }
    
    // Worked case with declaration order A, B, C: if this node has B and the others have A and C,
    // best becomes C and B does not order after C, so this node is rejected; the occurrence
    // carrying C sees best B and passes.
    if ( bestRollUpAggregateValue != null &&
         higherPriorityBaseMeasure.getRollupAggregate().compareTo( bestRollUpAggregateValue ) > 0 )
    {
      traceNodeCondition( true, "The same measure is projected twice with different rollup aggregates " +
                          "and the rollup aggregate of the current node has priority", trace );
      return true;
    }

    if ( bestRollUpAggregateValue != null )
    {
      traceNodeCondition( false, "The same measure is projected twice with different rollup aggregates " +
                          "but the rollup aggregate of the current node does not have priority", trace );
      return false;
    }      
    
    traceNodeCondition( false, "The same measure is not projected twice with different rollup aggregates.", trace );
    return false;
  }

}
