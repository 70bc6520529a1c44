/*
 * Base node for the OLAP planner tree that supplies generic, recursive output. In XML it writes an
 * element named by the node type, holding its properties and then each child's own dump. In text
 * it writes the type name followed by parenthesised, comma-separated children. Subclasses override
 * either form to produce MDX-style syntax.
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.olap;

import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.XQEQueryNode;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Iterator;

public abstract class OLAPQueryNode extends XQEQueryNode implements IOLAPQueryNode
{

  public OLAPQueryNode()
  {
    super();
  }
  
  @Override
  public void dumpFormattedXMLQuery(XQETrace trace)
  {
    trace.beginElement(getNodeTypeName(), -1);
    dumpProperties(trace);
    // Children are dumped in index order, so the trace keeps the tree's argument order.
    int numberChildren = getNumberChildren();
    for (int i = 0; i < numberChildren; i++)
    {
      getChild(i).dumpFormattedXMLQuery(trace);
    }
    trace.endElement();
  }
  
  @Override
  public void writeFormattedText(StringBuilder buffer)
  {
    buffer.append(getNodeTypeName());
    buffer.append("(");
    boolean isFirst = true;
    Iterator<IXQEQueryNode> childIterator = getChildrenIterator();
    while (childIterator.hasNext())
    {
      if (isFirst)
        isFirst = false;
      else
        buffer.append(", ");
      childIterator.next().writeFormattedText(buffer);
    }
    buffer.append(")");
  }
}
