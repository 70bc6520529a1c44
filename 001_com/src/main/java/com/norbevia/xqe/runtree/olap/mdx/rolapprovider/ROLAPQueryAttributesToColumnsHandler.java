/*
 * Records, for each hierarchy level index, which columns of a ROLAP query row hold that level's
 * name, caption, description, business key and locale lookup item. It also keeps ordered lists of
 * level key and property columns. The add*Column methods register a meta attribute in the query
 * with the COMMON target and store the column index the query returns. The get* readers must then
 * be given rows produced by that same query. Caption and property values are localized either by
 * column (one consecutive column per locale) or by row (a locale lookup column next to the value),
 * as chosen by the parent dimension's localization method. If no localized value results, the raw
 * value is returned.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaAttribute;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaDimension;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaLevel;
import com.norbevia.xqe.util.AbstractSingleLocaleString;
import com.norbevia.xqe.util.DefaultENUSLocaleString;
import com.norbevia.xqe.util.ILocalizedString;
import com.norbevia.xqe.util.primitive.ArrayListInt;
import com.norbevia.xqe.util.primitive.HashMapIntInt;
import com.norbevia.xqe.util.primitive.HashMapIntObject;

import java.util.HashMap;
import java.util.Map;

public class ROLAPQueryAttributesToColumnsHandler
{

	public static final String ATTRIBUTE_NAME = "name";
	public static final String ATTRIBUTE_CAPTION = "caption";
	public static final String ATTRIBUTE_DESCRIPTION = "description";
	public static final String ATTRIBUTE_BUSINESS_KEY = "business_key";
	public static final String ATTRIBUTE_LEVEL_KEY = "level_key";
	public static final String ATTRIBUTE_PROPERTY = "property";
	public static final String ATTRIBUTE_LOCALE_QUERY_ITEM = "localeQueryItem";
	public static final int NOT_MAPPED_COLUMN = -1;

	private static final String BYCOLUMN = "byColumn"; //$NON-NLS-1$
	private static final String BYROW = "byRow"; //$NON-NLS-1$

	// For managing RDR column attributes for each ROLAP Level in a hierarchy
	private final HashMapIntInt mLevelNameColIdx;
	private final HashMapIntInt mLevelCaptionColIdx;
	private final HashMapIntInt mLevelDescColIdx;
	private final HashMapIntInt mLevelBusinessKeyColIdx;
	/**
	 * A level can have several key or property columns. The lists keep insertion order, so a
	 * propertyIndex selects the n-th column added for that level.
	 */
	private final HashMapIntObject<ArrayListInt> mLevelKeyColIdx;
	private final HashMapIntObject<ArrayListInt> mPropertyColIdx;
	private final HashMapIntInt mLevelLocaleQueryItemColIdx;
	/**
	 * Chooses which locale becomes the primary entry of by-column localized values, and is the
	 * fallback locale for by-row values that have no lookup locale.
	 */
	private String defaultLocale = null;

	/**
	 * Set to COMMON in the constructor, so every attribute this handler adds uses that target.
	 */
	private final IROLAPQuery.QueryTarget target;

	public ROLAPQueryAttributesToColumnsHandler(String locale)
	{
		target = IROLAPQuery.QueryTarget.COMMON;
		mLevelNameColIdx = new HashMapIntInt();
		mLevelCaptionColIdx = new HashMapIntInt();
		mLevelDescColIdx = new HashMapIntInt();
		mLevelBusinessKeyColIdx = new HashMapIntInt();
		mLevelKeyColIdx = new HashMapIntObject<ArrayListInt>();
		mPropertyColIdx = new HashMapIntObject<ArrayListInt>();

		mLevelLocaleQueryItemColIdx = new HashMapIntInt();
		defaultLocale = locale;
	}

	public void addAttributeColumn(String type, int levelIndex, int attributeColumn)
	{
		// Types match without regard to case, except ATTRIBUTE_LOCALE_QUERY_ITEM, which must match
		// exactly here. An unrecognized type is silently ignored.
		if (ATTRIBUTE_NAME.equalsIgnoreCase(type))
		{
			mLevelNameColIdx.put(levelIndex, attributeColumn);
		} else if (ATTRIBUTE_CAPTION.equalsIgnoreCase(type))
		{
			mLevelCaptionColIdx.put(levelIndex, attributeColumn);
		} else if (ATTRIBUTE_DESCRIPTION.equalsIgnoreCase(type))
		{
			mLevelDescColIdx.put(levelIndex, attributeColumn);
		} else if (ATTRIBUTE_BUSINESS_KEY.equalsIgnoreCase(type))
		{
			mLevelBusinessKeyColIdx.put(levelIndex, attributeColumn);
		} else if (ATTRIBUTE_LEVEL_KEY.equalsIgnoreCase(type))
		{
			// The first level key column for a level creates its list and later ones are appended.
			// The order of calls therefore fixes each column's propertyIndex.
			if (mLevelKeyColIdx.containsKey(levelIndex))
			{
				(mLevelKeyColIdx.get(levelIndex)).add(attributeColumn);
			}
			else
			{
				ArrayListInt properties = new ArrayListInt();
				properties.add(attributeColumn);

				mLevelKeyColIdx.put(levelIndex, properties);
			}
		} else if (ATTRIBUTE_PROPERTY.equalsIgnoreCase(type))
		{
			if (mPropertyColIdx.containsKey(levelIndex))
			{
				(mPropertyColIdx.get(levelIndex)).add(attributeColumn);
			}
			else
			{
				ArrayListInt properties = new ArrayListInt();
				properties.add(attributeColumn);

				mPropertyColIdx.put(levelIndex, properties);
			}
		} else if (ATTRIBUTE_LOCALE_QUERY_ITEM.equals(type))
		{
			mLevelLocaleQueryItemColIdx.put(levelIndex, attributeColumn);
		}

	}

	public void addNameColumn(IROLAPQuery query, ROLAPMetaAttribute name, int levelIndex)
	{
		// The column index always comes from the query. Each add*Column method differs only in the
		// role under which it files that index.
		int column = query.addAttributeAvoidingDuplicates(name, target);

		addAttributeColumn(ATTRIBUTE_NAME, levelIndex, column);
	}

	public void addLocaleLookupColumn(IROLAPQuery query, ROLAPMetaAttribute name, int levelIndex)
	{
		int column = query.addAttributeAvoidingDuplicates(name, target);

		addAttributeColumn(ATTRIBUTE_LOCALE_QUERY_ITEM, levelIndex, column);
	}

	public void addCaptionColumn(IROLAPQuery query, ROLAPMetaAttribute name, int levelIndex)
	{
		int column = query.addAttributeAvoidingDuplicates(name, target);

		addAttributeColumn(ATTRIBUTE_CAPTION, levelIndex, column);
	}

	public void addDescriptionColumn(IROLAPQuery query, ROLAPMetaAttribute name, int levelIndex)
	{
		int column = query.addAttributeAvoidingDuplicates(name, target);

		addAttributeColumn(ATTRIBUTE_DESCRIPTION, levelIndex, column);
	}

	public void addBusinessKeyColumn(IROLAPQuery query, ROLAPMetaAttribute name, int levelIndex)
	{
		int column = query.addAttributeAvoidingDuplicates(name, target);

		addAttributeColumn(ATTRIBUTE_BUSINESS_KEY, levelIndex, column);
	}

	public void addLevelKeyColumn(IROLAPQuery query, ROLAPMetaAttribute name, int levelIndex)
	{
		int column = query.addAttributeAvoidingDuplicates(name, target);

		addAttributeColumn(ATTRIBUTE_LEVEL_KEY, levelIndex, column);
	}

	public void addPropertyColumn(IROLAPQuery query, ROLAPMetaAttribute name, int levelIndex)
	{
		int column = query.addAttributeAvoidingDuplicates(name, target);

		addAttributeColumn(ATTRIBUTE_PROPERTY, levelIndex, column);
	}

	public int getAttributeColumn(String type, int levelIndex, int propertyIndex)
	{
		int column = NOT_MAPPED_COLUMN;

		// Returns NOT_MAPPED_COLUMN when the level has no list. For example, after property
		// columns 4 and then 7 are added for level 2, getAttributeColumn("property", 2, 1) returns
		// 7.
		if (ATTRIBUTE_LEVEL_KEY.equalsIgnoreCase(type))
		{
			if (mLevelKeyColIdx.containsKey(levelIndex))
				column = (mLevelKeyColIdx.get(levelIndex)).get(propertyIndex);
		} else if (ATTRIBUTE_PROPERTY.equalsIgnoreCase(type))
		{
			if (mPropertyColIdx.containsKey(levelIndex))
				column = (mPropertyColIdx.get(levelIndex)).get(propertyIndex);
		}

		return column;
	}

	public int getAttributeColumn(String type, int levelIndex)
	{
		int column = NOT_MAPPED_COLUMN;

		// Level key and property types are not handled here and yield NOT_MAPPED_COLUMN; they need
		// the three-argument overload.
		if (ATTRIBUTE_NAME.equalsIgnoreCase(type))
		{
			column = mLevelNameColIdx.get(levelIndex);
		} else if (ATTRIBUTE_CAPTION.equalsIgnoreCase(type))
		{
			column = mLevelCaptionColIdx.get(levelIndex);
		} else if (ATTRIBUTE_DESCRIPTION.equalsIgnoreCase(type))
		{
			column = mLevelDescColIdx.get(levelIndex);
		} else if (ATTRIBUTE_BUSINESS_KEY.equalsIgnoreCase(type))
		{
			column = mLevelBusinessKeyColIdx.get(levelIndex);
		} else if (ATTRIBUTE_LOCALE_QUERY_ITEM.equalsIgnoreCase(type))
		{
			column = mLevelLocaleQueryItemColIdx.get(levelIndex);
		}

		return column;
	}

	public int[] getAttributeColumns(String type, int levelIndex)
	{
		// Returns null, not an empty array, when the type is not a list type or the level has no
		// columns of that type.
		int[] column = null;

		if (ATTRIBUTE_LEVEL_KEY.equalsIgnoreCase(type))
		{
			if (mLevelKeyColIdx.containsKey(levelIndex))
				column = (mLevelKeyColIdx.get(levelIndex)).toArray();
		} else if (ATTRIBUTE_PROPERTY.equalsIgnoreCase(type))
		{
			if (mPropertyColIdx.containsKey(levelIndex))
				column = (mPropertyColIdx.get(levelIndex)).toArray();
		}

		return column;
	}

	public IValue getNameValue(int levelIndex, IValue[] row)
	{
		IValue value = null;

		int column = getAttributeColumn(ATTRIBUTE_NAME, levelIndex);

		// Only a non-negative index is read, so an unmapped name gives null.
		if (column >= 0)
		{
			value = row[column];
		}

		return value;
	}

	public IValue getLocaleQueryItemValue(int levelIndex, IValue[] row)
	{
		IValue value = null;

		int column = getAttributeColumn(ATTRIBUTE_LOCALE_QUERY_ITEM, levelIndex);

		if (column >= 0)
		{
			value = row[column];
		}

		return value;
	}

	public Object getPropertyValue(ROLAPProperty property, int levelIndex, int propIndex, IValue[] row)
	{
		Object objValue = null;
		ILocalizedString propertyValue = null;
		IValue value = null;

		// An unmapped property returns null at once, before its meta attribute is looked up.
		int column = getAttributeColumn(ATTRIBUTE_PROPERTY, levelIndex, propIndex);
		if ( column == NOT_MAPPED_COLUMN )
			return objValue;

		ROLAPMetaAttribute attribute = property.getMetaAttribute();
		if (null != attribute)
		{
			String localizeMethod = null;
			// Localization is tried only when the attribute's parent is a ROLAPMetaDimension.
			// Otherwise propertyValue stays null and the raw-value path below is used.
			if (attribute.getParent() instanceof ROLAPMetaDimension)
			{
				localizeMethod = ((ROLAPMetaDimension) attribute.getParent()).getLocalizationMethod();

				// Get locale query item from this level for multi locale props
				// to use.
				// Only do this for locale by row cases where locale query items
				// exist
				int lookupColumn = getAttributeColumn(ATTRIBUTE_LOCALE_QUERY_ITEM, levelIndex);
				// By-row lookup needs both the BYROW method and a mapped lookup column. Any other
				// method string, including BYCOLUMN, is read by column.
				if (BYROW.equalsIgnoreCase(localizeMethod) && lookupColumn != NOT_MAPPED_COLUMN)
				{
					propertyValue = getValueByRow(column, lookupColumn, row);
				} else
				{
					propertyValue = getValuebyColumn(attribute, column, row);
				}

			}
		}

		// Also reached when localization produced nothing. Text values come back as String, other
		// types as the IValue itself, and a null or SQL-null value as null.
		if (propertyValue == null)
		{
			// For cases where multi locale props do not exist as defined in the
			// meta data
			value = row[column];
			if (value != null && !value.isNull())
			{
				if (value.getDataType().isTextType()) // data model use String
				// type to represent all text
				// stuff not IStringType
				{
					objValue = value.toString();
				} else
				{
					objValue = value;
				}
			}
			return objValue;
		}

		// default en-US strings are returned as plain strings
		if (propertyValue instanceof DefaultENUSLocaleString)
			objValue = propertyValue.toString();
		else
			objValue = propertyValue;

		return objValue;
	}

	public Object getCaptionValue(ROLAPMetaLevel metaLevel, int levelIndex, IValue[] row)
	{
		Object objValue = null;
		ILocalizedString caption = null;
		IValue value = null;

		int column = getAttributeColumn(ATTRIBUTE_CAPTION, levelIndex);

		if ( column == NOT_MAPPED_COLUMN )
			return objValue;

		ROLAPMetaAttribute attribute = metaLevel.getCaption();
		if (null != attribute)
		{
			String localizeMethod = null;
			if (attribute.getParent() instanceof ROLAPMetaDimension)
			{
				localizeMethod = ((ROLAPMetaDimension) attribute.getParent()).getLocalizationMethod();

				// Get locale query item from this level for multi locale props
				// to use.
				// Only do this for locale by row cases where locale query items
				// exist
				int lookupColumn = getAttributeColumn(ATTRIBUTE_LOCALE_QUERY_ITEM, levelIndex);
				if (BYROW.equalsIgnoreCase(localizeMethod) && lookupColumn != NOT_MAPPED_COLUMN)
				{
					caption = getValueByRow(column, lookupColumn, row);
				} else
				{
					caption = getValuebyColumn(attribute, column, row);
				}
			}
		}

		// Unlike the property fallback, any non-null caption value is turned into a String,
		// whatever its type.
		if (caption == null)
		{
			// For cases where multi locale props do not exist as defined in the
			// meta data
			value = row[column];

			if (value != null && !value.isNull())
			{
				objValue = value.toString();
			}

			return objValue;
		}

		objValue = caption;
		return objValue;
	}

	public String getDefaultLocale()
	{
		return defaultLocale;
	}

	private ILocalizedString getValuebyColumn(ROLAPMetaAttribute attribute, int column, IValue[] row)
	{
		ILocalizedString localizedValue = null;
		IValue value = null;

		// The attribute's locales map onto consecutive columns starting at column, in the order
		// getLocales returns them. For example, locales [en, fr, de] with column 5 read row[5],
		// row[6] and row[7]. A null, SQL-null or non-text cell skips its locale but still advances
		// the index.
		if (null != attribute && attribute.getQueryItemCount() > 0)
		{
			int colIndex = column;
			Map<String, IValue> localeValues = new HashMap<String, IValue>();
			for (String locale : attribute.getLocales())
			{
				value = row[colIndex];
				if (value != null && !value.isNull())
				{
					if (value.getDataType().isTextType()) // data model use
					// String type to
					// represent all text
					// stuff not IStringType
					{
						localeValues.put(locale, value);
					}
				}
				colIndex++;
			}

			// If the default locale has a value, it builds the localized string and is removed, so
			// the loop adds only the other locales. Otherwise the first entry in HashMap iteration
			// order builds it. If no locale had a value, null is returned and the caller falls
			// back to the raw value.
			if (localeValues.containsKey(getDefaultLocale()))
			{
				IValue defaultValue = localeValues.get(getDefaultLocale());

				localizedValue = attribute.generateLocalizedString(localeValues.size(), getDefaultLocale(), defaultValue.toString());
				localeValues.remove(getDefaultLocale());
			}
			for (Map.Entry<String, IValue> entry : localeValues.entrySet())
			{
				if (localizedValue == null)
				{
					localizedValue = attribute.generateLocalizedString(localeValues.size(), entry.getKey(), entry.getValue().toString());
				} else
				{
					localizedValue.put(entry.getKey(), entry.getValue().toString());
				}
			}
		}
		return localizedValue;
	}

	/**
	 * The value's locale comes from the lookup column, or from the default locale when that cell
	 * is null, SQL-null or not text. A missing or non-text value gives null.
	 */
	private ILocalizedString getValueByRow(int column, int lookupColumn, IValue[] row)
	{
		ILocalizedString localizedValue = null;
		IValue value = null;
		IValue localeValue = null;
		String locale = null;

		if (lookupColumn != NOT_MAPPED_COLUMN)
		{
			localeValue = row[lookupColumn];

			// data model use String type to represent all text stuff not
			// IStringType
			if (localeValue != null && !localeValue.isNull() && localeValue.getDataType().isTextType())
			{
				// Lowercased, so a lookup cell "EN-us" with value "Paris" yields a single-locale
				// string for "en-us" holding "Paris".
				locale = localeValue.toString().toLowerCase();
			}
		}

		if (locale == null)
		{
			locale = getDefaultLocale();
		}

		if (column != NOT_MAPPED_COLUMN)
		{
			value = row[column];
		}

		if (value != null && !value.isNull() && value.getDataType().isTextType())
		{
			localizedValue = AbstractSingleLocaleString.getSingleLocaleString(locale, value.toString());
		}

		return localizedValue;
	}
}
