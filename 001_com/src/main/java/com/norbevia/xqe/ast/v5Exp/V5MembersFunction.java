package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IMetadata;

import java.util.List;

/**
 * The V5MembersFunction class represents the members(...) expressions
 * and functions in XQ.  It is a subclass of AbstractV5Set.
 */

public class V5MembersFunction extends AbstractV5Set {
	
	public static final String NODE_TYPE_NAME = "V5MembersFunction";
	public static final String NATIVE_NAME = "members";
	
	@Override
	public boolean isOfCategory(int category) {
		if (category==EXP_V5_MEMBERS_FUNCTION) {
			return true;
		}
		return super.isOfCategory(category);
	}
	
	
	/**
	 * Tells the type of the node. See definitions in class
	 * <code>IXQENode</code>
	 * 
	 * @return A constant indicating the type of the node.
	 */
	@Override
	public int getType() {
		return EXP_V5_MEMBERS_FUNCTION;
	}
	
	/**
	 * Gets the type name of the node, as a string.
	 * 
	 * @return A string containing the name of the V5MembersFunction.
	 */
	@Override
	public String getNodeTypeName() {
		return NODE_TYPE_NAME;
	}
	
	
	@Override
	public MDXHierInfo getHierarchyInfo() {
		return getFirstChildHierarchyInfo();
	}
	
	
	@Override
	public boolean isChildAtIndexProjected(int childIndex) {
		return false;
	}
	
	
	@Override
	public MDXLevelInfo getHierarchyLevelInfo(MDXLevelInfo forHierarchy, List<V5SimpleNode> fncs) {
		return getChildByIndexHierarchyLevelInfo(0, forHierarchy, fncs);
	}

	/**
	 * Gets the native name that represents this node in the model.
	 * 
	 * @return a string representing the Native name.
	 */
	@Override
	public String getNativeName() {
		return NATIVE_NAME;
	}
	/**
     * Returns the metadata associated with this node
     */
    @Override
    public IMetadata getMetadata() {
    	IXQEQueryNode childNode = getChild(0);
    	
    	//descend through first children until a simple node is reached
    	while (!(childNode instanceof V5SimpleNode) &&  childNode != null && childNode.getNumberChildren() >= 1) {
    		childNode = childNode.getChild(0);
    	}
    	
    	IMetadata metadata = null;
    	
    	//set metadata to return only if not null
    	if (childNode != null ) {
    		// A leaf that is not a simple node makes this cast fail.
    		metadata = ((V5SimpleNode) childNode).getMetadata();
    	}
        return metadata;
    }

	/**
	 * Method used to indicate if this is an OLAP specific function and not
	 * an OLAP construct.
	 * 
	 * @return boolean value whether the function is OLAP specific or not.
	 */

	@Override
	public boolean isOLAPFunctionNotRelational() {
		return false;
	}
}
