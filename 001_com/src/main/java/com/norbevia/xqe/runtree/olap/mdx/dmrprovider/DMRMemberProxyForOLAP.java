package com.norbevia.xqe.runtree.olap.mdx.dmrprovider;

import com.norbevia.xqe.data.providers.olap.securecache.MemberStorageKey;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.MemberStringPropertyValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.IMemberCubics;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;

/**
 * Introduced to keep the name and uniquename representing the 
 * unqualified value of the member id property.
 * All methods (in the MemberCubics) that use the unqualified "ID" property 
 * are passing MemberStringPropertyValue. This is similar to qualified ones (as in mdx
 * script functions) MemberPropertyNodes.
 */

public class DMRMemberProxyForOLAP extends DMRMemberProxy implements
		IDMRMemberForOLAP {

	IMember originalMember;
	/**
	 * This field shadows the inherited caption storage, so getCaptionValue returns the original
	 * member's caption.
	 */
	private Value memberCaptionValue;
	
	public DMRMemberProxyForOLAP(IValue iValue,  MemberStorageKey memKey, String memName, ILevel level) {
		super(memKey, memName, level);
		MemberStringPropertyValue mun = (MemberStringPropertyValue)iValue;
		String name = mun.getV5formattedString();
		setName(name);
		setV5Name(name);
		
		// remember the original member that was passed in
		originalMember = mun.getMember();
		memberCaptionValue = originalMember.getCaptionValue();
	}

	public IMember getOriginalMember() {
		return originalMember;
	}
	
	/**
	 * gets property from this DMRMemberForOLAP or if not present, from the original member with the provided id.
	 */
	public synchronized Object getProperty(String propertyProviderUniqueName) {
		// Properties not known on this proxy are looked up on the original member.
		Object ret = super.getProperty(propertyProviderUniqueName);
		if (ret == null) {
			ret = originalMember.getProperty(propertyProviderUniqueName);
		}
		return ret;
	}

	/**
	 * if called, return the original caption
	 */
	public Value getCaptionValue(){
		return memberCaptionValue;
	}
	
	/**
	 * Construct a proxy cache key from a DMRMember created on parentMember
	 * 
	 * @param iValue
	 * @param parentMember
	 * @param level
	 * @return
	 */
	public static DMRMemberProxyForOLAP cacheDMRMemberProxyForOLAP(IValue iValue, IMemberCubics parentMember, Level level) {
		// A temporary DMRMember is built only to register the member in the cache and obtain its
		// storage key.
		DMRMember dmrMember = new DMRMember((MemberStringPropertyValue) iValue, (MemberStringPropertyValue) iValue, level);

		if (parentMember != null) {
			dmrMember.setParentMember(parentMember);
		}
		// A copy of the business key is stored as a property so the cached entry does not share
		// the value object.
		dmrMember.setProperty("MEMBER_BUSINESS_KEY", dmrMember.getBusinessKeyValue().copy());

		// The cube must be a DMRCubeWithCaching, otherwise the cast throws ClassCastException.
		MemberStorageKey memberKey = (MemberStorageKey) cacheMember(dmrMember, parentMember).getCacheKey();
		
		return new DMRMemberProxyForOLAP(iValue, memberKey, dmrMember.getName(), level);
	}

}
