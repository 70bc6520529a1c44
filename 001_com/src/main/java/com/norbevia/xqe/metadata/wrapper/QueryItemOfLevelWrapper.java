/*
 * Presents a query item as a property of a given level. The constructor copies the item's
 * descriptive fields and builds a unique name nested under the level's unique name. Dimension and
 * hierarchy are derived from that level, while usage, expressions, data type and most properties
 * are delegated to the item. Role and custom-property answers come from the item only when it is
 * an IProperty; the data type cannot be changed through the wrapper.
 */
package com.norbevia.xqe.metadata.wrapper;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.provider.QueryItem;

import java.util.List;

public class QueryItemOfLevelWrapper extends QueryItem implements IProperty, QueryItemWrapper {

	private ILevel level;
	private IQueryItem queryItem;

	public QueryItemOfLevelWrapper(IQueryItem qi, ILevel lev) {
		queryItem = qi;
		level = lev;
		// Properties are built at once, so both qi and lev must be non-null; the level's unique
		// name is read here.
		initialiseProperties();
	}

	protected synchronized void initialiseProperties() {
		if (initialisedProperties) {
			return;
		}

		this.setConnection(queryItem.getConnection());

		caption = queryItem.getCaption();
		description = queryItem.getDescription();
		v5UniqueName = queryItem.getV5UniqueName();
		name = queryItem.getName();

		initialised = true;
		
		// Example: a level named "[D].[H].[L]" and an item named "Code" give "[D].[H].[L].[Code]".
		StringBuilder sb = new StringBuilder(level.getUniqueName());
		sb.append(".");
		sb.append("[");
		sb.append(name);
		sb.append("]");
		
		uniqueName = sb.toString();
		
		initialisedProperties = true;
	}

	public boolean isDMR() {
		return true;
	}

	public ILevel getLevel() {
		return this.level;
	}

	public IDimension getDimension() {
		return getHierarchy().getDimension();
	}

	public IHierarchy getHierarchy() {
		return this.getLevel().getHierarchy();
	}

	public List<String> getRoles() {
		if (queryItem instanceof IProperty) {
			return ((IProperty) queryItem).getRoles();
		} else {
			// Returns null, not an empty list, when the item carries no roles.
			return null;
		}
	}

	public synchronized IQuerySubject getQuerySubject() {
		return queryItem.getQuerySubject();
	}

	public String getUsage() {
		return queryItem.getUsage();
	}

	public boolean isProperty() {
		return queryItem.isProperty();
	}

	public boolean isCustomProperty() {
		if (queryItem instanceof IProperty) {
			return ((IProperty) queryItem).isCustomProperty();
		}
		return false;
	}

	public String getExpression() {
		return queryItem.getExpression();
	}

	public String getExpressionOrExternalName() {
		return queryItem.getExpressionOrExternalName();
	}

	public Object getProperty(String propertyName) {
		// The item's expression is hidden as a property; every other name goes straight to the
		// item.
		if (propertyName.compareTo("expression")==0) {
			return null;
		}
		
		return queryItem.getProperty(propertyName);
	}
	
	public IQueryItem getQueryItem() {
		return queryItem;
	}

	public IDataType getDataType() {
		return queryItem.getDataType();
	}

	public void setDataType(IDataType theDataType) {
		// The data type always comes from the wrapped item, so setting it is rejected.
		throw new UnsupportedOperationException();
	}

}
