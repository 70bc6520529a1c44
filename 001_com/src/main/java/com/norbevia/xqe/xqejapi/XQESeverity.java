/*
 * Defines error severity levels, each printing as a lowercase name that can be looked up again.
 */
package com.norbevia.xqe.xqejapi;

/**
 * severity of an error message
 */
public enum XQESeverity {
	FATAL  ("fatal"),
	ERROR  ("error"),
	WARNING("warning"),
	INFORMATIONAL("informational"),
	UNKNOWN("unknown");
	
	private String mName;

	XQESeverity(String name) 
	{
		this.mName = name; 		
	}
	
	public String toString () { return this.mName; }
	
	  /**
	   * Scans values() for an exact, case-sensitive name match and returns null if none matches;
	   * for example, "error" gives ERROR, while "Error" gives null.
	   */
	  public static XQESeverity getUsageByName( String name )
	    {
	    	XQESeverity result = null;
	    
	    	for( XQESeverity usage : XQESeverity.values() )
	    	{
	    	    if( name.compareTo(usage.toString()) == 0)
	    	    {
	    	    	result =  usage;
	    	    	 break;
	    	    }	    
	    	}
	    	return result;
	    }

};
