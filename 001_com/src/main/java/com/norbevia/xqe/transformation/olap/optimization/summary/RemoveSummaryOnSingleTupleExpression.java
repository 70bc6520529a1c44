package com.norbevia.xqe.transformation.olap.optimization.summary;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXNumericValueExpression;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXDimensionLine;
import com.norbevia.xqe.ast.olap.MDXParameterMember;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSummaryFunction;
import com.norbevia.xqe.ast.olap.MDXSummaryFunctionTypeEnum;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.provider.msas.msas2005.ConvertDimensionLineTupleToSet;
import com.norbevia.xqe.transformation.olap.provider.msas.msas2005.YukonTransformation;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

/**
 * This rewrite will detect expressions on the form
 * <code>summary(set(tuple(mem1,...,memn)))</code>
 * and replace the expression by the value of <code>tuple(mem1,...,memn)</code>.
 */
public final class RemoveSummaryOnSingleTupleExpression extends Transformation
{

  /** Public constructor */
  public RemoveSummaryOnSingleTupleExpression ()
  {
    mName       = "Replace summary function on single member by this member.";
    mPassNumbers = new int[] { 41 };
    // summary function nodes
    mTypes      = new int[] { OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION };
  }

  /**
   * Replaces the summary function by its single member or tuple.
   * 
   * @param target the summary function node to rewrite
   * @param env the current planning environment
   */
  public void apply (IXQEQueryNode target, PlanningEnvironment env)
  {
    
    // With one child the summary is summary(set) and its value is the tuple itself; with two
    // children the second is the value expression whose single tuple gets extended.
    if (target.getNumberChildren()==1)
    {
      IXQEQueryNode summarySetNode = target.getChild(0);
      // Detach the tuple from the summarySetNode
      IXQEQueryNode tuple = summarySetNode.detachChild(0);

      // The condition check guarantees child 0 is a set with exactly one child, so detaching index
      // 0 leaves that set empty.
      IXQENodeFactory nf = env.getNodeFactory();
      
      // If the node is not already a tuple (1069), wrap it in one.
      if (tuple.getType() != OLAPNodeTypeEnum.MDX_TUPLE)
      {
        // Create a tuple node to contain the member
        IXQEQueryNode tupleNode = nf.createNode(OLAPNodeTypeEnum.MDX_TUPLE);
        tupleNode.addChild(tuple);
        tuple = tupleNode;
      }

      // A single member is wrapped so that both paths hand a tuple to the coercion, which yields
      // the value of that tuple.
      AbstractMDXNumericValueExpression aggregate = MDXBuilder.coerceToNumericValueExpression(tuple, nf);
      
      // Replace the summary function by the value expression of the tuple
      IXQEQueryNode parent = target.getParent();
      // The new expression takes the summary's slot in the parent, so the summary and its now
      // empty set drop out of the tree.
      parent.exchangeChildNode(target,aggregate);
    }
    else
    {
      IXQEQueryNode set = target.getChild(0); 
      // The condition check has already required that child 1 is a numeric expression with exactly
      // one child, and that child is a tuple.
      IXQEQueryNode tupleNode = target.getChild(1).getChild(0);
      // If the set holds a tuple, use the members of that tuple.
      if (set.getChild(0).getType() == OLAPNodeTypeEnum.MDX_TUPLE) 
      {
        // Without this step the loop would walk the tuple node as one member instead of its
        // members.
        set = set.getChild(0);
      }

      // Move the set members into the value tuple until one shares a hierarchy with the tuple
      boolean addChild=true;
      int i=0;
      // The loop stops at the first set member whose hierarchy is already in the value tuple, so
      // later members are never moved even if their hierarchies are free.
      while (i<set.getNumberChildren() && addChild)
      {
        AbstractMDXMember member = (AbstractMDXMember)set.getChild(i);
        for (int j=0;j<tupleNode.getNumberChildren();j++)
        {
          AbstractMDXMember tupleMem = (AbstractMDXMember)tupleNode.getChild(j);
          // Hierarchies are compared by reference, not by equality.
          if (member.getHierarchy() == tupleMem.getHierarchy()) {
            addChild=false;
          }
        }
        if (addChild) {
          // Moving the member removes it from the set, so the next one is now at index i
          member.move(tupleNode,0);
          // No increment here: moving the member shifts the next one down to index i.
          continue;
        }
        i++;
      }
      // Removes the set argument, so only the value expression remains under the summary, which
      // extract then splices into the parent.
      target.detachFirstChild();
      target.extract();
    }
    
  }
  
  /**
   * This method is responsible for ensuring that our query passes the condition set.
   * 
   * @param target  the target we want to ensure conformity
   * @param env     the planning environment
   * @return true if it does otherwise false
   */
  public boolean passesNodeCondition (IXQEQueryNode target, PlanningEnvironment env)
  {
    XQETrace trace = env.getTrace();
    
    
    // Checks the operand categories first, because the casts and child lookups below depend on
    // them.
    if (!target.validateChildCategories()) {
      traceNodeCondition(false,
        "The operands of the target MDXSummaryFunction node are invalid.",
        trace);
      return false;
    }

    MDXSummaryFunction sumFn = (MDXSummaryFunction)target;
    MDXSummaryFunctionTypeEnum type = sumFn.getSummaryType();

    // In order to use this transformation, the current
    // function must be at least one of the following type: aggregate,
    // average, maximum, minimum or sum.
    if ( (type != MDXSummaryFunctionTypeEnum.AGGREGATE) &&
         (type != MDXSummaryFunctionTypeEnum.AVERAGE) &&
         (type != MDXSummaryFunctionTypeEnum.MAXIMUM) &&
         (type != MDXSummaryFunctionTypeEnum.MINIMUM) &&
         (type != MDXSummaryFunctionTypeEnum.SUM) ) {
      
      traceNodeCondition(false,
        "The summary function is not for a valid aggregation type.",
        trace);
      return false;
    }        
    
    // fetch the set
    IXQEQueryNode setNode = target.getChild(0); 
    
    // The set must be a Set Node    
    if (setNode.getType() == OLAPNodeTypeEnum.MDX_SET) {
      
      // Only a set with exactly one element qualifies; an empty set or a set of several elements
      // is left alone.
      if (setNode.getNumberChildren() != 1) {
        traceNodeCondition(false, 
                           "The summary function has more than a single argument.", 
                           trace);
        return false;
      }
      
      IXQEQueryNode member = setNode.getChild(0);
      
      // if the member is neither a member (category 1022) nor a tuple then
      // the transformation is not applicable
      if ((!member.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER)) && (member.getType()!=OLAPNodeTypeEnum.MDX_TUPLE)) {
        traceNodeCondition(false, 
                           "The summary function is not aggregating a single member or a tuple.", 
                           trace);              
        return false;
      }
      
      if (member.getType()==OLAPNodeTypeEnum.MDX_TUPLE) {
        for (int i=0;i<member.getNumberChildren();i++) {
          // Every element of the tuple must itself be a plain member; one nested expression
          // rejects the rewrite.
          if (!member.getChild(i).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER)) {
            traceNodeCondition(false, 
                               "The summary function is aggregating complex set expression.", 
                               trace);              
                return false;
          }
        }
      }
      
      if (member.getType()==OLAPNodeTypeEnum.MDX_PARAMETER_MEMBER) {
      MDXParameterMember p = (MDXParameterMember)member;
      // If the member is a master detail parameter and the references 
      // in the calculated members are as part of the dimension line,
      // we don't rewrite the summary function. 
        if (p.isMasterDetailParameter() && p.couldBeEmpty()) {
          // Only an empty-capable master-detail parameter inside a calculated member definition is
          // checked further. Without such an ancestor the rewrite goes ahead.
          IXQEQueryNode mdxQueryNode = target.getAncestorOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION);
          if (mdxQueryNode != null) {

            // The ancestor of type 1005 is cast to a calculated member definition, so that node
            // type must be one.
            MDXCalculatedMemberDefinition mdxCalculateMember = (MDXCalculatedMemberDefinition) mdxQueryNode;

            for (MDXCalculatedMemberReference ref : mdxCalculateMember.getCalcMemberRefs()) {
              // If any reference to this calculated member sits under a dimension line (1008), the
              // summary is kept.
              if (ref.getAncestorOfType(OLAPNodeTypeEnum.MDX_DIMENSIONLINE) != null) {
                traceNodeCondition(false, 
                    "The summary function is aggregating a single parameter."
                    +" The summary function belongs to a calculated member that referenced by dimension line.", 
                    trace);
                return false;
              }
            }
          }
        }
      }
    } 
    else 
    {
      traceNodeCondition(false, 
                         "The summary function first argument is not a MDX Set.", 
                         trace);      
      return false;
    }

    // A value expression is optional, but when present it must be exactly one tuple, because apply
    // relies on that shape.
    if (target.getNumberChildren()==2)
    {
      IXQEQueryNode valueNode = target.getChild(1);

      if (valueNode.getType()!=OLAPNodeTypeEnum.MDX_VALUE)
      {
        traceNodeCondition(false, 
                           "The summary function second argument is not a numerical expression.", 
                           trace);      
        return false;
      }
      
      if (valueNode.getNumberChildren()!=1)
      {
        traceNodeCondition(false, 
                           "The numerical expression in the summary function is either a constant or a complex expression.", 
                           trace);      
        return false;
      }

      if (valueNode.getChild(0).getType()!=OLAPNodeTypeEnum.MDX_TUPLE)
      {
        traceNodeCondition(false, 
                           "The numerical expression in the summary function is not a single tuple.", 
                           trace);      
        return false;
      }
    }
    // If the formula for the parent calc member are prefix with _MDF 
    // and the data source is yukon, 
    // don't rewrite the summary function before the ConvertDimensionLineTupleToSet
    // transformation is applied to the dimension line.
    if ((target.getParent().getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION)
        && ((MDXCalculatedMemberDefinition) target.getParent()).getPrefix().equals("_MDF")) 
    {
      MDXQuery mdxQuery = (MDXQuery) target.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
    
      if (ckeckDataSourceType(YukonTransformation.YK_DATASOURCE_TYPES, mdxQuery))
      {
        MDXDimensionLine dimLine = mdxQuery.getDimensionLine();
        // If the dimension line still qualifies for ConvertDimensionLineTupleToSet, the rewrite is
        // held back so that transformation sees the unchanged calculated member first.
        boolean result = ConvertDimensionLineTupleToSet.nodeCondition(dimLine,null);
        if (result) 
        {
          traceNodeCondition(false,
                             "Apply first ConvertDimensionLineTupleToSet.",
                             trace);
          return false;
        }
      }      
    }
    traceNodeCondition(true,
                       "The summary function is aggregating a single member or a tuple.",
                       trace);
    return true;      
    
  }
  
  /** 
   * Check against a list of dataSources type if 
   * the query datasource is the same as any of them.
   * 
   * @param dataSourceTypeArray the data source types to look for
   * @param mdxQuery the query whose data source type is checked
   * @return Boolean, true if the data source is found, false otherwise.
   */
  private static boolean ckeckDataSourceType(String[] dataSourceTypeArray, MDXQuery mdxQuery)
  {
    String queryDataSource = mdxQuery.getDataSourceType();
    for (int i=0; i< dataSourceTypeArray.length; i++)
    {
      // A null query data source type throws here; an empty type array always returns false.
      if (queryDataSource.equals(dataSourceTypeArray[i]))
        return true;
    }
    return false;
  }

}
