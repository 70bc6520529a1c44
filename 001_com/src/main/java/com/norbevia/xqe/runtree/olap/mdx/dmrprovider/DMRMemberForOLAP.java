package com.norbevia.xqe.runtree.olap.mdx.dmrprovider;

import com.norbevia.xqe.data.values.MemberRSAPIValue;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;

public class DMRMemberForOLAP extends DMRMember implements
		IDMRMemberForOLAP
{
	IMember originalMember;
	
	public DMRMemberForOLAP(MemberRSAPIValue member, Level level)
	{
		super(member.getMember().getCaptionValue(), member.getBusinessKeyValue(), level);
		originalMember = member.getMember();
		// Caption value and caption are both taken from the wrapped member.
		memberCaptionValue = this.originalMember.getCaptionValue();
		caption = originalMember.getCaption();
	}
	
	public IMember getOriginalMember()
	{
		return originalMember;
	}
	
	public synchronized Object getProperty(String propertyProviderUniqueName)
	{
		// The wrapped member's properties take precedence; this member's own lookup is the
		// fallback.
		Object ret = originalMember.getProperty(propertyProviderUniqueName);
		if(ret == null)
		{
			ret = super.getProperty(propertyProviderUniqueName) ;
		}
		return ret;
	}
	
	/**
	 * Gets the Unique name of the Member
	 * 
	 * @return the member's unique name.
	 */
	public String getUniqueName()
	{
		if (this.uniqueName == null)
		{

			// Name sits directly under the level's unique name, not under a parent, e.g. level
			// "[L]" and name "x" give "[L].[x]".
			this.uniqueName = this.getLevel().getUniqueName() + ".[" //$NON-NLS$1
					+ this.getName() + "]"; //$NON-NLS$1
		}
		return this.uniqueName;
	}
}
