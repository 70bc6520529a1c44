/*
 * A module-level query parameter with a data type and its own value holder. It also has fields for
 * value operators, an inversion flag and a value kind; these start empty or null and are left to
 * subclasses and package code to set.
 */
package com.norbevia.xqemoser;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.query.parameters.ParameterValues;

import java.util.ArrayList;
import java.util.List;

public class MoserParameter extends Parameter{

  protected ParameterValues values = null;
  
  protected List<String> valueOps = new ArrayList<String>();
  
  protected Boolean invert = null;
  
  public enum VALUE_TYPE {
    // No value set.
    INVALID,
    // is NULL
    ISNULL,
    // a simple value
    SIMPLE,
    // a range between two values
    RANGE,
    MUN
  };

  protected VALUE_TYPE valueType = null;
  
  public MoserParameter(String name, IDataType dataType) {
    super(name);
    super.setDataType(dataType);
    // The holder is bound to this parameter, and getParameterValueItems returns this same object
    // on every call.
    values = new ParameterValues(this);
  }
  
  @Override
  public LOCATION getLocation(){
    return Parameter.LOCATION.MODULE;
  }

  @Override
  public ParameterValues getParameterValueItems() {
    return values;
  }

}
