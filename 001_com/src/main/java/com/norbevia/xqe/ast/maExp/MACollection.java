/*
 * Parser-created node describing a collection reference. It keeps its name, parent name, value,
 * required property names, binding flag and metadata-call flag in the inherited property map.
 * Getters return null or a default when a property was never set. getParentCollection returns the
 * parent only when that parent is itself a collection node.
 */
package com.norbevia.xqe.ast.maExp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.ma.MANodeTypeEnum;
import com.norbevia.xqe.ast.maExp.parser.MAExpressionParser;
import com.norbevia.xqe.ast.maExp.parser.Node;

import java.util.HashSet;
import java.util.Set;

public class MACollection extends MASimpleNode {
	/**
	 * Node type name of this class.
	 */
	public final static String NODE_TYPE_NAME =
		"MACollection"; //$NON-NLS-1$
	
	public static final String PROP_SET_PROPERTIES   = "properties";
	public static final String PROP_STRING_NAME      = "name";
	public static final String PROP_STRING_PARENT_NAME  = "parentName";
	public static final String PROP_BOOLEAN_MUN_BINDING  = "bound";

	/**
	 * Parser hook that builds this node type; the parser passed in must be an
	 * MAExpressionParserExt, because it is cast before the node is made.
	 */
	public static Node jjtCreate(MAExpressionParser p, int jjtid) {
		return create((MAExpressionParserExt) p, jjtid, MANodeTypeEnum.MA_COLLECTION);
	}	 

	public void setValue(String value) {
		setPropertyValue("value",value);
	}
	
	public String getValue() {
		return (String) getPropertyValue("value");
	}
	
	public MACollection getParentCollection() {
		IXQEQueryNode node = getParent();
		if(node.getType() == MANodeTypeEnum.MA_COLLECTION) {
			return (MACollection)node;
		}else{
			return null;
		}
	}

	public void setName(String name) {
		setPropertyValue(PROP_STRING_NAME,name);
	}
	
	public String getName() {
		return (String) getPropertyValue(PROP_STRING_NAME);
	}
	
	public int getType() {
		return MANodeTypeEnum.MA_COLLECTION;
	}
	
	public String getNodeTypeName() {
		return NODE_TYPE_NAME;
	}
	
	public void setParentName(String name) {
		setPropertyValue(PROP_STRING_PARENT_NAME,name);
	}
	
	public String getParentName() {
		return (String) getPropertyValue(PROP_STRING_PARENT_NAME);
	}
	
	@SuppressWarnings("unchecked")
	public void addProperty(String name) {
		// The set is created and stored on the first call, so repeated names collapse into one
		// entry; getRequiredProperties returns null until this has run.
		Set<String> properties = (Set<String>) getPropertyValue(PROP_SET_PROPERTIES);
		if ( null == properties ) {
			properties = new HashSet<String>();
			setPropertyValue(PROP_SET_PROPERTIES, properties);
		}
		properties.add(name);
	}

	@SuppressWarnings("unchecked")
	public Set<String> getRequiredProperties() {
		return (Set<String>) getPropertyValue(PROP_SET_PROPERTIES);
	}
	
	public boolean isMemberQuery() {
		return getName().equals("member");
	}
	
	public boolean isMunBindingFailed(){
		// True only when the binding flag was explicitly set to false; an unset flag counts as not
		// failed.
		if(Boolean.FALSE.equals(getPropertyValue(PROP_BOOLEAN_MUN_BINDING))){
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}
	
	public void setPropertyMUNBinding(boolean boundSucceed){
		setPropertyValue(PROP_BOOLEAN_MUN_BINDING, boundSucceed);
	}
	
	public boolean useMetadataCallOnly(){
		boolean bool = false;
		// Defaults to false when setUseMetadataCallOnly was never called; that setter can only
		// turn the flag on.
		Boolean propValue = (Boolean)getPropertyValue(MAKeyword.PROP_BOOLEAN_USE_METADATACALL_ONLY);
		if (propValue != null ){
			bool = propValue;
		}
		return bool;
	}
	
	public void setUseMetadataCallOnly(){
		setPropertyValue(MAKeyword.PROP_BOOLEAN_USE_METADATACALL_ONLY, new Boolean(true));
	}
}
