/*
 * Contract for objects that write themselves as XML into a caller-supplied XMLWriter.
 */
package com.norbevia.xqe.runtree.olap.mdx.data;

import com.norbevia.xqe.util.xml.XMLWriter;

public interface IXmlSerializable
{
  /**
   * Implementations write their content into the given writer and return nothing.
   */
  public abstract void toXML(XMLWriter xmlWriter);
}
