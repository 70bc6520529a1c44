/*
 * Holds an alias scoped to a catalog, schema and cube, together with the unique name of the
 * dimension it refers to. Its key is the record type, the three container names and the inherited
 * unique name, built on first request and then cached. The stream form appends the four strings
 * after the superclass part, in the same order on write and read, and copy fills a fresh instance
 * through copyTo.
 */
package com.norbevia.xqe.metadata.record;

import com.norbevia.xqe.metadata.MetadataKey;
import com.norbevia.xqe.util.LocalizedString;
import com.norbevia.xqe.util.xml.serializer.XMLElement;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

@XMLElement
public class AliasRecord
  extends MetadataRecord
{
  @XMLElement
  private String catalogName = "";
  
  @XMLElement
  private String schemaName = "";
  
  @XMLElement
  private String cubeName = "";
  
  @XMLElement
  private String dimensionUniqueName = "";

  
  public AliasRecord()
  {
    // Unlike the action and catalog records, an alias starts out with an empty localized caption.
    setCaption( LocalizedString.emptyString() );
  }
  

  @Override
  public RecordType getRecordType()
  {
    return RecordType.ALIAS;
  }
  

  @Override
  public MetadataKey uniqueKey()
  {
    // Set the names before the first call; these setters never rebuild the cached key.
    if( null == this.cachedUniqueKey )
    {
      // dimensionUniqueName is not part of the key, so two aliases that differ only in their
      // target dimension get equal keys.
      Object components[] = {
        getRecordType(),
        getCatalogName(),
        getSchemaName(),
        getCubeName(),
        getUniqueName()
      };
      
      this.cachedUniqueKey = new MetadataKey( components );
    }
    
    return this.cachedUniqueKey;
  }

  
  public String getCatalogName()
  {
    return this.catalogName;
  }

  
  public String getSchemaName()
  {
    return this.schemaName;
  }

  
  public String getCubeName()
  {
    return this.cubeName;
  }

  
  public String getDimensionUniqueName()
  {
    return this.dimensionUniqueName;
  }

  
  public void setCatalogName( String theCatalogName )
  {
    assertNotNull( theCatalogName );
    this.catalogName = internalizeString( theCatalogName );
  }

  
  public void setSchemaName( String theSchemaName )
  {
    assertNotNull( theSchemaName );
    this.schemaName = internalizeString( theSchemaName );
  }

  
  public void setCubeName( String theCubeName )
  {
    assertNotNull( theCubeName );
    this.cubeName = internalizeString( theCubeName );
  }

  
  public void setDimensionUniqueName( String theDimensionUniqueName )
  {
    this.dimensionUniqueName = internalizeString( theDimensionUniqueName );
  }


  @Override
  public void externalize( DataOutput dataOutput ) throws IOException
  {
    super.externalize( dataOutput );
    
    // Written in the order catalog, schema, cube, dimension; deexternalize must read them back in
    // exactly this order.
    ExternalizeUtil.externalizeString( dataOutput, getCatalogName() );
    ExternalizeUtil.externalizeString( dataOutput, getSchemaName() );
    ExternalizeUtil.externalizeString( dataOutput, getCubeName() );
    ExternalizeUtil.externalizeString( dataOutput, getDimensionUniqueName() );
  }


  @Override
  public void deexternalize( DataInput dataInput ) throws IOException
  {
    super.deexternalize( dataInput );
    
    // Going through the setters gives read values the same null checks and internalizing as values
    // set directly.
    setCatalogName( ExternalizeUtil.deexternalizeString( dataInput ) );
    setSchemaName( ExternalizeUtil.deexternalizeString( dataInput ) );
    setCubeName( ExternalizeUtil.deexternalizeString( dataInput ) );
    setDimensionUniqueName( ExternalizeUtil.deexternalizeString( dataInput ) );
  }

  
  public void copyTo( AliasRecord theCopy )
  {
    // The inherited part is copied first, then the four names of this class.
    super.copyTo( theCopy );
    
    theCopy.setCatalogName( getCatalogName() );
    theCopy.setSchemaName( getSchemaName() );
    theCopy.setCubeName( getCubeName() );
    theCopy.setDimensionUniqueName( getDimensionUniqueName() );
  }
  

  @Override
  public Object copy()
  {
    AliasRecord clonedRecord = new AliasRecord();
    copyTo( clonedRecord );
    return clonedRecord;
  }

}
