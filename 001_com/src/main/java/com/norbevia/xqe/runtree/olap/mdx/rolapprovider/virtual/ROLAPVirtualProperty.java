package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.StringType;
import com.norbevia.xqe.exception.XQEMessageKeys_not_retranslatable;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Property;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPLevel;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPProperty;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPContext;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.IROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaAttribute;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaLevel;
import com.norbevia.xqe.util.AbstractSingleLocaleString;
import com.norbevia.xqe.util.ILocalizedString;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.util.LocaleUtility;
import com.norbevia.xqe.util.LocalizedString;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Property of a virtual level that may merge several source properties; the first added source
 * supplies the caption when present.
 */
public class ROLAPVirtualProperty extends Property implements IROLAPProperty {
	
	public static final String MEMBER_KEY_PROPERTY_NAME = "MEMBER_KEY";
	
	public static final String SPACE = " ";
	
	/**
	 * Holds only non-null cubes, so its indexes need not match allSourceProperties.
	 */
	private List<IROLAPCube> sourceCubesForProperties = new ArrayList<IROLAPCube>();
	private List<IProperty> allSourceProperties = new ArrayList<IProperty>();
	
	public ROLAPVirtualProperty(String name) {
		super(name);
	}
	
	/**
	 * Level must be non-null; dimension and hierarchy are copied from it.
	 */
	public ROLAPVirtualProperty(String name, ILevel level) {
		super(name);
		super.setLevel(level);
		super.setDimension(level.getDimension());
		super.setHierarchy(level.getHierarchy());
	}
	
	public IROLAPHierarchy getROLAPHierarchy() {
		return (IROLAPHierarchy) getHierarchy();
	}
	
	public IROLAPLevel getROLAPLevel() {
		return (IROLAPLevel) getLevel();
	}
	
	/**
	 * Resolves the caption for the request's run locale, falling back to the unlocalized caption
	 * and then to the plain name.
	 */
	public String getCaption() {
		ILocalizedString lcCaption = getLocalizedCaption();

		String lzCaption = null;
		
		// Get the default locale for the current cube 
		// (need to be certain it is a supported locale)
		Locale runLocale = ExecutionEnvironmentContext.getExecutionEnvironment().getRequestEnvironment().getRunLocale();
		
		String locale = LocaleConverter.localeToStr(runLocale);
		
		if (lcCaption != null) {
			// The run locale may not be one the caption carries, so it is mapped to a supported
			// one, defaulting to the cube's locale.
			locale = LocaleUtility.getSupportedLocale(locale, lcCaption, getROLAPLevel().getROLAPDimension().getROLAPCube().getDefaultLocale());
			lzCaption = lcCaption.toString(locale);
			if (lzCaption == null)
				lzCaption = lcCaption.toString();
		}
		
		if (lzCaption == null) {
			lzCaption = super.getName();
		}

		return lzCaption;
	}
	
	public ILocalizedString getLocalizedCaption() {
		if (getInitialSourceProperty() != null &&
				getInitialSourceProperty() instanceof IROLAPProperty) {
			if (getInitialSourceProperty().getDimension().isShareable())
			{
				// A shareable dimension's caption depends on the current cube, so the first source
				// cube is made current for the call and the previous one restored afterwards.
				String previousCurrentCubeName = ROLAPContext.getCurrentCubeName();
				ROLAPContext.removeCurrentCubeName(previousCurrentCubeName != null);
				// Assumes at least one source cube was added with a non-null cube; otherwise
				// get(0) throws.
				ROLAPContext.setCurrentCubeName(sourceCubesForProperties.get(0).getName());
				try {
					return ((IROLAPProperty) getInitialSourceProperty()).getLocalizedCaption();
				}
				finally {
					ROLAPContext.removeCurrentCubeName(true);
					if (previousCurrentCubeName != null)
					{
						ROLAPContext.setCurrentCubeName(previousCurrentCubeName);
					}
				}
			}
			else
			{
				return ((IROLAPProperty) getInitialSourceProperty()).getLocalizedCaption();
			}
		}
		
		ILocalizedString caption = null;
		StringBuilder newCaption = new StringBuilder();
		
		// The member key caption is built from the level caption, or the hierarchy caption for
		// parent-child hierarchies, with a localized key suffix for every supported locale.
		if (getUniqueName().equals(ROLAPVirtualProperty.MEMBER_KEY_PROPERTY_NAME)) {
			// Since businesskey is applied to all properties
			// Need to add " Key" to the end of the businesskey
			// Run through all locales and set the localized caption
			ILocalizedString parentObjectCaption;
			if (getHierarchy().isParentChild())
				parentObjectCaption = ((IROLAPHierarchy) getHierarchy()).getLocalizedCaption();
			else
				parentObjectCaption = ((IROLAPLevel) getLevel()).getLocalizedCaption();
			String defaultLocale = parentObjectCaption.getDefaultLocale();
			String defaultCaption = constructPropertyCaption(defaultLocale, parentObjectCaption.toString()); 
			caption = new LocalizedString(defaultLocale, defaultCaption);
			for (String locale : parentObjectCaption.getSupportedLocales()) {
				String localeCaption = parentObjectCaption.toString(locale);
				caption.put(locale, constructPropertyCaption(locale, localeCaption));				
			}
		}
		else {
			newCaption.append(super.getCaption());
		}

		// Any other property gets a single-locale caption in the cube's default locale.
		if (caption == null) {
			caption = AbstractSingleLocaleString.getSingleLocaleString(getROLAPLevel().getROLAPDimension().getROLAPCube().getDefaultLocale(), newCaption.toString());
		}

		return caption;
	}

	private String constructPropertyCaption(String locale, String propertyName) {
		// With a null locale or name the inherited caption is used unchanged.
		if (propertyName == null || locale == null)
			return super.getCaption();
		
		StringBuilder newCaption = new StringBuilder();
		// Convert the xqe locale string into a Locale for the message lookup
		Locale localeObject = LocaleConverter.strToLocale(locale);
		if (getUniqueName().equals(ROLAPVirtualProperty.MEMBER_KEY_PROPERTY_NAME)) {
			// Since businesskey is applied to all properties
			// Need to add " Key" to the end of the businesskey
			newCaption.append(propertyName).append(SPACE + XQEMessages.getMessage(XQEMessageKeys_not_retranslatable.LOC_KEY_SUFFIX, localeObject)); 
		}
		else {
			newCaption.append(propertyName);
		}
		return newCaption.toString();
	}
	
	/**
	 * Built once and cached; parent-child properties are qualified by the hierarchy, others by the
	 * level.
	 */
	public String getUniqueName() {
		// If uniqueName has not been initialized yet then do it now for speed/memory purposes.
		if (uniqueName == null) {
			uniqueName =  UniqueNameGenerator.createUniqueName(getName());
			if (hierarchy != null && hierarchy.isParentChild()) {
				uniqueName = UniqueNameGenerator.join(hierarchy.getUniqueName(), uniqueName);
			}
			else if (level != null) {
				uniqueName = UniqueNameGenerator.join(level.getUniqueName(), uniqueName);
			}
		}

		return uniqueName;
	}
	
	/**
	 * Cached after the first call. Business keys of the source levels win, then captions, then
	 * last level keys, then the default string type.
	 */
	public IDataType getDataType() {
		if (dataType != null) {
			return dataType;
		}
		
		// Need to set the datatype
		// Loop thru all the metaLevels and use their attributes
		// to figure out the datatype, falling back to a string type
		ROLAPVirtualLevel virtualLevel = (ROLAPVirtualLevel) getLevel();
		// Assumes the level is a ROLAPVirtualLevel; another level type throws ClassCastException.
		List<ROLAPMetaLevel> sourceMetaLevels = virtualLevel.getSourceMetaLevels();
		// Roll thru the BusinessKeys...
		for (ROLAPMetaLevel sourceMetaLevel : sourceMetaLevels) {
			ROLAPMetaAttribute businessKeyAttribute = sourceMetaLevel.getBusinessKey();
			if (businessKeyAttribute != null) {
				// Set the dataType
				dataType = businessKeyAttribute.getDataType();
				return dataType;
			}
		}
		
		// Next try the caption attribute
		for (ROLAPMetaLevel sourceMetaLevel : sourceMetaLevels) {
			ROLAPMetaAttribute businessKeyAttribute = sourceMetaLevel.getCaption();
			if (businessKeyAttribute != null) {
				// set the dataTypeToReturn
				dataType = businessKeyAttribute.getDataType();
				// dataType is now non-null, so this call returns at once.
				return getDataType();
			}
		}
		
		// Finally try the last level key
		for (ROLAPMetaLevel sourceMetaLevel : sourceMetaLevels) {
			ROLAPMetaAttribute businessKeyAttribute = sourceMetaLevel.getLastLevelKey();
			if (businessKeyAttribute != null) {
				// set the dataTypeToReturn
				dataType = businessKeyAttribute.getDataType();
				return dataType;
			}
		}
		
		dataType = StringType.DEFAULTSTRINGTYPE;
		return dataType;
	}

	/**
	 * Add a virtual source property entry to the VirtualProperty.
	 * 
	 */
	public void addSourceProperty(IProperty property, IROLAPCube sourceCube) {
		// The property is kept even when its cube is null, so the two lists can differ in length.
		if (sourceCube != null)
			sourceCubesForProperties.add(sourceCube);
		allSourceProperties.add(property);
	}
	
	/**
	 * Retrieves the initial source property for the property. 
	 */
	public IProperty getInitialSourceProperty() {
		// Null when no source was added; callers then build the caption themselves.
		if (allSourceProperties.size() > 0) {
			return allSourceProperties.get(0);
		}
		return null;
	}
	
	/**
	 * Retrieves a complete list of source properties for the property. 
	 */
	public List<IProperty> getAllSourceProperties() {
		// Live list, not a copy.
		return allSourceProperties;
	}
	
	/**
	 * Retrieves the list of source cubes for the property. 
	 */
	public List<IROLAPCube> getAllSourceCubes() {
		return sourceCubesForProperties;
	}	
}
