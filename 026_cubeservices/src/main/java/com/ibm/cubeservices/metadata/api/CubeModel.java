/*
 * Models one multidimensional cube model whose parent is expected to be an MDSchema: a data
 * source, a facts object, a UniqueVector of dimensions, a plain Vector of DimensionInfo entries
 * and a UniqueVector of cubes. load reads an XML construct in the fixed order dataSource,
 * dimension, facts, dimensionInfo, cube, and writeXMLString writes the same order between
 * cubeModel start and end tags. Dimensions owned by the schema's common cube model are tagged
 * "public" and all others "private"; removal, conversion and reference checks all branch on that
 * category. merge merges dimensions first, then serializes facts, DimensionInfo and cube objects
 * to XML text and reloads them, so their references bind to the merged dimension objects before
 * merge2 combines them.
 */
package com.ibm.cubeservices.metadata.api;

import com.ibm.jndisp.util.TextArrayRef;

import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

public class CubeModel extends MetaObjectBase 
{
  /**
   * When true, setSchema and setName silently ignore changes, merge stops after merging
   * dimensions, and verify skips the empty-model rule.
   */
  private boolean bSystemDefined;
  private DataSource mDataSource;
  private Facts mFacts;
  /**
   * Dimensions defined in this model; load tags each one "public" or "private" depending on
   * whether this is the schema's common cube model.
   */
  private UniqueVector mDimensionCol;
  /**
   * Unlike the other collections this is a plain Vector; only load checks for collisions before
   * adding, and the add and set methods append without any check.
   */
  private Vector mDimensionInfoCol;
  /**
   * Cubes of this model; merge and merge2 rebuild them from XML text whenever the objects they
   * point at may have been replaced.
   */
  private UniqueVector mCubeCol;
  
  //
  // Constructor
  //
  public CubeModel(String schema, String name) 
  {
    super(schema, name);
    initialize();
  }

  /**
   * Package-private variant that passes only a name to MetaObjectBase; the model is set up through
   * the same initialize call.
   */
  CubeModel(String name) 
  {
    super(name);
    initialize();
  }
  
  /**
   * Creates the three collections and clears the references; every constructor calls it, so no
   * collection is null after construction.
   */
  void initialize() 
  {
    bSystemDefined = false;
    mDataSource = null;
    mFacts = null;
    mDimensionCol = new UniqueVector(4, 4);
    mDimensionInfoCol = new Vector(4, 4);
    mCubeCol = new UniqueVector(2, 2);
    setObjectType(9);
  }    
  
  /**
   * For a system-defined model the call returns without changing anything and without telling the
   * caller.
   */
  public void setSchema(String schema) 
  {
    if (bSystemDefined)
      return;
    super.setSchema(schema);
  }
  
  public void setName(String name) 
  {
    if (bSystemDefined)
      return;
    super.setName(name);
  }
  
  public boolean isSystemDefined() 
  {
    return bSystemDefined;
  }
  
  /**
   * Package-private so only code in this package, such as merge, can flip the flag that guards
   * setSchema and setName.
   */
  void setSystemDefined(boolean value) 
  {
    bSystemDefined = value;
  }
  
  public DataSource getDataSource()
  {
    return mDataSource;
  }  
  
  public void setDataSource(DataSource source) 
  {
    mDataSource = source;
  }
  
  public Facts getFacts() 
  {
    return mFacts;
  }  
  
  public void setFacts(Facts value) 
  {
    mFacts = value;
  }
  
  /**
   * The lookups delegate to UniqueVector by ID, by schema and name, or by object; merge tries
   * getDimension2 first and falls back to getDimension, treating the two as different strengths of
   * match.
   */
  public Dimension getDimension(String ID) 
  {
    return (Dimension)mDimensionCol.getObject(ID);
  }
  
  public Dimension getDimension(String schema, String name)
  {
    return (Dimension)mDimensionCol.getObject(schema, name);
  }
    
  public Dimension getDimension(Dimension value)
  {
    return (Dimension)mDimensionCol.getObject(value);
  }
    
  public Dimension getDimension2(Dimension value)
  {
    return (Dimension)mDimensionCol.getObject2(value);
  }
    
  /**
   * setDimension and the package-private addDimension(Dimension) call the collection's add, while
   * the public addDimension goes through addObject, which takes a message sink and declares
   * MetadataException.
   */
  public void setDimension(Dimension value)
  {
    mDimensionCol.add(value);
  }
  
  /**
   * Public path for adding a dimension; any MetadataException from UniqueVector.addObject reaches
   * the caller unchanged.
   */
  public void addDimension(Dimension value, MetadataMessage messages) 
    throws MetadataException
  {
    mDimensionCol.addObject(value, messages);
  }
  
  void addDimension(Dimension value)
  {
    mDimensionCol.add(value);
  }
  
  /**
   * The option value is handed straight to UniqueVector.addObject; privateDimToPublicDim uses this
   * overload when moving a dimension into the common model.
   */
  void addDimension(Dimension value, int option, MetadataMessage messages) 
  {
    mDimensionCol.addObject(value, option, messages);
  }
  
  /**
   * Refuses to remove a dimension that is still referenced, then removes it. For the common model
   * it scans the DimensionInfo entries of every cube model in the schema for a public dimension
   * equal to value; for any other model it scans only its own entries for an equal private
   * dimension. The first match throws ObjectIsReferenced naming both the dimension and the
   * referencing model. getParent must return an MDSchema or the cast fails.
   */
  public void removeDimension(Dimension value, MetadataMessage messages)
    throws MetadataException
  {
    // First, check to see if the Dimension is used by other CubeModel or Cube object.
    MDSchema mySchema = (MDSchema)getParent();
    // The common model is recognised by equals against the schema's common cube model, while load
    // recognises it by comparing toString values.
    if (this.equals(mySchema.getCommonCubeModel())) {
      UniqueVector myCubeModelCol = mySchema.getCubeModelCol();
      int size = myCubeModelCol.size();
      for (int i = 0; i < size; i++) {
        CubeModel myModel = (CubeModel)myCubeModelCol.get(i);
        Vector DimensionInfoCol = myModel.getDimensionInfoCol();
        int size2 = DimensionInfoCol.size();
        for (int j = 0; j < size2; j ++) {
          DimensionInfo myInfo = (DimensionInfo)DimensionInfoCol.get(j);
          if (myInfo.getDimension().getCategory().equals("public") &&
            myInfo.getDimension().equals(value)) {
            Object[] arguments = { value.getObjectLabel(), value, myModel.getObjectLabel(), myModel };
            throw new MetadataException.ObjectIsReferenced(arguments);
          }
        }
      }
    }
    else {
      // A non-common model can only reference its own private dimensions this way, so other models
      // are not scanned.
      int size3 = getDimensionInfoCol().size();
      for (int j = 0; j < size3; j++) {
        DimensionInfo myInfo = (DimensionInfo)getDimensionInfoCol().get(j);
        if (myInfo.getDimension().getCategory().equals("private") &&
          myInfo.getDimension().equals(value)) {
          Object[] arguments = { value.getObjectLabel(), value, getObjectLabel(), this };
          throw new MetadataException.ObjectIsReferenced(arguments);
        }
      }
    }
    // Now, remove it
    mDimensionCol.removeObject(value);
  }
  
  /**
   * Removes without the reference checks of the public overload.
   */
  void removeDimension(Dimension value) 
  {
    mDimensionCol.remove(value);
  }
  
  public UniqueVector getDimensionCol()
  {
    return mDimensionCol;
  }
  
  /**
   * Walks from the last index down so each removal leaves the indices still to be visited
   * unchanged. If one dimension is referenced, the exception stops the loop and the dimensions at
   * higher indices have already been removed.
   */
  public void removeDimensionCol(MetadataMessage messages)
    throws MetadataException
  {
    int size = mDimensionCol.size();
    for (int i = size - 1; i >= 0; i--) {
      // get each one and remove them one by one
      Dimension myDim = (Dimension)mDimensionCol.get(i);      
      removeDimension(myDim, messages);
    }
  }
  
  /**
   * Returns the first entry matching by equals2, or null; getDimensionInfo2 does the same with
   * equals, and merge2 tries the equals lookup first.
   */
  public DimensionInfo getDimensionInfo(DimensionInfo value)
  {
    int size = mDimensionInfoCol.size();
    for (int i = 0; i < size; i++) {
      DimensionInfo myDimensionInfo = (DimensionInfo)mDimensionInfoCol.get(i);
      if (myDimensionInfo.equals2(value))
        return myDimensionInfo;
    }
    return null;
  }
  
  public DimensionInfo getDimensionInfo2(DimensionInfo value)
  {
	int size = mDimensionInfoCol.size();
	for (int i = 0; i < size; i++) {
		DimensionInfo myDimensionInfo = (DimensionInfo)mDimensionInfoCol.get(i);
		if (myDimensionInfo.equals(value))
			return myDimensionInfo;
	  }
	return null;
  }

  /**
   * setDimensionInfo and addDimensionInfo both append without checking for an existing equal
   * entry.
   */
  public void setDimensionInfo(DimensionInfo value)
  {
    mDimensionInfoCol.add(value);
  }
  
  public void addDimensionInfo(DimensionInfo value)
  {
    mDimensionInfoCol.add(value);
  }
  
  /**
   * Does nothing when no stored entry equals value. Otherwise the stored entry's dimension is
   * checked against every cube, and if any cube still references it ObjectIsReferenced is thrown
   * and nothing is removed.
   */
  public void removeDimensionInfo(DimensionInfo value, MetadataMessage messages)
    throws MetadataException
  {
    // First, check to see if the Dimension is used by existing Cube objects
    MDSchema mySchema = (MDSchema)getParent();
    DimensionInfo myInfo = getDimensionInfo2(value);
    if (myInfo != null) {
      Dimension myDim = myInfo.getDimension();
      int size = getCubeCol().size();
      for (int i = 0; i < size; i++) {
        Cube myCube = (Cube)getCubeCol().get(i);
        if (myCube.dimensionIsReferenced(myDim)) {
          Object[] arguments = { myDim.getObjectLabel(), myDim, myCube.getObjectLabel(), myCube };
          throw new MetadataException.ObjectIsReferenced(arguments);
        }
      }
      // Now, remove it
      mDimensionInfoCol.remove(value);
    }
  }
  
  /**
   * Removes without checking whether any cube still references the dimension.
   */
  void removeDimensionInfo(DimensionInfo value)
  {
    mDimensionInfoCol.remove(value);
  }
  
  public Vector getDimensionInfoCol()
  {
    return mDimensionInfoCol;
  }
  
  /**
   * Removes from the last entry down so indices not yet visited stay valid; a referenced entry
   * throws and leaves the lower-indexed entries in place.
   */
  public void removeDimensionInfoCol(MetadataMessage messages)
    throws MetadataException
  {
    int size = mDimensionInfoCol.size();
    for (int i = size - 1; i >= 0; i--) {
      // remove them one by one, starting from the last one
      DimensionInfo myInfo = (DimensionInfo)mDimensionInfoCol.get(i);      
      removeDimensionInfo(myInfo, messages);
    }
  }
  
  /**
   * Cube lookups mirror the dimension lookups: by ID, by schema and name, by object, and by the
   * getObject2 match that merge2 tries first.
   */
  public Cube getCube(String ID) 
  {
    return (Cube)mCubeCol.getObject(ID);
  }
  
  public Cube getCube(String schema, String name)
  {
    return (Cube)mCubeCol.getObject(schema, name);
  }
    
  public Cube getCube(Cube value)
  {
    return (Cube)mCubeCol.getObject(value);
  }
    
  public Cube getCube2(Cube value)
  {
    return (Cube)mCubeCol.getObject2(value);
  }
    
  /**
   * Appends through add, without the message sink that addCube passes to addObject.
   */
  public void setCube(Cube value)
  {
    mCubeCol.add(value);
  }
  
  public void addCube(Cube value, MetadataMessage messages)
    throws MetadataException
  {
    mCubeCol.addObject(value, messages);
  }
  
  /**
   * Removes without checks; no DimensionInfo or facts entry depends on a cube.
   */
  public void removeCube(Cube value)
  {
    mCubeCol.removeObject(value);
  }
  
  public UniqueVector getCubeCol()
  {
    return mCubeCol;
  }
  
  /**
   * Clears every cube at once without reference checks.
   */
  public void removeCubeCol()
  {
    mCubeCol.removeAllElements();
  }
  
  /**
   * Builds the model's children from the XML text of one cubeModel construct. findXMLContent
   * returns a position or -1 and the element text is then read from slot 0 of content. Each
   * section starts searching at index, the position returned by the last successful find, so
   * elements are expected in the order dataSource, dimension, facts, dimensionInfo, cube.
   * Dimensions must be loaded before DimensionInfo and cube entries, since those are parented to
   * this model and can look up its dimensions.
   */
  void load(String construct, MetadataMessage messages) 
    throws MetadataException
  {
    int index = 0;
    int found = 0;
    int closeIndex = 0;
    // Single-element vector used as the holder for the element text that findXMLContent produces.
    Vector content = new Vector(1, 1);
    content.add("NA");     
    
    // dataSource
    if ((found = findXMLContent(construct, "dataSource", index, content, messages)) 
      != -1) {
      // Only the first dataSource element is read; this is not a loop.
      String dataSourceStr = (String)content.get(0);
      DataSource source = new DataSource(dataSourceStr);
      source.setParent(this);
      mDataSource = source;
      index = found;
    }
    
    // dimension(s)
    while ((found = findXMLContent(construct, "dimension", index, content, messages)) 
      != -1) {
      String dimString = (String)content.get(0);
      Dimension dimension = new Dimension(dimString);
      dimension.setParent(this);
      dimension.findAndSetDimensionType(dimString, 0);
      dimension.load(dimString, messages);
      MDSchema mySchema = (MDSchema)getParent();
      // Dimensions defined in the common cube model become "public" and can be shared by other
      // models; dimensions of any other model stay "private".
      if (this.toString().equals(mySchema.getCommonCubeModel().toString()))
        dimension.setCategory("public");
      else
        dimension.setCategory("private");
      mDimensionCol.addObject(dimension, messages);
      index = found;
    }
    
    // The common cube model carries only shared dimensions, so it neither reads facts nor reports
    // them missing.
    if (!this.toString().equals(
          ((MDSchema)getParent()).getCommonCubeModel().toString())) {      
      // facts
      if ((found = findXMLContent(construct, "facts", index, content, messages)) 
        != -1) {
        String factsString = (String)content.get(0);
        Facts facts = new Facts(factsString);
        facts.setParent(this);
        facts.load(factsString, messages);
        mFacts = facts;
        index = found;
      }           
      // Since Facts is a mandatory construct
      if (mFacts == null) {
        Object[] args = { "facts name" };
        String formattedMsg = MetadataMessageID.getMessage("MD_ERROR_XML_CONSTRUCT_NOT_FOUND", args);
        logMessage(formattedMsg, 2, messages);
      }       
    }
      
    // dimensionInfo(s)
    while ((found = construct.indexOf("<dimensionInfo", index)) != -1) {
      // DimensionInfo elements are cut out with indexOf rather than findXMLContent. The search for
      // the closing name starts at found + 14, just past the 14-character "<dimensionInfo". The
      // substring keeps the opening tag and the body but stops before "/dimensionInfo".
      closeIndex = construct.indexOf("/dimensionInfo", found + "dimensionInfo".length() + 1);
      if (closeIndex == -1) {
        Object[] args = { "dimensionInfo" };
        String formattedMsg = MetadataMessageID.getMessage("MD_ERROR_XML_CLOSING_TAG_NOT_FOUND", args);
        logMessage(formattedMsg, 2, messages);
        throw new MetadataException.ClosingTagNotFound(args);
      }
      // Each DimensionInfo is loaded with this model as parent, so the dimensions read above can
      // be found while it loads.
      String dimInfoString = construct.substring(found, closeIndex);
      DimensionInfo dimInfo = new DimensionInfo();
      dimInfo.setParent(this);
      dimInfo.load(dimInfoString, messages);
      // check for the name collision.
      MetaObjectBase myObject = getDimensionInfo2(dimInfo);
      // A collision is an entry already loaded that equals the new one; it is logged, then thrown,
      // which ends the load.
      if (myObject != null) {    
        String objectID = dimInfo.toString() + " (" + 
          dimInfo.getDimension().toString() + ")";
        Object[] arguments = { dimInfo.getObjectLabel(), objectID };   
        String formattedMsg = MetadataMessageID.getMessage("MD_ERROR_API_NAME_COLLISION", arguments);
        logMessage(formattedMsg, 2, messages);  
        throw new MetadataException.ObjectNameCollision(arguments);        
      }
      mDimensionInfoCol.add(dimInfo);
      // Steps past "/dimensionInfo" and one more character, the closing ">". If "</dimensionInfo>"
      // starts at 100, closeIndex is 101 and index becomes 116, just after the ">" at 115.
      index = closeIndex + 
        "dimensionInfo".length() + 2;
    }
      
    // cube(s)
    while ((found = findXMLContent(construct, "cube", index, content, messages)) 
      != -1) {
      // Cubes are loaded last so they can resolve this model's dimensions and DimensionInfo
      // entries through their parent.
      String cubeString = (String)content.get(0);
      Cube cube = new Cube(cubeString);
      cube.setParent(this);
      cube.load(cubeString, messages);
      mCubeCol.addObject(cube, messages);
      index = found;
    }   
  }
  
  /**
   * Only the facts need a second pass; merge calls it after DimensionInfo objects are reloaded and
   * before cubes are rebuilt.
   */
  void loadPostProcessing(MetadataMessage messages)
    throws MetadataException 
  {
    if (mFacts != null)
      mFacts.loadPostProcessing(messages);
  }
  
  /**
   * Prints a separator and this model's label, each indented by indent spaces, then, if bChildren
   * is set, dumps the data source, dimensions, facts, DimensionInfo entries and cubes at indent +
   * 2.
   */
  public void dump(int indent, boolean bChildren) 
  {
    for (int i = 0; i < indent; i++)
      System.out.print(" ");
    System.out.println("-------------------------------------------------------------");
    for (int i = 0; i < indent; i++)
      System.out.print(" ");
    System.out.println("CubeModel object: " + toString());
    if (!bChildren)
      return;
    if (mDataSource != null) 
      mDataSource.dump(indent + 2, true);
    int size = mDimensionCol.size();
	for (int i = 0; i < size; i++) {
	  MetaObjectBase base = (Dimension)mDimensionCol.get(i);
	  base.dump(indent + 2, true);
	}
    if (mFacts != null) 
      mFacts.dump(indent + 2, true);
    size = mDimensionInfoCol.size();
    for (int i = 0; i < size; i++) {
      MetaObjectBase base = (DimensionInfo)mDimensionInfoCol.get(i);
      base.dump(indent + 2, true);
    }
    size = mCubeCol.size();
    for (int i = 0; i < size; i++) {
      MetaObjectBase base = (Cube)mCubeCol.get(i);
      base.dump(indent + 2, true);
    }
  }
  
  /**
   * Writes the cubeModel start tag, the children in load order, and the end tag. For a device that
   * is not one of the three handled types the tags are skipped but the children are still asked to
   * write. Any exception is caught and printed, so the caller gets no exception and the output may
   * stop part-way.
   */
  protected void writeXMLString(Object outputDev, int option) 
  {
    try {        
      // FileWriter is tested before OutputStreamWriter; both branches write the same text.
      if (outputDev instanceof FileWriter) {
        FileWriter fw = (FileWriter)outputDev;
        fw.write(getXMLOutput("cubeModel", option));
      }
      else if (outputDev instanceof OutputStreamWriter) {
        OutputStreamWriter osw = (OutputStreamWriter)outputDev;
        osw.write(getXMLOutput("cubeModel", option));
      }
      else if (outputDev instanceof TextArrayRef) {
        TextArrayRef ref = (TextArrayRef)outputDev;
        ref.appendText(getXMLOutput("cubeModel", option));
      }

      // dataSource
      if (mDataSource != null)
        mDataSource.writeXMLString(outputDev);
      // dimension(s)
      int size = mDimensionCol.size();
	  for (int i = 0; i < size; i++) {
	    MetaObjectBase base = (Dimension)mDimensionCol.get(i);
	    base.writeXMLString(outputDev, option);
	  }
      // facts
      if (mFacts != null) 
        mFacts.writeXMLString(outputDev, option);
      // dimensionInfo(s)
      size = mDimensionInfoCol.size();
      for (int i = 0; i < size; i++) {
        MetaObjectBase base = (DimensionInfo)mDimensionInfoCol.get(i);
        base.writeXMLString(outputDev, option);
      }
      // cube(s)
      size = mCubeCol.size();
      for (int i = 0; i < size; i++) {
        MetaObjectBase base = (Cube)mCubeCol.get(i);
        base.writeXMLString(outputDev, option);
      }

      if (outputDev instanceof FileWriter) {
        FileWriter fw = (FileWriter)outputDev;
        fw.write(getXMLOutputEnd("cubeModel"));
      }
      else if (outputDev instanceof OutputStreamWriter) {
        OutputStreamWriter osw = (OutputStreamWriter)outputDev;
        osw.write(getXMLOutputEnd("cubeModel"));
      }
      else if (outputDev instanceof TextArrayRef) {
        TextArrayRef ref = (TextArrayRef)outputDev;
        ref.appendText(getXMLOutputEnd("cubeModel"));
      }      
    } catch (Exception e) {          
      // Exceptions end up here, including IOException from the writers.
      System.out.println(e);
    }
  }  

  /**
   * Moves this model's private dimensions that are referenced through DimensionInfo into the
   * schema's common model. A dimension with no getDimension2 match there is re-parented, marked
   * public and added to the common model. Otherwise the common model's copy replaces every
   * reference held by cubes, by the facts-to-dimension join and by the DimensionInfo. Afterwards
   * every dimension of this model is removed and duplicate DimensionInfo entries are compacted.
   */
  protected void privateDimToPublicDim(MetadataMessage messages)
    throws MetadataException
  {
    CubeModel commonModel = ((MDSchema)getParent()).getCommonCubeModel();
    int size = mDimensionInfoCol.size();
    for (int i = 0; i < size; i++) {
      DimensionInfo myInfo = (DimensionInfo)mDimensionInfoCol.get(i);
      // Entries whose dimension is already public are left alone.
      if (myInfo.getDimension().getCategory().equals("private")) {
        Dimension myDim = myInfo.getDimension();
        Dimension dim = commonModel.getDimension2(myDim);
        // The same Dimension object is handed over, so the DimensionInfo still pointing at it now
        // sees a public dimension.
        if (dim == null) {
          myDim.setParent(commonModel);
          myDim.setCategory("public");
          commonModel.addDimension(myDim, 3, messages);          
        }
        else {
          // Repoint Cube objects by replacing the Dimension object reference.
          int size2 = mCubeCol.size();
          // The cubes are repointed before the DimensionInfo, while myInfo still refers to the
          // private dimension being replaced.
          for (int j = 0; j < size2; j++) {
            Cube myCube = (Cube)mCubeCol.get(j);
            myCube.privateDimToPublicDim(dim);
          }
          // replace Facts-to-Dim join object reference
          Join myJoin = myInfo.getFactsToDimJoin();
          if (myJoin != null)
            myJoin.privateDimToPublicDim(dim);
          // replace DimensionInfo's reference
          myInfo.setDimension(dim);
        }
      }
    }
    // remove all dims from mDimensionCol
    removeDimensionCol(messages);
    // remove duplicates left after the repointing
    removeDuplicatedDimInfo();
  }
  
  /**
   * Asks every cube to drop duplicate hierarchies, then compacts mDimensionInfoCol in place,
   * keeping the first of each set of equal entries. For [A, B, A, C]: B is new so k becomes 2, the
   * second A is skipped, C is copied to slot 2 and k becomes 3, and setSize(3) leaves [A, B, C].
   * With zero or one entry there is nothing to compact.
   */
  protected void removeDuplicatedDimInfo() 
  {
    // remove duplicated Hierarchy objects in each Cube
    int size = mCubeCol.size();
    for (int i = 0; i < size; i++) {
      Cube myCube = (Cube)mCubeCol.get(i);
      myCube.removeDuplicatedHierarchy();
    }

    // next, remove duplicated DimensionInfo objects, keeping the first occurrence
    size = mDimensionInfoCol.size();
    if (size <= 1)
      return;
    // Slots 0 to k - 1 hold the distinct entries kept so far; slot 0 is always kept.
    int k = 1;
    for (int i = 1; i < size; i++) {
      DimensionInfo myInfo = (DimensionInfo)mDimensionInfoCol.get(i);
      int j;
      for (j = 0; j < k; j ++) {
        DimensionInfo myInfo2 = (DimensionInfo)mDimensionInfoCol.get(j);
        if (myInfo2.equals(myInfo))
          break;
      }
      // The inner loop ran to k without a break, so no kept entry equals this one and it moves
      // into the next kept slot.
      if (j == k) {
        mDimensionInfoCol.set(k, myInfo);
        k++;
      }
    }
    // Truncates the tail left behind by the entries that were moved forward.
    mDimensionInfoCol.setSize(k);
  }
  
  /**
   * Cubes drop their private-dimension references first, then DimensionInfo entries with private
   * dimensions are removed by index from the end, and only then are the dimensions removed. This
   * order matters because removeDimension throws while a DimensionInfo still references a private
   * dimension.
   */
  public void removePrivateDim(MetadataMessage messages)
    throws MetadataException 
  {
    int size = mCubeCol.size();
    for (int i = 0; i < size; i++) {
      Cube myCube = (Cube)mCubeCol.get(i);
      myCube.removePrivateDim();
    }
    // Removing by index from the last entry down keeps the lower indices valid.
    size = mDimensionInfoCol.size();
    for (int i = size - 1; i >= 0; i--) {
      DimensionInfo myInfo = (DimensionInfo)mDimensionInfoCol.get(i);
      if (myInfo.getDimension().getCategory().equals("private")) {
        mDimensionInfoCol.remove(i);
      }
    }
    removeDimensionCol(messages);
  }
  
  /**
   * Removes measures that can no longer work in this model, fixes the default measure, and then
   * has each cube do the same. Returns at once when there are no facts.
   */
  protected void alterIncompatibleMeasure() 
  {
    if (mFacts == null)
      return;

    int size2, size3, size4, size1;
    size1 = mFacts.getMeasureCol().size();
    // First pass: a measure with more than one aggregation is removed if any dimension of any of
    // its aggregations has no DimensionInfo dimension matching it by toString and category.
    // Measures with zero or one aggregation are kept. Going from the end lets remove(i) run
    // without shifting entries still to be checked.
    for (int i = size1 - 1; i >= 0; i--) {
      Measure myMeasure = (Measure)mFacts.getMeasureCol().get(i);
      size2 = myMeasure.getAggregationCol().size();
      if (size2 > 1) {
        // compare the Aggregation(s) dimension reference
        int j = 0;
        for (j = 0; j < size2; j++) {
          Aggregation myAgg = (Aggregation)myMeasure.getAggregationCol().get(j);                
          size3 = myAgg.getDimensionCol().size();
          int k = 0;
          for (k = 0; k < size3; k++) {
            Dimension myDim = (Dimension)myAgg.getDimensionCol().get(k);
            int m = 0;
            size4 = mDimensionInfoCol.size();  
            // Ending this loop with m equal to size4 means no DimensionInfo matched; the breaks
            // then pass that failure out through k and j.
            for (m = 0; m < size4; m++) {
              DimensionInfo myInfo = (DimensionInfo)mDimensionInfoCol.get(m);
              if (myInfo.getDimension().toString().equals(myDim.toString()) &&
                  myInfo.getDimension().getCategory().equals(myDim.getCategory()))
                break;
            }
            if (m == size4)
              break;
          } // end of for loop, k
          if (k != size3) 
            break;
        } // end of for loop, j
        if (j != size2)
          mFacts.getMeasureCol().remove(i);
      } // end of if (size2 > 1)
      else
        ; // nothing to do for size 0 or 1
    } // end of for loop, i

    // compare the SQLExpression Parameter(s) with Measure
    do {
      // Second pass, repeated until a full sweep removes nothing: a measure is removed when any of
      // its SQL expressions has a Measure parameter that is no longer in the collection.
      // Parameters that are not measures are ignored. One sweep can miss chains: if C uses B and B
      // uses a removed A, and C comes after B, C is checked while B is still present, so C goes
      // only on the next sweep, and a third sweep with no change ends the loop.
      size1 = mFacts.getMeasureCol().size();
      for (int i = size1 - 1; i >= 0; i--) {
        Measure myMeasure = (Measure)mFacts.getMeasureCol().get(i);
        size2 = myMeasure.getSQLExpressionCol().size();
        int j = 0;
        for (j = 0; j < size2; j++) {
          SQLExpression myExpr = (SQLExpression)myMeasure.getSQLExpressionCol().get(j);
          size3 = myExpr.getParameterCol().size();
          int k = 0;
          for (k = 0; k < size3; k++) {
            // Stops this expression's scan at the first Measure parameter that is missing; present
            // ones continue the scan.
            if (myExpr.getParameterCol().get(k) instanceof Measure) {
              Measure myMeasure2 = (Measure)myExpr.getParameterCol().get(k);
              if (mFacts.getMeasureCol().contains(myMeasure2))
                continue;
              else
                break;
            }
          }
          // if it is not the end, it is assumed it has not been found
          if (k != size3)
            break;
        }
        // A break anywhere above leaves j short of size2, which marks this measure for removal.
        if (j != size2) 
          mFacts.getMeasureCol().remove(i);
      }
    } while (size1 != mFacts.getMeasureCol().size());

    // If the default measure was removed it becomes the first remaining measure, or null with a
    // message when none remain.
    if (mFacts.getMeasureCol().contains(mFacts.getDefaultMeasure()))
      ;//already valid
    else {
      if (mFacts.getMeasureCol().size() > 0) {
        Measure myMeasure = (Measure)mFacts.getMeasureCol().get(0);
        mFacts.setDefaultMeasure(myMeasure);
      }
      else {
        mFacts.setDefaultMeasure(null);
        message("No measure is defined for this cube model object.");
      }
    }

    // Cubes are adjusted after the facts so they see the final measure collection.
    int size = getCubeCol().size();
    for (int i = 0; i < size; i++) {
      Cube myCube = (Cube)getCubeCol().get(i);
      myCube.alterIncompatibleMeasure();
    }
  }  
  
  /**
   * Writes a reduced form with option fixed at 0: the cubeModel tags, the facts as a reference
   * element named "factsRef", and the full DimensionInfo entries. The data source, dimensions and
   * cubes are not written. Exceptions are caught and printed, as in writeXMLString.
   */
  protected void writeXMLStringR3(Object outputDev) 
  {
    int option = 0;
    try {        
      if (outputDev instanceof FileWriter) {
        FileWriter fw = (FileWriter)outputDev;
        fw.write(getXMLOutput("cubeModel", option));
      }
      else if (outputDev instanceof OutputStreamWriter) {
        OutputStreamWriter osw = (OutputStreamWriter)outputDev;
        osw.write(getXMLOutput("cubeModel", option));
      }
      else if (outputDev instanceof TextArrayRef) {
        TextArrayRef ref = (TextArrayRef)outputDev;
        ref.appendText(getXMLOutput("cubeModel", option));
      }

      // facts
      if (mFacts != null) 
        mFacts.writeXMLStringRef(outputDev, "factsRef");

      // dimensionInfo(s)
      int size = mDimensionInfoCol.size();
      for (int i = 0; i < size; i++) {
        DimensionInfo myDimInfo = (DimensionInfo)mDimensionInfoCol.get(i);
        myDimInfo.writeXMLString(outputDev, option);
      }

      if (outputDev instanceof FileWriter) {
        FileWriter fw = (FileWriter)outputDev;
        fw.write(getXMLOutputEnd("cubeModel"));
      }
      else if (outputDev instanceof OutputStreamWriter) {
        OutputStreamWriter osw = (OutputStreamWriter)outputDev;
        osw.write(getXMLOutputEnd("cubeModel"));
      }
      else if (outputDev instanceof TextArrayRef) {
        TextArrayRef ref = (TextArrayRef)outputDev;
        ref.appendText(getXMLOutputEnd("cubeModel"));
      }      
    } catch (Exception e) {          
      System.out.println(e);
    }
  }
  
  /**
   * Adds one node labelled with toString under node and hangs the children beneath it, each under
   * a label node. Data source and facts label nodes are added only when those objects exist,
   * collection label nodes only when the collection is non-empty, and null entries are skipped.
   */
  void populateTreeNode(DefaultMutableTreeNode node) 
  {
    DefaultMutableTreeNode myCubeModelNode = new DefaultMutableTreeNode(toString());
    node.add(myCubeModelNode);
    if (mDataSource != null) {
      DefaultMutableTreeNode myDataSourceLabelNode = new DefaultMutableTreeNode
        ("(DataSource)");
      myCubeModelNode.add(myDataSourceLabelNode);
      mDataSource.populateTreeNode(myDataSourceLabelNode);
    }
    if (mFacts != null) {
      DefaultMutableTreeNode myFactsLabelNode = new DefaultMutableTreeNode("(Facts)");
      myCubeModelNode.add(myFactsLabelNode);
      mFacts.populateTreeNode(myFactsLabelNode);
    }
    int size;
    size = mDimensionCol.size();
    // The Dimensions, DimInfos and Cubes label nodes appear only for non-empty collections, so
    // empty groups never show in the tree.
    if (size > 0) {
      DefaultMutableTreeNode myDimLabelNode = new DefaultMutableTreeNode("(Dimensions)");
      myCubeModelNode.add(myDimLabelNode);
      for (int i = 0; i < size; i++) {
        Dimension myDimension = (Dimension)mDimensionCol.get(i);
        if (myDimension != null) 
          myDimension.populateTreeNode(myDimLabelNode);
      }
    }
    size = mDimensionInfoCol.size();
    if (size > 0) {
      DefaultMutableTreeNode myDimInfoLabelNode = new DefaultMutableTreeNode
        ("(DimInfos)");
      myCubeModelNode.add(myDimInfoLabelNode);
      for (int i = 0; i < size; i++) {
        DimensionInfo myDimensionInfo = (DimensionInfo)mDimensionInfoCol.get(i);
        if (myDimensionInfo != null) 
          myDimensionInfo.populateTreeNode(myDimInfoLabelNode);
      }
    }
    size = mCubeCol.size();
    if (size > 0) {
      DefaultMutableTreeNode myCubeLabelNode = new DefaultMutableTreeNode("(Cubes)");
      myCubeModelNode.add(myCubeLabelNode);
      size = mCubeCol.size();
      for (int i = 0; i < size; i++) {
        Cube myCube = (Cube)mCubeCol.get(i);
        if (myCube != null) 
          myCube.populateTreeNode(myCubeLabelNode);
      }
    }
  }

  /**
   * Checks this model's own rules by option level, then verifies each child and gathers their
   * invalid objects. It returns true and sets VALID only when nothing failed. Every child is
   * verified even after a failure, so all errors are collected in one call.
   */
  public boolean verify(int option, MetadataMessage mdMessage) 
  {
  	boolean isValid = true;
  	MetaInvalidObject invalidObj = new MetaInvalidObject(this);
	
  	// Clears results from any earlier call so invalid objects do not pile up across runs.
  	clearInvalidObjects();
	
  	// Level 1: a user-defined model with neither dimensions nor DimensionInfo entries fails rule
  	// CMC02.
  	if (option >= 1) {
      if ( !bSystemDefined && (mDimensionCol == null || mDimensionCol.size() < 1) && mDimensionInfoCol.size()==0) {
        Object[] arguments = {this};
        String errorMessage = MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_RULE_CMC02, arguments);                    
        if ( invalidObj.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_RULE_CMC02, errorMessage) ) {
          logMessage(errorMessage, 2, mdMessage);  
        }	
        isValid = false;
  	} 
    }
  	
  	// Level 2: fails rule OPT07 unless some dimension of this model, or a dimension reached
  	// through a DimensionInfo entry, has at least one hierarchy.
  	if (option >= 2) {
  	  // check if there was a dimension with hierarchy
  	  boolean hasDimWithHier = false;
  	  for (int i=0; mDimensionCol != null && i<mDimensionCol.size();i++) {
  	    Dimension dim = (Dimension)mDimensionCol.get(i);
  	    if (dim.getHierarchyCol().size() > 0) {
  	      hasDimWithHier = true;
  	      break;
  	    }
  	  }
  	  // check if there was a public dimension with hierarchy
  	  for (int i=0; mDimensionInfoCol != null && i<mDimensionInfoCol.size(); i++) {
  	    // Entries with a null dimension are skipped here.
  	    DimensionInfo dimInfo = (DimensionInfo)mDimensionInfoCol.get(i);
  	    Dimension dim = dimInfo.getDimension();
  	    if (dim != null && dim.getCategory() == "public" && dim.getHierarchyCol().size() > 0) {
  	      hasDimWithHier = true;
  	      break;
  	    }
  	  }
  	  // no dimension has a hierarchy
  	  if (!hasDimWithHier) {
  	    Object[] arguments = {this};
        String errorMessage = MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_RULE_OPT07, arguments);		
        if ( invalidObj.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_RULE_OPT07, errorMessage) ) {
  	      logMessage(errorMessage, 2, mdMessage);  
        }
        isValid = false;
  	  }
    }
  	
    // This model's own entry is recorded before the children's, and only if one of the rules above
    // failed.
    if (!isValid) {
      addInvalidObject(invalidObj);
    }
    
    if (mDataSource != null) {
      if (!mDataSource.verify(option, mdMessage)) {
        addInvalidObjects(mDataSource.getInvalidObjects());        	
        isValid = false;
      }
    }      
  	
    for (int i = 0; i < mDimensionCol.size(); i++) {
      Dimension dim = (Dimension)mDimensionCol.get(i);
      if (!dim.verify(option, mdMessage) ) {
        addInvalidObjects(dim.getInvalidObjects());
        isValid = false;
      }	
    }	
		
    if (mFacts != null) {
      if (!mFacts.verify(option, mdMessage)) {
        addInvalidObjects(mFacts.getInvalidObjects());
        isValid = false;
      }
    }  	
  	
  	// check dimension and dimensionInfo to see if there was any duplicate
  	HashMap dim_map = new HashMap();
  	// Each DimensionInfo is verified, and its dimension's name is recorded in dim_map against the
  	// first entry that used it.
  	for (int i = 0; i < mDimensionInfoCol.size(); i++) {
  	  DimensionInfo dimInfo = (DimensionInfo)mDimensionInfoCol.get(i);
	    
  	  if (!dimInfo.verify(option, mdMessage)) {
  	  	addInvalidObjects(dimInfo.getInvalidObjects());
  	  	isValid = false;
  	  }
  		
  	  // check if there is any duplication
  	  Dimension dim = dimInfo.getDimension();
  	  String name = dim.getName();
  	  // Only the first DimensionInfo for a name goes into the map; later ones are compared against
  	  // that one.
  	  if ( dim_map.get(name) == null) {
        dim_map.put(name, dimInfo);    			
      }	
  	  else {
  	    // A repeated dimension name reports DIMENSIONINFO_DUPLICATED when the two tests here pass,
  	    // and DIMENSION_NOT_UNIQUE otherwise.
  	    if (!((DimensionInfo)dim_map.get(name)).getFactsToDimJoin().getName().equals(dimInfo.getName()) &&
  	  	((DimensionInfo)dim_map.get(name)).getFactsToDimJoin().equalsByContents(dimInfo.getFactsToDimJoin()) ) {
  	      Object[] arguments = { dim, this.getName() };
  	      String errorMessage = MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_DIMENSIONINFO_DUPLICATED, arguments);	
  	      if ( invalidObj.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_DIMENSIONINFO_DUPLICATED, errorMessage) ) {
  		    logMessage(errorMessage, 2, mdMessage);
  		    isValid = false;
  	      }
  	    }
        else {
          Object[] arguments = { dim, this.getName() };
	      String errorMessage = MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_DIMENSION_NOT_UNIQUE, arguments);	
	      if ( invalidObj.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_DIMENSION_NOT_UNIQUE, errorMessage) ) {
		    logMessage(errorMessage, 2, mdMessage);
		    isValid = false;
	      }			                      	
        }
      }
  	}
  			
  	for (int i = 0; i < mCubeCol.size(); i++) {
  	  Cube cube = (Cube)mCubeCol.get(i);
  	  if (!cube.verify(option, mdMessage) ) {
        addInvalidObjects(cube.getInvalidObjects());
         isValid = false;
      }
    } 		
  	   	
  	if (isValid) {
  	  this.setVerifyStatus(MetaObjectBase.VALID);
    }	
  	else {
  	  this.setVerifyStatus(MetaObjectBase.INVALID);
    }
  	
    return isValid;
  }
  
  /**
   * True when at least one DimensionInfo entry points at a public dimension, that is, one owned by
   * the common cube model.
   */
  boolean hasSharedDimension() 
  {
    int size = mDimensionInfoCol.size();
    for (int i = 0; i < size; i++) {
      DimensionInfo myDimInfo = (DimensionInfo)mDimensionInfoCol.get(i);
      if (myDimInfo.getDimension().getCategory().equals("public"))
        return true;
    }
    return false;
  }

  /**
   * Compares label, data source and facts, treating two nulls as equal and a single null as
   * unequal. It then compares the dimension, DimensionInfo and cube collections element by element
   * at the same positions, so equal contents in a different order are reported unequal.
   */
  public boolean equals(MetaObjectBase model) 
  {
    if (!(model instanceof CubeModel))
      return false;
    CubeModel myModel = (CubeModel)model;
    
    // toString()
    if (!this.toString().equals(myModel.toString()))
      return false;
    // DataSource
    if (mDataSource != null) {
      if (!mDataSource.equals(myModel.getDataSource()))
        return false;
    }
    else {
      if (myModel.getDataSource() != null)
        return false;
    }
    // Facts
    if (mFacts != null) {
      if (!mFacts.equals(myModel.getFacts()))
        return false;
    }
    else {
      if (myModel.getFacts() != null) 
        return false;
    }
    // Dimension(s)
    int size1 = getDimensionCol().size();
    int size2 = myModel.getDimensionCol().size();
    if (size1 != size2)
      return false;
    // Each pair is compared with the element's own equals at the same index.
    for (int i = 0; i < size1; i++) {
      Dimension dim1 = (Dimension)getDimensionCol().get(i);
      Dimension dim2 = (Dimension)myModel.getDimensionCol().get(i);
      if (!dim1.equals(dim2))
        return false;
    }
    // DimensionInfo(s)
    size1 = getDimensionInfoCol().size();
    size2 = myModel.getDimensionInfoCol().size();
    if (size1 != size2)
      return false;
    for (int i = 0; i < size1; i++) {
      DimensionInfo dimInfo1 = (DimensionInfo)getDimensionInfoCol().get(i);
      DimensionInfo dimInfo2 = (DimensionInfo)myModel.getDimensionInfoCol().get(i);
      if (!dimInfo1.equals(dimInfo2))
        return false;
    }
    // Cube(s)
    size1 = getCubeCol().size();
    size2 = myModel.getCubeCol().size();
    if (size1 != size2)
      return false;
    for (int i = 0; i < size1; i++) {
      Cube cube1 = (Cube)getCubeCol().get(i);
      Cube cube2 = (Cube)myModel.getCubeCol().get(i);
      if (!cube1.equals(cube2))
        return false;
    }
    return true;
  }
    
  /**
   * Merges an incoming model into this one and returns whether anything changed; an equal model
   * returns false at once. Option 41 first copies the incoming properties. Dimensions are then
   * merged, and for a user-defined model the facts, DimensionInfo and cube objects on both sides
   * are rebuilt from XML text so they point at this model's dimension objects. merge2 does the
   * final combining.
   */
  public boolean merge(CubeModel model, int option, MetadataMessage messages)
    throws MetadataException 
  {
    if (equals(model))
      return false;
    boolean bChanged = false;
    
    // Under option 41 schema and name are copied before the system-defined flag, so the existing
    // flag decides whether setSchema and setName take effect. The data source is replaced by a
    // clone only when the incoming model has one.
    if (option == 41) {
      if (isSystemDefined())
        logMessage("#### Copy incoming system-defined CubeModel's property values.", 
          0, messages);
      else
        logMessage("#### Copy incoming user-defined CubeModel's property values.", 
          0, messages);

      // copy schema
      setSchema(model.getSchema());
      // copy name
      setName(model.getName());
      // copy Business name
      setBusinessName(model.getBusinessName());        
      // copy comment
      setComment(model.getComment());
      // copy System-defined flag
      setSystemDefined(model.isSystemDefined());        
      // copy DataSource
      if (model.getDataSource() != null) {
        // The clone is re-parented so the copy belongs to this model, not to the incoming one.
        DataSource mySource = model.getDataSource().clone(messages);
        mySource.setParent(this);
        setDataSource(mySource);
      }
      bChanged = true;
    }

    TextArrayRef factsText = null;
    TextArrayRef text;
    DimensionInfo myInfo;
    Cube myCube, myCube2;
    DimensionInfo myInfo2;
    // Counts are taken before any merging, so the backup and restore loops below work on the
    // pre-merge contents.
    int sizeDI = getDimensionInfoCol().size();
    UniqueVector2 myDimensionInfoTextCol = new UniqueVector2(sizeDI);
    int sizeC = getCubeCol().size();
    UniqueVector2 myCubeTextCol = new UniqueVector2(sizeC);
    int sizeDimE = getDimensionCol().size();
    int sizeDimI = model.getDimensionCol().size();
      
    // Backs up the facts, DimensionInfo and cubes as XML text (option 2) when option 41 applies to
    // a user-defined model and both sides have dimensions. Once Dimension.merge has changed the
    // dimension objects, this text is reloaded to get objects bound to the merged dimensions.
    if (option == 41 && !isSystemDefined() && 
      sizeDimE > 0 && sizeDimI > 0) {
        
      // backup mFacts and mCube
      logMessage("#### Backup existing CubeModel's Facts, DimensionInfo, and Cube objects.", 
        0, messages);
      if (mFacts != null) {
        factsText = new TextArrayRef("");
        mFacts.writeXMLString(factsText, 2);
      }
      for (int i = 0; i < sizeDI; i++) {
        myInfo = (DimensionInfo)getDimensionInfoCol().get(i);
        text = new TextArrayRef("");
        myInfo.writeXMLString(text, 2);
        myDimensionInfoTextCol.addElement(text);
      }
      for (int i = 0; i < sizeC; i++) {
        myCube = (Cube)getCubeCol().get(i);
        text = new TextArrayRef("");
        myCube.writeXMLString(text, 2);
        myCubeTextCol.addElement(text);
      }        
    }
          
    // merge mDimensionCol
    if (isSystemDefined()) {
      logMessage("#### Merge incoming system-defined CubeModel's Dimension object(s).", 
        0, messages);
    }
    else {
      if (sizeDimI > 0) // suppress log message if it is empty
        logMessage("#### Merge incoming user-defined CubeModel's Dimension object(s).", 
          0, messages);
    }
    boolean bDimensionColChanged = false;
    // Each incoming dimension goes through three cases: a getDimension2 match means nothing to do,
    // a getDimension match is merged into the existing dimension, and no match adds the incoming
    // object itself.
    UniqueVector myDimensionCol = model.getDimensionCol();
	int size = myDimensionCol.size();
	for (int i = 0; i < size; i++) {
      Dimension myDimension = (Dimension)myDimensionCol.get(i);        
      Dimension oldDimension2 = getDimension2(myDimension);
      if (oldDimension2 == null) {
        // Only reached when getDimension2 found nothing.
        Dimension oldDimension = getDimension(myDimension);
        if (oldDimension == null) {
            // The incoming Dimension object itself is stored here, not a copy. Adding a new
            // dimension sets only bChanged, not bDimensionColChanged, so it does not trigger the
            // restore below.
            addDimension(myDimension);
        bChanged = true;
      }
      else {
        if (oldDimension.merge(myDimension, option, messages)) {
          bDimensionColChanged = true;
          bChanged = true;
        }
      }
    }
	}
      
    // For a system-defined model only properties and dimensions are merged.
    if (isSystemDefined())
      return bChanged;        
      
    // bDimensionColChanged needs an existing dimension on both sides and the model is user-defined
    // here, so the backup above ran; factsText is therefore set whenever mFacts is non-null.
    if (option == 41 && bDimensionColChanged) {
      // restore mFacts and mCube with new object references
      logMessage("#### Refresh existing CubeModel's Facts, DimensionInfo, and Cube objects.", 
        0, messages);
        
      // A load failure of any of the three listed kinds is rethrown as MergeOperationFailed; the
      // same wrapping is used for every reload in merge and merge2.
      if (mFacts != null) {
        Facts myFacts = new Facts(factsText.getText());
        myFacts.setParent(this);
        try {
          myFacts.load(factsText.getText(), messages);        
        } catch (MetadataException.ObjectNotFound e) {
          throw new MetadataException.MergeOperationFailed(e);        
        } catch (MetadataException.XMLConstructNotFound e) {
          throw new MetadataException.MergeOperationFailed(e);
        } catch (MetadataException.UnexpectedError e) {
          throw new MetadataException.MergeOperationFailed(e.getCause());
        }
        setFacts(myFacts);
        bChanged = true;
      }
      // Each backed-up entry is reloaded under this model, the original at index i is removed and
      // the new one appended. Going backward keeps the originals not yet replaced at indices 0 to
      // i, so get(i) is still the right original; [a, b, c] becomes [c', b', a'].
      for (int i = sizeDI - 1; i >= 0; i--) {
        text = (TextArrayRef)myDimensionInfoTextCol.get(i);
        myInfo2 = new DimensionInfo();
        myInfo2.setParent(this); // just for finding CubeModel's Dimension if any
        try {
          myInfo2.load(text.getText(), messages);
        } catch (MetadataException.ObjectNotFound e) {
          throw new MetadataException.MergeOperationFailed(e);        
        } catch (MetadataException.XMLConstructNotFound e) {
          throw new MetadataException.MergeOperationFailed(e);
        } catch (MetadataException.UnexpectedError e) {
          throw new MetadataException.MergeOperationFailed(e.getCause());
        }
        // The original is taken by backup index, not by matching the reloaded entry.
        myInfo = (DimensionInfo)getDimensionInfoCol().get(i);
        removeDimensionInfo(myInfo);
        addDimensionInfo(myInfo2);
        bChanged = true;
      }
      // postprocessing for mFacts 
      if (mFacts != null)
        mFacts.loadPostProcessing(messages);
      // Cubes are rebuilt after the facts post-processing, in the same backward pattern, so they
      // bind to the refreshed facts and DimensionInfo objects.
      for (int i = sizeC - 1; i >= 0; i--) {
        text = (TextArrayRef)myCubeTextCol.get(i);
        myCube2 = new Cube(text.getText());
        myCube2.setParent(this); // just for finding CubeModel's Dimension if any
        try {
          myCube2.load(text.getText(), messages);
        } catch (MetadataException.ObjectNotFound e) {
          throw new MetadataException.MergeOperationFailed(e);        
        } catch (MetadataException.XMLConstructNotFound e) {
          throw new MetadataException.MergeOperationFailed(e);
        } catch (MetadataException.UnexpectedError e) {
          throw new MetadataException.MergeOperationFailed(e.getCause());
        }
        myCube = (Cube)getCubeCol().get(i);
        removeCube(myCube);
        addCube(myCube2, messages);
        bChanged = true;
      }
    }

    // a temporary CubeModel object is needed to store shared Dimension references
    CubeModel myModel = new CubeModel("MDX", "DUMMY"); // parent pointer needs to be initialized
    // Sharing this model's parent lets the temporary model reach the schema, including its common
    // cube model, while children load.
    myModel.setParent(this.getParent());
    
    // refresh incoming Facts and DimensionInfo
    size = getDimensionCol().size(); // getting from local model object
    // size now holds this model's dimension count after the merge and is used again below to
    // choose which model merge2 receives.
    if (size > 0) {            
      logMessage("#### Refresh incoming CubeModel's Facts, DimensionInfo, and Cube objects.", 
        0, messages);
        
      // copy shared Dimensions
      for (int i = 0; i < size; i++)  
        myModel.addDimension((Dimension)getDimensionCol().get(i));           
      // refresh incoming Facts
      if (model.getFacts() != null) {
        // The incoming facts are serialized and reloaded under the temporary model, so their
        // dimension references resolve to this model's dimension objects.
        TextArrayRef ref = new TextArrayRef();
        model.getFacts().writeXMLString(ref, 2);
        Facts myFacts = new Facts(ref.getText());
        myFacts.setParent(myModel);
        try {
          myFacts.load(ref.getText(), messages);
        } catch (MetadataException.ObjectNotFound e) {
          throw new MetadataException.MergeOperationFailed(e);        
        } catch (MetadataException.XMLConstructNotFound e) {
          throw new MetadataException.MergeOperationFailed(e);
        } catch (MetadataException.UnexpectedError e) {
          throw new MetadataException.MergeOperationFailed(e.getCause());
        }
        myModel.setFacts(myFacts);
      }
      // refresh incoming DimensionInfo(s)
      sizeDI = model.getDimensionInfoCol().size();
      // The incoming DimensionInfo entries are rebuilt the same way and appended to the temporary
      // model in their original order.
      for (int i = 0; i < sizeDI; i++) {
        TextArrayRef ref = new TextArrayRef();
        myInfo = (DimensionInfo)model.getDimensionInfoCol().get(i);
        myInfo.writeXMLString(ref, 2);
        myInfo2 = new DimensionInfo();
        myInfo2.setParent(myModel); // just for finding CubeModel's Dimension if any
        try {
          myInfo2.load(ref.getText(), messages);
        } catch (MetadataException.ObjectNotFound e) {
          throw new MetadataException.MergeOperationFailed(e);        
        } catch (MetadataException.XMLConstructNotFound e) {
          throw new MetadataException.MergeOperationFailed(e);
        } catch (MetadataException.UnexpectedError e) {
          throw new MetadataException.MergeOperationFailed(e.getCause());
        }
        myModel.addDimensionInfo(myInfo2);
      }
      // Facts post-processing runs after the DimensionInfo entries exist and before the cubes are
      // rebuilt, matching the order used in load.
      if (myModel.getFacts() != null)
        myModel.getFacts().loadPostProcessing(messages);
        
      // refresh incoming Cube(s)
      sizeC = model.getCubeCol().size();
      // Incoming cubes are rebuilt last, under the temporary model, and added through addCube with
      // the message sink.
      for (int i = 0; i < sizeC; i++) {
        TextArrayRef ref = new TextArrayRef();
        myCube = (Cube)model.getCubeCol().get(i);
        myCube.writeXMLString(ref, 2);
        myCube2 = new Cube(ref.getText());
        myCube2.setParent(myModel); // just for finding CubeModel's Dimension if any
        try {
          myCube2.load(ref.getText(), messages);
        } catch (MetadataException.ObjectNotFound e) {
          throw new MetadataException.MergeOperationFailed(e);        
        } catch (MetadataException.XMLConstructNotFound e) {
          throw new MetadataException.MergeOperationFailed(e);
        } catch (MetadataException.UnexpectedError e) {
          throw new MetadataException.MergeOperationFailed(e.getCause());
        }
        myModel.addCube(myCube2, messages);
      }
    }

    // merge Facts, DimensionInfo and Cube objects
    logMessage("#### Merge incoming CubeModel's Facts, DimensionInfo, and Cube objects.", 
      0, messages);
    // With no local dimensions nothing could be rebound, so the incoming model is passed to merge2
    // unchanged.
    if (size > 0) {
      // obtain all objects from myModel
      if (merge2(myModel, option, messages))
        bChanged = true;
    }
    else {
      if (merge2(model, option, messages))
        bChanged = true;
    }
    
    return bChanged;
  }
  
  /**
   * Combines facts, DimensionInfo and cube objects from model into this one and returns whether
   * anything changed. It returns false for an equal model or when this model's label is
   * "MDX.Common". Every incoming DimensionInfo and cube is serialized and reloaded under this
   * model before it is added, so the added objects are parented here.
   */
  boolean merge2(CubeModel model, int option, MetadataMessage messages)
    throws MetadataException 
  {
    if (equals(model))
      return false;
    if (this.toString().equals("MDX.Common"))
      return false;
    
    boolean bChanged = false;
    
    // If existing, backup CubeModel's Cube(s)
    int sizeC = getCubeCol().size();
    // Under option 41 the existing cubes are saved as XML text before the facts merge, so they can
    // be reloaded against the merged facts.
    UniqueVector2 myCubeTextCol = new UniqueVector2(sizeC);
    if (option == 41) {
      logMessage("#### Backup existing CubeModel's Cube object(s).", 
        0, messages);
      TextArrayRef text;
      Cube myCube;
      for (int i = 0; i < sizeC; i++) {
        myCube = (Cube)getCubeCol().get(i);
        text = new TextArrayRef("");
        myCube.writeXMLString(text, 2);
        myCubeTextCol.addElement(text);
      }
    }
      
    // merge mFacts
    logMessage("#### Merge incoming CubeModel's Facts object.", 
      0, messages);
    boolean bFactsChanged = false;
    // The Facts merge is skipped when this model holds no Facts object.
    if (mFacts != null && mFacts.merge(model.getFacts(), option, messages)) {
      bFactsChanged = true;
      bChanged = true;
    }
      
    // if Facts changed, update mCube after backing up
    if (option == 41 && bFactsChanged) {
      // restore Cube with new object references
      logMessage("#### Refresh existing CubeModel's Cube object(s).", 
        0, messages);
      TextArrayRef text;
      Cube myCube2, myCube;
      // Same backward remove-and-append rebuild as in merge, so each restored cube resolves
      // against the merged facts.
      for (int i = sizeC - 1; i >= 0; i--) {
        text = (TextArrayRef)myCubeTextCol.get(i);
        myCube2 = new Cube(text.getText());
        myCube2.setParent(this); // just for finding CubeModel's Dimension
        try {
          myCube2.load(text.getText(), messages);
        } catch (MetadataException.ObjectNotFound e) {
          throw new MetadataException.MergeOperationFailed(e);        
        } catch (MetadataException.XMLConstructNotFound e) {
          throw new MetadataException.MergeOperationFailed(e);
        } catch (MetadataException.UnexpectedError e) {
          throw new MetadataException.MergeOperationFailed(e.getCause());
        }
        myCube = (Cube)getCubeCol().get(i);
        removeCube(myCube);
        addCube(myCube2, messages);
        bChanged = true;
      }
    }

    // merge mDimInfo
    logMessage("#### Refresh and merge incoming CubeModel's DimensionInfo object(s).", 
      0, messages);
    TextArrayRef text;
    DimensionInfo myInfo, myInfo2, oldInfo;
    Cube oldCube;
    String myName;
    // Incoming entry handling: a getDimensionInfo2 match is skipped, a getDimensionInfo match is
    // replaced only under options 41 and 43, and no match is appended.
    int sizeDI = model.getDimensionInfoCol().size();
    for (int i = 0; i < sizeDI; i++) {
      text = new TextArrayRef();
      myInfo = (DimensionInfo)model.getDimensionInfoCol().get(i);
      myInfo.writeXMLString(text, 2);
      myInfo2 = new DimensionInfo();
      myInfo2.setParent(this);
      try {
        myInfo2.load(text.getText(), messages);
      } catch (MetadataException.ObjectNotFound e) {
        throw new MetadataException.MergeOperationFailed(e);        
      } catch (MetadataException.XMLConstructNotFound e) {
        throw new MetadataException.MergeOperationFailed(e);
      } catch (MetadataException.UnexpectedError e) {
        throw new MetadataException.MergeOperationFailed(e.getCause());
      }
      // An equals match means the entry is already present and is left untouched.
      if (getDimensionInfo2(myInfo2) == null) {
        oldInfo = getDimensionInfo(myInfo2);
        if (oldInfo == null) {
          addDimensionInfo(myInfo2);
          bChanged = true;
        }
        else {
          // Replacing removes the old entry and appends the new one, so the replacement moves to
          // the end of the collection.
          if (option == 41 ||
            option == 43) {            
            removeDimensionInfo(oldInfo);
            addDimensionInfo(myInfo2);
            bChanged = true;
          }
        }
      }
    }

    // merge mCube
    logMessage("#### Refresh and merge incoming CubeModel's Cube object(s).", 
      0, messages);
    Cube myCube2, myCube;
    sizeC = model.getCubeCol().size();
    for (int i = 0; i < sizeC; i++) {
      text = new TextArrayRef();
      myCube = (Cube)model.getCubeCol().get(i);
      myCube.writeXMLString(text, 2);
      myCube2 = new Cube(text.getText());
      myCube2.setParent(this);
      try {
        myCube2.load(text.getText(), messages);
      } catch (MetadataException.ObjectNotFound e) {
        throw new MetadataException.MergeOperationFailed(e);        
      } catch (MetadataException.XMLConstructNotFound e) {
        throw new MetadataException.MergeOperationFailed(e);
      } catch (MetadataException.UnexpectedError e) {
        throw new MetadataException.MergeOperationFailed(e.getCause());
      }
      // Incoming cubes: an equal one is skipped and a new one added. An existing cube with the
      // same identity is replaced under option 41, kept alongside a renamed copy under option 43,
      // and left as it is under any other option.
      if (getCube2(myCube2) == null) {
        oldCube = getCube(myCube2);
        if (oldCube == null) {
          addCube(myCube2, messages);
          bChanged = true;
        }
        else {
          // overwrite
          if (option == 41) {
            removeCube(oldCube);
            addCube(myCube2, messages);
            bChanged = true;
          }
          else if (option == 43) {
            // When getUniqueName returns null the incoming cube is dropped and nothing changes.
            myName = getUniqueName(getCubeCol(), myCube2, messages);
            if (myName != null) {
                myCube2.setName(myName);
              addCube(myCube2, messages);
              bChanged = true;
            }
          }
        }
      }
    }
        
    // The facts are post-processed only when something changed and this model has facts.
    if (mFacts != null && bChanged)
      mFacts.loadPostProcessing(messages);
    return bChanged;
  }

  /**
   * True only when a DimensionInfo entry points at a public dimension equal to dim; private
   * dimensions and null entries are ignored.
   */
  public boolean dimensionIsReferenced(Dimension dim) 
  {
    int size = mDimensionInfoCol.size();
    for (int i = 0; i < size; i++) {
      DimensionInfo myInfo = (DimensionInfo)mDimensionInfoCol.get(i);
      Dimension myDim = myInfo.getDimension();
      if (myDim != null && myDim.getCategory().equals("public") && 
        myDim.equals(dim)) {
        return true;
      }
    }
    return false;
  }
}
