/*
 * Models a placeholder join between two metadata objects, which isDummy always reports, built
 * either from explicit minimum and maximum cardinality words or from a join expression that gets
 * zero-to-one on both sides. Cardinality is kept as strings and converted to Cardinality values on
 * each call by getCardinality, which isMany and isOne then classify. Identity comes from the V5
 * unique name passed to the constructor, which also answers getUniqueName.
 */
package com.norbevia.xqe.metadata.dynamic;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IRelationship;
import com.norbevia.xqe.metadata.MetadataType;

public class DMRelationship
    extends DMMetadata
    implements IRelationship
{
  private IMetadata mLeftRefObject = null;
  private IMetadata mRightRefObject = null;

  private String mLeftMinCard = null;
  private String mLeftMaxCard = null;
  private String mRightMinCard = null;
  private String mRightMaxCard = null;
  
  private String mExpression = null;
  
  /**
   * Sets up a "dummy" relationship object
   */
  public DMRelationship(
      String v5UniqueName, 
      IMetadata leftRefObject, 
      IMetadata rightRefObject,
      String leftMinCard,
      String leftMaxCard,
      String rightMinCard,
      String rightMaxCard)
  {
      super(v5UniqueName);
      mLeftRefObject = leftRefObject;
      mRightRefObject = rightRefObject;
      // Stored unchecked; a value getCardinality cannot map only fails later, when that side's
      // cardinality is requested.
      mLeftMinCard = leftMinCard;
      mLeftMaxCard = leftMaxCard;
      mRightMinCard = rightMinCard;
      mRightMaxCard = rightMaxCard;
  }

  /**
   * Sets up a "dummy" relationship object
   */
  public DMRelationship(
      String v5UniqueName, 
      IMetadata leftRefObject, 
      IMetadata rightRefObject,
      String expression)
  {
      super(v5UniqueName);
      mLeftRefObject = leftRefObject;
      mRightRefObject = rightRefObject;
      // The expression form takes no cardinality arguments, so both sides default to zero..one,
      // which maps to ZERO_ONE and satisfies isOne.
      mExpression = expression;
      mLeftMinCard = "zero";
      mLeftMaxCard = "one";
      mRightMinCard = "zero";
      mRightMaxCard = "one";
      
  }

  @Override
  public boolean isDummy() 
  {
      return true;
  }

  @Override
  public MetadataType getObjectType()
  {
      return MetadataType.RELATIONSHIP;
  }

  @Override
  public IMetadata getLeftRefObject()
  {
      return mLeftRefObject;
  }

  @Override
  public IMetadata getRightRefObject()
  {
      return mRightRefObject;
  }

  @Override
  public String getLeftRefObjectId()
  {
      // Calls straight through, so a relationship built with a null left object throws
      // NullPointerException here; the right side behaves the same.
      return mLeftRefObject.getID();
  }

  @Override
  public String getRightRefObjectId()
  {
      return mRightRefObject.getID();
  }

  @Override
  public Enum<Cardinality> getLeftCardinality()
  {
      return getCardinality(mLeftMinCard, mLeftMaxCard);
  }

  @Override
  public Enum<Cardinality> getRightCardinality()
  {
      return getCardinality(mRightMinCard, mRightMaxCard);
  }

  @Override
  public boolean isMany(Enum<Cardinality> card)
  {
      return (card == Cardinality.ZERO_MANY || card == Cardinality.ONE_MANY);
  }

  @Override
  public boolean isOne(Enum<Cardinality> card)
  {
      return (card == Cardinality.ZERO_ONE || card == Cardinality.ONE_ONE);
  }

  private Enum<Cardinality> getCardinality(String min, String max)
  {
      // Min must be "zero" or "one" and max "one" or "many"; e.g. ("one", "many") gives ONE_MANY,
      // which isMany accepts. A null min throws NullPointerException before any match.
      if (min.equals("zero"))
      {
          if (max.equals("one"))
              return Cardinality.ZERO_ONE;
          else if (max.equals("many"))
              return Cardinality.ZERO_MANY;
      }
      if (min.equals("one"))
      {
          if (max.equals("one"))
              return Cardinality.ONE_ONE;
          else if (max.equals("many"))
              return Cardinality.ONE_MANY;
      }
      // Every other pair, such as ("many", "one") or ("zero", "zero"), ends here with an
      // internal-error exception.
      throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "getCardinality():  Unexpected cardinality." );
  }

  @Override
  public String getExpression()
  {
      return mExpression;
  }

  @Override
  public String getUniqueName()
  {
      return getV5UniqueName();
  }
  
  @Override
    public String getName() {
        // Never null, so DMMetadata.hashCode uses this name instead of identity hashing when the
        // V5 unique name is null.
        return "";
    }
    
  @Override
    public JoinFilterType getJoinFilterType() {
        return JoinFilterType.FILTER_TYPE_NONE;
    }

    @Override
    public boolean isAccessible() {
        return false;
    }

    @Override
    public String getFJOAdvancedProperty() {
        return null;
    }

}
