/*
 * Base for MA runtree nodes that holds the response element subclasses write into, an optional
 * data source and a string-keyed property map. persistElementProperties writes each of the three
 * only when it is non-null. restoreElementProperty reads them back by matching the saved element's
 * pname attribute against the same constant keys.
 */
package com.norbevia.xqe.runtree.ma;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XNodeTypeEnum;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;

public abstract class XMANode extends XNode {
  
  private static final long serialVersionUID = 1L;
  private Element responseElement;
  private IDataSource dataSource;
  
  public static final String ATTRIBUTE_DATASOURCE = "dataSource";
  public static final String ATTRIBUTE_DATASOURCETYPE = "dataSourceType";
  public static final String ELEMENT_RESPONSE_ELEMENT = "responseElement";
  public static final String ELEMENT_PROPERTIES = "properties";

  /**
   * Backs setPropertyValue and getPropertyValue; on restore it is replaced as a whole by the
   * persisted map.
   */
  private Map<String, Object> mProperties = new HashMap<>();

  @Override
  public int getType() {
    return XNodeTypeEnum.XMANODE;
  }
  
  public void setResponseElement(Element aresponseElement) {
    this.responseElement = aresponseElement;
  }

  public Element getResponseElement() {
    return this.responseElement;
  }

  @Override
  public void setPropertyValue(String key, Object value) {
    mProperties.put(key,value);
  }

  @Override
  public Object getPropertyValue(String key) {
    return mProperties.get(key);
  }


  public IDataSource getDataSource() {
    return dataSource;
  }

  public void setDataSource(IDataSource theDataSource) {
    dataSource = theDataSource;
  }
  
  @Override
  protected void persistElementProperties(XQEPersistContext ctx) {
    super.persistElementProperties(ctx);
    if (responseElement!=null)
      ctx.elementProperty(ELEMENT_RESPONSE_ELEMENT,responseElement);
    if (dataSource!=null)
      ctx.elementProperty(ATTRIBUTE_DATASOURCE,dataSource);
    if (mProperties != null)
      ctx.elementProperty(ELEMENT_PROPERTIES, mProperties);
  }

  /**
   * Any pname other than the three keys is passed to the superclass, so XNode's own properties
   * still restore.
   */
  @Override
  protected void restoreElementProperty(XQERestoreContext ctx, Element node, Element inputNode) {
    String pname = node.attributeValue("pname");
    if (pname.equals(ELEMENT_RESPONSE_ELEMENT)) {
      Object val = ctx.elementValue(node);
      responseElement = (Element)val;
    }
    else if (pname.equals(ATTRIBUTE_DATASOURCE)) {
      Object val = ctx.elementValue(node);
      dataSource = (IDataSource)val;
    }
    else if(pname.equals(ELEMENT_PROPERTIES)) {
      Object val = ctx.elementValue(node);
      mProperties = (Map<String,Object>)val;
    }
    else {
      super.restoreElementProperty(ctx, node, inputNode);
    }
  }
}
