package com.norbevia.xqe.metadata.record;

import com.norbevia.xqe.metadata.MetadataKey;
import com.norbevia.xqe.util.xml.serializer.XMLElement;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Provides a collection of members defined in a cube. Hierarchy named set
 * records are restricted to all members of the same hierarchy.
 *
 */
@XMLElement public class HierarchyNamedSetRecord
    extends NamedSetRecord
  {
  @XMLElement
  private String dimensionName   = "";
  @XMLElement
  private String hierarchyName   = "";


  /**
   * Returns the record type. Record types are used to differentiate between
   * the various metadata records.
   *
   * @return the &quot;HIERARCHYNAMEDSET&quot; record type.
   */
  @Override
  public RecordType getRecordType()
    {
    return RecordType.HIERARCHYNAMEDSET;
    }


  /**
   * Returns a unique key identifying this record. Metadata record keys are
   * the concatenation of the record's type, catalog name, schema name, cube
   * name, hierarchy name, & unique set name.
   *
   * @return a unique key identifying this metadata record.
   */
  @Override
  public MetadataKey uniqueKey()
    {
    // The key is built on the first call and then kept. Changing a name after that does not change
    // the key.
    if (null == this.cachedUniqueKey)
      {
      // The hierarchy name is part of the key, but the dimension name is not.
      Object[] components = {getRecordType(),
                             getCatalogName(),
                             getSchemaName(),
                             getCubeName(),
                             getHierarchyName(),
                             getUniqueName()};
      this.cachedUniqueKey = new MetadataKey(components);
      }
    return this.cachedUniqueKey;
    }


  /**
   * Returns the dimension name.
   *
   * @return the dimension name.
   */
  public String getDimensionName()
    {
    return this.dimensionName;
    }


  /**
   * Returns the hierarchy name.
   *
   * @return the hierarchy name.
   *
   */
  public String getHierarchyName()
    {
    return this.hierarchyName;
    }


  /**
   * Sets the dimension name to the specified string.
   *
   * @param theDimensionName The new dimension name; must not be
   *   <code>null</code>; may be <code>""</code>.
   * @throws IllegalArgumentException if
   *   <code>theDimensionName==null</code>.
   */
  public void setDimensionName(String theDimensionName)
    {
    assertNotNull(theDimensionName);
    // Both fields start as "" and their setters reject null, so externalize never writes the -1
    // null marker for them.
    this.dimensionName = internalizeString(theDimensionName);
    }


  /**
   * Sets the hierarchy name to the specified string.
   *
   * @param theHierarchyName The new hierarchy name; must not be
   *   <code>null</code>; may be <code>""</code>.
   * @throws IllegalArgumentException if
   *   <code>theHierarchyName==null</code>.
   */
  public void setHierarchyName(String theHierarchyName)
    {
    assertNotNull(theHierarchyName);
    this.hierarchyName = internalizeString(theHierarchyName);
    }


  /**
   * Writes this record to the specified data output.
   *
   * @param output the data output.
   * @throws IOException if an I/O error occurs.
   */
  @Override
  public void externalize(DataOutput output)
    throws IOException
    {
    // The superclass data comes first, then the dimension name and then the hierarchy name.
    // deexternalize must read them in this same order.
    super.externalize(output);

    ExternalizeUtil.externalizeString(output, getDimensionName());
    ExternalizeUtil.externalizeString(output, getHierarchyName());
    }



  /**
   * Reads this record from the specified data input.
   *
   * @param input the data input.
   * @throws IOException if an I/O error occurs.
   */
  @Override
  public void deexternalize(DataInput input)
    throws IOException
    {
    super.deexternalize(input);

    // A null read here would be rejected by the setter's null check.
    setDimensionName(ExternalizeUtil.deexternalizeString(input));
    setHierarchyName(ExternalizeUtil.deexternalizeString(input));
    }


  /**
   * Makes a copy of this object. The copy is set to contain exactly the same
   * metadata fields as the original.
   *
   * @param theCopy the copy that we are assigning our attributes to
   *
   */
  public void copyTo(HierarchyNamedSetRecord theCopy)
    {
    // The superclass copy runs first, and the names and expression are then set again on the copy.
    super.copyTo(theCopy);

    theCopy.setCatalogName(getCatalogName());
    theCopy.setSchemaName(getSchemaName());
    theCopy.setCubeName(getCubeName());
    theCopy.setDimensionName(getDimensionName());
    theCopy.setHierarchyName(getHierarchyName());
    theCopy.setExpression(getExpression());
    }


  /**
   * Returns a copy of this object.
   *
   * @return a copy of this object.
   */
  @Override
  public Object copy()
    {
    // The copy is a new record filled by copyTo; it does not share this record's key cache.
    HierarchyNamedSetRecord clonedRecord = new HierarchyNamedSetRecord();
    copyTo(clonedRecord);
    return clonedRecord;
    }

  }
