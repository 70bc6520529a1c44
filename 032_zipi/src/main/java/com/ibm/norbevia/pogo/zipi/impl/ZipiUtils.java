/*
 * Adds Zipi tracing headers to outgoing HTTP requests, records the current service around handler
 * calls, and reads database settings from a dom4j configuration tree. addZipiHeaders starts a
 * connection timer and, when it is active and its ID should be logged, replaces the id, source,
 * source service and step headers. The step value comes from incrementing the current timer's
 * counter. invokeHandler sets the target and current service from the handler's parent service
 * name and clears the current service afterwards. getDatabaseProps walks nested elements through
 * getItemElementWithName and fills a string map.
 */
package com.ibm.norbevia.pogo.zipi.impl;

import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Handler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.util.PogoLogger;
import com.ibm.norbevia.pogo.zipi.ZipiFactory;
import com.ibm.norbevia.pogo.zipi.ZipiID;
import com.ibm.norbevia.pogo.zipi.ZipiTimer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Utility class for generic functions used for the other Zipi classes
 */
public class ZipiUtils {
  private static final PogoLogger log = PogoLogger.getLogger();

  public ZipiTimer addHeaders(HttpMethod method) {
    return addZipiHeaders(method);
  }

  /**
   * Starts a timer around a connection and adds the Zipi headers to the
   * request. The caller must stop the returned timer.
   */
  public static ZipiTimer addZipiHeaders(HttpMethod method) {
    // The timer is returned even when inactive, so the caller always has one to stop.
    ZipiTimer zipiTimer = ZipiFactory.startConnectionTimer();
    if (zipiTimer.isActive()) {
      replaceRequestHeaders(zipiTimer.getZipiID(), method);
    }
    return zipiTimer;
  }

  private static void replaceRequestHeaders(ZipiID zid, HttpMethod method) {
    if (zid.shouldLog()) {
      // Each header is removed before being set, so a request that already carries Zipi headers
      // ends up with only the new values; a null value, such as no current service, leaves that
      // header absent.
      replaceRequestHeader("zipi.id", zid.toString(), method);
      replaceRequestHeader("zipi.src", ZipiStorage.getSrcURI(), method);
      replaceRequestHeader("zipi.src_svc", ZipiStorage.getCurrentService(), method);
      // Each call advances the current timer's step counter, so successive outgoing requests carry
      // rising step numbers.
      replaceRequestHeader("zipi.step", getNextZipiStep(), method);
    }
  }

  private static void replaceRequestHeader(String headerName, String headerValue, HttpMethod method) {
    log.debug("replaceRequestHeader: ", headerName, "=", headerValue);
    method.removeRequestHeader(headerName);
    if (headerValue != null) {
      method.setRequestHeader(headerName, headerValue);
    }
  }

  private static String getNextZipiStep() {
    ZipiTimer currentTimer = ZipiFactory.getCurrentTimer();
    return currentTimer.incrementAndGetCurrentStep();
  }
  
  public void invokeHandler(Handler handler, MessageContext mc) throws PogoException {
    // The service is set before invoking and cleared in finally, so it is removed even when invoke
    // throws.
    setZipiCurrentService(handler);
    try {
      handler.invoke(mc);
    } finally {
      ZipiStorage.clearCurrentService();
    }
  }
  
  public void setZipiCurrentService(Handler handler) {
    String serviceName = getServiceName(handler);
    // The target service on the current timer is set only for a non-empty name, while the current
    // service falls back to "Dispatcher"; a handler that is not a BasicHandler takes both fallback
    // paths.
    updateTargetService(serviceName);
    updateCurrentService(serviceName);
  }

  private void updateTargetService(String serviceName) {
    if (StringUtils.isEmpty(serviceName)) {
      return;
    }
    ZipiFactory.getCurrentTimer().setTargetService(serviceName);
  }

  private void updateCurrentService(String serviceName) {
    if (StringUtils.isEmpty(serviceName)) {
      serviceName = "Dispatcher";
    }
    ZipiStorage.setCurrentService(serviceName);
  }
  
  private String getServiceName(Handler handler) {
    // Only a BasicHandler exposes a parent service name; any other handler yields null.
    BasicHandler basicHandler = (handler instanceof BasicHandler) ? (BasicHandler)handler : null;
    return (basicHandler != null) ? basicHandler.getParentServiceName() : null;
  }

  private static void addProperty(Properties properties, String name, String value) {
    // Null values are skipped because Properties, being a Hashtable, throws NullPointerException
    // on a null value.
    if (value != null) {
      properties.put(name, value);
    }
  }

  /**
   * Creates the connection properties from the username and password.  If the values are null, only the non null values are added.
   * 
   * @param username the username (may be null)
   * @param password the password (may be null)
   * @return the connection properties
   */
  public static Properties createConnectionProperties(String username, String password) {
    Properties connInfo = new Properties();
    addProperty(connInfo, "user", username);
    addProperty(connInfo, "password", password);
    return connInfo;
  }

  /**
   * Parses the database configuration info into a hashmap of database properties.
   * 
   * @param doc the configuration element
   * 
   * @return the database properties
   */
  @SuppressWarnings("unchecked")
  public static HashMap<String, String> getDatabaseProps(Element doc) {
    HashMap<String, String> props = new HashMap<String, String>();

    // Lookup descends from doc to the child whose name attribute is "database", then to its first
    // child that has any class attribute, then to named parameters. Any exception ends parsing and
    // returns whatever entries were already put.
    try {
      // Grab the configuration data for the Zipi DB
      Element databaseInfo1 = getItemElementWithName(doc, "name", "database", false);
      if (databaseInfo1 == null) {
        // Error: Database info not found in configuration file
        return props;
      }

      Element databaseInfo2 = getItemElementWithName(databaseInfo1, "class", null, false);
      if (databaseInfo2 == null) {
        // Error: Database info not found in configuration file
        return props;
      }
      // The class attribute value is stored as databaseType and decides which parameters are read
      // next.
      Attribute type = databaseInfo2.attribute("class");
      String databaseType = type.getValue();
      props.put("databaseType", databaseType);
      // "OracleAdvanced", in any case, takes its server from the specifier parameter and gets no
      // name entry; other types read server, then name, or servicename if name is absent.
      if ("OracleAdvanced".equalsIgnoreCase(databaseType)) {
        // <parameter name="specifier" required="1" desc="" validator="DataBase">
        Element oracleString = getItemElementWithName(databaseInfo2, "name", "specifier", true);
        String oracle = oracleString.getText();
        props.put("server", oracle);
      } else {
        Element server = getItemElementWithName(databaseInfo2, "name", "server", true);
        props.put("server", server.getText());
        if (databaseInfo2 != null) {
          Element name = getItemElementWithName(databaseInfo2, "name", "name", true);
          if (name == null) {
            name = getItemElementWithName(databaseInfo2, "name", "servicename", true);
          }
          if (name != null) {
            props.put("name", name.getText());
          }
        }
      }
      // Copies the user's credential child elements into props under their own element names.
      getUserName(props, databaseInfo2);

      Element sslEnabledEle = getItemElementWithName(databaseInfo2, "name", "SSLencryptionEnabled", true);
      props.put("sslEnabled", sslEnabledEle.getText());

      Element advancedProperties = getItemElementWithName(databaseInfo2, "name", "advancedProperties", false);
      log.debug("advancedProperties----:" + getAdvancedValues(advancedProperties));
      // Stored as ";name=value" pairs; parameters a=1 and b=2 give ";a=1;b=2".
      props.put("advancedProperties", getAdvancedValues(advancedProperties));
    } catch (Exception e) {

    }

    return props;
  }

  /**
   * Get the advanced value properties from the parameters of the first value element.
   * @param ele
   * @return the advanced properties as ";name=value" pairs
   */

  @SuppressWarnings("unchecked")
  private static String getAdvancedValues(Element ele) {
    // Only the first value child is read; each of its parameter elements adds its name attribute
    // and the text of its own value child.
    StringBuffer ret = new StringBuffer();
    log.debug("Adv:" + ele.toString());
    List<Element> dd = ele.elements("value");
    log.debug("value:" + dd.toString());

    List<Element> params = dd.get(0).elements("parameter");
    for (int i = 0; i < params.size(); i++) {
      Element p = params.get(i);
      Element v = p.element("value");
      Attribute n = p.attribute("name");
      ret.append(";");
      ret.append(n.getValue());
      ret.append("=");
      ret.append(v.getText());
    }
    return ret.toString();
  }

  @SuppressWarnings("unchecked")
  private static void getUserName(HashMap<String, String> props, Element databaseInfo2) {
    // <parameter name="user"> <!-- Name of database user account -->
    Element user = getItemElementWithName(databaseInfo2, "name", "user", true);
    if (user != null) {
      // Only children named credential, in any case, are copied, each of their child elements
      // becoming a key equal to its element name.
      for (Iterator i = user.elementIterator(); i.hasNext();) {
        Element item = (Element) i.next();
        if ("credential".equalsIgnoreCase(item.getName())) {
          for (Iterator iter = item.elementIterator(); iter.hasNext();) {
            Element data = (Element) iter.next();
            props.put(data.getName(), data.getText());
          }
        }
      }
    }
  }
  
  @SuppressWarnings("unchecked")
  private static Element getItemElementWithName(Element parent, String attr, String value, boolean children) {
    try {
      if (parent == null) {
        return null;
      }
      for (Iterator i = parent.elementIterator(); i.hasNext();) {
        Element anElement = (Element) i.next();
        Attribute ss = anElement.attribute(attr);
        // An element matches when it has the attribute and the value is null (any value) or equal
        // ignoring case. With children false the match itself is returned; otherwise its first
        // child element is, and a match with no children is skipped so the search continues. A
        // null parent or any exception gives null.
        if (ss != null && (value == null || value.equalsIgnoreCase(ss.getValue()))) {
          if (!children) {
            return anElement;
          }
          Iterator iter = anElement.elementIterator();
          if (iter.hasNext()) {
            return (Element) iter.next();
          }
        }
      }
      return null;
    } catch (Exception e) {
      return null;
    }
  }

}
