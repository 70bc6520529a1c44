/*
 * Builds a member proxy marked as a security padding member by filling its cached property map
 * with a padding flag, a unique name, a caption and the fixed name "_SECURED_". On a level with no
 * next level it also gets an empty child map. The caption depends on the hierarchy's filler
 * caption type and otherwise on the parent member.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.security;

import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.MetadataCacheKey;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPMemberProxy;
import com.norbevia.xqe.util.ImmutableOrderedMap;

import java.util.HashMap;

public class ROLAPSecurityPaddingMemberProxy extends ROLAPMemberProxy {

	public ROLAPSecurityPaddingMemberProxy(MetadataCacheKey memKey,
			String memName, ILevel memLevel, IMember parent) {
		super(memKey, memName, memLevel, parent);
		// A new map is filled here, so these four entries are the only cached properties right
		// after construction.
		cachedMemberProps = new HashMap<>();
		cachedMemberProps.put("SECURITY_PADDING_MEMBER", "1");
		cachedMemberProps.put("MEMBER_UNIQUE_NAME", prepareUniqueName());
		cachedMemberProps.put("CAPTION", prepareCaption());
		cachedMemberProps.put("NAME", "_SECURED_");
		// A padding member on the last level has no children
		if(memLevel.getNextLevel()==null) {
			 childrenOrderedMap = ImmutableOrderedMap.EMPTY_ORDERED_MEMBER_MAP;
		}
	}
	
	/**
	 * Blank-caption hierarchies get a single space; otherwise the parent's caption is used, or its
	 * name when that caption is null, e.g. a parent with no caption and name "Q1" gives "Q1".
	 */
	public String prepareCaption() {
		String caption;
		if(((IROLAPHierarchy) getHierarchy()).getFillerCaptionType() == IROLAPHierarchy.FillerCaptionType.BLANK_CAPTION) {
			caption = " ";
		} else {
			caption = getParent().getCaption();
			if(caption==null) {
				caption = getParent().getName();
			}
		}
		return caption;
	}
}
