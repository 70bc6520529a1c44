package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.olap.util.MDXOOMContext;
import com.norbevia.xqe.ast.olap.util.MDXOOMInfo;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * MDX Except function, which returns the difference (Except) of one set of
 * members from another. Prototype: SetExpression(SetExpression,
 * SetExpression,(Keyword)"ALL") property 'all' is TRUE when keyword ALL was
 * specified.This property is FALSE by default.
 */
public final class MDXExcept extends AbstractMDXSetOperator
{

  // Property names.
  public static final String PROP_BOOLEAN_ALL = "all"; //$NON-NLS-1$
  /**
   * Property name for the ragged-compensation tag; the flag counts as false when the property is
   * absent.
   */
  public static final String IS_FOR_RAGGED_COMPENSATION = "isForRaggedCompensation";

  /**
   * Constructor for MDXExcept.
   */
  public MDXExcept()
  {
    // Set the all to false by default.
    setPropertyValue(PROP_BOOLEAN_ALL, Boolean.FALSE);
  }

  /**
   * Sets whether or not all members should be included.
   * 
   * @param all When <code>true</code> all members should be included.
   */
  public void setAll(boolean all)
  {
    setPropertyValue(PROP_BOOLEAN_ALL, Boolean.valueOf(all));
  }

  /**
   * Returns when all members should be included or not.
   * 
   * @return <code>true</code> when all members should be included, or
   *         <code>false</code> when all should not be included in the set.
   */
  public boolean getAll()
  {
    Boolean all = (Boolean) getPropertyValue(PROP_BOOLEAN_ALL);
    if (all == null)
    {
      throwInternalError("Include all flag is missing."); //$NON-NLS-1$
    }
    return all.booleanValue();
  }

  /**
   * @see IXQEQueryNode#getType()
   */
  public int getType()
  {
    return OLAPNodeTypeEnum.MDX_EXCEPT;
  }

  /**
   * @see IXQEQueryNode#isOfCategory(int)
   */
  public boolean isOfCategory(int nodeType)
  {
    if (nodeType == OLAPNodeTypeEnum.MDX_EXCEPT)
    {
      return true;
    }
    return super.isOfCategory(nodeType);
  }

  public void writeFormattedText(StringBuilder output)
  {
    output.append("EXCEPT");
    output.append("(");

    boolean first = true;
    Iterator<IXQEQueryNode> nodeIterator = getChildrenIterator();
    while (nodeIterator.hasNext())
    {
      // Children are separated by commas, and ALL is appended as a final argument only when set.
      if (first)
      {
        first = false;
      }
      else
      {
        output.append(", ");
      }

      nodeIterator.next().writeFormattedText(output);
    }

    if (getAll())
    {
      output.append(", ");
      output.append("ALL");
    }
    output.append(")");
  }

  public void dumpFormattedXMLQuery(XQETrace trace)
  {
    // Generate an apply node with differenceSet as a child
    // followed by the children of the except node

    trace.beginElement("apply", -1);
    // An id attribute is written only for a non-zero caching id.
    if (getCachingId() != 0){
    	  trace.attribute("id", getCachingId());
    }
    trace.beginElement("differenceSet", -1);
    trace.endElement();

    Iterator<IXQEQueryNode> nodeIterator = getChildrenIterator();
    while (nodeIterator.hasNext())
    {
      nodeIterator.next().dumpFormattedXMLQuery(trace);
    }

    if (getAll())
    {
      trace.beginElement("cn", -1);
      trace.attribute("type", "xsd:boolean");
      // ALL is written as a boolean constant that follows the two operand sets.
      trace.data("true"); //$NON-NLS-1$
      trace.endElement();
    }

    trace.endElement();
  }

  /* (non-Javadoc)
   * @see IXQEQueryNode#getRequiredCategoriesForChildAtIndex(int)
   */
  public int[] getRequiredCategoriesForChildAtIndex(int index)
  {
    int[] categories = new int[0];
    // Both operands must be sets (category 1021); later indexes allow no category.
    if (index == 0 || index == 1)
    {
      categories = new int[1];
      categories[0] = OLAPNodeTypeEnum.ABSTRACT_MDX_SET;
    }
    return categories;
  }
  
  protected MDXLevelInfo getLevelInfo(IHierarchy hierarchy){
    throwOnInvalidChildCategories();

    MDXLevelInfo op1ExprInfo = ((AbstractMDXSet)getChild(0)).getLevelInfo(hierarchy);
    MDXLevelInfo op2ExprInfo = ((AbstractMDXSet)getChild(1)).getLevelInfo(hierarchy);

    // Throw an exception if the operands do not project the same hierarchies
    if (!op1ExprInfo.getHierarchyInfo().compareProjectedHierarchies(op2ExprInfo.getHierarchyInfo()))
    {
      throw new XQERuntimeException(XQEMessageKeys.MDX_InvalidMDXExceptExpr);
    }

    return op1ExprInfo;
  }
  
  public MDXHierInfo getHierarchyInfo() {
    throwOnInvalidChildCategories();

    MDXHierInfo op1ExprInfo = ((AbstractMDXSet)getChild(0)).getHierarchyInfo();
    MDXHierInfo op2ExprInfo = ((AbstractMDXSet)getChild(1)).getHierarchyInfo();

    // Throw an exception if the operands do not project the same hierarchies
    if (!op1ExprInfo.compareProjectedHierarchies(op2ExprInfo))
    {
      throw new XQERuntimeException(XQEMessageKeys.MDX_InvalidMDXExceptExpr);
    }

    return op1ExprInfo;
  }
  
  public int getMinimumNumberChildren()
  {
    // A set difference needs both operands, so fewer than two children is invalid.
    return 2;
  }

  public boolean projectsCalculatedMember()
  {
    throwOnInvalidChildCategories();

    // Except only removes members from the first set, so projection facts come from child 0 alone.
    return ((AbstractMDXSet) getChild(0)).projectsCalculatedMember();
  }

  public boolean projectsNonCalculatedMember()
  {
    throwOnInvalidChildCategories();

    return ((AbstractMDXSet) getChild(0)).projectsNonCalculatedMember();
  }

  public boolean projectsOnlyAscendantsOrDescendantsOfCurrentMember(boolean ignoreCalculatedMembers)
  {
    throwOnInvalidChildCategories();
    // Passes true whatever the argument is, so calculated members are always ignored here.
    return ((AbstractMDXSet) getChild(0)).projectsOnlyAscendantsOrDescendantsOfCurrentMember(true);
  }

  /**
   * Counts as filtering only when the caller asks to include Intersect and Except.
   */
  public boolean isFilteringOperator(boolean includeMDXIntersectAndMDXExcept)
  {
    return includeMDXIntersectAndMDXExcept;
  }
  
  public boolean isNotReplaceableWithHierarchize(){
    return true;
  }

  public boolean isProjectedDescendant(AbstractMDXNode searchNode)
  {
    if (searchNode == this)
    {
      return true;
    }

    throwOnInvalidChildCategories();
    return ((AbstractMDXSet) getChild(0)).isProjectedDescendant(searchNode);
  }

  public void isProjectedDescendant(Collection<IXQEQueryNode> searchNodeSet, Collection<IXQEQueryNode> returnSet) {
    // Removes this node from the search set once found, so the child search looks only for what
    // remains.
    if (searchNodeSet.contains(this))
    {
      returnSet.add(this);
      searchNodeSet.remove(this);
    }

    if (searchNodeSet.size() > 0)
    {
      throwOnInvalidChildCategories();
      ((AbstractMDXNode) getChild(0)).isProjectedDescendant(searchNodeSet, returnSet);
    }
  }

  public boolean projectsDuplicates()
  {
    // MDXExcept projects duplicates if its first child projects duplicates
    // and if all is set to true.
    throwOnInvalidChildCategories();
    // Without ALL, Except projects no duplicates even when the first set does.
    if (((AbstractMDXSet) getChild(0)).projectsDuplicates() && getAll())
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  public boolean isHierarchized()
  {
    throwOnInvalidChildCategories();

    // A set of at most one tuple counts as hierarchized, since it has no order to break.
    return (((AbstractMDXSet) getChild(0)).isHierarchized() || ((AbstractMDXSet) getChild(0)).projectsAtMostOneTuple());
  }

  public boolean projectsAtMostOneTuple()
  {
    throwOnInvalidChildCategories();

    return ((AbstractMDXSet) getChild(0)).projectsAtMostOneTuple();
  }

  public boolean isEmpty()
  {
    throwOnInvalidChildCategories();

    // Empty exactly when the first set is empty; the second operand can only make it smaller.
    return ((AbstractMDXSet) getChild(0)).isEmpty();
  }

  public String[] getSyntaxProperties()
  {
    String[] syntaxProperties = new String[] { PROP_BOOLEAN_ALL };
    return syntaxProperties;
  }
  
  public boolean couldResolveToEmptySet(boolean ignoreQualifiedHierarchies, boolean ignoreTopBottoms, boolean ignorePropertySensitiveExpressions)
  {
      throwOnInvalidChildCategories();

      // Child 0 is asked with property-sensitive expressions always ignored.
      if( ((AbstractMDXSet)getChild(0)).couldResolveToEmptySet( ignoreQualifiedHierarchies, ignoreTopBottoms, true ) ) 
          return true;
      // Excluding an empty set leaves the first set unchanged
      if( ((AbstractMDXSet)getChild(1)).isEmpty() )
          return couldResolveToEmptySetForProvider( ignorePropertySensitiveExpressions );

      // A non-empty second set could remove every member of the first, so the result may be empty.
      return true;
  }
  
  public boolean areIntersectingProjDescendants(AbstractMDXNode ans1, AbstractMDXNode ans2) {
    return areIntersectingProjDescendantsOfFirstChild(ans1, ans2);
  }

  /**
   * Indicates if a crossjoin to tuple applies.  Always return false for Except.
   * 
   * @return false
   */
  public boolean isCrossJoinToTupleApplicable()
  {
    return false;
  }

  protected void appendProjectedCalculatedMembers(List<MDXCalculatedMemberReference> projCalcMembers)
  {
    AbstractMDXSet set1 = (AbstractMDXSet) getChild(0);
    set1.appendProjectedCalculatedMembers(projCalcMembers);
  }

  public boolean isForRaggedCompensation()
  {
    if(getPropertyValue(IS_FOR_RAGGED_COMPENSATION) == null)
    {
      return false;
    }
    return ((Boolean)getPropertyValue(IS_FOR_RAGGED_COMPENSATION)).booleanValue();
  }

  public void setIsForRaggedCompensation(boolean tag)
  {
    if(!tag)
    {
      removeProperty(IS_FOR_RAGGED_COMPENSATION);
    }else
    {
      setPropertyValue(IS_FOR_RAGGED_COMPENSATION,Boolean.TRUE);
    }
  }

  /**
   * Order of magnitude is taken from the first operand, since the difference is never larger.
   */
  public MDXOOMInfo computeOOM(MDXOOMContext context) {
    return(((AbstractMDXNode)getChild(0)).computeOOM(context));
  }
}
