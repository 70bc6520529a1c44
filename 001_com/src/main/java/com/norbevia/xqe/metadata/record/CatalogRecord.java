/*
 * Represents a catalog, which carries no enclosing names: its identity is just its record type and
 * inherited unique name. It adds no fields, so its stream form and its copy are those of the
 * superclass.
 */
package com.norbevia.xqe.metadata.record;

import com.norbevia.xqe.metadata.MetadataKey;
import com.norbevia.xqe.util.xml.serializer.XMLElement;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

@XMLElement
public class CatalogRecord extends MetadataRecord
{
  public CatalogRecord()
  {
    // Do Nothing.
  }
  
  
  @Override
  public RecordType getRecordType()
  {
    return RecordType.CATALOG;
  }
  

  @Override
  public MetadataKey uniqueKey()
  {
    // Only record type and unique name form the key, so two catalogs with the same unique name
    // share one key.
    if( null == this.cachedUniqueKey )
    {
      Object components[] = {
        getRecordType(),
        getUniqueName()
      };
      
      this.cachedUniqueKey = new MetadataKey( components );
    }
    
    return this.cachedUniqueKey;
  }

  
  @Override
  public void externalize( DataOutput dataOutput ) throws IOException
  {
    // Adds nothing to the stream, so a catalog's serialized form is exactly the superclass layout.
    super.externalize( dataOutput );
  }


  @Override
  public void deexternalize( DataInput dataInput ) throws IOException
  {
    super.deexternalize( dataInput );
  }
  
  
  public void copyTo( CatalogRecord theCopy )
  {
    super.copyTo( theCopy );
  }
  

  @Override
  public Object copy()
  {
    CatalogRecord clonedRecord = new CatalogRecord();
    copyTo( clonedRecord );
    return clonedRecord;
  }


}
