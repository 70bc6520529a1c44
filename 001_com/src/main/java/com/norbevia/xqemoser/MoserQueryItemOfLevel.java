/*
 * Represents a query item that belongs to a level, exposed both as a level query item and as a
 * property. Its identity comes from the level: the V5 unique name is the level's V5 unique name, a
 * dot and this item's name, and the unique ID, ID and unique name all reuse that value.
 * setParentMetadataObject must link a MoserLevel before any method that reads the level is called.
 * Usage, aggregates and fact status are fixed constants, and the role set decides whether it
 * counts as a business key or a custom property.
 */
package com.norbevia.xqemoser;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IFacet;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IMultiRequestHandle;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.metadata.IQueryItemOfLevel;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.RoleTypeEnum;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.util.bean.BeanPropertySupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class MoserQueryItemOfLevel extends MoserBaseMetadata implements IProperty, IQueryItemOfLevel {

	protected MoserLevel		level;
	/**
	 * Sorted set of role keywords: duplicates collapse, and getRoles lists them in sorted order.
	 */
	protected TreeSet<String>	roles			= new TreeSet<String>();
	protected IDataType			dataType;
	protected String			expression;
	/**
	 * Null means unknown: isNullable then reports false, while getProperty("nullable") returns the
	 * null.
	 */
	protected Boolean			nullable;

	public MoserQueryItemOfLevel( final long id, final String n ) {
		super( id, n, -1 );
		objectType = MetadataType.QUERY_ITEM;
	}

	public Set<String> getAvailableProperties() {
		return Collections.emptySet();
	}

	public Object getProperty( final String propertyName ) {
		// Only the nullable property is answered, matched ignoring case, although
		// getAvailableProperties reports an empty set.
		if( "nullable".equalsIgnoreCase( propertyName ) ) {
			return nullable;
		} else {
			return null;
		}
	}

	public MetadataConnection getConnection() {
		return level.getConnection();
	}

	public IMetadata getParentObject() {
		return level;
	}

	public List<IMetadata> getDescendantMetadataObjectsSkipFolders() {
		return getChildMetadataObjects();
	}

	public List<IMetadata> getChildMetadataObjects() {
		return Collections.emptyList();
	}

	public String getV5UniqueName() {
		// Example: a level whose V5 unique name is L and an item named Code give L.Code; a level
		// must be linked first.
		return level.getV5UniqueName() + "." + getName();
	}

	public String getID() {
		return getUniqueID();
	}

	public boolean hasChildMetadataObjects() {
		return false;
	}

	public String getDescription() {
		// the name serves as the description
		return getName();
	}

	public String getUniqueID() {
		return getV5UniqueName();
	}

	public BeanPropertySupport getBeanPropertySupport() {
		// A new support object is built on every call.
		return new BeanPropertySupport( MoserQueryItemOfLevel.class );
	}

	public boolean isDMR() {
		return true;
	}

	public boolean isMFW() {
		return false;
	}

	public IMetadata getParentObjectSkipFolders() {
		return getParentObject();
	}

	public boolean isAccessible() {
		return true;
	}

	public void setParentMetadataObject( final IMetadata parent ) {
		if( parent instanceof MoserLevel ) {
			level = ( MoserLevel )parent;
		} else {
			// Any parent that is not a MoserLevel, including null, is rejected and the current
			// level is kept.
			throw new UnsupportedOperationException();
		}
	}

	public IMultiRequestHandle[] getHandles() {
		// Always throws; callers must not rely on handles for level items.
		throw new UnsupportedOperationException();
	}

	public int compareTo( final Object o ) {
		// Any object that is not Moser metadata sorts after this item; Moser objects are ordered
		// by numeric object id, and Long.compare avoids the overflow a subtraction could cause.
		if( !( o instanceof MoserBaseMetadata ) ) {
			return -1;
		}
		final MoserBaseMetadata other = ( MoserBaseMetadata )o;
		return Long.compare( objectId, other.objectId );
	}

	@Override
	public String getUsage() {
		return "attribute";
	}

	@Override
	public String getExpression() {
		return expression;
	}

	@Override
	public boolean isFact() {
		return false;
	}

	@Override
	public IQuerySubject getQuerySubject() {
		return null;
	}

	@Override
	public String getRegularAggregate() {
		return "none";
	}

	@Override
	public String getSemiAggregate() {
		return "none";
	}

	@Override
	public boolean isNullable() {
		// An unset flag counts as not nullable.
		return nullable != null && nullable;
	}

	@Override
	public int getDatatypeSize() {
		return 0;
	}

	@Override
	public int getDatatypePrecision() {
		return 0;
	}

	@Override
	public int getDatatypeScale() {
		return 0;
	}

	@Override
	public String getDatatypeName() {
		return null;
	}

	@Override
	public String getFormat() {
		return null;
	}

	@Override
	public String getCurrency() {
		return null;
	}

	@Override
	public boolean isProperty() {
		return true;
	}

	@Override
	public boolean isBusinessKey() {
		// True only when the roles contain the business key role's V5 keyword.
		return roles.contains( RoleTypeEnum.BUSINESS_KEY.toV5Keyword() );
	}

	@Override
	public String getExpressionOrExternalName() {
		return getExpression();
	}

	@Override
	public IFacet getFacet() {
		return null;
	}

	@Override
	public boolean isBoolean() {
		return false;
	}

	@Override
	public IDimension getDimension() {
		// Walks level to hierarchy to dimension, so the level must be linked and have a hierarchy.
		return level.getHierarchy().getDimension();
	}

	@Override
	public IHierarchy getHierarchy() {
		return level.getHierarchy();
	}

	@Override
	public ILevel getLevel() {
		return level;
	}

	@Override
	public String getUniqueName() {
		return getUniqueID();
	}

	@Override
	public IDataType getDataType() {
		return dataType;
	}

	@Override
	public List<String> getRoles() {
		// A copy in sorted order, so callers cannot change the stored roles.
		return new ArrayList<String>( roles );
	}

	@Override
	public boolean isCustomProperty() {
		// Every item that is not a business key counts as custom, including one with no roles at
		// all.
		return !isBusinessKey();
	}
}
