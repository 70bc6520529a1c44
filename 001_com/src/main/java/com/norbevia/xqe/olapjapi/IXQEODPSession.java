package com.norbevia.xqe.olapjapi;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.providers.olap.IRestrictions;
import com.norbevia.xqe.metadata.record.MetadataRecord;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.resultset.interfaces.ICubeResultSet;
import com.norbevia.xqe.util.IReleasable;

import java.util.List;
import java.util.Locale;

import org.dom4j.Element;

/**
 * API for performing ODP tasks such as executing MDX and retrieving metadata.
 */
public interface IXQEODPSession extends IReleasable {

  /**
   * @return the dataSource
   */
  public IDataSource getDataSource();
  
  /**
   * Get the BIBus Header associated with this session.
   * @return
   *    Element representation of the BIBus Header.
   */
  @Deprecated
  public Element getBIBusHeader();
  
  /**
   * Get the BIBus Request Envelope associated with this session.
   */
  public BIBusEnvelope getRequestEnvelope();
  
  
  /**
   * Locales used by the session, from product, run and design settings.
   */
  public Locale getProductLocale();
  public Locale getRunLocale();
  public Locale getDesignLocale();

  
  /**
   * Lookups keyed by an IRestrictions object; the deprecated overloads below take separate
   * reference strings instead.
   */
  public List<String> getDataSourceLocales(IRestrictions restrictions);
  
  public List<String> getNamedSetLevelUniqueNames(IRestrictions restrictions);

  public String getCubeDefaultMeasure(IRestrictions restrictions);
  
  /**
   * Method that returns information about metadata (either artifacts or 
   * properties about those artifacts).  The collection may need to be recast
   * to the object of your interested in.
   * @param queryArgs
   *          The representation of the incoming metadata query.
   * @return
   *          A collection of either metadata artifacts or a metadata 
   *          property.
   */
  public <T extends MetadataRecord> List<T> getMetadata(MetadataQueryArgs queryArgs);
  /**
   * Runs the MDX described in queryArgs and returns a cube result set.
   */
  public ICubeResultSet executeQuery(MDXQueryArgs queryArgs);
  
  /**
   * Deprecated overloads kept beside the IRestrictions based methods above.
   */
  @Deprecated
  public List<String> getDataSourceLocales(String ownerCmReference, String expressionRef);
  @Deprecated
  public List<String> getNamedSetLevelUniqueNames(String dataSourceRef, String cubeRef, String namedSetRef);
  @Deprecated
  public <T extends MetadataRecord> List<T> getMetadata(MetadataQueryArgs queryArgs, ExecutionEnvironment env);

}
