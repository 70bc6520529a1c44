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
public final class HierarchyType extends DataType
{
  static final long serialVersionUID = 544335555659999666L;

  // Name of the object type.
  public static final String TYPE_NAME = "hierarchy";

  /**
   * The singleton instance of the hierarchy type.
   */
  public static final HierarchyType HIERARCHYTYPE = new HierarchyType();

  /**
   * Default constructor.
   */
  private HierarchyType()
  {
      // Same METADATATYPE sub type as DimensionType, and the type code is what tells them apart.
      super( (byte) 30, DataSubType.METADATATYPE );
    }

  /**
   * Create a new empty data value for a hierarchy.
   *
   * @return IValue Empty new hierarchy value.
   */
  @Override
  public IValue createValue()
  {
    return DataValueFactory.createVarcharValue();
    }

  /**
   * What is the byte count of the encoding of one hierarchy.
   *
   * @return The byte count of the encoding of one hierarchy.
   */
  @Override
  public int getEncodedValueSize()
  {
    return VarcharValue.getEncodedSize();
    }

  /**
   * Gets type name for the object type.
   *
   * @return - hierarchyType type name.
   */
  @Override
  public String getTypeName()
  {
      return TYPE_NAME;
    }
}
