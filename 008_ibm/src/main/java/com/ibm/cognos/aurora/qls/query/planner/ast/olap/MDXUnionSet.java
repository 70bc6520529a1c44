/*
 * Union-of-sets node that prints like a set literal, with braces around comma-separated children,
 * but is traced in XML as an apply element with a unionSet marker and then its children. Whether
 * duplicates are kept is held as a boolean under the "all" property, and getDistinct reports its
 * negation.
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.olap;

import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Iterator;

public class MDXUnionSet extends AbstractMDXSetOperator
{
  /**
   * Key into the node's property map, not a stored flag itself.
   */
  private final String ALL = "all";
  
  @Override
  public int getType()
  {
    return QueryNodeTypeEnum.MDX_UNIONSET;
  }
  
  @Override
  public boolean isOfCategory(int category)
  {
    if(QueryNodeTypeEnum.MDX_UNIONSET == category)
      return true;
    else
      return super.isOfCategory(category);
  }
  
  @Override
  public void writeFormattedText(StringBuilder buffer)
  {
    buffer.append("{");
    boolean isFirst = true;
    Iterator<IXQEQueryNode> childIterator = getChildrenIterator();
    while(childIterator.hasNext())
    {
      if(isFirst)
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
    trace.beginElement("unionSet", -1);
    trace.endElement();
    Iterator<IXQEQueryNode> childIterator = getChildrenIterator();
    while(childIterator.hasNext())
    {
      childIterator.next().dumpFormattedXMLQuery(trace);
    }
    trace.endElement();
  }
  
  public void setAll(boolean all)
  {
    // setAll(true) makes getDistinct() return false, and setAll(false) makes it return true.
    setPropertyValue(ALL, all);
  }
  
  public boolean getDistinct()
  {
    // Returns the inverse of the stored "all" value.
    return !getBooleanPropertyValue(ALL);
  }
}
