package com.norbevia.xqe.data.types;

import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.data.DataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.VarcharValue;

/**
 * Metadata type whose values are plain varchar values, so value creation and size follow
 * VarcharValue.
 */
public final class DimensionType extends DataType
{
  static final long serialVersionUID = 544335555650706666L;

  // Name of the object type.
  public static final String TYPE_NAME = "dimension";

  /**
   * The singleton instance of the dimension type.
   */
  public static final DimensionType DIMENSIONTYPE = new DimensionType();

  /**
   * default <code>DimensionType</code> constructor.
   */
  private DimensionType()
  {
    // Shares METADATATYPE with HierarchyType, and only the type code differs.
    super( (byte) 27, DataSubType.METADATATYPE );
  }

  /**
   * Create a new empty data value for a dimension.
   *
   * @return IValue Empty new dimension value.
   */
  @Override
  public IValue createValue()
  {
    return DataValueFactory.createVarcharValue();
  }

  /**
   * Gets the byte count that encodes one dimension value.
   *
   * @return The byte count that encodes one dimension value.
   */
  @Override
  public int getEncodedValueSize()
  {
    return VarcharValue.getEncodedSize();
  }

  /**
   * Gets type name for the object type.
   *
   * @return - dimensionType type name.
   */
  @Override
  public String getTypeName()
  {
    return TYPE_NAME;
  }
}
