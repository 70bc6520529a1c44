/*
 * Holds one level row from an MDSCHEMA_LEVELS discover reply, plus its position in the hierarchy's
 * reply as the level number. Members and property names are each fetched with one discover request
 * restricted by cube name and level unique name, then cached for the object's lifetime.
 * matchParentSymbols checks the leading parts of a qualified name against the hierarchy, dimension
 * and cube above this level.
 */
package com.ibm.cubeservices.mdx.xmla.api;

import com.ibm.cubeservices.mdx.api.ICubeSymbol;
import com.ibm.cubeservices.mdx.api.IDimension;
import com.ibm.cubeservices.mdx.api.IHierarchy;
import com.ibm.cubeservices.mdx.api.ILevel;
import com.ibm.cubeservices.mdx.api.IMember;
import com.ibm.cubeservices.mdx.api.IPropertyName;
import com.ibm.cubeservices.mdx.common.MDXException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLALevel implements ILevel, ICubeSymbol {

  private String name;
  private String cubeName;
  private String uniqueName;
  
  private XMLAConnection con;
  private IHierarchy hierarchy;
  /**
   * Index of this level's row in the hierarchy's level reply, assigned by the caller rather than
   * read from the row.
   */
  private int levelNumber;
  /**
   * Parsed from LEVEL_CARDINALITY; stays 0 when the column is absent.
   */
  private int cardinality;
  private IMember[] members;
  private IPropertyName[] propertyNames;
  
  public XMLALevel (XMLAConnection con, IHierarchy hierarchy, Node node,  int levelNum) {
    this.con = con;
    this.hierarchy = hierarchy;
    this.levelNumber = levelNum;
    
    NodeList nodes = node.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++) {
      // Only nodes with a local name are examined, which skips the text nodes between elements;
      // unlisted columns are ignored and a repeated column keeps its last value.
      if (nodes.item(i).getLocalName() != null) {
        if (nodes.item(i).getLocalName().equals("LEVEL_NAME")) {
          name = nodes.item(i).getTextContent();
        } else if (nodes.item(i).getLocalName().equals("CUBE_NAME")) {
          cubeName = nodes.item(i).getTextContent();
        } else if (nodes.item(i).getLocalName().equals("LEVEL_UNIQUE_NAME")) {
          uniqueName = nodes.item(i).getTextContent();
        } else if (nodes.item(i).getLocalName().equals("LEVEL_CARDINALITY")) {
          // Non-numeric text makes Integer.valueOf throw NumberFormatException out of the
          // constructor.
          cardinality = Integer.valueOf(nodes.item(i).getTextContent());
        } 
      }
          
    }
  }
  
  public int getCardinality() throws MDXException {
    return cardinality;
  }

  public IDimension getDimension() throws MDXException {
    // The dimension is reached through the hierarchy, not stored here.
    return hierarchy.getDimension();
  }

  public int getGeneration() throws MDXException {
    throw new UnsupportedOperationException();
  }

  public IHierarchy getHierarchy() throws MDXException {
    return hierarchy;
  }

  public int getLevelNumber() throws MDXException {
    return levelNumber;
  }

  public IMember[] getMembers(boolean includeCalcMembers) throws MDXException {
    // The flag is not consulted: the same cached array is returned whatever its value. These
    // members are built here with this level and are not put into the cube's member cache, so
    // XMLACube.getMember can create separate objects for the same unique names.
    if (members == null) {
      String escapedCubeName = XMLAConnection.escapeString(cubeName);
      String escapedUniqueName = XMLAConnection.escapeString(uniqueName);
      Document doc =  con.discover("MDSCHEMA_MEMBERS", "<CUBE_NAME>"+escapedCubeName+"</CUBE_NAME>"+
                                                               "<LEVEL_UNIQUE_NAME>"+escapedUniqueName+"</LEVEL_UNIQUE_NAME>");
      NodeList nodes = doc.getElementsByTagName("row");
      members = new IMember[nodes.getLength()];
      for (int i = 0; i < members.length; i ++) {
        members[i] = new XMLAMember(con, this, nodes.item(i));
      }
    }
    return members;
  }

  public String getName() throws MDXException {
    return name;
  }

  public IPropertyName[] getPropertyNames() throws MDXException {
    // One XMLAPropertyName per row of the MDSCHEMA_PROPERTIES reply, fetched on the first call
    // only.
    if (propertyNames == null) {
      String escapedCubeName = XMLAConnection.escapeString(cubeName);
      String escapedUniqueName = XMLAConnection.escapeString(uniqueName);      
      Document doc =  con.discover("MDSCHEMA_PROPERTIES", "<CUBE_NAME>"+escapedCubeName+"</CUBE_NAME>"+
                                                                   "<LEVEL_UNIQUE_NAME>"+escapedUniqueName+"</LEVEL_UNIQUE_NAME>");
      NodeList nodes = doc.getElementsByTagName("row");
      propertyNames = new IPropertyName[nodes.getLength()];
      for (int i = 0; i < propertyNames.length; i ++) {
        propertyNames[i] = new XMLAPropertyName(con, this, nodes.item(i));
      }      
    }
    return propertyNames;
  }

  public String getMemberKeyPropertyName() throws MDXException {
    throw new UnsupportedOperationException();
  }

  public int[] getPropertyTypes() throws MDXException {
    throw new UnsupportedOperationException();
  }

  public int getType() throws MDXException {
    throw new UnsupportedOperationException();
  }

  public String getUniqueName() throws MDXException {
    return uniqueName;
  }

  public boolean isAllLevel() throws MDXException {
    throw new UnsupportedOperationException();
  }

  public IMember lookupMember(String memberName) throws MDXException {
    throw new UnsupportedOperationException();
  }

  public boolean matchParentSymbols(String[] symbols, int length) throws MDXException {
    if (length == 0)
      return true;

    // Qualifiers are tried from the right against the hierarchy, then the dimension, then the
    // cube, so intermediate names may be left out. Example: {"Sales","Time","Calendar"} with
    // length 3 for a level in hierarchy Calendar of dimension Time in cube Sales: "Calendar"
    // matches the hierarchy, which takes "Time" as its dimension, which takes "Sales" as the cube,
    // and the cube at length 0 gives true.
    if (getHierarchy().getName().equals(symbols[length - 1])) {
      return ((ICubeSymbol) getHierarchy()).matchParentSymbols(symbols, length - 1);
    }

    if (getDimension().getName().equals(symbols[length - 1])) {
      return ((ICubeSymbol) getDimension()).matchParentSymbols(symbols, length - 1);
    }
    
    if (getDimension().getCube().getName().equals(symbols[length - 1])) {
      ICubeSymbol cubeSymbol = (ICubeSymbol) getDimension().getCube();   
      return cubeSymbol.matchParentSymbols(symbols, length - 1);
    }

    return false; 
  }
}
