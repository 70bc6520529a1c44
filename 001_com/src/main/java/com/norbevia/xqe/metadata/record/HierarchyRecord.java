package com.norbevia.xqe.metadata.record;

import com.norbevia.xqe.metadata.MetadataKey;
import com.norbevia.xqe.util.xml.serializer.XMLElement;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Provides a collection of levels defined in a cube which identify hierarchy
 * attributes describing the levels.
 *
 */
@XMLElement public class HierarchyRecord
    extends MetadataRecord
  {
  private static final String ATTRIBUTE_HIERARCHY = "SSAS_Attribute_Hierarchy";
  private static final String DISPLAY_PATH   = "Display_Path";
  private static final String VALID_TO        = "Valid_To";
  private static final String VALID_FROM      = "Valid_From";
  private static final String IS_HIDDEN       = "Is_Hidden";
  private static final String IS_NOT_ACCESSIBLE  = "Is_Not_Accessible";

  /** The structure field: Bit flag for parent/child structure. */
  public static final int PARENTCHILD_BIT = 1;

  /** The structure field: Bit flag for ragged voids in structure. */
  public static final int RAGGED_BIT = 2;

  /** The structure field: Bit flag for balanced leaves in structure. */
  public static final int BALANCED_BIT = 4;

  /** The catalog (aka database) name. */
  @XMLElement private String catalogName             = "";

  /** The schema (aka owner) name. */
  @XMLElement private String schemaName              = "";

  /** The cube name for this hierarchy. */
  @XMLElement private String cubeName                = "";

  /** The unique dimension name. */
  @XMLElement private String dimensionUniqueName     = "";

  /** The MDX-style unique name for the default member. */
  @XMLElement private String defaultMemberUniqueName = "";

  /** The MDX-style unique name for the highestRollupMember. */
  @XMLElement private String highestRollupMemberUniqueName = null;

  /** The attribute hierarchy cardinality. */
  @XMLElement private int cardinality = 0;

  /** The structure. */
  @XMLElement private byte structure = 0;


  /**
   * Returns the record type. Record types are used to differentiate between
   * the various metadata records.
   *
   * @return the &quot;HIERARCHY&quot; record type.
   */
  @Override
  public RecordType getRecordType()
    {
    return RecordType.HIERARCHY;
    }


  /**
   * Returns a unique key identifying this record. Metadata record keys are
   * the concatenation of the record's type, catalog name, schema name, cube
   * name, & unique name.
   *
   * @return a unique key identifying this metadata record.
   */
  @Override
  public MetadataKey uniqueKey()
    {
    // The key is built once and kept. The dimension and default member names are not part of it.
    if (null == this.cachedUniqueKey)
      {
      Object[] components = {getRecordType(),
                             getCatalogName(),
                             getSchemaName(),
                             getCubeName(),
                             getUniqueName()};
      this.cachedUniqueKey = new MetadataKey(components);
      }
    return this.cachedUniqueKey;
    }


  /**
   * Returns the catalog name.
   *
   * @return the catalog name.
   */
  public String getCatalogName()
    {
    return this.catalogName;
    }


  /**
   * Returns the schema name.
   *
   * @return the schema name.
   */
  public String getSchemaName()
    {
    return this.schemaName;
    }


  /**
   * Returns the cube name.
   *
   * @return the cube name.
   */
  public String getCubeName()
    {
    return this.cubeName;
    }


  /**
   * Returns the unique dimension name.
   *
   * @return the unique dimension name.
   */
  public String getDimensionUniqueName()
    {
    return this.dimensionUniqueName;
    }


  /**
   * Returns the default member unique name.
   *
   * @return the default member unique name.
   */
  public String getDefaultMemberUniqueName()
    {
    return this.defaultMemberUniqueName;
    }

  
  /**
   * Returns the highest rollup member unique name.
   *
   * @return the highest rollup member unique name.
   */
  public String getHighestRollupMemberUniqueName()
    {
    return this.highestRollupMemberUniqueName;
    }

  
  /**
   * Returns an integer indicating the number of members in the attribute
   * hierarchy.
   *
   * @return the attribute hierarchy cardinality.
   */
  public int getCardinality()
    {
    return this.cardinality;
    }


  /**
   * Returns an integer whose binary value indicates the structure of the
   * attribute hierarchy.  Supported bit fields are:
   * <ul>
   * <li><tt>PARENTCHILD_BIT = 1</tt></li>
   * <li><tt>RAGGED_BIT = 2</tt></li>
   * <li><tt>BALANCED_BIT = 4</tt></li>
   * </ul>
   *
   * @return the attribute hierarchy structure.
   */
  protected byte getStructure()
    {
    return this.structure;
    }


  /**
   * Returns <tt>true</tt> if the hierarchy is hidden.
   *
   * @return <tt>true</tt> if the hierarchy is hidden;
   * <tt>false</tt> otherwise.
   */
  public boolean isHidden()
    {
    // An absent dynamic field counts as not hidden.
    Boolean hidden = getDynamicFieldAsBoolean(IS_HIDDEN);
    if (null != hidden)
      {
      return hidden;
      }
    else
      {
      return false;
      }
    }


  /**
   * Returns <tt>true</tt> if the hierarchy is not accessible.
   *
   * @return <tt>true<tt> if the hierarchy is not accessible;
   * <tt>false</tt> otherwise.
   */
  public boolean isNotAccessible()
    {
    // An absent dynamic field counts as accessible.
    Boolean notAccessible=getDynamicFieldAsBoolean(IS_NOT_ACCESSIBLE);
    if (null != notAccessible)
      {
      return notAccessible;
      }
    else
      {
      return false;
      }
    }


  /**
   * Returns <tt>true</tt> if the hierarchy is a parent/child structure.
   *
   * @return <tt>true<tt> if the hierarchy is parent/child;
   * <tt>false</tt> otherwise.
   */
  public boolean isParentChild()
    {
    // Only this bit is tested, so the other structure bits do not affect the result.
    return (this.structure & PARENTCHILD_BIT) == PARENTCHILD_BIT;
    }


  /**
   * Returns <tt>true</tt> if the hierarchy contains ragged voids.
   *
   * @return <tt>true<tt> if the hierarchy contains ragged voids;
   * <tt>false</tt> otherwise.
   */
  public boolean isRagged()
    {
    return (this.structure & RAGGED_BIT) == RAGGED_BIT;
    }


  /**
   * Returns <tt>true</tt> if the hierarchy contains balanced leaves.
   *
   * @return <tt>true<tt> if the hierarchy contains balanced leaves;
   * <tt>false</tt> otherwise.
   */
  public boolean isBalanced()
    {
    return (this.structure & BALANCED_BIT) == BALANCED_BIT;
    }

  /**
   * Sets the catalog name to the specified string.
   *
   * @param theCatalogName The new catalog name; must not be <code>null</code>;
   *   may be "".
   * @throws IllegalArgumentException if <code>theCatalogName==null</code>.
   */
  public void setCatalogName(String theCatalogName)
    {
    assertNotNull(theCatalogName);
    this.catalogName = internalizeString(theCatalogName);
    }


  /**
   * Sets the schema name to the specified string.
   *
   * @param theSchemaName The new schema name; must not be <code>null</code>;
   *   may be "".
   * @throws IllegalArgumentException if <code>theSchemaName==null</code>.
   */
  public void setSchemaName(String theSchemaName)
    {
    assertNotNull(theSchemaName);
    this.schemaName = internalizeString(theSchemaName);
    }


  /**
   * Sets the cube name to the specified string.
   *
   * @param theCubeName The new cube name; must not be <code>null</code>;
   *   may be "".
   * @throws IllegalArgumentException if <code>theCubeName==null</code>.
   */
  public void setCubeName(String theCubeName)
    {
    assertNotNull(theCubeName);
    this.cubeName = internalizeString(theCubeName);
    }


  /**
   * Sets the unique dimension name to the specified string.
   *
   * @param theDimensionUniqueName The new dimension unique name;
   *   must not be <code>null</code>; may be "".
   * @throws IllegalArgumentException if
   *   <code>theDimensionUniqueName==null</code>.
   */
  public void setDimensionUniqueName(String theDimensionUniqueName)
    {
    assertNotNull(theDimensionUniqueName);
    this.dimensionUniqueName = internalizeString(theDimensionUniqueName);
    }


  /**
   * Sets the default member unique name to the specified string.
   *
   * @param theDefaultMemberUniqueName The new default member unique name;
   *   must not be <code>null</code>; may be "".
   * @throws IllegalArgumentException if
   *   <code>theDefaultMemberUniqueName==null</code>.
   */
  public void setDefaultMemberUniqueName(String theDefaultMemberUniqueName)
    {
    assertNotNull(theDefaultMemberUniqueName);
    this.defaultMemberUniqueName = internalizeString(theDefaultMemberUniqueName);
    }


  /**
   * Sets the highest rollup member unique name to the specified string.
   *
   * @param theHighestRollupMemberUniqueName The new highest rollup member unique name;
   *   may be <code>null</code>.
   */
  public void setHighestRollupMemberUniqueName(String theHighestRollupMemberUniqueName)
    {
    // This is the only name setter here that accepts null.
    this.highestRollupMemberUniqueName = internalizeString(theHighestRollupMemberUniqueName);
    }
  

  /**
   * Sets the cardinality to the specified integer.
   *
   * @param theCardinality The new cardinality.
   */
  public void setCardinality(int theCardinality)
    {
    this.cardinality = theCardinality;
    }


  /**
   * Sets the structure to the specified byte, A value of
   * <tt>parentChild | ragged</tt> would indicate that the attribute hierarchy
   * contains ragged leaves and is represented as a parent/child.
   *
   * @param theStructure The new structure.
   */
  public void setStructure(byte theStructure)
    {
    this.structure = theStructure;
    }


  /**
   * Sets whether the hierarchy is a parent/child structure.
   *
   * @param value <tt>true<tt> if the hierarchy is parent/child;
   * <tt>false</tt> otherwise.
   */
  public void setParentChild(boolean value)
    {
    if (value)
      {
      // Setting or clearing this bit leaves the ragged and balanced bits as they are.
      this.structure |= PARENTCHILD_BIT;
      }
    else
      {
      // ~PARENTCHILD_BIT clears only bit 1. For example, a structure of 7 becomes 6.
      this.structure &= ~PARENTCHILD_BIT;
      }
    }


  /**
   * Sets whether the hierarchy is a contains ragged voids.
   *
   * @param value <tt>true<tt> if the hierarchy contains ragged voids;
   * <tt>false</tt> otherwise.
   */
  public void setRagged(boolean value)
    {
    if (value)
      {
      this.structure |= RAGGED_BIT;
      }
    else
      {
      this.structure &= ~RAGGED_BIT;
      }
    }


  /**
   * Sets whether the hierarchy is a contains balanced leaves.
   *
   * @param value <tt>true<tt> if the hierarchy contains balanced leaves;
   * <tt>false</tt> otherwise.
   */
  public void setBalanced(boolean value)
    {
    if (value)
      {
      this.structure |= BALANCED_BIT;
      }
    else
      {
      this.structure &= ~BALANCED_BIT;
      }
    }


  /**
   * Sets whether the hierarchy is hidden.
   *
   * @param theIsHidden <tt>true</tt> if the hierarchy is hidden;
   *   <tt>false</tt> otherwise.
   */
  public void setHidden(Boolean theIsHidden)
    {
    // The flag is kept as a dynamic field rather than in the structure byte.
    setDynamicFieldAsBoolean(IS_HIDDEN, theIsHidden);
    }


  /**
   * Sets whether the hierarchy is not accessible.
   *
   * @param theIsNotAccessible <tt>true</tt> if the hierarchy is not accessible;
   *   <tt>false</tt> otherwise.
   */
  public void setNotAccessible(Boolean theIsNotAccessible)
    {
    setDynamicFieldAsBoolean(IS_NOT_ACCESSIBLE, theIsNotAccessible);
    }


  /**
   * This may return null when the flag was never set, unlike isHidden, which falls back to false.
   */
  public Boolean getAttributeHierarchy()
    {
    return getDynamicFieldAsBoolean(ATTRIBUTE_HIERARCHY);
    }


  public void setAttributeHierarchy(boolean attributeHierarchy)
    {
    setDynamicFieldAsBoolean(ATTRIBUTE_HIERARCHY, attributeHierarchy);
    }


  public String getDisplayPath()
    {
    return getDynamicFieldAsString(DISPLAY_PATH);
    }


  public void setDisplayPath(String displayPath)
    {
    setDynamicFieldAsString(DISPLAY_PATH, displayPath);
    }


  public String getValidFrom()
    {
    return getDynamicFieldAsString(VALID_FROM);
    }


  public void setValidFrom(String validFrom)
    {
    setDynamicFieldAsString(VALID_FROM, validFrom);
    }


  public String getValidTo()
    {
    return getDynamicFieldAsString(VALID_TO);
    }


  public void setValidTo(String validTo)
    {
    setDynamicFieldAsString(VALID_TO, validTo);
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
    // The superclass data comes first, then six strings, the cardinality int and the structure
    // byte. deexternalize reads them in this same order.
    super.externalize(output);

    ExternalizeUtil.externalizeString(output, getCatalogName());
    ExternalizeUtil.externalizeString(output, getSchemaName());
    ExternalizeUtil.externalizeString(output, getCubeName());
    ExternalizeUtil.externalizeString(output, getDimensionUniqueName());
    ExternalizeUtil.externalizeString(output, getDefaultMemberUniqueName());
    ExternalizeUtil.externalizeString(output, getHighestRollupMemberUniqueName());
    output.writeInt(getCardinality());
    // Only one byte of the structure is stored.
    output.writeByte(getStructure());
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

    setCatalogName(ExternalizeUtil.deexternalizeString(input));
    setSchemaName(ExternalizeUtil.deexternalizeString(input));
    setCubeName(ExternalizeUtil.deexternalizeString(input));
    setDimensionUniqueName(ExternalizeUtil.deexternalizeString(input));
    setDefaultMemberUniqueName(ExternalizeUtil.deexternalizeString(input));
    // A stored null is accepted here, because this setter has no null check.
    setHighestRollupMemberUniqueName(ExternalizeUtil.deexternalizeString(input));
    setCardinality(input.readInt());
    setStructure(input.readByte());
    }
  
  
  /**
   * Makes a copy of this object. The copy is set to contain exactly the same
   * metadata fields as the original.
   *
   * @param theCopy the copy that we are assigning our attributes to
   *
   */
  public void copyTo(HierarchyRecord theCopy)
    {
    // The superclass copy runs first, then the fields declared in this class.
    super.copyTo(theCopy);

    theCopy.setCatalogName(getCatalogName());
    theCopy.setSchemaName(getSchemaName());
    theCopy.setCubeName(getCubeName());
    theCopy.setDimensionUniqueName(getDimensionUniqueName());
    theCopy.setDefaultMemberUniqueName(getDefaultMemberUniqueName());
    theCopy.setHighestRollupMemberUniqueName(getHighestRollupMemberUniqueName());
    theCopy.setCardinality(getCardinality());
    theCopy.setStructure(getStructure());
    }


  /**
   * Returns a shallow copy of this object.
   *
   * @return a copy of this object.
   */
  @Override
  public Object copy()
    {
    HierarchyRecord clonedRecord = new HierarchyRecord();
    copyTo(clonedRecord);
    return clonedRecord;
    }
  
  }
