/*
 * Presents a query item as a relational measure. The constructor copies the item's fields and
 * builds a unique name in the Measures namespace. It maps the item's model aggregate string to an
 * aggregate type, marks the measure REGULAR, and takes its unique ID from the item's toString.
 * Scope relationships are loaded on first lookup from the connection for this measure's dimension.
 * They are then matched by non-measure dimension, and a missing one is created and cached for
 * later calls.
 */
package com.norbevia.xqe.metadata.wrapper;

import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.IScopeRelationship;
import com.norbevia.xqe.metadata.MemberTypeEnum;
import com.norbevia.xqe.metadata.provider.Measure;
import com.norbevia.xqe.util.UniqueNameGenerator;

import java.util.ArrayList;
import java.util.List;

public class QueryItemOfQuerySubjectToMeasureWrapper extends Measure implements
		QueryItemWrapper {

	private IQueryItem queryItem;
	private List<IScopeRelationship> scopeRelationships;

	public QueryItemOfQuerySubjectToMeasureWrapper(IQueryItem qi) {
		queryItem = qi;

		initialiseProperties();
	}

	protected synchronized void initialiseProperties() {
		if (initialisedProperties) {
			return;
		}

		this.setConnection(queryItem.getConnection());

		// Prefers the item's unique name and falls back to its plain name when that is null.
		name = queryItem.getUniqueName();

		if (name == null) {
			name = queryItem.getName();
		}

		uniqueName = UniqueNameGenerator.createUniqueName(new String[] { "Measures",
				"Measures", name });

		v5UniqueName = queryItem.getV5UniqueName();

		this.setCaption(queryItem.getCaption());

		this.setDescription(queryItem.getDescription());

		this.setDataType(queryItem.getDataType());

		this.setPrecision(queryItem.getDatatypePrecision());

		this.setScale(queryItem.getDatatypeScale());

		// Converts the item's aggregate model string to the enum used by the measure.
		this.setRegularAggregate(AggregateTypeEnum.valueOfModelString(queryItem
				.getRegularAggregate()));

		this.setType(MemberTypeEnum.REGULAR);

		this.setUniqueID(queryItem.toString());

		initialisedProperties = true;
	}

	public String toString() {
		return getUniqueName();
	}
	
	public Object getProperty(String propertyName) {
		if (propertyName.compareTo("expression")==0) {
			// "expression" maps to the item's ID property; all other names are delegated to the
			// item, with no wrapper-level properties.
			return queryItem.getProperty("ID");
		}
		return queryItem.getProperty(propertyName);
	}
	
	public boolean isRelational() {
		return true;
	}
	
	public IScopeRelationship getScopeRelationship(IMetadata metadata) {
		IDimension dim;
		// Ensures the cache is filled before the search below.
		initializeScopeRelationship();
		for (IScopeRelationship scopeRel : scopeRelationships) {
			dim = scopeRel.getNonMeasureDimension();
			// Matches by object identity, so metadata must be the same dimension object the
			// relationship returns.
			if (dim == metadata)
				return scopeRel;
		}
		// Did not find it, create a new scope relationship
		IScopeRelationship scopeRel;
		// The argument is cast to IDimension. Adding the new relationship to the cache makes later
		// calls for the same dimension return this same object.
		scopeRel = new ScopeRelationshipOfQueryItem((CubeWrapper) getDimension().getCube(), (IDimension)metadata);
		scopeRelationships.add(scopeRel);
		return scopeRel;
	}

	synchronized private void initializeScopeRelationship() {
		if (scopeRelationships == null) {
			scopeRelationships = new ArrayList<IScopeRelationship>();
			// Filled once from the connection, keyed by this measure's dimension ID.
			for (IScopeRelationship sRel : getConnection()
					.getScopeRelationships(getDimension().getID()))
				scopeRelationships.add(sRel);
		}
	}

	@Override
	public IQueryItem getQueryItem() {
		return queryItem;
	}

}
