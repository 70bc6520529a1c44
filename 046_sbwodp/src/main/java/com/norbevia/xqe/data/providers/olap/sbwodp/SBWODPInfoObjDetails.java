/*
 * Holds the descriptive fields of one InfoObject behind plain setters and getters, and decides
 * whether it is a date. setIsDateType flags names listed in DATE_DIMENSIONS, and isDateType also
 * accepts a DATS OLAP or ABAP type.
 */
package com.norbevia.xqe.data.providers.olap.sbwodp;

import java.util.Arrays;
import java.util.List;

//Details of an InfoObject
public class SBWODPInfoObjDetails
{
  private String name = "";
  private String dimGroup = "";
  /**
   * Unlike the other strings, stays null until set.
   */
  private String dimGroupDesc;
  private String abapType = "";
  private String olapType = "";
  private boolean isDateType = false;
  private boolean hasTimeDepText = false;
  private String textTable = "";

  /**
   * Names of the dimensions that are always treated as dates
   */
  public static final List<String> DATE_DIMENSIONS = Arrays.asList("0DATE", "0CALDAY",
      "0DATEBIRTH", "0DATETO", "0DATEFROM", "0VALIDTO", "0VALIDFROM", "0LAST_DUNN");

  // setter and getter methods

  public String getName()
  {
    return name;
  }

  public void setName(String n)
  {
    name = n;
  }

  public String getDimGroup()
  {
    return dimGroup;
  }

  public void setDimGroup(String n)
  {
    dimGroup = n;
  }

  public String getDimGroupDescription()
  {
    return dimGroupDesc;
  }

  public void setDimGroupDescription(String n)
  {
    dimGroupDesc = n;
  }

  public String getAbapType()
  {
    return abapType;
  }

  public void setAbapType(String a)
  {
    abapType = a;
  }

  public String getOlapType()
  {
    return olapType;
  }

  public void setOlapType(String o)
  {
    olapType = o;
  }

  /**
   * Reads name at call time, so call it after setName; a later setName does not refresh the flag.
   */
  public void setIsDateType()
  {
    isDateType = DATE_DIMENSIONS.contains(name);
  }

  public boolean isDateType()
  {
    // An empty name yields false, even when the flag is set or a type is DATS.
    if (name.equals("")) return false;
    // DATS olap or abap types also count as dates
    if (!isDateType && !"DATS".equals(olapType) && !"DATS".equals(abapType))
    {
      return false;
    }
    else
    {
      return true;
    }
  }

  public boolean hasTimeDepText()
  {
    return hasTimeDepText;
  }

  public void setHasTimeDepText(boolean b)
  {
    hasTimeDepText = b;
  }

  public String getTextTable()
  {
    return textTable;
  }

  public void setTextTable(String t)
  {
    textTable = t;
  }
}
