/*
 * Describes a data source to the engine: its connection, type and names, an XML form, capability
 * settings and metadata properties. The exception classes in this package read the connection, the
 * CM name, the type and the XML form when they build fault envelopes.
 */
package com.norbevia.xqe.data.model;

import com.norbevia.xqe.exception.XQESOAPFaultException;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration2.AbstractConfiguration;
import org.dom4j.Element;

public interface IDataSource 
{
  public final static String NAME = "name";
  public final static String INTERFACE = "interface";
  public final static String QUERY_TYPE = "queryType";
  public final static String RELATIONAL = "relational";
  public final static String SCHEMA = "schema";
  public final static String CUBE = "cube";
  public final static String CATALOG = "catalog";
  public final static String TYPE = "type";
  public final static String SUBTYPE = "subType";
  public final static String PROJECT_LOCALES = "project_locales";
  
  /**
   * Callers that build faults catch DataSourceException here and leave out the connection and
   * signon details instead of failing.
   */
  IDataSourceConnection getDataSourceConnection() throws DataSourceException, XQESOAPFaultException;
  
  String getType();
  
  /**
   * May return null, and fault builders then add no data source element.
   */
  Element asXML();
  
  IDataSourceCapabilities getCapabilities();
  
  /**
   * Generates a CapabilitiesKey object for the datasource
   */
  CapabilitiesKey getCapabilitiesKey();
  
  /**
   * Sets the capabilities for this datasource
   */
  void setCapabilities(IDataSourceCapabilities capabilities);
  
  /**
   * Creates an IDataSourceCapabilities instance specific to the datasource type
   */
  IDataSourceCapabilities createCapabilities(CapabilitiesKeyParts key, HashMap<String, AbstractConfiguration> configs);
  
  String getName();
  
  /**
   * Used as the faultDataSource value and as the message argument when the data source is not
   * found.
   */
  String getCMDataSourceName();
  
  void setCMDataSourceName(String name);
  
  public Map<String, Object> getMetadataProperties();
  
  public void setMetadataProperties(Map<String, Object> metadataProperties);

  boolean isRelational();
  
  void setIsRelational();

  /**
   * Returns true if this datasource is a relational OLAP (ROLAP) datasource.
   */
  boolean isROLAP();
}
