/*
 * Builds the query's default measure and attaches it to the MDXQuery inside a new
 * COGMDX_DEFAULT_MEASURE node. apply walks every edge and keeps the base members that belong to
 * the measures dimension, are not value expression operands, are projected, and are not inside a
 * non-detail group body. It reduces them to a list of distinct expressions. passesNodeCondition
 * fires only while that wrapper child is absent and the referenced cube has a measures hierarchy,
 * so once apply adds the child the transformation does not fire again for the query.
 */
package com.norbevia.xqe.transformation.olap.measure;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Establish the default measure of the query, based on the measures
 * referenced in the projection.
 * 
 * If exactly one distinct base measure is projected, it is used as the
 * default measure; otherwise the default member of the cube's measures
 * hierarchy is used.
 * 
 * @lp.category olap
 * @lp.alias ResolveQueryDefaultMeasure
 * 
 */
public final class ResolveQueryDefaultMeasure extends Transformation 
{
  /**
   * Initialize this transformation.
   */
  public ResolveQueryDefaultMeasure() 
  {
    mName = "Resolve the MDX Query Default Measure.";
    
    int[] passNumbers = 
    {
      3
    };
    mPassNumbers = passNumbers;
    
    int[] nodeTypes = 
    {
      OLAPNodeTypeEnum.MDX_QUERY,
    };
    mTypes = nodeTypes;
  }

  /**
   * @see com.norbevia.xqe.query.engine.Transformation#apply
   */
  @Override
  public void apply( IXQEQueryNode node, PlanningEnvironment planningEnvironment ) 
  {    
    IXQENodeFactory nodeFactory = planningEnvironment.getNodeFactory();
    List<BaseMember> projectedBaseMeasures = new ArrayList<BaseMember>();
    IXQEQueryNode defaultMeasure;
    IXQEQueryNode defaultMeasureParent = nodeFactory.createNode( OLAPNodeTypeEnum.COGMDX_DEFAULT_MEASURE );
    MDXEdge[] edges = ((MDXQuery)node).getEdges();
    
    for ( int setIndex = 0; setIndex < edges.length; setIndex++ )
    {
      MDXEdge setEdge = edges[ setIndex ];
      IXQEQueryNode[] muns = setEdge.getDescendantsOfType( OLAPNodeTypeEnum.MDX_BASE_MEMBER, false );
      
      for( int munIndex=0; munIndex < muns.length; munIndex++ )
      {
        BaseMember currentMember = (BaseMember)muns[munIndex];
        if ( currentMember.getHierarchy().getDimension().isMeasuresDimension() &&
             !currentMember.isValueExpressionOperand() &&
             setEdge.isProjectedDescendant( currentMember ) )
        {
          // Ignore members projected inside of a non-detail group body.
          CogMDXGroup cogMDXGroup = (CogMDXGroup)currentMember.getAncestorOfType( OLAPNodeTypeEnum.COGMDX_GROUP );
          // Members with no COGMDX_GROUP ancestor are always kept; only those in a group body
          // flagged as non-detail are skipped.
          if ( cogMDXGroup == null || !cogMDXGroup.isNonDetailGroupBodyValue() )
          {
            int measureIndex;
            // This is a linear search for an equal expression; a match breaks out early and leaves
            // measureIndex below the size, so only the first occurrence of each expression is
            // recorded.
            for ( measureIndex = 0; measureIndex < projectedBaseMeasures.size(); measureIndex++ )
            {
              if ( currentMember.isSameExpression( projectedBaseMeasures.get( measureIndex ), false ) )
                break;
            }
            
            if ( measureIndex == projectedBaseMeasures.size() )
            {  
              projectedBaseMeasures.add( currentMember );
            }
          }
        }
      }
    }
    
    // Example: projecting Revenue twice and Cost once gives two distinct entries and falls back to
    // the cube default, as does projecting no measure; projecting Revenue alone, even twice, gives
    // one entry, which is copied.
    if ( projectedBaseMeasures.size() == 1 )
    {
      // The deep copy leaves the projected member in place on its edge.
      defaultMeasure = nodeFactory.deepCopyNode( projectedBaseMeasures.get( 0 ) );
    }
    else
    {
      ICube cube = ((MDXQuery)node).getReferencedCube();
      IHierarchy measuresHierarchy = cube.getMeasuresHierarchy();
      defaultMeasure = MDXBuilder.buildMDXDefaultMemberExpr( nodeFactory, measuresHierarchy );
    }
    
    defaultMeasureParent.addChild( defaultMeasure );
    // Once this child exists, this transformation's condition fails and
    // PutQueryDefaultMeasureInContext's condition can pass.
    node.addChild( defaultMeasureParent );
  }

  /**
   * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition
   */
  @Override
  public boolean passesNodeCondition( IXQEQueryNode node, PlanningEnvironment planningEnvironment ) 
  {
    IXQEQueryNode mdxQuery = node;
    XQETrace trace = planningEnvironment.getTrace();
    
    IXQEQueryNode mdxDefaultMeasure = node.getFirstChildByType( OLAPNodeTypeEnum.COGMDX_DEFAULT_MEASURE );
    if ( mdxDefaultMeasure != null )
    {
      traceQueryCondition( false, "The MDXQuery already has a CogMDXDefaultMeasure child node.", trace );
      return false;
    }
    
    ICube cube = ((MDXQuery)mdxQuery).getReferencedCube();
    IHierarchy measuresHierarchy = cube.getMeasuresHierarchy();
    // apply reads the measures hierarchy again when it falls back to the cube default, and it
    // relies on this check having passed.
    if( measuresHierarchy == null )
    {
      traceQueryCondition( false, "The cube does not have a measures hierarchy.", trace );
      return false;
    }
    
    traceQueryCondition( true, "The MDXQuery does not have a CogMDXDefaultMeasure child node.", trace );
    return true;
  }

  /**
   * @see com.norbevia.xqe.query.engine.Transformation#dumpSpecificationReferences
   */
  @Override
  public void dumpSpecificationReferences( XQETrace trace )
  {
    // Emits one specification element that links this transformation to the schema's semantic
    // default_measure_resolution entry.
    trace.beginElement( "specification", -1 );
    trace.attribute( "type", "schema" );
    trace.attribute( "category", "semantic" );
    trace.attribute( "element", "default_measure_resolution" );
    trace.endElement();
  }
  

}
