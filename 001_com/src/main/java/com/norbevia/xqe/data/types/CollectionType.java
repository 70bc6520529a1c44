package com.norbevia.xqe.data.types;

import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.data.DataType;

public abstract class  CollectionType extends DataType
{
    /// Required for serialisable objects in java
    private static final long serialVersionUID = 1L;
    
    /**
     * Element type. Subclasses set it, and it stays null until they do.
     */
    protected IDataType dataType;

  /**
   * Create the type from the instance of the object type.
   *
   * @param dType Type of data
   */
  protected CollectionType( byte dType )
  {
    super( dType, DataSubType.COLLECTIONTYPE );
  }
  
  /**
   * May return null, as for ArrayType.ARRAYTYPE.
   */
  public IDataType getElementType()
  {
      return dataType;
  }
}
