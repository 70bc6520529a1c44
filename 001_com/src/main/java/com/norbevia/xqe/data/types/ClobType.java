package com.norbevia.xqe.data.types;

import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.data.DataType;
import com.norbevia.xqe.data.values.ClobValue;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;

/**
 * Long-text type that shares the blob sub type with BlobType, so isClob is what tells the two
 * apart.
 */
public final class ClobType extends DataType
{
  static final long serialVersionUID = -8678804802079977295L;
  // Name of the object type.
  public static final String TYPE_NAME = "clob";
  public static final String MODEL_TYPE_NAME = "textBlob";

  /**
   * The singleton instance of the clob type.
   */
  public static final ClobType CLOBTYPE = new ClobType();

  /**
   * Default constructor.
   */
  private ClobType()
  {
    // The sub type is BLOBTYPE, not a text sub type, so checks by sub type group this with
    // BlobType.
    super( (byte) 46, DataSubType.BLOBTYPE );
  }


  /* (non-Javadoc)
   * @see com.norbevia.xqe.data.types.IDataType#createValue()
   */
  @Override
  public IValue createValue()
  {
    return DataValueFactory.createClobValue( this );
  }


  /* (non-Javadoc)
   * @see com.norbevia.xqe.data.types.IDataType#getEncodedValueSize()
   */
  @Override
  public int getEncodedValueSize()
  {
    return ClobValue.getEncodedSize();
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
   * @return Boolean whether the type is a long text blob
   */

  @Override
  public boolean isClob()
  {
    return true;
  }

  /**
   * @return the java.sql.Types.CLOB value
   */
  @Override
  public int getJDBCType()
  {
    return 2005; // CLOB value in java.sql.Types
  }  
 
}
