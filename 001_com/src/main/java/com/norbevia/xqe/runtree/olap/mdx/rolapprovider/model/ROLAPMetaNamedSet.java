/*
 * Models a named set node in the cube-model tree. captureContents gathers captions and builds one
 * localized display path from the display path children, putting the default-locale entry in first
 * and then adding the rest. Later readers take the set's expression from its first expression
 * child and look up display paths by locale straight from the children.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

import com.norbevia.xqe.util.ILocalizedString;

import java.util.ArrayList;
import java.util.List;

public class ROLAPMetaNamedSet extends ROLAPMetaObject
{

	private ILocalizedString localizedDisplayPath = null;

	@Override
	public void captureContents()
	{
		super.captureContents();
		collectCaptions();
		collectDisplayPaths();
	}

	/*++
	 * Collects NamedSet DisplayPath
	 * -- */
	protected void collectDisplayPaths()
	{
		// A second call keeps the value built the first time, so the children are scanned at most
		// once per successful build.
		if (localizedDisplayPath != null)
			return;
		
		List<ROLAPMetaObject> displayPaths = new ArrayList<ROLAPMetaObject>();
		getFirstChildByType(ROLAPMetaDisplayPath.class, displayPaths);
		
		for (ROLAPMetaObject object : displayPaths)
		{
			ROLAPMetaDisplayPath metaDispPath = (ROLAPMetaDisplayPath)object;
			String locale = metaDispPath.getLocale();
			// The default locale is matched ignoring case, so a child with locale "EN" matches a
			// default of "en"; that entry seeds the localized string.
			if (getDefaultLocale().equalsIgnoreCase(locale))
			{
				// The size passed in is taken before the removal below; with three paths it is 3.
				localizedDisplayPath = generateLocalizedString(displayPaths.size(), metaDispPath.getLocale(), metaDispPath.getDisplayPath());
				// Removing the entry keeps the second loop from adding it again. The break right
				// after stops any further walk over the list that was just changed.
				displayPaths.remove(metaDispPath);
				
				break;
			}
		}
		for (ROLAPMetaObject object : displayPaths)
		{
			ROLAPMetaDisplayPath metaDispPath = (ROLAPMetaDisplayPath)object;
			// When no child matched the default locale, the first remaining path seeds the
			// localized string and the others are added to it.
			if (localizedDisplayPath == null)
			{
				localizedDisplayPath = generateLocalizedString(displayPaths.size(), metaDispPath.getLocale(), metaDispPath.getDisplayPath());
			}
			else
			{
				localizedDisplayPath.put(metaDispPath.getLocale(), metaDispPath.getDisplayPath());
			}
		}
	}

	/*++
	 * Gets the Namedset expression
	 * -- */
	public String getExpression()
	{
		ROLAPMetaV5Expression metaExpression = (ROLAPMetaV5Expression) this.getFirstChildByType(ROLAPMetaV5Expression.class);
		return metaExpression.getV5Expression();
	}

	/*++
	 * Gets the DisplayPath in the default locale
	 * -- */
	public String getDisplayPath()
	{
		String defaultLocale = getDefaultLocale();
		String dispPath = getDisplayPath(defaultLocale);

		return dispPath;
	}

	/*++
	 * Gets the DisplayPath in the locale
	 * -- */
	public String getDisplayPath(String locale)
	{
		String dispPath = null;
		List<ROLAPMetaObject> children = getChildren();

		for (ROLAPMetaObject metaObj : children)
		{
			if (metaObj instanceof ROLAPMetaDisplayPath)
			{
				ROLAPMetaDisplayPath dispPathObj = (ROLAPMetaDisplayPath) metaObj;
				// Unlike collectDisplayPaths, this match is exact and case-sensitive, and locale
				// must not be null. The result is null when no child has that locale.
				if (locale.equals(dispPathObj.getLocale()))
				{
					dispPath = dispPathObj.getDisplayPath();
					break;
				}
			}
		}
		return dispPath;
	}

	public ILocalizedString getLocalizedDisplayPath()
	{
		return this.localizedDisplayPath;
	}
}
