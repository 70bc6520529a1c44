package com.norbevia.xqe.data.providers.olap.tm1rest.utils;

import com.norbevia.xqe.data.types.IDataType;

/**
 * Interface that is implemented by TM1 MDM Properties. This interface resembles a property and gives
 * access to the name of the property as well as the XQE data type
 */
public interface ITM1Property {
  /**
   * Return the name of the property as it will appear in TM1's REST
   */
  public String getPropertyName();

  /**
   * Return the XQE DataType related to this property
   */
  public IDataType getDataType();
}
