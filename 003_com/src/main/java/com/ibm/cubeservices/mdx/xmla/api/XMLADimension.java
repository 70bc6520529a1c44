/*
 * Holds one dimension row from an MDSCHEMA_DIMENSIONS discover reply and fetches that dimension's
 * hierarchies on first request. XMLACube creates these objects and walks their hierarchies to fill
 * its symbol table. matchParentSymbols lets that table check that the leading parts of a qualified
 * name name this dimension's cube.
 */
package com.ibm.cubeservices.mdx.xmla.api;

import com.ibm.cubeservices.mdx.api.ICube;
import com.ibm.cubeservices.mdx.api.ICubeSymbol;
import com.ibm.cubeservices.mdx.api.IDimension;
import com.ibm.cubeservices.mdx.api.IHierarchy;
import com.ibm.cubeservices.mdx.api.ILevel;
import com.ibm.cubeservices.mdx.api.IMember;
import com.ibm.cubeservices.mdx.common.MDXException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLADimension implements IDimension, ICubeSymbol {

  private String name;
  private String uniqueName;
  private String cubeName;
  
  private XMLAConnection con;
  private ICube cube;
  private IHierarchy[] hierarchies;

  public XMLADimension (XMLAConnection con, ICube cube, Node dimNode) throws MDXException {
    this.con = con;
    this.cube = cube;
    
    // Only the name, cube name and unique name columns are read; other children are ignored, a
    // missing column leaves its field null, and a repeated one keeps the last value.
    NodeList nodes = dimNode.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++) {
      // text nodes between elements have no local name
      if (nodes.item(i).getLocalName() == null)
        continue;
      if (nodes.item(i).getLocalName().equals("DIMENSION_NAME")) {
        name = nodes.item(i).getTextContent();
      } else if (nodes.item(i).getLocalName().equals("CUBE_NAME")) {
        cubeName = nodes.item(i).getTextContent();
      } else if (nodes.item(i).getLocalName().equals("DIMENSION_UNIQUE_NAME")) {
        uniqueName = nodes.item(i).getTextContent();
      }
    }
  }
  
  public long getCardinality() throws MDXException {
    throw new UnsupportedOperationException();
  }

  public ICube getCube() throws MDXException {
    return cube;
  }

  public IHierarchy getDefaultHierarchy() throws MDXException {
    // When no hierarchies are returned, index 0 raises ArrayIndexOutOfBoundsException.
    return getHierarchies()[0];
  }

  public IMember getDefaultMember() throws MDXException {
    return getDefaultHierarchy().getDefaultMember();
  }

  public IHierarchy[] getHierarchies() throws MDXException {
    // The discover is restricted by the cube name and unique name read from the row, and its
    // result is kept for all later calls.
    if (hierarchies == null) {
      String escapedCubeName = XMLAConnection.escapeString(cubeName);
      String escapedUniqueName = XMLAConnection.escapeString(uniqueName);
      Document doc =  con.discover("MDSCHEMA_HIERARCHIES", "<CUBE_NAME>" + 
                                                           escapedCubeName + "</CUBE_NAME>" +
                                                           "<DIMENSION_UNIQUE_NAME>" + 
                                                           escapedUniqueName + 
                                                           "</DIMENSION_UNIQUE_NAME>");
      NodeList nodes = doc.getElementsByTagName("row");
      hierarchies = new IHierarchy[nodes.getLength()];
      for (int i = 0; i < hierarchies.length; i ++) {
        hierarchies[i] = new XMLAHierarchy(con, this, nodes.item(i));
      }
    }
    return hierarchies;
  }

  public ILevel[] getLevels() throws MDXException {
    throw new UnsupportedOperationException();
  }

  public IMember[] getMembers() throws MDXException {
    throw new UnsupportedOperationException();
  }

  public String getName() throws MDXException {
    return name;
  }

  public int getOrdinal() throws MDXException {
    throw new UnsupportedOperationException();
  }

  public int getType() throws MDXException {
    throw new UnsupportedOperationException();
  }

  public String getUniqueName() throws MDXException {
    return uniqueName;
  }

  public boolean matchParentSymbols(String[] symbols, int length) throws MDXException {
    if (length == 0)
      return true;
    
    // Qualifiers are checked from the right: the one just before this dimension must be the cube
    // name, and the cube then accepts nothing further. Example: symbols {"Sales"} with length 1
    // match when the cube is named Sales; {"Other"}, or any length of 2 or more, gives false.
    if (getCube().getName().equals(symbols[length - 1])) {
      ICubeSymbol cubeSymbol = (ICubeSymbol) getCube();  
      return cubeSymbol.matchParentSymbols(symbols, length - 1);
    }
    
    return false; 
  }
}
