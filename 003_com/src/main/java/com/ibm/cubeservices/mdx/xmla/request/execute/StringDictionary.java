package com.ibm.cubeservices.mdx.xmla.request.execute;

import com.norbevia.xqe.util.Base62Number;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out compact base-62 ids to strings, up to a fixed number of entries.
 */
public class StringDictionary 
{
	private Map<String,String> m_stringToIdMap;
	private long m_sizeLimit;
	    
	public StringDictionary( long sizeLimit )
	{
		m_stringToIdMap = new HashMap<String,String>();	        
		m_sizeLimit = sizeLimit;	       
	}
	    
	/**
	 * Returns false once the limit is reached and adds nothing. A repeated string keeps the id
	 * it was first given. Example: the fourth new string gets the base-62
	 * encoding of 3.
	 */
	public boolean newString ( String str )
	{
		boolean ret = m_stringToIdMap.containsKey( str );
		if ( !ret && m_stringToIdMap.size() < m_sizeLimit )
		{
			m_stringToIdMap.put( str, Base62Number.encodeInteger( m_stringToIdMap.size()) );
			ret = true;
		}
		return ret;
	}
	    
	/**
	 * Null when the string was never added.
	 */
	public String getId( String str )
	{
		return ( m_stringToIdMap.get(str) );
	}
}
