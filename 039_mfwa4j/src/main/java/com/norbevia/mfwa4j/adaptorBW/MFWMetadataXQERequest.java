package com.norbevia.mfwa4j.adaptorBW;

import com.norbevia.mfw4j.framework.MFWMetadataSource;
import com.norbevia.mfw4j.framework.log.MFWLogDimAdaptorTraceEvent;
import com.norbevia.mfw4j.utilities.MFWException;
import com.norbevia.xqe.data.providers.olap.MetadataOperation;
import com.norbevia.xqe.data.providers.olap.MetadataRestriction;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.metadata.TreeOperatorEnum;
import com.norbevia.xqe.olapjapi.IXQEODPSession;
import com.norbevia.xqe.olapjapi.MetadataQueryArgs;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * The object for communicating with XQE for a single metadata request.
 *
 */

public class MFWMetadataXQERequest
{
  /**
   * The XQE metadata restrictions for a request.
   */
  private MetadataRestriction restrictions = null;

  /**
   * Keyed by property name, so a repeated constraint for the same property keeps only the last
   * value in the log, while restrictions still receives every add.
   */
  private Hashtable constraintsLog = null;
  HashMap sAliasTables = new HashMap();


  private short classType = 0;

  // from, size restrictions
  private int m_Start = 0;
  /**
   * Paging values supplied at construction; they are applied only when constraints 59 and 60 are
   * added.
   */
  private int m_Count = 0;

  /**
   * Constructor that initializes the object with a type of metadata to request.
   * @param classType The type of metadata to request.
   */
  MFWMetadataXQERequest(short classType)
  {
    initialize(classType,0,0);
  }
  
  /**
   * Constructor that initializes the object with a type of metadata to request.
   * @param classType The type of metadata to request.
   * @param iDepth The depth to retrieve (not used).
   * @param iStart The record to start retrieving from.
   * @param iCount The amount of records to retrieve.
   */
  MFWMetadataXQERequest(short classType, int iDepth, int iStart, int iCount)
  {
    initialize(classType,iStart,iCount);
  }  
  private void initialize(short classType, int iStart, int iCount)
  {
    restrictions = new MetadataRestriction();

    constraintsLog = new Hashtable();

    this.classType = classType;

    // Setup for paging
    m_Start = iStart;
    m_Count = iCount;    
  }

  /**
   * Adds a connection entry for the current request. Currently ignored.
   * @param entryName Name of the entry.
   * @param entryValue Value of the entry.
   */
  void addConnectionEntry(String entryName, String entryValue)
  {

  }

 /**
  * Adds a constraint for the current request.
  * @param propID Constraint property ID.
  * @param constValue Constraint value.
  */
  void addConstraint(int propID, String constValue)
  {
    addConstraint(propID,constValue,false);
  }

  /**
   * Adds a constraint for the current request.
   * @param propID Constraint property ID.
   * @param constValue Constraint value.
   * @param addToRequestID Not used.
   */
  void addConstraint(int propID, String constValue, boolean addToRequestID)
  {
    constraintsLog.put(MFWOLAPSchema.OLAPProperty.getString(propID),constValue);

    // Note: the request constraints are added one by one here
    switch(propID)
    {
      // from
      case MFWOLAPSchema.OLAPProperty.From:
        // The constraint value is ignored here; the start given to the constructor is used, which
        // is 0 for the one-argument constructor.
        restrictions.add(RestrictionType.FROM, m_Start);

        break;
      // size
      case MFWOLAPSchema.OLAPProperty.Size:
        // As with FROM, the constructor count is used instead of the constraint value.
        restrictions.add(RestrictionType.SIZE, m_Count);
        break;
      // level number
      case MFWOLAPSchema.OLAPProperty.Level_Number:
        // Non-numeric or null values throw NumberFormatException out of this method.
        restrictions.add(RestrictionType.LEVEL_NUMBER, Integer.parseInt(constValue));

        break;

      // CatalogName
      case MFWOLAPSchema.OLAPProperty.Catalog_Name:
        restrictions.add(RestrictionType.CATALOG, constValue);
        break;
      // SchemaName
      case MFWOLAPSchema.OLAPProperty.Schema_Name:
        restrictions.add(RestrictionType.SCHEMA, constValue);
        break;
        // CubeName
      case MFWOLAPSchema.OLAPProperty.Cube_Name:
        restrictions.add(RestrictionType.CUBE, constValue);
        break;
      // DimensionUniqueName
      case MFWOLAPSchema.OLAPProperty.Dimension_Unique_Name:
        restrictions.add(RestrictionType.DIMENSION_UNIQUE_NAME, constValue);
        break;
      // HierarchyUniqueName
      case MFWOLAPSchema.OLAPProperty.Hierarchy_Unique_Name:
        restrictions.add(RestrictionType.HIERARCHY_UNIQUE_NAME, constValue);
        break;
        // MeasureUniqueName
      case MFWOLAPSchema.OLAPProperty.Measure_Unique_Name:
        restrictions.add(RestrictionType.MEASURE_UNIQUE_NAME, constValue);
        break;
      case MFWOLAPSchema.OLAPProperty.Level_Unique_Name:
        // LevelUniqueName
        restrictions.add(RestrictionType.LEVEL_UNIQUE_NAME, constValue);
       break;

      // only structures
      case MFWOLAPSchema.OLAPProperty.Only_Structures:
        // Any text other than "true" (ignoring case), including null, yields false.
        restrictions.add(RestrictionType.ONLY_STRUCTURES, Boolean.valueOf(constValue));
        break;
      // tree operation
      case MFWOLAPSchema.OLAPProperty.Tree_Operator:
        // The constraint value is ignored; this always restricts to children.
        restrictions.add(RestrictionType.TREEOP, EnumSet.of(TreeOperatorEnum.CHILDREN));
        break;
      // key date
      case MFWOLAPSchema.OLAPProperty.Key_Date:
        restrictions.add(RestrictionType.KEY_DATE, constValue);
        break;

    }
  }

  /**
   * Adds a property to return for the current request. Currently ignored.
   * @param propID Property ID.
   */
  void addProperty(int propID)
  {
  }

  
  /**
   * Adds an alias table for the current request
   * @param sLocale Locale name
   * @param tableName Table name
   */
  void addAliasTable(String sLocale, String tableName) {
    // The whole string is taken as the language, so a tag such as "en_US" is not split into
    // language and country.
    Locale aliasTableLocale = new Locale(sLocale);
    // Null or empty table names are stored as "" so the locale is still listed; a repeated locale
    // overwrites the earlier entry.
    if (tableName!=null && tableName.length()>0)
      sAliasTables.put(aliasTableLocale, tableName);
    else
      sAliasTables.put(aliasTableLocale, "");      
  }
  
  /**
   * Returns the class name for this request.
   * @return Always null.
   */
  String getMetadataClass()
  {
    return null;
  }

  /**
   * Requests metadata for this request.
   * @param contentLocale The content locale (not used).
   * @param aMetadataSrc The metadata source (not used).
   * @param requestMethod The request method holding the ODP session to query.
   * @return The response containing the metadata for this request.
   */
  MFWMetadataXQEResponse doMetadataRequest(String contentLocale, 
    MFWMetadataSource aMetadataSrc,
    MFWMetadataRequestMethod requestMethod)
  {
    
    MFWLogDimAdaptorTraceEvent log = new MFWLogDimAdaptorTraceEvent();
    log.logMDRequest( MFWOLAPSchema.getClassStr(classType), constraintsLog.toString() );

    IXQEODPSession session = requestMethod.getODPSession();
    
    // The session is only checked for null here; the request method owns its lifetime.
    MFWException.ASSERT(session!=null,"Failed to create an ODP session");
    
    List metadataRecords = null;
    try
    {
      // Set the reference to the human language tables, if applicable, so that we can obtain names in multiple languages    
      if (!sAliasTables.isEmpty()) {
        // Added on every call, so calling doMetadataRequest twice on one request adds the alias
        // restriction twice.
        restrictions.add(RestrictionType.ALIASES, sAliasTables);
      }

      // Setup the metadata query args
      MetadataQueryArgs metadataQArgs = new MetadataQueryArgs();
      metadataQArgs.setRestrictions( restrictions );
      // A class type outside these cases leaves the operation unset on the query args.
      switch(classType)
      {
        case MFWOLAPSchema.OLAP_TYPE_CUBE:
          metadataQArgs.setOperation(MetadataOperation.CUBES);
          break;
        case MFWOLAPSchema.OLAP_TYPE_DIMENSION:
          metadataQArgs.setOperation(MetadataOperation.DIMENSIONS);
          break;
        case MFWOLAPSchema.OLAP_TYPE_HIERARCHY:
          metadataQArgs.setOperation(MetadataOperation.HIERARCHIES);
          break;
        case MFWOLAPSchema.OLAP_TYPE_LEVEL:
          metadataQArgs.setOperation(MetadataOperation.LEVELS);
          break;
        case MFWOLAPSchema.OLAP_TYPE_MEASURE:
          metadataQArgs.setOperation(MetadataOperation.MEASURES);
          break;
        case MFWOLAPSchema.OLAP_TYPE_MEMBER:
          metadataQArgs.setOperation(MetadataOperation.MEMBERS);
          break;
        case MFWOLAPSchema.OLAP_TYPE_ATTRIBUTE:
          metadataQArgs.setOperation(MetadataOperation.PROPERTIES);
          break;
        case MFWOLAPSchema.OLAP_TYPE_NAMED_SET:
          metadataQArgs.setOperation(MetadataOperation.NAMEDSETS);
          break;
        case MFWOLAPSchema.OLAP_TYPE_MACRO:
          metadataQArgs.setOperation(MetadataOperation.MACROS);
          break; 
        case MFWOLAPSchema.OLAP_TYPE_VARIABLES:
          metadataQArgs.setOperation(MetadataOperation.VARIABLES);
          break;           
      }
      
      metadataRecords = session.getMetadata(metadataQArgs);
      
      // The full response is concatenated into the log, so its cost grows with the record count.
      log.logMDResponse( MFWOLAPSchema.getClassStr(classType), dumpResponse(metadataRecords) );

      // Setup for a response
      return new MFWMetadataXQEResponse(metadataRecords,classType);

    }
    catch(Exception e)
    {
		// On failure the shared session is released, so the owning request method's later
		// terminate releases it a second time.
		if (session != null) {
			session.release();
			session = null;
		}

		if (e instanceof RuntimeException) {
			throw (RuntimeException) e;
		} else {
			throw new RuntimeException(e.getMessage(), e);
		}
    }
    
  }

  /**
   * Queries the cube for its default measure.
   * @param sCatalog The name of the catalog in which the cube resides.
   * @param sCube The unique name of the cube.
   * @param requestMethod The request method holding the ODP session.
   * @return A placeholder value for the default measure.
   */
  String queryCubeDefaultMeasure(String sCatalog, 
    String sCube, 
    MFWMetadataRequestMethod requestMethod)
  {
    MFWLogDimAdaptorTraceEvent log = new MFWLogDimAdaptorTraceEvent();
    log.logMDRequest( MFWOLAPSchema.getClassStr(classType), constraintsLog.toString() );
    
    IXQEODPSession session = requestMethod.getODPSession();
    try
    {
      
      MFWException.ASSERT(session!=null,"Failed to create an ODP session");
      
      // A fixed placeholder is returned; the session is not queried.
      String cubeDefaultMeasure = "TODO";
      
      log.logMDResponse( MFWOLAPSchema.getClassStr(classType), cubeDefaultMeasure );
      
      return cubeDefaultMeasure;
    }
    catch(Throwable th)
    {
      log.logMDResponse( MFWOLAPSchema.getClassStr(classType), "****** Failed ******" );
      
      // Releasing here leaves the request method still holding the released session.
      if ( session!=null ) { session.release(); session = null; }
      
      if (th instanceof RuntimeException)
      {
        throw (RuntimeException)th;
      }
      else
      {
        throw new RuntimeException(th);
      }
    }
  }
  private String dumpResponse( List metadataList )
  {
    StringBuffer b = new StringBuffer();
    for(int i = 0;i<metadataList.size(); i++)
    {
      b.append( metadataList.get(i).toString() );
    }  
    return b.toString();
  }
}
