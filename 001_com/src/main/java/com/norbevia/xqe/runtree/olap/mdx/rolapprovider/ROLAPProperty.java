package com.norbevia.xqe.runtree.olap.mdx.rolapprovider;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.StringType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessageKeys_not_retranslatable;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Property;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaAttribute;
import com.norbevia.xqe.util.AbstractSingleLocaleString;
import com.norbevia.xqe.util.ILocalizedString;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.util.LocalizedString;
import com.norbevia.xqe.util.UniqueNameGenerator;

import java.util.List;
import java.util.Locale;

/**
 * Property of a ROLAP level or hierarchy whose data type and captions come from a meta attribute;
 * the special MEMBER_KEY property has no meta attribute.
 */
public class ROLAPProperty extends com.norbevia.xqe.runtree.olap.mdx.metadata.Property implements IROLAPProperty
{
	public final static String MEMBER_KEY_PROPERTY_NAME = "MEMBER_KEY";

	public final static String SPACE = " ";

	private final ROLAPMetaAttribute metaAttribute;

	/**
	 * Returns the caption text for one locale, adding the localized key suffix after a space only
	 * for MEMBER_KEY; a null locale or name falls back to the static caption.
	 */
	private String constructPropertyCaption( String locale, String propertyName )
	{
		if ( propertyName == null || locale == null ){
			return super.getCaption();
		}

		StringBuilder newCaption = new StringBuilder();
		Locale localeObject = LocaleConverter.strToLocale(locale);
		if (getName().equals(MEMBER_KEY_PROPERTY_NAME))
		{
			newCaption.append(propertyName);
			newCaption.append(" " + XQEMessages.getMessage(XQEMessageKeys_not_retranslatable.LOC_KEY_SUFFIX, localeObject));
		} else
		{
			newCaption.append(propertyName);
		}

		return newCaption.toString();
	}

	public ROLAPProperty(String name, ROLAPMetaAttribute theMetaAttribute)
	{
		super(name);
		this.metaAttribute = theMetaAttribute;
	}

	/**
	 * For shareable dimensions the stored attribute is ignored and looked up by name, since the
	 * level in use decides which attributes apply; throws if no match is found there.
	 */
	public final ROLAPMetaAttribute getMetaAttribute()
	{
		if (this.getLevel().getDimension().isShareable())
		{
			// recursive shared dimension has different cases since the
			// property could come from two different level.
			// the property 'member_key' which is not from any meta attribute
			// has no difference from regular case.
			ROLAPHierarchy rolapHierarchy = (ROLAPHierarchy) this.getROLAPHierarchy();
			if (rolapHierarchy.isRecursive())
			{
				// The parent meta level is searched first, so an attribute defined on both levels
				// resolves to the parent's.
				List<ROLAPMetaAttribute> relatedAttributes = rolapHierarchy.getRecursiveParentMetaLevel().getRelatedAttributes();
				ROLAPMetaAttribute foundAttribute = findMetaAttribute(relatedAttributes);
				if (foundAttribute != null)
				{
					return foundAttribute;
				}

				// parent & child meta level are different
				relatedAttributes = rolapHierarchy.getRecursiveMemberMetaLevel().getRelatedAttributes();
				foundAttribute = findMetaAttribute(relatedAttributes);
				if (foundAttribute != null)
				{
					return foundAttribute;
				}
			}
			else
			{
				List<ROLAPMetaAttribute> relatedAttributes = this.getROLAPLevel().getMetaLevel().getRelatedAttributes();
				ROLAPMetaAttribute foundAttribute = findMetaAttribute(relatedAttributes);
				if (foundAttribute != null)
				{
					return foundAttribute;
				}
			}

			throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
					"Cannot find meta attribute for property: " + this.getName() + " for cube: " + this.getLevel().getDimension().getCube().getName());
		}
		else
			return this.metaAttribute;
	}

	/**
	 * Finds the attribute whose name matches this property's name.
	 */
	protected ROLAPMetaAttribute findMetaAttribute(List<ROLAPMetaAttribute> relatedAttributes)
	{
		// Null or empty lists give null rather than throwing.
		if ( (relatedAttributes != null) && (relatedAttributes.size() > 0) )
		{
			for ( int ix = 0; ix < relatedAttributes.size(); ix++ )
			{
				ROLAPMetaAttribute relatedAttrib = relatedAttributes.get(ix);
				String propName = relatedAttrib.getName();
				// Match is case-sensitive on the exact property name.
				if (propName.equals(this.getName()))
				{
					return relatedAttrib;
				}
			}
		}

		return null;
	}

	@Override
	public IDataType getDataType()
	{
		if ( null != this.metaAttribute )
		{
			return this.metaAttribute.getDataType();
		}
		// Without a meta attribute (e.g. Member Key) fall back to the string type
		return StringType.DEFAULTSTRINGTYPE;
	}

	@Override
	public IROLAPHierarchy getROLAPHierarchy()
	{
		return (IROLAPHierarchy) (this.getHierarchy());
	}

	@Override
	public IROLAPLevel getROLAPLevel()
	{
		return (IROLAPLevel) this.getLevel();
	}

	/**
	 * Computed once and cached; the prefix is the hierarchy's name for parent-child hierarchies,
	 * otherwise the level's, and none if neither is set.
	 */
	@Override
	public String getUniqueName()
	{
		if (this.uniqueName == null)
		{
			this.uniqueName = 	UniqueNameGenerator.createUniqueName( getName() );

			if (this.hierarchy != null && hierarchy.isParentChild())
			{
				this.uniqueName = UniqueNameGenerator.join( hierarchy.getUniqueName(), uniqueName);
			}
			else 
			{
				if (this.level != null)
				{
					this.uniqueName = UniqueNameGenerator.join( level.getUniqueName(), uniqueName);
				}
			}
		}

		return this.uniqueName;
	}

	@Override
	public ILocalizedString getLocalizedCaption()
	{

		// get property's translation from property's multi-locale label field
		ILocalizedString propertyCaption = null;
		ILocalizedString revisedCaption = null;
		
		// while handling the case with property against root ROLAPAllLevel of non parent-child hierarchy, obtain caption from the ROLAPAllLevel here. 
		if (!this.getLevel().getHierarchy().isParentChild() && getLevel().isRootLevel() && getLevel() instanceof ROLAPAllLevel) {
			ROLAPAllLevel allLevel = (ROLAPAllLevel)getLevel();
			propertyCaption = allLevel.getLocalizedCaption();
		} else if (this.getName().equals(MEMBER_KEY_PROPERTY_NAME))
		{
			// while handling the "Member Key" special property, use the hierarchy's (parent-child)
			// or level's caption to create the "Member Key" translation.
			if (getHierarchy().isParentChild()) {
				propertyCaption = ((IROLAPHierarchy) getHierarchy()).getLocalizedCaption();
			} else {
				propertyCaption = ((IROLAPLevel) getLevel()).getLocalizedCaption();
			}
		}
		else if (this.getMetaAttribute() != null) // normal case
		{
			propertyCaption = this.getMetaAttribute().getNames();
		}

		if (propertyCaption != null)
		{
			// return the multilocale string mapping to the property item's caption, built per locale

			String defaultLocale = propertyCaption.getDefaultLocale();
			// The default locale is built first so the LocalizedString exists before the
			// per-locale entries are added.
			String defaultCaption = constructPropertyCaption(defaultLocale, propertyCaption.toString());
			revisedCaption = new LocalizedString(defaultLocale, defaultCaption);	
			
			for (String locale : propertyCaption.getSupportedLocales())
			{
				String localeCaption = propertyCaption.toString(locale);
				// A locale that repeats the default simply overwrites the same entry.
				revisedCaption.put(locale, constructPropertyCaption(locale, localeCaption));
			}			
		}
		
		// Reached when no caption source was found, so the result is never null.
		if ( revisedCaption == null )
		{
			// fall back to the static caption from the super class, wrapped
			// into a single locale string using the cube's default locale.
			
			String cubeDefaultLocale = getROLAPLevel().getROLAPDimension().getROLAPCube().getDefaultLocale();
			revisedCaption = AbstractSingleLocaleString.getSingleLocaleString(cubeDefaultLocale, super.getCaption());					
		}
		
		return revisedCaption;		
	}
}
