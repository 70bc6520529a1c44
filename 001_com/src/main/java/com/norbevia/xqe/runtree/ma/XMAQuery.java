/*
 * Abstract base for MA queries that run a request through MAXQEBridge and return the resulting XML
 * document. capture reads the query options from the planning input node. executeImpl times
 * tryToExecute, which picks a response element inside ResponseRoot and executes the child nodes in
 * order. When there is a start-at reference, it then stamps _ref and _path attributes onto nested
 * member elements. Query hint and internal property names are kept as sets in the inherited
 * property map, so they persist with the node.
 */
package com.norbevia.xqe.runtree.ma;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.XmlValue;
import com.norbevia.xqe.ma4j.framework.MAXQEBridge;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.zipi.ZipiBridge;
import com.norbevia.xqe.zipi.ZipiContext;
import com.ibm.norbevia.pogo.zipi.ZipiTimer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Element;

public abstract class XMAQuery extends XMANode {
  
  private static final long serialVersionUID = 1L;
  
  private String authoringLocale = "en";
  /**
   * Element name that processMemberNode matches and descends through.
   */
  private String member = "member";   
  /**
   * Stays 0 when capture finds no Depth attribute or an empty one.
   */
  private int depth = 0;
  private String startAt = "";
  private String startAtRef = "";
  private String enumLabels = null;
  private String generateV5 = null;
  /**
   * capture does not read this; only setMultiplePathsFlag changes it.
   */
  private String hasMultiPaths = "false";
  
  // The query hint properties of a OLAP query
  public static final String QUERYHINT_PROPERTIES_SET = "queryHintProperties";
  public static final String INTERNAL_PROPERTIES_SET = "internalProperties";

  @Override
  public int getType() {
    return XNodeTypeEnum.XMAQUERY;
  }
  
  public void setAuthoringLocale(String anauthoringLocale) {
    this.authoringLocale = anauthoringLocale;
  }

  public String getAuthoringLocale() {
    return this.authoringLocale;
  }
  
  public void setDepth(int querydepth) {
    this.depth = querydepth;
  }

  public int getDepth() {
    return this.depth;
  }
  
  public void setStartAt(String queryStartsAt) {
    this.startAt = queryStartsAt;
  }

  public String getStartAt() {
    return this.startAt;
  }

  public String getStartAtRef() {
    return startAtRef;
  }

  public void setStartAtRef(String startAtReference) {
    this.startAtRef = startAtReference;
  }

  public String getEnumLabels() {
    return enumLabels;
  }

  public void setEnumLabels(String enumLabs) {
    enumLabels = enumLabs;
  }

  public String getGenerateV5() {
    return generateV5;
  }

  public void setGenerateV5(String attrGenerateV5) {
    generateV5 = attrGenerateV5;
  }

  public String getMultiplePathsFlag() {
    return hasMultiPaths;
  }

  public void setMultiplePathsFlag(String hasPaths) {
    hasMultiPaths = hasPaths;
  }

  /**
   * The timer may be null; it is stopped in finally, so a failed execution still ends it.
   */
  @Override
  protected IValue executeImpl(XDataContext context) {
    ZipiTimer zipiTimer = ZipiBridge.startTimer("DQExecuteRuntree", getNodeTypeName(), ZipiContext.getQRDName());
    try {
      return tryToExecute(context);
    } finally {
      if (zipiTimer != null) {
        zipiTimer.stop();
      }
    }
  }

  private IValue tryToExecute(XDataContext context) {
    XmlValue result = DataValueFactory.createXmlValue();
    result.setNull();
    
    // process MA request
    MAXQEBridge maBridge = new MAXQEBridge(this, context);
    Document responseDoc = maBridge.processQuery();
    Element startingElement = null;
    // and go to response root element one more time
    Element responseElem = responseDoc.getRootElement();
    if(responseElem != null) {
      Element responseRootElement = (responseElem).element("ResponseRoot");
      if(responseRootElement != null) {
        // With no start-at reference, non-function queries get a new folder element as their
        // response element, and function queries keep the one they had. With a reference, the
        // first existing child of ResponseRoot becomes the response element, or ResponseRoot
        // itself when it has no children.
        String startingPoint = maBridge.getStartAtRef();
        if(startingPoint == null) {
          if(getType() != XNodeTypeEnum.XMAFUNCTIONQUERY) {
            startingElement = responseRootElement.addElement("folder");
            setResponseElement(startingElement);
          }
        } else {
          List<Element> elements = responseRootElement.elements(); 
          Iterator<Element> it = elements.iterator();
          if(it.hasNext()) {
            startingElement = it.next();
            setResponseElement(startingElement);
          } else {
            setResponseElement(responseRootElement);
          }
        }
      }
    }
    // Despite the method's name, a true result means member processing goes ahead.
    boolean processMembers = skipMemberProcessing(maBridge);
    if(processMembers) {
        List<IValue> responses = new ArrayList<>();
        IXQEQueryNode[] children = getChildren();
        // Children run in declaration order, after the response element has been chosen.
        for (IXQEQueryNode child : children) {
          IValue response = ((XNode) child).execute(context);
          responses.add(response);
        }
        String startAtPath = maBridge.getStartAtRef();

        if(startAtPath != null) {
            // startingElement stays null when ResponseRoot had no children, so the walk starts
            // from ResponseRoot itself.
            if (startingElement == null) {
                Element responseRootElement = (responseElem).element("ResponseRoot");
                startingElement = responseRootElement;
            }
            processMemberNode(startingElement);
        }
    }
    
    // put results into XMLValue
    result.set(responseDoc.getRootElement());
    
    return result;
  }
  
  /**
   * Walks member elements depth-first, following only member children. A non-empty
   * memberUniqueName is copied into _ref, and also into _path when the last "->" comes after the
   * first character; for example "[m]->[x]" has it at index 3 and gets both, while a name without
   * "->" gets only _ref.
   */
  private void processMemberNode(Element node) {
    List<Element>membersElements = node.elements(member);
    Iterator<Element> it = membersElements.iterator();
    while(it.hasNext()) {
      Element memberElement = it.next();
      // _ref _path in the response
      String memberUName = memberElement.attributeValue("memberUniqueName");
      if (memberUName != null && memberUName.length() > 0) {
        memberElement.addAttribute("_ref", memberUName);
        // check whether there is "->" inside
        int index = memberUName.lastIndexOf("->");
        if (index > 0) {
          memberElement.addAttribute("_path", memberUName);
        }
      }
      processMemberNode(memberElement);
    }
  }

  @Override
  public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
    trace.attribute("authoringLocale", getAuthoringLocale());
    trace.attribute("Depth", getDepth());
    trace.attribute("start_at", getStartAt());
  }

  /**
   * Depth is parsed only when it is non-empty, and a non-numeric value throws
   * NumberFormatException. The string attributes are copied even when empty, and a missing
   * attribute keeps the current value. The superclass capture runs last.
   */
  @Override
  public void capture(PlanningEnvironment env, Element inputNode) {
    String attrValue = inputNode.attributeValue("authoringLocale");
    if(attrValue != null) {
      authoringLocale = attrValue;
    }
    attrValue = inputNode.attributeValue("Depth");
    if(attrValue != null && attrValue.length() > 0) {
      depth = Integer.parseInt(attrValue);
    }
    attrValue = inputNode.attributeValue("start_at");
    if(attrValue != null) {
      startAt = attrValue;
    }   
    attrValue = inputNode.attributeValue("start_atRef");
    if(attrValue != null) {
      startAtRef = attrValue;
    }
    attrValue = inputNode.attributeValue("_enumLabels");
    if(attrValue != null) {
      enumLabels = attrValue;
    }   
    attrValue = inputNode.attributeValue("GenerateV5");
    if(attrValue != null) {
      generateV5 = attrValue;
    }   

    super.capture(env,inputNode);
  }

  /**
   * Adds the MDX DB query hint property to the query.
   * @param name The MDX DB property name.
   */
  public void addQueryHintProperty(String name)
  {
    Set<String> queryHints = (Set<String>)getPropertyValue(QUERYHINT_PROPERTIES_SET);
    if (null == queryHints)
    {
      queryHints = new HashSet<>();
      setPropertyValue(QUERYHINT_PROPERTIES_SET, queryHints);
    }
    queryHints.add(name);
  }

  /**
   * Gets the MDX DB query hint property names.
   *
   * @return The set of query hint property names if any, null otherwise.
   */
  public Set<String> getQueryHintProperties()
  {
    return (Set<String>)getPropertyValue(QUERYHINT_PROPERTIES_SET);
  }

  /**
   * Same lazy pattern as the query hints, under the internal-properties key.
   */
  public void addInternalProperty(String name) {
    Set<String> internalProperties = (Set<String>)getPropertyValue(XMAQuery.INTERNAL_PROPERTIES_SET);
    if (null == internalProperties)
    {
      internalProperties = new HashSet<>();
      setPropertyValue(XMAQuery.INTERNAL_PROPERTIES_SET, internalProperties);
    }
    internalProperties.add(name);
  }

  public Set<String> getInternalProperties() {
    return (Set<String>)getPropertyValue(XMAQuery.INTERNAL_PROPERTIES_SET);
  }

  /**
   * Returns true when the bridge reports no starting element type, or reports dimension, hierarchy
   * or level; any other type returns false.
   */
  private boolean skipMemberProcessing(MAXQEBridge maBridge) {
    String startElementType = maBridge.getStartingElementType();
    if(startElementType != null) {
      if (startElementType.equals("dimension") || startElementType.equals("hierarchy") ||
          startElementType.equals("level")) {
        return true;
      }
      return false;
    }
    return true;
  }
}
