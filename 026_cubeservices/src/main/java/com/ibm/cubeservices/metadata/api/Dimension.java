package com.ibm.cubeservices.metadata.api;

import com.ibm.jndisp.util.TextArrayRef;

import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

public class Dimension extends MetaObjectBase
{

  // 
  // Data
  // 
  private UniqueVector mAttributeCol;
  private UniqueVector mJoinCol;
  private UniqueVector mLevelCol;
  private UniqueVector mHierarchyCol;
  private int mDimensionType;
  private String      mCategory;

  // 
  // Dimension type constants
  // 
  public static final int REGULAR_DIMENSION = 0;
  public static final int TIME_DIMENSION = 1;

  //
  // Cube dimension category constants
  //
  public static final String PUBLIC_DIMENSION = "public";
  public static final String PRIVATE_DIMENSION = "private";

  // 
  // XML object labels
  // 
  public static final String cubeDimensionObjLabel = "cubeDimension";


  // 
  // Constructors
  // 
  public Dimension(String schema, String name)
  {
    super(schema, name);
    this.initialize();
  }
  Dimension(String contents)
  {
    super(contents);
    this.initialize();
  }

  // 
  // Base class initialization
  // 
  void initialize()
  {
    // Each collection starts with a fixed capacity and grows by the second number when full.
    mAttributeCol = new UniqueVector(4,4);
    mJoinCol = new UniqueVector(2,2);
    mLevelCol = new UniqueVector(4,4);
    mHierarchyCol = new UniqueVector(2,2);
    mDimensionType = REGULAR_DIMENSION;
    mCategory = PUBLIC_DIMENSION;
  }

  /** Get a cube construct's category, which is either
    * a public dimension or a private dimension
    * 
    * @return  a string representing a cube construct's category, 
    *          which is either Dimension.PUBLIC_DIMENSION or Dimension.PRIVATE_DIMENSION.
    */ 
  public String getCategory()
  {
    return mCategory;
  }

  /** Set a cube construct's category.
    * 
    * @param category     a string representing a cube construct's category, 
    *                     which is either Dimension.PUBLIC_DIMENSION or Dimension.PRIVATE_DIMENSION.
    */ 
  public void setCategory(String category) 
  {
    mCategory = category;
  }

  /** Get dimension type
    *
    * The value is either REGULAR_DIMENSION or TIME_DIMENSION.
    */ 
  public int getDimensionType()
  {
    return mDimensionType;
  }

  /** Set dimension type
    *
    * The value is REGULAR_DIMENSION or TIME_DIMENSION.
    */ 
  public void setDimensionType(int type)
  {
    // Values other than REGULAR_DIMENSION or TIME_DIMENSION only print a message and keep the
    // current type.
    if (type == REGULAR_DIMENSION ||
        type == TIME_DIMENSION)
      mDimensionType = type;
    else
      System.out.println("Invalud dimension type value");
  }

  /** Get an attribute object by its ID
    * 
    * @param   ID         the UID of the attribute
    * @return             an attribute object if found, null otherwise
    */    
  public Attribute getAttribute(String ID)
  {
    return ((Attribute) mAttributeCol.getObject(ID));
  }
  
  /** Get an attribute object by its schema and name
    * 
    * @param   schema     the schema name of the attribute searched
    * @param   name       the name of the attribute searched
    * @return             an attribute object if found, null otherwise
    */    
  public Attribute getAttribute(String schema, String name)
  {
    return ((Attribute) mAttributeCol.getObject(schema, name));
  }

  /** Get an attribute object
    * 
    * The attribute searched is identified by the object passed in.
    * 
    * @param   value      the attribute object searched
    * @return             an attribute object if found, null otherwise
    */    
  public Attribute getAttribute(Attribute value)
  {
    return ((Attribute) mAttributeCol.getObject(value));
  }
  
  /** Get an attribute object
    * 
    * The attribute searched is identified by the object passed in.
    * If there is a complete match (i.e. both name and properties match)
    * with an existing same-named attribute, the existing object will be
    * returned.
    * 
    * @param   value      the attribute object searched
    * @return             an attribute object if found, null otherwise
    */    
  public Attribute getAttribute2(Attribute value)
  {
    return ((Attribute) mAttributeCol.getObject2(value));
  }

  /** Set an attribute object
    * 
    * @param   attribute  the attribute object to be added
    */    
  public void setAttribute(Attribute attribute)
  {
    // add bypasses the duplicate name check that addAttribute performs through addObject.
    mAttributeCol.add(attribute);
  }
  
  /**
    * Add an attribute object
    * @param value - the new attribute to be added to the dimension.
    * @exception MetadataException if another attribute with the same name exists
    *            in the dimension already.
    * 
    */    
  public void addAttribute(Attribute value, MetadataMessage messages) throws MetadataException
  {
    mAttributeCol.addObject(value, messages);
  }
  
  /** Remove an attribute object
    * 
    * @param   value      the attribute object to be removed
    */    
  public void removeAttribute(Attribute value)
  {
    mAttributeCol.removeObject(value);
  }
  
  /**
    * Get a collection containing the dimension's 
    * attributes.
    * @return a UniqueVector containing all the attributes
    */    
  public UniqueVector getAttributeCol()
  {
    return mAttributeCol;
  }
  
  /**
    * Remove the attribute collection.
    */    
  public void removeAttributeCol()
  {
    mAttributeCol.removeAllElements();
  }
  


  /** Get a join object by its ID
    * 
    * @param   ID         the ID of the join
    * @return             a join object if found, null otherwise
    */    
  public Join getJoin(String ID)
  {
    return ((Join) mJoinCol.getObject(ID));
  }  

  /** Get a join object by its schema and name
    * 
    * @param   schema     the schema name of the join searched
    * @param   name       the name of the join searched
    * @return             a join object if found, null otherwise
    */    
  public Join getJoin(String schema, String name)
  {
    return ((Join) mJoinCol.getObject(schema, name));
  }  
  
  /** Get a join object
    * 
    * The join searched is identified by the object passed in.
    * 
    * @param   value      the join object searched
    * @return             a join object if found, null otherwise
    */    
  public Join getJoin(Join value)
  {
    return ((Join) mJoinCol.getObject(value));
  }  

  /**
    * Search the join collection for a join based on its content. 
    * If no join in the collection has the same content (schema
    * field excluded), then null is returned. Otherwise, return
    * the join object from the collection.
    * @param join - the join searched in the collection
    * @return a join object if found; otherwise, null.
    */    
  protected Join getJoinByContents(Join join)
  {
    // Returns the first join in order with equal contents; the schema is not part of that
    // comparison.
    int size = getJoinCol().size();
    for (int i=0; i < size; i++)
    {
      Join myJoin = (Join) getJoinCol().get(i);
      if (myJoin.equalsByContents(join)) 
        return myJoin;
    }
    return null;
  }
  
  /** Get a join object
    * 
    * The join searched is identified by the object passed in.
    * If there is a complete match (i.e. both name and properties match)
    * with an existing same-named join, the existing object will be
    * returned.
    * 
    * @param   value      the join object searched
    * @return             a join object if found, null otherwise
    */    
  public Join getJoin2(Join value)
  {
    return ((Join) mJoinCol.getObject2(value));
  }

  /** Set a join object
    * 
    * @param   join          a join object
    */    
  public void setJoin(Join join)
  {
    mJoinCol.add(join);
  }

  /**
    * Add a join object
    * @param value - the new join to be added to the dimension.
    * @exception MetadataException if another join with same name is in the dimension
    */    
  public void addJoin(Join value, MetadataMessage messages) throws MetadataException
  {
    mJoinCol.addObject(value, messages);
  }

  /** Remove a join object
    * 
    * @param   value      the join object to be removed
    */    
  public void removeJoin(Join value)
  {
    mJoinCol.removeObject(value);
  }
  
  /** Get a join collection
    * 
    * @return     a join collection
    */    
  public UniqueVector getJoinCol()
  {
    return mJoinCol;
  }  

  /**
    * Remove a join collection
    */    
  public void removeJoinCol()
  {
    mJoinCol.removeAllElements();
  }

  /** Get a level object by its ID
    * 
    * @param   ID         the ID of the level searched
    * @return             a level object if found, null otherwise
    */    
  public Level getLevel(String ID)
  {
    return ((Level) mLevelCol.getObject(ID));
  }
  
  /** Get a level object by its schema and name
    * 
    * @param   schema     the schema name of the level searched
    * @param   name       the name of the level searched
    * @return             a level object if found, null otherwise
    */    
  public Level getLevel(String schema, String name)
  {
    return ((Level) mLevelCol.getObject(schema, name));
  }

  /** Get a level object
    * 
    * The level searched is identified by the object passed in.
    * 
    * @param   value      the level object searched
    * @return             a level object if found, null otherwise
    */    
  public Level getLevel(Level value)
  {
    return ((Level) mLevelCol.getObject(value));
  }

  /** Get a level object
    * 
    * The level searched is identified by the object passed in.
    * If there is a complete match (i.e. both name and properties match)
    * with an existing same-named level, the existing object will be
    * returned.
    * 
    * @param   value      the level object searched
    * @return             a level object if found, null otherwise
    */    
  public Level getLevel2(Level value)
  {
    return ((Level) mLevelCol.getObject2(value));
  }

  /** Set a level object
    * 
    * @param   level      the level object to be added
    */    
  public void setLevel(Level level)
  {
    mLevelCol.add(level);
  }

  /**
    * Add a level object
    * @param value - the new level to be added to the dimension.
    * @exception MetadataException if another level with same name exists.
    */    
  public void addLevel(Level value, MetadataMessage messages) throws MetadataException
  {
    mLevelCol.addObject(value, messages);
  }

  /** Remove a level object
    * 
    * @param   value      the level object to be removed
    */    
  public void removeLevel(Level value)
  {
    mLevelCol.removeObject(value);
  }  

  /** Get a level collection
    * 
    * @return     a level collection
    */    
  public UniqueVector getLevelCol()
  {
    return mLevelCol;
  }

  /** Remove a level collection
    * 
    */    
  public void removeLevelCol()
  {
    mLevelCol.removeAllElements();
  }

  /** Get a hierarchy object by its ID
    * 
    * @param   ID         the ID of the hierarchy searched
    * @return             a hierarchy object if found, null otherwise
    */    
  public Hierarchy getHierarchy(String ID)
  {
    return ((Hierarchy) mHierarchyCol.getObject(ID));
  }   
  
  /** Get a hierarchy object by its name
    * 
    * @param   schema     the schema name of the hierarchy searched
    * @param   name       the name of the hierarchy searched
    * @return             a hierarchy object if found, null otherwise
    */    
  public Hierarchy getHierarchy(String schema, String name)
  {
    return ((Hierarchy) mHierarchyCol.getObject(schema, name));
  }   
  
  /** Get a hierarchy object
    * 
    * The hierarchy searched is identified by the object passed in.
    * 
    * @param   value      the hierarchy object searched
    * @return             a hierarchy object if found, null otherwise
    */    
  public Hierarchy getHierarchy(Hierarchy value)
  {
    return ((Hierarchy) mHierarchyCol.getObject(value));
  }

  /** Get a hierarchy object
    * 
    * The hierarchy searched is identified by the object passed in.
    * If there is a complete match (i.e. both name and properties match)
    * with an existing same-named hierarchy, the existing object will be
    * returned.
    * 
    * @param   value      the hierarchy object searched
    * @return             a hierarchy object if found, null otherwise
    */    
  public Hierarchy getHierarchy2(Hierarchy value)
  {
    return ((Hierarchy) mHierarchyCol.getObject2(value));
  }

  /** Set a hierarchy object
    * 
    * @param   hierarchy     a hierarchy object to be added
    */    
  public void setHierarchy(Hierarchy hierarchy)
  {
    mHierarchyCol.add(hierarchy);
  }

  /**
    * add a hierarchy object
    * @param value - the new hierarchy to be added to the dimension.
    * @exception MetadataException if another hierarchy with same name exists in the dimension. 
    */    
  public void addHierarchy(Hierarchy value, MetadataMessage messages) throws MetadataException
  {
    mHierarchyCol.addObject(value, messages);
  }

  /** Remove a hierarchy object
    * 
    * @param   value      a hierarchy object to be removed
    */    
  public void removeHierarchy(Hierarchy value)
  {
    mHierarchyCol.removeObject(value);
  } 

  /** Get a hierarchy collection
    * 
    * @return     a hierarchy collection
    */    
  public UniqueVector getHierarchyCol()
  {
    return mHierarchyCol;
  }   

  /** Remove a hierarchy collection
    * 
    */    
  public void removeHierarchyCol()
  {
    mHierarchyCol.removeAllElements();
  }

  /**
   * Returns the index past the type field, or -1 when it is not found; type names other than
   * "regular" and "time" leave the type unchanged.
   */
  public int findAndSetDimensionType(String inString,
                                     int startIndex)
  {
    int endIndex;
    Vector myVector = new Vector();
    endIndex = extractFieldValue(inString, 
                                 "type", startIndex, myVector);
    if (endIndex != -1)
    {
      String typeName = (String) myVector.get(0);
      if (typeName.equals("regular"))
        mDimensionType = Dimension.REGULAR_DIMENSION;
      else if (typeName.equals("time"))
        mDimensionType = Dimension.TIME_DIMENSION;
    }

    return endIndex;

  }
  /**
   * Children are read in a fixed order of attributes, joins, levels, then hierarchies, and each
   * search starts where the last match ended, so the input must follow that order.
   */
  void load(String construct,
            MetadataMessage messages) throws MetadataException
  {
    // 
    // Parse the string and initialize this dimension object
    // 

    int index=0, index1=0;
    Vector<String> content = new Vector<String>(1,1);
    int endIndex;
    // The one element slot is reused by findXMLContent to pass back the content found, so it must
    // exist before the first search.
    content.add("NA");

    // 
    // Add attribute objects
    // 
    while ((index1 = findXMLContent(construct, "attribute", index, content, messages)) != -1)
    {
      String attrString = content.get(0);
      Attribute attribute = new Attribute(attrString);
      // The parent is set before load, so the child can reach this dimension while it loads.
      attribute.setParent(this);
      attribute.load(attrString, messages);
      // addObject reports duplicate names through messages and may throw, which stops the whole
      // load.
      mAttributeCol.addObject(attribute, messages);
      index = index1;
    }

    // 
    // Add join objects
    // 
    while ((index1 = findXMLContent(construct, "join", index, content, messages)) != -1)
    {
      String joinString = content.get(0);
      Join join = new Join(joinString);
      join.setParent(this);
      join.findAndSetCategory(joinString);
      join.findAndSetJoinType(joinString);
      join.findAndSetCardinality(joinString);
      join.load(joinString, messages);
      mJoinCol.addObject(join, messages);
      index = index1;
    }

    // 
    // Add level objects
    // 
    while ((index1 = findXMLContent(construct, "level", index, content, messages)) != -1)
    {
      String levelString = content.get(0);
      Level level = new Level(levelString);
      level.setParent(this);
      // The level type is searched just after the functional dependency field when that field is
      // found, and from position 0 otherwise.
      endIndex = level.findAndSetFuncDep(levelString, 0);
      if (endIndex != -1)
        level.findAndSetLevelType(levelString, endIndex+1);
      level.load(levelString, messages);
      mLevelCol.addObject(level, messages);
      index = index1;
    }

    // 
    // Add hierarchy objects
    // 
    while ((index1 = findXMLContent(construct, "hierarchy", index, content, messages)) != -1)
    {
      String hierarchyString = content.get(0);
      Hierarchy hierarchy = new Hierarchy(hierarchyString);
      hierarchy.setParent(this);
      // Each hierarchy field is searched from just past the previous field when that field was
      // found, or from the start when it was not, so a missing field does not stop the rest from
      // being read.
      endIndex = hierarchy.findAndSetHierarchyType(hierarchyString, 0);
      if (endIndex != -1)
      {
        endIndex = hierarchy.findAndSetHierarchyDeployment(hierarchyString, endIndex + 1);
      }
      else
        endIndex = hierarchy.findAndSetHierarchyDeployment(hierarchyString, 0);
      if (endIndex != -1)
        endIndex = hierarchy.findAndSetHasAllLevel(hierarchyString, endIndex + 1);
      else
        endIndex = hierarchy.findAndSetHasAllLevel(hierarchyString, 0);

      if (endIndex != -1)
        endIndex = hierarchy.findAndSetAllLevelName(hierarchyString, endIndex + 1);
      else
        endIndex = hierarchy.findAndSetAllLevelName(hierarchyString, 0);

      if (endIndex != -1)
        endIndex = hierarchy.findAndSetFuncDep(hierarchyString, endIndex + 1);
      else
        endIndex = hierarchy.findAndSetFuncDep(hierarchyString, 0);

      if (endIndex != -1)
        endIndex = hierarchy.findAndSetShowMembers(hierarchyString, endIndex + 1);
      else
        endIndex = hierarchy.findAndSetShowMembers(hierarchyString, 0);

      hierarchy.load(hierarchyString, messages);
      mHierarchyCol.addObject(hierarchy, messages);
      index = index1;
    }

  }

  /**
   * Any type other than TIME_DIMENSION is written as "regular".
   */
  String getDimensionTypeString()
  {
    String typeName;
    typeName = "regular";
    if (mDimensionType == Dimension.TIME_DIMENSION)
      typeName = "time";
    return typeName;
  }

  public void dump(int indent, boolean bChildren)
  {
    int size, i;

    // 
    // Dump this object's data
    // 
    for (i=0; i<indent; i++)
    {
      System.out.print(" ");
    }
    System.out.println("-------------------------------------------------------------");

    for (i=0; i<indent; i++)
    {
      System.out.print(" ");
    }
    System.out.println("Dimension object: " + toString2() +
                       " ## Type: " + getDimensionTypeString() +
                       " ## Category: " + getCategory());

    // 
    // Dump this object's children
    // 
    if (bChildren == false) return ;

    size = mAttributeCol.size();
    for (i=0; i<size; i++)
    {
      Attribute myAttribute = (Attribute) mAttributeCol.get(i);

      myAttribute.dump(indent+2, true);
    }
    
    size = mJoinCol.size();
    for (i=0; i<size; i++)
    {
      Join myJoin = (Join) mJoinCol.get(i);

      myJoin.dump(indent+2, true);
    }
    
    size = mLevelCol.size();
    for (i=0; i<size; i++)
    {
      Level myLevel = (Level) mLevelCol.get(i);

      myLevel.dump(indent+2, true);
    }    

    size = mHierarchyCol.size();
    for (i=0; i<size; i++)
    {
      Hierarchy myHierarchy = (Hierarchy) mHierarchyCol.get(i);

      myHierarchy.dump(indent+2, true);
    }

  }

  //
  // Get base attribute of XML
  //
  String getXMLOutput(String objectLabel, 
                      int option)
  {
    // Options 1 and 2 leave out createTime and creator, option 0 writes them, and any other option
    // writes no start tag at all.
    if ((option == 1) ||
        (option == 2))
    {
      // A comment of "NA" or an empty comment leaves out the comments attribute.
      if (!getComment().equals("NA") && (getComment().length() != 0) )
        return "<" + objectLabel + 
          " name=\"" + convertToXMLChars(getName()) + 
          "\" schema=\"" + convertToXMLChars(getSchema()) +
          "\" businessName=\"" + convertToXMLChars(getBusinessName()) +
          "\" comments=\"" + convertToXMLChars(getComment()) + 
          "\" type=\"" + getDimensionTypeString() + "\">\r\n";
      else
        return "<" + objectLabel + 
          " name=\"" + convertToXMLChars(getName()) + 
          "\" schema=\"" + convertToXMLChars(getSchema()) +
          "\" businessName=\"" + convertToXMLChars(getBusinessName()) +
          "\" type=\"" + getDimensionTypeString() + "\">\r\n";
    }
    else if (option == 0)
    {
      if (!getComment().equals("NA") && (getComment().length() != 0) )
        return "<" + objectLabel + 
          " name=\"" + convertToXMLChars(getName()) + 
          "\" schema=\"" + convertToXMLChars(getSchema()) +
          "\" businessName=\"" + convertToXMLChars(getBusinessName()) +
          "\" createTime=\"" + getCreateTime() +
          "\" creator=\"" + getCreator() +
          "\" comments=\"" + convertToXMLChars(getComment()) + 
          "\" type=\"" + getDimensionTypeString() + "\">\r\n";
      else
        return "<" + objectLabel + 
          " name=\"" + convertToXMLChars(getName()) + 
          "\" schema=\"" + convertToXMLChars(getSchema()) +
          "\" businessName=\"" + convertToXMLChars(getBusinessName()) +
          "\" createTime=\"" + getCreateTime() +
          "\" creator=\"" + getCreator() +
          "\" type=\"" + getDimensionTypeString() + "\">\r\n";
    }
    else
      return "";
  }

  /**
   * Output that is not a FileWriter, OutputStreamWriter or TextArrayRef is ignored for this tag,
   * but the children still receive it. IO errors are printed and stop the rest of the output.
   */
  protected void writeXMLString(Object outputDev, int option)
  {
    int size, i;

    try
    {
      //
      // Write the base attribute of this object
      //
      if (outputDev instanceof FileWriter)
      {
        FileWriter fw = (FileWriter) outputDev;
        fw.write(getXMLOutput("dimension", option));
      }
      else if (outputDev instanceof OutputStreamWriter)
      {
        OutputStreamWriter osw = (OutputStreamWriter) outputDev;
        osw.write(getXMLOutput("dimension", option));
      }
      else if (outputDev instanceof TextArrayRef)
      {
        TextArrayRef ref = (TextArrayRef) outputDev;
        ref.appendText(getXMLOutput("dimension", option));
      }

      //
      // Write children's string
      //
      size = mAttributeCol.size();
      for (i=0; i<size; i++)
      {
        Attribute myAttribute = (Attribute) mAttributeCol.get(i);
        
        myAttribute.writeXMLString(outputDev, option);
      }

      size = mJoinCol.size();
      for (i=0; i<size; i++)
      {
        Join myJoin = (Join) mJoinCol.get(i);
        
        myJoin.writeXMLString(outputDev, option);
      }

      size = mLevelCol.size();
      for (i=0; i<size; i++)
      {
        Level myLevel = (Level) mLevelCol.get(i);
        
        myLevel.writeXMLString(outputDev, option);
      }
      
      size = mHierarchyCol.size();
      for (i=0; i<size; i++)
      {
        Hierarchy myHierarchy = (Hierarchy) mHierarchyCol.get(i);
        
        myHierarchy.writeXMLString(outputDev, option);
      }

      //
      // Write the ending tag
      //
      if (outputDev instanceof FileWriter)
      {
        FileWriter fw = (FileWriter) outputDev;
        fw.write(getXMLOutputEnd("dimension"));
      }
      else if (outputDev instanceof OutputStreamWriter)
      {
        OutputStreamWriter osw = (OutputStreamWriter) outputDev;
        osw.write(getXMLOutputEnd("dimension"));
      }
      else if (outputDev instanceof TextArrayRef)
      {
        TextArrayRef ref = (TextArrayRef) outputDev;
        ref.appendText(getXMLOutputEnd("dimension"));
      }

    }
    catch (Exception e)
    {
      System.out.println(e);
    }

  }

  // 
  // writeXMLString() method designed for R3
  // 
  protected void writeXMLStringR3(Object outputDev)
  {
    int size, i;

    // R3 output always uses option 0, so createTime and creator are always written.
    int option = 0;

    try
    {
      //
      // Write this object's base attribute
      //
      if (outputDev instanceof FileWriter)
      {
        FileWriter fw = (FileWriter) outputDev;
        fw.write(getXMLOutput("dimension", option));
      }
      else if (outputDev instanceof OutputStreamWriter)
      {
        OutputStreamWriter osw = (OutputStreamWriter) outputDev;
        osw.write(getXMLOutput("dimension", option));
      }
      else if (outputDev instanceof TextArrayRef)
      {
        TextArrayRef ref = (TextArrayRef) outputDev;
        ref.appendText(getXMLOutput("dimension", option));
      }

      //
      // Export children's Ref strings
      //
      size = mAttributeCol.size();
      for (i=0; i<size; i++)
      {
        Attribute myAttribute = (Attribute) mAttributeCol.get(i);
        
        myAttribute.writeXMLStringRef(outputDev, "attributeRef");
      }

      size = mJoinCol.size();
      for (i=0; i<size; i++)
      {
        Join myJoin = (Join) mJoinCol.get(i);
        
        myJoin.writeXMLStringRef(outputDev, "joinRef");
      }

      size = mHierarchyCol.size();
      for (i=0; i<size; i++)
      {
        Hierarchy myHierarchy = (Hierarchy) mHierarchyCol.get(i);
        
        myHierarchy.writeXMLStringRef(outputDev, "hierarchyRefR3");
      }

      size = mLevelCol.size();
      for (i=0; i<size; i++)
      {
        Level myLevel = (Level) mLevelCol.get(i);
        
        myLevel.writeXMLStringRef(outputDev, "levelRef");
      }
      
      //
      // Write ending tag
      //
      if (outputDev instanceof FileWriter)
      {
        FileWriter fw = (FileWriter) outputDev;
        fw.write(getXMLOutputEnd("dimension"));
      }
      else if (outputDev instanceof OutputStreamWriter)
      {
        OutputStreamWriter osw = (OutputStreamWriter) outputDev;
        osw.write(getXMLOutputEnd("dimension"));
      }
      else if (outputDev instanceof TextArrayRef)
      {
        TextArrayRef ref = (TextArrayRef) outputDev;
        ref.appendText(getXMLOutputEnd("dimension"));
      }

    }
    catch (Exception e)
    {
      System.out.println(e);
    }

  }

  //
  // Get base attribute of XML for R3 generation
  //
  String getXMLOutputR3(String objectLabel, String hierName)
  {
    String encodedName = convertToXMLChars(hierName);
    // Example: a dimension "Time" with hierarchy "Fiscal" is written with the name "Time
    // (Fiscal)"; the business name is suffixed in the same way.
    String newName = convertToXMLChars(getName()) + " (" + encodedName + ")";
    String newBusinessName = convertToXMLChars(getBusinessName()) + " (" + encodedName + ")";
    
    if (!getComment().equals("NA") && (getComment().length() != 0) )
      return "<" + objectLabel + 
        " name=\"" + newName + 
        "\" schema=\"" + convertToXMLChars(getSchema()) +
        "\" businessName=\"" + newBusinessName +
        "\" createTime=\"" + getCreateTime() +
        "\" creator=\"" + getCreator() +
        "\" comments=\"" + convertToXMLChars(getComment()) + 
        "\">\r\n";
    else
      return "<" + objectLabel + 
        " name=\"" + newName + 
        "\" schema=\"" + convertToXMLChars(getSchema()) +
        "\" businessName=\"" + newBusinessName +
        "\" createTime=\"" + getCreateTime() +
        "\" creator=\"" + getCreator() +
        "\">\r\n";
  }

  // 
  // writeXMLStringR3() for cubeDimension generation
  // 
  protected void writeXMLStringR3(Object outputDev, Hierarchy hier)
  {
    try
    {
      if (outputDev instanceof FileWriter)
      {
        FileWriter fw = (FileWriter) outputDev;
        fw.write(getXMLOutputR3(Dimension.cubeDimensionObjLabel, hier.getName()));
      }
      else if (outputDev instanceof OutputStreamWriter)
      {
        OutputStreamWriter osw = (OutputStreamWriter) outputDev;
        osw.write(getXMLOutputR3(Dimension.cubeDimensionObjLabel, hier.getName()));
      }
      else if (outputDev instanceof TextArrayRef)
      {
        TextArrayRef ref = (TextArrayRef) outputDev;
        ref.appendText(getXMLOutputR3(Dimension.cubeDimensionObjLabel, hier.getName()));
      }

      writeXMLStringRef(outputDev, "dimensionRef");
      hier.writeXMLStringRef(outputDev, "cubeHierarchyRef");

      //
      // Write the ending tag
      //
      if (outputDev instanceof FileWriter)
      {
        FileWriter fw = (FileWriter) outputDev;
        fw.write(getXMLOutputEnd(Dimension.cubeDimensionObjLabel));
      }
      else if (outputDev instanceof OutputStreamWriter)
      {
        OutputStreamWriter osw = (OutputStreamWriter) outputDev;
        osw.write(getXMLOutputEnd(Dimension.cubeDimensionObjLabel));
      }
      else if (outputDev instanceof TextArrayRef)
      {
        TextArrayRef ref = (TextArrayRef) outputDev;
        ref.appendText(getXMLOutputEnd(Dimension.cubeDimensionObjLabel));
      }

    }
    catch (Exception e)
    {
      System.out.println(e);
    }

  }

  // 
  // Add this dimension and its children to a tree
  // 
  void populateTreeNode(DefaultMutableTreeNode node)
  {
    // 
    // Add this node to its parent
    // 
    DefaultMutableTreeNode myDimensionNode = new DefaultMutableTreeNode(toString());
    node.add(myDimensionNode);

    // 
    // Add TYPE sub-node
    // 
    DefaultMutableTreeNode myDimTypeLabelNode = new DefaultMutableTreeNode("DimensionType: " + getDimensionTypeString());
    myDimensionNode.add(myDimTypeLabelNode);

    // 
    // Add dimension CATEGORY sub-node
    // 
    DefaultMutableTreeNode myDimCategoryLabelNode = new DefaultMutableTreeNode("Category: " + getCategory());
    myDimensionNode.add(myDimCategoryLabelNode);


    int size, i;

    // 
    // Add attribute collection
    // 
    size = mAttributeCol.size();
    // Label nodes are added only for collections that are not empty.
    if (size > 0)
    {
      DefaultMutableTreeNode myAttributeLabelNode = new DefaultMutableTreeNode("(Attributes)");
      myDimensionNode.add(myAttributeLabelNode);

      for (i=0; i<size; i++)
      {
        Attribute myAttribute = (Attribute) mAttributeCol.get(i);

        // Null entries are skipped here, although other loops in this class cast and use the
        // entries without checking.
        if (myAttribute != null)
          myAttribute.populateTreeNode(myAttributeLabelNode);
      }
    }

    // 
    // Add join collection
    // 
    size = mJoinCol.size();
    if (size > 0)
    {
      DefaultMutableTreeNode myJoinLabelNode = new DefaultMutableTreeNode("(Joins)");
      myDimensionNode.add(myJoinLabelNode);

      for (i=0; i<size; i++)
      {
        Join myJoin = (Join) mJoinCol.get(i);

        if (myJoin != null)
          myJoin.populateTreeNode(myJoinLabelNode);
      }
    }
    
    // 
    // Add level collection
    // 
    size = mLevelCol.size();
    if (size > 0)
    {
      DefaultMutableTreeNode myLevelLabelNode = new DefaultMutableTreeNode("(Levels)");
      myDimensionNode.add(myLevelLabelNode);

      for (i=0; i<size; i++)
      {
        Level myLevel = (Level) mLevelCol.get(i);

        if (myLevel != null)
          myLevel.populateTreeNode(myLevelLabelNode);
      }
    }

    // 
    // Add hierarchy collection
    // 
    size = mHierarchyCol.size();
    if (size > 0)
    {
      DefaultMutableTreeNode myHierarchyLabelNode = new DefaultMutableTreeNode("(Hierarchies)");
      myDimensionNode.add(myHierarchyLabelNode);

      for (i=0; i<size; i++)
      {
        Hierarchy myHierarchy = (Hierarchy) mHierarchyCol.get(i);

        if (myHierarchy != null)
          myHierarchy.populateTreeNode(myHierarchyLabelNode);
      }
    }
    
  }

  //
  // Get all tables used by attributes
  //
  public Vector getTables()
  {
    // Tables are collected in first seen order with no repeats; the first entry decides where the
    // loop check starts.
    Vector tables = new Vector(); 
    for (int i=0; i<this.mAttributeCol.size(); i++)
    {
      Vector tablesFromAttr = ((Attribute)mAttributeCol.get(i)).getTables(); 
      for (int j=0; j<tablesFromAttr.size(); j++)
      {
        String tableFromAttr = (String) tablesFromAttr.get(j);
        if (!tables.contains(tableFromAttr))
          tables.add(tableFromAttr);
      }
    }
    return tables;
  }

  /** verify() method : verify dimension objects
   */ 
  public boolean verify(int option, MetadataMessage mdMessage)
  {
    boolean isValid = true;
    boolean isDimValid = true;
    MetaInvalidObject invalidObj = new MetaInvalidObject(this);

    clearInvalidObjects();
    
    for (int i=0; i<this.mAttributeCol.size(); i++)
    {
      Attribute attr = (Attribute)this.mAttributeCol.get(i);
      // A child whose verify status is 2 is verified now; status 1 means it already failed, so its
      // stored invalid objects are reused without verifying again.
      if (attr.getVerifyStatus() == MetaObjectBase.UNCHECKED)
      {
        if (!attr.verify(option, mdMessage))
        {
          addInvalidObjects(attr.getInvalidObjects());
          isValid = false;
        }
      }
      else if (attr.getVerifyStatus() == MetaObjectBase.INVALID)
      {
        addInvalidObjects(attr.getInvalidObjects());
        isValid = false;
      }
    }

	// verify no duplicated attribute names exist
    HashMap name_map = new HashMap();
    for (int i=0; i<this.mAttributeCol.size(); i++)
    {
      Attribute attr = (Attribute)this.mAttributeCol.get(i);
      String name = attr.getName();
      if ( name_map.get(name) == null )
        name_map.put(name, name);
      else
      {
        Object []arguments = { attr, this.getName() };
        String errorMessage = MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_NAME_NOT_UNIQUE, arguments);
        // The message is logged only when addErrorInfo returns true, so a repeated error code on
        // the same invalid object is not logged twice.
        if (invalidObj.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_NAME_NOT_UNIQUE, errorMessage) )
          logMessage(errorMessage, 2, mdMessage);
        isValid = false;
      }
    }

    // verify no duplicated join names
    name_map.clear();
    for (int i=0; i<this.mJoinCol.size(); i++)
    {
      Join join = (Join)mJoinCol.get(i);
      String name = join.getName();
      if ( name_map.get(name) == null )
        name_map.put(name, name);
      else
      {
        Object []arguments = { join, this.getName() };
        String errorMessage = MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_NAME_NOT_UNIQUE, arguments);
        if (invalidObj.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_NAME_NOT_UNIQUE, errorMessage) )
          logMessage(errorMessage, 2, mdMessage);
        isValid = false;
      }
    }

    // verify no duplicated level names
    name_map.clear();
    for (int i=0; i<this.mLevelCol.size(); i++)
    {
      Level level = (Level)mLevelCol.get(i);
      String name = level.getName();
      if ( name_map.get(name) == null )
        name_map.put(name, name);
      else
      {
        Object []arguments = { level, this.getName() };
        String errorMessage = MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_LEVEL_NOT_UNIQUE, arguments);
        if (invalidObj.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_LEVEL_NOT_UNIQUE, errorMessage) )
          logMessage(errorMessage, 2, mdMessage);
        isValid = false;
      }
    }

    // verify no duplicated hierarchy names
    name_map.clear();
    for (int i=0; i<this.mHierarchyCol.size(); i++)
    {
      Hierarchy hier = (Hierarchy)mHierarchyCol.get(i);
      String name = hier.getName();
      if ( name_map.get(name) == null )
        name_map.put(name, name);
      else
      {
        Object []arguments = { hier, this.getName() };
        String errorMessage = MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_HIERARCHY_NOT_UNIQUE, arguments);
        if (invalidObj.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_HIERARCHY_NOT_UNIQUE, errorMessage) )
          logMessage(errorMessage, 2, mdMessage);
        isValid = false;
      }
    }

    name_map.clear();

    // Verify that the dimension has at least one attribute
    if ( this.mAttributeCol == null || this.mAttributeCol.size() < 1 )
    {
      Object[] arguments = { this };
      String errorMessage = MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_RULE_D01, arguments);
      if (invalidObj.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_RULE_D01, errorMessage) )
        logMessage(errorMessage, 2, mdMessage);
      isDimValid = false;
    }

    // 
    // Verify that attributes come from same table, unless
    // the join constructs cover the tables of the attributes
    // 
    UniqueVector2 tablesFromAttr = new UniqueVector2();
    for (int i=0; i<this.mAttributeCol.size(); i++)
    {
      Attribute attr = (Attribute)this.mAttributeCol.get(i);
      tablesFromAttr.add(attr.getTables());
    }
    // With joins present, every attribute table must appear in some join; without joins, all
    // attributes must come from a single table.
    if ( this.mJoinCol != null && this.mJoinCol.size() > 0 )
    {
      Vector tablesByJoin = new Vector(); 
      for (int i=0; i<this.mJoinCol.size(); i++)
      {
        Join join = (Join) mJoinCol.get(i);
        Vector tablesFromJoin = join.getTables();
        for (int j=0; j<tablesFromJoin.size(); j++)
        {
          String tableFromJoin = (String) tablesFromJoin.get(j);
          if (!tablesByJoin.contains(tableFromJoin))
            tablesByJoin.add(tableFromJoin);
        }
      }

      Vector tablesForAttr = getTables();
      for (int i=0; i<tablesForAttr.size(); i++)
      {
        if (!tablesByJoin.contains(tablesForAttr.get(i)))
        {
          Object []arguments = { this };
          String errorMessage = MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_RULE_D02, arguments);
          if (invalidObj.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_RULE_D02, errorMessage) )
            logMessage(errorMessage, 2, mdMessage);
          isDimValid = false;
        }
      }
    }
    else
    {
      // if a dimension has one or more attributes, then 
      // the attributes must come from same table
      if (tablesFromAttr.size() > 1)
      {
        Object []arguments = { this };
        String errorMessage = MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_RULE_D02, arguments);
        if (invalidObj.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_RULE_D02, errorMessage) )
          logMessage(errorMessage, 2, mdMessage);
        isDimValid = false;
      }
    }
      
    // 
    // Verify that the dimension join network has no loop
    // 
    if (mJoinCol.size() > 0 && getTables().size() > 0)
    {
      // The join walk starts from the first table of the first attribute; it is skipped when the
      // attributes name no tables.
      Vector tables = new Vector(); 
      tables.add((String)getTables().get(0));
      Vector joins = new Vector(); 
      joins.addAll(mJoinCol);

      boolean hasLoop = false;
      // Breadth-first walk over the join network: each join that touches a table already reached
      // adds its other table, and reaching a table a second time marks a loop.
      for (int t=0; t<tables.size() && hasLoop==false; t++)
      {
        int j=0;
        String table = (String)tables.get(t);
        while (j<joins.size() && hasLoop==false)
        {
          Join join = (Join) joins.get(j);
          Vector joinTables = join.getTables();
          if (joinTables.size() == 2) // two tables exactly
          {
            String leftTable = (String)joinTables.get(0);
            String rightTable = (String)joinTables.get(1);
            // Example: joins A-B, B-C, C-A starting from A reach B, then C, and C-A then finds A
            // already reached, so hasLoop becomes true.
            if (leftTable.equals(table))
            {
              if (tables.contains(rightTable))
                hasLoop = true;
              else
                tables.add(rightTable);
              // The join is removed without advancing j, so the next join slides into position j
              // and is examined next.
              joins.remove(join);
            }
            else if (rightTable.equals(table))
            {
              if (tables.contains(leftTable))
                hasLoop = true;
              else
                tables.add(leftTable);
              joins.remove(join);
            }
            else
              j++; // Try next joins
          }
          else // table number from join does not equal to 2
          {
            // Joins that do not name exactly two tables are dropped from the walk and never
            // counted toward a loop.
            joins.remove(join);
            j++;
          }
        }
      }

      if (hasLoop)
      {
        Object []arguments = { this };
        String errorMessage = MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_RULE_D03, arguments);
        if (invalidObj.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_RULE_D03, errorMessage) )
          logMessage(errorMessage, 2, mdMessage);
        isDimValid = false;
      }
    }
      
    // 
    // Verify that dimension shall not have join truples like ("table0", "table0"),
    // ("table1", "table2") and ("table2", "table1") which are derived from 
    // the "join" objects
    // 
    Vector joinsTablePair = new Vector();
    for (int i=0; i<this.mJoinCol.size(); i++)
    {
      Join join = (Join)this.mJoinCol.get(i);
      // Joins with no attribute joins are skipped here and never take part in the duplicate pair
      // check.
      if (join.getAttributeJoinCol().size() > 0)
      {
        Vector joinTables = join.getTables();

        // A single-table join is keyed as "T+T", so two self-joins on the same table count as a
        // duplicate pair.
        if (joinTables.size() == 1)
        {
          if (joinsTablePair.contains((String)joinTables.get(0) +"+" + (String)(joinTables.get(0))))
          {
            Object []arguments = { this };
            String errorMessage = MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_RULE_D04, arguments);
            if (invalidObj.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_RULE_D04, errorMessage) )
              logMessage(errorMessage, 2, mdMessage);
            isDimValid = false;
          }
          else
            joinsTablePair.add((String)joinTables.get(0) + "+" + (String)(joinTables.get(0)));
        }
        else  // joinTables.size() == 2
        {
          // Both orders are checked, so a join B-A after A-B is reported as a duplicate pair; only
          // the first order seen is stored.
          if (joinsTablePair.contains((String)joinTables.get(0) +"+" + (String)(joinTables.get(1))) ||
              joinsTablePair.contains((String)joinTables.get(1) +"+" + (String)(joinTables.get(0))))
          {
            Object []arguments = { this };
            String errorMessage = MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_RULE_D04, arguments);
            if (invalidObj.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_RULE_D04, errorMessage) )
              logMessage(errorMessage, 2, mdMessage);
            isDimValid = false;
          }
          else
            joinsTablePair.add((String)joinTables.get(0) + "+" + (String)(joinTables.get(1)));
        }
      }
    }

    // Errors against the dimension itself are gathered in one invalid object and registered only
    // once, after all dimension level checks have run.
    if (!isDimValid)
    {
      addInvalidObject(invalidObj, true);
      isValid = false;
    }

    // 
    // verify join objects
    // 
    for (int i=0; i<this.mJoinCol.size(); i++)
    {
      Join join = (Join)this.mJoinCol.get(i);
      if (!join.verify(option, mdMessage))
      {
        addInvalidObjects(join.getInvalidObjects());
        isValid = false;
      }
    }

    // 
    // verify level objects
    // 
    for (int i=0; i<this.mLevelCol.size(); i++)
    {
      Level level = (Level)this.mLevelCol.get(i);
      if (!level.verify(option, mdMessage))
      {
        addInvalidObjects(level.getInvalidObjects());
        isValid = false;
      }
    }

    // 
    // verify hierarchy objects
    // 
    for (int i=0; i<this.mHierarchyCol.size(); i++)
    {
      Hierarchy hier = (Hierarchy)this.mHierarchyCol.get(i);
      if (!hier.verify(option, mdMessage))
      {
        addInvalidObjects(hier.getInvalidObjects());
        isValid = false;
      }
    }

    // Verify status 0 marks a valid dimension and 1 an invalid one; the parent reads these values
    // the same way this method reads its attributes.
    if (isValid)
      setVerifyStatus(MetaObjectBase.VALID);
    else
      setVerifyStatus(MetaObjectBase.INVALID);

    return isValid;

  }

  /** equals(): compare this dimension with another one
    */ 
  public boolean equals(MetaObjectBase dim)
  {
    // This overloads rather than overrides Object.equals, so collections that call equals(Object)
    // do not use it.
    if (!(dim instanceof Dimension)) return false;
    Dimension myDim = (Dimension) dim;
    int size1, size2, i;

    // 
    // Compare the base structure of MetaObjectBase
    // 
    if (! (toString().equals(myDim.toString()))) return false;

    // compare category
    if (!getCategory().equals(myDim.getCategory())) return false;
    
    // 
    // Compare class attributes
    // 
    if (mDimensionType != myDim.getDimensionType()) return false;

    // 
    // Compare the number of attributes
    // 
    size1 = getAttributeCol().size();
    size2 = myDim.getAttributeCol().size();
    if (size1 != size2) return false;

    // 
    // Now compare attributes
    // 
    for (i=0; i<size1; i++)
    {
      Attribute obj1 = (Attribute) getAttributeCol().get(i);
      Attribute obj2 = (Attribute) myDim.getAttributeCol().get(i);
      
      // Attributes that refer to themselves are compared by toString only, so equals is not called
      // on an object that would recurse into itself.
      if (obj1.isCircular(obj1) &&
          obj2.isCircular(obj2))
      {
        if (obj1.toString().equals(obj2.toString()) == false)
          return false;
      }
      else
      {
        if (obj1.equals(obj2) == false)
          return false;
      }
    }

    // 
    // Compare the number of joins
    // 
    size1 = getJoinCol().size();
    size2 = myDim.getJoinCol().size();
    if (size1 != size2) return false;

    // 
    // compare join
    // 
    for (i=0; i<size1; i++)
    {
      Join obj1 = (Join) getJoinCol().get(i);
      Join obj2 = (Join) myDim.getJoinCol().get(i);
      
      if (!obj1.equals(obj2))
        return false;
    }
      
    // 
    // Compare the number of levels
    // 
    size1 = getLevelCol().size();
    size2 = myDim.getLevelCol().size();
    if (size1 != size2) return false;

    // 
    // Now compare levels
    // 
    for (i=0; i<size1; i++)
    {
      Level obj1 = (Level) getLevelCol().get(i);
      Level obj2 = (Level) myDim.getLevelCol().get(i);
      
      if (!obj1.equals(obj2))
        return false;
    }
      
    // 
    // Compare the number of hierarchies
    // 
    size1 = getHierarchyCol().size();
    size2 = myDim.getHierarchyCol().size();
    if (size1 != size2) return false;

    // 
    // Now compare hierarchies
    // 
    for (i=0; i<size1; i++)
    {
      Hierarchy obj1 = (Hierarchy) getHierarchyCol().get(i);
      Hierarchy obj2 = (Hierarchy) myDim.getHierarchyCol().get(i);

      if (!obj1.equals(obj2))
        return false;
    }
      
    return true;

  }
  
  /**
   * Returns true only when something was added or replaced. Option 41 copies the incoming
   * properties and replaces same-named children; option 43 adds a renamed copy; any other option
   * only adds children whose names are new.
   */
  public boolean merge(Dimension dimension, 
                       int option, 
                       MetadataMessage messages) throws MetadataException
  {
  	// nothing to merge if the two dimensions are equal
    if (equals(dimension))
      return false;

    boolean bChanged = false;

    String id = dimension.toString();

    // 
    // copy property data
    // 
    if (option == 41)
    {
      logMessage("######## Copy incoming Dimension (" + id + ")'s property values.", 
                 0, messages);
      this.setSchema(dimension.getSchema());
      this.setName(dimension.getName());
      this.setBusinessName(dimension.getBusinessName());
      this.setComment(dimension.getComment());
      this.setDimensionType(dimension.getDimensionType());
      // take the category of the incoming dimension
      this.setCategory(dimension.getCategory());
    }

	// get the dimension's component

    UniqueVector attributeCol = dimension.getAttributeCol();
    UniqueVector joinCol = dimension.getJoinCol();
    UniqueVector levelCol = dimension.getLevelCol();
    UniqueVector hierarchyCol = dimension.getHierarchyCol();


	// merge attribute from dimension into destedDim
    int size, i;

    Attribute myAttri, oldAttri, oldAttri2;
     
    size = attributeCol.size();
    if (size > 0)
      logMessage("######## Merge incoming Dimension (" + id + ")'s attribute object(s).", 
                 0, messages);
    for (i=0; i<size; i++)
    {
      myAttri = (Attribute) attributeCol.get(i);

      // An exact match of name and properties means there is nothing to do for this child.
      oldAttri2 = getAttribute2(myAttri);

      // exactly the same attribute exists in the dest dim
      if (oldAttri2 != null)
      {
        continue;
      }

      // check if the attribute exists in the dest dim
      // If an old attribute with same name found, do:
      // option 41 = remove the old attribute and add incoming one to the dest dim
      // option 43 = rename the incoming attri and add the renamed attri to the dest dim
      // any other option = do not change anything
      oldAttri = getAttribute(myAttri);

      if (oldAttri == null)
      {
        addAttribute(myAttri, messages);
        bChanged = true;
        continue;
      }

      if (option == 43)
      {
        String myName = getUniqueName(getAttributeCol(), myAttri, messages);
        // When no unique name can be found, the incoming child is skipped and the destination is
        // left unchanged.
        if (myName == null)
          continue;

        // The incoming attribute object itself is renamed and added, so the source dimension now
        // holds the new name as well.
        myAttri.setName(myName);
        addAttribute(myAttri, messages);
        bChanged = true;
      }
      else if (option == 41)
      {
        // Removing first lets addAttribute accept the same name without raising the duplicate name
        // exception.
        removeAttribute(oldAttri);
        addAttribute(myAttri, messages);
        bChanged = true;
      }
    }

	// merge join from dimension into destedDim
    Join myJoin, oldJoin, oldJoin2; 

    size = joinCol.size();
    if (size > 0)
      logMessage("######## Merge incoming Dimension (" + id + ")'s join object(s).", 
                 0, messages);
    for (i=0; i<size; i++)
    {
      myJoin = (Join) joinCol.get(i);

      oldJoin2 = getJoin2(myJoin);

      // exact same join exists in the dimension
      if (oldJoin2 != null)
      {
        continue;
      }

	  // compare join contents, find out if they are same. 
      oldJoin = getJoinByContents(myJoin);

	  // no such join existing in dest dimension, rename the name of incoming join and add it to dest dim.
      if (oldJoin == null)
      {
		// find a name that is not used in the dim
        String myName = getUniqueName(getJoinCol(), myJoin, messages);
        
        if (myName != null)
        {
          myJoin.setName(myName);
          addJoin(myJoin, messages);
          bChanged = true;
        }
        continue;
      }

      // We got here, since "contents" is equivalent, but names are different

      if (option == 41)
      {
         // dest dim's old join has to be removed. 
        removeJoin(oldJoin);
        // now rename the incoming join to add it to dest dim. 
        String myName = getUniqueName(getJoinCol(), myJoin, messages);
        if (myName == null)
          continue;

        myJoin.setName(myName);
        addJoin(myJoin, messages);
        bChanged = true;
      }
    }

    // 
    // Add levels to destDim
    // 
    Level myLevel, oldLevel, oldLevel2; 

    size = levelCol.size();
    if (size > 0)
      logMessage("######## Merge incoming Dimension (" + id + ")'s level object(s).", 
                 0, messages);
    for (i=0; i<size; i++)
    {
      myLevel = (Level) levelCol.get(i);

      oldLevel2 = getLevel2(myLevel);

      // exact same level exists in the dimension
      if (oldLevel2 != null)
      {
        continue;
      }

	  // check if the level exists in the dest dim
	  // If an old level with same name found, do:
	  // option 41 = remove the old level and add incoming one to the dest dim
	  // option 43 = rename the incoming level and add the renamed level to the dest dim
	  // any other option = do not change anything
      oldLevel = getLevel(myLevel);

      if (oldLevel == null)
      {
        addLevel(myLevel, messages);
        bChanged = true;
        continue;
      }
      if (option == 43)
      {
        String myName = getUniqueName(getLevelCol(), myLevel, messages);
        if (myName == null)
          continue;

        myLevel.setName(myName);
        addLevel(myLevel, messages);
        bChanged = true;
      }
      else if (option == 41)
      {
        removeLevel(oldLevel);
        addLevel(myLevel, messages);
        bChanged = true;
      }
    }

    // 
    // Add hierarchies to destDim
    // 
    Hierarchy myHier, oldHier, oldHier2; 

    size = hierarchyCol.size();
    if (size > 0)
      logMessage("######## Merge incoming Dimension (" + id + ")'s hierarchy object(s).", 
                 0, messages);
    for (i=0; i<size; i++)
    {
      myHier = (Hierarchy) hierarchyCol.get(i);

      oldHier2 = getHierarchy2(myHier);

      // exact same hierarchy exists in the dimension
      if (oldHier2 != null)
      {
        continue;
      }

	  // check if the hier exists in the dest dim
	  // If an old hier with same name found, do:
	  // option 41 = remove the old hier and add incoming one to the dest dim
	  // option 43 = rename the incoming hier and add the renamed hier to the dest dim
	  // any other option = do not change anything
      oldHier = getHierarchy(myHier);

      if (oldHier == null)
      {
        addHierarchy(myHier, messages);
        bChanged = true;
		continue;
      }
      if (option == 43)
      {
        String myName = getUniqueName(getHierarchyCol(), myHier, messages);
        if (myName == null)
          continue;

        myHier.setName(myName);
        addHierarchy(myHier, messages);
        bChanged = true;
      }
      else if (option == 41)
      {
        removeHierarchy(oldHier);
        addHierarchy(myHier, messages);
        bChanged = true;
      }
    }

    return bChanged;
  }
  
  /**
   * Compares as sets: the sizes must match and every table on each side must appear on the other,
   * whatever the order.
   */
  boolean compareTableSets(Dimension dim)
  {
    Vector set1 = dim.getTables();
    Vector set2 = getTables();
    String name1, name2;
    int size1, size2, i;

    size1 = set1.size();
    size2 = set2.size();
    if (size1 != size2) return false;

    // 
    // Check if the table names in list1 exist in list2
    // 
    for (i=0; i<size1; i++)
    {
      name1 = (String) set1.get(i);

      if (! set2.contains(name1))
        return false;
    }
    // 
    // Check if the table names of list2 exist in list1
    // 
    for (i=0; i<size2; i++)
    {
      name2 = (String) set2.get(i);
      
      if (! set1.contains(name2))
        return false;
    }

    return true;
  }
  
  /**
   * Compares join sets by full match of name and properties in both directions, whatever their
   * order.
   */
  boolean compareJoinSets(Dimension dim)
  {
    UniqueVector set1 = dim.getJoinCol();
    UniqueVector set2 = getJoinCol();
    Join join1, join2;
    int size1, size2, i;

    size1 = set1.size();
    size2 = set2.size();
    if (size1 != size2) return false;

    // 
    // Check if every join in list1 exists in list2
    // 
    for (i=0; i<size1; i++)
    {
      join1 = (Join) set1.get(i);

      if (set2.getObject2(join1) == null)
        return false;
    }
    // 
    // Check if every join in list2 exists in list1
    // 
    for (i=0; i<size2; i++)
    {
      join2 = (Join) set2.get(i);
      
      if (set1.getObject2(join2) == null)
        return false;
    }

    return true;
  } 
}
