package com.norbevia.xqe.transformation.olap.optimization.generate;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXGenerate;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTESharedPassNumbers;

import java.util.Iterator;
import java.util.List;

// If the second set operand of the GENERATE function is independent of the current member then the function can be replaced by the second set operand.
public class OptimizeGenerateWithContextIndependentSet extends Transformation
{
  
  public OptimizeGenerateWithContextIndependentSet(QTESharedPassNumbers sharedPassNumbers)
  {
    super(sharedPassNumbers);
    mName = "Replace GENERATE( {set}, {context independent set} ) with {context independent set}.";
    
    int [] types = { OLAPNodeTypeEnum.MDX_GENERATE };
    mTypes = types;
  }

  @Override
	public void apply(IXQEQueryNode targetNode, PlanningEnvironment env)
  {
    // The second operand moves straight under the parent and the first operand is discarded, which
    // is safe only because it has no effect on the second.
    IXQEQueryNode contextIndependentSet = targetNode.getChild(1);
    
    targetNode.getParent().exchangeChildNode(targetNode, contextIndependentSet, false);    
  }

  @Override
	public boolean passesNodeCondition(IXQEQueryNode targetNode, PlanningEnvironment env)
  {
    XQETrace trace = env.getTrace();
    
    boolean status = false;
    
    targetNode.throwOnInvalidChildCategories();
      
    // Requires GENERATE without ALL and a second operand free of duplicates; otherwise the result
    // would depend on how many times the first set iterates.
    if( targetNode.getNumberChildren() == 2 && !((MDXGenerate)targetNode).getAll() && !((AbstractMDXSet)targetNode.getChild(1)).projectsDuplicates() )
    {
      // In the formule GENERATE(first set,  second set)
      // if second set does not depend on any hierarchy projected by the first set, then we keep only that set
      
      IXQEQueryNode firstChild = targetNode.getChild(0);
      IXQEQueryNode secondChild = targetNode.getChild(1);
      
    
      // first child must be a set
      if (firstChild.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET))
      {
          // check for context dependent on second argument
          boolean bContextIndependent = true;
          
          MDXHierInfo mdxSetHierInfo = ((AbstractMDXSet)firstChild).getHierarchyInfo();
                  
          List<IHierarchy> hierarchies = mdxSetHierInfo.getProjectedHierarchies();
          Iterator<IHierarchy> itHierarchy = hierarchies.iterator();
          
          // Any single projected hierarchy of the first set that the second operand depends on
          // blocks the rewrite; if the first set projects no hierarchies, the rewrite passes.
          while (itHierarchy.hasNext())
          {
            IHierarchy hierarchy = itHierarchy.next();
            
            if( ((AbstractMDXNode)secondChild).isContextDependent(hierarchy))
            {
              bContextIndependent = false;
              break;
            }
          }
          status = bContextIndependent;
      }
    }
    
    if (!status)
      traceNodeCondition(status, "The expression is not a valid one to optimize.", trace);
    
 
    return status;
  }

}
