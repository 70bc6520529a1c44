/*
 * Models a calculated member of a virtual cube: it builds on Member, always forces its schema to
 * "Virtual", and adds a format string. load reads the Name, ParentUniqueID, Calculation,
 * SolveOrder and Format tags in that order, each search continuing from where the last match
 * ended. writeXMLString writes the same tags back, and populateTreeNode shows them as child nodes.
 * A solve order of zero is left out when writing. equals adds the format comparison on top of the
 * Member-level comparison.
 */
package com.ibm.cubeservices.metadata.api;

import com.ibm.jndisp.util.TextArrayRef;

import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

public class VirtualCalculatedMember extends Member
{
	private static final String VIRTUAL = "Virtual";
	private String format;

	VirtualCalculatedMember(String input){
		super(input);
		// The schema is set after the super call, so it ends up as "Virtual" whatever was passed.
		setSchema(VIRTUAL);
	}

	public VirtualCalculatedMember(String schema, String name){
		super(schema, name);
		// As in the other constructor, new VirtualCalculatedMember("Sales", "X") ends up with
		// schema "Virtual", not "Sales".
		setSchema(VIRTUAL);
	}

    public void load(String construct, MetadataMessage messages) throws MetadataException {

		int index = 0;
		int index1 = 0;
        int intSolveOrder;
        String solveOrder;

        Vector<String> content =  new Vector<String>(1,1);
        // Gives content an element at index 0, which is read after each tag that is found.
        content.add("NA");

		// When a tag is missing (-1), the setter is not called and index does not move, so the
		// next tag is searched for from the same place.
		if((index1=findXMLContentVirtualCubes(construct, "Name", index, 
					 content, messages)) != -1) {
			setName(convertFromXMLChars(content.get(0)));
			index = index1;	
		}

		if((index1=findXMLContentVirtualCubes(construct, "ParentUniqueID", index, 
					 content, messages)) != -1) {
			setParentName(convertFromXMLChars(content.get(0)));
			index = index1;	
		}

		if((index1=findXMLContentVirtualCubes(construct, "Calculation", index, 
					 content, messages)) != -1) { 
			setMDXExpression(convertFromXMLChars(content.get(0)));
			index = index1;	
		}

		if((index1=findXMLContentVirtualCubes(construct, "SolveOrder", index, 
					 content, messages)) != -1) {
            solveOrder = content.get(0);
            // Unparsable text leaves the value at 0.
            intSolveOrder = 0;
            try {
                intSolveOrder = Integer.parseInt(solveOrder);
            } catch (NumberFormatException e) {
            }
			// The solve order is set only for a non-zero number or for exactly "0". For example,
			// "7" sets 7, "0" sets 0, and "abc" or " 5" (with a leading space) cause a parse
			// failure and leave the solve order unchanged.
			if(intSolveOrder != 0 || solveOrder.equals("0"))
				setSolveOrder(intSolveOrder);
			index = index1;	
		}

		if((index1=findXMLContentVirtualCubes(construct, "Format", index, 
					  content, messages)) != -1) {
			format = convertFromXMLChars(content.get(0));
			index = index1;	
		}
	}

	public String getFormat(){

		return format;
	}

	public void setFormat(String format){

		 this.format = format;
	}

	/**
	 * Prints an indented separator line, then an indented label with the member's name.
	 */
	void dump(int indent, boolean children){


        for (int i = 0; i < indent; i++) {
            System.out.print (" ");
        }
        System.out.println("-------------------------------------------------------------");

		for (int i = 0; i < indent; i++) {
            System.out.print (" ");
        }
		System.out.println("Virtual CalculatedMember object: "+toString());
	}


	/**
	 * Writes the element with the same five tags that load reads, in the same order, to a
	 * FileWriter, OutputStreamWriter or TextArrayRef; any other output object gets nothing.
	 */
	void writeXMLString(Object outputDev, int option){

		String beginningString = "<"+ "VirtualCalculatedMember" + ">" + "\r\n";
		String endingString = "</"+ "VirtualCalculatedMember" + ">" + "\r\n";
		String xmlString = getXMLTag("Name", convertToXMLChars(getName()));

		xmlString += getXMLTag("ParentUniqueID", convertToXMLChars(getParentName()));

		xmlString += getXMLTag("Calculation", convertToXMLChars(getMDXExpression()));

		// A zero solve order passes null instead of "0", so a loaded "0" is not written as "0".
		xmlString += getXMLTag("SolveOrder", 
			(getSolveOrder() != 0) ? (String.valueOf(getSolveOrder())): null);

		xmlString += getXMLTag("Format", convertToXMLChars(format));

		xmlString = beginningString + xmlString + 
					  endingString;
		// Write failures are printed to standard output, not passed to the caller.
		try {
			if (outputDev instanceof FileWriter) {
				FileWriter fw = (FileWriter)outputDev; 
				fw.write(xmlString);
			}
			else if (outputDev instanceof OutputStreamWriter) {
				OutputStreamWriter osw = (OutputStreamWriter)outputDev; 
				osw.write(xmlString);
			}
			else if (outputDev instanceof TextArrayRef) {
				TextArrayRef ref = (TextArrayRef)outputDev;
				ref.appendText(xmlString);
			}
		} catch(Exception e) {
			System.out.println(e);
		}
	}

	/**
	 * Returns "" instead of null, so labels built from it never read "null".
	 */
	public String toString(){
		if(getName() != null)
			return getName();
		else
			return "";
	}

  /**
   * Unlike toString, the child nodes print raw values, so an unset format shows "Format: null" and
   * an unset solve order shows "SolveOrder: 0".
   */
  public void populateTreeNode( DefaultMutableTreeNode node )
  {
    // Add the nodes for this object as children of the node
    // passed in.
    DefaultMutableTreeNode     calcMbr  = new DefaultMutableTreeNode( "VirtualCalculatedMember: " +
                                                              toString() );
    node.add( calcMbr );

    // Add name
    DefaultMutableTreeNode name = new DefaultMutableTreeNode( "Name: " +
                                                              getName() );
    calcMbr.add( name );

    // Add ParentUniqueID
    DefaultMutableTreeNode parentUniqueID = new DefaultMutableTreeNode( "ParentUniqueID: " +
                                                                        getParentName() );
    calcMbr.add( parentUniqueID );

    // Add Calculation
    DefaultMutableTreeNode calculation = new DefaultMutableTreeNode( "Calculation: " +
                                                                     getMDXExpression() );
    calcMbr.add( calculation );

    // Add SolveOrder
    DefaultMutableTreeNode solveOrder = new DefaultMutableTreeNode( "SolveOrder: " +
                                                    getSolveOrder() );
    calcMbr.add( solveOrder );

    // Add Format
    DefaultMutableTreeNode format = new DefaultMutableTreeNode( "Format: " +
                                                    getFormat() );
    calcMbr.add( format );
    return;
  }

  /**
   * Rejects null and non-VirtualCalculatedMember arguments, then requires the Member-level
   * comparison to pass and the formats to match, with two null formats counting as equal.
   */
  public boolean equals(MetaObjectBase vCM)
    {
    	if((vCM!=null)&&(vCM instanceof VirtualCalculatedMember))
    	{
    		VirtualCalculatedMember vcm=(VirtualCalculatedMember)vCM;
    		if(super.equals(vCM))
    		{
    			if((format==null) ? (vcm.getFormat()==null) : format.equals(vcm.getFormat())) return true;
    			else return false;
    		}
    		else return false;
    	}
    	else return false;
    }

}
