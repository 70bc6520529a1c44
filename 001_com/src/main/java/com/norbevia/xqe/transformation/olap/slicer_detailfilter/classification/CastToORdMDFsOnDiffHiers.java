package com.norbevia.xqe.transformation.olap.slicer_detailfilter.classification;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXBooleanExpression;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXDetailFilter;
import com.norbevia.xqe.ast.olap.CogMDXIn;
import com.norbevia.xqe.ast.olap.MDXAnd;
import com.norbevia.xqe.ast.olap.MDXOr;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeORdMDFsOnDiffHiers;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class implements the transformation to cast a CogMDXDetailFilter node to
 * a TNodeORdMDFsOnDiffHiers node. This transformation is applicable if the
 * child expression is an OR expression whose operands are CogMDXIn expressions
 * or AND expressions of them, and at least two of the CogMDXIn expressions
 * reference different hierarchies.
 */
public final class CastToORdMDFsOnDiffHiers extends Transformation
  {
  
  /**
   * Runs only in pass 8 and only on nodes of type 1010, which apply casts to CogMDXDetailFilter.
   */
  public CastToORdMDFsOnDiffHiers()
    {
    mName = "Cast To ORd Member Detail Filter On Different Hierarchies.";
    mPassNumbers = new int[] { 8 };
    mTypes = new int[] { OLAPNodeTypeEnum.COGMDX_DETAILFILTER };
    }
  
  @Override
  public void apply( IXQEQueryNode node, PlanningEnvironment environment )
    {
    CogMDXDetailFilter detailFilter = ( CogMDXDetailFilter ) node;
    IXQENodeFactory factory = environment.getNodeFactory();
    // Node type 1107 is cast to TNodeORdMDFsOnDiffHiers, the same type ConvertORdFilterToVDF later
    // accepts.
    TNodeORdMDFsOnDiffHiers tNode = ( TNodeORdMDFsOnDiffHiers ) factory.createNode( OLAPNodeTypeEnum.TNODE_OR_MDFS_ON_DIFF_HIERS );
    
    // Copy the properties from the original detail filter node to the new node
    DFSLClassificationUtil.copyProperties( detailFilter, tNode );
    
    // Register the correlated hierarchies in the new node.
    IXQEQueryNode[] cogMDXInNodes = detailFilter.getDescendantsOfType( OLAPNodeTypeEnum.COGMDX_IN, false );
    // Every CogMDXIn in the condition adds its correlated hierarchies, so the new node ends up
    // with the union of them, and duplicates are kept.
    for ( IXQEQueryNode cogMDXInNode : cogMDXInNodes )
      {
      CogMDXIn cogMDXIn = ( CogMDXIn ) cogMDXInNode;
      
      // A null list adds nothing, while an empty list adds one null entry, so the two cases stay
      // distinguishable on the new node.
      if ( cogMDXIn.getCorrelatedHierarchies() != null )
        {
        List<IHierarchy> correlatedHierarchies = cogMDXIn.getCorrelatedHierarchies();
        
        if ( correlatedHierarchies.isEmpty() )
          {
          // An empty correlation list is recorded as a null hierarchy.
          tNode.addCorrelatedHierarchy( null );
          }
        else 
          {
          // Copy the correlated hierarchies to the new TNodeORdMDFsOnDiffHiers node
          for ( IHierarchy correlatedHierarchy : correlatedHierarchies )
            {
            tNode.addCorrelatedHierarchy( correlatedHierarchy );
            }
          }
        }
      }
    
    // The exchange happens last so the properties and correlations are fully set before the new
    // node replaces the filter in the tree.
    detailFilter.exchange( tNode, true );
    }
  
  @Override
  public boolean passesNodeCondition( IXQEQueryNode node, PlanningEnvironment environment )
    {
    XQETrace trace = environment.getTrace();
    
    // Checking child categories first keeps the later casts of child 0 from failing on an
    // unexpected shape.
    if ( !node.validateChildCategories() )
      {
      traceNodeCondition( false, "The child categories of the target CogMDXDetailFilter node are invalid.", trace );
      return false;
      }
    
    IXQEQueryNode[] cogMDXInNodes = node.getDescendantsOfType( OLAPNodeTypeEnum.COGMDX_IN, false );
    
    if ( cogMDXInNodes.length == 0 )
      {
      traceNodeCondition( false, "The CogMDXDetailFilter condition does not contain any CogMDXIn nodes.", trace );
      return false;
      }
    
    // collectHierarchiesForCogMDXIn throws on an unnormalized CogMDXIn, so this check must run
    // before the OR operands are walked, turning that case into a plain rejection.
    for ( int i = 0; i < cogMDXInNodes.length; i++ )
      {    
      if ( !( ( CogMDXIn ) cogMDXInNodes[i] ).isNormalized() )
        {
        traceNodeCondition( false, "The CogMDXDetailFilter condition contains a CogMDXIn node that has not yet been normalized by the NormalizeCogMDXIn transformation.", trace );
        return false;
        }
      }
    
    // 1111 is the OR expression, 1110 the AND expression.
    if ( node.getChild( 0 ).getType() == OLAPNodeTypeEnum.MDX_OR )
      {    
      boolean withExpectedChildren = true;
      MDXOr mdxOr = ( MDXOr ) node.getChild( 0 );
      // Associative operands flatten nested ORs, so "a OR (b OR c)" yields three operands here.
      AbstractMDXBooleanExpression[] orConditions = mdxOr.getAssociativeOperands( false );
      Set<IHierarchy> hierarchies = new HashSet<IHierarchy>();
      
      // The loop stops at the first AND operand that holds anything other than ANDs and CogMDXIn
      // nodes.
      for ( int i = 0; i < orConditions.length && withExpectedChildren == true; i++ )
        {
        AbstractMDXBooleanExpression condition = orConditions[i];
        if ( condition.getType() == OLAPNodeTypeEnum.COGMDX_IN )
          {
            collectHierarchiesForCogMDXIn( condition, hierarchies );
          }
        else if ( condition.getType() == OLAPNodeTypeEnum.MDX_AND )
          {
            withExpectedChildren = collectHierarchiesForAndExpr( condition, hierarchies ); 
          }
        else 
          {
            traceNodeCondition( false, "The CogMDXDetailFilter condition contains an OR condition that is not a CogMDXIn expression or an AND expression.", trace );
            return false;
          }
        } 
      
      if ( !withExpectedChildren )
        {
        traceNodeCondition( false, "The CogMDXDetailFilter condition contains an OR condition that has child is not a CogMDXIn expression or and AND logical expression.", trace );
        return false;
        }
      
      // Two or more distinct hierarchies are required, so an OR whose CogMDXIn operands all filter
      // the same hierarchy is rejected, as is a single operand.
      if ( hierarchies.size() > 1 )
        {
        traceNodeCondition( true, "The CogMDXDetailFilter condition is a sequence of ORd CogMDXIn conditions in which"
                                + "at least two of the CogMDXIn conditions filter different hierarchies.", trace );  
        return true;
        }
      }
    
    // Reached when child 0 is not an OR, or when the OR covers only one hierarchy.
    traceNodeCondition( false, "The CogMDXDetailFilter condition is not a sequence of ORd CogMDXIn conditions in which"
                             + " at least two of the CogMDXIn conditions filter different hierarchies.", trace );
    return false;
    }
  
  /**
   * Helper method to traverse the and expression and all its child 
   * CogMDXIn conditions and add each hierarchy filtered by the cogmdxin to
   * the set of hierarchies, unless a cogmdxin is already filtering the hierarchy.
   * 
   * @param dfCondition The expression conditions of the detail filter node.
   * @param hierarchies The list of hierarchies that have already been filtered.
   * @return true if the expression consists only of AND expressions and CogMDXIn conditions.
   */
  private boolean collectHierarchiesForAndExpr( AbstractMDXBooleanExpression dfCondition, Set<IHierarchy> hierarchies )
    {
    if ( dfCondition.getType() == OLAPNodeTypeEnum.COGMDX_IN )
      {
      collectHierarchiesForCogMDXIn( dfCondition, hierarchies );
      return true;
      }
    else if ( dfCondition.getType() == OLAPNodeTypeEnum.MDX_AND )
      {
      AbstractMDXBooleanExpression[] operands = ( ( MDXAnd ) dfCondition ).getAssociativeOperands( false );
      boolean withExpectedChildren = true;
      for ( int i = 0; i < operands.length && withExpectedChildren == true; i++ )
        {
        withExpectedChildren = collectHierarchiesForAndExpr( operands[i], hierarchies );  
        }
      return withExpectedChildren; 
      }
    else 
      {
      return false;
      }
    }
  
 
  /**
   * Helper method to traverse the CogMDXIn condition and
   * add each hierarchy filtered by the cogmdxin to
   * the set of hierarchies, unless a cogmdxin is already filtering the hierarchy.
   * 
   * @param dfCondition The expression conditions of the detail filter node.
   * @param hierarchies The list of hierarchies that have already been filtered.
   */
  private void collectHierarchiesForCogMDXIn( AbstractMDXBooleanExpression dfCondition, 
                                                 Set<IHierarchy> hierarchies )
    {
    CogMDXIn cogMDXIn = (CogMDXIn) dfCondition;
    if ( !cogMDXIn.isNormalized() )
      {
      // Throws if the CogMDXIn is not normalized; passesNodeCondition checks this beforehand, so
      // the throw is reached only if that check is bypassed.
      throw new XQERuntimeException();
      }
    MDXHierInfo hierInfo = ((AbstractMDXSet) cogMDXIn.getChild(0)).getHierarchyInfo();
    hierarchies.add( hierInfo.getProjectedHierarchy( 0 ) );
    }
  }
