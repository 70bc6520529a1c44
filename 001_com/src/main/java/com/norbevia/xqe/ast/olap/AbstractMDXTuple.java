package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.runtree.olap.edgemapping.AbstractOLAPColumn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Abstract class encapsulating tuple.
 */
public abstract class AbstractMDXTuple extends AbstractMDXNode
{

  /**
   * @return                            The number type.
   */
  public int getType()
  {
    return OLAPNodeTypeEnum.ABSTRACT_MDX_TUPLE;
  }


  public boolean isOfCategory(int type)
  {
    if (type == OLAPNodeTypeEnum.ABSTRACT_MDX_TUPLE)
    {
      return true;
    }
    
    return super.isOfCategory(type);
  }
  
  /**
   * Indicates whether or not the tuple contains calculated members.
   * 
   * @return                            Returns true if contains calculated members, otherwise false.
   */
  public abstract boolean containsCalculatedMember();


  /**
   * Indicates whether or not the tuple contains non calculated members.
   * 
   * @return                                Returns true if contains non calculated members otherwise false.
   */
  public abstract boolean containsNonCalculatedMember();
  

  /**
   * Indicates whether or not the tuple has only the at least one ascendant or
   * descendant of the current member on a specified hierarchy.
   * 
   * @param atLeastOne                      If true, only at least one hierarchy has to be of ascendant/descendant of current member,
   *                                        otherwise, all hierarchies of interest need to be of ascendants or descendants.
   * 
   * @return                                Returns true if only one or at least one hierarchy has ascendants or descendants of current members, otherwise false.
   */
  public abstract boolean projectsOnlyAscendantsOrDescendantsOfCurrentMember(boolean atLeastOne);
   


  /**
   * Indicate whether or not the tuple could resolve to an empty tuple.
   * Calculated members cannot resolve to empty, but in case they hold some expressions that can resolve to empty
   * at runtime, this function will return true.
   * 
   * @return                            returns true if the tuple could resolve to an empty tuple, otherwise false.
   */  
  public abstract boolean couldResolveToEmptyTuple();
  
  
  /**
   * Returns true if the tuple is context dependent. The context of a tuple is dependent if one of the tuple members is context dependent. 
   * 
   * @param contextBoundary             The function collects members not under contextBoundary.
   * 
   * @return                            True if the tuple is context dependent, otherwise false.
   */
  protected boolean isContextDependent(AbstractMDXNode contextBoundary)
  {
    throwOnInvalidChildCategories();
    
    for (int i = 0, numberChildren = getNumberChildren(); i < numberChildren; ++i)
    {
      if (((AbstractMDXNode)getChild(i)).isContextDependent(contextBoundary))
      {
        return true;
      }
    }
    
    // Checked after the children so a dependent member returns true first; operand tuples of a
    // group function count as context dependent even when their members are not.
    if (getParent() != null && isValueExpressionOperand())
    {
      // Tuples defining a dim proj for a group function have context regardless of their contents, since
      // they are possibly moved around by rules in the overall tree they are part of.
      return true;
    }
    
    return false;
  }
  
  
  /**
   * Returns true if the tuple is context dependent. The context of a tuple is dependent if one of the tuple members is context dependent. 
   * 
   * @param hierarchy                   The filter to the method. If null the context dependencies for all hierachies are collected.
   * @param contextBoundary             The function collects members not under contextBoundary.
   * 
   * @return                            True if the tuple is context dependent, otherwise false.
   */
  protected boolean isContextDependent(IHierarchy hierarchy, AbstractMDXNode contextBoundary)
  {
    throwOnInvalidChildCategories();
    
    for (int i = 0, numberChildren = getNumberChildren(); i < numberChildren; ++i)
    {
      if (((AbstractMDXNode)getChild(i)).isContextDependent(hierarchy, contextBoundary))
      {
        return true;
      }
    }
    
    MDXHierInfo hierInfo = getHierarchyInfo();
    
    // A tuple with a shell hierarchy is tested against its non-shell hierarchies only.
    if (hierInfo.projectsShellHierarchy())
    {
      hierInfo = getResolvedHierarchyInfo();
    }
    
    // For an operand tuple that lacks the hierarchy, the parent's context for this child is merged
    // in; if the hierarchy is still missing, the tuple depends on context.
    if (!hierInfo.projectsHierarchy(hierarchy))
    {
      if (getParent() != null && isValueExpressionOperand())
      {
        // Tuples defining a dim proj for a group function have context regardless of their contents, since
        // they are possibly moved around by rules in the overall tree they are part of.
        hierInfo.unionHierInfo(((AbstractMDXNode)getParent()).getContextHierarchyInfoForChild(this, contextBoundary));
        if (!hierInfo.projectsHierarchy(hierarchy))
        {
          return true;
        }
      }
    }
    
    return false;
  }

  /**
   * Returns MDXHierInfo with resolved hierarchy Info. For ShellHierarchies in tuple, shell hierarchies will be skipped for returned MDXHierInfo.
   * 
   * @return                            MDXHierInfo
   */  
  public MDXHierInfo getResolvedHierarchyInfo()
  {
    MDXHierInfo hierInfo = new MDXHierInfo();
    
    Set<IHierarchy> hierarchies = getReferencedHierarchies();
    
    Iterator<IHierarchy> it = hierarchies.iterator();

    while (it.hasNext())
    {
      IHierarchy h = it.next();
      
      // Shell hierarchies are left out of the result.
      if (h.isShell())
      {
        continue;
      }

      hierInfo.appendProjectedHierarchy(h);
    }
      
    return hierInfo;
  }
  
  
  /**
   * Verify if the node is set operand and should have a valid dim proj.
   * 
   * @return                            Boolean value whether the node is set operand.
   */
  public boolean isValueExpressionOperand()
  {
    // A parent outside category 1001 is a planning failure. The next check reads the parent with
    // no null check, so a parentless tuple fails there.
    if (getParent() != null && !getParent().isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE))
    {
      throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
    }
    
    // The first child of a category 1100 parent is never an operand.
    if (getParent().isOfCategory(OLAPNodeTypeEnum.MDX_RANK) && getParent().getPositionOfChild(this) == 0)
    {
      return false;
    }
    
    return getParent().isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_VALUE_EXPRESSION);
  }
  


  public boolean isProjectedDescendant(AbstractMDXNode mdxNode)
  {
    if (mdxNode == this)
    {
      return true;
    }
    
    throwOnInvalidChildCategories();
    for (int i = 0, numberChildren = getNumberChildren(); i < numberChildren; i++)
    {
      if (((AbstractMDXNode)getChild(i)).isProjectedDescendant(mdxNode))
      {
        return true;
      }
    }
    
    return false;              
  }


  public void isProjectedDescendant(Collection<IXQEQueryNode> nodeSet, Collection<IXQEQueryNode> returnNodes)
  {
    if (nodeSet.contains(this))
    {
      // Identity match.
      returnNodes.add(this);
      
      // Since we don't care if more than one tree projects a node 
      // we can remove the one that we found. This avoids spending time looking for it more than 
      // once and it prevents it match being included in the result more than once.
      // So is question is whether a single node is repeated multiple times in the input list, 
      // this function still could return duplicates.
      nodeSet.remove(this);
    }
    
    // Children are searched only while targets remain, since matches are removed from nodeSet.
    if (nodeSet.size() > 0)
    {      
      throwOnInvalidChildCategories();
      for (int j = 0, numberChildren = getNumberChildren(); j < numberChildren; j++)
      {
        ((AbstractMDXNode)getChild(j)).isProjectedDescendant(nodeSet, returnNodes);
      }
    }
  }
  

  /**
   * Returns the first calculated member of the measures dimension projected by this tuple,
   * or null if there is none. 
   * 
   * @return                            The calculated measure we project or null if not.
   */
  public MDXCalculatedMemberReference projectsCalcMeasure()
  {
    throwOnInvalidChildCategories();

    MDXCalculatedMemberReference result = null;
        
    for (int i = 0, numberChildren = getNumberChildren(); i < numberChildren; i++)
    {
      IXQEQueryNode child = getChild(i);
      // Returns the first calculated measure in child order; later ones are ignored.
      if (child.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE &&
          ((AbstractMDXMember)child).getHierarchy().getDimension().isMeasuresDimension())
      {
        result = (MDXCalculatedMemberReference)child;
        break;
      }
    }
    
    return result;
  }


  /**
   * Returns the first member of the measures dimension projected by this tuple,
   * or null if there is none. 
   * 
   * @return                            The measure we project or null if not.
   */
  public AbstractMDXMember projectsMeasure()
  {
    throwOnInvalidChildCategories();

    AbstractMDXMember result = null;
    
    for (int i = 0, numberChildren = getNumberChildren(); i < numberChildren; i++)
    {
      IXQEQueryNode child = getChild(i);
      // Every child is cast to a member, so a non-member child fails here.
      if (((AbstractMDXMember)child).getHierarchy().getDimension().isMeasuresDimension())
      {
        result = (AbstractMDXMember)child;
        break;
      }
    }
    
    return result;
  }


  /** 
   * Returns true if the node project only explicit members. Some constructs like MemberFunctions will throw exceptions.
   * 
   * @param hierarchy                 The filter to the method. 
   *                                  If specified, then only the explicit members on the specified hierarchy will be returned.
   */
  
  public boolean projectsOnlyExplicitMembers(IHierarchy hierarchy)
  {
    throwOnInvalidChildCategories();
    
    boolean result = true;
    
    for (int i = 0, numberChildren = getNumberChildren(); i < numberChildren; i++)
    {
      // Members that only project a different hierarchy than the filter are skipped; an empty
      // tuple gives true.
      if (!((AbstractMDXMember)getChild(i)).projectsSingleDifferentHierarchy(hierarchy))
      {
        result =  ((AbstractMDXMember)getChild(i)).projectsOnlyExplicitMembers(hierarchy);
        if (!result)
        {
          break;
        }
      }
    }
    
    return result;
  }
  


  /** 
   * Returns true if the node project only calculated members. Some constructs like MemberFunctions will throw exceptions.
   * 
   * @param hierarchy                   The filter to the method. 
   *                                    If specified, then only the calculated members on the specified hierarchy will be returned.
   */
  
  public boolean projectsOnlyCalculatedMembers(IHierarchy hierarchy)
  {
    throwOnInvalidChildCategories();
    
    boolean result = true;
    
    for (int i = 0, numberChildren = getNumberChildren(); i < numberChildren; i++)
    {
      // Same skipping rule as the explicit case; one non-calculated member on the filtered
      // hierarchy makes the result false.
      if (!((AbstractMDXMember)getChild(i)).projectsSingleDifferentHierarchy(hierarchy))
      {
        result =  ((AbstractMDXMember)getChild(i)).projectsOnlyCalculatedMembers(hierarchy);
        if (!result)
        {
          break;
        }
      }
    }
    
    return result;
  }
  

  
  /**
   * Returns all the projected members inside a set. 
   *
   * @param hierarchy                   The filter to the method. 
   *                                    If specified, then only the members on the specified hierarchy will be returned.
   * @param mdxNodeList                 The list of MDXNodes to which to append the projected members that are found.
   * @param boundary                    Boundary node that prevents the collection of nodes mapping to
   *                                    olapColumns that are no longer in the dimProj.
   * @param column                      An OLAPColumn of a cube in the dimProj of boundary.
   * 
   * @return                            1 if a useful node appropriate to SQL candidacy is found, otherwise 0.
   */
  public int collectCogMDXGroupProjNodesForRules(IHierarchy hierarchy, 
                                                 List<AbstractMDXNode> mdxNodeList, 
                                                 AbstractMDXNode boundary,
                                                 AbstractOLAPColumn column)
  {
    throwOnInvalidChildCategories();
    
    // Only tuples of category 1069 collect anything.
    if (!isOfCategory(OLAPNodeTypeEnum.MDX_TUPLE))
    {
      return 0;
    }
      
    IXQEQueryNode children[] = getChildren();
    
    // Members are gathered locally first so that the return value reflects only this tuple's
    // contributions, not what mdxNodeList already held.
    List<AbstractMDXNode> localMemberList = new ArrayList<AbstractMDXNode>();
    
    for (IXQEQueryNode child : children)
    {
      ((AbstractMDXMember)child).collectCogMDXGroupProjNodesForRules(hierarchy, localMemberList, boundary, column);
    }
    
    mdxNodeList.addAll(localMemberList);
    
    if (localMemberList.isEmpty())
    {
      return 0;
    }
    
    return 1;
  }
}
