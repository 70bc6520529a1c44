/*
 * Holds a cube's metadata (an optional facts object, an ordered list of cube dimensions and an
 * optional base cube) and writes it as a nested XML "cube" element. writeXMLStringR3 writes the
 * opening tag first. It then writes reference elements for the base cube's parent model, the facts
 * and each dimension, followed by one optimization-slice block per slice of the base cube, and
 * finally the closing tag. Each slice block pairs the j-th dimension of this cube with the j-th
 * hierarchy of the base cube and the j-th level of the slice, so those lists must stay in matching
 * order.
 */
package com.ibm.cubeservices.metadata.api;

import com.ibm.jndisp.util.TextArrayRef;

import java.io.FileWriter;
import java.io.OutputStreamWriter;

public class CubeCube extends MetaObjectBase
{

  public CubeCube(String schema, String name)
  {
    super(schema, name);
    initialize();
  }

  /**
   * Resets to no facts, an empty dimension list and no base cube; the constructor runs it after
   * the superclass has taken schema and name.
   */
  void initialize()
  {
    mCubeFacts = null;
    mCubeDimCol = new UniqueVector(2,2);
    mBaseCube = null;
  }


  public CubeFacts getCubeFacts()
  {
    return mCubeFacts;
  }

  public void setCubeFacts(CubeFacts value)
  {
    mCubeFacts = value;
  }


  public CubeDimension getCubeDim(String schema, String name)
  {
    return (CubeDimension)mCubeDimCol.getObject(schema, name);
  }

  public CubeDimension getCubeDim(CubeLevel value)
  {
    return (CubeDimension)mCubeDimCol.getObject(value);
  }
  
  public CubeDimension getCubeDim2(CubeLevel value)
  {
    return (CubeDimension)mCubeDimCol.getObject2(value);
  }
  

  /**
   * Insertion goes through UniqueVector.addObject, which gets the messages object and may throw
   * MetadataException; the resulting order is the order used for XML output and for equals.
   */
  public void addCubeDim(CubeDimension value, MetadataMessage messages) throws MetadataException
  {
    mCubeDimCol.addObject(value, messages);
  }


  public void removeCubeDim(CubeDimension value)
  {
    mCubeDimCol.removeObject(value);
  }


  public UniqueVector getCubeDimCol()
  {
    return mCubeDimCol;
  }

  /**
   * Empties only the dimension list; facts and base cube are left as they are.
   */
  public void removeCubeDimCol()
  {
    mCubeDimCol.removeAllElements();
  }


  public Cube getBaseCube()
  {
    return mBaseCube;
  }


  public void setBaseCube(Cube value)
  {
    mBaseCube = value;
  }


  protected void writeXMLStringR3(Object outputDev)
  {
    int option = 0;

    try
    {
      
      // Only these three writer types receive the opening tag; for any other object the tag is
      // skipped, yet the child writes below still receive outputDev.
      if(outputDev instanceof FileWriter)
      {
        FileWriter fw = (FileWriter) outputDev;
        fw.write(getXMLOutput("cube",option));
      }else if(outputDev instanceof java.io.OutputStreamWriter)
      {
        OutputStreamWriter osw = (OutputStreamWriter) outputDev;
        osw.write(getXMLOutput("cube",option));
        
      }else if(outputDev instanceof TextArrayRef)
      {
        TextArrayRef ref = (TextArrayRef) outputDev;
        ref.appendText(getXMLOutput("cube",option));

      }

      // --- write child elements ---
      if (mBaseCube != null)
      {
        // The reference written points to the base cube's parent under the cubeModelRef label, not
        // to the base cube itself.
        mBaseCube.getParent().writeXMLStringRef(outputDev, "cubeModelRef");
      }

      if (mCubeFacts != null)
      {
        mCubeFacts.writeXMLStringRef(outputDev, "cubeFactsRef");
      }

      int size = mCubeDimCol.size();
      for (int i=0; i<size; i++)
      {
        CubeDimension myDim = (CubeDimension)mCubeDimCol.get(i);
        myDim.writeXMLStringRef(outputDev, "cubeDimensionRef");
      }

      // Without a base cube there are no slices, so the optimization section is left out entirely.
      size = (mBaseCube != null) ? mBaseCube.getCubeSliceCol().size() : 0;
      for (int i=0; i<size; i++)
      {
        writeXMLStringRef(outputDev, "optimizationSliceBegin");
        CubeSlice mySlice = (CubeSlice)mBaseCube.getCubeSliceCol().get(i);

        int size2 = mySlice.getLevelCol().size();
        for (int j=0; j<size2; j++)
        {
          writeXMLStringRef(outputDev, "optimizationLevelBegin");
          // The same index j selects this cube's dimension, the base cube's hierarchy and the
          // slice's level, so slice level j must belong to the hierarchy behind dimension j.
          CubeDimension myCubeDim = (CubeDimension)(this.getCubeDimCol()).get(j);
          CubeHierarchy myCubeHier = myCubeDim.getCubeHierarchy();
          Hierarchy myHier = (Hierarchy)(mBaseCube.getHierarchyCol()).get(j);
          // Checked only when assertions are enabled at run time; otherwise a mismatch in order is
          // not detected here.
          assert (myCubeHier.getBaseHierarchy().equals(myHier));
          myCubeDim.writeXMLStringRef(outputDev, "cubeDimensionRef");
          myCubeHier.writeXMLStringRef(outputDev, "cubeHierarchyRef");
          Level myLevel = (Level)mySlice.getLevelCol().get(j);
          // level category 2: "any" level, 1: "all" level
          if (myLevel.getLevelCategory() == Level.ANY_CUBELEVEL)
          {
            myLevel.writeXMLStringRef(outputDev, "anyLevel");
          }
          else
          {
            if (myLevel.getLevelCategory() == Level.ALL_CUBELEVEL)
            {
              myLevel.writeXMLStringRef(outputDev, "allLevel");
            }
            else
            {
              // For an ordinary level, its position in the base hierarchy picks the cube level at
              // the same position, e.g. level index 2 in the hierarchy maps to cube level index 2.
              int index = myHier.getLevelCol().getIndex(myLevel);
              CubeLevel myCubeLevel = (CubeLevel)(myCubeHier.getCubeLevelCol()).get(index);
              myCubeLevel.writeXMLStringRef(outputDev, "cubeLevelRef");
            }
          }
          writeXMLStringRef(outputDev, "optimizationLevelEnd");
        }
        writeXMLStringRef(outputDev, "optimizationSliceEnd");
      }

     // write end string
      if(outputDev instanceof FileWriter)
      {
        FileWriter fw = (FileWriter) outputDev;
        fw.write(getXMLOutputEnd("cube"));
      }else if(outputDev instanceof java.io.OutputStreamWriter)
      {
        OutputStreamWriter osw = (OutputStreamWriter) outputDev;
        osw.write(getXMLOutputEnd("cube"));
        
      }else if(outputDev instanceof TextArrayRef)
      {
        TextArrayRef ref = (TextArrayRef) outputDev;
        ref.appendText(getXMLOutputEnd("cube"));

      }

    } // end try

    catch (Exception e)
    {
      // Any exception, from a writer or from a child write, is printed and not rethrown, so the
      // caller sees no error and the output may stop partway.
      System.out.println(e);
    }
  }

  /**
   * Cubes are equal when their toString texts match, their facts are both null or equal, their
   * dimension lists have equal size and pairwise-equal elements in the same order, and their base
   * cubes are both null or equal.
   */
  @Override
  public boolean equals(MetaObjectBase value)
  {
    if (!(value instanceof CubeCube))
    {
      return false;
    }
    CubeCube myCube = (CubeCube)value;
    if (this.toString().equals(myCube.toString()) == false)
    {
      return false;
    }
    if (mCubeFacts != null)
    {
      if (mCubeFacts.equals(myCube.getCubeFacts()) == false)
      {
        return false;
      }
    }
    else
    {
      if (myCube.getCubeFacts() != null)
      {
        return false;
      }
    }
    int size1 = getCubeDimCol().size();
	int size2 = myCube.getCubeDimCol().size();
	// Comparing sizes first keeps the indexed loop below within both lists.
	if (size1 != size2) {
	  return false;
	}
    for (int i=0; i<size1; i++)
    {
      CubeDimension obj1=(CubeDimension)getCubeDimCol().get(i);
      CubeDimension obj2=(CubeDimension)myCube.getCubeDimCol().get(i);
      if (obj1.equals(obj2) == false)
	{
	  return false;
	}
    }
    if (mBaseCube != null)
    {
      if (mBaseCube.equals(myCube.getBaseCube()) == false)
      {
        return false;
      }
    }
    else
    {
      if (myCube.getBaseCube() != null)
      {
        return false;
      }
    }

    return true;
  }


  private CubeFacts mCubeFacts;
  private UniqueVector mCubeDimCol;
  private Cube mBaseCube;
}
