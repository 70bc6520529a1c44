package com.ibm.cubeservices.metadata.api;

import com.ibm.jndisp.util.TextArrayRef;

import java.io.FileWriter;
import java.io.OutputStreamWriter;

import javax.swing.tree.DefaultMutableTreeNode;

/**
* Defines the metadata information for a data type. A data type metadata object is created for each
* type of data, for example, DECIMAL, NUMERIC, and CHAR. The DataType class contains
* metadata information about scale, nullability, and length.
*/
public class DataType extends MetaObjectBase
{
  /**
   * These shadow the base class's schema and name. The getName, setName, getSchema and setSchema
   * overrides here read only these fields, not the values passed to super.
   */
  private String mSchema;
  private String mName;

  private int mLength;
  private int mScale;
  private boolean bNullable;

  /**
  * Constructs a data type object.
  */
  public DataType()
  {
    super("MDX","DataType");

    mSchema = null;
    mName = null;

    mLength = 0;
    mScale = 0;

    bNullable = true;

    // The object type code 14 is used for data types in both constructors.
    setObjectType(14);
  }

  /**
  * Creates and initializes an object from an input string representing the metadata for the object.
  * @param inString A string built by concatenating the column values for an instance of this data type
  * object.
  */
  DataType(String inString)
  {
    super("MDX","DataType");

    // Fields must appear in the order schema, name, length, scale, nullable. Each search starts
    // where the previous value ended.
    int index1 = findAndSetSchema(inString, 0);
    int index2 = findAndSetName(inString, index1);
    int index3 = findAndSetLength(inString, index2);
    int index4 = findAndSetScale(inString, index3);
    findAndSetNullable(inString, index4);

    setObjectType(14);
  }

  /**
  * Gets whether the data type value can be NULL.
  * @return True if the data type value can be NULL, and False if it cannot.
  */
  public boolean getNullIndicator()
  {
    return(bNullable);
  }

  /**
  * Sets whether the data type value can be NULL.
  * @param nullable True if the data type value can be NULL, and False if it cannot.
  */
  public void setNullIndicator(boolean nullable)
  {
    bNullable = nullable;
  }

  /**
  * Gets the data type length.
  * @return The data type length.
  */
  public int getLength()
  {
    return(mLength);
  }

  /**
  * Sets the data type length.
  * @param length The data type length.
  */
  public void setLength(int length)
  {
    mLength = length;
  }

  /**
  * Gets the name of the data type.
  * @return The name of the data type.
  */
  public String getName()
  {
    return(mName);
  }

  /**
  * Sets the name of the data type.
  * @param name The name of the data type.
  */
  public void setName(String name)
  {
    mName = name;
  }

  /**
  * Gets the data type scale.
  * @return The data type scale.
  */
  public int getScale()
  {
    return(mScale);
  }

  /**
  * Sets the data type scale.
  * @param scale The data type scale.
  */
  public void setScale(int scale)
  {
    mScale = scale;
  }

  /**
  * Gets the schema name of the data type.
  * @return The schema name of the data type.
  */
  public String getSchema()
  {
    return(mSchema);
  }

  /**
  * Sets the schema name of the data type.
  * @param schema The schema name of the data type.
  */
  public void setSchema(String schema)
  {
    mSchema = schema;
  }

  int findAndSetSchema(String inString, int index)
  {
    // Find the schema substring from the input string.
    mSchema = findFieldValue(inString, "schema", index);

    // Return the index of the schema substring.
    return(inString.indexOf(mSchema)+mSchema.length());     // This is not robust.
  }

  int findAndSetName(String inString, int index)
  {
    // Find the name substring from the input string.
    mName = findFieldValue(inString, "name", index);

    // Return the index of the name substring.
    return(inString.indexOf(mName)+mName.length());     // This is not robust.
  }

  int findAndSetLength(String inString, int index)
  {
    // Find the length substring from the input string.
    String str = findFieldValue(inString, "length", index);

    // Set the length value.
    mLength = Integer.parseInt(str);

    // Return the index of the length substring.
    return(inString.indexOf(str)+str.length());     // This is not robust.
  }

  int findAndSetScale(String inString, int index)
  {
    // Find the scale substring from the input string.
    String str = findFieldValue(inString, "scale",index);

    // Set the scale value.
    mScale = Integer.parseInt(str);

    // Return the index of the scale substring.
    return(inString.indexOf(str)+str.length());     // This is not robust.
  }

  int findAndSetNullable(String inString, int index)
  {
    // Find the nullable substring from the input string.
    String str = findFieldValue(inString, "nullable", index);

    // Set the nullable value.
    if(str.equals("yes"))
      bNullable = true;
    else
      bNullable = false;

    // Return the index of the nullable substring.
    return(inString.indexOf(str)+str.length());     // This is not robust.
  }

  void dump(int indent, boolean bChildren)
  {
    for(int i= 0; i<indent; i++)
      System.out.print(" ");

    System.out.println("-------------------------------------------------------------");

    for(int i= 0; i<indent; i++)
      System.out.print(" ");

    String str = "#" + mSchema + "#.#" + mName + "#.#" + mLength + "#.#" + mScale;
    if(bNullable)
      str += "#.#yes#";
    else
      str += "#.#no#";
    System.out.println("Data type: " + str);
  }

  String getXMLOutput(String objectLabel){
    // Always emits the "datatype" tag and ignores objectLabel. Schema and name are written without
    // XML escaping, and null values are written as the text "null".
    String str =  "<datatype schema=\"" + mSchema + "\" name=\"" + mName ;
    str += "\" length=\"" + mLength + "\" scale=\"" + mScale;
    if(bNullable)
      str += "\" nullable=\"yes\"/>\r\n";
    else
      str += "\" nullable=\"no\"/>\r\n";
    return str;
  }

  protected void writeXMLString(Object outputDev){
    try{
      if(outputDev instanceof FileWriter){
        FileWriter fw = (FileWriter) outputDev;
        fw.write(getXMLOutput("datatype"));
      }else if (outputDev instanceof OutputStreamWriter){
        OutputStreamWriter osw = (OutputStreamWriter) outputDev;
        osw.write(getXMLOutput("datatype"));
      }else if(outputDev instanceof TextArrayRef){
        TextArrayRef ref = (TextArrayRef) outputDev;
        ref.appendText(getXMLOutput("datatype"));
      }
    }catch (Exception e){System.out.println(e);}
  }

  void populateTreeNode( DefaultMutableTreeNode node){

    DefaultMutableTreeNode myDataTypeNode = new DefaultMutableTreeNode(toString());
    node.add(myDataTypeNode);

    DefaultMutableTreeNode mySchemaLabelNode =
	           new DefaultMutableTreeNode("Schema: " + mSchema);
    myDataTypeNode.add(mySchemaLabelNode);

    DefaultMutableTreeNode myNameLabelNode =
	           new DefaultMutableTreeNode("Name: " + mName);
    myDataTypeNode.add(myNameLabelNode);

    DefaultMutableTreeNode myLengthNode =
	           new DefaultMutableTreeNode("Length: " + mLength);
    myDataTypeNode.add(myLengthNode);

    DefaultMutableTreeNode myScaleNode =
	           new DefaultMutableTreeNode("Scale: " + mScale);
    myDataTypeNode.add(myScaleNode);

    DefaultMutableTreeNode myNullabilityNode =
	           new DefaultMutableTreeNode("Nullable: " + bNullable);
    myDataTypeNode.add(myNullabilityNode);

  }

  public boolean equals(MetaObjectBase dataType) {
    if(!(dataType instanceof DataType)){
      return false;
    }
    DataType myDataType = (DataType) dataType;
    if(!toString().equals(myDataType.toString())) return false;
    if(bNullable != myDataType.getNullIndicator()) return false;
    if(mLength != myDataType.getLength()) return false;
    // Throws a NullPointerException if this data type has a null name or schema, for example after
    // the no-argument constructor.
    if(!mName.equals(myDataType.getName())) return false;
    if(mScale != myDataType.getScale()) return false;
    if(!mSchema.equals(myDataType.getSchema())) return false;
    return true;
  }
}
