package com.ibm.cubeservices.metadata.api;

import com.ibm.jndisp.util.TextArrayRef;

import java.io.FileWriter;
import java.io.OutputStreamWriter;

/**
 * Represents the Metadata CubeLevel object.
 */

public class CubeLevel extends MetaObjectBase
{
	/**
	 * The Level this object stands for; it must be set before writeXMLStringR3 is called.
	 */
	private Level mBaseLevel;

	/** Object type label - for utility use */
	public static final String cubeLevelObjLabel = "cubeLevel";

	/**
	 * Constructor for the CubeLevel objects.
	 */

	public CubeLevel(String schema, String name)
	{
		super(schema, name);
		initialize();	// Perform common initialize tasks
	}

	void initialize()
	{
		mBaseLevel = null;
	}

	/**
	 * Get a reference to the original Level object that this CubeLevel object represents.
	 *
	 * @return The Level object.
	 */

	public Level getBaseLevel()
	{
		return mBaseLevel;
	}

	/**
	 * Sets a Level object to be refenced by this CubeLevel object.
	 *
	 * @param value The Level object.
	 */

	public void setBaseLevel(Level value)
	{
		mBaseLevel = value;
	}

	/**
	 * Writes a levelRef, then a relatedAttr for each attribute related to the base Level. A null
	 * base level throws a NullPointerException, which the catch prints, after the opening tag has
	 * already been written and with no closing tag.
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
				fw.write(getXMLOutput(cubeLevelObjLabel, writeOption));
			}
			else if (outputDev instanceof OutputStreamWriter)
			{
				// Cast to OutputStreamWriter if OutputStreamWriter
				OutputStreamWriter osw = (OutputStreamWriter) outputDev;
				osw.write(getXMLOutput(cubeLevelObjLabel, writeOption));
			}
			else if (outputDev instanceof TextArrayRef)
			{
				// Cast to TextArrayRef if TextArrayRef
				TextArrayRef tf = (TextArrayRef) outputDev;
				tf.appendText(getXMLOutput(cubeLevelObjLabel, writeOption));
			}

			mBaseLevel.writeXMLStringRef(outputDev, "levelRef");

			int size = mBaseLevel.getRelatedAttributeCol().size();
			for (int i=0; i<size; i++)
			{
				Attribute myAttri = (Attribute) mBaseLevel.getRelatedAttributeCol().get(i);
				myAttri.writeXMLStringRef(outputDev, "relatedAttr");
			}
			
			if (outputDev instanceof FileWriter)
			{
				// Cast to FileWriter if FileWriter
				FileWriter fw = (FileWriter) outputDev;
				fw.write(getXMLOutputEnd(cubeLevelObjLabel));
			}
			else if (outputDev instanceof OutputStreamWriter)
			{
				// Cast to OutputStreamWriter if OutputStreamWriter
				OutputStreamWriter osw = (OutputStreamWriter) outputDev;
				osw.write(getXMLOutputEnd(cubeLevelObjLabel));
			}
			else if (outputDev instanceof TextArrayRef)
			{
				// Cast to TextArrayRef if TextArrayRef
				TextArrayRef tf = (TextArrayRef) outputDev;
				tf.appendText(getXMLOutputEnd(cubeLevelObjLabel));
			}
		}
		catch(Exception ex)
		{
			System.out.println(ex);
		}
	}

	/**
	 * Equal when the toString values match and the base levels are both null or are equal.
	 */
	public boolean equals( MetaObjectBase value )
	{
		if(! (value instanceof CubeLevel) )
			return false;

		CubeLevel myLevel = (CubeLevel)value;

		if( ! this.toString().equals(myLevel.toString()))
			return false;

		if( this.mBaseLevel != null )
		{
			if( ! this.mBaseLevel.equals(myLevel.getBaseLevel()) )
				return false;
		}
		else
		{
			if( myLevel.getBaseLevel() != null )
				return false;
		}

		return true;
	}
}
