/*
 * Holds one action defined on a cube: the catalog, schema and cube it belongs to, the command text
 * and its type, and the coordinate kind and value it applies to. Its key is built from the record
 * type, the three container names and the inherited unique name, then cached on first use.
 * externalize and deexternalize write and read the fields in one fixed order after the superclass
 * part, so the two must change together. copy makes a fresh record and fills it through copyTo,
 * which passes every value through the same setters.
 */
package com.norbevia.xqe.metadata.record;

import com.norbevia.xqe.metadata.ActionCoordinateTypeEnum;
import com.norbevia.xqe.metadata.ActionTypeEnum;
import com.norbevia.xqe.metadata.MetadataKey;
import com.norbevia.xqe.util.xml.serializer.XMLElement;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

@XMLElement
public class ActionRecord
  extends MetadataRecord
{
  @XMLElement
  private String catalogName = "";
  
  @XMLElement
  private String schemaName = "";
  
  @XMLElement
  private String cubeName = "";
  
  @XMLElement(callMethod="name")
  private ActionTypeEnum commandType = null;
  
  @XMLElement
  private String command = "";
  
  /**
   * A record whose coordinate type is never set reports CELL.
   */
  @XMLElement(callMethod="name")
  private ActionCoordinateTypeEnum coordinateType = ActionCoordinateTypeEnum.CELL;
  
  @XMLElement
  private String coordinateValue = "";
  

  
  public ActionRecord()
  {
    // Do Nothing.
  }
  
  
  @Override
  public RecordType getRecordType()
  {
    return RecordType.ACTION;
  }
  

  @Override
  public MetadataKey uniqueKey()
  {
    // The key is built from the values present at the first call, and none of the setters here
    // clear it, so set catalog, schema, cube and unique name before asking for it.
    if( null == this.cachedUniqueKey )
    {
      // Command, command type and coordinate fields are left out, so two actions sharing catalog,
      // schema, cube and unique name get equal keys whatever their commands.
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

  
  public ActionTypeEnum getCommandType()
  {
    return this.commandType;
  }

  
  public String getCommand()
  {
    return this.command;
  }

  
  public ActionCoordinateTypeEnum getCoordinateType()
  {
    return this.coordinateType;
  }

  
  public String getCoordinateValue()
  {
    return this.coordinateValue;
  }

  
  public void setCatalogName( String theCatalogName )
  {
    // Names must not be null; the field keeps the value internalizeString returns, not the
    // argument itself.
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

  
  public void setCommandType( ActionTypeEnum commandType1 )
  {
    this.commandType = commandType1;
  }

  
  public void setCommand( String theCommand )
  {
    assertNotNull( theCommand );
    // Command text is stored as given, without going through internalizeString.
    this.command = theCommand;
  }

  
  public void setCoordinateType( ActionCoordinateTypeEnum theCoordinateType )
  {
    this.coordinateType = theCoordinateType;
  }

  
  public void setCoordinateValue( String theCoordinateValue )
  {
    assertNotNull( theCoordinateValue );
    this.coordinateValue = theCoordinateValue;
  }


  @Override
  public void externalize( DataOutput dataOutput ) throws IOException
  {
    // The superclass fields come first in the stream, and deexternalize reads them back from the
    // same position.
    super.externalize( dataOutput );
    
    ExternalizeUtil.externalizeString( dataOutput, getCatalogName() );
    ExternalizeUtil.externalizeString( dataOutput, getSchemaName() );
    ExternalizeUtil.externalizeString( dataOutput, getCubeName() );
    // Both enums are written as ordinals, so reordering the constants of either enum changes what
    // streams already written decode to.
    dataOutput.writeInt( getCommandType().ordinal() );
    ExternalizeUtil.externalizeString( dataOutput, getCommand() );
    dataOutput.writeInt( getCoordinateType().ordinal() );
    ExternalizeUtil.externalizeString( dataOutput, getCoordinateValue() );
  }


  @Override
  public void deexternalize( DataInput dataInput ) throws IOException
  {
    super.deexternalize( dataInput );
    
    // Reads follow the write order exactly: catalog, schema, cube, command type, command,
    // coordinate type, coordinate value. Going through the setters applies the same null checks
    // and internalizing as direct calls.
    setCatalogName( ExternalizeUtil.deexternalizeString( dataInput ) );
    setSchemaName( ExternalizeUtil.deexternalizeString( dataInput ) );
    setCubeName( ExternalizeUtil.deexternalizeString( dataInput ) );
    setCommandType( ActionTypeEnum.valueOf( dataInput.readInt() ) );
    setCommand( ExternalizeUtil.deexternalizeString( dataInput ) );
    setCoordinateType( ActionCoordinateTypeEnum.valueOf( dataInput.readInt() ) );
    setCoordinateValue( ExternalizeUtil.deexternalizeString( dataInput ) );
  }

  
  public void copyTo( ActionRecord theCopy )
  {
    // The inherited part is copied first, then each field of this class through the target's
    // setters.
    super.copyTo( theCopy );
    
    theCopy.setCatalogName( getCatalogName() );
    theCopy.setSchemaName( getSchemaName() );
    theCopy.setCubeName( getCubeName() );
    theCopy.setCommand( getCommand() );
    theCopy.setCommandType( getCommandType() );
    theCopy.setCoordinateType( getCoordinateType() );
    theCopy.setCoordinateValue( getCoordinateValue() );
  }
  

  @Override
  public Object copy()
  {
    // copyTo takes an ActionRecord, so this override supplies the concrete instance for it to
    // fill.
    ActionRecord clonedRecord = new ActionRecord();
    copyTo( clonedRecord );
    return clonedRecord;
  }

}
