/*
 * Holds one base-cube entry of a virtual cube, made of a provider class, name and catalog name,
 * and reads it from XML, writes it back, validates it and shows it in a Swing tree. load looks for
 * the three tags in a fixed order, and each search starts where the previous match ended.
 * writeXMLString writes the same three tags inside a BaseCube element to whichever of three writer
 * types it is given. verify checks only that the name is set and records the result as the verify
 * status. equals compares the three fields.
 */
package com.ibm.cubeservices.metadata.api;

import com.ibm.jndisp.util.TextArrayRef;

import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

public class VirtualBaseCube extends MetaObjectBase
{

	private String providerClass;
	/**
	 * The constructors do not set this field; it stays null until setName or load sets it, and
	 * getName, toString and equals read only this field.
	 */
	private String name;
	private String catalogName;

	public VirtualBaseCube(String schema){
		super(schema);
	}

	public VirtualBaseCube(String schema, String name){
		super(schema, name);
	}

	/**
	 * Gets the ProviderClass.
	 */
	public String getProviderClass(){

		return providerClass;
	}

	/**
	 * Sets the ProviderClass.
	 */
	public void setProviderClass(String providerClass){

		this.providerClass = providerClass;
	}

	public String getName() {

		return name;
	}

	public void setName(String name) {

		this.name = name;
	}

	public String getCatalogName() {

		return catalogName;
	}

	public void setCatalogName(String catalogName) {

		this.catalogName = catalogName;
	}

    public void load(String construct, MetadataMessage messages) throws MetadataException {

		int index = 0;
		int index1 = 0;

        Vector<String> content =  new Vector<String>(1,1);
        // Seeded with one element so that content.get(0) has an index 0 to read after each
        // successful search.
        content.add("NA");

		// A result of -1 means the tag was not found, so the field keeps its value and the next
		// search starts from the same index. If ProviderClass is missing, the Name search still
		// starts at 0.
		if((index1=findXMLContentVirtualCubes(construct, "ProviderClass", index, 
					content, messages)) != -1) {
            // The provider class is stored raw, while Name and CatalogName go through
            // convertFromXMLChars; writeXMLString likewise writes it without convertToXMLChars, so
            // reading and writing treat it the same way.
            providerClass = content.get(0);
            index = index1;	
        }

		if((index1=findXMLContentVirtualCubes(construct, "Name", index, 
					content, messages)) != -1) {
			name = convertFromXMLChars(content.get(0));
			index = index1;	
		}

		if((index1=findXMLContentVirtualCubes(construct, "CatalogName", index, 
					content, messages)) != -1) {
			catalogName = convertFromXMLChars(content.get(0));
			index = index1;	
		}
	}

	/**
	 * Prints a separator line and then a label, each indented by indent spaces.
	 */
	void dump(int indent, boolean children){


        for (int i = 0; i < indent; i++) {
            System.out.print (" ");
        }
        System.out.println("-------------------------------------------------------------");

		for (int i = 0; i < indent; i++) {
            System.out.print (" ");
        }
		System.out.println("Virtual Base Cube object: "+toString());
	}


	/**
	 * Builds the whole element first so that each output type receives it in one write. Any other
	 * kind of output object gets nothing, and write errors are printed rather than thrown.
	 */
	void writeXMLString(Object outputDev, int option){

		String beginningString = "<"+ "BaseCube" + ">" + "\r\n";
		String endingString = "</"+ "BaseCube" + ">" + "\r\n";
		String xmlString = getXMLTag("ProviderClass", providerClass);

		xmlString += getXMLTag("Name", convertToXMLChars(name));

		xmlString += getXMLTag("CatalogName", convertToXMLChars(catalogName));

		xmlString = beginningString + xmlString + 
					  endingString;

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
	 * Returns "" for a null name. For example, an unnamed cube appears in the tree as "BaseCube:
	 * ", while its Name child reads "Name: null" because that child uses getName.
	 */
	public String toString(){
		if(name != null)
			return name;
		else
			return "";
	}

	public boolean verify(int option, MetadataMessage mdMessage){

		MetaInvalidObject invalidObj;
		boolean isValid = true;
		String errorMessage;
		Object arguments[];

		invalidObj = new MetaInvalidObject(this);
		// Clears earlier invalid records so that repeated verify calls do not pile up stale
		// errors.
		clearInvalidObjects();
		
		// Check Name (error 4101, logged as message type 2)
		if (name == null || name.equals(""))  {
			isValid = false;

			arguments = new Object[] { (Object)this };
			errorMessage = MetadataError.getErrorMessage(
                            MetadataError.MD_ERROR_VALIDATION_RULE_VIRTUAL_NAME, arguments);
			// The message is logged, as type 2, only when addErrorInfo accepts the error.
			if(invalidObj.addErrorInfo(
                            MetadataError.MD_ERROR_VALIDATION_RULE_VIRTUAL_NAME, errorMessage))
                 logMessage(errorMessage, 2, mdMessage);
       	}
		if(!isValid) {
			addInvalidObject(invalidObj);
		}
		// verify status 0: verified, 1: verified with errors
		if (isValid) {
			setVerifyStatus(MetaObjectBase.VALID);
		} else {
			setVerifyStatus(MetaObjectBase.INVALID);
		}
		return isValid;
	}

  /**
   * Adds one BaseCube node under node, with Name, ProviderClass and CatalogName children; unset
   * values show as "null".
   */
  public void populateTreeNode( DefaultMutableTreeNode node )
  {
    // Add the nodes for this object as children of the node
    // passed in.
    DefaultMutableTreeNode cube   = new DefaultMutableTreeNode( "BaseCube: " +
                                                                toString() );
    node.add( cube );

    // Add name
    DefaultMutableTreeNode name = new DefaultMutableTreeNode( "Name: " +
                                                              getName() );
    cube.add( name );

    // Add provider class
    DefaultMutableTreeNode providerClass = new DefaultMutableTreeNode( "ProviderClass: " +
                                                                       getProviderClass() );
    cube.add( providerClass );

    // Add Catalog Name
    DefaultMutableTreeNode catalog = new DefaultMutableTreeNode( "CatalogName: " +
                                                                 getCatalogName() );
    cube.add( catalog );

    return;
  }

  /**
   * Overloads equals(MetaObjectBase) rather than equals(Object). Name, provider class and catalog
   * name are compared with null counting as equal to null, and the schema is not compared, so two
   * cubes with the same three fields but different schemas are equal.
   */
  public boolean equals(MetaObjectBase vBC)
    {
    	if((vBC!=null)&&(vBC instanceof VirtualBaseCube))
    	{
    		VirtualBaseCube vbc=(VirtualBaseCube)vBC;
    		if((name==null) ? (vbc.getName()==null) : name.equals(vbc.getName()))
    		{
				if((providerClass==null) ? (vbc.getProviderClass()==null) : providerClass.equals(vbc.getProviderClass()))
				{
					if((catalogName==null) ? (vbc.getCatalogName()==null) : catalogName.equals(vbc.getCatalogName())) return true;
					else return false;
				}
				else return false;
    		}
    		else return false;
    	}
    	else return false;
    }

}
