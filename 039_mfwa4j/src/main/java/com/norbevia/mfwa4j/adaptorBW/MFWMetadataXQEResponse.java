package com.norbevia.mfwa4j.adaptorBW;

import com.norbevia.xqe.metadata.record.MetadataRecord;

import java.util.List;

/**
 * The metadata records returned by an XQE metadata request.
 */
public class MFWMetadataXQEResponse
{
  private List            metadata;
  private short mClassType = 0;
  private int index = 0;

  /**
   * Constructor to setup the response.
   * @param metadata The metadata to create the response from.
   * @param classType The type of metadata.
   */
  MFWMetadataXQEResponse(List metadata, short classType)
  {
    this.metadata = metadata;
    mClassType = classType;
  }

  /**
   * Gets the first entity from the response.
   * @return The first entity.
   */
  MFWMetadataXQEResponseEntity getFirstEntity()
  {
    // Throws NullPointerException if the records list is null.
    if (metadata.size()>0)
    {
      index = 0;
      return new MFWMetadataXQEResponseEntity((MetadataRecord)(metadata.get(index)),mClassType);
    }
    else
      return null;
  }

  /**
   * Gets the next entity from the response.
   * @return The next entity.
   */
  MFWMetadataXQEResponseEntity getNextEntity()
  {
    // The cursor always advances, so calling this before getFirstEntity starts at the second
    // record, and repeated calls past the end keep returning null.
    index++;
    
    if (index<metadata.size())
      return new MFWMetadataXQEResponseEntity((MetadataRecord)(metadata.get(index)),mClassType);
    else
      return null;
  }
}
