/*
 * Extracts aggregate break clause nodes in pass 3 when the enclosing MDX query has only measures
 * in context. passesNodeCondition rejects nodes outside an MDX query and list reports. It then
 * scans every value set in that query and rejects on the first projected hierarchy that is neither
 * a shell nor in the measures dimension. apply only extracts the node.
 */
package com.norbevia.xqe.transformation.v5tocogmdx;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;

public final class RemoveForClauseWhenOnlyMeasuresInContext extends Transformation
{
  
  public RemoveForClauseWhenOnlyMeasuresInContext()
  {
    mName = "Remove for clause TNodes when only measures are in context.";
    mPassNumbers = new int[] {3};
    mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE };
  }
  
  @Override
  public void apply(IXQEQueryNode node, PlanningEnvironment environment)
  {
    node.extract();
  }
  
  @Override
  public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
  {
    XQETrace trace = environment.getTrace();
    MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
    if (mdxQuery == null)
    {
      traceQueryCondition(false, "The node is not under an MDXQuery node.", trace);
      return false;
    }
    
    // To really optimize this in early pass, we would need to specify the context, but since list report
    // predicate can be affected by the context, we cannot do this but to rely on later pass to optimize.
    if(mdxQuery.isListReport())
    {
      traceQueryCondition(false, "List report will remove for clause during later optimization.", trace);
      return false;
    }

    // The scan covers the whole MDX query, not just this clause's subtree, so one non-measure
    // hierarchy anywhere keeps every for clause in the query.
    IXQEQueryNode[] v5ValueSets = mdxQuery.getDescendantsOfType(V5NodeTypeEnum.VALUESET, false);
    for(IXQEQueryNode valueSet : v5ValueSets)
    {
      MDXHierInfo hierInfo = ((V5ValueSet)valueSet).getHierarchyInfo();
      if(hierInfo != null)
      {
        List <IHierarchy> projHiers = hierInfo.getProjectedHierarchies();
        for(IHierarchy hierarchy : projHiers)
        {
          // Shell hierarchies are skipped whatever their dimension, so a value set projecting a
          // measures hierarchy and a shell hierarchy still passes.
          if(!hierarchy.isShell() && !hierarchy.getDimension().isMeasuresDimension())
          {
            traceQueryCondition(false, "There is non measure in the context of the for clause.", trace);
            return false;
          }
        }
      }
    }
    // Also reached when the query has no value sets, or none of them carries hierarchy info.
    traceQueryCondition(true, "There are only measures in the context of the for clause. Drop the for clause.", trace);
    return true;
  }
}
