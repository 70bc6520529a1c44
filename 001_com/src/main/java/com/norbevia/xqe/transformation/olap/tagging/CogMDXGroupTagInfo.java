/*
 * Holds the tagging data that CollectTaggingInfoForEgde records for one kept CogMDXGroup: its
 * order among the kept groups on the edge, the level info of its first child, its first projected
 * hierarchy and its nesting depth. Fields are set only in the constructor and are read through the
 * getters.
 */
package com.norbevia.xqe.transformation.olap.tagging;

import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;

public class  CogMDXGroupTagInfo {
	private CogMDXGroup cogMDXGroup;
	/**
	 * Boxed because the collector also uses the order as a key in a map by order.
	 */
	private Integer order;
	private MDXLevelInfo mdxLevelInfo;
	private IHierarchy hierarchy;
	/**
	 * 0 for a group with no ancestor group; otherwise one more than the depth of the nearest
	 * ancestor group.
	 */
	private int depth;
	
	public CogMDXGroupTagInfo(CogMDXGroup aGroup, Integer aOrder, MDXLevelInfo aLevelInfo, IHierarchy aHierarchy, int aDepth){
		cogMDXGroup = aGroup;
		order = aOrder;
		mdxLevelInfo = aLevelInfo;
		hierarchy = aHierarchy;
		depth = aDepth;
	}

	public CogMDXGroup getCogMDXGroup() {
		return cogMDXGroup;
	}

	public Integer getOrder() {
		return order;
	}

	public MDXLevelInfo getMdxLevelInfo() {
		return mdxLevelInfo;
	}
	
	public IHierarchy getHierarchy() {
		return hierarchy;
	}
	
	public int getDepth() {
		return depth;
	}

	/**
	 * For a group with id 7 this gives the class name followed by "(7)"; with a null group only
	 * the class name and "(" are appended.
	 */
	@Override
	public String toString() {
		final String openParenthesis = "(";
		final String closeParenthesis = ")";
		StringBuilder strBuff = new StringBuilder( this.getClass().getName() );
		strBuff.append( openParenthesis ); 

		if ( cogMDXGroup != null )
		{
			strBuff.append( cogMDXGroup.getId() );
			strBuff.append( closeParenthesis );
		}
		
		return strBuff.toString();
	}
	
	
}
