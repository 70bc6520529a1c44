/*
 * Data member proxy whose hidden flag is set at construction, plus a helper that builds the
 * display name for such members.
 */
package com.norbevia.cubics.providers.cubingservices;

import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.MetadataCacheKey;

/* CSDataMember
 * Class extends CSMemberProxy to provide data member functionality
 * for Cubing Services
 */

public class CSDataMember extends CSMemberProxy
{

	public static final String DATAMEMBER_SUFFIX = "data";
	
	public CSDataMember(MetadataCacheKey memKey, String memName, ILevel memLevel, IMember parent, boolean isHidden)
	{
		super(memKey, memName, memLevel, parent);
		super.setHidden(isHidden);		
	}
	
	public static String generateDataMemberName( String name )
	{
		String dmName = "";
	    if( name != null )
	    {
	        // For a name Sales this gives "(Sales data)"; a null name gives an empty string, not
	        // null.
	        dmName = "("+name+" "+DATAMEMBER_SUFFIX+")";
	    }
	    return dmName;
	}

}
