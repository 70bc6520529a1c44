/*
 * Describes a data item as a custom attribute of a wrapped level. The constructor places it under
 * the default hierarchy of the level's dimension and builds its unique name from the dimension,
 * hierarchy, level and property names. The same name serves as its V5 unique name, and an optional
 * query node can be kept alongside it through the binary expression accessors.
 */
package com.norbevia.xqe.metadata.wrapper.tabstreamwrapper;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.metadata.provider.Dimension;
import com.norbevia.xqe.metadata.provider.Hierarchy;
import com.norbevia.xqe.metadata.provider.Level;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metadata.provider.QueryItem;
import com.norbevia.xqe.util.UniqueNameGenerator;

import java.util.List;

public class V5DataItemToLevelAttributeWrapper extends QueryItem implements IProperty
{

	private IXQEQueryNode binaryExpression = null;

	public V5DataItemToLevelAttributeWrapper(MetadataConnection connection, Dimension levelDim, Level level, String propName, IDataType dataType) {
		// The default hierarchy has to be the provider Hierarchy class; any other implementation
		// fails this cast with ClassCastException.
		Hierarchy levelHier = (Hierarchy)levelDim.getDefaultHierarchy();

		setName(propName);
		setConnection(connection);
		this.hierarchy = levelHier;
		this.level = level;
		setDataType(dataType);

		String theUniqueName = UniqueNameGenerator.createUniqueName(levelDim.getName(), levelHier.getName(), level.getName(), propName);

		setUniqueName(theUniqueName);
		setV5UniqueName(theUniqueName);
		// Called last, after the name, connection, hierarchy, level and type are set.
		setInitialised();

	}

	public boolean isDMR() {
    	return true;
    }

	public boolean isCustomProperty() {
    	return true;
    }

	public List<String> getRoles() {
		return null;
	}
	
	public ILevel getLevel(){
		return level ;
		
	}
	
	public IDimension getDimension(){
		// Resolved through the hierarchy set in the constructor rather than stored separately.
		return getHierarchy().getDimension();
	}
	
	public String getUsage() {
		return "attribute";
		
	}

	public IXQEQueryNode getBinaryExpression() {
		return binaryExpression;
	}

	public void setBinaryExpression(IXQEQueryNode binary) {
		binaryExpression = binary;
	}
}
