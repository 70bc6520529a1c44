package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.MemberType;

import java.util.List;

/**
 * This class is used to represent a member parameter in the query engine.
 * 
 */
public class V5MemberParameter extends V5SimpleNode {
	
	/**
	 * The string representing the NodeTypeName associated with the class
	 */
	public static final String NODE_TYPE_NAME = "V5MemberParameter";
	
    /**
     * The string identifying the "LOGICAL" property.
     */
	public static final String PROP_STRING_LOGICAL  = "logical";
    /**
     * The string identifying the "PHYSICAL" property.
     */
	public static final String PROP_STRING_PHYSICAL = "physical";
    /**
     * The string identifying the "PROMPT" property.
     */
	public static final String PROP_STRING_PROMPT   = "prompt";
	
	/**
	 * Sets the value of the V5MemberParameter logical name.
	 * 
	 * @param val the logical name
	 */
	public void setLogical(String val) {
		setPropertyValue(PROP_STRING_LOGICAL, val);
	}
	/**
	 * Gets the logical name.
	 * 
	 * @return String containing the logical name
	 */
	public String getLogical() {
		return (String) getPropertyValue(PROP_STRING_LOGICAL);
	}
	/**
	 * Sets the value of the V5MemberParameter physical name.
	 * 
	 * @param val the physical name
	 */
	public void setPhysical(String val) {
		setPropertyValue(PROP_STRING_PHYSICAL, val);
	}
	/**
	 * Gets the physical name.
	 * 
	 * @return String containing the physical name
	 */
	public String getPhysical() {
		String val = (String) getPropertyValue(PROP_STRING_PHYSICAL);
		return val;
	}
	
	/**
	 * Sets the value of the V5MemberParameter prompt flag.
	 * 
	 * @param val the prompt flag
	 */
	public void setPrompt(String val) {
		setPropertyValue(PROP_STRING_PROMPT, val);
	}
	/**
	 * Gets the prompt flag.
	 * 
	 * @return String containing the prompt flag
	 */
	public String getPrompt() {
		return (String) getPropertyValue(PROP_STRING_PROMPT);
	}
	
	@Override
	public int getType() {
		return EXP_V5_MEMBER_PARAMETER;
	}
	
	@Override
	public String getNodeTypeName() {
		return NODE_TYPE_NAME;
	}
	
	@Override
	public String getNativeName() {
		String str;
		String physical = getPhysical();
		// Without a physical name the logical name is appended directly; with one, a colon
		// separates it, e.g. base "p" and physical "x" give "p:x".
		if (physical == null) {
			str = super.getNativeName() + getLogical();
		} else {
			str = super.getNativeName() + ":" + physical;
		}
		return str;
	}

	/**
	 * The V5MemberParameter has a return type of type member.
	 * 
	 * @returns the datatype, which is member.
	 */
	@Override
	public IDataType getDataType() {
		// Always a member, whatever the child expression returns.
		return MemberType.MEMBERTYPE;
	}
	
	@Override
	public MDXHierInfo getHierarchyInfo() {
		return getFirstChildHierarchyInfo();
	}
	
    @Override
    public MDXLevelInfo getHierarchyLevelInfo(MDXLevelInfo forHierarchy, List<V5SimpleNode> fncs) {
    	// Level information is delegated to the first child unchanged.
    	return getChildByIndexHierarchyLevelInfo(0, forHierarchy, fncs);
    }
    
}
