/*
 * Tuple node in the OLAP planner tree. It changes only the XML trace form, to an apply element
 * holding a tuple marker and then each child. Its text output comes from the inherited name(child,
 * ...) form.
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.olap;

import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Iterator;

public class MDXTuple extends OLAPQueryNode
{

  public MDXTuple()
  {
    super();
  }
  
  @Override
  public int getType()
  {
    return QueryNodeTypeEnum.MDX_TUPLE;
  }
  
  @Override
  public void dumpFormattedXMLQuery(XQETrace trace)
  {
    trace.beginElement("apply", -1);
    trace.beginElement("tuple", -1);
    trace.endElement();
    Iterator<IXQEQueryNode> childIterator = getChildrenIterator();
    while (childIterator.hasNext())
    {
      childIterator.next().dumpFormattedXMLQuery(trace);
    }
    trace.endElement();
  }
  
  public String getMDXTextName()
  {
    // An empty name, unlike the keyword names that the function nodes return.
    return "";
  }

}
