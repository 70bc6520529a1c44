package com.ibm.cubeservices.metadata.api;

import com.ibm.jndisp.util.TextArrayRef;

import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A cube slice object.
 */

public class CubeSlice extends MetaObjectBase 
{

	/**
	 * Holds one Level per cube hierarchy, in hierarchy order; load and verify both depend on the
	 * size matching the cube's hierarchy count.
	 */
	private Vector mLevelCol = new Vector(2, 2);

	private int mSliceType;

	public final static int DRILLDOWN = 0;

	public final static int REPORT = 1;

	public final static int DRILLTHROUGH = 2;

	public final static int HYBRIDEXTRACT = 3;

	public final static int MOLAPEXTRACT = 4;

	/**
	 * Constructor for this class. The levelCol vector starts with an initial
	 * size of 2.
	 */
	public CubeSlice() 
	{
		// The first argument is passed as given to MetaObjectBase; "OptimizationSlice" is the
		// object label used by the base class.
		super("MDX", "OptimizationSlice");
	}

	/**
	 * Retrieves a level object using the level's schema and level name as
	 * parameters.
	 * 
	 * @param levelSchema
	 *            String representing level's schema. The search is case
	 *            sensitive.
	 * @param levelName
	 *            String representing level's name. The search is case
	 *            sensitive.
	 * @return a level object. Returns 'null' if level does not exist.
	 */
	public Level getLevel(String levelSchema, String levelName) 
	{
		int i, size;
		Level myLevel;

		size = mLevelCol.size();
		for (i = 0; i < size; i++) 
		{
			myLevel = (Level) mLevelCol.get(i);
			if (myLevel.getSchema().equals(levelSchema)
					&& myLevel.getName().equals(levelName)) {
				return myLevel;
			}
		}
		return null;
	}

	/**
	 * Retrieves a level object using the level object passed as parameter.
	 * 
	 * @param level
	 *            A level object with the same string form as the
	 *            level to be retrieved.
	 * @return a level object. Returns 'null' if object does not exist in the
	 *         collection.
	 */
	public Level getLevel(Level level) 
	{
		int i, size;
		Level myLevel;

		size = mLevelCol.size();
		for (i = 0; i < size; i++) 
		{
			myLevel = (Level) mLevelCol.get(i);
			if (myLevel.toString().equals(level.toString())) 
			{
				return myLevel;
			}
		}
		return null;
	}

	/**
	 * Retrieves a level object using the level object passed as parameter. This
	 * version of getLevel uses the level's equals method.
	 * 
	 * @param level
	 *            A level object equal to the level to be retrieved.
	 * @return a level object. Returns 'null' if object does not exist in the
	 *         collection.
	 */
	public Level getLevel2(Level level) 
	{
		int i, size;
		Level myLevel;

		size = mLevelCol.size();
		for (i = 0; i < size; i++) 
		{
			myLevel = (Level) mLevelCol.get(i);
			if (myLevel.equals(level)) 
			{
				return myLevel;
			}
		}
		return null;
	}

	/**
	 * Appends a level to the collection of levels. Qualifies level as the last
	 * one in the list of levels that represents a slice.
	 * 
	 * @param level
	 *            Level object to be added to the slice's collection of levels.
	 */
	public void setLevel(Level level) 
	{
		mLevelCol.add(level);
	}

	/**
	 * Adds a level to the collection of levels. Qualifies level as the last one
	 * in the list of levels that represents a slice.
	 * 
	 * @param level
	 *            gets the level object to be added to the slice collection of
	 *            levels.
	 */
	public void addLevel(Level level) 
	{
		mLevelCol.add(level);
	}

	/**
	 * Removes a level from the slice collection of levels.
	 * 
	 * @param level
	 *            Level object to be removed from the slice's collection of
	 *            levels.
	 */
	public void removeLevel(Level level) 
	{
		mLevelCol.remove(level);
	}

	/**
	 * Retrieves slice's level collection.
	 */
	public Vector getLevelCol()
	{
	  return mLevelCol;
	}

	/**
	 * Removes collection containing level objects from a slice's level
	 * collection.
	 */
	public void removeLevelCol() 
	{
		mLevelCol.removeAllElements();
	}

	/**
	 * Returns the slice type.
	 */
	public int getSliceType() 
	{
		return mSliceType;
	}

	/**
	 * Sets the slice type. The slice type is always set to DRILLDOWN.
	 */
	public void setSliceType(int sType) 
	{
		// The argument is ignored, so every slice is DRILLDOWN and getSliceTypeString always
		// returns "drilldown".
		mSliceType = 0;
	}

	/**
	 * Finds the type attribute in the given xml string and sets the slice type.
	 * 
	 * @param sliceXMLString
	 *            gets the slice as an xml string.
	 * @param startIndex
	 *            gets the start index for the search.
	 * @return the index after the type attribute, or -1 if it is not found.
	 */

	public int findAndSetSliceType(String sliceXMLString, int startIndex) 
	{
		int myIndex = -1;
		Vector myVector = new Vector(1, 1);
		// On success the attribute value is placed at index 0 of myVector and the index after the
		// attribute is returned.
		myIndex = extractFieldValue(sliceXMLString, "type", startIndex,
				myVector);
		if (myIndex == -1)
		{
			return myIndex;
		}
		String mySliceTypeName = (String) myVector.get(0);
		// Every branch, including unrecognised names, ends up setting DRILLDOWN.
		if (mySliceTypeName.equals("drilldown"))
		{
			setSliceType(CubeSlice.DRILLDOWN);
		}
		else if (mySliceTypeName.equals("report"))
		{
			setSliceType(CubeSlice.DRILLDOWN);
		}
		else if (mySliceTypeName.equals("drillthrough"))
		{
			setSliceType(CubeSlice.DRILLDOWN);
		}
		else if (mySliceTypeName.equals("molapextract"))
		{
			setSliceType(CubeSlice.DRILLDOWN);
		}
		else if (mySliceTypeName.equals("hybridextract"))
		{
			setSliceType(CubeSlice.DRILLDOWN);
		}
		else
		{
			setSliceType(CubeSlice.DRILLDOWN);
		}
		return myIndex;
	}

	/**
	 * Expands the contents of the CubeSlice xml tag.
	 * 
	 * @param objectXMLString
	 *            gets the String representing the xml contents.
	 * @param messages
	 *            Specifies a MetadataMessage instance which is used to write the
	 *            load messages.
	 */
	void load(String objectXMLString, MetadataMessage messages)
			throws MetadataException 
	{
	  Level myLevel;
		String myLevelXMLString;
		int openingTagPos = 0;
		int closingTagPos = 0;
		int findStartIndex = 0;
		// A missing type attribute returns -1, so scanning for levels then starts at index 0.
		closingTagPos = findAndSetSliceType(objectXMLString, 0);
		findStartIndex = closingTagPos + 1;
		/*
		 * loop through the string and build the levels
		 */

		while (true) 
		{
			openingTagPos = objectXMLString.indexOf("<", findStartIndex);

			if (openingTagPos == -1)
			{
				break;
			}
			// Each level element must be self-closing; a level written with an opening and a
			// separate closing tag makes the load fail.
			closingTagPos = objectXMLString.indexOf("/>", openingTagPos);
			if (closingTagPos == -1) 
			{
 	      String msg = 
 	        MetadataMessageID.getMessage("MD_ERROR_XML_CLOSING_TAG_NOT_FOUND", 
  	                                        new Object[]{"CubeSlice Level"});
       	logMessage(msg, 2, messages);
				throw new MetadataException.ClosingTagNotFound(new Object[]{"CubeSlice Level"});
			}
			else 
			{
				myLevelXMLString = objectXMLString.substring(openingTagPos,
						closingTagPos + 2);
				if (myLevelXMLString.indexOf("<anyLevel") >= 0) 
				{
					myLevel = new Level();
					// Category 2 marks an anyLevel placeholder and category 1 an allLevel
					// placeholder; verify and levelIsReferenced treat both as not tied to a
					// hierarchy level.
					myLevel.setLevelCategory(Level.ANY_CUBELEVEL);
					mLevelCol.add(myLevel);
				}
				else if (myLevelXMLString.indexOf("<allLevel") >= 0) 
				{
					myLevel = new Level();
					myLevel.setLevelCategory(Level.ALL_CUBELEVEL);
					mLevelCol.add(myLevel);
				}
				else
				{
					myLevel = new Level(myLevelXMLString);
					// Positional matching: the n-th concrete level is resolved in the n-th
					// hierarchy of the parent cube, so levels must appear in hierarchy order. The
					// parent must already be set to a Cube before load is called.
					Cube myCube = (Cube) getParent();
					// use the internal collection size to get the correct hierarchy from the cube
					Hierarchy myHierarchy = (Hierarchy) myCube.getHierarchyCol().get(mLevelCol.size());
					// now go and look this thing up
					Level theLevel = myHierarchy.getLevel(myLevel);
					if(theLevel == null)
					{
	          Object[] args = new Object[] {myLevel.getObjectLabel(), myLevel};
	          String msg = 
	            MetadataMessageID.getMessage("MD_ERROR_API_OBJECT_NOT_FOUND", args );
	          logMessage(msg, 2, messages);
	          throw new MetadataException.ObjectNotFound(args);
					}
					// The cube's own Level instance is stored rather than the parsed one, so later
					// equality and reference checks compare against cube objects.
					mLevelCol.add(theLevel);
				}
				// move to next section of the xml
				findStartIndex = closingTagPos + 2;
			}
		} // while
		// Check that the CubeSlice is compatible with the cube
		Cube myCube = (Cube) getParent();
		// The slice must supply exactly one entry per hierarchy; if there are fewer or more, the
		// whole load is rejected.
		if (mLevelCol.size() != myCube.getHierarchyCol().size()) 
		{
      String msg = 
        MetadataMessageID.getMessage("MD_ERROR_API_INCOMPATIBLE_CUBESLICE");
      logMessage(msg, 2, messages);
      throw new MetadataException.IncompatibleCubeSlice();
		}
	}

	String getSliceTypeString() 
	{
		String sliceTypeString = "unknown";
		switch (mSliceType) 
		{
		case DRILLDOWN:
			sliceTypeString = "drilldown";
			break;
		case REPORT:
			sliceTypeString = "report";
			break;
		case DRILLTHROUGH:
			sliceTypeString = "drillthrough";
			break;
		case HYBRIDEXTRACT:
			sliceTypeString = "hybridextract";
			break;
		case MOLAPEXTRACT:
			sliceTypeString = "molapextract";
			break;
		default:
			// in case of unknown slice type, pass 'unknown' as slice type
			// string.
			break;
		}
		;
		return sliceTypeString;
	}

	/**
	 * Dumps the CubeSlice -- used for debugging. The child objects are always
	 * dumped independent of the incoming flag.
	 */
	void dump(int depth, boolean alwaysDumpChildren)
	{
	  for(int i = 0; i < depth; i++)
	  {
	    System.out.print(" ");
	  }
	  System.out.println("-------------------------------------------------------------");
	  for(int i = 0; i < depth; i++)
    {
      System.out.print(" ");
    }
	  System.out.println("CubeSlice object: " + this.toString() + " ## " + "Slice type: " + this.getSliceTypeString());
    // Children are always dumped non-recursively at two extra spaces of indent, whatever
    // alwaysDumpChildren says.
    int levelColSize = mLevelCol.size();
    for (int i = 0; i < levelColSize; i++) 
    {
      Level levelObject = (Level) mLevelCol.get(i);
      levelObject.dump(depth+2, false);
    }
	}


	String getXMLOutput(String optimizationSliceLabel) 
	{
		// Only the opening tag is written here; for example the label "optimizationSlice" gives
		// <optimizationSlice type="drilldown"> followed by CRLF.
		String outStr = "<"
		+ optimizationSliceLabel + " type=\""
		+ this.getSliceTypeString() + "\">\r\n";
		return outStr;
	}

	/**
	 * Writes an XML String for CubeSlice. The writer is initialized by the
	 * CubeSlice container which calls this method for the CubeSlice within it.
	 * 
	 * @param bw
	 *            The varying output streams.
	 */
	protected void writeXMLString(Object bw) 
	{
		Level myLevel;
		int i, levelColSize;

		// Writers of any type not listed get no opening or closing tags but still receive the
		// level references. I/O errors are printed and swallowed, so callers are not told about
		// partial output.
		try {
			String mdName = "optimizationSlice";
			if (bw instanceof FileWriter) {
				FileWriter fw = (FileWriter) bw;
				fw.write(getXMLOutput(mdName));
			} else if (bw instanceof OutputStreamWriter) {
				OutputStreamWriter w = (OutputStreamWriter) bw;
				w.write(getXMLOutput(mdName));
			} else if (bw instanceof TextArrayRef) {
				TextArrayRef t = (TextArrayRef) bw;
				t.appendText(getXMLOutput(mdName));
			}

			levelColSize = mLevelCol.size();
			for (i = 0; i < levelColSize; i++) {
				myLevel = (Level) mLevelCol.get(i);
				myLevel.writeXMLStringRef(bw, "levelRef");
			}
			if (bw instanceof FileWriter) {
				FileWriter fw = (FileWriter) bw;
				fw.write(getXMLOutputEnd(mdName));
			} else if (bw instanceof OutputStreamWriter) {
				OutputStreamWriter w = (OutputStreamWriter) bw;
				w.write(getXMLOutputEnd(mdName));
			} else if (bw instanceof TextArrayRef) {
				TextArrayRef t = (TextArrayRef) bw;
				t.appendText(getXMLOutputEnd(mdName));
			}

		} catch (Exception e) {
			System.out.println(e);
		}
	}

	 /**
   * Writes an XML String for CubeSlice. The writer is initialized by the
   * CubeSlice container which calls this method for the CubeSlice within it.
   * 
   * @param bw
   *          The varying output streams.
   */
  protected void writeXMLStringR3(Object bw)
  {
    Level myLevel;
    int i;
    final String openOptimizationLevel = "optimizationLevelBegin";
    final String closeOptimizationLevel = "optimizationLevelEnd";
    try 
    {
      String mdName = "optimizationSlice";
      if( bw instanceof FileWriter)
      {
        FileWriter fw = (FileWriter) bw;
        fw.write(getXMLOutput(mdName));
      }
      else if( bw instanceof OutputStreamWriter)
      {
        OutputStreamWriter w = (OutputStreamWriter) bw;
        w.write(getXMLOutput(mdName));
      }
      else if( bw instanceof TextArrayRef)
      {
        TextArrayRef t = (TextArrayRef) bw;
        t.appendText(getXMLOutput(mdName));
      }
      Vector myHierCol = ((Cube)this.getParent()).getHierarchyCol();
      int levelColSize = mLevelCol.size();
      for (i = 0; i < levelColSize; i++) 
      {
        myLevel = (Level) mLevelCol.get(i);
        // This relies on the load invariant that index i of the level list and of the cube's
        // hierarchy list belong together; a slice with more levels than hierarchies throws and is
        // only printed.
        Hierarchy myHier = (Hierarchy)myHierCol.get(i);
        Dimension myDim = (Dimension) myHier.getParent();
        writeXMLStringRef(bw, openOptimizationLevel);
       
        // The hierarchy name is passed with the dimension reference so the dimension can be
        // written in the context of that hierarchy.
        myDim.writeXMLStringRef(bw, "cubeDimensionRef", myHier.getName());
        myHier.writeXMLStringRef(bw, "cubeHierarchyRef");
        myLevel.writeXMLStringRef(bw, "cubeLevelRef");
        writeXMLStringRef(bw, closeOptimizationLevel);
      }
      if( bw instanceof FileWriter)
      {
        FileWriter fw = (FileWriter) bw;
        fw.write(getXMLOutputEnd(mdName));
      }
      else if( bw instanceof OutputStreamWriter)
      {
        OutputStreamWriter w = (OutputStreamWriter) bw;
        w.write(getXMLOutputEnd(mdName));
      }
      else if( bw instanceof TextArrayRef)
      {
        TextArrayRef t = (TextArrayRef) bw;
        t.appendText(getXMLOutputEnd(mdName));
      }
      
    } 
    catch (Exception e) 
    {
    	System.out.println(e);
    }
  }	

	// ******************************************************************************************
	// Utilities for CubeSlice Tree View
	//
	// ******************************************************************************************
	/**
	 * Used only for Cube Tree View -- not part of CubeSlice public API.
	 * Populates the tree node with the information for this object.
	 * 
	 * @param rootTreeNode
	 */

	void populateTreeNode(DefaultMutableTreeNode rootTreeNode) 
	{
		Level myLevel;
		int size;
		int i;

		DefaultMutableTreeNode mySliceTypeLabelNode = new DefaultMutableTreeNode(
				"Slice Type: " + this.getSliceTypeString());
		rootTreeNode.add(mySliceTypeLabelNode);
		size = mLevelCol.size();
		if (size <= 0) 
		{
			return;
		}
		DefaultMutableTreeNode myLevelLabelNode = new DefaultMutableTreeNode(
				"(CubeSlice Levels)");
		rootTreeNode.add(myLevelLabelNode);
		for (i = 0; i < size; i++) 
		{
			myLevel = (Level) mLevelCol.get(i);
			if (myLevel != null) 
			{
				myLevel.populateTreeNode(myLevelLabelNode);
			}
		}
	}

	/**
	 * Verifies slice definitions. This method is internal only to the API.
	 * 
	 * @param verifyLevel
	 *            Verify level to use.
	 * @param messages
	 *            MetadataMessage instance used to write the verify messages.
	 */
	public boolean verify(int verifyLevel, MetadataMessage messages) 
  {
    boolean verified = true;
    boolean invalidObjectExists = false;
    MetaObjectBase parent = getParent();
    MetaInvalidObject invalidObject = null;

    // An invalid-object record for the parent is reused only when it sits first in the parent's
    // list; otherwise a fresh one is made.
    if (parent.getInvalidObjects().size() != 0 && 
               parent.getInvalidObjects().get(0) == parent) 
    {
 
      invalidObject = (MetaInvalidObject) parent.getInvalidObjects()
          .get(0);
    } 
    else 
    {
      invalidObject = new MetaInvalidObject(parent);
    }

    Cube cube = (Cube) getParent();

    // each hierarchy of the cube may be matched by one level of the slice
    Vector hierarchies = cube.getHierarchyCol();

    // Each hierarchy may be claimed by at most one concrete level, so two levels from the same
    // hierarchy cannot both match.
    boolean[] hierarchyMatched = new boolean[hierarchies.size()];
    for (int hierTest = 0; hierTest < hierarchyMatched.length; hierTest++) 
    {
      hierarchyMatched[hierTest] = false;
    }

    if (hierarchies.size() != mLevelCol.size()) 
    {
      Object[] arguments = { parent };

      String errorMsg = MetadataError
          .getErrorMessage(
              3205,
              arguments);

      // The message is logged only when addErrorInfo reports the error as newly added, which
      // avoids repeated logs for the same code.
      if (invalidObject
          .addErrorInfo(
              3205,
              errorMsg)) 
      {
      	
        logMessage(errorMsg, 2, messages);
      }
    	
      verified = false;
    } 
    else 
    {
      for (int levelCtr = 0; levelCtr < mLevelCol.size(); levelCtr++) 
      {
        Level myLevel = (Level) mLevelCol.get(levelCtr);
        boolean levelMatched = false;

        // The allLevel and anyLevel placeholders match without consuming a hierarchy.
        if (myLevel.getLevelCategory() == Level.ALL_CUBELEVEL
            || myLevel.getLevelCategory() == Level.ANY_CUBELEVEL) 
        {
          levelMatched = true;
        } 
        else 
        {
          for (int hierCtr = 0; hierCtr < hierarchies.size(); hierCtr++) 
          {
            Hierarchy myHier = (Hierarchy) hierarchies.get(hierCtr);

            if (!hierarchyMatched[hierCtr]) 
            {
              if (myHier.getLevel(myLevel) != null) 
              {
                levelMatched = true;
                hierarchyMatched[hierCtr] = true;

                break;
              }
            }
          }
        }
        if (!levelMatched) 
        {
          Object[] arguments = { parent };

          String errorMsg = MetadataError
              .getErrorMessage(
                  3205,
                  arguments);

          if (invalidObject
              .addErrorInfo(
                  3205,
                  errorMsg)) 
          {
            logMessage(errorMsg, 2, messages);
          }

          verified = false;
        }
      }
    }

    // invalidObjectExists is never set to true, so a failed check always adds the record to the
    // parent, including when it was reused.
    if (!verified && !invalidObjectExists) 
    {
      parent.addInvalidObject(invalidObject);
    }

    // recursively call verify for sub objects
    
    for (int i = 0; i < mLevelCol.size(); i++) 
    {
      Level myLevel = (Level) mLevelCol.get(i);
      // Child levels are verified even after a slice error, so their invalid objects are still
      // collected.
      if (!myLevel.verify(verifyLevel, messages)) 
      {
        addInvalidObjects(myLevel.getInvalidObjects());
        verified = false;
      }
    }

    if (verified) 
    {
      setVerifyStatus(MetaObjectBase.VALID);
    }
    else
    {
      setVerifyStatus(MetaObjectBase.INVALID);
    }

    return verified;
  }
	
	
	  /**
	   * Compare the value of the current CubeSlice against another CubeSlice
	   */
	  public boolean equals( MetaObjectBase mo )
	  {
	    // Check the arguments
	    if ( !( mo instanceof CubeSlice ) )
	    {
	      return false;
	    }
	    CubeSlice mySlice = (CubeSlice)mo;

	    // Equality first requires identical toString output and slice type, then the same levels
	    // in the same order.
	    if ( !this.toString().equals( mySlice.toString() ) )
	    {
	      return false;
	    }


	    if (getSliceType() !=  mySlice.getSliceType()) 
	    {
	      return false;
	    }
	    
	    // Check the Level levels
	    int levelCol1Size = this.getLevelCol().size();
	    int levelCol2Size = mySlice.getLevelCol().size();

	    if ( levelCol1Size != levelCol2Size )
	    {
	      return false;
	    }

	    for ( int ic=0; ic<levelCol1Size; ic++ )
	    {
	      Level obj1 = (Level)this.getLevelCol().get( ic );
	      Level obj2 = (Level)mySlice.getLevelCol().get( ic );
	      if ( !obj1.equals( obj2 ) )
	      {
	        return false;
	      }
	    }

	    return true;
	  }
	  
	  
	  public boolean levelIsReferenced(Level l)
	  {
	    for (int i=0; i<mLevelCol.size(); i++)
	    {
	      Level myLevel = (Level) mLevelCol.get(i);
	      // Only concrete levels, category 0, count as references; placeholders never match.
	      if (myLevel.getLevelCategory() == Level.REGULAR_CUBELEVEL &&
	          myLevel.equals(l))
	      {
	        return true;
	      }
	    }
	   
	    return false;
	  }
	  
}
