/*
 * Represents a data source as metadata whose settings are read from its dynamic properties through
 * getProperty. A catalog is built once, from the "catalog" property, by initialiseProperties, and
 * getCatalog triggers that step before returning it. A cube is derived lazily from the "cube"
 * property; getCubes reaches it through getCube, which in turn reaches getCatalog. Cubes created
 * or added here are linked back to this data source and its connection. The query type property
 * decides whether the source counts as multidimensional or relational.
 */
package com.norbevia.xqe.metadata.provider;

import com.norbevia.xqe.metadata.IAlias;
import com.norbevia.xqe.metadata.ICatalog;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDatasource;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.util.bean.BeanPropertySupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * An implementation of a Data Source object
 * </p>
 */
public final class DataSource extends Metadata implements IDatasource
{
  /**
   * One bean property helper is shared by every DataSource instance.
   */
  private static final BeanPropertySupport BEAN_PROPERTY_SUPPORT = new BeanPropertySupport(DataSource.class);
  private static final String MULTIDIMENSIONAL = "multidimensional";
  private static final String RELATIONAL = "relational";
  private static final String QUERY_TYPE_STR = "queryType";
  private static final String COLON = ":";

static final long serialVersionUID = 7647274105530911872L;

  protected List<ICube> cubes = new ArrayList<>();
  protected ICube cube = null;
  ICatalog catalog;

  public DataSource(String objectName)
  {
    super(objectName);
  }

public DataSource()
  {
  }

  /**
   * If the list is empty and a cube can be derived, that cube is added first, so a source with
   * only a "cube" property reports a one-element list; the returned list is the live field itself.
   */
  public synchronized List<ICube> getCubes()
  {
    if (cubes.size() == 0 && getCube() != null)
    {
      cubes.add(getCube());
    }
    return cubes;
  }

  /**
   * The cube is built on the first call that finds a non-empty "cube" property and reused after
   * that; a missing or empty name leaves it null, and the property is read again on the next call.
   */
  public ICube getCube()
  {
    if (cube == null)
    {
     
      String cubeName = (String)getProperty("cube");

      if (cubeName != null && cubeName.length() > 0)
      {
        Cube theCube = new Cube(cubeName);
        theCube.setDataSource(this);
        theCube.setCatalog(getCatalog());
        theCube.setConnection(getConnection());
        cube = theCube;
      }
    }
    return cube;
  }

  /**
   * Links the cube to this source and its connection but leaves its catalog unchanged.
   */
  public synchronized void addCube(Cube theCube)
  {
    cubes.add(theCube);
    theCube.setDataSource(this);
    theCube.setConnection(getConnection());
  }

  /**
   * The new cube is linked to this source, its catalog and its connection, then returned without
   * being put into the list that getCubes returns.
   */
  public synchronized Cube addCube(String name)
  {
    Cube theCube = new Cube(name);
    theCube.setDataSource(this);
    theCube.setCatalog(getCatalog());
    theCube.setConnection(getConnection());
    return theCube;
  }

  public String getQueryType()
  {
    return (String)getProperty(QUERY_TYPE_STR);
  }

  public boolean isMultidimensional()
  {
    // An exact, case-sensitive match against the query type property.
    return getQueryType().equals(MULTIDIMENSIONAL);
  }

  public boolean isRelational()
  {
    return getQueryType().equals(RELATIONAL);
  }

  public boolean isDummy()
  {
    return false;
  }

  public String getInterface()
  {
    return (String)getProperty("interface");
  }

  public String getCMDataSource()
  {
    return (String)getProperty("cmDataSource");
  }


  public String getSchema()
  {
     return (String)getProperty("schema");
  }  


  public void setCMDataSource(String dataSourceVal)
  {
  }

  /**
   * The isInitialised guard makes the catalog build happen once; both the catalog's name and its
   * unique name take the value of the "catalog" property.
   */
  protected synchronized void initialiseProperties()
  {
    
    // Initialise the operating properties and build the catalog from them.
    if ( !( isInitialised()) )
    {
      super.initialiseProperties();
      initialised = true;
      String catalogName  = (String)getProperty("catalog");
      Catalog theCatalog = new Catalog();
      theCatalog.setName(catalogName);
      theCatalog.setUniqueName(catalogName);
      catalog = theCatalog;
    }
    
    return;
  }

  public ICatalog getCatalog()
  {
    // initialise properties so that catalog is set correctly
    initialiseProperties();
    return catalog;
  }

  /**
   * The alias object is resolved through the connection, and its child metadata objects are
   * requested before it is returned.
   */
  public IAlias getAlias()
  {
    String aliasTableMapRef = (String)getProperty("aliasTableMapRef");
    if (aliasTableMapRef == null)
    {
      return null;
    }
    else
    {
      IAlias metadata = (IAlias) connection
                              .bindMetadataReference(aliasTableMapRef);
      metadata.getChildMetadataObjects();
      return metadata;
    }
  }

  public Map<String, Object> getMetadataProperties()
  {
    // The view is read-only; any attempt to change it throws UnsupportedOperationException.
    return Collections.unmodifiableMap(getDynamicProperties());
  }

  public MetadataType getObjectType()
  {
    return MetadataType.DATASOURCE;
  }

  public BeanPropertySupport getBeanPropertySupport()
  {
    return BEAN_PROPERTY_SUPPORT;
  }
  
  public String toString()
  {
    // For a source named "sales" with interface "OR", this produces
    // "dataSource:sales;interface:OR;cube:sales;".
    StringBuilder toString = new StringBuilder();
    toString.append("dataSource").append(COLON).append(getName()).append(";")
            .append("interface").append(COLON).append(getInterface()).append(";")
            .append("cube").append(COLON).append(getName()).append(";");
    
    return toString.toString();    
  }
}
