/*
 * Holds one hierarchy row from an MDSCHEMA_HIERARCHIES discover reply and fetches its levels on
 * first request, numbering them by their row position. The owning dimension creates these objects.
 * matchParentSymbols walks upward through that dimension to its cube to check the leading parts of
 * a qualified name.
 */
package com.ibm.cubeservices.mdx.xmla.api;

import com.ibm.cubeservices.mdx.api.ICalcMember;
import com.ibm.cubeservices.mdx.api.ICubeSymbol;
import com.ibm.cubeservices.mdx.api.IDimension;
import com.ibm.cubeservices.mdx.api.IHierarchy;
import com.ibm.cubeservices.mdx.api.ILevel;
import com.ibm.cubeservices.mdx.api.IMember;
import com.ibm.cubeservices.mdx.common.MDXException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLAHierarchy implements IHierarchy, ICubeSymbol {

  private String name;
  private String uniqueName;
  private String cubeName;
  
  private XMLAConnection con;
  private IDimension dimension;
  /**
   * Read from the STRUCTURE column and returned by getHierarchyType; stays 0 when the column is
   * absent.
   */
  private int type;
  private String defaultMember;
  private ILevel[] levels;

  public XMLAHierarchy (XMLAConnection con, IDimension dimension, Node node) {
    this.con = con;
    this.dimension = dimension;
    
    // Columns not listed below are ignored; a missing column leaves its field null and a repeated
    // one keeps the last value.
    NodeList nodes = node.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++) {
      // text nodes between elements have no local name
      if (nodes.item(i).getLocalName() == null)
        continue;
      if (nodes.item(i).getLocalName().equals("HIERARCHY_NAME")) {
        name = nodes.item(i).getTextContent();
      } else if (nodes.item(i).getLocalName().equals("CUBE_NAME")) {
        cubeName = nodes.item(i).getTextContent();
      } else if (nodes.item(i).getLocalName().equals("HIERARCHY_UNIQUE_NAME")) {
        uniqueName = nodes.item(i).getTextContent();
      } else if (nodes.item(i).getLocalName().equals("DEFAULT_MEMBER")) {
        defaultMember = nodes.item(i).getTextContent();
      } else if (nodes.item(i).getLocalName().equals("STRUCTURE")) {
        // Integer.valueOf throws NumberFormatException on non-numeric text, and that exception
        // escapes the constructor.
        type = Integer.valueOf(nodes.item(i).getTextContent());
      }
    }
  }


  public IMember getAllMember() throws MDXException {
    throw new UnsupportedOperationException();
  }

  public ICalcMember[] getCalculatedMembers() {
    throw new UnsupportedOperationException();
  }

  public long getCardinality() throws MDXException {
    throw new UnsupportedOperationException();
  }

  public IMember getDefaultMember() throws MDXException {
    throw new UnsupportedOperationException();
  }

  public int getDeploymentType() throws MDXException {
    throw new UnsupportedOperationException();
  }

  public int getDimNumber() {
    throw new UnsupportedOperationException();
  }

  public IDimension getDimension() throws MDXException {
    return dimension;
  }

  public int getDimensionType() throws MDXException {
    throw new UnsupportedOperationException();
  }

  public int getHierarchyType() throws MDXException {
    return type;
  }

  public ILevel getLevel(int levelNo) throws MDXException {
    throw new UnsupportedOperationException();
  }

  public ILevel[] getLevels() throws MDXException {
    // Levels are requested by cube name and hierarchy unique name and then cached; each level's
    // number is its index in the reply, so the first row becomes level 0.
    if (levels == null) {
      String escapedCubeName = XMLAConnection.escapeString(cubeName);
      String escapedUniqueName = XMLAConnection.escapeString(uniqueName);      
      Document doc =  con.discover("MDSCHEMA_LEVELS", "<CUBE_NAME>" + escapedCubeName + "</CUBE_NAME>" +
                                                               "<HIERARCHY_UNIQUE_NAME>" + escapedUniqueName+ "</HIERARCHY_UNIQUE_NAME>");
      NodeList nodes = doc.getElementsByTagName("row");
      levels = new ILevel[nodes.getLength()];
      for (int i = 0; i < levels.length; i ++) {
        levels[i] = new XMLALevel(con, this, nodes.item(i), i);
      }      
    }
    return levels;
  }

  public String getName() throws MDXException {
    return name;
  }

  public IMember[] getRootMembers() throws MDXException {
    throw new UnsupportedOperationException();
  }

  public String getUniqueName() throws MDXException {
    return uniqueName;
  }

  public int getValueType() throws MDXException {
    throw new UnsupportedOperationException();
  }

  public boolean isMeasure() throws MDXException {
    throw new UnsupportedOperationException();
  }

  public boolean matchParentSymbols(String[] symbols, int length) throws MDXException {
    if (length == 0)
      return true;
    
    // The dimension name is tried first, so when the dimension and the cube share a name, the cube
    // branch below is never reached for that qualifier.
    if (getDimension().getName().equals(symbols[length - 1])) {
      return ((ICubeSymbol) getDimension()).matchParentSymbols(symbols, length - 1);
    }

    // A qualifier naming the cube directly also matches, so the dimension may be left out.
    // Example: {"Sales","Time"} with length 2 for dimension Time in cube Sales: "Time" matches the
    // dimension, which then matches "Sales" against the cube, giving true; {"Sales"} with length 1
    // goes straight to the cube and also gives true.
    if (getDimension().getCube().getName().equals(symbols[length - 1])) {
      ICubeSymbol cubeSymbol = (ICubeSymbol) getDimension().getCube();   
      return cubeSymbol.matchParentSymbols(symbols, length - 1);
    }
    
    return false; 
  }
}
