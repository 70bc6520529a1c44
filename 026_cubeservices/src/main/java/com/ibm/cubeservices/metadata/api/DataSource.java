package com.ibm.cubeservices.metadata.api;

import com.ibm.jndisp.util.TextArrayRef;

import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

/**
* Contains the metadata for the data source of a relational table.
*/
public class DataSource extends MetaObjectBase
{
	private String mDBType = "NA";					// Database type, for example, Oracle
	private String mDBDriver = "NA";				// Class name string representing the driver
	private String mDBDriverType = "NA";			// Driver type
	private String mDBURL = "NA";					// Driver URL

  /**
  * Constructs a data source object.
  * @param schema The schema of the data source object.
  * @param name The name of the data source object.
  */
  public DataSource(String schema, String name)
  {
  	super(schema, name);
  }

  /**
   * Builds a data source from connection details under schema "MDX". The name is derived from the
   * URL, so dbURL must contain "//host/db" or the constructor throws.
   */
  public DataSource(String dbURL, String dbDriver, String dbDriverType, String dbType)
  {
  	// "NA" is only a placeholder name. findAndSetName at the end of the constructor replaces it.
  	super("MDX", "NA");

  	// Set database url field.
  	setDBURL(dbURL);

    // Set database driver field.
    setDBDriver(dbDriver);
 	  // Set database driver type field.
    setDBDriverType(dbDriverType);
    // Set database type field.
    setDBType(dbType);
    // Set the name (internal to the object's parent)
    findAndSetName(dbURL);
  }

  /**
  * Creates and initializes a data source object from either
  * the XML object string or a ResultSet row representing the metadata for the object.
  * @param inString An XML object string or a ResultSet row. If using
  * a ResultSet row that contains the metadata for this object, the string is built
  * by concatenating the column values for an instance of this object. If using an XML object
  * string, the string represents an XML object.
  */
  DataSource(String inString)
  {
  	// Set schema and name information
    super(inString);

  	// Set database driver field.
  	int index1 = findAndSetDBDriver(inString, 0);

    // Set database driver type field; search from the start if the previous field was not found.
   	int index2 = findAndSetDBDriverType(inString, index1 == -1 ? 0 : index1);

    // Set database url field.
    int index3 = findAndSetDBURL(inString, index2 == -1 ? 0 : index2);

    // Set database type field.
    findAndSetDBType(inString, index3 == -1 ? 0 : index3);
  }

  /**
  * Finds and sets the name value
  */
  void findAndSetName(String dbURL)
  {
    // Find the system name value
    int size1 = dbURL.indexOf("//");
    int size2 = dbURL.indexOf("/", size1+2);
    String systemName = dbURL.substring(size1+2, size2);
    // Find the database name value
    String dbName = dbURL.substring(size2+1);
    // Find the port number value and separate it from the system name value.
    int size3 = systemName.indexOf(":");
    // Drops a port only when the colon comes after at least one character. "host:50000" becomes
    // "host", so the name above becomes "host.SALES".
    if(size3 > 0)
	  systemName = systemName.substring(0, size3);
    // Construct the name of this datasource.
    setName(systemName + "." + dbName);
  }

  /**
  * Finds and sets the database driver value
  */
  int findAndSetDBDriver(String inString, int index)
  {
	// Create a Vector to holds the result
    Vector<String> myVector = new Vector<String>(1,1);
    // Find the database driver substring from the input string
    int endIndex = extractFieldValue(inString, "dbDriver", index, myVector);
    // -1 means the field was not found. The driver then keeps its current value, "NA" by default.
    // The caller restarts the next search from 0 in that case.
    if (endIndex == -1) return (endIndex);
    // Get the value
    String str = myVector.get(0);
    // Set database driver
    setDBDriver(convertFromXMLChars(str));
    return (endIndex);
  }

  /**
  * Finds and sets the database driver type value
  */
  int findAndSetDBDriverType(String inString, int index)
  {
	// Create a Vector to holds the result
    Vector<String> myVector = new Vector<String>(1,1);
    // Find the database driver type substring from the input string
    int endIndex = extractFieldValue(inString, "dbDriverType", index, myVector);
    if (endIndex == -1) return (endIndex);
    // Get the value
    String str = myVector.get(0);
    // Set database driver type
    setDBDriverType(convertFromXMLChars(str));
    return (endIndex);
  }

  /**
  * Finds and sets the database URL value
  */
  int findAndSetDBURL(String inString, int index)
  {
	// Create a Vector to holds the result
    Vector<String> myVector = new Vector<String>(1,1);
    // Find the database URL substring from the input string
    int endIndex = extractFieldValue(inString, "dbURL", index, myVector);
    // Same contract as the driver lookup. The returned end index is where the next field's search
    // begins.
    if (endIndex == -1) return (endIndex);
    // Get the value
    String str = myVector.get(0);
    // Set database URL
    setDBURL(convertFromXMLChars(str));
    return (endIndex);
  }

  /**
  * Finds and sets the database type value
  */
  int findAndSetDBType(String inString, int index)
  {
	// Create a Vector to holds the result
    Vector<String> myVector = new Vector<String>(1,1);
    // Find the database type substring from the input string
    int endIndex = extractFieldValue(inString, "dbType", index, myVector);
    if (endIndex == -1) return (endIndex);
    // Get the value
    String str = myVector.get(0);
    // Set database type
    setDBType(convertFromXMLChars(str));
    return (endIndex);
  }

  /**
  * Gets the class name string representing the database driver.
  * @return Class name string representing the database driver.
  */
  public String getDBDriver()
  {
    return(mDBDriver);
  }

  /**
  * Sets the class name string representing the database driver.
  * @param driver Class name string representing the database driver.
  */
  public void setDBDriver(String driver)
  {
   mDBDriver = driver;
  }

  /**
  * Gets the driver type.
  * @return Driver type.
  */
  public String getDBDriverType()
  {
    return(mDBDriverType);
  }

  /**
  * Sets the driver type.
  * @param driver Driver type.
  */
  public void setDBDriverType(String driver)
  {
   mDBDriverType = driver;
  }

  /**
  * Gets the Driver URL.
  * @return Driver URL string.
  */
  public String getDBURL()
  {
    return(mDBURL);
  }

  /**
  * Sets the Driver URL.
  * @param url Driver URL string.
  */
  public void setDBURL(String url)
  {
   mDBURL = url;
  }

  /**
  * Gets the database type.
  * @return Database type string, for example, Oracle.
  */
  public String getDBType()
  {
    return(mDBType);
  }

  /**
  * Sets the database type.
  * @param type Database type string, for example, Oracle.
  */
  public void setDBType(String type)
  {
   mDBType = type;
  }

  public MDSchema getMDSchema() {
    // Assumes the grandparent is an MDSchema. This throws a ClassCastException or a
    // NullPointerException if the parent chain is shorter or of another type.
    return((MDSchema) getParent().getParent());
  }

  void dump(int indent, boolean bChildren)
  {
    for(int i= 0; i<indent; i++)
      System.out.print(" ");

    System.out.println("-------------------------------------------------------------");

    for(int i= 0; i<indent; i++)
      System.out.print(" ");

    // The '#' delimiters make empty and null fields visible in the dump output.
    String str = "#" + toString() + "#.#" + mDBDriver + "#.#" + mDBDriverType + "#.#" +
                 mDBURL + "#.#" + mDBType + "#";
    System.out.println("DataSource object: " + str);
  }

  String getXMLOutput(String objectLabel){
    //Get datasource name
    if(getComment().equals("NA") || getComment().length() == 0){
      // The comments attribute is written only when the comment is neither "NA" nor empty. The
      // driver, type, URL and database type values are written with XML character conversion.
      return "<" + objectLabel + " name=\"" + convertToXMLChars(getName()) +
           "\" schema=\""+ convertToXMLChars(getSchema()) + "\" dbDriver=\"" + convertToXMLChars(getDBDriver())
           + "\" dbDriverType=\"" + convertToXMLChars(getDBDriverType()) + "\" dbURL=\"" +
           convertToXMLChars(getDBURL()) + "\" dbType=\"" + convertToXMLChars(getDBType()) + "\"/>\r\n";
    }else{
      return "<" + objectLabel + " name=\"" + convertToXMLChars(getName()) +
           "\" schema=\""+ convertToXMLChars(getSchema()) + "\" comments=\"" +
           convertToXMLChars(getComment()) + "\" dbDriver=\"" + convertToXMLChars(getDBDriver())
           + "\" dbDriverType=\"" + convertToXMLChars(getDBDriverType()) + "\" dbURL=\"" +
           convertToXMLChars(getDBURL()) + "\" dbType=\"" + convertToXMLChars(getDBType()) + "\"/>\r\n";
    }
  }

  /**
   * Any output device other than the three handled types is silently ignored. Write errors are
   * printed, not rethrown.
   */
  protected void writeXMLString(Object outputDev){
    try{
      if(outputDev instanceof FileWriter){
        FileWriter fw = (FileWriter) outputDev;
        fw.write(getXMLOutput("dataSource"));
      }else if (outputDev instanceof OutputStreamWriter){
        OutputStreamWriter osw = (OutputStreamWriter) outputDev;
        osw.write(getXMLOutput("dataSource"));
      }else if(outputDev instanceof TextArrayRef){
        TextArrayRef ref = (TextArrayRef) outputDev;
        ref.appendText(getXMLOutput("dataSource"));
      }
    }catch (Exception e){System.out.println(e);}
  }

  void populateTreeNode( DefaultMutableTreeNode node){

    DefaultMutableTreeNode myDataSourceNode = new DefaultMutableTreeNode(toString());
    node.add(myDataSourceNode);

    DefaultMutableTreeNode mySchemaLabelNode =
	           new DefaultMutableTreeNode("Schema: " + super.getSchema());
    myDataSourceNode.add(mySchemaLabelNode);

    DefaultMutableTreeNode myNameLabelNode =
	           new DefaultMutableTreeNode("Name: " + super.getName());
    myDataSourceNode.add(myNameLabelNode);

    DefaultMutableTreeNode myDBDriverNode =
	           new DefaultMutableTreeNode("DBDriver: " + mDBDriver);
    myDataSourceNode.add(myDBDriverNode);

    DefaultMutableTreeNode myDBDriverTypeNode =
	           new DefaultMutableTreeNode("DBDriverType: " + mDBDriverType);
    myDataSourceNode.add(myDBDriverTypeNode);

    DefaultMutableTreeNode myDBURLNode =
	           new DefaultMutableTreeNode("DBURL: " + mDBURL);
    myDataSourceNode.add(myDBURLNode);

    DefaultMutableTreeNode myDBTypeNode =
	           new DefaultMutableTreeNode("DBType: " + mDBType);
    myDataSourceNode.add(myDBTypeNode);
  }

  /**
   * Two data sources are equal only when their toString values match and all four connection
   * fields match. A null field matches only another null.
   */
  public boolean equals(MetaObjectBase dataSource) {

    if(!(dataSource instanceof DataSource)){
      return false;
    }
    DataSource mySource = (DataSource) dataSource;
	  if (!toString().equals(mySource.toString())) return false;
	  if(mDBDriver != null){
      if(!mDBDriver.equals(mySource.getDBDriver())){
        return false;
      }
    }else if(mySource.getDBDriver() != null){
      return false;
    }
	  if(mDBDriverType != null){
      if(!mDBDriverType.equals(mySource.getDBDriverType())){
        return false;
      }
    }else if(mySource.getDBDriverType() != null){
      return false;
    }
	  if(mDBType != null){
      if(!mDBType.equals(mySource.getDBType())){
        return false;
      }
    }else if(mySource.getDBType() != null){
      return false;
    }
	  if(mDBURL != null){
      if(!mDBURL.equals(mySource.getDBURL())){
        return false;
      }
    }else if(mySource.getDBURL() != null){
      return false;
    }
    return true;
  }

  /**
   * The copy is made by writing this object to XML and parsing it back. Any field that
   * getXMLOutput does not emit is therefore not copied. The parent is shared, not cloned.
   */
  public DataSource clone(MetadataMessage messages) throws MetadataException{
    //clone DataSource;
    TextArrayRef ref = new TextArrayRef("");
    writeXMLString(ref);
    // The string-parsing constructor expects the attribute order produced by getXMLOutput:
    // dbDriver, dbDriverType, dbURL, dbType.
    DataSource mySource = new DataSource(ref.getText());
    mySource.setParent(getParent());
    return mySource;
  }

}
