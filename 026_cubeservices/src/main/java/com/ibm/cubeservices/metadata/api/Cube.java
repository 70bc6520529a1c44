/*
 * Holds the metadata of one cube: an optional CubeFacts, an ordered list of hierarchies taken from
 * dimensions of the parent cube model or of the schema's common cube model, a list of slices, and
 * a property map. load parses the cube's XML text and resolves each hierarchyRef to a Hierarchy
 * object that already exists in its dimension. writeXMLString and writeXMLStringR3 write the cube
 * back in two layouts. The code treats position i in every slice's level collection as belonging
 * to hierarchy i, and the reshaping methods edit both lists in step. verify and checkCubeCanMap
 * validate and log through MetadataMessage, and generateMap fills the map.
 */
package com.ibm.cubeservices.metadata.api;

import com.zalnenex.util.PropertyMap;
import com.ibm.jndisp.util.TextArrayRef;

import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

public class Cube extends MetaObjectBase
{
  /**
   * Stays null when load finds no cubeFacts element; verify, checkCubeCanMap, generateMap and the
   * measure and member reference checks use it without a null test, so they need it set.
   */
  private CubeFacts    mCubeFacts;
  /**
   * Holds Hierarchy objects whose parent is a Dimension. load stores the instances found in the
   * dimensions, not the parsed copies, so entries are shared with those dimensions.
   */
  private Vector       mHierarchyCol;
  private UniqueVector mCubeSliceCol;
  /**
   * Filled by generateMap with string keys and string values; setMap replaces the whole map.
   */
  private PropertyMap  mMap;

  public Cube(String schema, String name)
  {
     super(schema, name);
     // The collections must exist before load or any add call, so both constructors initialize
     // them.
     initialize();
  }

  Cube(String construct)
  {
     super(construct);
     initialize();
  }

  /**
   * Creates fresh, empty collections; calling it again on a populated cube drops all hierarchies,
   * slices and map entries.
   */
  void initialize()
  {
    mHierarchyCol = new Vector(2,2);
    mCubeSliceCol = new UniqueVector(2,2);
    mMap = new PropertyMap();
  }

  public PropertyMap getMap()
  {
    return mMap;
  }

  public void setMap(PropertyMap value)
  {
    mMap = value;
  }

  public CubeFacts getCubeFacts()
  {
    return mCubeFacts;
  }

  public void setCubeFacts(CubeFacts cfacts)
  {
    mCubeFacts = cfacts;
  }

  /**
   * Returns the first hierarchy whose own schema and name, and whose dimension's schema, name and
   * category, all match the arguments. A null argument never matches, because String.equals(null)
   * is false. It returns null when nothing matches or the list is empty.
   */
  public Hierarchy getHierarchy(String schema, String name, String dimSchema, String dimName, String dimCategory)
  {
     int i;
     int size = mHierarchyCol.size();
     Hierarchy myHierarchy;
     Dimension myDimension;

     for (i=0; i<size; i++)
     {
        myHierarchy = (Hierarchy) mHierarchyCol.get(i);
        myDimension = (Dimension) myHierarchy.getParent();
        if ( (myHierarchy.getSchema().equals(schema) == true) &&
             (myHierarchy.getName().equals(name) == true) &&
             (myDimension.getSchema().equals(dimSchema) == true) &&
             (myDimension.getName().equals(dimName) == true) &&
             (myDimension.getCategory().equals(dimCategory) == true) )
        {
          return myHierarchy;
        }
     }
     return null;
  }

  /**
   * Looks a hierarchy up by its identifying names rather than by equals. It returns null for a
   * null hierarchy or for one that has no parent dimension.
   */
  public Hierarchy getHierarchy(Hierarchy hierarchy)
  {
     if (hierarchy==null)
        return null;


     Dimension dimension = (Dimension) hierarchy.getParent();
     if (dimension == null)
        return null;

     return getHierarchy(hierarchy.getSchema(),
                         hierarchy.getName(),
                         dimension.getSchema(),
                         dimension.getName(),
                         dimension.getCategory());
  }

  /**
   * Returns the first stored hierarchy that equals the argument, or null if there is none.
   */
  public Hierarchy getHierarchy2(Hierarchy hierarchy)
  {
     int i;
     int size = mHierarchyCol.size();
     Hierarchy myHierarchy;

     for (i=0; i<size; i++)
     {
        myHierarchy = (Hierarchy) mHierarchyCol.get(i);
        if (myHierarchy.equals(hierarchy) == true)
        {
          return myHierarchy;
        }
     }
     return null;
  }

  /**
   * Appends without the duplicate or collision checks that addHierarchy makes.
   */
  public void setHierarchy(Hierarchy hierarchy)
  {
     mHierarchyCol.add(hierarchy);
  }

  /**
   * Runs its checks in order: an equal hierarchy already present makes the call log an "ignored"
   * message and return. A different hierarchy with the same names throws ObjectNameCollision. Only
   * a new hierarchy is appended.
   */
  public void addHierarchy(Hierarchy value, MetadataMessage messages) throws MetadataException
  {
     MetaObjectBase myObject;
     myObject = getHierarchy2(value);
     if (myObject != null)
     {
        Object[] arguments = { value.getObjectLabel(), value };
        String pattern = MetadataMessageID.getMessage("MD_INFO_API_OBJECT_IGNORED", arguments);
        value.logMessage(pattern, 0, messages);
        return;
     }
     myObject = getHierarchy(value);
     if (myObject != null)
     {
        throw new MetadataException.ObjectNameCollision(new Object[] { value });
     }
     mHierarchyCol.add(value);
  }

  public void removeHierarchy(Hierarchy value)
  {
     mHierarchyCol.remove(value);
  }

  /**
   * Returns the live vector; changes to it change the cube and can misalign it with each slice's
   * level collection.
   */
  public Vector getHierarchyCol()
  {
     return mHierarchyCol;
  }

  public void removeHierarchyCol()
  {
     mHierarchyCol.removeAllElements();
  }

  public CubeSlice getCubeSlice2(CubeSlice value)
  {
     return (CubeSlice) mCubeSliceCol.getObject2(value);
  }

  public void setCubeSlice(CubeSlice value)
  {
     mCubeSliceCol.add(value);
  }

  /**
   * Appends directly, like setCubeSlice; the overload that takes messages goes through
   * addNamelessObject instead.
   */
  public void addCubeSlice(CubeSlice value)
  {
     mCubeSliceCol.add(value);
  }

  public void addCubeSlice(CubeSlice value, MetadataMessage messages) throws MetadataException
  {
     mCubeSliceCol.addNamelessObject(value, messages);
  }

  public void removeCubeSlice(CubeSlice value)
  {
     mCubeSliceCol.remove(value);
  }

  public UniqueVector getCubeSliceCol()
  {
     return mCubeSliceCol;
  }

  public void removeCubeSliceCol()
  {
     mCubeSliceCol.removeAllElements();
  }

  /**
   * Parses the cube's child elements in three passes: cubeFacts, then hierarchyRef, then
   * optimizationSlice. index only moves forward, so each search starts after the last match. The
   * parent must be a CubeModel whose parent is an MDSchema.
   */
  void load(String construct, MetadataMessage messages) throws MetadataException
  {
    int index = 0;
    int index1 = 0;

    // CubeFacts
    Vector<String> content = new Vector<String>(1,1);
    // One slot is pre-filled because each successful findXMLContent is followed by a read of
    // content.get(0).
    content.add("NA");
    // index1 is -1 when no element is found; on success it becomes the next search start.
    if ( (index1 = findXMLContent(construct, "cubeFacts", index, content, messages)) != -1)
    {
       String cubeFactsString = content.get(0);
       CubeFacts myCubeFacts = new CubeFacts(cubeFactsString);
       myCubeFacts.setParent(this);
       myCubeFacts.load(cubeFactsString, messages);
       mCubeFacts = myCubeFacts;
       // When cubeFacts is absent, index stays at its earlier value and hierarchy parsing starts
       // from that same position.
       index = index1;
    }
    if (mCubeFacts==null)
    {
      System.out.println("cubeFacts object is not defined.");
    }

    Dimension myDimension = null;
    // A category of "private" resolves the dimension in this cube's own model, and any other
    // category resolves it in the schema's common cube model.
    CubeModel myModel = (CubeModel) getParent();
    MDSchema mySchema = (MDSchema) myModel.getParent();
    CubeModel commonModel = mySchema.getCommonCubeModel();

    // Hierarchy
    while ( (index1 = findXMLContent(construct, "hierarchyRef", index, content, messages)) != -1)
    {
      String hierarchyString = content.get(0);
      Hierarchy hierarchy = new Hierarchy(hierarchyString);
      String dimensionName = super.findFieldValue(hierarchyString, "dimensionName", 0);
      String dimensionSchema = super.findFieldValue(hierarchyString, "dimensionSchema", 0);
      String dimensionCategory = super.findFieldValue(hierarchyString, "dimensionCategory", 0);

      if (dimensionCategory.equals("private") ==true)
        myDimension = ((CubeModel)getParent()).getDimension(dimensionSchema, dimensionName);
      else
        myDimension = commonModel.getDimension(dimensionSchema, dimensionName);

      // Both failure paths log at level 2 before throwing, so the caller receives the exception
      // and the message. A missing dimension throws ParentObjectNotFound, and a missing hierarchy
      // throws ObjectNotFound.
      if (myDimension == null)
      {
        Object[] args = { hierarchy.getObjectLabel(), hierarchy }; 
        String formattedMsg = MetadataMessageID.getMessage("MD_ERROR_API_OBJECT_NOT_FOUND", args);
        logMessage(formattedMsg, 2, messages);
        throw new MetadataException.ParentObjectNotFound(args);
      }
      Hierarchy myHierarchy = myDimension.getHierarchy(hierarchy);
      if (myHierarchy == null)
      {
        Object[] args = { hierarchy.getObjectLabel(), hierarchy }; 
        String formattedMsg = MetadataMessageID.getMessage("MD_ERROR_API_OBJECT_NOT_FOUND", args);
        logMessage(formattedMsg, 2, messages);
        throw new MetadataException.ObjectNotFound(args);
      }
      // No duplicate check is made here, so a repeated hierarchyRef adds the same hierarchy twice.
      mHierarchyCol.add(myHierarchy);
      index = index1;
    }

    // CubeSlice
    while ( (index1 = findXMLContent(construct, "optimizationSlice", index, content, messages)) != -1 )
    {
      String sliceString = content.get(0);
      CubeSlice myCubeSlice = new CubeSlice();
      myCubeSlice.setParent(this);
      myCubeSlice.load(sliceString, messages);
      // Slices go through addNamelessObject with messages, unlike hierarchies, which are appended
      // directly.
      addCubeSlice(myCubeSlice, messages);
      index = index1;
    }

    return;
  }

  /**
   * Prints an indented separator and this cube. With bChildren it also prints facts and each
   * hierarchy with its dimension and category two spaces deeper, and then each slice without its
   * children.
   */
  void dump(int indent, boolean bChildren)
  {
     int i,j;
     int size;

     for (i=0; i<indent; i++)
        System.out.print(" ");
     System.out.println("-------------------------------------------------------------");
     for (i=0; i<indent; i++)
        System.out.print(" ");
     System.out.println("Cube object: " + this.toString());

     if (bChildren != true)
         return;

     if (mCubeFacts != null)
        mCubeFacts.dump(indent+2, true);

     MetaObjectBase base;
     size = mHierarchyCol.size();
     Dimension myDim;
     for (j=0; j<size; j++)
     {
        base = (Hierarchy) mHierarchyCol.get(j);
        myDim = (Dimension) base.getParent();
        for (i=0; i<indent+2; i++)
           System.out.print(" ");
        System.out.println("-------------------------------------------------------------");
        for (i=0; i<indent+2; i++)
           System.out.print(" ");
        System.out.println(
             "Hier obj: " + base.toString() + " ## " +
             "Dim obj: " + myDim.toString() + " ## " +
             "Dim category: " + myDim.getCategory());
     }

     size = mCubeSliceCol.size();
     for (i=0;i<size;i++)
     {
       base = (CubeSlice) mCubeSliceCol.get(i);
       base.dump(indent+2, false);
     }
  }

  /**
   * Writes the opening cube tag, the facts, a hierarchyRef per hierarchy in list order, the
   * slices, and then the closing tag. Only FileWriter, OutputStreamWriter and TextArrayRef get the
   * open and close tags. Children are written for any device.
   */
  protected void writeXMLString(Object outputDev, int option)
  {
    try
    {
       if (outputDev instanceof FileWriter)
       {
         FileWriter fw = (FileWriter) outputDev;
         fw.write(getXMLOutput("cube", option));
       }
       else if (outputDev instanceof OutputStreamWriter)
       {
         OutputStreamWriter osw = (OutputStreamWriter) outputDev;
         osw.write(getXMLOutput("cube", option));
       }
       else if (outputDev instanceof TextArrayRef)
       {
         TextArrayRef ref = (TextArrayRef) outputDev;
         ref.appendText(getXMLOutput("cube", option));
       }

       if (mCubeFacts != null)
          mCubeFacts.writeXMLString(outputDev, option);

       int i;
       int size = mHierarchyCol.size();
       Hierarchy myHierarchy;

       for (i=0; i<size; i++)
       {
          myHierarchy = (Hierarchy) mHierarchyCol.get(i);
          myHierarchy.writeXMLStringRef(outputDev, "hierarchyRef");
       }

       size = mCubeSliceCol.size();
       CubeSlice mySlice;

       for (i=0; i<size; i++)
       {
          mySlice = (CubeSlice) mCubeSliceCol.get(i);
          mySlice.writeXMLString(outputDev);
       }

       if (outputDev instanceof FileWriter)
       {
         FileWriter fw = (FileWriter) outputDev;
         fw.write(getXMLOutputEnd("cube"));
       }
       else if (outputDev instanceof OutputStreamWriter)
       {
         OutputStreamWriter osw = (OutputStreamWriter) outputDev;
         osw.write(getXMLOutputEnd("cube"));
       }
       else if (outputDev instanceof TextArrayRef)
       {
         TextArrayRef ref = (TextArrayRef) outputDev;
         ref.appendText(getXMLOutputEnd("cube"));
       }
    }
    catch(Exception e)
    {
       // Any exception is printed and swallowed, so output written before the failure stays on the
       // device and the caller is not told.
       System.out.println(e);
    }
  }

  /**
   * Always uses option 0. It emits references instead of nested content: cubeModelRef for the
   * parent model, cubeFactsRef, and then a cubeDimensionRef per hierarchy written by its dimension
   * and carrying the hierarchy name.
   */
  protected void writeXMLStringR3(Object outputDev)
  {
    int option = 0;

    try
    {
       if (outputDev instanceof FileWriter)
       {
         FileWriter fw = (FileWriter) outputDev;
         fw.write(getXMLOutput("cube", option));
       }
       else if (outputDev instanceof OutputStreamWriter)
       {
         OutputStreamWriter osw = (OutputStreamWriter) outputDev;
         osw.write(getXMLOutput("cube", option));
       }
       else if (outputDev instanceof TextArrayRef)
       {
         TextArrayRef ref = (TextArrayRef) outputDev;
         ref.appendText(getXMLOutput("cube", option));
       }

       // The model reference is skipped when the cube has no parent.
       CubeModel myModel = (CubeModel) getParent();
       if (myModel != null)
         myModel.writeXMLStringRef(outputDev, "cubeModelRef");

       if (mCubeFacts != null)
          mCubeFacts.writeXMLStringRef(outputDev, "cubeFactsRef");

       int i;
       Hierarchy myHier;
       Dimension myDim;
       int size = mHierarchyCol.size();

       for (i=0; i<size; i++)
       {
          myHier = (Hierarchy) mHierarchyCol.get(i);
          myDim = (Dimension) myHier.getParent();
          myDim.writeXMLStringRef(outputDev, "cubeDimensionRef", myHier.getName());
       }

       size = mCubeSliceCol.size();
       CubeSlice mySlice;

       for (i=0; i<size; i++)
       {
          mySlice = (CubeSlice) mCubeSliceCol.get(i);
          mySlice.writeXMLStringR3(outputDev);
       }

       if (outputDev instanceof FileWriter)
       {
         FileWriter fw = (FileWriter) outputDev;
         fw.write(getXMLOutputEnd("cube"));
       }
       else if (outputDev instanceof OutputStreamWriter)
       {
         OutputStreamWriter osw = (OutputStreamWriter) outputDev;
         osw.write(getXMLOutputEnd("cube"));
       }
       else if (outputDev instanceof TextArrayRef)
       {
         TextArrayRef ref = (TextArrayRef) outputDev;
         ref.appendText(getXMLOutputEnd("cube"));
       }

    }
    catch(Exception e)
    {
       System.out.println(e);
    }
  }

  /**
   * Acts only when dim belongs to a model whose toString is "MDX.Common". For each hierarchy from
   * another model that has an equal hierarchy in dim, it repoints the matching slice levels to
   * dim's levels and then swaps in dim's hierarchy.
   */
  protected void privateDimToPublicDim(Dimension dim)
  {
     if (dim.getParent().toString().equals("MDX.Common")==false)
         return;

     int i, j, size;
     Hierarchy myHier;
     Hierarchy myHier2;
     Dimension myDim;
     CubeSlice mySlice;
     CubeModel myModel;;

     size = mHierarchyCol.size();
     for (i=0; i<size; i++)
     {
        myHier = (Hierarchy) mHierarchyCol.get(i);
        myDim = (Dimension) myHier.getParent();
        myModel = (CubeModel) myDim.getParent();
        if (myModel.toString().equals("MDX.Common")==false)
        {
           myHier2 = dim.getHierarchy2(myHier);
           if (myHier2 != null)
           {
              Level myLevel, myLevel2;
              int size2 = mCubeSliceCol.size();
              for (j=0; j<size2; j++)
              {
                 mySlice = (CubeSlice) mCubeSliceCol.get(j);
                 // The level at index i of each slice is the one paired with hierarchy i. Levels
                 // whose category is not REGULAR_CUBELEVEL are left as they are.
                 myLevel = (Level) mySlice.getLevelCol().get(i);
                 if (myLevel.getLevelCategory() != Level.REGULAR_CUBELEVEL)
                     continue;
                 myLevel2 = dim.getLevel2(myLevel);
				 // Returns at once. Slices already updated for this hierarchy keep their new
				 // levels, and the hierarchy at i is not swapped.
				 if (myLevel2==null) {
				     message("The matching level object of a shared dimension object is not found.");
					 return;
                 }
                 mySlice.getLevelCol().set(i, myLevel2);
              }
              // The hierarchy is replaced only after every slice has been repointed.
              mHierarchyCol.set(i, myHier2);
           }
        }
     }
  }

  /**
   * Drops every hierarchy whose dimension's model is not "MDX.Common", together with the paired
   * level in each slice. It then drops slices left with no levels.
   */
  protected void removePrivateDim()
  {
     int i, j, size;
     Hierarchy myHier;
     Dimension myDim;
     CubeModel myModel;
     CubeSlice mySlice;

     size = mHierarchyCol.size();
     // Runs backwards so removals do not shift the indices still to visit. For example, [P0, C1,
     // P2] with slice levels [a, b, c] removes index 2, then index 0, leaving [C1] and [b].
     for (i=size-1; i>=0; i--)
     {
        myHier = (Hierarchy) mHierarchyCol.get(i);
        myDim = (Dimension) myHier.getParent();
        myModel = (CubeModel) myDim.getParent();
        if (myModel.toString().equals("MDX.Common")==false)
        {
           mHierarchyCol.remove(i);
           int size2 = mCubeSliceCol.size();
           for (j=0; j<size2; j++)
           {
              mySlice = (CubeSlice) mCubeSliceCol.get(j);
              mySlice.getLevelCol().remove(i);
           }
        }
     }

     int size2;
     int size3;
     size2 = mCubeSliceCol.size();
     // Also runs backwards, so removing slice j leaves lower indices valid.
     for (j=size2-1; j>=0; j--)
     {
        mySlice = (CubeSlice) mCubeSliceCol.get(j);
        size3 = mySlice.getLevelCol().size();
        if (size3==0)
           mCubeSliceCol.remove(j);
     }
  }

  /**
   * Compacts the hierarchy list in place, keeping first occurrences in order. The slice levels are
   * moved with them so that the pairing by index survives.
   */
  protected void removeDuplicatedHierarchy()
  {
     int size;
     int i, j, k, m;
     Hierarchy myHier;
     Hierarchy myHier2;
     CubeSlice mySlice;
     Level myLevel;

     size = mHierarchyCol.size();
     if (size <=1)
         return;
     // k counts the unique entries kept so far, and slots 0 to k-1 hold them. Slot 0 is always
     // kept.
     k = 1;
     for (i=1; i<size; i++)
     {
        myHier = (Hierarchy) mHierarchyCol.get(i);
        for (j=0; j<k; j++)
        {
           myHier2 = (Hierarchy) mHierarchyCol.get(j);
           if (myHier2.equals(myHier)) 
           {
              break;
           }
        }
        // j reaching k means no earlier kept hierarchy equals this one. For example, [A, B, A, C]
        // keeps B at i=1, skips A at i=2, and moves C from slot 3 to slot 2, giving k=3.
        if (j==k)
        {
           mHierarchyCol.set(k, myHier);
           int size2 = mCubeSliceCol.size();
           for (m=0; m<size2; m++)
           {
               mySlice = (CubeSlice) mCubeSliceCol.get(m);
               // The level is copied from the original position i before slot k is reused. A
               // duplicate's own level is dropped along with it.
               myLevel = (Level) mySlice.getLevelCol().get(i);
               mySlice.getLevelCol().set(k, myLevel);
           }
           k++;
        }
     }
     // Cuts both the hierarchy list and every slice's level collection to the k kept entries.
     mHierarchyCol.setSize(k);
     int size2 = mCubeSliceCol.size();
     for (m=0; m<size2; m++)
     {
        mySlice = (CubeSlice) mCubeSliceCol.get(m);
        mySlice.getLevelCol().setSize(k);
     }
  }

  /**
   * Removes cube measures that the parent model's facts no longer contain, and then repairs the
   * default measure if it was removed. Nothing happens when the cube has no facts.
   */
  protected void alterIncompatibleMeasure()
  {
     if (mCubeFacts==null)
         return;

     CubeModel myModel = (CubeModel) getParent();
     Vector measureCol = myModel.getFacts().getMeasureCol();

     int i;
     int size = mCubeFacts.getMeasureCol().size();
     Object myMeasure;
     // Runs backwards so removing index i does not skip the next measure.
     for (i=size-1; i>=0; i--)
     {
      myMeasure = mCubeFacts.getMeasureCol().get(i);
      if (measureCol.contains(myMeasure) == false)
          mCubeFacts.getMeasureCol().remove(i);
     }

     // The first remaining measure becomes the default. With none left, the default becomes null
     // and a message is issued.
     if (mCubeFacts.getMeasureCol().contains(mCubeFacts.getDefaultMeasure()) == false)
     {
        if (mCubeFacts.getMeasureCol().size()>0)
        {
           Measure myMeasure2;
           myMeasure2 = (Measure) mCubeFacts.getMeasureCol().get(0);
           mCubeFacts.setDefaultMeasure(myMeasure2);
        }
        else
        {
          mCubeFacts.setDefaultMeasure(null);
          message("No measure is defined for this cube object.");
        }
     }
  }

  /**
   * Adds one node for this cube under node. Facts, hierarchies and slices each get a label node,
   * but the hierarchy and slice labels appear only when their lists are non-empty, and null
   * entries are skipped.
   */
  void populateTreeNode(DefaultMutableTreeNode node)
  {
     DefaultMutableTreeNode myCubeNode = new DefaultMutableTreeNode(toString());
     node.add(myCubeNode);
 
     if (mCubeFacts != null)
     {
        DefaultMutableTreeNode myCubeFactsLabelNode = new DefaultMutableTreeNode("(Cube Facts)");
        myCubeNode.add(myCubeFactsLabelNode);
        mCubeFacts.populateTreeNode(myCubeFactsLabelNode);
     }

     int i;   
     int size;

     size = mHierarchyCol.size();
     if (size>0)
     {
        DefaultMutableTreeNode myCubeHierarchyLabelNode = new DefaultMutableTreeNode("(Cube Hierarchies)");
        myCubeNode.add(myCubeHierarchyLabelNode);
        for (i=0; i<size; i++)
        {
           Hierarchy myHierarchy = (Hierarchy) mHierarchyCol.get(i);
           if (myHierarchy != null)
               myHierarchy.populateTreeNode(myCubeHierarchyLabelNode);
        }
     }

     size = mCubeSliceCol.size();
     if (size>0)
     {
        DefaultMutableTreeNode myCubeSliceLabelNode = new DefaultMutableTreeNode("(Cube Slices)");
        myCubeNode.add(myCubeSliceLabelNode);
        for (i=0; i<size; i++)
        {
           CubeSlice myCubeSlice = (CubeSlice) mCubeSliceCol.get(i);
           if (myCubeSlice != null)
               myCubeSlice.populateTreeNode(myCubeSliceLabelNode);
        }
     }
  }

  /**
   * Applies gates in order and returns false at the first one that fails: more than one fact
   * table, no measures, no mappable measure, no hierarchies, and no mappable hierarchy. Each
   * failing gate logs at level 2.
   */
  public boolean checkCubeCanMap(MetadataMessage message)
    {
      // fail if > 1 Fact
      CubeModel cm = (CubeModel)getParent();
      UniqueVector2 factVector = cm.getFacts().getTables();
      if(factVector.size() > 1) {
        Object[] arguments = {this.getName() };
        String pattern = MetadataMessageID.getMessage("MD_ERROR_BRIDGE_MULTIPLE_FACTS", arguments);
        logMessage(pattern, 2, message);
        return false;
      }

      UniqueVector measureCol = getCubeFacts().getMeasureCol();
      if(measureCol.size() == 0) {
        Object[] arguments = {this.getName() };
        String pattern = MetadataMessageID.getMessage("MD_ERROR_BRIDGE_ZERO_MEASURES", arguments);
        logMessage(pattern, 2, message);
        return false;
      }

      // Every unmappable measure is logged at level 0, and the method fails only when none can be
      // mapped.
      int mappable_measures = 0;
      for(int i=0; i<measureCol.size(); i++) {
        Measure myMeasure = (Measure)measureCol.get(i);
        if (myMeasure.measureCanMap(myMeasure) == true) {
            mappable_measures++;
          } else {
              Object[] arguments = {myMeasure.getName(), this.getName() };
              String pattern = MetadataMessageID.getMessage("MD_ERROR_BRIDGE_CANNOT_MAP_MEASURE", arguments);
              logMessage(pattern, 0, message);
            }
        }
      if(mappable_measures == 0) {
        Object[] arguments = {this.getName() };
        String pattern = MetadataMessageID.getMessage("MD_ERROR_BRIDGE_NO_MAPPABLE_MEASURES", arguments);
        logMessage(pattern, 2, message);
        return false;
       }

      if(getHierarchyCol().size() == 0) {
        Object[] arguments = {this.getName() };
        String pattern = MetadataMessageID.getMessage("MD_ERROR_BRIDGE_NO_DIMENSIONS", arguments);
        logMessage(pattern, 2, message);
        return false;
       }

      int mappable_dims = 0;
      // Hierarchy checks collect their problem texts into listerr. They are logged at level 1
      // after all hierarchies are checked, before the final gate.
      ArrayList<String> listerr = new ArrayList<String>();
      for(int i=0; i<getHierarchyCol().size(); i++) {
        Hierarchy myHier = (Hierarchy)mHierarchyCol.get(i);
         if (myHier.checkHierarchyCanMap(listerr, this)==true)
              mappable_dims++; 
           }
        if (listerr.size() > 0)
         {
        for(int i=0; i<listerr.size(); i++) {
          String  pattern = listerr.get(i); 
          logMessage(pattern, 1, message);
          }
       }
     if(mappable_dims == 0) {
        Object[] arguments = {this.getName() };
        String pattern = MetadataMessageID.getMessage("MD_ERROR_BRIDGE_NO_MAPPABLE_DIMENSIONS", arguments);
        logMessage(pattern, 2, message);
        return false;
       }

     return true;
   }

  /**
   * Fills mMap with cube and model names, a version, a creation time in milliseconds, dimensions,
   * measures and calculated members. It needs a parent CubeModel, cube facts, and a non-null
   * default measure.
   */
  public void generateMap()
    {
      // Cube Model and Cube Name
      mMap.put("DB2CubeViewsCubeModelSchema", ((CubeModel)this.getParent()).getSchema());
      mMap.put("DB2CubeViewsCubeModelName", ((CubeModel)this.getParent()).getName());
      mMap.put("DB2CubeViewsCubeSchema", this.getSchema());
      mMap.put("DB2CubeViewsCubeName", this.getName());

      mMap.put("Version","4.0");
      mMap.put("Created", String.valueOf(System.currentTimeMillis()));

      mMap.put("Name", this.getName());
      mMap.put("Description", this.getComment());
      CubeModel cm = (CubeModel)this.getParent();
      UniqueVector2 factVector = cm.getFacts().getTables();
      assert(factVector.size() == 1);

      // save all calculated members; they are sorted by solve order
      // and mapped after the measures
      Vector calcs = new Vector();

      int num_calc_mbrs = 0;
      int dims = 0;
      for(int i=0; i < mHierarchyCol.size(); i++) {
        Hierarchy myHier = (Hierarchy)mHierarchyCol.get(i);
        String dimKey = "Dimension" + dims;

        // The key number advances only when the hierarchy reports success, so the keys stay
        // contiguous. With three hierarchies where the second returns false, the third is also
        // given "Dimension1", and NumDimensions becomes "2".
        if(myHier.generateMap(dimKey,this))
          dims++;

       // save calculated members 
       saveCalculatedMembers(calcs, myHier); 
      }    

      assert(dims>0);
      mMap.put("NumDimensions", String.valueOf(dims));

      // strip enclosing brackets from the default measure name
      MetaObjectBase defMeasure = mCubeFacts.getDefaultMeasure();
      String default_measure = defMeasure.getName();
      // Strips one pair of enclosing brackets, so "[Sales]" becomes "Sales". A name without both
      // brackets is stored unchanged.
      if(default_measure.startsWith("[") && default_measure.endsWith("]"))
         default_measure = default_measure.substring(1,default_measure.length() - 1);
           mMap.put("Measure.DefaultMember",default_measure);

      // save calculated members from cubefacts
      saveCalculatedMembers(calcs, mCubeFacts);

      // record the number of calculated members of all kinds
      mMap.put("NumCalculatedMembers", String.valueOf(calcs.size()));


      int measureNum = 0;
      UniqueVector measureCol = mCubeFacts.getMeasureCol();
      for(int i=0; i < measureCol.size(); i++) {
        String measureKey = "Measure" + measureNum;
        Measure myMeasure = (Measure)measureCol.get(i);
        // As with dimensions, measureNum advances only on success, so the Measure keys stay
        // contiguous.
        if(myMeasure.generateMap(measureKey, mMap, mHierarchyCol))
          measureNum++;
      }

      // Calculated members are mapped after the measures, and NumMeasures is written last.
      mapCalculatedMembers(calcs);


      mMap.put("NumMeasures", String.valueOf(measureNum));
    }

  /**
   * Sorts the calculated members by solve order and puts them into the map.
   */
  private void mapCalculatedMembers(Vector calcs)
  {
   // Sorts ascending by solve order. Collections.sort is stable, so members with equal solve order
   // keep their gathering order. Solve orders 5, 1, 5 become 1, 5, 5, with the two 5s in their
   // original order.
   java.util.Collections.sort(calcs, new java.util.Comparator() {
  public int compare(Object o1, Object o2) {
    if(o1 instanceof com.ibm.cubeservices.metadata.api.Member &&
      o2 instanceof com.ibm.cubeservices.metadata.api.Member) {
       com.ibm.cubeservices.metadata.api.Member m1 = (com.ibm.cubeservices.metadata.api.Member)o1;
       com.ibm.cubeservices.metadata.api.Member m2 = (com.ibm.cubeservices.metadata.api.Member)o2;
       return (m1.getSolveOrder() - m2.getSolveOrder());
       }
    return 0;
   }
 });

   for(int i = 0; i < calcs.size(); i++) {     
     String calc_name = null;  
     com.ibm.cubeservices.metadata.api.Member calc_mbr = (com.ibm.cubeservices.metadata.api.Member) calcs.get(i);
     if( calc_mbr != null) {
        // prefix the member name with its parent name, if any
        if(calc_mbr.getParentName() != null) {
          // A member with a parent is named "parent.name", so a parent "Time" and a name "Ytd"
          // give "Time.Ytd".
          calc_name = calc_mbr.getParentName() + "." + calc_mbr.getName();
        } else {
           calc_name = calc_mbr.getName();
        }
        // The keys use the sorted position i, giving for example "CalculatedMember0.Expression"
        // for the lowest solve order.
        mMap.put("CalculatedMember" + i + "." + "CalculatedMemberName", calc_name);
        mMap.put("CalculatedMember" + i + "." + "Expression", calc_mbr.getMDXExpression());
        mMap.put("CalculatedMember" + i + "." +"SolveOrder", String.valueOf(calc_mbr.getSolveOrder()));
       } else {
        assert(false);
       }
      }
     }

/**
 * Adds all members of the given hierarchy or cube facts
 * to the calcs vector for later processing
 */
private void saveCalculatedMembers(Vector saveVector, MetaObjectBase obj) 
{
   // Accepts a Hierarchy or a CubeFacts, and appends every entry of its member collection to
   // saveVector in collection order.
   UniqueVector member_list = null;
   if( obj instanceof Hierarchy) {
      Hierarchy h = (Hierarchy)obj;
      member_list = h.getMemberCol();
      }
   else if( obj instanceof CubeFacts) {
        CubeFacts c = (CubeFacts)obj;
   	  member_list = c.getMemberCol();
           }

   for(int i=0; i<member_list.size(); i++)
	  saveVector.add(member_list.get(i));

   }

  /**
   * Runs cube-level rules first, and then verifies the facts, every hierarchy and every slice. It
   * keeps going after a failure so that all invalid objects are collected. It needs cube facts to
   * be set.
   */
  public boolean verify(int option, MetadataMessage mdMessage)
  {
     boolean isValid = true;
     String msg;
     Object[] arg;
     MetaInvalidObject invalidObject = new MetaInvalidObject(this);

     // Clears earlier results so that a repeated verify does not report stale problems.
     clearInvalidObjects();
     if (mHierarchyCol.size()<1)
     {
       arg = new Object[] {this};
       msg = MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_RULE_C02, arg);
       // The message is logged only when addErrorInfo returns true. The rule still marks the cube
       // invalid either way.
       if (invalidObject.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_RULE_C02, msg)==true)
         logMessage(msg, 2, mdMessage);
       isValid = false;
     }

     // Check to see if a Cube has a hybrid slice and a molap slice
     boolean hasMolap = false;
     boolean hasHybrid = false;
     for (int i = 0; i < mCubeSliceCol.size(); i++) {
       CubeSlice cs = (CubeSlice)mCubeSliceCol.get(i);
       // Slice type 4 sets hasMolap and type 3 sets hasHybrid, and having both breaks rule C11.
       if (cs.getSliceType() == 4)
         hasMolap = true;
       else if (cs.getSliceType() == 3)
         hasHybrid = true;
     }
     if (hasMolap && hasHybrid)
     {
       msg = MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_RULE_C11);
       if (invalidObject.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_RULE_C11, msg)==true)
         logMessage(msg, 2, mdMessage);
       isValid = false;
     }

     // Check if cube has more than one Molap, Hybrid or Drillthrough slice
     int molapCount = 0;
     int hybridCount = 0;
     int drillThroughCount = 0;
     CubeSlice cs;
     for (int i = 0; i < mCubeSliceCol.size(); i++)
     {
       cs = (CubeSlice)mCubeSliceCol.get(i);
       if (cs.getSliceType() == 4)
         molapCount++;
       else if (cs.getSliceType() == 3)
         hybridCount++;
       else if (cs.getSliceType() == 2)
         drillThroughCount++;
     }
     // More than one type 4 slice breaks C12, and more than one type 3 slice breaks C13.
     if (molapCount > 1)
     {
       arg = new Object[] { this };
       msg = MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_RULE_C12, arg);
       if (invalidObject.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_RULE_C12, msg) == true)
         logMessage(msg, 2, mdMessage);
       isValid = false;
     }
     if (hybridCount > 1)
     {
       arg = new Object[] { this };
       msg = MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_RULE_C13, arg);
       if (invalidObject.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_RULE_C13, msg) == true)
         logMessage(msg, 2, mdMessage);
       isValid = false;
     }
     // A type 2 slice needs at least one type 3 slice, otherwise rule C14 fails.
     if (drillThroughCount > 0 && hybridCount < 1)
     {
       arg = new Object[] { this };
       msg = MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_RULE_C14, arg);
       if (invalidObject.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_RULE_C14, msg)==true)
         logMessage(msg, 2, mdMessage);
       isValid = false;
     }

     // The cube's own invalid entry is registered only if a cube-level rule failed. Child failures
     // add the children's invalid objects instead.
     if (isValid == false)
         addInvalidObject(invalidObject);

     if (mCubeFacts.verify(option, mdMessage)==false)
     {
       addInvalidObjects(mCubeFacts.getInvalidObjects());
       isValid = false;
     }
     
     Hierarchy hier;
     for (int i=0; i<mHierarchyCol.size(); i++)
     {
       hier = (Hierarchy) mHierarchyCol.get(i);
       if (hier.verify(option, mdMessage)==false)
       {
          addInvalidObjects(hier.getInvalidObjects());
          isValid = false;
       }
     }
     for (int i=0; i<mCubeSliceCol.size(); i++)
     {
       cs = (CubeSlice) mCubeSliceCol.get(i);
       if (cs.verify(option, mdMessage)==false)
       {
          addInvalidObjects(cs.getInvalidObjects());
          isValid = false;
       }
     }

     // VALID only when every cube-level rule and every child verification passed.
     if (isValid==true)
       setVerifyStatus(MetaObjectBase.VALID);
     else
       setVerifyStatus(MetaObjectBase.INVALID);

     return isValid;
  }

  /**
   * Compares the label, the facts (where both null counts as equal), the slices in order, and the
   * hierarchies in order together with their parent dimensions. The same hierarchies in a
   * different order compare unequal.
   */
  public boolean equals(MetaObjectBase cube)
  {
     if (!(cube instanceof Cube))
         return false;

     Cube myCube = (Cube) cube;
     if (toString().equals(myCube.toString()) == false)
         return false;

     if (mCubeFacts != null)
     {
        if (mCubeFacts.equals(myCube.getCubeFacts()) == false)
            return false;
     }
     else if (myCube.getCubeFacts() != null)
     {
        return false;
     }

     int i, size1, size2;

     size1 = this.getCubeSliceCol().size();
     size2 = myCube.getCubeSliceCol().size();
     if (size1 != size2)
         return false;

     CubeSlice slice1;
     CubeSlice slice2;
     for (i=0; i<size1; i++)
     {
        slice1 = (CubeSlice) this.getCubeSliceCol().get(i);
        slice2 = (CubeSlice) myCube.getCubeSliceCol().get(i);
        if (slice1.equals(slice2) == false)
            return false;
     }

     size1 = this.getHierarchyCol().size();
     size2 = myCube.getHierarchyCol().size();
     if (size1 != size2)
         return false;

     Hierarchy hier1;
     Hierarchy hier2;   
     for (i=0; i<size1; i++)
     {
        hier1 = (Hierarchy) this.getHierarchyCol().get(i);
        hier2 = (Hierarchy) myCube.getHierarchyCol().get(i);
        if (hier1.equals(hier2) == false)
            return false;

        Dimension dim1 = (Dimension)hier1.getParent();
        Dimension dim2 = (Dimension)hier2.getParent();
        if (dim1.equals(dim2) == false)
            return false;
     }
     return true;
  }

  /**
   * True when any stored hierarchy's parent dimension equals dim.
   */
  public boolean dimensionIsReferenced(Dimension dim)
  {
     int size = mHierarchyCol.size();
     Hierarchy myHier;
     int i;
     Dimension myDim;
     for (i=0; i<size; i++)
     {
       myHier = (Hierarchy) mHierarchyCol.get(i);
       myDim = (Dimension)myHier.getParent();
       if (myDim.equals(dim)==true)
          return true;
     }
     return false;
  }

  public boolean hierarchyIsReferenced(Hierarchy hier)
  {
     int size = mHierarchyCol.size();
     Hierarchy myHier;
     int i;
     for (i=0; i<size; i++)
     {
       myHier = (Hierarchy) mHierarchyCol.get(i);
       if (myHier.equals(hier)==true)
          return true;
     }
     return false;
  }

  /**
   * Asks each slice in turn and stops at the first slice that references the level.
   */
  public boolean levelIsReferenced(Level level)
  {
     int size = mCubeSliceCol.size();
     CubeSlice mySlice;
     int i;
     for (i=0; i<size; i++)
     {
        mySlice = (CubeSlice) mCubeSliceCol.get(i);
        if (mySlice.levelIsReferenced(level) == true)
           return true;
     }
     return false;
  }

  /**
   * Delegates to the cube facts, so it needs facts to be set.
   */
  public boolean measureIsReferenced(Measure measure)
  {
     return mCubeFacts.measureIsReferenced(measure);
  }

  public boolean memberIsReferenced(Member member)
  {
     return mCubeFacts.memberIsReferenced(member);
  }
}
