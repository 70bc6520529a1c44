package com.ibm.cubeservices.metadata.api;

import com.ibm.jndisp.util.TextArrayRef;

import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * This class implements a Metadata Virtual Member object, holding the source name, output name,
 * merge operator, precidence and hidden flag of a member.
 */
public class VirtualMember extends MetaObjectBase {

	private String sourceName;
	private String outputName;
	private String mergeOperator;
	private String precidence;
	private boolean hidden;
	
  /**
   * Virtual Member Constructor
   * @param schema String Name of Schema
   */
  public VirtualMember(String schema) {
    // initialize runs after the superclass constructor, so the schema passed in is always
    // replaced.
    super(schema);
    initialize();
  }

  /**
   * Virtual Member Constructor
   * @param schema String
   * @param name String
   */
  public VirtualMember(String schema, String name) {
    super(schema, name);
    initialize();
  }

  /**
   * Every VirtualMember ends up with the schema "Virtual", whatever was passed to the constructor.
   */
  private void initialize() {
    // Default the schema for Virtual Member objects to "Virtual"
    setSchema("Virtual");
  }
	
  /**
   * Return the sourceName
   * @return String
   */
  public String getSourceName() {
    return sourceName;
  }

  /**
   * Set the sourceName
   * @param sourceName String
   */
  public void setSourceName(String sourceName) {
    this.sourceName = sourceName;
  }

  /**
   * Get the outputName value
   * @return String
   */
  public String getOutputName() {
    return outputName;
  }

  /**
   * Set the outputName value
   * @param outputName String
   */
  public void setOutputName(String outputName) {
    this.outputName = outputName;
  }

  /**
   * Is this Virtual Member Hidden?
   * @return boolean
   */
  public boolean isHidden() {
    return hidden;
  }

  /**
   * Sets whether a Virtual Member is hidden
   * @param hidden boolean
   */
  public void setHidden(boolean hidden) {
    this.hidden = hidden;
  }

  /**
   * Gets the Merge Operator from the Virtual Member
   * @return String
   */
  public String getMergeOperator() {
    return mergeOperator;
  }

  /**
   * Sets the Merge Operator of this Virtual Member
   * @param mergeOperator String
   */
  public void setMergeOperator(String mergeOperator) {
    this.mergeOperator = mergeOperator;
  }

  /**
   * Gets the Precidence of the Virtual Member
   * @return String
   */
  public String getPrecidence() {
    return precidence;
  }

  /**
   * Sets the precidence of this Virtual Member
   * @param precidence String
   */
  public void setPrecidence(String precidence) {
    this.precidence = precidence;
  }

  /**
   * Extracts the values of this Virtual Member from its XML construct
   * @param construct String
   * @param messages MetadataMessage
   * @throws MetadataException
   */
  public void load(String construct, MetadataMessage messages) throws MetadataException {
    // Each tag is searched only from the end of the previous match, so the tags must appear in
    // this order: SourceName, OutputName, MergeOperator, Precidence, Hidden. A tag that is found
    // out of order is skipped and leaves its field unchanged.
    int index = 0;
    int foundAt = 0;
    // A single slot reused by every lookup. It is seeded with "NA" so that content.get(0) always
    // has an element to read.
    Vector<String> content = new Vector<String>(1, 1);
    content.add("NA");
 
    if ( (foundAt = findXMLContentVirtualCubes(construct, "SourceName", index, content, messages)) != -1) {
        sourceName = convertFromXMLChars(content.get(0));
        // Only a successful match moves the cursor forward. When a tag is absent, the next search
        // starts from the same place.
        index = foundAt;
    }
    if ( (foundAt = findXMLContentVirtualCubes(construct, "OutputName", index, content, messages)) != -1) {
        outputName = convertFromXMLChars(content.get(0));
        index = foundAt;
    }
    if ( (foundAt = findXMLContentVirtualCubes(construct, "MergeOperator", index, content, messages)) != -1) {
        mergeOperator = convertFromXMLChars(content.get(0));
        index = foundAt;
    }
    if ( (foundAt = findXMLContentVirtualCubes(construct, "Precidence", index, content, messages)) != -1) {
        precidence = convertFromXMLChars(content.get(0));
        index = foundAt;
    }
    if ( (foundAt = findXMLContentVirtualCubes(construct, "Hidden", index, content, messages)) != -1) {
        // Boolean.valueOf is true only for "true" in any letter case. Any other text, including
        // "NA", gives false.
        hidden = Boolean.valueOf(content.get(0));
        index = foundAt;
    }
  }
  
  
  /**
   * Prints out the contents of this Virtual Member object.
   * @param indent int
   * @param children boolean
   */
  @Override
  void dump(int indent, boolean children) {

    for (int i = 0; i < indent; i++)
      System.out.print(" ");
    System.out.println(
        "-------------------------------------------------------------");
    for (int i = 0; i < indent; i++)
      System.out.print(" ");
    // The label says "Virtual Dimension", but the object being printed is a member.
    System.out.println("Virtual Dimension object: "+ toString());
  }

  /**
   * Writes out XML for this Virtual Member object.
   * @param outputDev Object
   * @param option int
   */
  @Override
  void writeXMLString(Object outputDev, int option) {

    String beginStr = "<Member>\r\n";
    String endingString = "</Member>\r\n";

    // Every field is escaped before it is wrapped in its tag, and load reverses this with
    // convertFromXMLChars.
    beginStr += this.getXMLTag("SourceName", this.convertToXMLChars(sourceName));
    beginStr += this.getXMLTag("OutputName", this.convertToXMLChars(outputName));
    beginStr += this.getXMLTag("MergeOperator", this.convertToXMLChars(mergeOperator));
    beginStr += this.getXMLTag("Precidence", this.convertToXMLChars(precidence));
    // Hidden is written only when it is true. On reload, a missing Hidden tag leaves the field at
    // false, so the value survives the round trip.
    if (hidden)
      beginStr += this.getXMLTag("Hidden", String.valueOf(hidden));

    // Any other type of outputDev gets no output at all.
    try {
      // FileWriter is tested before OutputStreamWriter because FileWriter is a subclass of it.
      // Both branches write the same text.
      if (outputDev instanceof java.io.FileWriter) {
        FileWriter fw = (FileWriter) outputDev;
        fw.write(beginStr);
      }
      else if (outputDev instanceof java.io.OutputStreamWriter) {
        OutputStreamWriter osw = (OutputStreamWriter) outputDev;
        osw.write(beginStr);
      }
      else if (outputDev instanceof com.ibm.jndisp.util.TextArrayRef) {
        TextArrayRef ref = (TextArrayRef) outputDev;
        ref.appendText(beginStr);
      }

      // The closing tag is written separately so that nested content could be written between the
      // two parts. The same type checks as above apply.
      if (outputDev instanceof FileWriter) {
        FileWriter fw = (FileWriter) outputDev;
        fw.write(endingString);
      }
      else if (outputDev instanceof java.io.OutputStreamWriter) {
        OutputStreamWriter osw = (OutputStreamWriter) outputDev;
        osw.write(endingString);
      }
      else if (outputDev instanceof com.ibm.jndisp.util.TextArrayRef) {
        TextArrayRef ref = (TextArrayRef) outputDev;
        ref.appendText(endingString);
      }
    }
    catch (Exception e) {
      System.out.println(e);
    }
  }

  /**
   * Format the string representation of this object
   * @return String
   */
  @Override
  public String toString() {
    // A null sourceName is shown as an empty string, so tree labels and dump output never show
    // "null".
    if (sourceName != null)
      return (sourceName);
    else
      return ("");
  }
  
  /**
   *  	Method Description: Populates a tree node for this object
   * 
   * 	Input arguments: DefaultMutableTreeNode node
   */
  
  public void populateTreeNode(DefaultMutableTreeNode node) {

	  // Dimension name Node
	  DefaultMutableTreeNode dimension = new DefaultMutableTreeNode(this.toString());
	  node.add(dimension);
	  
	  // Virtual Dimension Source Name
	  DefaultMutableTreeNode sourceName = new DefaultMutableTreeNode("SourceName: " + this.getSourceName());
	  dimension.add(sourceName);
	  
	  DefaultMutableTreeNode outputName = new DefaultMutableTreeNode("OutputName: " + this.getOutputName());
	  dimension.add(outputName);
	  
	  // Virtual Dimension Merge Operator
	  DefaultMutableTreeNode mergeOp = new DefaultMutableTreeNode("MergeOperator: " + this.getMergeOperator());
	  dimension.add(mergeOp);
	  
	  // Virtual Dimension Precidence
	  DefaultMutableTreeNode precidence = new DefaultMutableTreeNode("Precidence: " + this.getPrecidence());
	  dimension.add(precidence);
	  
	  // Virtual Dimension hidden
	  DefaultMutableTreeNode hidden = new DefaultMutableTreeNode("Hidden: " + this.isHidden());
	  dimension.add(hidden);
	  
  }

  
  
  
  /**
   * determines if this object is equal to another object
   * @param vmem
   * @return boolean
   */
  @Override
  public boolean equals(MetaObjectBase vmem) {
	  
	  if (vmem == null || !(vmem instanceof VirtualMember))
		  return false;
	  
	  VirtualMember vm = (VirtualMember) vmem;
	  
	  // All four string fields are compared null-safely. Two null values count as equal.
	  if (getSourceName() == null ? vm.getSourceName() == null : 
			  getSourceName().equals(vm.getSourceName()))
	  {
		  if (getOutputName() == null ? vm.getOutputName() == null : 
				  getOutputName().equals(vm.getOutputName()))
		  {
			  if (getMergeOperator() == null ? vm.getMergeOperator() == null : 
					  getMergeOperator().equals(vm.getMergeOperator()))
			  {
				  if (getPrecidence() == null ? vm.getPrecidence() == null : 
						  getPrecidence().equals(vm.getPrecidence()))
				  {
					  // Reached only when all four string fields match. The hidden flag decides
					  // the final result.
					  return hidden == vm.hidden;
				  }
			  }
		  }
	  }
	  
	  return false;
  }
  
}
