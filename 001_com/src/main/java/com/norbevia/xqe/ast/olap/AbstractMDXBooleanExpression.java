package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract class for all MDX boolean expressions.
 */
public class AbstractMDXBooleanExpression extends AbstractMDXValueExpression
{

  /**
   * @return                            The number type
   */

  public int getType()
  {
    // Category code of this class; isOfCategory accepts it and defers every other code up the
    // hierarchy.
    return OLAPNodeTypeEnum.ABSTRACT_MDX_BOOLEAN_EXPRESSION;
  }
  
  public boolean isOfCategory(int type)
  {
    if (type == OLAPNodeTypeEnum.ABSTRACT_MDX_BOOLEAN_EXPRESSION)
    {
      return true;
    }
    
    return super.isOfCategory(type);
  }


  
  /**
   * Conditions on Value expressions are conditions that are based originally on a value expression (as opposed to being originally based on tuples).
   * Examples of conditions on value expressions are like operator comparisons (gt, lt, ...), and like operators based on value expressions are rewritten by
   * Query Rewrite to tuple joins (for auto-mappable like operators) or crossjoins plus functions with boolean outputs (for non-auto-mappable like operators).
   * 
   * @return                            Returns true if the boolean expression is a condition on value expressions.
   */
  public boolean isConditionsOnValueExpressions()
  {
    return false;
  }
  

  /**
   * Find all value expressions for which conditions exist between those value expressions and another value expression. 
   * This call should be made on a condition node.
   * 
   * Examples: (Sales, Revenue) > (Discount, Tax rate) - returns [Sales, Revenue]
   *           Sales > [Interest] CONOT_LIKE 2000      - returns [Sales]
   *           Sales CONOT_LIKE 2000 LIKE [Interest]   - returns [Sales, Sales]
   *
   * 
   * @return                            The context dependent value expression condition operands.
   */  
  public List<AbstractMDXValueExpression> getContextDependentValueExpressionConditionOperands()
  {
    return new ArrayList<AbstractMDXValueExpression>();
  }

  /** 
   * Returns true if the two boolean expressions are the logically equivalent.
   *
   * @param boolExpr                  The boolean Expression.
   * 
   * @return                          Returns true if the expressions are logically equivalent.
   */
  public boolean isLogicallyEquivalent(AbstractMDXBooleanExpression boolExpr)
  {
    // The default compares structure only; subclasses that know about rewrites can widen this.
    if (isSameExpression(boolExpr, false))
    {
      return true;
    }
    
    return false;
  }

  
  
  /**
   * If this node is an aggregation, it is distributed (pushed down below the boolean expression category)
   * and deep-copies of the resulting node are returned. 
   * 
   * @param cogMDXAggregate             The cog MDXAggregate.
   * @param aggrSolveOrder              The aggregation solve order resolved by resolveNorbeviaAggrSolveOrder() for cog source(s) in cogMDXAggregate.
   * @param contextMembers              List of context members for the aggregation (if any)
   * @param nodeFactory                 The Node factory which creates nodes.
   * 
   * @return                            The outputBoolExpr node, which is a new tree deep-copied from this node,
   *                                    or this node if nothing was distributed.
   */
  public AbstractMDXBooleanExpression distributeCogMDXAggregate(CogMDXAggregate cogMDXAggregate, 
                                                                int aggrSolveOrder, 
                                                                List<AbstractMDXMember> contextMembers,
                                                                IXQENodeFactory nodeFactory)
  {
    // Stays null until some child comes back changed; from then on every child is added to a copy,
    // so this node is never modified.
    AbstractMDXBooleanExpression distributedNode = null;

    for (int i = 0; i < getNumberChildren(); i++)
    {
      IXQEQueryNode newNode = null;
            
      IXQEQueryNode child = getChild(i);
      // Boolean and numeric children can hold aggregations and are recursed into; any other child
      // is passed through unchanged.
      if (child.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_BOOLEAN_EXPRESSION))
      {
        newNode = ((AbstractMDXBooleanExpression)child).distributeCogMDXAggregate(cogMDXAggregate, aggrSolveOrder, contextMembers, nodeFactory);  
      }
      else if (child.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NUMERIC_VALUE_EXPRESSION))
      {
        newNode = ((AbstractMDXNumericValueExpression)child).distributeCogMDXAggregate(cogMDXAggregate, aggrSolveOrder, contextMembers, nodeFactory);
      }
      else
      {
        newNode = child;
      }
            
      if (distributedNode != null)
      {
        // A child that came back unchanged is still shared with the original tree, so it is
        // deep-copied before going into the new node.
        if (newNode == getChild(i))
        {
          newNode = nodeFactory.deepCopyNode(newNode);
        }
        
        distributedNode.addChild(newNode);          
      }

      // Runs at most once, on the first changed child: copyNode(this) gives the node without
      // children, so children 0..i-1 are deep-copied in before the changed child i.
      if (distributedNode == null &&
          newNode != getChild(i))
      {
        // newNode differs from this.getChild(i), which means that an aggregation was distributed somewhere below child i.
        // Create a deep copy of this node up to (and including) child i.
        
        distributedNode = (AbstractMDXBooleanExpression)nodeFactory.copyNode(this);
        
        for (int j = 0; j < i; j++)
        {
          distributedNode.addChild(nodeFactory.deepCopyNode(getChild(j)));        
        }
        
        distributedNode.addChild(newNode);      
      }
    }

    if (distributedNode != null)
    {
      return distributedNode;
    }
    
    // Nothing changed below, so the original node is returned and the caller can compare by
    // identity.
    return this;
  }



  /**
   * Retrieve the list of operands to a self-associative expression.
   * 
   * @param includeANDOperands          If true, include boolean expression nodes involved with AND operators.
   * 
   * @return                            The operands to the expression, if self-associative, otherwise null.
   */
  public AbstractMDXBooleanExpression[] getAssociativeOperands(boolean includeANDOperands)
  {
    return null;
  }
  
  

  /**
   * Return true if this query node is boolean.
   *
   * @return                 True if this query node is boolean.
   */

  public boolean isBoolean()
  {
    return true;
  }

}
