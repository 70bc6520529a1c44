/*
 * Gathers the cube models of an MDSchema into collections of metadata objects, with duplicates
 * removed and names made unique, and writes them as one olap:metadata XML document.
 * writeXMLStringReference drives the process. It first builds the model list and derives facts and
 * measures from it. It then takes dimensions from the schema's common cube model and derives
 * hierarchies, levels, joins and attributes from those. Finally it wraps each cube's hierarchies,
 * levels, dimensions and facts in cube-specific objects through CreateCVCubes. Each collecting
 * pass pairs an object list with a parallel name list, calling padName on an object until its
 * toString matches no collected name.
 */
package com.ibm.cubeservices.metadata.api;

import com.ibm.jndisp.util.TextArrayRef;

import java.io.FileWriter;
import java.io.OutputStreamWriter;

public class Translate extends MetaObjectBase
{
  /**
   * Schema whose cube model collection and common cube model feed every method; it stays null
   * until setMDSchema is called, and each method dereferences it without a check.
   */
  MDSchema mMDSchema;

  /**
   * Constructs an instance
   */
  
  public Translate()
  {
    // Passes the same two fixed strings to MetaObjectBase for every instance.
    super("MDX","Translate");
  }
  
  public MDSchema getMDSchema()
  {
    return mMDSchema;
  }
  
  /**
   * Must run before any other method here, since they all read the schema through this field.
   */
  public void setMDSchema(MDSchema schema)
  {
    mMDSchema = schema;
  }

  /**
   * Calls privateDimToPublicDim on each cube model in schema order, passing the same messages
   * object to all of them; a MetadataException from one model ends the loop, so later models are
   * not visited.
   */
  protected void privateDimToPublicDim(MetadataMessage messages) throws MetadataException
  {
      int size = mMDSchema.getCubeModelCol().size();
      for(int i=0;i<size;i++) {
          // The model collection is fetched again on each pass, but the loop bound was fixed
          // before the loop started.
          CubeModel myModel =  (CubeModel)mMDSchema.getCubeModelCol().get(i);
          myModel.privateDimToPublicDim(messages);
      }
  }
  
  /**
   * Same per-model forwarding, for removePrivateDim; an exception from any model leaves the
   * remaining models untouched.
   */
  protected void removePrivateDim(MetadataMessage messages) throws MetadataException
  {
      int size = mMDSchema.getCubeModelCol().size();
      for(int i=0;i<size;i++) {
          CubeModel myModel =  (CubeModel)mMDSchema.getCubeModelCol().get(i);
          myModel.removePrivateDim(messages);
      }
  }
  
  /**
   * Forwards to every cube model; unlike the two methods above it declares no checked exception.
   */
  protected void alterIncompatibleMeasure()
  {
      
      int size = mMDSchema.getCubeModelCol().size();
      for(int i=0;i<size;i++) {
          CubeModel myModel =  (CubeModel)mMDSchema.getCubeModelCol().get(i);
          myModel.alterIncompatibleMeasure();
      }
  }

  /**
   * Copies the schema's cube models into cubeModelCol, skipping any model that equals one already
   * collected, and records each added model's toString in cubeModelNameCol at the same index. Both
   * lists grow together, which the name scan relies on when it reads cubeModelNameCol up to size2.
   */
  private void uniqueCubeModelCol(UniqueVector cubeModelCol,UniqueVector2 cubeModelNameCol)
  {
    int size1 = mMDSchema.getCubeModelCol().size();
    for(int i=0;i<size1;i++) {
        CubeModel myModel1 =  (CubeModel)mMDSchema.getCubeModelCol().get(i);
        int size2 = cubeModelCol.size();
        int j = 0;
        // Linear search by equals; j ends at size2 only when no collected model is equal, which is
        // the signal to add this one.
        for(j=0;j<size2;j++) {
            CubeModel myModel2 = (CubeModel)cubeModelCol.get(j);
            if( myModel1.equals(myModel2) ) break;
        }
        if( j == size2 ) {
           int k = 0;
           boolean nameCollision = true;
           // An unequal model may still share a display name. Each scan that finds a match calls
           // padName and restarts from the first name, and the model is added only after a full
           // scan finds no match. Example: with names ["Sales"], a new model whose toString is
           // "Sales" is padded and then compared against "Sales" again.
           while( nameCollision ) { 
               for(k=0;k<size2;k++) {
                   String myModelName = (String)cubeModelNameCol.get(k);
                   if( myModelName.equals(myModel1.toString()) ) {
                       nameCollision = true;
                       myModel1.padName();
                       break;
                   }
               }
               // k reaches size2 only if the scan finished without a break, meaning no collected
               // name equals the current toString.
               if( k == size2 ) {
                   nameCollision = false;
                   cubeModelCol.add(myModel1);
                   cubeModelNameCol.add(myModel1.toString());
               }
           }
        } 
    }
  }
  
    
    /**
     * Collects the facts object of each model already in cubeModelCol, so uniqueCubeModelCol must
     * run first; models without facts contribute nothing, and facts shared by several models are
     * kept once.
     */
    private void uniqueFactsCol(UniqueVector factsCol,UniqueVector2 factsNameCol,UniqueVector cubeModelCol)
  {
      int size1 = cubeModelCol.size();
      for(int i=0;i<size1;i++) {
          CubeModel myModel1 =  (CubeModel)cubeModelCol.get(i);
          Facts myFacts1 = myModel1.getFacts();
          if( myFacts1 != null ) {
              
              int size2 = factsCol.size();
              int j = 0;
              for(j=0;j<size2;j++) {
                  Facts myFacts2 = (Facts)factsCol.get(j);
                  if( myFacts2.equals(myFacts1) ) break;
              }
              // Same equality-then-name pattern as uniqueCubeModelCol; size2 is read before the
              // scan and stays valid because nothing is added until a scan succeeds.
              if( j == size2) {
                int k = 0;
                boolean nameCollision = true;
                
                while( nameCollision ) { 
                    for(k=0;k<size2;k++) {
                        String myFactsName = (String)factsNameCol.get(k);
                        if( myFactsName.equals(myFacts1.toString()) ) {
                            nameCollision = true;
                            myFacts1.padName();
                            break;
                        }
                    }
                    if( k == size2 ) {
                        nameCollision = false;
                        factsCol.add(myFacts1);
                        factsNameCol.add(myFacts1.toString());
                    }
                }
              }                
          }
      }
  }
  
  /**
   * Flattens the measure collections of every collected facts object into one list, so it depends
   * on uniqueFactsCol having run. A measure equal to one from an earlier facts object is dropped,
   * and an unequal measure with a clashing name is padded. Output order follows facts order, then
   * each facts object's measure order.
   */
  private void uniqueMeasureCol(UniqueVector measureCol,UniqueVector2 measureNameCol,UniqueVector factsCol)
  {
      int size1 = factsCol.size();
      for(int i=0;i<size1;i++) {
          Facts myFacts1 =  (Facts)factsCol.get(i);
          int size3 = myFacts1.getMeasureCol().size();
          for ( int m = 0; m < size3; m++ ) {
              Measure myMeasure1 = (Measure)myFacts1.getMeasureCol().get(m);
              int size2 = measureCol.size();
              int j = 0;
              for(j=0;j<size2;j++) {
                  Measure myMeasure2 = (Measure)measureCol.get(j);
                  if( myMeasure2.equals(myMeasure1) ) break;
              }
              if( j == size2) {
                  int k = 0;
                  boolean nameCollision = true;
                  while( nameCollision ) { 
                      for(k=0;k<size2;k++) {
                          String myMeasureName = (String)measureNameCol.get(k);
                          if( myMeasureName.equals(myMeasure1.toString()) ) {
                              nameCollision = true;
                              myMeasure1.padName();
                              break;
                          }
                      }
                      if( k == size2 ) {
                          nameCollision = false;
                          measureCol.add(myMeasure1);
                          measureNameCol.add(myMeasure1.toString());
                      }
                  }
              }
          }
      }
  }
  
  /**
   * Takes dimensions from the schema's common cube model, not from the models passed in. Every
   * dimension there is appended in order with its toString name, with no equality or name check,
   * so its names are used as they stand.
   */
  private void uniqueDimensionCol(UniqueVector dimCol,UniqueVector2 dimNameCol,UniqueVector cubeModelCol)
  {
      UniqueVector publicDimCol = mMDSchema.getCommonCubeModel().getDimensionCol();
      
      int size0 = publicDimCol.size();
      for(int i=0;i<size0;i++) {
          dimCol.addElement(publicDimCol.get(i));
          dimNameCol.addElement(publicDimCol.get(i).toString());
      }
  }
  
  /**
   * Gathers the hierarchies of every collected dimension. A hierarchy equal to one already
   * gathered is dropped, and one whose name clashes is padded. Dimension order, then each
   * dimension's hierarchy order, sets the output order.
   */
  private void uniqueHierarchyCol(UniqueVector hierCol,UniqueVector2 hierNameCol,UniqueVector dimCol)
  {
      int size1 = dimCol.size();
      for(int i=0;i<size1;i++) {
          Dimension myDim1 =  (Dimension)dimCol.get(i);
          int size3 = myDim1.getHierarchyCol().size();
          for ( int m = 0; m < size3; m++ ) {
              Hierarchy myHier1 = (Hierarchy)myDim1.getHierarchyCol().get(m);
              int size2 = hierCol.size();
              int j = 0;
              for(j=0;j<size2;j++) {
                  Hierarchy myHier2= (Hierarchy)hierCol.get(j);
                  if( myHier2.equals(myHier1) ) break;
              }
              if( j == size2 ) {
                  int k = 0;
                  boolean nameCollision = true;
                  while( nameCollision ) { 
                      for(k=0;k<size2;k++) {
                          String myHierName = (String)hierNameCol.get(k);
                          if( myHierName.equals(myHier1.toString()) ) {
                              nameCollision = true;
                              myHier1.padName();
                              break;
                          }
                      }
                      if( k == size2 ) {
                          nameCollision = false;
                          hierCol.add(myHier1);
                          hierNameCol.add(myHier1.toString());
                      }
                  }
              }
          }
      }
  }    

  /**
   * Same pattern over each dimension's own level collection; levels are read from the dimension
   * directly rather than through its hierarchies.
   */
  private void uniqueLevelCol(UniqueVector levelCol,UniqueVector2 levelNameCol,UniqueVector dimCol)
  {
      int size1 = dimCol.size();
      for(int i=0;i<size1;i++) {
          Dimension myDim1 =  (Dimension)dimCol.get(i);
          int size3 = myDim1.getLevelCol().size();
          for ( int m = 0; m < size3; m++ ) {
              Level myLevel1 = (Level)myDim1.getLevelCol().get(m);
              int size2 = levelCol.size();
              int j = 0;
              for(j=0;j<size2;j++) {
                  Level myLevel2 = (Level)levelCol.get(j);
                  if( myLevel2.equals(myLevel1) ) break;
              }
              if( j == size2 ) {
                  int k = 0;
                  boolean nameCollision = true;
                  while( nameCollision ) { 
                      for(k=0;k<size2;k++) {
                          String myLevelName = (String)levelNameCol.get(k);
                          if( myLevelName.equals(myLevel1.toString()) ) {
                              nameCollision = true;
                              myLevel1.padName();
                              break;
                          }
                      }
                      if( k == size2 ) {
                          nameCollision = false;
                          levelCol.add(myLevel1);
                          levelNameCol.add(myLevel1.toString());
                      }
                  }
              }
          }
      }
  }  

  /**
   * First of three passes into the shared join list, covering joins owned by dimensions. Because
   * this pass runs first, these joins keep their names, and joins from the later facts and
   * facts-to-dimension passes are the ones padded when names clash.
   */
  private void uniqueDimJoinCol(UniqueVector joinCol,UniqueVector2 joinNameCol,UniqueVector dimCol)
  {
      int size1 = dimCol.size();
      for(int i=0;i<size1;i++) {
          Dimension myDim1 =  (Dimension)dimCol.get(i);
          int size3 = myDim1.getJoinCol().size();
          for ( int m = 0; m < size3; m++ ) {
              Join myJoin1 = (Join)myDim1.getJoinCol().get(m);
              int size2 = joinCol.size();
              int j = 0;
              for(j=0;j<size2;j++) {
                  Join myJoin2 = (Join)joinCol.get(j);
                  if( myJoin2.equals(myJoin1) ) break;
              }
              if( j == size2 ) {
                  int k = 0;
                  boolean nameCollision = true;
                  while( nameCollision ) { 
                      for(k=0;k<size2;k++) {
                          String myJoinName = (String)joinNameCol.get(k);
                          if( myJoinName.equals(myJoin1.toString()) ) {
                              nameCollision = true;
                              myJoin1.padName();
                              break;
                          }
                      }
                      if( k == size2 ) {
                          nameCollision = false;
                          joinCol.add(myJoin1);
                          joinNameCol.add(myJoin1.toString());
                      }
                  }
              }
          }
      }
  }

 /**
  * Second pass into the shared join list, over each collected facts object's joins; a join equal
  * to a dimension join already collected is skipped rather than added twice.
  */
 private void uniqueFactsJoinCol(UniqueVector joinCol,UniqueVector2 joinNameCol,UniqueVector factsCol)
  {
      int size1 = factsCol.size();
      for(int i=0;i<size1;i++) {
          Facts myFacts1 =  (Facts)factsCol.get(i);
          int size3 = myFacts1.getJoinCol().size();
          for ( int m = 0; m < size3; m++ ) {
              Join myJoin1 = (Join)myFacts1.getJoinCol().get(m);
              int size2 = joinCol.size();
              int j = 0;
              for(j=0;j<size2;j++) {
                  Join myJoin2 = (Join)joinCol.get(j);
                  if( myJoin2.equals(myJoin1) ) break;
              }
              if( j == size2 ) {
                  int k = 0;
                  boolean nameCollision = true;
                  while( nameCollision ) { 
                      for(k=0;k<size2;k++) {
                          String myJoinName = (String)joinNameCol.get(k);
                          if( myJoinName.equals(myJoin1.toString()) ) {
                              nameCollision = true;
                              myJoin1.padName();
                              break;
                          }
                      }
                      if( k == size2 ) {
                          nameCollision = false;
                          joinCol.add(myJoin1);
                          joinNameCol.add(myJoin1.toString());
                      }
                  }
              }
          }
      }
  }

 /**
  * Third pass, covering the facts-to-dimension join of each DimensionInfo entry in every model. It
  * walks models rather than facts, so it needs the list built by uniqueCubeModelCol.
  */
 private void uniqueFactsToDimJoinCol(UniqueVector joinCol,UniqueVector2 joinNameCol,UniqueVector cubeModelCol)
  {
      int size1 = cubeModelCol.size();
      for(int i=0;i<size1;i++) {
          CubeModel myModel1 =  (CubeModel)cubeModelCol.get(i);
          int size3 = myModel1.getDimensionInfoCol().size();
          for ( int m = 0; m < size3; m++ ) {
              DimensionInfo myDimInfo1 = (DimensionInfo)myModel1.getDimensionInfoCol().get(m);
              Join myJoin1 = myDimInfo1.getFactsToDimJoin();
              // Entries without a join are skipped before the equality and name checks.
              if( myJoin1 != null ) {
                  int size2 = joinCol.size();
              int j = 0;
              for(j=0;j<size2;j++) {
                  Join myJoin2 = (Join)joinCol.get(j);
                  if( myJoin2.equals(myJoin1) ) break;
              }
              if( j == size2 ) {
                  int k = 0;
                  boolean nameCollision = true;
                  while( nameCollision ) { 
                      for(k=0;k<size2;k++) {
                          String myJoinName = (String)joinNameCol.get(k);
                          if( myJoinName.equals(myJoin1.toString()) ) {
                              nameCollision = true;
                              myJoin1.padName();
                              break;
                          }
                      }
                      if( k == size2 ) {
                          nameCollision = false;
                          joinCol.add(myJoin1);
                          joinNameCol.add(myJoin1.toString());
                      }
                  }
              }
              }
          }
      }
  }

 
/**
 * Collects each collected dimension's attributes. writeXMLStringReference passes the measure name
 * list as the name list, so an attribute whose name matches a measure or an earlier attribute is
 * padded.
 */
private void uniqueDimAttributeCol(UniqueVector attributeCol,UniqueVector2 attributeNameCol,UniqueVector dimCol)
  {
      int size1 = dimCol.size();
      for(int i=0;i<size1;i++) {
          Dimension myDim1 =  (Dimension)dimCol.get(i);
          int size3 = myDim1.getAttributeCol().size();
          for ( int m = 0; m < size3; m++ ) {
              Attribute myAttr1 = (Attribute)myDim1.getAttributeCol().get(m);
              int size2 = attributeCol.size();
              int j = 0;
              for(j=0;j<size2;j++) {
                  Attribute myAttr2 = (Attribute)attributeCol.get(j);
                  if( myAttr2.equals(myAttr1) ) break;
              }
              if( j == size2 ) {
                  int k = 0;
                  boolean nameCollision = true;
                  while( nameCollision ) { 
                      for(k=0;k<size2;k++) {
                          String myAttrName = (String)attributeNameCol.get(k);
                          if( myAttrName.equals(myAttr1.toString()) ) {
                              nameCollision = true;
                              myAttr1.padName();
                              break;
                          }
                      }
                      if( k == size2 ) {
                          nameCollision = false;
                          attributeCol.add(myAttr1);
                          attributeNameCol.add(myAttr1.toString());
                      }
                  }
              }
          }
      }
  }

/**
 * Adds the attributes of each collected facts object after the dimension attributes, into the same
 * lists. Facts attributes equal to a dimension attribute are skipped, and clashing names are
 * padded against measures and dimension attributes alike.
 */
private void uniqueFactsAttributeCol(UniqueVector attributeCol,UniqueVector2 attributeNameCol,UniqueVector factsCol)
{
    int size1 = factsCol.size();
    for(int i=0;i<size1;i++) {
        Facts myFacts1 =  (Facts)factsCol.get(i);
        int size3 = myFacts1.getAttributeCol().size();
        for ( int m = 0; m < size3; m++ ) {
            Attribute myAttr1 = (Attribute)myFacts1.getAttributeCol().get(m);
            int size2 = attributeCol.size();
            int j = 0;
            for(j=0;j<size2;j++) {
                Attribute myAttr2 = (Attribute)attributeCol.get(j);
                if( myAttr2.equals(myAttr1) ) break;
            }
            if( j == size2 ) {
                int k = 0;
                boolean nameCollision = true;
                while( nameCollision ) { 
                    for(k=0;k<size2;k++) {
                        String myAttrName = (String)attributeNameCol.get(k);
                        if( myAttrName.equals(myAttr1.toString()) ) {
                            nameCollision = true;
                            myAttr1.padName();
                            break;
                        }
                    }
                    if( k == size2 ) {
                        nameCollision = false;
                        attributeCol.add(myAttr1);
                        attributeNameCol.add(myAttr1.toString());
                    }
                }
            }
        }
    }
}


    /**
     * Gathers the cubes of every collected model, keeping equal cubes once and padding clashing
     * names; the result is the input to CreateCVCubes.
     */
    private void uniqueCubeCol(UniqueVector cubeCol,UniqueVector2 cubeNameCol,UniqueVector cubeModelCol)
  {
      int size1 = cubeModelCol.size();
      for(int i=0;i<size1;i++) {
          CubeModel myModel1 =  (CubeModel)cubeModelCol.get(i);
          int size3 = myModel1.getCubeCol().size();
          for ( int m = 0; m < size3; m++ ) {
              Cube myCube1 = (Cube)myModel1.getCubeCol().get(m);
              int size2 = cubeCol.size();
              int j = 0;
              for(j=0;j<size2;j++) {
                  Cube myCube2 = (Cube)cubeCol.get(j);
                  if( myCube2.equals(myCube1) ) break;
              }
              if( j == size2 ) {
                  int k = 0;
                  boolean nameCollision = true;
                  while( nameCollision ) { 
                      for(k=0;k<size2;k++) {
                          String myCubeName = (String)cubeNameCol.get(k);
                          if( myCubeName.equals(myCube1.toString()) ) {
                              nameCollision = true;
                              myCube1.padName();
                              break;
                          }
                      }
                      if( k == size2 ) {
                          nameCollision = false;
                          cubeCol.add(myCube1);
                          cubeNameCol.add(myCube1.toString());
                      }
                  }
              }
          }
      }
  }

/**
 * Wraps each collected cube in a new CubeCube carrying its name, business name and comment, and
 * links the original through setBaseCube. For each of the cube's hierarchies it builds a
 * CubeHierarchy with one CubeLevel per level, plus a CubeDimension for the hierarchy's parent
 * dimension, so a cube yields one CubeDimension per hierarchy. Each created object, and the cube's
 * own facts object, is registered under a unique name in the matching output list.
 */
private void CreateCVCubes(UniqueVector cubeCol,
                           UniqueVector cubeFactsCol,UniqueVector cubeLevelCol,
                           UniqueVector cubeHierarchyCol,
                           UniqueVector cubeDimensionCol,
                           UniqueVector cubeCubeCol) 
{
    int size1 = cubeCol.size();
    for(int i=0;i<size1;i++) {
        Cube myCube = (Cube)cubeCol.get(i);
        CubeCube myCVCube = new com.ibm.cubeservices.metadata.api.CubeCube(myCube.getSchema(),myCube.getName());
        myCVCube.setBusinessName(myCube.getBusinessName());
        myCVCube.setComment(myCube.getComment());
        // The cube's existing CubeFacts is reused, not copied; passing null as the cube name adds
        // no cube suffix, so only the duplicate check applies.
        CubeFacts myCVFacts = myCube.getCubeFacts();
        CreateUniqueObjectName(myCVFacts,null,cubeFactsCol);
        myCVCube.setCubeFacts(myCVFacts);
        int size2 = myCube.getHierarchyCol().size();
        for(int m=0;m<size2;m++) {
            Hierarchy myHier =  (Hierarchy)myCube.getHierarchyCol().get(m);
            CubeHierarchy myCVHier = new CubeHierarchy(myHier.getSchema(),myHier.getName());
            myCVHier.setBusinessName(myHier.getBusinessName());
            myCVHier.setComment(myHier.getComment());
            myCVHier.setBaseHierarchy(myHier);
            // Hierarchy, level and dimension names get the cube name appended, so a hierarchy
            // named "Time" used by two cubes gives two entries such as "Time (Sales)" and "Time
            // (Stock)".
            CreateUniqueObjectName(myCVHier,myCube.getName(),cubeHierarchyCol);
            int size3 = myHier.getLevelCol().size();
            for(int n=0;n<size3;n++) {
                Level myLevel = (Level)myHier.getLevelCol().get(n);
                CubeLevel myCVLevel = new CubeLevel(myLevel.getSchema(),myLevel.getName());
                myCVLevel.setBusinessName(myLevel.getBusinessName());
                myCVLevel.setComment(myLevel.getComment());
                myCVLevel.setBaseLevel(myLevel);
                CreateUniqueObjectName(myCVLevel,myCube.getName(),cubeLevelCol);
                myCVHier.getCubeLevelCol().add(myCVLevel);
            }
            // The hierarchy's parent must be a Dimension; any other type fails this cast with
            // ClassCastException.
            Dimension myDim = (Dimension)myHier.getParent();
            CubeDimension myCVDim = new CubeDimension(myDim.getSchema(),myDim.getName());
            myCVDim.setBusinessName(myDim.getBusinessName());
            myCVDim.setComment(myCVHier.getComment());
            myCVDim.setCubeHierarchy(myCVHier);
            myCVDim.setBaseDimension(myDim);
            CreateUniqueObjectName(myCVDim,myCube.getName(),cubeDimensionCol);
            myCVCube.getCubeDimCol().add(myCVDim);
        }
        myCVCube.setBaseCube(myCube);
        cubeCubeCol.add(myCVCube);
    }
}

    /**
     * Makes the object's name unique within objectArray and adds it there. With a non-empty
     * cubeName, the name gets " (cubeName)" appended unless it already contains cubeName: "Time"
     * in cube "Sales" becomes "Time (Sales)", while "Sales Time" stays as is. Then padName is
     * called until objectArray.getObject returns null for the object. The name changes on the
     * object itself, so the caller's reference carries the final name.
     */
    void CreateUniqueObjectName(MetaObjectBase object,String cubeName,UniqueVector objectArray)
{
    if( cubeName != null && cubeName.length() != 0 ) {
        String name = object.getName();
        // indexOf is a substring test, so the cube name found anywhere inside the object name,
        // even within a longer word, suppresses the suffix.
        if( name.indexOf(cubeName) == -1 ) {
            name = name + " (" + cubeName +")";
            object.setName(name);
        }
    }
    while( objectArray.getObject(object) != null ) {
        object.padName();
    }
    objectArray.add(object);
}    

/**
 * Returns the XML declaration and the opening olap:metadata root element with its namespace and
 * version attributes, ending in CRLF; the matching closing tag is written at the end of
 * writeXMLStringReference.
 */
String getXMLOutputReference()
{
    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<olap:metadata xmlns:olap=\"http://www.ibm.com/olap\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" version=\"8.2.3.1.0\">\r\n";
}

  /**
   * Builds every collection, then writes the header, the object elements and the closing tag to
   * outputDev. The collection order matters: facts need models, and measures need facts.
   * Hierarchies, levels, dimension joins and dimension attributes need dimensions, and facts joins
   * and facts attributes need facts.
   */
  protected void writeXMLStringReference(Object outputDev,int option)  
  {
      // Each object list is paired with a name list that its collecting method keeps
      // index-aligned.
      UniqueVector myModelCol         = new UniqueVector(2,2);
      UniqueVector2 myModelNameCol     = new UniqueVector2(2,2);
      uniqueCubeModelCol(myModelCol,myModelNameCol);
  
      UniqueVector myFactsCol         = new UniqueVector(2,2);
      UniqueVector2 myFactsNameCol     = new UniqueVector2(2,2);
      uniqueFactsCol(myFactsCol,myFactsNameCol,myModelCol);
    
      UniqueVector myMeasureCol       = new UniqueVector(2,2);
      UniqueVector2 myMeasureNameCol   = new UniqueVector2(2,2);
      uniqueMeasureCol(myMeasureCol,myMeasureNameCol,myFactsCol);
      
      UniqueVector myDimCol         = new UniqueVector(2,2);
      UniqueVector2 myDimNameCol     = new UniqueVector2(2,2);
      uniqueDimensionCol(myDimCol,myDimNameCol,myModelCol);
    
      UniqueVector myHierCol         = new UniqueVector(2,2);
      UniqueVector2 myHierNameCol     = new UniqueVector2(2,2);
      uniqueHierarchyCol(myHierCol,myHierNameCol,myDimCol);

      UniqueVector myLevelCol         = new UniqueVector(2,2);
      UniqueVector2 myLevelNameCol     = new UniqueVector2(2,2);
      uniqueLevelCol(myLevelCol,myLevelNameCol,myDimCol);

      UniqueVector myJoinCol         = new UniqueVector(2,2);
      UniqueVector2 myJoinNameCol     = new UniqueVector2(2,2);
      // The three join passes share one pair of lists, so duplicates and name clashes are resolved
      // across dimension, facts and facts-to-dimension joins together.
      uniqueDimJoinCol(myJoinCol,myJoinNameCol,myDimCol);
      uniqueFactsJoinCol(myJoinCol,myJoinNameCol,myFactsCol);
      uniqueFactsToDimJoinCol(myJoinCol,myJoinNameCol,myModelCol);

      UniqueVector myAttributeCol         = new UniqueVector(2,2);
      // Attributes reuse the measure name list, so their names are checked against measure names
      // as well as each other. Measures are already collected by this point, so the attribute
      // names appended here affect only later attribute checks.
      UniqueVector2 myAttributeNameCol      = myMeasureNameCol; 
      uniqueDimAttributeCol(myAttributeCol,myAttributeNameCol,myDimCol); 
      uniqueFactsAttributeCol(myAttributeCol,myAttributeNameCol,myFactsCol);
    

      UniqueVector myCubeCol          = new UniqueVector(2,2);
      UniqueVector2 myCubeNameCol      = new UniqueVector2(2,2);
      uniqueCubeCol(myCubeCol,myCubeNameCol,myModelCol);
      
      UniqueVector myCubeFactsCol     = new UniqueVector(2,2);
      UniqueVector myCubeLevelCol     = new UniqueVector(2,2);
      UniqueVector myCubeHierCol      = new UniqueVector(2,2);
      UniqueVector myCubeDimCol       = new UniqueVector(2,2);
      UniqueVector myCubeCubeCol      = new UniqueVector(2,2);
      // Cube wrappers are built last, and their facts, levels, hierarchies and dimensions go into
      // separate cube-specific lists rather than the lists above.
      CreateCVCubes(myCubeCol,
                    myCubeFactsCol,myCubeLevelCol,
                    myCubeHierCol,
                    myCubeDimCol,
                    myCubeCubeCol);
      // The header is written only for a FileWriter, an OutputStreamWriter or a TextArrayRef; any
      // other outputDev gets no header, and the element writers receive it unchanged.
      try {
        if ( outputDev instanceof FileWriter ) {
            FileWriter fw = (FileWriter)outputDev;
            fw.write(getXMLOutputReference());
        }
        else if ( outputDev instanceof OutputStreamWriter ) {
            OutputStreamWriter osw = (OutputStreamWriter)outputDev;
            osw.write(getXMLOutputReference());
        }
        else if ( outputDev instanceof TextArrayRef ) {
            TextArrayRef ref = (TextArrayRef)outputDev;
            ref.appendText(getXMLOutputReference());
        }
          
          // Elements are written by kind in a fixed sequence: attributes, joins, levels, cube
          // levels, hierarchies, cube hierarchies, dimensions, cube dimensions, measures, facts,
          // cube facts, models and cubes. Some kinds use writeXMLString with option 0 and others
          // use writeXMLStringR3.
          int sizeAttr = myAttributeCol.size();
          for(int i=0;i<sizeAttr;i++) {
              Attribute myAttr  = (Attribute)myAttributeCol.get(i);
              myAttr.writeXMLString(outputDev,0);
          }
          
          int sizeJoin = myJoinCol.size();
          for(int i=0;i<sizeJoin;i++) {
              Join myJoin  = (Join)myJoinCol.get(i);
              myJoin.writeXMLString(outputDev,0);
          }
          
          int sizeLevel = myLevelCol.size();
          for(int i=0;i<sizeLevel;i++) {
              Level myLevel  = (Level)myLevelCol.get(i);
              myLevel.writeXMLString(outputDev,0);
          }
          
          int sizeCubeLevel = myCubeLevelCol.size();
          for(int i=0;i<sizeCubeLevel;i++) {
              CubeLevel myCubeLevel  = (CubeLevel)myCubeLevelCol.get(i);
              myCubeLevel.writeXMLStringR3(outputDev);
          }
          
          
          int sizeHier = myHierCol.size();
          for(int i=0;i<sizeHier;i++) {
              Hierarchy myHier  = (Hierarchy)myHierCol.get(i);
              myHier.writeXMLString(outputDev,0);
          }
          
          
          int sizeCubeHier = myCubeHierCol.size();
          for(int i=0;i<sizeCubeHier;i++) {
              CubeHierarchy myCubeHier  = (CubeHierarchy)myCubeHierCol.get(i);
              myCubeHier.writeXMLStringR3(outputDev);
          }
          
          
          int sizeDim = myDimCol.size();
          for(int i=0;i<sizeDim;i++) {
              Dimension myDim  = (Dimension)myDimCol.get(i);
              myDim.writeXMLStringR3(outputDev);
          }
          
          int sizeCubeDim = myCubeDimCol.size();
          for(int i=0;i<sizeCubeDim;i++) {
              CubeDimension myCubeDim  = (CubeDimension)myCubeDimCol.get(i);
              myCubeDim.writeXMLStringR3(outputDev);
          }
              
          int sizeMeasure = myMeasureCol.size();
          for(int i=0;i<sizeMeasure;i++) {
              Measure myMeasure  = (Measure)myMeasureCol.get(i);
              myMeasure.writeXMLString(outputDev,0);
          }
          
          
          int sizeFacts = myFactsCol.size();
          for(int i=0;i<sizeFacts;i++) {
              Facts myFacts  = (Facts)myFactsCol.get(i);
              myFacts.writeXMLStringR3(outputDev);
          }
          
          
          int sizeCubeFacts = myCubeFactsCol.size();
          for(int i=0;i<sizeCubeFacts;i++) {
              CubeFacts myCubeFacts  = (CubeFacts)myCubeFactsCol.get(i);
              myCubeFacts.writeXMLString(outputDev,0);
          }
          
          int sizeModel = myModelCol.size();
          for(int i=0;i<sizeModel;i++) {
              CubeModel myModel  = (CubeModel)myModelCol.get(i);
              myModel.writeXMLStringR3(outputDev);
          }
          
          int sizeCube = myCubeCubeCol.size();
          for(int i=0;i<sizeCube;i++) {
              CubeCube myCubeCube  = (CubeCube)myCubeCubeCol.get(i);
              myCubeCube.writeXMLStringR3(outputDev);
          }
          
        // Closes the root element opened by getXMLOutputReference, using the same three output
        // types.
        if ( outputDev instanceof FileWriter ) {
            FileWriter fw = (FileWriter)outputDev;
            fw.write("</olap:metadata>");
        }
        else if ( outputDev instanceof OutputStreamWriter ) {
            OutputStreamWriter osw = (OutputStreamWriter)outputDev;
            osw.write("</olap:metadata>");
        }
        else if ( outputDev instanceof TextArrayRef ) {
            TextArrayRef ref = (TextArrayRef)outputDev;
            ref.appendText("</olap:metadata>");
        }
      }
      catch( Exception e ) {
          // Any exception during writing is printed to standard output and not rethrown; output
          // stops at the failing step, so the closing tag is not written in that case.
          System.out.println(e);
      }
  }


}
