/*
 * Serializes a cube result set into one XML document through the given writer: a root element
 * holding an optional metadata section, then the tuples of each axis and the slicer, then the cell
 * values. toXML drives the whole process. When metadata is requested, it reads the first tuple of
 * axis 0 to find the cube. It then scans every axis tuple and the slicer into a dimension,
 * hierarchy and level map and writes that map sorted. Each axis is walked again with a new
 * iterator, so the result set is read several times per call, and each iterator is released in a
 * finally block.
 */
package com.norbevia.xqe.resultsets.util;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IDimensionComparator;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.ILevelComparator;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.ICellIterator;
import com.norbevia.xqe.resultset.interfaces.ICubeResultSet;
import com.norbevia.xqe.resultset.interfaces.IIterator;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.util.xml.XMLWriter;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CubeResultSetWriter
{
	private static final String ELEMENT_OLAPINFO			= "OlapInfo";
	private static final String ELEMENT_CUBEINFO			= "CubeInfo";
	private static final String ELEMENT_CUBE				= "Cube";
	private static final String ELEMENT_CUBENAME			= "CubeName";
	private static final String ELEMENT_AXESINFO			= "AxesInfo";
	private static final String ELEMENT_AXISINFO			= "AxisInfo";
	private static final String ELEMENT_HIERARCHYINFO		= "HierarchyInfo";
	private static final String ELEMENT_CELLINFO			= "CellInfo";
	private static final String ELEMENT_VALUE				= "Value";
	private static final String ELEMENT_AXES				= "Axes";
	private static final String ELEMENT_AXIS				= "Axis";
	/**
	 * Used as the value of the name attribute on the slicer's AxisInfo and Axis elements, not as
	 * an attribute name.
	 */
	private static final String ATTRIBUTE_SLICERAXIS        = "SlicerAxis";
	private static final String ELEMENT_TUPLES				= "Tuples";
	private static final String ELEMENT_CELLDATA			= "CellData";
	private static final String ELEMENT_UNAME				= "UName";
	private static final String ELEMENT_CAPTION				= "Caption";
	private static final String ELEMENT_LNAME				= "LName";
	private static final String ELEMENT_LNUM				= "LNum";
	
	private static final String ATTRIBUTE_NAME		        = "name";
	private static final String ATTRIBUTE_UNIQUE_NAME		= "uniqueName";

	/**
	 * Both are set once in the constructor; toXML writes into this writer without resetting it,
	 * and the isEmpty check below is what stops a later call from repeating the processing
	 * instruction.
	 */
	private final ICubeResultSet mCubeResultSet;
	private final XMLWriter      mXmlWriter;

	public CubeResultSetWriter(ICubeResultSet resultSet, XMLWriter writer)
	{
		mCubeResultSet = resultSet;
		mXmlWriter     = writer;
	}
	
	/**
	 * Writes the full document, including the OlapInfo metadata section.
	 */
	public void toXML()
	{
		toXML(true);
	}

	/**
	 * Children of the root are written in a fixed order: OlapInfo only when showOlapInfo is true,
	 * then Axes, then CellData.
	 */
	public void toXML(boolean showOlapInfo)
	{
		StringBuilder header = new StringBuilder();

		if ( mXmlWriter.isEmpty() )
		{
			// The stylesheet instruction may only appear once, so it is written
			// only at the start of the output.
			header.append("<?xml-stylesheet type=\"text/xsl\" ");
			header.append("href=\"http://stylesheets.example:4444/stylesheets/CubeHybridResultSet.xsl\"?>\n");
			mXmlWriter.writeProcessingInstruction(header.toString());
		}

		mXmlWriter.beginElement("CubeHybridResultSet", -1);
		
		// Fetched once and reused by both the AxesInfo and Axes sections, so the slicer's
		// hierarchy info and its tuple come from the same object.
		ITuple slicer = mCubeResultSet.getSlicer();
		
		if ( showOlapInfo )
		{
			// Dump the Metadata information about the cube
			mXmlWriter.beginElement(ELEMENT_OLAPINFO, -1);
			
			// Only the first tuple of axis 0 is used to find the cube; with no axes, or no tuples
			// on axis 0, this is null and CubeInfo is skipped while AxesInfo is still written.
			IHierarchy[] hierarchies = getHierarchies(0);
			if ( hierarchies != null )
			{
				mXmlWriter.beginElement(ELEMENT_CUBEINFO, -1);
				
				mXmlWriter.beginElement(ELEMENT_CUBE, -1);
				mXmlWriter.attribute(ATTRIBUTE_NAME, hierarchies[0].getDimension().getCube().getName());
				
				mXmlWriter.beginElement(ELEMENT_CUBENAME, -1);
				mXmlWriter.data(hierarchies[0].getDimension().getCube().getName());
				mXmlWriter.endElement();

				// Passing true records each member's level and every level above it, so a member
				// on the third level of a hierarchy puts three levels into that hierarchy's set.
				Map<IDimension, Map<IHierarchy, Set<ILevel>>> metadata = getMetadataInResult(true);
				// sort the dimension names first
				IDimension[] dimensionArray = metadata.keySet().toArray(new IDimension[metadata.size()]);
				// HashMap key order is not stable, so dimensions, hierarchies and levels are each
				// sorted before writing to keep the output order repeatable.
				Arrays.sort(dimensionArray, new IDimensionComparator());

				for (int i = 0; i < dimensionArray.length; i++)
				{
					IDimension dim = dimensionArray[i];

					mXmlWriter.beginElement( "Dimension", -1);
					mXmlWriter.attribute(ATTRIBUTE_NAME, dim.getName());
					mXmlWriter.attribute(ATTRIBUTE_UNIQUE_NAME, dim.getUniqueName());

					Map<IHierarchy, Set<ILevel>> hierarchyMap = metadata.get(dim);
					IHierarchy[] hiers = hierarchyMap.keySet().toArray(new IHierarchy[hierarchyMap.size()]);
					// Hierarchies are ordered by unique name with String.compareTo, which compares
					// characters by code, so for example "[B]" sorts before "[a]".
					Arrays.sort(hiers, new Comparator<Object>()
							{
								@Override
								public int compare(Object arg0, Object arg1)
								{
									IHierarchy hier1 = (IHierarchy)arg0;
									IHierarchy hier2 = (IHierarchy)arg1;
									
									return hier1.getUniqueName().compareTo(hier2.getUniqueName());
								}
							}
					);
					for ( int k = 0; k < hiers.length; k++ )
					{
						IHierarchy hier = hiers[k];
						
						mXmlWriter.beginElement("Hierarchy", -1);
						mXmlWriter.attribute(ATTRIBUTE_NAME, hier.getName());
						mXmlWriter.attribute(ATTRIBUTE_UNIQUE_NAME, hier.getUniqueName());

						Set<ILevel> levelSet = hierarchyMap.get(hier);
						ILevel[] levels = levelSet.toArray(new ILevel[0]);
						Arrays.sort(levels, new ILevelComparator());
						for (int m = 0; m < levels.length; m++)
						{
							ILevel level = levels[m];
							mXmlWriter.beginElement("Level", -1);
							mXmlWriter.attribute(ATTRIBUTE_NAME, level.getName());
							mXmlWriter.attribute(ATTRIBUTE_UNIQUE_NAME, level.getUniqueName());
							
							mXmlWriter.endElement(); // Level
						}// Levels
						
						mXmlWriter.endElement(); // Hierarchy
					}// Hierarchies

					mXmlWriter.endElement(); // Dimension
				}// Dimensions

				mXmlWriter.endElement(); // Cube
				mXmlWriter.endElement(); // CubeInfo
			}

			mXmlWriter.beginElement(ELEMENT_AXESINFO, -1);

			// One AxisInfo element is written per axis; an axis with no tuples gets an AxisInfo
			// element with no HierarchyInfo children.
			for (int i = 0; i < mCubeResultSet.getNumAxes(); i++)
			{
				hierarchies = getHierarchies(i);
				
				mXmlWriter.beginElement(ELEMENT_AXISINFO, -1);
				// Axes are named by index, so the second axis becomes "Axis1"; the Axes section
				// below uses the same names so the two sections can be matched.
				mXmlWriter.attribute(ATTRIBUTE_NAME, "Axis" + i);
				dumpHierarchyInfo(mXmlWriter, hierarchies);
				mXmlWriter.endElement();
			}
			
			if ( slicer != null )
			{
				mXmlWriter.beginElement(ELEMENT_AXISINFO, -1);
				mXmlWriter.attribute(ATTRIBUTE_NAME, ATTRIBUTE_SLICERAXIS);
				
				dumpHierarchyInfo(mXmlWriter, slicer.getHierarchies());
				mXmlWriter.endElement();
			}
			mXmlWriter.endElement(); // AxesInfo

			mXmlWriter.beginElement(ELEMENT_CELLINFO, -1);
			mXmlWriter.beginElement(ELEMENT_VALUE, -1);
			mXmlWriter.attribute(ATTRIBUTE_NAME, "VALUE");
			mXmlWriter.endElement(); // Value
			mXmlWriter.endElement(); // CellInfo

			mXmlWriter.endElement(); // OlapInfo
		}

		// Dump the tuples for each axis
		mXmlWriter.beginElement(ELEMENT_AXES, -1);

		for (int i = 0; i < mCubeResultSet.getNumAxes(); i++)
		{
			// A new iterator is taken for each axis and released in finally, even if a tuple fails
			// while writing itself.
			IIterator edgeIterator = mCubeResultSet.getAxisIterator(i);

			try
			{
				mXmlWriter.beginElement(ELEMENT_AXIS, -1);
				mXmlWriter.attribute(ATTRIBUTE_NAME, "Axis" + i);

				mXmlWriter.beginElement(ELEMENT_TUPLES, -1);

				// A null from next() marks the end of the axis; each tuple writes its own XML.
				for (ITuple tuple = (ITuple) edgeIterator.next(); tuple != null; tuple = (ITuple) edgeIterator.next())
				{
					tuple.toXML(mXmlWriter);
				}
			}
			finally
			{
				edgeIterator.release();
			}

			mXmlWriter.endElement(); // tuples
			mXmlWriter.endElement(); // axis
		}
		
		if ( slicer != null )
		{
			mXmlWriter.beginElement(ELEMENT_AXIS, -1);
			mXmlWriter.attribute(ATTRIBUTE_NAME, ATTRIBUTE_SLICERAXIS);
			
			mXmlWriter.beginElement(ELEMENT_TUPLES, -1);
			// The slicer is a single tuple, so this Tuples element holds only that tuple's own
			// XML.
			slicer.toXML(mXmlWriter);
			mXmlWriter.endElement(); // tuples
			
			mXmlWriter.endElement(); // axis
		}

		mXmlWriter.endElement(); // axes

		// Dump out the cells
		mXmlWriter.beginElement(ELEMENT_CELLDATA, -1);

		ICellIterator cellIterator = mCubeResultSet.getCellIterator();
		try
		{
			// Cells are written in iterator order, and a null value writes nothing, so there can
			// be fewer children than cells visited.
			while ( cellIterator.hasNext() )
			{
				IValue value = cellIterator.next();

				if (value != null )
				{
					value.toXML(mXmlWriter);
				}
			}
		}
		finally
		{
			cellIterator.release();
		}
		mXmlWriter.endElement();
		mXmlWriter.endElement(); // CubeHybridResultSet
	}

	/**
	 * Returns the hierarchies of the first tuple on the given axis, or null when the index is past
	 * the last axis or the axis has no tuples. Only one tuple is read, and that tuple is used
	 * after its iterator has been released.
	 */
	private IHierarchy[] getHierarchies(int axisNumber)
	{
		if (axisNumber >= mCubeResultSet.getNumAxes() )
		{
			return null;
		}
		IIterator anIterator = mCubeResultSet.getAxisIterator(axisNumber);
		ITuple aTuple;

		try
		{
			aTuple = (ITuple) anIterator.next();
		}
		finally
		{
			anIterator.release();
		}

		if (aTuple != null)
		{
			return aTuple.getHierarchies();
		}
		return null;
	}

	/**
	 * Builds a map from dimension to hierarchy to level set, from every member of every tuple on
	 * every axis and then from the slicer's members. Inner maps and sets are created the first
	 * time a dimension or hierarchy is seen, and the sets drop levels repeated across tuples. For
	 * example, two tuples with Year and Month members of one time hierarchy give one dimension
	 * entry and one hierarchy entry. With ancestors, that hierarchy's set holds Month, Year and
	 * any levels above Year.
	 */
	private Map<IDimension, Map<IHierarchy, Set<ILevel>>> getMetadataInResult(boolean includeAncestorLevels)
	{
		Map<IDimension, Map<IHierarchy, Set<ILevel>>> dimsToHierarchies = new HashMap<IDimension, Map<IHierarchy, Set<ILevel>>>();

		int numAxes = mCubeResultSet.getNumAxes();
		for (int i = 0; i < numAxes; i++)
		{
			IIterator anIterator = mCubeResultSet.getAxisIterator(i);

			try
			{
				ITuple aTuple = (ITuple) anIterator.next();
	
				while (aTuple != null)
				{
					IMember[] members = aTuple.getMembers();
					int memberCount = members.length;
	
					for (int k = 0; k < memberCount; k++)
					{
						ILevel level = members[k].getLevel();
						IHierarchy hierarchy = level.getHierarchy();
						IDimension dimension = hierarchy.getDimension();
	
						Map<IHierarchy, Set<ILevel>> hierarchiesToLevels = dimsToHierarchies.get(dimension);
	
						if (hierarchiesToLevels == null)
						{
							hierarchiesToLevels = new HashMap<IHierarchy, Set<ILevel>>();
							dimsToHierarchies.put(dimension, hierarchiesToLevels);
						}
	
						Set<ILevel> levels = hierarchiesToLevels.get(hierarchy);
	
						if (levels == null)
						{
							levels = new HashSet<ILevel>();
							hierarchiesToLevels.put(hierarchy, levels);
						}
	
						if ( includeAncestorLevels )
						{
							this.addAncestorsLevels(levels, level);
						}
						else
						{
							levels.add(level);
						}
					}
					aTuple = (ITuple) anIterator.next();
				}
			}
			finally
			{
				anIterator.release();
			}
		}
		
		// The slicer's members go through the same steps as axis members, so slicer dimensions
		// also appear in CubeInfo.
		ITuple slicer = mCubeResultSet.getSlicer();
		if ( slicer != null )
		{
			IMember[] members = slicer.getMembers();
			int memberCount = members.length;
	
			for (int k = 0; k < memberCount; k++)
			{
				ILevel level = members[k].getLevel();
				IHierarchy hierarchy = level.getHierarchy();
				IDimension dimension = hierarchy.getDimension();
	
				Map<IHierarchy, Set<ILevel>> hierarchiesToLevels = dimsToHierarchies.get(dimension);
	
				if (hierarchiesToLevels == null)
				{
					hierarchiesToLevels = new HashMap<IHierarchy, Set<ILevel>>();
					dimsToHierarchies.put(dimension, hierarchiesToLevels);
				}
	
				Set<ILevel> levels = hierarchiesToLevels.get(hierarchy);
	
				if (levels == null)
				{
					levels = new HashSet<ILevel>();
					hierarchiesToLevels.put(hierarchy, levels);
				}
	
				if ( includeAncestorLevels )
				{
					this.addAncestorsLevels(levels, level);
				}
				else
				{
					levels.add(level);
				}
			}		
		}
		return dimsToHierarchies;
	}

	/**
	 * Adds the level, then each level reached through getPreviousLevel until that returns null;
	 * because the target is a set, walks from sibling members share their common ancestors without
	 * duplicates.
	 */
	private void addAncestorsLevels(Set<ILevel> set, ILevel level)
	{
		ILevel currentLevel = level;
		
		while ( currentLevel != null )
		{
			set.add(currentLevel);
			currentLevel = currentLevel.getPreviousLevel();
		}
	}

	/**
	 * Writes one HierarchyInfo element per hierarchy, with four children that each name a property
	 * of that hierarchy; a null array writes nothing.
	 */
	private void dumpHierarchyInfo(XMLWriter xmlWriter, IHierarchy[] hierarchies)
	{
		if ( hierarchies == null )
		{
			return;
		}
		for (int j = 0; j < hierarchies.length; j++)
		{
			String hName = hierarchies[j].getUniqueName();
			
			xmlWriter.beginElement(ELEMENT_HIERARCHYINFO, -1);
			xmlWriter.attribute(ATTRIBUTE_NAME, hName);
	
			xmlWriter.beginElement(ELEMENT_UNAME, -1);
			xmlWriter.attribute(ATTRIBUTE_NAME, generateUniqueName(hName, "MEMBER_UNIQUE_NAME"));
			xmlWriter.endElement(); // UName
	
			xmlWriter.beginElement(ELEMENT_CAPTION, -1);
			xmlWriter.attribute(ATTRIBUTE_NAME, generateUniqueName(hName, "MEMBER_CAPTION"));
			xmlWriter.endElement(); // Caption
	
			xmlWriter.beginElement(ELEMENT_LNAME, -1);
			xmlWriter.attribute(ATTRIBUTE_NAME, generateUniqueName(hName, "LEVEL_UNIQUE_NAME"));
			xmlWriter.endElement(); // LName
	
			xmlWriter.beginElement( ELEMENT_LNUM, -1);
			xmlWriter.attribute(ATTRIBUTE_NAME, generateUniqueName(hName, "LEVEL_NUMBER"));
			xmlWriter.endElement(); // LNum
			
			xmlWriter.endElement(); // HierarchyInfo
		}
	}
	
	/**
	 * Joins a name and a property as name.[property]; for example, [Time] and LEVEL_NUMBER give
	 * [Time].[LEVEL_NUMBER].
	 */
	private String generateUniqueName(String part1, String part2)
	{
		StringBuilder buffer = new StringBuilder();
		buffer.append(part1);
		buffer.append(".[");
		buffer.append(part2);
		buffer.append("]");
		return buffer.toString();
	}
}
