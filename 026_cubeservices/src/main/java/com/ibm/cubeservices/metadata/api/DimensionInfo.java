package com.ibm.cubeservices.metadata.api;

import com.ibm.jndisp.util.TextArrayRef;

import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * The DimensionInfo class contains the metadata definition of how a dimension is attached to a
 * cube model. The class contains a reference to a Dimension object and the join between
 * the dimension table and the facts table.  The DimensionInfo object represents the client view of the
 * dimension from the perspective of the dimension participating in a specific cube model.
 * Dimension information that applies to all cube models is contained in the Dimension object.
 * <P>
 * A DimensionInfo object may reference a dimension that is either <I>private</I> or <I>common</I>.
 * A <I>private</I> Dimension object is contained in the CubeModel object to which it is
 * referenced, and is only used by that particular cube model. A <I>common</I>
 * Dimension object is one that is referenced by more than one cube model.
 */
public class DimensionInfo extends MetaObjectBase
{
  private Dimension	mDimensionRef;	// The dimension definition for this (private or common)
  private Join			mFactsToDimJoin; // The dimention::facts join for this dimension

  /**
   * Constructs a dimension info object.
   */
  public DimensionInfo()
  {
    super("MDX", "DimensionInfo");

    // Initialize object
    initialize();
  }

  /**
   * Clears both references. The dimension and the join are attached only later, by load or the
   * setters.
   */
  void initialize()
  {
    mDimensionRef = null;

    mFactsToDimJoin = null;
  }

  /**
   * Gets the dimension metadata definition for the dimension information metadata.
   * If a dimension is private, it is contained by the parent cube model.
   * @return The dimension metadata definition.
   */
  public Dimension getDimension() {
    return(mDimensionRef);
  }

  /**
   * Sets the dimension metadata definition for the dimension information metadata.
   * @param dimension A reference to the private dimension metadata definition object.
   */
  public void setDimension(Dimension dimension) {
    mDimensionRef = dimension;
  }

  /**
   * Gets the fact-to-dimension join for the dimension information metadata.
   * @return The fact-to-dimension join metadata object.
   */
  public Join getFactsToDimJoin() {
    return(mFactsToDimJoin);
  }

  /**
   * Sets the fact-to-dimension join for the dimension information metadata.
   * @param join The metadata definition of the join to the fact table.
   * @see Join
   * @see Facts
   */
  public void setFactsToDimJoin(Join join) {
    mFactsToDimJoin = join;
  }

  void load(String construct, MetadataMessage messages)
      throws MetadataException {

    int index=0,index1=0;

    Vector<String> content = new Vector<String>(1, 1);
    content.add("NA");

    // Reads the first dimensionRef element. The element only identifies the dimension: the actual
    // Dimension object is looked up in an existing cube model, so the reference must already be
    // loaded there.
    if((index1 = findXMLContent(construct,"dimensionRef", index, content, messages)) != -1){
      String dimString = content.get(0);
      Dimension dimension = new Dimension(dimString);
      //Set Category for refer Dimension
      String category = super.findFieldValue(dimString, "category",0);
      dimension.setCategory(category);

      // Resolve the referenced dimension from the private or the common cube model
      CubeModel  model = (CubeModel) getParent();
      // A "private" dimension is resolved in the parent cube model. Any other category is resolved
      // in the schema's common cube model. If no match is found, the lookup's result is stored
      // unchanged, which may be null.
      if(category.equals("private"))
          mDimensionRef = model.getDimension(dimension);
      else{
        MDSchema schema = (MDSchema) model.getParent();
        CubeModel model2 = schema.getCommonCubeModel();
       mDimensionRef = model2.getDimension(dimension);
      }
      index = index1;
    }

    // The join search starts after the dimensionRef element when one was found, so the join must
    // come after it in the XML.
    if((index1 = findXMLContent(construct,"join", index, content, messages)) != -1){
      String joinString = content.get(0);
      Join join = new Join(joinString);
      // The parent is set before the join is loaded, so the join's own lookups can walk up from
      // this object.
      join.setParent(this);
      join.findAndSetCategory(joinString);
      join.findAndSetJoinType(joinString);
      join.findAndSetCardinality(joinString);
      join.load(joinString,messages);
      mFactsToDimJoin = join;
      index = index1;
    }

  }

  void dump(int indent, boolean bChildren)
  {
    for(int i= 0; i<indent; i++)
      System.out.print(" ");

    System.out.println("-------------------------------------------------------------");

    for(int i= 0; i<indent; i++)
      System.out.print(" ");

    System.out.println("DimensionInfo object: " + toString());

    if(!bChildren)
      return;

    if(mDimensionRef!=null)
      mDimensionRef.dump(indent+2, false);

    if(mFactsToDimJoin!=null)
      mFactsToDimJoin.dump(indent+2, true);
  }

  /**
   * Produces only the opening tag. The children and the closing tag are written by writeXMLString.
   */
  String getXMLOutput(String objectLabel, int option){
    String str =  "<" + objectLabel + ">\r\n";
    return str;
  }

  protected void writeXMLString(Object outputDev, int option){
    try{
      if(outputDev instanceof FileWriter){
        FileWriter fw = (FileWriter) outputDev;
        fw.write(getXMLOutput("dimensionInfo",option));
      }else if(outputDev instanceof OutputStreamWriter){
        OutputStreamWriter osw = (OutputStreamWriter) outputDev;
        osw.write(getXMLOutput("dimensionInfo",option));
      }else if(outputDev instanceof TextArrayRef){
        TextArrayRef ref = (TextArrayRef) outputDev;
        ref.appendText(getXMLOutput("dimensionInfo",option));
      }

      if(mDimensionRef!=null){
        // Options 1 and 2 write the full join and a dimension reference that includes its
        // category. Option 0 writes references only. Other options write just the empty wrapper
        // element.
        if(option == 1 ||
           option == 2){
          mDimensionRef.writeXMLStringRef(outputDev,"dimensionRef",
          mDimensionRef.getCategory());
        }else if(option == 0){
          mDimensionRef.writeXMLStringRef(outputDev,"dimensionRef");
        }
      }

      if(mFactsToDimJoin!=null){
        if(option == 1 ||
           option == 2){
          mFactsToDimJoin.writeXMLString(outputDev, option);
        }else if(option == 0){
          mFactsToDimJoin.writeXMLStringRef(outputDev,"joinRef");
        }
      }

      if(outputDev instanceof FileWriter){
        FileWriter fw = (FileWriter) outputDev;
        fw.write(getXMLOutputEnd("dimensionInfo"));
      }else if(outputDev instanceof OutputStreamWriter){
        OutputStreamWriter osw = (OutputStreamWriter) outputDev;
        osw.write(getXMLOutputEnd("dimensionInfo"));
      }else if(outputDev instanceof TextArrayRef){
        TextArrayRef ref = (TextArrayRef) outputDev;
        ref.appendText(getXMLOutputEnd("dimensionInfo"));
      }
    }catch (Exception e){System.out.println(e);}
  }

  void populateTreeNode( DefaultMutableTreeNode node){

    DefaultMutableTreeNode myDimInfoNode = new DefaultMutableTreeNode(toString());
    node.add(myDimInfoNode);

    DefaultMutableTreeNode myDimensionLabelNode =
	           new DefaultMutableTreeNode("(Dimension)");
    myDimInfoNode.add(myDimensionLabelNode);

    if(mDimensionRef != null)
      mDimensionRef.populateTreeNode(myDimensionLabelNode);

    if(mFactsToDimJoin != null){
      DefaultMutableTreeNode myJoinLabelNode =
	           new DefaultMutableTreeNode("(Fact-To-Dim Join)");
      myDimInfoNode.add(myJoinLabelNode);
      mFactsToDimJoin.populateTreeNode(myJoinLabelNode);
    }
  }

  /**
   * verify the objects are consistent.
   *
   */
  public boolean verify(int option, MetadataMessage mdMessage){

    // The return code
    boolean isValid = true;
    boolean invalidParentObjExists = false;
    String errorMessage;

    MetaObjectBase parent = getParent();
    MetaInvalidObject invalidParentObj;
    // Reuses the parent's existing invalid-object entry only when it is first in the list and
    // refers to the parent itself. Otherwise a new entry is built and added only if this check
    // fails.
    if(parent.getInvalidObjects().size() != 0 && parent.getInvalidObjects().get(0) == parent){
      invalidParentObj = (MetaInvalidObject)parent.getInvalidObjects().get(0);
      invalidParentObjExists = true;
    }else{
      invalidParentObj = new MetaInvalidObject(parent);
    }

	  Facts facts = ((CubeModel)getParent()).getFacts();

    // Without a join, every dimension table must also be a facts table. Each missing table records
    // error 3106. Duplicate error texts are logged once, because addErrorInfo reports whether the
    // text was added.
    if(mFactsToDimJoin == null && mDimensionRef != null){//Facts table and Dimension table must have the same table
      Vector factsTables = facts.getTables();
      // A DimensionInfo with no dimension skips these table checks and is reported invalid below.
      Vector dimTables = mDimensionRef.getTables();
      for(int k=0; k<dimTables.size(); k++){
        if(!factsTables.contains(dimTables.get(k))){
          {
            Object[] arguments = {mDimensionRef, parent};
            errorMessage = MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_RULE_CM06,arguments);
            if(invalidParentObj.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_RULE_CM06,errorMessage)){
              logMessage(errorMessage, 2, mdMessage);
            }
            isValid = false;
          }
        }
      }
    }

    // A dimension that declares join columns but has no facts join is invalid (error 3107).
    if(mFactsToDimJoin == null && mDimensionRef != null && mDimensionRef.getJoinCol().size() >0){
      {
        Object[] arguments = {mDimensionRef, parent};
        errorMessage = MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_RULE_CM07,arguments);
        if(invalidParentObj.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_RULE_CM07,errorMessage)){
          logMessage(errorMessage, 2, mdMessage);
        }
        isValid = false;
      }
    }

    // The parent entry is added after both checks, so it is added at most once per call.
    if(!isValid && !invalidParentObjExists)
      parent.addInvalidObject(invalidParentObj);

    // The child checks run even when this object's own checks failed, so all errors are collected.
    // Their invalid objects are added to this object, not to the parent.
    if(mDimensionRef == null){
      isValid = false;
    }else if(!mDimensionRef.verify(option,mdMessage)){
      addInvalidObjects(mDimensionRef.getInvalidObjects());
      isValid = false;
    }

    if(mFactsToDimJoin != null && !mFactsToDimJoin.verify(option,mdMessage)){
      addInvalidObjects(mFactsToDimJoin.getInvalidObjects());
      isValid = false;
    }

    // Verify status 0 means valid and 1 means invalid.
    if(isValid)
      setVerifyStatus(MetaObjectBase.VALID);
    else
      setVerifyStatus(MetaObjectBase.INVALID);

    return isValid;
  }

  public boolean equals(MetaObjectBase dimInfo) {

    if(!(dimInfo instanceof DimensionInfo)){
      return false;
    }
    DimensionInfo myDimInfo = (DimensionInfo) dimInfo;
    if(!toString().equals(myDimInfo.toString())) return false;
	  if(mDimensionRef != null){
      if(!mDimensionRef.equals(myDimInfo.getDimension())) return false;
    }else if(myDimInfo.getDimension() != null){
      return false;
    }
	  if(mFactsToDimJoin != null){
      if(!mFactsToDimJoin.equals(myDimInfo.getFactsToDimJoin())) return false;
    }else if(myDimInfo.getFactsToDimJoin() != null){
      return false;
    }
    return true;
  }

  /**
   * A looser comparison than equals. It matches the dimension by schema, name and category, and
   * the join by schema and name only, without comparing their contents.
   */
  boolean equals2(DimensionInfo value){
    if(getDimension() != null  && value.getDimension() != null){
      if(!(getDimension().getSchema().equals(value.getDimension().getSchema()))) return false;
      if(!(getDimension().getName().equals(value.getDimension().getName()))) return false;
      if(!(getDimension().getCategory().equals(value.getDimension().getCategory()))) return false;
    }else if(getDimension() != null  && value.getDimension() == null){
      return false;
    }else if(getDimension() == null  && value.getDimension() != null){
      return false;
    }

    if(getFactsToDimJoin() != null && value.getFactsToDimJoin() != null){
      if(!(getFactsToDimJoin().getSchema().equals(value.getFactsToDimJoin().getSchema()))) return false;
      if(!(getFactsToDimJoin().getName().equals(value.getFactsToDimJoin().getName()))) return false;
    }else if(getFactsToDimJoin() != null  && value.getFactsToDimJoin() == null){
      return false;
    }else if(getFactsToDimJoin() == null  && value.getFactsToDimJoin() != null){
      return false;
    }

    return true;
  }

}
