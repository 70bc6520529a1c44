package com.norbevia.xqe.data.providers.olap.xmla.resultsets;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.util.IReleasable;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 *	An in-memory representation of all of the axes, tuples, members, and cell
 *  values obtained from an XMLA query.
 *  
 *  This {@link Object} is not thread-safe.
 */
public final class XMLADataset implements IReleasable
{
	public static final String EMPTY_STRING = "";
	
	public static final String NAME = "name";
	public static final String ORDINAL = "ordinal";
	public static final String NUM_AXES = "numAxes";

	/**
	 * Contains information about all of the axes in the dataset.
	 */
	public final class AxesInfo
	{
		/**
		 * An axis's ordinal is its index in this list, so lookup by ordinal depends on axes only
		 * ever being appended.
		 */
		private List<AxisInfo> axisInfoList = new ArrayList<AxisInfo>();
		
		private AxesInfo()
		{
		}
		
		/**
		 * Get the number of axes added so far.
		 * @return the total number of axes.
		 */
		public int numAxes()
		{
			return axisInfoList.size();
		}
		
		/**
		 * Adds a new axis; its ordinal is the number of axes added before it.
		 * @param name the name of the new axis.
		 * @return an {@link AxisInfo} describing the newly added axis.
		 */
		public AxisInfo addAxis(String name)
		{
			// The ordinal is the count of axes before this one. For example, the third axis added
			// gets ordinal 2.
			AxisInfo result = new AxisInfo(name, axisInfoList.size());
			axisInfoList.add(result);
			return result;
		}
		
		/**
		 * Gets information about the axis at a given ordinal.
		 * @param ordinal the ordinal of the desired axis.
		 * @return an {@link AxisInfo} describing the desired axis.
		 */
		public AxisInfo getAxisInfo(int ordinal)
		{
			return axisInfoList.get(ordinal);
		}
		
		/**
		 * Gets information about the axis with a given name.
		 * @param name the name of the desired axis.
		 * @return an {@link AxisInfo} describing the desired axis; {@code null} if there is no such axis.
		 */
		public AxisInfo getAxisInfo(String name)
		{
			// Linear search by exact name. If two axes share a name, the first one added wins.
			for(AxisInfo info : axisInfoList)
			{
				if (info.getName().equals(name))
				{
					return info;
				}
			}
			return null;
		}
		
		public void release()
		{
			// After release the list is null, so any other method on this object throws a
			// NullPointerException.
			if (null != axisInfoList)
			{
				for(AxisInfo info : axisInfoList)
				{
					info.release();
				}
				axisInfoList.clear();
				axisInfoList = null;
			}
		}
		
		public void dumpXML(XMLStreamWriter writer) throws XMLStreamException
		{
			writer.writeStartElement("AxesInfo");
			writer.writeAttribute(NUM_AXES, Integer.toString(numAxes()));
			// Axes are written in ordinal order, the same order they were added.
			for(int axisOrdinal=0; axisOrdinal < numAxes(); ++axisOrdinal)
			{
				AxisInfo axisInfo = getAxisInfo(axisOrdinal);
				axisInfo.dumpXML(writer);
			}
			writer.writeEndElement();
		}
	}

	/**
	 * Contains information about an axis.
	 */
	public final class AxisInfo
	{
		private String name = EMPTY_STRING;
		private int    ordinal = 0;
		private List<HierarchyInfo> hierarchies = new ArrayList<HierarchyInfo>();
		
		private AxisInfo(String theName, int theOrdinal)
		{
			this.name = theName;
			this.ordinal = theOrdinal;
		}
		
		/**
		 * Retrieves the name of the axis.
		 * @return the name of this axis; never {@code null}.
		 */
		public String getName()
		{
			return name;
		}
		
		/**
		 * Retrieves the ordinal of this axis.
		 * @return the ordinal of this axis.
		 */
		public int getOrdinal()
		{
			return ordinal;
		}
		
		/**
		 * Adds a new hierarchy to this axis.
		 * @param name the name of the new hierarchy; must not be {@code null}.
		 * @return a {@link HierarchyInfo} describing the newly added hierarchy.
		 */
		public HierarchyInfo addHierarchy(String name)
		{
			// The hierarchy ordinal is its position on this axis, counted from 0 in order of
			// addition.
			HierarchyInfo result = new HierarchyInfo(this, name, hierarchies.size());
			hierarchies.add(result);
			return result;
		}
		
		/**
		 * Get the number of hierarchies added to this axis.
		 * @return the total number of hierarchies added to this axis.
		 */
		public int numHierarchies()
		{
			return hierarchies.size();
		}
		
		/**
		 * Retrieves the collection of hierarchies for the current axis.
		 * @return an array of {@link HierarchyInfo} objects (i.e. this array has {@link #numHierarchies()} elements).
		 */
		public HierarchyInfo[] getHierarchies()
		{
			return hierarchies.toArray(new HierarchyInfo[0]);
		}
		
		/**
		 * Gets information about the hierarchy at a given ordinal (position).
		 * @param hierarchyOrdinal the ordinal of the desired hierarchy.
		 * @return a {@link HierarchyInfo} object describing the desired hierarchy.
		 */
		public HierarchyInfo getHierarchy(int hierarchyOrdinal)
		{
			return hierarchies.get(hierarchyOrdinal);
		}
		
		/**
		 * Gets information about the hierarchy with a given qualified name.
		 * @param name the qualified name of the hierarchy (e.g. {@code [Region].[Continent]}; must not be {@code null}.
		 * @return a {@link HierarchyInfo} object describing the desired hierarchy; may be {@code null} if there
		 * is no hierarchy on this axis with the given name.
		 */
		public HierarchyInfo getHierarchy(String name)
		{
			for(HierarchyInfo hierInfo : hierarchies)
			{
				if (hierInfo.getName().equals(name))
				{
					return hierInfo;
				}
			}
			return null;
		}
		
		/**
		 * Both steps null or empty per-hierarchy lookup data. clearTagMappings leaves the tag map
		 * null, so this can run only once, and propertyFromTag fails afterwards.
		 */
		public void clearTempHierarchyData()
		{
			for(HierarchyInfo hierInfo : hierarchies)
			{
				hierInfo.clearTagMappings();
				hierInfo.clearStringPools();
			}
		}
		
		public void release()
		{
			name = null;
			
			if (null != hierarchies)
			{
				hierarchies.clear();
				hierarchies = null;
			}
		}
		
		@Override
		public int hashCode()
		{
			// Built from the owning dataset and the ordinal, the same fields equals compares. The
			// name is not used.
			HashCodeBuilder hcb = new HashCodeBuilder();
			hcb.append(getDataset());
			hcb.append(ordinal);
			return hcb.toHashCode();
		}
		
		@Override
		public boolean equals(Object other)
		{
			if (this == other)
			{
				return true;
			}
			
			if (false == (other instanceof AxisInfo))
			{
				return false;
			}
			
			AxisInfo otherAxisInfo = (AxisInfo)other;
			
			// Reference comparison: axes from different datasets are unequal even when their
			// ordinals match.
			if ( getDataset() != otherAxisInfo.getDataset() )
			{
				return false;
			}
			
			return (ordinal == otherAxisInfo.ordinal);
		}
		
		public void dumpXML(XMLStreamWriter writer) throws XMLStreamException
		{
			writer.writeStartElement("AxisInfo");
			writer.writeAttribute(ORDINAL, Integer.toString(getOrdinal()));
			writer.writeAttribute(NAME, getName());
			writer.writeAttribute("numHierarchies", Integer.toString(numHierarchies()));
			for(int hierarchyOrdinal=0; hierarchyOrdinal < numHierarchies(); ++hierarchyOrdinal)
			{
				HierarchyInfo hierInfo = getHierarchy(hierarchyOrdinal);
				hierInfo.dumpXML(writer);
			}
			writer.writeEndElement();
		}
		
		private XMLADataset getDataset()
		{
			return XMLADataset.this.getDatasetRef();
		}
	}
	
	/**
	 * Maintains information about a hierarchy, including the collection
	 * of properties associated with the hierarchy.
	 */
	public final class HierarchyInfo
	{
		private AxisInfo							axis = null;
		private String								name = EMPTY_STRING;
		private int									ordinal = 0;
		/**
		 * TreeMaps, so getProperties returns properties in name order, not in index order.
		 */
		private Map<String, XMLAPropertyInfo>		nameToPropertyMap = new TreeMap<String, XMLAPropertyInfo>();
		private Map<String, XMLAPropertyInfo>		tagToPropertyMap = new TreeMap<String, XMLAPropertyInfo>();
		
		private HierarchyInfo(AxisInfo theAxis, String theName, int theOrdinal)
		{
			this.axis = theAxis;
			this.name = theName;
			this.ordinal = theOrdinal;
		}
		
		/**
		 * Retrieves the axis to which this hierarchy belongs.
		 * @return an {@link AxisInfo} describing the axis to which this hierarchy belongs.
		 */
		public AxisInfo getAxis()
		{
			return axis;
		}
		
		/**
		 * Retrieves the qualified name of the hierarchy (e.g. {@code [Region].[Continent]}).
		 * @return the qualified name of the hierarchy.
		 */
		public String getName()
		{
			return name;
		}
		
		/**
		 * Retrieves the ordinal (position) of the hierarchy on the axis.
		 * @return the ordinal of the hierarchy on the axis.
		 */
		public int getOrdinal()
		{
			return ordinal;
		}
		
		/**
		 * Creates a new property described by {@code propertyName} and associated with
		 * tag {@code tagName} in the XML stream.
		 * 
		 * @param tagName - the name of the XML tag in the response stream; never {@code null} or the empty string.
		 * @param propertyName - the name of the property to be associated with {@code tagName}; never {@code null} or the empty string.
		 */
		public void associateTagToProperty(String tagName, String propertyName)
		{
			associateTagToProperty(tagName, propertyName, null);
		}

		/**
		 * Creates a new property described by {@code propertyName} and associated with
		 * tag {@code tagName} in the XML stream.
		 * @param tagName - the name of the XML tag in the response stream; never {@code null} or the empty string.
		 * @param propertyName - the name of the property to be associated with {@code tagName}; never {@code null} or the empty string.
		 * @param defaultValue - the default value to be associated with the property; may be {@code null}.
		 */
		public void associateTagToProperty(String tagName, String propertyName, XMLAValue defaultValue)
		{
			// An existing property with the same name is reused for the new tag.
			XMLAPropertyInfo propertyInfo = nameToPropertyMap.get(propertyName);
			// A new name gets the next index, the count of distinct names so far. Indices
			// therefore run 0..numProperties()-1, matching the value array each XMLAMember
			// allocates.
			if (null == propertyInfo)
			{
				propertyInfo = new XMLAPropertyInfo(propertyName, defaultValue, nameToPropertyMap.size());
				nameToPropertyMap.put(propertyName, propertyInfo);
			}
			tagToPropertyMap.put(tagName, propertyInfo);
		}
		
		/**
		 * Retrieves information about the properties associated with this hierarchy.
		 * @return an array containing a {@link XMLAPropertyInfo} object for each property
		 * associated with this hierarchy.
		 */
		public XMLAPropertyInfo[] getProperties()
		{
			return nameToPropertyMap.values().toArray(new XMLAPropertyInfo[0]);
		}
		
		/**
		 * Retrieves information about a named property on this hierarchy.
		 * @param propertyName the name of the desired property; never {@code null} or the empty string.
		 * 
		 * This method may be invoked after all XML has been read (in which case, {@code propertyName} 
		 * must be fully-qualified, and this method will reduce to a simple lookup) OR it may be invoked 
		 * while XML is <em>still being read</em>.
		 * 
		 * If client-code calls this method before all of the data has been read, it is possible to provide a
		 * <em>partial</em> property name in {@code propertyName}. This functionality is convenience for
		 * situations where the qualified name of a property is not available when the information is first
		 * requested. In the earlier (i.e. <em>during a read</em>) scenario, this method searches the collection
		 * of properties associated with this hierarchy and returns the first property whose unqualified name
		 * is equal to {@code propertyName}
		 * 
		 * @return A {@link XMLAPropertyInfo} object describing the named property; may be {@code null}
		 * if this method is called <em>before reading is complete</em> and no property with the desired name is found.
		 */
		public XMLAPropertyInfo propertyFromName(String propertyName)
		{
			// The exact full name is tried first. The fallback walks properties in name order and
			// returns the first one whose unqualified name matches.
			XMLAPropertyInfo property = nameToPropertyMap.get(propertyName);
			if (property != null)
			{
				return property;
			}
			
			// Fall back to a match on the unqualified name.
			for(XMLAPropertyInfo p : nameToPropertyMap.values())
			{
				if (p.getUnqualifiedName().equals(propertyName))
				{
					return p;
				}
			}
			
			return null;
		}
		
		/**
		 * Retrieves information about the property corresponding to a named XML response tag.
		 * @param tagName the name of the XML tag that contains the property; must not be {@code null} or the empty string.
		 * @return a {@link XMLAPropertyInfo} object containing information about the requested property.
		 */
		public XMLAPropertyInfo propertyFromTag(String tagName)
		{
			return tagToPropertyMap.get(tagName);
		}
		
		/**
		 * Get the total number of properties associated with this hierarchy.
		 * @return the total number of properties associated with this hierarchy.
		 */
		public int numProperties()
		{
			return nameToPropertyMap.size();
		}
		
		/**
		 * Delete the tag to property mappings.
		 */
		public void clearTagMappings()
		{
			// The map is set to null, so a second call, or propertyFromTag afterwards, throws a
			// NullPointerException.
			tagToPropertyMap.clear();
			tagToPropertyMap = null;			
		}
		
		/**
		 * Clear the string pools associated with all of the properties for which this {@link HierarchyInfo} is responsible.
		 */
		public void clearStringPools()
		{
			for(XMLAPropertyInfo propInfo : nameToPropertyMap.values())
			{
				propInfo.getStringPool().clear();
			}
		}
		
		public void release()
		{
			this.axis = null;
			this.name = null;
			
			if (null != tagToPropertyMap)
			{
				tagToPropertyMap.clear();
				tagToPropertyMap = null;
			}
			if (null != nameToPropertyMap)
			{
				nameToPropertyMap.clear();
				nameToPropertyMap = null;
			}
		}
		
		@Override
		public int hashCode()
		{
			HashCodeBuilder hcb = new HashCodeBuilder();
			// Equality and hashing rest on the owning axis plus this ordinal. The name and
			// properties are not used.
			hcb.append(axis);
			hcb.append(ordinal);
			return hcb.toHashCode();
		}
		
		@Override
		public boolean equals(Object other)
		{
			if (this == other)
			{
				return true;
			}
			
			if (false == (other instanceof HierarchyInfo))
			{
				return false;
			}
			
			HierarchyInfo otherHierInfo = (HierarchyInfo)other;
			
			if ( axis != otherHierInfo.axis )
			{
				return false;
			}
			
			return (ordinal == otherHierInfo.ordinal);
		}
		
		public void dumpXML(XMLStreamWriter writer) throws XMLStreamException
		{
			writer.writeStartElement("HierarchyInfo");
			writer.writeAttribute(ORDINAL, Integer.toString(getOrdinal()));
			writer.writeAttribute(NAME, getName());
			for(XMLAPropertyInfo propInfo : getProperties())
			{
				propInfo.dumpXML(writer);
			}
			writer.writeEndElement();
		}
	}
	
	/**
	 * Information about the properties associated with a cell.
	 *
	 */
	public final class CellInfo
	{
		private Map<String, XMLAPropertyInfo>		nameToPropertyMap = new TreeMap<String, XMLAPropertyInfo>();
		private Map<String, XMLAPropertyInfo>		tagToPropertyMap = new TreeMap<String, XMLAPropertyInfo>();
		
		private CellInfo()
		{
		}
		
		/**
		 * Creates a new property described by {@code propertyName} and associated with
		 * tag {@code tagName} in the XML stream.
		 * @param tagName - the name of the XML tag in the response stream; never {@code null} or the empty string.
		 * @param propertyName - the name of the property to be associated with {@code tagName}; never {@code null} or the empty string.
		 */
		public void associateTagToProperty(String tagName, String propertyName)
		{
			// The index counts tags, not names. Mapping a second tag to an existing name replaces
			// that name's entry in nameToPropertyMap.
			XMLAPropertyInfo propertyInfo = new XMLAPropertyInfo(propertyName, null, tagToPropertyMap.size());
			tagToPropertyMap.put(tagName, propertyInfo);
			nameToPropertyMap.put(propertyName, propertyInfo);
		}

		/**
		 * Creates a new property described by {@code propertyName} and associated with
		 * tag {@code tagName} in the XML stream.
		 * @param tagName - the name of the XML tag in the response stream; never {@code null} or the empty string.
		 * @param propertyName - the name of the property to be associated with {@code tagName}; never {@code null} or the empty string.
		 * @param defaultValue - the default value to be associated with the property; may be {@code null}.
		 */
		public void associateTagToProperty(String tagName, String propertyName, XMLAValue defaultValue)
		{
			// Same indexing as the two-argument form, with a caller-supplied default value.
			XMLAPropertyInfo propertyInfo = new XMLAPropertyInfo(propertyName, defaultValue, tagToPropertyMap.size());
			tagToPropertyMap.put(tagName, propertyInfo);
			nameToPropertyMap.put(propertyName, propertyInfo);
		}
		
		/**
		 * Retrieves information about the properties associated with cells generated 
		 * by the current query.
		 * @return an array containing a {@link XMLAPropertyInfo} object for each property
		 * associated with a cell in the current result set.
		 */
		public XMLAPropertyInfo[] getProperties()
		{
			return nameToPropertyMap.values().toArray(new XMLAPropertyInfo[0]);
		}
		
		/**
		 * Retrieves information about the property with a given name.
		 * @param propertyName the name of the desired property; must not be {@code null} or the empty string.
		 * @return A {@link XMLAPropertyInfo} object describing the named property; may be {@code null}.
		 */
		public XMLAPropertyInfo propertyFromName(String propertyName)
		{
			return nameToPropertyMap.get(propertyName);
		}
		
		/**
		 * Retrieves information about the property corresponding to a named XML response tag.
		 * @param tagName the name of the XML tag that contains the property; must not be {@code null} or the empty string.
		 * @return a {@link XMLAPropertyInfo} object containing information about the requested property.
		 */
		public XMLAPropertyInfo propertyFromTag(String tagName)
		{
			return tagToPropertyMap.get(tagName);
		}
		
		/**
		 * Get the total number of properties associated with cells in the current query.
		 * @return the total number of properties associated with cells in the current query.
		 */
		public int numProperties()
		{
			return nameToPropertyMap.size();
		}
		
		/**
		 * Delete the tag to property mappings.
		 */
		public void clearTagMappings()
		{
			tagToPropertyMap.clear();
			tagToPropertyMap = null;			
		}
		
		/**
		 * Clear the string pools associated with all of the properties for which this {@link CellInfo} is responsible.
		 */
		public void clearStringPools()
		{
			for(XMLAPropertyInfo propInfo : nameToPropertyMap.values())
			{
				propInfo.getStringPool().clear();
			}
		}
		
		public void release()
		{
			if (null != tagToPropertyMap)
			{
				tagToPropertyMap.clear();
				tagToPropertyMap = null;
			}
			if (null != nameToPropertyMap)
			{
				nameToPropertyMap.clear();
				nameToPropertyMap = null;
			}
		}
		
		@Override
		public boolean equals(Object other)
		{
			if (this == other)
			{
				return true;
			}
			
			if (false == (other instanceof CellInfo))
			{
				return false;
			}
			
			CellInfo otherCellInfo = (CellInfo)other;
			// All CellInfo instances of one dataset compare equal. Each dataset creates exactly
			// one.
			return (getDataset() == otherCellInfo.getDataset());
		}
		
		@Override
		public int hashCode()
		{
			// XMLADataset does not override hashCode, so this is the dataset's identity hash.
			return getDataset().hashCode();
		}

		public void dumpXML(XMLStreamWriter writer) throws XMLStreamException
		{
			writer.writeStartElement("CellInfo");
			for(XMLAPropertyInfo propInfo : getProperties())
			{
				propInfo.dumpXML(writer);
			}
			writer.writeEndElement();
		}
		
		private XMLADataset getDataset()
		{
			return XMLADataset.this.getDatasetRef();
		}
	}
	
	/**
	 * Represents an axis.  Contains information about the axis itself, as
	 * well as the tuples for members found on the axis.
	 */
	public final class Axis
	{
		private final AxisInfo axisInfo;
		private ITupleSet tupleSet = null;
		
		private Axis(AxisInfo theAxisInfo, ITupleSet theTupleSet)
		{
			this.axisInfo = theAxisInfo;
			this.tupleSet = theTupleSet;
		}

		/**
		 * Retrieves information about the axis.
		 * @return an {@link AxisInfo} object describing this axis; never {@code null}.
		 */
		public AxisInfo getAxisInfo()
		{
			return axisInfo;
		}
		
		/**
		 * Retrieves the ordinal (position) of the axis.
		 * @return a numeric identifier of the axis' position.
		 */
		public int getOrdinal()
		{
			return axisInfo.getOrdinal();
		}
		
		/**
		 * Retrieves the name of the axis.
		 * @return the name of this axis; never {@code null}.
		 */
		public String getName()
		{
			return axisInfo.getName();
		}
		
		/**
		 * Retrieves the number of tuples added to this axis.
		 * @return the total number of tuples associated with this axis.
		 */
		public long numTuples()
		{
			return tupleSet.size();
		}
		
		/**
		 * Retrieves the set of tuples on this axis.
		 * @return an {@link ITupleSet} instance that defines the tuples on this axis.
		 */
		public ITupleSet getTupleSet()
		{
			return tupleSet;
		}
		
		public void release()
		{
			this.tupleSet = null;
		}
		
		@Override
		public int hashCode()
		{
			return axisInfo.hashCode();
		}
		
		@Override
		public boolean equals(Object other)
		{
			if (this == other)
			{
				return true;
			}
			
			if (false == (other instanceof Axis))
			{
				return false;
			}
			
			Axis otherAxis = (Axis)other;
			
			// Identity comparison of AxisInfo, consistent with hashCode delegating to it.
			return (this.axisInfo == otherAxis.axisInfo);
		}
		
		public void dumpXML(XMLStreamWriter writer) throws XMLStreamException
		{
			writer.writeStartElement("Axis");
			writer.writeAttribute(ORDINAL, Integer.toString(getOrdinal()));
			writer.writeAttribute(NAME, getName());
			getTupleSet().dumpXML(writer);
			writer.writeEndElement();
		}
	}
	
	private AxesInfo axesInfo = new AxesInfo();
	private CellInfo cellInfo = new CellInfo();
	private List<Axis> axisList = new ArrayList<Axis>();
	/**
	 * Keyed by cell ordinal and sorted, so iteration is ascending. Putting a second cell with the
	 * same ordinal replaces the first.
	 */
	private SortedMap<Integer, XMLACell> cellMap = new TreeMap<Integer, XMLACell>();

	/**
	 * -1 means not yet computed. Once computed the value is cached, so axes added later are not
	 * counted.
	 */
	private int numCoordinates = -1;
	private BitSet nullStateMap = null;
	
	public AxesInfo getAxesInfo()
	{
		return axesInfo;
	}
	
	public CellInfo getCellInfo()
	{
		return cellInfo;
	}
	
	public int numAxes()
	{
		return getAxesInfo().numAxes();
	}
	
	public Axis addAxis(String axisName, ITupleSet tupleSet)
	{
		// The axis name must already be declared through AxesInfo.addAxis; otherwise this throws.
		AxisInfo axisInfo = axesInfo.getAxisInfo(axisName);
		if (null == axisInfo)
		{
			throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Unknown axis: " + axisName); //$NON-NLS-1$
		}
		
		Axis result = new Axis(axisInfo, tupleSet);
		axisList.add(result);
		return result;
	}
	
	public Axis getAxis(int axisOrdinal)
	{
		return axisList.get(axisOrdinal);
	}
	
	public Axis getAxis(String axisName)
	{
		for(Axis axis : axisList)
		{
			if (axis.getName().equals(axisName))
			{
				return axis;
			}
		}
		return null;
	}
	
	public int numCoordinates()
	{
		if (numCoordinates < 0)
		{
			// Zero when no axes are declared or none have tuple sets added.
			if (0 == axesInfo.numAxes() || axisList.isEmpty())
			{
				numCoordinates = 0;
			}
			else
			{
				numCoordinates = 1;
				for(Axis axis : axisList)
				{
					// The product of the tuple counts, e.g. 3 column tuples by 4 row tuples gives
					// 12. The long product is narrowed to int by the compound assignment.
					numCoordinates *= axis.numTuples();
				}
			}
		}
		return numCoordinates;
	}
	
	/**
	 * Get the cell at the given ordinal.
	 * @param currentOrdinal - the cell ordinal.
	 * @return a {@link XMLACell}; may be {@code null}.
	 */
	public XMLACell getCell(int currentOrdinal)
	{
		return cellMap.get(currentOrdinal);
	}
	
	/**
	 * Get an {@link Iterator} that can be used to loop over all cells.
	 * @return an unmodifiable {@link Iterator} over {@link XMLACell} instances.  The cells
	 * are in ascending order of cell ordinal.
	 */
	public Iterator<XMLACell> cellIterator()
	{
		return Collections.unmodifiableCollection(cellMap.values()).iterator();
	}
	
	public void putCell(XMLACell c)
	{
		cellMap.put( c.getOrdinal(), c );
	}
	
	/**
	 * Determines the NULL state of all of the cells in the {@link XMLADataset}.
	 * 
	 * The NULL state of the {@link XMLADataset} is strictly positional with respect to the {@link XMLACell} instances.
	 * <ul>
	 * <li>If .get(i) == true, then the i'th {@link XMLACell} is <strong>NOT</strong> null, and</li>
	 * <li>If .get(i) == false, then the i'th {@link XMLACell} <strong>IS</strong> null.</li>
	 * </ul>
	 * @return a {@link BitSet} describing the NULL state of the {@link XMLADataset}; never {@code null}.
	 */
	public BitSet getNullStateMap()
	{
		if (null == nullStateMap)
		{
			// Built once and cached, so cells put after the first call are not reflected. The
			// constructor argument only sizes the set.
			nullStateMap = new BitSet(this.numCoordinates());
			
			for(XMLACell c : cellMap.values())
			{
				// A set bit means a cell exists at that ordinal. Cells absent from the map read as
				// null.
				nullStateMap.set( c.getOrdinal() );
			}
		}
		
		return nullStateMap;
	}
	
	public void release()
	{
		if (null != axesInfo)
		{
			axesInfo.release();
			axesInfo = null;
		}
		
		if (null != cellInfo)
		{
			cellInfo.release();
			cellInfo = null;
		}
		
		if (null != axisList)
		{
			for(Axis axis : axisList)
			{
				axis.release();
			}
			axisList.clear();
			axisList = null;
		}
		
		if (null != cellMap)
		{
			cellMap.clear();
			cellMap = null;
		}
	}

	public void dumpXML(XMLStreamWriter writer) throws XMLStreamException
	{
		writer.writeStartElement("XMLADataset");
		getAxesInfo().dumpXML(writer);
		getCellInfo().dumpXML(writer);

		writer.writeStartElement("Axes");
		writer.writeAttribute(NUM_AXES, Integer.toString(numAxes()));
		for(Axis axis : this.axisList)
		{
			axis.dumpXML(writer);
		}
		writer.writeEndElement();
		
		writer.writeStartElement("CellData");
		writer.writeAttribute("numCoordinates", Long.toString(this.numCoordinates()));
		
		Iterator<XMLACell> cellIter = cellIterator();
		while(cellIter.hasNext())
		{
			XMLACell cell = cellIter.next();
			cell.dumpXML(writer);
		}
		writer.writeEndElement();
		writer.writeEndElement();
	}
	
	/**
	 * Gives the inner classes access to the enclosing dataset for equals and hashCode.
	 */
	private XMLADataset getDatasetRef()
	{
		return this;
	}
}
