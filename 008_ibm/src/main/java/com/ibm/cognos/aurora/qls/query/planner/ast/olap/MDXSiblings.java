/*
 * Siblings-of node that reads its operand from child 0 only, writing it with a postfix .SIBLINGS
 * in text and, in XML, as an apply element holding a siblingSet marker and then the operand.
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.olap;

import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

public class MDXSiblings extends AbstractMDXSetOperator
{

  public MDXSiblings()
  {
    super();
  }
  
  @Override
  public int getType()
  {
    return QueryNodeTypeEnum.MDX_SIBLINGS;
  }
  
  @Override
  public void writeFormattedText(StringBuilder buffer)
  {
    getChild(0).writeFormattedText(buffer);
    buffer.append(".");
    buffer.append("SIBLINGS");
  }
  
  @Override
  public void dumpFormattedXMLQuery(XQETrace trace)
  {
    trace.beginElement("apply", -1);
    trace.beginElement("siblingSet", -1);  
    trace.endElement();  
    getChild(0).dumpFormattedXMLQuery(trace);
    trace.endElement();
  }
}
