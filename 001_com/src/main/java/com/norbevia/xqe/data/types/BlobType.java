package com.norbevia.xqe.data.types;

import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.data.DataType;
import com.norbevia.xqe.data.values.BlobValue;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;

/**
 * Large binary object type with a single instance. It overrides no length or precision methods, so
 * those come from DataType.
 */
public final class BlobType extends DataType
{
  static final long serialVersionUID = -8678804802079977295L;
  // Name of the object type.
  public static final String TYPE_NAME = "blob";

  /**
   * The singleton instance of the blob type.
   */
  public static final BlobType BLOBTYPE = new BlobType();

  /**
   * Default constructor.
   */
  private BlobType()
  {
    // The blob sub type is shared with ClobType, which passes the same value.
    super( (byte) 18, DataSubType.BLOBTYPE );
  }

  /* (non-Javadoc)
   * @see com.norbevia.xqe.data.types.IDataType#createValue()
   */
  @Override
  public IValue createValue()
  {
    return DataValueFactory.createBlobValue( this );
  }

  /* (non-Javadoc)
   * @see com.norbevia.xqe.data.types.IDataType#getEncodedValueSize()
   */
  @Override
  public int getEncodedValueSize()
  {
    return BlobValue.getEncodedSize();
  }

  /* (non-Javadoc)
   * @see com.norbevia.xqe.data.types.IDataType#getTypeName()
   */
  @Override
  public String getTypeName()
  {
    return TYPE_NAME;
  }


   /**
     * @return the java.sql.Types.BLOB value
     */
    @Override
    public int getJDBCType()
    {
        return 2004; // BLOB value in java.sql.Types
    }
}
