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

/**
 * Encapsulates MDX Member object. Members are referenced within sets and can be explicit or calculated members.
 */
public abstract class AbstractMDXMember extends AbstractMDXNode
{
  /**
   * Constants 
   */
  public final static String REPLACEMENTS_FOR               = "replacementsFor";
  public final static String RECORD_REPLACEMENTS_FOR        = "recordReplacementsFor";
  private final static String PROP_IS_VALUE_EXPRESSION_FOR_SPECIFIC_AGGREGATION = "isValueExpressionForSpecificAggregation";
  

  /**
   * @return                            The number type.
   */  
  public int getType()
  {
    return OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER;
  }
  
  public boolean isOfCategory(int type)
  {
    if (type == OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER)
    {
      return true;
    }
    
    return super.isOfCategory(type);
  }
  
  /**
   * Check whether specified member is calculated or not.
   * 
   * @return                            Returns true if the member is calculated, otherwise false.
   */
  public boolean isCalculatedMember()
  {
    return false;
  }


  public boolean isAscendantOrDescendantOfCurrentMember()
  {
    return false;
  }
  

  /**
   * Indicates whether or not the member could resolve to an empty member node (i.e. null in member storage). 
   * 
   * Calculated members cannot resolve to empty, but in case where it can hold an expression that can resolve 
   * to a null at runtime, this function returns true. A general calculated member is defined by an expression 
   * that can always return a value (like missing ref) that is viewed by users as different from null or 
   * exception, so this function returns true for all calculated members.
   * 
   * Derived levels are also a case, but the function returns true because it does not keep track of derived 
   * levels.
   * 
   * @return                            True if the member could resolve to an empty member, otherwise false.
   */
  public boolean couldResolveToEmptyMember()
  {
    return true;
  }
  
  
  /**
   * @return                            Returns the associated hierarchy.
   */
  public IHierarchy getHierarchy()
  {
    MDXHierInfo hierInfo = getHierarchyInfo();
    
    // A member must project exactly one hierarchy; zero or several is a runtime error, so callers
    // below never see an ambiguous hierarchy.
    if (hierInfo.getNumProjectedHierarchies() != 1)
    {
      throw new XQERuntimeException(XQEMessageKeys.MD_InvalidNumberOfHierarchyForMemeber);
    }
    
    return hierInfo.getProjectedHierarchy(0);
  }


  /**
   * @param mdxNode                     A reference to an MDX node.
   * 
   * @return                            Returns true if the specified node is this member, otherwise returns false.
   */
  public boolean isProjectedDescendant(AbstractMDXNode mdxNode)
  {
    if (mdxNode == this)
    {
      return true;
    }
    
    return false;
  }
  
  
  /**
   * This is a dual function to isProjectedDescendant() with similar semantics, but also an extension.
   * The extension is that matching nodes are actually found via the outputs, and all matches are returned.
   * 
   * @param nodeSet                     Set of nodes that are to be matched against.
   * @param returnNodes                 The returned results, if any.
   */
  public void isProjectedDescendant(Collection<IXQEQueryNode> nodeSet, Collection<IXQEQueryNode> returnNodes)
  {
    // Matching is by identity; the match is removed from nodeSet so later subtrees do not report
    // it again.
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
  }
  
  
  /**
   * Returns true if the node projects only explicit members. Some constructs like MemberFunctions will throw exceptions.
   * 
   * @param hierarchy                   The filter to the method. 
   *                                    If specified, then only the explicit members on the specified hierarchy will be returned.
   */
  public boolean projectsOnlyExplicitMembers(IHierarchy hierarchy)
  {
    throwOnInvalidChildCategories();
    
    IHierarchy thisHierarchy = getHierarchy();
    
    // With a filter, a member on another hierarchy answers false rather than being skipped.
    if (hierarchy != null &&
        !thisHierarchy.equals(hierarchy))
    {
      return false;
    }
    
    return !isContextDependent(thisHierarchy);
  }
  
  
  /**
   * Returns true if the node project only calculated members. Some constructs like MemberFunctions will throw exceptions.
   * 
   * @param hierarchy                  The filter to the method. 
   *                                   If specified, then only the calculated members on the specified hierarchy will be returned.
   */
  public boolean projectsOnlyCalculatedMembers(IHierarchy hierarchy)
  {
    throwOnInvalidChildCategories();
    
    IHierarchy thisHierarchy = getHierarchy();
    
    if (hierarchy != null &&
        !thisHierarchy.equals(hierarchy))
    {
      return false;
    }
    
    return (getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE);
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
    
    IHierarchy thisHierarchy = getHierarchy();

    if (hierarchy != null &&
        !thisHierarchy.equals(hierarchy))
    {
      return 0;
    }
    
    // Only these two member types are collected; any other member returns 0 even on a matching
    // hierarchy.
    int explicitMemberTypes[] = {OLAPNodeTypeEnum.MDX_BASE_MEMBER, OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE};
    
    if (isOfTypes(explicitMemberTypes))
    {
      mdxNodeList.add(this);
      return 1;
    }

    return 0;
  }



  /** Return true if the set has No Ancestor-Descendant Among Projected Members.
   * This function should be false if the set has NODeleteProjectedDescendants.
   *
   * @return                          True in all cases, since a member does not have descendants in this sense.
   */
  public boolean noAncestorDescendantRelationshipAmongProjectedMembers()
  {
    return true;
  }

  
  /**
   * Indicates whether or not the member is a value expression for a specific aggregation.
   * 
   * @return                          Returns true if the member is a value expression for a specific aggregation, otherwise false.
   */
  public boolean isValueExpressionForSpecificAggregation()
  {
    // An unset property reads as false.
    Boolean propValue = (Boolean)getPropertyValue(PROP_IS_VALUE_EXPRESSION_FOR_SPECIFIC_AGGREGATION);  
    if (propValue == null)
    {
      propValue = Boolean.FALSE;
    }
        
    return propValue;
  }
  
  
  /**
   * Set as value expression for specific aggregation.
   */
  public void setIsValueExpressionForSpecificAggregation()
  {
    setPropertyValue(PROP_IS_VALUE_EXPRESSION_FOR_SPECIFIC_AGGREGATION, Boolean.TRUE);
  }
  

  
  /**
   * Sets the name of the transformation for which this value expression will record its replacement 
   * (MDX) calculated members.
   * 
   * @param transformationName          Name of an MDXTransformation the name of which is present
   *                                    in the query.
   */
  public void setRecordReplacementMembersForTransformation(String transformationName)
  {
    // A null or empty name clears recording, so addReplacementMemberForTransf becomes a no-op.
    if (transformationName != null &&  transformationName.length() > 0)
    {
      setPropertyValue(RECORD_REPLACEMENTS_FOR, transformationName);
    }
    else
    {
      removeProperty(RECORD_REPLACEMENTS_FOR);
    }
  }
  
  
  /**
   * Gets the list of replacement members for specified transformation, or null if there are none.
   * 
   * @param transformationName          Name of the transformation, must be present in a MDXTransformation
   *                                    in the query that this value expression is in.
   * 
   * @return                            The list of members replacing this value expression as a
   *                                    side effect of the transformation.
   */
  public List<AbstractMDXMember> getReplacementMemberListForTransf(String transformationName)
  {
    // The replacement list is stored under the transformation name itself as the property key, so
    // that name must not clash with the other property keys.
    return (List<AbstractMDXMember>)getPropertyValue(transformationName);
  }
  
  

  /**
   * Adds a calculated member that replaces this value expression, as a side effect of the
   * transformation algorithm that created it. Is a no-op if no transformation set as a 
   * recorder on this value expression.
   * 
   * @param replacement                 The replacement member.
   */
  public void addReplacementMemberForTransf(AbstractMDXMember replacement)
  {
    String transformationName = (String)getPropertyValue(RECORD_REPLACEMENTS_FOR);
    // No recording transformation set: nothing is stored.
    if (transformationName == null)
    {
      return;
    }
      
    List<AbstractMDXMember> calcs = getReplacementMemberListForTransf(transformationName);
    if (calcs == null)
    {
      calcs = new ArrayList<AbstractMDXMember>();
      setPropertyValue(transformationName, calcs);
    }
    
    MDXQuery mdxQuery = (MDXQuery)getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
    
    // Only type 1013 in a list report adds the replacement once per edge mapping column; three
    // columns give three identical entries.
    if (getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE && mdxQuery != null && mdxQuery.isListReport() == true)
    {
      // For list reports, each time a calced measure is involved in a geometry operator it will eventually turn
      // into an SQL rule, and it needs unique SQL columns for each use in the runtree.
      // This results in duplicate replacement calced members with the same semantics, which the list report
      // post-processor supports using the number of edge mapping columns.
      List<Integer> edgeMappingColumns = ((MDXCalculatedMemberReference)this).getEdgeMappingColumns();
          
      if (edgeMappingColumns == null)
      {
        throwInternalError("edgeMappingColumns == null");
      }
      else
      {
        // The iterator only counts columns; their values are not used.
        for (Iterator<Integer> it = edgeMappingColumns.iterator(); it.hasNext();)
        {
          calcs.add(replacement);
          
          it.next();
        }  
      }      
    }
    else
    {
      calcs.add(replacement);
    }
        
    // Stores the list again, which also covers the list created above.
    setPropertyValue(transformationName, calcs);    
  }
  
}
