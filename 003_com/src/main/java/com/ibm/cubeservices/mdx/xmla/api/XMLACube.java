/*
 * Represents one named cube reached through an XMLAConnection, fetching its metadata from the
 * server with XMLA discover requests and keeping it in memory. Dimensions are fetched once and
 * cached in a field, each dimension and hierarchy caches its own hierarchies and levels, and
 * getMember caches members by unique name. The constructor walks the whole cube, dimension,
 * hierarchy and level tree to register every name in a SymbolTable. The lookup methods split a
 * qualified MDX name into parts and query that table. emptyCache drops the caches and rebuilds the
 * table.
 */
package com.ibm.cubeservices.mdx.xmla.api;

import com.ibm.cubeservices.mdx.api.ICalcMember;
import com.ibm.cubeservices.mdx.api.ICube;
import com.ibm.cubeservices.mdx.api.ICubeSymbol;
import com.ibm.cubeservices.mdx.api.IDimension;
import com.ibm.cubeservices.mdx.api.IHierarchy;
import com.ibm.cubeservices.mdx.api.ILevel;
import com.ibm.cubeservices.mdx.api.IMeasure;
import com.ibm.cubeservices.mdx.api.IMember;
import com.ibm.cubeservices.mdx.api.SymbolTable;
import com.ibm.cubeservices.mdx.common.IDataSource;
import com.ibm.cubeservices.mdx.common.MDXException;
import com.ibm.cubeservices.mdx.common.StringUtils;
import com.ibm.cubeservices.mdx.common.SyntaxException;

import java.util.Date;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class XMLACube implements ICube, ICubeSymbol  {

  /**
   * Maps the cube, dimension, hierarchy and level names to their objects; emptyCache replaces it
   * as a whole, so lookups see either the old table or the fully built new one.
   */
  SymbolTable symbolTable = new SymbolTable();
  String name;
  XMLAConnection con;

  IDimension[] dimensions = null;
  /**
   * Member cache keyed by member unique name, filled by getMember.
   */
  HashMap membersMap = new HashMap();
  
  
  public XMLACube(XMLAConnection con, String name) throws MDXException {
    this.name = name;
    this.con = con;
    symbolTable = new SymbolTable();
    symbolTable.addSymbol(getName(), this);
    
    // Called for its side effect of filling the dimensions field, which the loop below reads
    // directly; without this call the field is still null. Building the table here issues one
    // discover for the dimensions, one per dimension for its hierarchies and one per hierarchy for
    // its levels.
    getDimensions();
    
    for (int i = 0; i < dimensions.length; i++) {
      symbolTable.addSymbol(dimensions[i].getName(), dimensions[i]);
      IHierarchy[] hier = dimensions[i].getHierarchies();
      
      for (int j = 0; j < hier.length; j++) {
        symbolTable.addSymbol(hier[j].getName(), hier[j]);
        ILevel[] levels = hier[j].getLevels();

        for (int k = 0; k < levels.length; k++) {
          symbolTable.addSymbol(levels[k].getName(), levels[k]);        
        }
        
      }
    }
    
  }
  

  /**
   * Drops the cached dimensions and members and rebuilds the symbol table from the server.
   */
  public void emptyCache() throws MDXException {
    // Nulling the field first is what makes getDimensions go back to the server instead of
    // returning the cached array.
    dimensions = null;
    membersMap.clear();
    // The new table is filled before it replaces the current one; if a discover call fails, the
    // old table stays in use although the dimension array and member cache have already been
    // reset.
    SymbolTable table = new SymbolTable();
    table.addSymbol(getName(), this);
    IDimension[] dims = getDimensions();
    for (int i = 0; i < dims.length; i++) {
      table.addSymbol(dims[i].getName(), dims[i]);
      IHierarchy[] hier = dims[i].getHierarchies();
      for (int j = 0; j < hier.length; j++) {
        table.addSymbol(hier[j].getName(), hier[j]);
        ILevel[] levels = hier[j].getLevels();
        for (int k = 0; k < levels.length; k++) {
          table.addSymbol(levels[k].getName(), levels[k]);
        }
      }
    }
    symbolTable = table;
  }

  public ICalcMember[] getCalcMeasures() throws MDXException {
    throw new UnsupportedOperationException();
  }

  public ICalcMember[] getCalcMembers() throws MDXException {
    throw new UnsupportedOperationException();
  }

  public Date getCreateDate() throws MDXException {
    throw new UnsupportedOperationException();
  }

  public IDataSource getDataSource() throws MDXException {
    throw new UnsupportedOperationException();
  }

  public IMeasure getDefaultMeasure() throws MDXException {
    throw new UnsupportedOperationException();
  }

  public String getDesc() throws MDXException {
    throw new UnsupportedOperationException();
  }

  public IDimension[] getDimensions() throws MDXException {
    
    // Fetched only while the field is null; after that the same array is returned until emptyCache
    // resets it.
    if (dimensions == null) {
      String escapedCubeName = XMLAConnection.escapeString(name);
      Document doc =  con.discover("MDSCHEMA_DIMENSIONS", "<CUBE_NAME>"+escapedCubeName + "</CUBE_NAME>");
      NodeList nodes = doc.getElementsByTagName("row");
      // One dimension per returned row, in row order; a reply with no rows gives an empty array.
      dimensions = new IDimension[nodes.getLength()];
      for (int i = 0; i < dimensions.length; i ++) {
        dimensions[i] = new XMLADimension(con, this, nodes.item(i));
      }
    }
    return dimensions;
  }

  public IHierarchy[] getHierarchies() throws MDXException {
    // Two passes: the first counts hierarchies to size the result, the second copies them
    // dimension by dimension. Example: dimensions with 3 and 1 hierarchies give an array of 4, the
    // first three from the first dimension. Repeated getDimensions and getHierarchies calls hit
    // the caches, not the server.
    int numHierarchies = 0;
    for (int i = 0; i < getDimensions().length; i++) {
      numHierarchies += getDimensions()[i].getHierarchies().length;
    }
    
    IHierarchy[] hierarchies = new IHierarchy[numHierarchies];
    
    int k=0;
    for (int i = 0; i < getDimensions().length; i++) {
      IHierarchy[] hier = getDimensions()[i].getHierarchies();
      for (int j = 0; j < hier.length; j++) {
        hierarchies[k++]= hier[j];
      }
    }
    return hierarchies;
  }

  public Date getLastDataUpdate() throws MDXException {
    throw new UnsupportedOperationException();
  }

  public Date getLastSchemaUpdate() throws MDXException {
    throw new UnsupportedOperationException();
  }

  public IMeasure getMeasure(String measureName) throws MDXException {
    throw new UnsupportedOperationException();
  }

  public IMeasure[] getMeasures() throws MDXException {
    throw new UnsupportedOperationException();
  }

  public String getName() throws MDXException {
    return name;
  }

  public Date getStartDate() throws MDXException {
    throw new UnsupportedOperationException();
  }

  public int getStatus() throws MDXException {
    return 3;
  }

  public int getStatus(boolean fromServer) throws MDXException {
    // The flag is ignored; the result is the same either way.
    return getStatus();
  }

  public Date getStopDate() throws MDXException {
    throw new UnsupportedOperationException();
  }

  public String getUniqueName() throws MDXException {
    throw new UnsupportedOperationException();
  }

  public String getVersion() throws MDXException {
    throw new UnsupportedOperationException();
  }

  public IDimension lookupDimension(String dimName) throws MDXException {
    String[] symbols = null;
    try {
      symbols = StringUtils.ParseQualifiedName(dimName);
    } catch (SyntaxException se) {
      // A name that fails to parse is reported as an illegal metadata name, carrying the symbol
      // name from the syntax error.
      throw new MDXException.IllegalMetadataObjectName(se.getSymbolName());
    }
    // The result is cast to IDimension, so a symbol of another type returned here raises
    // ClassCastException.
    return (IDimension) symbolTable.lookupSymbol(symbols, 1);
  }

  public IHierarchy lookupHierarchy(String hierName) throws MDXException {
    String[] symbols = null;
    try {
      symbols = StringUtils.ParseQualifiedName(hierName);
    } catch (SyntaxException se) {
      throw new MDXException.IllegalMetadataObjectName(se.getSymbolName());
    }     
    return (IHierarchy) symbolTable.lookupSymbol(symbols, 2);
  }

  public ILevel lookupLevel(String levelName) throws MDXException {
    String[] symbols = null;
    try {
      symbols = StringUtils.ParseQualifiedName(levelName);
    } catch (SyntaxException se) {
      throw new MDXException.IllegalMetadataObjectName(se.getSymbolName());
    }     
    return (ILevel) symbolTable.lookupSymbol(symbols, 3);
  }

  public IMeasure lookupMeasure(String measureName) throws MDXException {
    throw new UnsupportedOperationException();
  }

  public IMember lookupMember(String memberName) throws MDXException {
    throw new UnsupportedOperationException();
  }
  
  public XMLAMember  getMember(String memberUniqueName, ILevel level) throws MDXException {
    // The cache key is the unique name alone, so a later call with a different level still returns
    // the member built with the first level.
    XMLAMember member = (XMLAMember) membersMap.get(memberUniqueName);
    if (member != null) {
      return member;
    }
    
    String escapedCubeName = XMLAConnection.escapeString(name);
    String escapedUniqueName = XMLAConnection.escapeString(memberUniqueName);
    Document doc =  con.discover("MDSCHEMA_MEMBERS", "<CUBE_NAME>"+ escapedCubeName+ "</CUBE_NAME>" + 
                                                       "<MEMBER_UNIQUE_NAME>"+escapedUniqueName+"</MEMBER_UNIQUE_NAME>");
    NodeList nodes = doc.getElementsByTagName("row");
    // Only the first row is used; with no rows, item(0) is null and that null is handed to the
    // XMLAMember constructor.
    member = new XMLAMember(con, level, nodes.item(0));
    // The cache is cleared only by emptyCache.
    membersMap.put(memberUniqueName, member);
    
    return member;
  }

  public Object lookupName(String name) throws MDXException {
    String[] symbols = null;
    Object cubeSymbol;
    
    try {
      symbols = StringUtils.ParseQualifiedName(name);
      cubeSymbol = null;
    } catch (SyntaxException se) {
      throw new MDXException.IllegalMetadataObjectName(se.getSymbolName());
    }
    
    try {
      // The last argument here is 0, unlike the 1, 2 and 3 used by the typed lookups.
      cubeSymbol = symbolTable.lookupSymbol(symbols, 0);
    } catch (MDXException.NoSuchMetadataObject me) {
      // A name not found in the table is passed, unparsed, to lookupMember.
      cubeSymbol = lookupMember(name);
    } catch (MDXException me) {
      throw me;
    }
    
    return cubeSymbol;
  }

  public void rebuild() throws MDXException {
    throw new UnsupportedOperationException();
  }

  public void start() throws MDXException {
    throw new UnsupportedOperationException();
  }

  public void stop() throws MDXException {
    throw new UnsupportedOperationException();
  }




  /**
   * The cube is the top of the name chain: it matches only when no qualifier remains, so length 0
   * gives true and any length above 0 gives false.
   */
  public boolean matchParentSymbols(String[] names, int length) throws MDXException {
    if (length == 0)
      return true;
    return false;
  }
}
