/*
 * Represents an MDX set literal in the planner's query tree: braces around its children in text,
 * and an apply element in the XML trace. isValidPlannedQuery rejects a set with no children even
 * though getMinimumNumberChildren reports zero, so an empty set can be built but is reported
 * invalid when the planned query is checked.
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.olap;

import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Iterator;

public class MDXSet extends AbstractMDXSetOperator
{
  @Override
  public int getType()
  {
    return QueryNodeTypeEnum.MDX_SET;
  }

  @Override
  public boolean isOfCategory(int category)
  {
    if (QueryNodeTypeEnum.MDX_SET == category)
      return true;
    else
      return super.isOfCategory(category);
  }

  @Override
  public int isValidPlannedQuery()
  {
    // An empty set is reported invalid with -1 before any inherited check runs.
    if(getNumberChildren() == 0)
      return -1;
    return super.isValidPlannedQuery();
  }
  
  /**
   * The same one-entry array is returned for any index, so every child is matched against the
   * ABSTRACT_MDX_SET category; a new array is built on each call.
   */
  public int[] getRequiredCategoriesForChildAtIndex(int index)
  {
    // every child must be a tuple
    int[] categories = { QueryNodeTypeEnum.ABSTRACT_MDX_SET };
    return categories;
  }

  public int getMinimumNumberChildren()
  {
    return 0;
  }

  @Override
  public void writeFormattedText(StringBuilder buffer)
  {
    buffer.append("{");
    boolean isFirst = true;
    Iterator<IXQEQueryNode> childIterator = getChildrenIterator();
    // The isFirst flag puts a separator only between children: children a and b give "{a, b}", and
    // no children give "{}".
    while (childIterator.hasNext())
    {
      if (isFirst)
        isFirst = false;
      else
        buffer.append(", ");
      childIterator.next().writeFormattedText(buffer);
    }
    buffer.append("}");
  }

  @Override
  public void dumpFormattedXMLQuery(XQETrace trace)
  {
    trace.beginElement("apply", -1);
    // The set element is closed at once, so it is an empty marker inside apply, and the children
    // follow it as further siblings.
    trace.beginElement("set", -1);  
    trace.endElement();
    Iterator<IXQEQueryNode> childIterator = getChildrenIterator();
    while (childIterator.hasNext())
    {
      childIterator.next().dumpFormattedXMLQuery(trace);
    }
    trace.endElement();  
  }
}
