package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.metadata.IHierarchy;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Encapsulates a generic sumarry function 
 */
public abstract class AbstractMDXNumericValueFunction extends AbstractMDXNumericValueExpression
{
  public static final String PROPERTY_CACHING_ID = "cachingId";
  
  public static final String STRING_ERROR_NO_MDXQUERY = "Unable to find the ancestor MDXQuery node.";
  
  /**
   * @return                            Returns the number type
   */  
  public int getType()
  {
    return OLAPNodeTypeEnum.ABSTRACT_MDX_NUMERIC_VALUE_FUNCTION;
  }


  public boolean isOfCategory(int type)
  {
    if (type == OLAPNodeTypeEnum.ABSTRACT_MDX_NUMERIC_VALUE_FUNCTION)
    {
      return true;
    }
    
    return super.isOfCategory(type);
  }
  

  /**
   *  Property key for the detail calculation flag.
   */
  public static final String PROP_BOOLEAN_WITHIN_DETAIL_FUNC = "withinDetailFunc";
   
 
  /**
   *  Sets the flag for detail calculation.
   * 
   *  @param bool                       True for detail calculation.
   */
  public void setIsWithinDetailCalc(boolean bool)
  {
    setPropertyValue(PROP_BOOLEAN_WITHIN_DETAIL_FUNC, bool);
  }

  
  /**
   *  Queries the flag for detail calculation.
   * 
   *  @return                           True if detail calculation, otherwise false.
   */
  public boolean isWithinDetailCalc()
  {
    // Unset or false both read as false.
    return Boolean.TRUE.equals( getPropertyValue(PROP_BOOLEAN_WITHIN_DETAIL_FUNC) );
  }
  
  
  /**
   * Verify if the summary function is associative.
   * 
   * @return                            Returns true if the function is associative, otherwise false.
   */
  public boolean isAssociativeSummaryFunction()
  {       
    return false;
  }


  /**
   * Returns true if any of the input nodes project members, or measures, that 
   * this node has as a context. The context is defined by sibling ancestors.
   * 
   * @param hierarchy                   The hierarchy filter used to collect context dependencies.
   * @param contextBoundary             The function collects members not under contextBoundary. This can be null (Note Disjunct List does not).
   * 
   * @return                            Boolean value whether node is context dependent.
   */
  protected boolean isContextDependent(IHierarchy hierarchy, AbstractMDXNode contextBoundary)
  {
    throwOnInvalidChildCategories();
    
    MDXQuery mdxQuery = (MDXQuery)getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
      
    // This check applies only to a Yukon provider query that has no child of category 101064;
    // otherwise it falls through to the general check.
    if (mdxQuery != null && mdxQuery.isYukonProvider() && mdxQuery.getChildrenOfCategory(V5NodeTypeEnum.V5_ABSTRACT_NODE).length <=0 )
    {
      
      // If the boundary's context does not project the hierarchy, the general rule decides.
      if (contextBoundary != null)
      {
        MDXHierInfo context = contextBoundary.getContextHierarchyInfo();
        if (!context.projectsHierarchy(hierarchy))
        {
          return super.isContextDependent(hierarchy, contextBoundary);
        }// Otherwise we are one level above the sibling set that has the filter for which we are checking for context dependency.
      }  
        
      MDXHierInfo projected = ((AbstractMDXNode)getChild(0)).getHierarchyInfo();
      // The first child projects another hierarchy of the same dimension but not this one, so it
      // depends on context.
      if (projected.projectsSameDimensionDiffHierarchy(hierarchy))
      {
        if (!projected.projectsHierarchy(hierarchy))
        {
          return true;
        }
      }  
    }
    
    return super.isContextDependent(hierarchy, contextBoundary);
  }
  

  /**
   * Returns true if child set projects members, or measures, that 
   * this node has as a context. The context is defined by sibling ancestors.
   * 
   * @param contextBoundary             The function collects members not under contextBoundary. This can be null (Note Disjunct List does not).
   * 
   * @return                            Boolean value whether node is context dependent.
   */
  protected boolean isContextDependent(AbstractMDXNode contextBoundary)
  {
    throwOnInvalidChildCategories();
    
    MDXQuery mdxQuery = (MDXQuery)getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
    
    if (mdxQuery != null && mdxQuery.isYukonProvider() && mdxQuery.getChildrenOfCategory(V5NodeTypeEnum.V5_ABSTRACT_NODE).length <=0 )
    {
      MDXHierInfo context = getContextHierarchyInfo();

      MDXHierInfo projected = ((AbstractMDXNode)getChild(0)).getHierarchyInfo();
      
      Collection<IHierarchy> contextHierarchies = context.getProjectedHierarchies();
      
      Iterator<IHierarchy> it = contextHierarchies.iterator();
      
      // Any context hierarchy whose dimension the first child projects through a different
      // hierarchy makes the function context dependent.
      while (it.hasNext())
      {
        IHierarchy contextHierarchy = it.next();

        if (projected.projectsSameDimensionDiffHierarchy(contextHierarchy))       
        {
          if (!projected.projectsHierarchy(contextHierarchy))
          {
            return true;
          }
        }  
      }  
    }
    
    return super.isContextDependent(contextBoundary);
  }


  /**
   * Distributes the aggregation through the superclass implementation. If the result is an
   * Aggregate summary function and this node is not itself an Aggregate summary function,
   * the summary type of the result is changed to Sum.
   * 
   * @param cogMDXAggregate             The cogMDXAggregate node being rewritten.
   * @param aggrSolveOrder              The aggregation solve order resolved by resolveNorbeviaAggrSolveOrder() for the cog source(s) in cogMDXAggregate.
   * @param contextMembers              List of context members for the aggregation (if any).
   * @param nodeFactory                 The node factory used to build new nodes.
   * 
   * @return                            The value expression with aggregations distributed.
   */
  public AbstractMDXValueExpression distributeCogMDXAggregate(CogMDXAggregate cogMDXAggregate, 
                                                              int aggrSolveOrder, 
                                                              List<AbstractMDXMember> contextMembers,
                                                              IXQENodeFactory nodeFactory)
  {
    AbstractMDXValueExpression newNumValExpr = super.distributeCogMDXAggregate(cogMDXAggregate, aggrSolveOrder, contextMembers, nodeFactory);

    // An Aggregate produced by distribution under a node that is not itself an Aggregate summary
    // becomes a Sum, because it now combines partial results.
    if (getType() != OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION || 
        (((MDXSummaryFunction) this).getSummaryType() != MDXSummaryFunctionTypeEnum.AGGREGATE))
    {
      if (newNumValExpr.getType() == OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION)
      {
        if (((MDXSummaryFunction)newNumValExpr).getSummaryType() == MDXSummaryFunctionTypeEnum.AGGREGATE)
        {
          ((MDXSummaryFunction)newNumValExpr).setSummaryType(MDXSummaryFunctionTypeEnum.SUM);
        }
      }
    }  

    return newNumValExpr;
  }



  /**
   * Returns if the function is literal or not.
   * 
   * @return                            Returns true if the function is literal, otherwise false.
   */
  public boolean isLiteral()
  {
    return false;
  }



  /**
   * Returns caching ID value 
   * @return                            Caching ID
   */
  public int getCachingId()
  {
    // An unset caching id reads as 0.
    int cachingId = 0;
    
    if (getPropertyValue(PROPERTY_CACHING_ID) != null)
    {
      cachingId = (Integer)getPropertyValue(PROPERTY_CACHING_ID);
    }  
    
    return cachingId;
  }  
  
}
