/*
 * Derives extra single-column predicates from equijoins: given a.x = b.y and a.x < 5 in filters
 * above a join or product, it adds b.y < 5 as a new filter directly above that node. apply first
 * walks the run of filters above the node, sorting them into equijoin pairs and
 * column-versus-literal comparisons. It then clones each comparison onto the other column of every
 * matching equijoin, unless an equivalent comparison already exists. Clones join the same list, so
 * predicates propagate along chains. passesNodeCondition admits a node only once per query block,
 * because apply marks the block when it finishes.
 */
package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLComparison;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLFilter;
import com.norbevia.xqe.ast.sql.SQLJoin;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.transformation.relational.optimization.util.BitMask;
import com.norbevia.xqe.transformation.relational.optimization.util.FactorAnalyzer;

import java.util.ArrayList;
import java.util.List;

/**
 * Apply the predicate transitive closure rule.
 */
public class BuildPredicateTransitiveClosure extends RQETransformation 
{
	public BuildPredicateTransitiveClosure()
	{
		super();
		mName = "Build predicate transitive closure.";
		mPassNumbers = new int [] { 18 };
		mTypes = new int [] { SQLNodeTypeEnum.SQLPRODUCT, SQLNodeTypeEnum.SQLJOIN };
	}
	
  public void apply( IXQEQueryNode node, IPlanningEnvironment pEnv )
  {
    SQLQueryBlock qBlock = ( SQLQueryBlock )node.getAncestorOfType( SQLNodeTypeEnum.SQLQUERYBLOCK );
    // A product has no join type, so it is handled as an inner join, which never stops cloning
    // below.
    SQLJoin.SubType jType = SQLJoin.SubType.INNER;
     
    if( node.getType() == SQLNodeTypeEnum.SQLJOIN )
    {
      jType = ( ( SQLJoin )node ).getJoinType();
    }
    
    IXQENodeFactory nodeFactory = pEnv.getNodeFactory();
    
    List<EJFactor> equiJoinFactors = new ArrayList<EJFactor>(); // list of factors that are equijoins
    List<SFactor> simpleFactors = new ArrayList<SFactor>(); // list of factors that are compare expressions
    
    // First pass: Build up a list of equijoin factors and other factors
    IXQEQueryNode parent = node.getParent();
    // Only the unbroken run of filters directly above the node is examined; the walk ends at the
    // first ancestor that is not a filter.
    while( parent.getType() == SQLNodeTypeEnum.SQLFILTER )
    {
      SQLFilter factor = ( SQLFilter )parent;
      IXQEQueryNode eNode = factor.getPredicate();
      FactorAnalyzer.FactorType fType = factor.getFactorType();      
      
      if( fType == FactorAnalyzer.FactorType.EQUIJOIN )
      {
        // Each equijoin is stored in both directions so a comparison on either column can be
        // cloned to the other: a.x = b.y gives (a.x, b.y) and (b.y, a.x).
        equiJoinFactors.add( new EJFactor( eNode.getChild(0), eNode.getChild(1) ) );
        equiJoinFactors.add( new EJFactor( eNode.getChild(1), eNode.getChild(0) ) );
      }
      else if( ( ( fType == FactorAnalyzer.FactorType.EQUIEXPRESSION ) ||
                 ( fType == FactorAnalyzer.FactorType.LESSEXPRESSION ) ||
                 ( fType == FactorAnalyzer.FactorType.GREATEREXPRESSION ) ) &&
               ( ( eNode.getChild(0).getType() == SQLNodeTypeEnum.SQLLITERAL ) ||
                 ( eNode.getChild(1).getType() == SQLNodeTypeEnum.SQLLITERAL ) ) )
      {
         // Only comparisons with a literal on one side are kept; SFactor casts the other operand
         // to a column reference.
         simpleFactors.add( new SFactor( factor ) );
      }
      
      parent = parent.getParent();
    }
    
    // Second pass: Clone simple factors
    for( int i = 0; i < simpleFactors.size(); i++ )
    {
      // The bound is re-read on every iteration, so clones appended below are processed too: from
      // a.x = 5, a.x = b.y and b.y = c.z it first adds b.y = 5 and then, from that clone, c.z = 5.
      SFactor sFactor = simpleFactors.get(i);
      for( EJFactor ejFactor: equiJoinFactors )
      {
        // An equijoin applies when its left column is the column this comparison constrains,
        // matched by source number and virtual column number.
        if( ( sFactor.getSourceNo() == ejFactor.getLeftSourceNo() ) &&
            ( sFactor.getVirtualColumnNo() == ejFactor.getLeftVirtualColumnNo() ) )
        {
          // Now search for a (copy source, copy virtual column) in the simple factors
          boolean found = false;
          for( int j = 0; j < simpleFactors.size(); j++ )
          {
            SFactor sFactor2 = simpleFactors.get(j);
            // A duplicate needs the same factor type, the equijoin's right column and an equal
            // other side; this check also stops the reversed pair from copying b.y = 5 back onto
            // a.x.
            if( ( sFactor2.getFactorType() == sFactor.getFactorType() ) &&
                ( sFactor2.getSourceNo() == ejFactor.getRightSourceNo() ) &&
                ( sFactor2.getVirtualColumnNo() == ejFactor.getRightVirtualColumnNo() ) &&
                ( sFactor2.getOtherSide().isSameExpression( sFactor.getOtherSide(), false ) ) )
            {
              found = true;
              break;
            }
          }
          
          // OK we need to generate this new predicate
          if( !found )
          {
            // Both operands are copied so the new predicate shares no nodes with the equijoin or
            // the original comparison.
            SQLFid fid = ( SQLFid )nodeFactory.copyNode( ejFactor.getRightFid() );   
                        
            IXQEQueryNode eNode = nodeFactory.copyNode( sFactor.getOtherSide() );
            
            // OK, need to make new comparison.
            SQLComparison predicate = ( SQLComparison )nodeFactory.createNode(SQLNodeTypeEnum.SQLCOMPARISON);

            predicate.setSubType( sFactor.getSubType() );
            // Keeping the column on the same side preserves ordered comparisons: 5 < a.x becomes 5
            // < b.y, not b.y < 5.
            if( sFactor.getFIDPosition() == 0 )
            {
              predicate.addChild( fid );
              predicate.addChild( eNode );
            } 
            else
            {
              predicate.addChild( eNode );
              predicate.addChild( fid );
            }
            
            // Create the new filter and insert above the join.
            SQLFilter factor = ( SQLFilter )nodeFactory.createNode( SQLNodeTypeEnum.SQLFILTER );
            // The new filter goes immediately above the join, below the filters gathered in the
            // first pass, which that walk has already finished with.
            node.insertParent( factor );
            
            factor.addChild( predicate );
            
            factor.setSubType(0);
            // The outer-join check below reads the filter's sub type and incidence after this
            // analysis.
            FactorAnalyzer.analyze( factor );
            
            // For an outer join, stop cloning when the new filter does not
            // refer only to the side of the join marked in the incidence mask.
            if( factor.getSubType() == SQLNodeTypeEnum.SQLFILTER ) {
              BitMask incidence = new BitMask();
              // For a left outer join bit 0 is set, for a right outer join bit 1; any other type
              // leaves the mask empty.
              if( jType == SQLJoin.SubType.LEFT_OUTER  )
                incidence.set(0);
              else if (jType == SQLJoin.SubType.RIGHT_OUTER)
                incidence.set(1);
              
              // The filter fits when its incidence ANDed with the mask equals its incidence,
              // meaning every source it touches is in the mask. Breaking leaves the loop over
              // equijoins for this comparison before the clone is recorded, so it seeds no further
              // clones, while the filter already inserted stays in the tree.
              if( ( jType != SQLJoin.SubType.INNER ) && // Inner joins are always safe
                  ( ( jType == SQLJoin.SubType.FULL_OUTER ) || // Full joins are always unsafe                  
                   ( !factor.getIncidence().land( incidence ).equals( factor.getIncidence() ) ) )) {
                break;
              }
            }
            // Recording the clone lets the outer loop propagate it across further equijoins.
            simpleFactors.add( new SFactor( factor ) );
          }
        } 
      }
    }
    // Marking the block makes passesNodeCondition reject every later node in it, so the rule runs
    // once per query block.
    qBlock.setAppliedTransitiveClosure();
  }
  
  public boolean passesNodeCondition( IXQEQueryNode node, IPlanningEnvironment pEnv )
  {
    XQETrace trace = pEnv.getTrace();
    SQLQueryBlock qBlock = ( SQLQueryBlock )node.getAncestorOfType( SQLNodeTypeEnum.SQLQUERYBLOCK );
    IDataSource dataSource = qBlock.getDataSource();
  	// A foreign block is still eligible when its data source reports support for the
  	// performance.transitiveClosure capability.
  	boolean forceTransitiveClosure = dataSource != null && dataSource.getCapabilities().isSupported("performance.transitiveClosure");
  	// The parent must be a filter whose factor type is already set, the same chain apply walks.
  	boolean status = ( !qBlock.isForeign() || forceTransitiveClosure == true ) && 
  	                 !qBlock.appliedTransitiveClosure() &&
  	                 node.getParent().getType() == SQLNodeTypeEnum.SQLFILTER &&
  	                 ( ( SQLFilter )node.getParent() ).getFactorType() != null; 
  	if( status )
  		super.traceQueryCondition( status, "Predicate transitive closure can be applied.", trace );
  	else
  		super.traceQueryCondition( status, "Predicate transitive closure cannot be applied.", trace );
  	return status;
  }
  
  //////////////////////////////////////////////////////////////////////////////
  // private classes used to keep track of information about the factors
  //////////////////////////////////////////////////////////////////////////////
  
  // FactorEJoin
  private class EJFactor
  {
  	private SQLFid		leftFid;
  	private SQLFid		rightFid;
  		
    /**
     * Both operands of an equijoin predicate are cast to column references; the left one is
     * matched against comparisons and the right one receives the clone.
     */
    EJFactor( IXQEQueryNode lFid, IXQEQueryNode rFid )
    {
  	  leftFid = ( SQLFid )lFid;
  	  rightFid = ( SQLFid )rFid;
  	}
  	
    public int getLeftSourceNo( )
    {
      return leftFid.getSourceNo( );
    }

    public int getLeftVirtualColumnNo( )
    {
      return leftFid.getVirtualColumnNo( );
    }
    
    public int getRightSourceNo( )
    {
      return rightFid.getSourceNo( );
    }

    public int getRightVirtualColumnNo( )
    {
      return rightFid.getVirtualColumnNo( );
    }
    
    public SQLFid getRightFid( )
    {
    	return rightFid;
    }    
  }

  // SimpleFactor
  private final class SFactor
  {
  	private SQLFilter 			factor;
  	private SQLComparison  	        predicate;
  	private SQLFid		        fid;
        private SQLQueryNode                        otherSide; // Can be non-constant
        
        /**
         * 0 when the column is the first operand of the comparison and 1 when it is the second;
         * apply uses it to build clones in the same operand order.
         */
        private int fidPosition = 0;
  	
  	SFactor( SQLFilter theFactor )
  	{
  	  factor = theFactor;
  	  predicate= ( SQLComparison )factor.getPredicate();
  	  if( predicate.getChild(0).getType() == SQLNodeTypeEnum.SQLFID )
  	  {
  		fid = ( SQLFid )predicate.getChild(0);
  		otherSide = ( SQLQueryNode )predicate.getChild(1);
  	  }
  	  else
  	  {
  		fidPosition = 1;
  		fid = ( SQLFid )predicate.getChild(1);
  		otherSide = ( SQLQueryNode )predicate.getChild(0);
  	  }		
  	}
  	
  	public int getFIDPosition()
  	{
  		return fidPosition;
  	}
  	
	public int getSourceNo() 
	{
	  return fid.getSourceNo();
	}

	public int getVirtualColumnNo() 
	{
	  return fid.getVirtualColumnNo();
	}

    public FactorAnalyzer.FactorType getFactorType()
    {
  	  return factor.getFactorType();
    }
  	
    public SQLQueryNode getOtherSide()
    {
  	  return otherSide;
    }

	public SQLComparison.SubType getSubType() 
	{
	  return predicate.getSubType();
	}
  }
}
