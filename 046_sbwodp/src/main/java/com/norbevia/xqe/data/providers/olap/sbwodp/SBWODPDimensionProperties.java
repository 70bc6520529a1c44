package com.norbevia.xqe.data.providers.olap.sbwodp;

import com.norbevia.xqe.data.providers.olap.IRestrictions;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IProperty;

import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * This class is responsible to take care about the dimension properties and other properties 
 * which need to be retrieved from the server
 */
public class SBWODPDimensionProperties {
	/**
	 * Tree set for all the dimensional properties to retrieve
	 *  
	 */
	private TreeSet<String> dimProperties = null;
	
	/**
	 * Set to "S" when there are dimensional properties to retrieve
	 * 
	 */
	private String allProperies = "";
	
	/**
	 * Constructor
	 */
	public SBWODPDimensionProperties(IRestrictions restrictions)
	{
		loadDimensionProperties(restrictions);
	}
	
	/**
	 * Method to load all the properties into dimProperties tree set
	 */
	private void loadDimensionProperties(IRestrictions restrictions)
	{
		// Always starts with an empty set, so the getters never return null after construction.
		dimProperties = new TreeSet<String>();
		ICube cube = (ICube)restrictions.getValueOf(RestrictionType.CUBE_OBJECT,null);
		String dimUname = (String)restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME,null);
		String theDimensionProperties = (String)restrictions.getValueOf(RestrictionType.DIMENSION_PROPERTIES,null);
		// User-supplied properties form the initial set, replacing the empty set.
		if (theDimensionProperties != null && theDimensionProperties.length() != 0)
		{
			//ok user provided some properties which we need to bring..
			dimProperties = getProperties(theDimensionProperties);
		}
		if (dimUname != null)
		{
			//we are pulling properties off a attribute and so we need to add the key too.
			//but the key may not be exposed by server,
			//so check the cube for it, and if not exposed then dont pull it.
			String configPropertyName = SBWODPConfig.instance().getDisplayProperty().toUpperCase();
			// A display property other than caption adds its prefixed property name for the
			// dimension.
			if (!configPropertyName.equals(SBWODPUtility.DisplayPropertiesForCaption.CAPTION.getPropertyName()))
			{
				SBWODPUtility.DisplayPropertiesForCaption displayProperty = SBWODPUtility.DisplayPropertiesForCaption.getDisplayProperty(configPropertyName);
				String prefix = displayProperty.getDimensionPrefix();
				String captionProperty = SBWODPUtility.SBWODPNameUtils.makeDimPropertyName(prefix, dimUname);
				if (!dimProperties.contains(captionProperty))
				{
					dimProperties.add(captionProperty);
				}
			}
			String key = SBWODPUtility.SBWODPNameUtils.getPropertyKeyName(dimUname);
			TreeSet<String> properties = null;
			if (cube != null)
			{
				properties = getDimensionProperties(cube,dimUname);
			}
			// With a cube, the key is added only if the first level of the dimension exposes it as
			// a custom property; with no cube it is always added.
			if (cube != null && properties != null && properties.contains(key))
			{
				//cube provided and keys are exposed by server.
				if (!dimProperties.contains(key))
				{
					dimProperties.add(key);
				}
			}
			else if (cube == null && !dimProperties.contains(key))
			{
				//no cube to check against, so we need to add the key property.
				dimProperties.add(key);
			}
		}
		// The "S" flag is set only when at least one property was collected; otherwise it stays
		// empty.
		if (dimProperties.size() > 0)
			allProperies = "S"; 
	}
	
	
	/**
	 * Method to print all the properties present in dimProperties tree set
	 */
	public String printProperties()
	{
		StringBuilder properies = new StringBuilder();
		
		if(dimProperties != null && dimProperties.size() != 0)
		{
			Iterator<String> propertyIt = dimProperties.iterator();
			
			while (propertyIt.hasNext()) {
				
				// Every entry, including the first, is preceded by ", ", so "a" and "b" give ", a,
				// b"; an empty set gives "".
				properies.append(", ");
				properies.append(propertyIt.next());
			}
		}
		return properies.toString();
	}
	
	/**
	 * getter function for dimProperties variable 
	 */
	public TreeSet<String> getDimensionProperties(){
		return dimProperties;
	}
	
	/**
	 * Utility method to get List of Properties from input String
	 * which will be used in case of user has provided some properties
	 * @param theDimensionProperties
	 */
	private TreeSet<String> getProperties(String theDimensionProperties)
	{
		// Tokens are trimmed and deduplicated by the set, so "a, b,a" gives {a, b}; an empty token
		// between commas is kept as "".
		String[] tokens = theDimensionProperties.split(",");
		TreeSet<String> properties = new TreeSet<String>();
		
		for (String prop: tokens) {
			properties.add(prop.trim());
		}
		return properties;
	}
	
	/**
	 * will return the property names 
	 */
	public TreeSet<String> getPropertiesName () {
		
		TreeSet<String> properties = new TreeSet<String>();
		for (String prop: dimProperties) {
			properties.add(getPropertyName(prop));
		}
		return properties;
	}
	
	// Strips the last bracketed segment, e.g. "[a].[b]" gives "b"
	private String getPropertyName(String property){
		
		int index = property.lastIndexOf("[");
		String propertyName = property;
		
		// A bracket at position 0, as in "[b]", gives index 0, so the name is returned unchanged.
		if (index > 0) {
			// Assumes the name ends with "]"; the last character is dropped unconditionally.
			propertyName = property.substring(index + 1, property.length() -1);
		}
		return propertyName;
	}
	
	
	/**
	 * Returns the custom properties of the first level of the default hierarchy
	 * (or of the first hierarchy if there is no default)
	 */
	private TreeSet<String> getDimensionProperties(ICube cube, String dimName)
	{
		IDimension dimension = cube.getDimension(dimName);
		IHierarchy hierarchy = dimension.getDefaultHierarchy();
		
		// Falls back to hierarchy 0 when there is no default hierarchy.
		if(hierarchy == null)
			hierarchy = dimension.getHierarchy(0);
		
		// Only the first level's member properties are checked.
		ILevel level = hierarchy.getLevel(0);
		
		List<IProperty> propertyList = level.getMemberProperties();
		
		TreeSet<String> properties = new TreeSet<String>();
		
		for (IProperty property : propertyList) {
			
			if( property.isCustomProperty())
				properties.add(property.getUniqueName());
		}
		
		return properties;
	}

	/**
	 * getter function for allProperties
	 */
	public String getAllProperies() {
	
		return allProperies;
	}



	
	
}
