/*
 * Exposes one query item's metadata. Properties are read on demand after `initialiseProperties()`
 * and, for sizes and flags, converted from strings. The owning query subject is found by walking
 * up the connection's parents past any folders. For property items, whose usage is "attribute" or
 * "identifier", the level and hierarchy come from parsing the item's unique name, rebuilding a
 * shorter identifier and binding it through the connection. `getHierarchy` caches its result in
 * `hierarchy`, which `getLevel` checks first to short-circuit parent-child hierarchies.
 */
package com.norbevia.xqe.metadata.provider;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IFacet;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.UniqueNameParserException;
import com.norbevia.xqe.util.bean.BeanPropertySupport;

public class QueryItem extends Metadata implements IQueryItem
{

	private static final BeanPropertySupport BEAN_PROPERTY_SUPPORT = new BeanPropertySupport(QueryItem.class);

	static final long serialVersionUID = 7647274105530911872L;

	/**
	 * Holds the owning query subject after the first `getQuerySubject` call.
	 */
	IQuerySubject querySubject = null;
	// Cached hierarchy of this item
	protected IHierarchy hierarchy = null;
	// Explicitly declared level, if any
	protected ILevel level = null;

	/**
	 * Synchronized so concurrent callers share one lookup. The first ancestor that is not a
	 * `Folder` is cast to `IQuerySubject`, so any other ancestor type raises `ClassCastException`.
	 * A null result is not cached, so the walk repeats on the next call.
	 */
	public synchronized IQuerySubject getQuerySubject()
	{
		if (querySubject == null)
		{
			IMetadata obj = getConnection().getParentObject(this);
			while(obj instanceof Folder)
			{
				obj = getConnection().getParentObject(obj);
			}
			querySubject = (IQuerySubject)obj;
		}
		return querySubject;
	}

	public String getRegularAggregate()
	{
		initialiseProperties();
		return (String)getProperty("regularAggregate");
	}

	public String getSemiAggregate()
	{
		initialiseProperties();
		return (String)getProperty("semiAggregate");
	}

	public boolean isNullable()
	{
		initialiseProperties();
		// `Boolean.valueOf(String)` gives false for a missing property or any text other than
		// "true" (any case).
		return Boolean.valueOf((String)getProperty("nullable"));
	}

	public int getDatatypeSize()
	{
		initialiseProperties();
		// `Integer.valueOf` throws `NumberFormatException` when the property is absent or not
		// numeric; the same holds for precision and scale below.
		return Integer.valueOf((String)getProperty("size"));
	}

	public int getDatatypePrecision()
	{
		initialiseProperties();
		return Integer.valueOf((String)getProperty("precision"));
	}

	public int getDatatypeScale()
	{
		initialiseProperties();
		return Integer.valueOf((String)getProperty("scale"));
	}

	public String getDatatypeName()
	{
		initialiseProperties();
		return (String)getProperty("datatype");
	}

	public String getFormat()
	{
		initialiseProperties();
		return (String)getProperty("format");
	}

	public String getCurrency()
	{
		initialiseProperties();
		return (String)getProperty("currency");
	}

	public String getUsage()
	{
		initialiseProperties();
		return (String)getProperty("usage");
	}

	public MetadataType getObjectType()
	{
		return MetadataType.QUERY_ITEM;
	}



	/**
	 * A null usage yields false, and the comparison is case-sensitive.
	 */
	public boolean isFact()
	{
		String usage = this.getUsage();
		if ((usage!=null) && (usage.equals("fact")))
			return true;
		return false;
	}

	/**
	 * Resolution order: an explicit `level` first, then a cached parent-child hierarchy (which
	 * returns `level`, here null), then derivation from the unique name for properties only.
	 * Non-properties return null, and the derived level is not cached.
	 */
	public ILevel getLevel()
	{
		// Check for an explicitly-declared level
		if (level != null)
			return level;

		// Pre-emptively check for parent-child level
		if ((hierarchy != null) && hierarchy.isParentChild())
			return level;

		// If it has no level, but it has a hierarchy, then it must be a parent-child hierarchy
		// just return null in this case.

		// Otherwise (no hierarchy), then if this is a property, the associated level is implicit
		ILevel aLevel = null;
		if (isProperty())
		{
			int levelNameId = 3;
			String identifier = getV5UniqueName();
			String[] parts = null;
			try
			{
				parts = UniqueNameParser.parse(identifier, -1);
			}
			catch (UniqueNameParserException e)
			{
				throw new XQERuntimeException(XQEMessageKeys.V5_InvalidPropertyIdentifier,
						e, identifier);
			}
			if (parts != null)
			{
				// Generate the level identifier
				String levelIdentifier = null;
				// The level identifier is rebuilt from the leading parts. With exactly four parts
				// (a, b, c, d) it uses a, b, c and drops the item's own part. With more parts it
				// keeps the first four.
				if (parts.length==4)
					levelIdentifier = UniqueNameGenerator.createUniqueName(
							parts[0], parts[1], parts[2]);
				else
					levelIdentifier = UniqueNameGenerator.createUniqueName(
							parts[0], parts[1], parts[2], parts[3]);
				// Go find the object that the level identifier refers to
				IMetadata metadada = getConnection().bindMetadataReference(
						levelIdentifier);
				// A parent-child hierarchy leaves `aLevel` null and a level is returned as found.
				// A hierarchy that is not parent-child, or any other result including null, raises
				// `V5_InvalidPropertyIdentifier`.
				if (metadada instanceof IHierarchy)
				{
					IHierarchy aHierarchy = (IHierarchy)metadada;
					if (!aHierarchy.isParentChild())
						throw new XQERuntimeException(
								XQEMessageKeys.V5_InvalidPropertyIdentifier, identifier);
				}
				else if (metadada instanceof ILevel)
					aLevel = (ILevel)metadada;
				else
					throw new XQERuntimeException(
							XQEMessageKeys.V5_InvalidPropertyIdentifier,
							identifier);
			}
		}
		return aLevel;
	}

	/**
	 * Derives the hierarchy in the same way as `getLevel`. Unlike `getLevel`, a null parse result
	 * here is an error rather than a null return.
	 */
	public IHierarchy getHierarchy()
	{

		if (hierarchy != null)
			return hierarchy;

		IHierarchy aHierarchy = null;
		if (isProperty())
		{
			// The hierarchy is derived from the property's unique name
			int levelNameId = 3;
			String identifier = getV5UniqueName();
			String[] parts = null;
			try
			{
				parts = UniqueNameParser.parse(identifier, -1);
			}
			catch (UniqueNameParserException e)
			{
				throw new XQERuntimeException(XQEMessageKeys.V5_InvalidPropertyIdentifier,
						e, identifier);
			}
			if (parts == null)
				throw new XQERuntimeException(
						XQEMessageKeys.V5_InvalidPropertyIdentifier, identifier);

			// Generate the level identifier
			String levelIdentifier = null;
			if (parts.length==4)
				levelIdentifier = UniqueNameGenerator.createUniqueName(
						parts[0], parts[1], parts[2]);
			else
				levelIdentifier = UniqueNameGenerator.createUniqueName(
						parts[0], parts[1], parts[2], parts[3]);
			// Go find the object that the level identifier refers to
			IMetadata metadada = getConnection().bindMetadataReference(
					levelIdentifier);
			if (metadada instanceof IHierarchy)
			{
				aHierarchy = (IHierarchy)metadada;
				if (!aHierarchy.isParentChild())
					throw new XQERuntimeException(
							XQEMessageKeys.V5_InvalidPropertyIdentifier, identifier);
			}
			else if (metadada instanceof ILevel)
				aHierarchy = ((ILevel)metadada).getHierarchy();
			else
				throw new XQERuntimeException(
						XQEMessageKeys.V5_InvalidPropertyIdentifier,identifier);
		}
		// Non-property items cache null, so for them the check at the top never hits and each call
		// recomputes.
		this.hierarchy = aHierarchy;
		return aHierarchy;
	}

	public String getExpression()
	{
		initialiseProperties();
		return (String)getProperty("expression");
	}


	@Override
	public BeanPropertySupport getBeanPropertySupport() {
		return BEAN_PROPERTY_SUPPORT;
	}


	@Override
	public boolean isProperty()
	{
		// `getUsage()` must be non-null here, since `equals` is called on it directly.
		String usage = getUsage();
		// Both business keys and properties
		return usage.equals("attribute")||usage.equals("identifier");
	}

	@Override
	public boolean isBusinessKey()
	{
		return getUsage().equals("identifier");
	}

	@Override
	public String getExpressionOrExternalName()
	{
		String expr = getExpression();
		if (expr != null)
			return expr;
		// Without an expression, the external name is the trimmed Id property
		expr = (String)getProperty("ID");
		// The ID property must be present when there is no expression. Surrounding whitespace is
		// removed, so "  Sales " becomes "Sales".
		return expr.trim();
	}

	/**
	 * QueryItems are always visible
	 */
	@Override
	public boolean isHidden()
	{
		return false;
	}

	@Override
	public IFacet getFacet()
	{
		// Every call throws; query items expose no facet.
		throw new UnsupportedOperationException();
	}

}
