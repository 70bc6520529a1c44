package com.ibm.cubeservices.metadata.api;

import com.ibm.jndisp.util.TextArrayRef;

import java.io.FileWriter;
import java.io.OutputStreamWriter;

/**
 * Represents the Metadata CubeHierarchy object.
 */

public class CubeHierarchy extends MetaObjectBase
{
	/**
	 * Cube levels in insertion order; the order is kept in the output and in equality.
	 */
	private UniqueVector mCubeLevelCol;
	/**
	 * The Hierarchy this object stands for, or null when it is not set.
	 */
	private Hierarchy mBaseHierarchy;
	/** Object type label - for utility use */
	public static final String cubeHierarchyObjLabel = "cubeHierarchy";

	/**
	 * Constructor for the CubeHierarchy objects.
	 */

	public CubeHierarchy(String schema, String name)
	{
		super(schema, name);
		initialize();	// Perform common initialize tasks
	}

	void initialize()
	{
		mCubeLevelCol = new UniqueVector(2, 2);
		mBaseHierarchy = null;
	}

	/**
	 * Get a reference to the original Hierarchy object that this CubeHierarchy object represents.
	 *
	 * @return The Hierarchy object.
	 */

	public Hierarchy getBaseHierarchy()
	{
		return mBaseHierarchy;
	}

	/**
	 * Sets a Hierarchy object to be referenced by this CubeHierarchy object.
	 *
	 * @param value The Hierarchy object.
	 */

	public void setBaseHierarchy(Hierarchy value)
	{
		mBaseHierarchy = value;
	}

	/**
	 * Gets the CubeHierarchy owned CubeLevel object given the name
	 *
	 * @param schema  	Schema name of the CubeLevel object.
	 * @param name  	Name of the CubeLevel object.
	 * @return          CubeLevel object
	 */

	public CubeLevel getCubeLevel(String schema, String name)
	{
		return (CubeLevel) mCubeLevelCol.getObject(schema, name);
	}

	/**
	 * Gets the CubeHierarchy owned CubeLevel object given the name
	 *
	 * @param value  	CubeLevel object.
	 * @return          CubeLevel object
	 */

	public CubeLevel getCubeLevel(CubeLevel value)
	{
		return (CubeLevel) mCubeLevelCol.getObject(value);
	}

	/**
	 * Gets the CubeHierarchy owned CubeLevel object given the name.
	 *
	 * @param value  	CubeLevel object.
	 * @return          CubeLevel object
	 */

	public CubeLevel getCubeLevel2(CubeLevel value)
	{
		return (CubeLevel) mCubeLevelCol.getObject2(value);
	}

	/**
	 * Adds a CubeLevel object to the collection on the CubeHierarchy object.
	 *
	 * @param value  	CubeLevel object to be added.
	 */

	public void addCubeLevel(CubeLevel value, MetadataMessage mdMessage) throws MetadataException
	{
		mCubeLevelCol.addObject(value, mdMessage);
	}

	/**
	 * Remove a CubeLevel object from the collection on the CubeHierarchy object.
	 *
	 * @param value  	CubeLevel object to be removed.
	 */

	public void removeCubeLevel(CubeLevel value)
	{
		mCubeLevelCol.removeObject(value);
	}

	/**
	 * Gets the CubeHierarchyObject owned Levels collection
	 *
	 * @return UniqueVector object
	 */

	public UniqueVector getCubeLevelCol()
	{
		return mCubeLevelCol;
	}

	/**
	 * Removes all the objects from CubeHierarchy owned Levels collection
	 */

	public void removeCubeLevelCol()
	{
		mCubeLevelCol.removeAllElements();
	}

	/**
	 * Always writes with option 0: the opening tag, a cubeLevelRef for each level, an optional
	 * hierarchyRefR3, then the closing tag. Exceptions are printed to stdout and swallowed.
	 */
	protected void writeXMLStringR3(Object outputDev)
	{
		int writeOption = 0;
		
		try
		{
			if (outputDev instanceof FileWriter)
			{
				// Cast to FileWriter if FileWriter
				FileWriter fw = (FileWriter) outputDev;
				fw.write(getXMLOutput(cubeHierarchyObjLabel, writeOption));
			}
			else if (outputDev instanceof OutputStreamWriter)
			{
				// Cast to OutputStreamWriter if OutputStreamWriter
				OutputStreamWriter osw = (OutputStreamWriter) outputDev;
				osw.write(getXMLOutput(cubeHierarchyObjLabel, writeOption));
			}
			else if (outputDev instanceof TextArrayRef)
			{
				// Cast to TextArrayRef if TextArrayRef
				TextArrayRef tf = (TextArrayRef) outputDev;
				tf.appendText(getXMLOutput(cubeHierarchyObjLabel, writeOption));
			}
			
			int size = getCubeLevelCol().size();
			for (int i=0; i<size; i++)
			{
				CubeLevel myLevel = (CubeLevel) getCubeLevelCol().get(i);
				myLevel.writeXMLStringRef(outputDev, "cubeLevelRef");
			}

			// A null base hierarchy just leaves out the hierarchyRefR3 line.
			if ( mBaseHierarchy != null )
			{
				mBaseHierarchy.writeXMLStringRef(outputDev, "hierarchyRefR3");
			}

			if (outputDev instanceof FileWriter)
			{
				// Cast to FileWriter if FileWriter
				FileWriter fw = (FileWriter) outputDev;
				fw.write(getXMLOutputEnd(cubeHierarchyObjLabel));
			}
			else if (outputDev instanceof OutputStreamWriter)
			{
				// Cast to OutputStreamWriter if OutputStreamWriter
				OutputStreamWriter osw = (OutputStreamWriter) outputDev;
				osw.write(getXMLOutputEnd(cubeHierarchyObjLabel));
			}
			else if (outputDev instanceof TextArrayRef)
			{
				// Cast to TextArrayRef if TextArrayRef
				TextArrayRef tf = (TextArrayRef) outputDev;
				tf.appendText(getXMLOutputEnd(cubeHierarchyObjLabel));
			}
		}
		catch(Exception ex)
		{
			System.out.println(ex);
		}
	}

	/**
	 * Levels must match in the same order. Base hierarchies must both be null or be equal.
	 */
	public boolean equals( MetaObjectBase value )
	{
		if(! (value instanceof CubeHierarchy) )
			return false;

		CubeHierarchy myHier = (CubeHierarchy)value;

		if( ! this.toString().equals(myHier.toString()))
			return false;

		int size1 = this.getCubeLevelCol().size();
		int size2 = myHier.getCubeLevelCol().size();

		if( size1 != size2 )
			return false;

		for( int i = 0; i< size1; i++ )
		{
			CubeLevel obj1 = (CubeLevel)this.getCubeLevelCol().get(i);
			CubeLevel obj2 = (CubeLevel)myHier.getCubeLevelCol().get(i);
			if(!obj1.equals(obj2))
				return false;
		}

		if( this.mBaseHierarchy != null )
		{
			if( ! this.mBaseHierarchy.equals(myHier.getBaseHierarchy()) )
				return false;
		}
		else
		{
			if( myHier.getBaseHierarchy() != null )
				return false;
		}

		return true;
	}
}
