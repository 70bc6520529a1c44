/*
 * Presents a single query item as a shell level. The constructor copies the item's fields and
 * builds a unique name that repeats the item name three times. It records that name as the
 * externalName property and attaches the item as a child metadata object. Property lookups map
 * "expression" to the item's ID, and otherwise check the level's own properties before falling
 * back to the item.
 */
package com.norbevia.xqe.metadata.wrapper;

import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.provider.Level;
import com.norbevia.xqe.util.UniqueNameGenerator;

import java.util.ArrayList;

public class QueryItemOfQuerySubjectToLevelWrapper extends Level implements
		QueryItemWrapper {
	
	private IQueryItem queryItem;

	public QueryItemOfQuerySubjectToLevelWrapper(IQueryItem qi) {
		queryItem = qi;
		initialiseProperties();
		this.setInitialised();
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
		
		// The same name is passed for all three parts of the generated unique name.
		uniqueName = UniqueNameGenerator.createUniqueName(new String[]{name, name, name});
		
		
		v5UniqueName = queryItem.getV5UniqueName();
		
		this.setProperty("externalName", uniqueName);
		
		this.setCaption(queryItem.getCaption());
		
		this.setDescription(queryItem.getDescription());
		
		this.setDataType(queryItem.getDataType());
		
		// Attaching the item also sets this level as the item's parent metadata object.
		this.addChildMetadataObject(queryItem);
		
		initialisedProperties = true;
	}
	
	public boolean isShell() {
		return true;
	}
	
    public synchronized void addChildMetadataObject(IMetadata child) {
        if (childMetadataObjects == null) {
            childMetadataObjects = new ArrayList<IMetadata>();
        }

        // A child already present is ignored, so repeated additions neither duplicate it nor reset
        // its parent.
        if (!childMetadataObjects.contains(child)) {
            childMetadataObjects.add(child);
            child.setParentMetadataObject(this);
        }
    }
    
	public String toString() {
		return getUniqueName();
	}
	
	public Object getProperty(String propertyName) {
		if (propertyName.compareTo("expression")==0) {
			return queryItem.getProperty("ID");
		}
		// The level's own properties, such as externalName, win; the item is consulted only when
		// they yield null.
		Object value = super.getProperty(propertyName);		
		if(value == null){
			value = queryItem.getProperty(propertyName);
		}
		return value;
	}	
	

	public IQueryItem getQueryItem() {
		return queryItem;
	}
}
