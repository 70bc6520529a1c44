/*
 * Exposes the two endpoints and cardinalities of a relationship, all read from string properties
 * held by the inherited metadata store. Endpoint ids are stored as strings and turned into
 * metadata objects through the connection's reference binding. The separate min and max
 * cardinality strings are mapped to a single enum value.
 */
package com.norbevia.xqe.metadata.provider;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IRelationship;

public class AbstractRelationship extends Metadata
{

  static final long serialVersionUID = 7647274105530911872L;

  /**
   * Property keys under which the endpoint ids and the cardinality bounds are stored.
   */
  protected static final String LEFT_REF_OBJ     = "leftrefobj";
  protected static final String RIGHT_REF_OBJ    = "rightrefobj";
  protected static final String LEFT_MIN_CARD    = "leftmincard";
  protected static final String LEFT_MAX_CARD    = "leftmaxcard";
  protected static final String RIGHT_MIN_CARD   = "rightmincard";
  protected static final String RIGHT_MAX_CARD   = "rightmaxcard";

  public AbstractRelationship()
  {
  }

  public IMetadata getLeftRefObject()
  {
    // The stored id is bound through the connection on each call, so a connection must be
    // available when this is called.
    String left = (String) getProperty( LEFT_REF_OBJ );
    return getConnection().bindMetadataReference( left );
  }

  public IMetadata getRightRefObject()
  {
    String right = (String) getProperty( RIGHT_REF_OBJ );
    return getConnection().bindMetadataReference( right );
  }

  public String getLeftRefObjectId()
  {
    return (String)getProperty( LEFT_REF_OBJ );
  }

  public String getRightRefObjectId()
  {
    return (String)getProperty( RIGHT_REF_OBJ );
  }

  /**
   * 
   * @return Cardinality
   */
  public Enum<IRelationship.Cardinality> getLeftCardinality()
  {
    // Both bounds must be present: a null lower bound makes getCardinality throw a
    // NullPointerException.
    String leftMin = (String) getProperty( LEFT_MIN_CARD );
    String leftMax = (String) getProperty( LEFT_MAX_CARD );
    return getCardinality( leftMin, leftMax );
  }

  /**
   * 
   * @return Cardinality.
   */
  public Enum<IRelationship.Cardinality> getRightCardinality()
  {
    String rightMin = (String) getProperty( RIGHT_MIN_CARD );
    String rightMax = (String) getProperty( RIGHT_MAX_CARD );
    return getCardinality( rightMin, rightMax );
  }

  /**
   * Maps a lower bound of "zero" or "one" and an upper bound of "one" or "many" to one of four
   * values. For example, ("one","many") gives ONE_MANY. Any other pair, such as ("many","one"), or
   * a different case, falls through to the exception.
   */
  private Enum<IRelationship.Cardinality> getCardinality(String min, String max)
  {
    if (min.equals("zero"))
    {
      if (max.equals("one"))
      {
        return IRelationship.Cardinality.ZERO_ONE;
      }
      if (max.equals("many"))
      {
        return IRelationship.Cardinality.ZERO_MANY;
      }
    }
    if (min.equals("one"))
    {
      if (max.equals("one"))
      {
        return IRelationship.Cardinality.ONE_ONE;
      }
      if (max.equals("many"))
      {
        return IRelationship.Cardinality.ONE_MANY;
      }
    }
    throw
      new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
        "getCardinality():  Unexpected cardinality.");
  }
  
}
