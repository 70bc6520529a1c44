/*
 * Builds a sorted set of dimension property names from query restrictions: the comma-separated
 * property list given in the restrictions, plus, when a dimension unique name is given, a
 * display-property name and the dimension's key property. The constructor does all the work
 * through loadDimensionProperties, so the getters only read the finished set. printProperties,
 * getPropertiesName and getAllProperies then expose that set as a comma-prefixed string, as bare
 * names cut from the last bracket, or as a flag.
 */
package com.norbevia.xqe.data.providers.olap.snwodp;

import com.norbevia.xqe.data.providers.olap.IRestrictions;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.data.providers.olap.snwodp.SNWODPUtility.DisplayPropertiesForCaption;
import com.norbevia.xqe.data.providers.olap.snwodp.SNWODPUtility.SNWODPNameUtils;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IProperty;

import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public class SNWODPDimensionProperties {

	/**
	 * Sorted and free of duplicates; replaced as a whole when the restrictions carry an explicit
	 * property list.
	 */
	private TreeSet<String> dimProperties = null;
	/**
	 * Stays empty unless at least one property ends up in dimProperties, in which case it becomes
	 * "S".
	 */
	private String allProperies = "";
	public SNWODPDimensionProperties (IRestrictions restrictions) {
		loadDimensionProperties (restrictions);	
	}
	private void loadDimensionProperties (IRestrictions restrictions) {
		dimProperties = new TreeSet<String>();
		ICube cube = (ICube)restrictions.getValueOf(RestrictionType.CUBE_OBJECT, null);

		String dimUname = (String)restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME, null);
		String theDimensionProperties = (String) restrictions.getValueOf(RestrictionType.DIMENSION_PROPERTIES, null);

		// An explicit list replaces the empty set built above; a null or empty value leaves the
		// set empty before the dimension-based additions below.
		if (theDimensionProperties != null && theDimensionProperties.length() != 0) { 
			dimProperties = getProperties(theDimensionProperties);
		}
		// With a dimension unique name, the caption and key properties are added to the list
		if (dimUname != null) {
			String configPropertyName = SNWODPConfig.instance().getDisplayProperty().toUpperCase();
			// When the configured display property, compared in upper case, is the caption one,
			// nothing extra is added; any other choice adds that display property's
			// dimension-prefixed name.
			if(!configPropertyName.equals(DisplayPropertiesForCaption.CAPTION.getPropertyName())) {
				DisplayPropertiesForCaption displayProperty = DisplayPropertiesForCaption.getDisplayProperty(configPropertyName); 	
				String prefix = displayProperty.getDimensionPrefix();
				String captionProperty = SNWODPNameUtils.makeDimPropertyName(prefix, dimUname);
				if (!dimProperties.contains(captionProperty)) { 
					dimProperties.add(captionProperty); 
				} 
			} 

			String key = SNWODPNameUtils.getPropertyKeyName(dimUname);
			TreeSet<String> properties = null;
			if (cube != null) { 
				properties = getDimensionProperties(cube, dimUname);

			} 

			// With a cube, the key is added only if it is one of the first level's custom
			// properties, so a cube lacking it adds nothing; without a cube the key is always
			// added.
			if (cube != null && properties != null && properties.contains(key)) { 
				if (!dimProperties.contains(key)) { 
					dimProperties.add(key); 
				} 
			} else if (cube == null) { 
				if (!dimProperties.contains(key)) { 
					dimProperties.add(key); 
				} 
			} 
		} 		
		if (!dimProperties.isEmpty()) {
			allProperies = "S";
		}
	}
	
	public String printProperties() {
		StringBuilder properies = new StringBuilder();
		if (dimProperties != null && !dimProperties.isEmpty()) {
			Iterator<String> propertyIt = dimProperties.iterator();
			while (propertyIt.hasNext()) {
				// Each name is preceded by the separator, so the set {A, B} prints as ", A, B" and
				// an empty set prints as an empty string.
				properies.append (", ");
				properies.append(propertyIt.next());
			}	
		}
		return properies.toString();
	}
	
	public TreeSet<String> getDimensionProperties() {
		return dimProperties;
	}
	
	private TreeSet<String> getProperties (String theDimensionProperties) {
		// For example "A, B ,A" splits and trims to the set {A, B}.
		String[] tokens = theDimensionProperties.split(",");
		TreeSet<String> properties = new TreeSet<String>(); 
		for (String prop: tokens) {
			properties.add(prop.trim());
		}		
		return properties;
	}
	
	public TreeSet<String> getPropertiesName() {		
		TreeSet<String> properties = new TreeSet<String>();
		for (String prop : dimProperties) {
			properties.add(getPropertyName(prop));
		}	
		return properties;
	}

	private String getPropertyName(String property) {	
		int index = property.lastIndexOf('[');
		String propertyName = property;
		// For "[Dim].[Prop]" the last '[' is at 6, giving "Prop"; the final character is dropped
		// as the closing bracket. A name whose only '[' is at position 0, or that has none, is
		// returned whole.
		if (index > 0) {
			propertyName = property.substring(index + 1, property.length() - 1);
		}			
		return propertyName;
	}	


	private TreeSet<String> getDimensionProperties(final ICube cube, final String dimName) {

		IDimension dimension = cube.getDimension(dimName);
		// Falls back to the first hierarchy when there is no default, then reads only the first
		// level's member properties and keeps the custom ones by unique name.
		IHierarchy hierarchy = dimension.getDefaultHierarchy(); 
		if (hierarchy == null) {
			hierarchy = dimension.getHierarchy(0);
		}
		ILevel level = hierarchy.getLevel(0);
		List<IProperty> propertyList = level.getMemberProperties();
		TreeSet<String> properties = new TreeSet<String>();
		for (IProperty property: propertyList) {
			if (property.isCustomProperty()) {
				properties.add(property.getUniqueName());
			}
		}
		return properties;
	}
	public String getAllProperies() {
		return allProperies;
	}
}
