/*
 * Holds a cube dimension that links a base dimension and a cube hierarchy, and writes it as an XML
 * element labeled by cubeDimensionObjLabel. writeXMLStringR3 writes the opening tag, then a
 * dimensionRef and a cubeHierarchyRef child for whichever link is set, then the closing tag.
 * equals compares only the toString text and the base dimension.
 */
package com.ibm.cubeservices.metadata.api;

import com.ibm.jndisp.util.TextArrayRef;

import java.io.FileWriter;
import java.io.OutputStreamWriter;

public class CubeDimension extends MetaObjectBase
{

  public CubeDimension(String schema, String name)
  {
    super(schema, name);
    initialize();
  }

  /**
   * Both links start unset and are filled later through the setters.
   */
  void initialize()
  {
    mCubeHierarchy = null;
    mBaseDimension = null;
  }


  public CubeHierarchy getCubeHierarchy()
  {
    return mCubeHierarchy;
  }

  public void setCubeHierarchy(CubeHierarchy value)
  {
    mCubeHierarchy = value;
  }


  public Dimension getBaseDimension()
  {
    return mBaseDimension;
  }

  public void setBaseDimension(Dimension value)
  {
    mBaseDimension = value;
  }


  protected void writeXMLStringR3(Object outputDev)
  {
    int option = 0;
    try {

    // Opening and closing tags go only to a FileWriter, OutputStreamWriter or TextArrayRef; any
    // other output object still reaches the child reference writers.
    if(outputDev instanceof FileWriter)
    {
      FileWriter fw = (FileWriter) outputDev;
      fw.write(getXMLOutput(cubeDimensionObjLabel, option));
    }else if(outputDev instanceof java.io.OutputStreamWriter)
    {
      OutputStreamWriter osw = (OutputStreamWriter) outputDev;
      osw.write(getXMLOutput(cubeDimensionObjLabel, option));
      
    }else if(outputDev instanceof TextArrayRef)
    {
      TextArrayRef ref = (TextArrayRef) outputDev;
      ref.appendText(getXMLOutput(cubeDimensionObjLabel, option));

    }

      // --- write child elements ---
      if (mBaseDimension != null)
      {
        mBaseDimension.writeXMLStringRef(outputDev, "dimensionRef");
      }

      if (mCubeHierarchy != null)
      {
        mCubeHierarchy.writeXMLStringRef(outputDev, "cubeHierarchyRef");
      }

      // write end string
      if(outputDev instanceof FileWriter)
      {
        FileWriter fw = (FileWriter) outputDev;
        fw.write(getXMLOutputEnd(cubeDimensionObjLabel));
      }else if(outputDev instanceof java.io.OutputStreamWriter)
      {
        OutputStreamWriter osw = (OutputStreamWriter) outputDev;
        osw.write(getXMLOutputEnd(cubeDimensionObjLabel));
        
      }else if(outputDev instanceof TextArrayRef)
      {
        TextArrayRef ref = (TextArrayRef) outputDev;
        ref.appendText(getXMLOutputEnd(cubeDimensionObjLabel));

      }

    } // end try
    catch (Exception e)
    {
      // Exceptions are printed and swallowed, so a failed write can leave partial output with no
      // error reported to the caller.
      System.out.println(e);
    }
  }

  /**
   * The cube hierarchy is not compared, so two dimensions that differ only in hierarchy count as
   * equal; a null base dimension matches only another null.
   */
  @Override
  public boolean equals(MetaObjectBase value)
  {
    if (!(value instanceof CubeDimension))
    {
      return false;
    }
    CubeDimension myDim = (CubeDimension)value;
    if (this.toString().equals(myDim.toString()) == false)
    {
      return false;
    }
    if (mBaseDimension != null)
    {
      if (mBaseDimension.equals(myDim.getBaseDimension()) == false)
      {
        return false;
      }
    }
    else
    {
      if (myDim.getBaseDimension() != null)
      {
        return false;
      }
    }
    return true;
  }

  private CubeHierarchy mCubeHierarchy;
  private Dimension mBaseDimension;

  /**
   * Shared by the opening and closing tag calls so both use the same element name.
   */
  public static final String cubeDimensionObjLabel = "cubeDimension";
}
